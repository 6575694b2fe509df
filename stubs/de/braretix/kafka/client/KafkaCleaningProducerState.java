/*
 * Stand-in for the maker's separate Kafka client library, which no registry serves: only the
 * members that this project calls.
 */
package de.braretix.kafka.client;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One refill of some topics, begun by {@link KafkaCleaningProducer#beginRefill(Set)}.
 */
public abstract class KafkaCleaningProducerState<K> implements AutoCloseable {

	private final Set<String> _topics;

	protected KafkaCleaningProducerState(Set<String> topics) {
		_topics = topics;
	}

	/**
	 * @param topicAndKeyPredicate
	 *            gives, per topic, the predicate of the keys that the refill may clean
	 */
	public abstract void finishRefillTopicFilter(Function<? super String, Predicate<? super K>> topicAndKeyPredicate);

	/**
	 * Finishes the refill of this state's topics with one key predicate; other topics are left alone.
	 */
	public void finishRefill(Predicate<? super K> keyPredicate) {
		finishRefillTopicFilter(topic -> _topics.contains(topic) ? keyPredicate : key -> false);
	}

	@Override
	public abstract void close();
}
