/*
 * Builds cluster metadata and string producers for tests, using a multiset in which each topic's
 * count is its number of partitions. The single-topic overloads turn a topic and count into such a
 * multiset and then delegate. createCluster expands the multiset into PartitionInfo entries, and
 * partitionedStringMockProducer wraps that cluster in an auto-completing MockCleaningProducer with
 * String key and value serializers.
 */
package de.braretix.permission.client.kafka.test;

import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.serialization.StringSerializer;

public final class MockProducers {

  private MockProducers() {
    // nothing
  }

  private static ImmutableMultiset<String> multiset(String topic, int parts) {
    // A count of 0 adds no copies, so that topic gets no partitions; Guava's addCopies rejects a
    // negative count.
    return ImmutableMultiset.<String>builder().addCopies(topic, parts).build();
  }

  public static Cluster createCluster(String topic, int parts) {
    return createCluster(multiset(topic, parts));
  }

  /**
   * Each distinct topic yields one PartitionInfo per count, numbered from zero. For example, a
   * topic added three times gives partitions 0, 1 and 2.
   */
  public static Cluster createCluster(Multiset<String> topics) {
    ArrayList<PartitionInfo> partitions = new ArrayList<>();
    for (Multiset.Entry<String> topic : topics.entrySet()) {
      for (int partition = 0; partition < topic.getCount(); partition++) {
        partitions.add(createPartitionInfo(topic.getElement(), partition));
      }
    }
    // The cluster lists no nodes, no unauthorized topics and no internal topics.
    return new Cluster("test-cluster", new ArrayList<>(0),
        partitions, Collections.emptySet(),
        Collections.emptySet());
  }

  public static PartitionInfo createPartitionInfo(String topic,
      int partition) {
    // There is no leader, and the replica and in-sync arrays have a length equal to the partition
    // number and hold only nulls, so partition 0 gets empty arrays.
    return new PartitionInfo(topic,
        partition, null,
        new Node[partition], new Node[partition]);
  }

  public static MockCleaningProducer<String,
      String> partitionedStringMockProducer(
          String topic, int parts) {
    return partitionedStringMockProducer(multiset(topic, parts));
  }

  public static MockCleaningProducer<String,
      String> partitionedStringMockProducer(Multiset<String> topics) {
    // With autoComplete true, MockProducer completes each send immediately. A null partitioner is
    // passed.
    return new MockCleaningProducer<>(createCluster(topics),
        true, null, new StringSerializer(),
        new StringSerializer());
  }

}
