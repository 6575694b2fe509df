/*
 * Provides an in-memory producer for tests that records sends like Kafka's MockProducer and also
 * meets the KafkaCleaningProducer contract. Each constructor forwards its arguments unchanged to
 * the matching MockProducer constructor. A refill session begun here accepts the full call
 * sequence (beginRefill, then finishRefillTopicFilter, then close) but removes no records.
 */
package de.braretix.permission.client.kafka.test;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.serialization.Serializer;
import org.jspecify.annotations.Nullable;

/**
 * Implements {@link KafkaCleaningProducer} for tests. We do not guarantee any
 * smarter cleaning at the moment, so just return a dummy object that does
 * nothing.
 */
public class MockCleaningProducer<K, V> extends MockProducer<K, V>
    implements KafkaCleaningProducer<K, V> {

  public MockCleaningProducer(Cluster cluster,
      boolean autoComplete,
      @Nullable Partitioner partitioner,
      @Nullable Serializer<K> keySerializer,
      @Nullable Serializer<V> valueSerializer) {
    super(cluster, autoComplete, partitioner, keySerializer, valueSerializer);
  }

  public MockCleaningProducer(boolean autoComplete,
      @Nullable Partitioner partitioner,
      @Nullable Serializer<K> keySerializer,
      @Nullable Serializer<V> valueSerializer) {
    super(autoComplete, partitioner, keySerializer, valueSerializer);
  }

  public MockCleaningProducer(boolean autoComplete,
      @Nullable Serializer<K> keySerializer,
      @Nullable Serializer<V> valueSerializer) {
    // A null partitioner is passed explicitly, so this form matches the four-argument constructor
    // called with no partitioner.
    super(autoComplete, null, keySerializer, valueSerializer);
  }

  public MockCleaningProducer() {
    super();
  }

  @Override
  public KafkaCleaningProducerState<K> beginRefill(Set<String> topics) {
    // Each call builds a new anonymous state from the given topics, which are only handed to the
    // superclass constructor.
    return new KafkaCleaningProducerState<>(topics) {

      // The topic-to-key predicate is never applied, so no topic or key is ever cleaned, whatever
      // the filter returns.
      @Override
      public void finishRefillTopicFilter(Function<? super String,
          Predicate<? super K>> topicAndKeyPredicate) {
        // nothing here
      }

      // Closing has no effect, so calling it more than once changes nothing.
      @Override
      public void close() {
        // nothing here
      }
    };
  }

}
