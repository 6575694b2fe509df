/*
 * Stand-in for the maker's separate Kafka client library, which no registry serves: only the
 * members that this project calls.
 */
package de.braretix.kafka.client;

import java.util.Set;

import org.apache.kafka.clients.producer.Producer;

/**
 * A producer that can refill topics: records not sent again between beginRefill and finishRefill,
 * and matched by the finishing key predicate, are cleaned away.
 */
public interface KafkaCleaningProducer<K, V> extends Producer<K, V> {

	KafkaCleaningProducerState<K> beginRefill(Set<String> topics);

	default KafkaCleaningProducerState<K> beginRefill(String topic) {
		return beginRefill(Set.of(topic));
	}
}
