/*
 * Tests WaitForOffsets, which bundles the results of sends and asks the offset checker whether the
 * consumers have reached them. The tests cover merging several results, the EMPTY case, deadlines,
 * failed sends, and the mock producer helpers the other tests rely on.
 */
package de.braretix.permission.client.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMultiset;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.test.MockCleaningProducer;
import de.braretix.permission.client.kafka.test.MockProducers;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.util.Deadline;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

class WaitForOffsetsTest {

	private static final Clock CLOCK = Clock.systemUTC();

	/**
	 * The false flag leaves sends uncompleted, so their futures finish only if errorNext fails
	 * them.
	 */
	private static MockCleaningProducer<String, String> notCompleting() {
		return new MockCleaningProducer<>(MockProducers.createCluster(PermissionItemKafkaProducer.TOPIC, 1), false, null,
			new StringSerializer(), new StringSerializer());
	}

	@Test
	void handsTheHighestOffsetPerTopicPartitionToTheChecker() {
		Map<String, Long> asked = new HashMap<>();
		PermissionOffsetChecker checker = (offsets, deadline) -> {
			asked.putAll(offsets);
			return false;
		};
		MockCleaningProducer<String, String> kafka = MockProducers.partitionedStringMockProducer(
			ImmutableMultiset.of(PermissionItemKafkaProducer.TOPIC, SingleRoleAssignmentKafkaProducer.TOPIC));
		PermissionItemKafkaProducer items = new PermissionItemKafkaProducer(kafka, checker, CLOCK);
		SingleRoleAssignmentKafkaProducer roles = new SingleRoleAssignmentKafkaProducer(kafka, checker, CLOCK);

		// Merges results from two producers that share one checker, with EMPTY mixed in.
		WaitForOffsets merged = new WaitForOffsets(Stream.of(items.publishItem("doc,1", Optional.empty()),
			items.publishDeletedItem("doc,2"), WaitForOffsets.EMPTY,
			roles.addRoleReplacement(Role.create("a"), Role.create("b"))));

		assertFalse(merged.waitForOffsets());
		// Keys are "topic-partition". The item topic got records at offsets 0 and 1, so its
		// highest is 1, and the role topic got one record at 0. The checker's false becomes the
		// merged answer.
		assertEquals(Map.of("just.permission.item-0", 1L, "just.permission.singleRoleAssignment-0", 0L), asked);
	}

	@Test
	void emptyAnswersTrueAndDifferentCheckersDoNotMerge() {
		assertTrue(WaitForOffsets.EMPTY.waitForOffsets());

		MockCleaningProducer<String, String> kafka = MockProducers.partitionedStringMockProducer(
			PermissionItemKafkaProducer.TOPIC, 1);
		// Each producer holds its own lambda, so the two results carry different checkers, and
		// merging them must throw IllegalArgumentException.
		WaitForOffsets first = new PermissionItemKafkaProducer(kafka, (o, d) -> true, CLOCK).publishDeletedItem("doc,1");
		WaitForOffsets second = new PermissionItemKafkaProducer(kafka, (o, d) -> true, CLOCK).publishDeletedItem("doc,2");
		assertThrows(IllegalArgumentException.class, () -> new WaitForOffsets(Stream.of(first, second)));
	}

	@Test
	void answersFalseAtTheDeadline() {
		PermissionOffsetChecker checker = (offsets, deadline) -> {
			throw new AssertionError("checker asked after the deadline");
		};
		WaitForOffsets neverSent = new PermissionItemKafkaProducer(notCompleting(), checker, CLOCK)
			.publishDeletedItem("doc,1");
		// The send never completes, so the wait ends after about 50 ms with false, and the checker
		// is never asked.
		assertFalse(neverSent.waitForOffsets(Duration.ofMillis(50)));

		WaitForOffsets sent = new PermissionItemKafkaProducer(
			MockProducers.partitionedStringMockProducer(PermissionItemKafkaProducer.TOPIC, 1), checker, CLOCK)
				.publishDeletedItem("doc,1");
		// The deadline is already a second past, so the answer must be false without the checker
		// being asked.
		assertFalse(sent.waitForOffsets(Clock::systemUTC, new Deadline(Instant.now().minusSeconds(1))));
	}

	@Test
	void failedSendThrows() {
		MockCleaningProducer<String, String> kafka = notCompleting();
		WaitForOffsets failed = new PermissionItemKafkaProducer(kafka, (o, d) -> true, CLOCK).publishDeletedItem("doc,1");
		// Failing the pending send makes waitForOffsets throw WaitForOffsetException instead of
		// answering.
		kafka.errorNext(new KafkaException("broken"));

		assertThrows(WaitForOffsetException.class, failed::waitForOffsets);
	}

	@Test
	void mockProducerSendsToTheClusterMockProducersBuilds() throws InterruptedException, ExecutionException {
		MockCleaningProducer<String, String> kafka = MockProducers.partitionedStringMockProducer("topic", 3);

		// The helper builds partitions 0 to 2, and a record sent to partition 2 is acknowledged on
		// partition 2.
		assertEquals(List.of(0, 1, 2), kafka.partitionsFor("topic").stream().map(PartitionInfo::partition).toList());
		assertEquals(2, kafka.send(new ProducerRecord<>("topic", 2, "k", "v")).get().partition());
		assertEquals(3, MockProducers.createPartitionInfo("topic", 3).replicas().length);
		// A refill that resends nothing leaves the history as it was, holding only the record sent
		// above.
		try (var state = kafka.beginRefill("topic")) {
			state.finishRefill(key -> true);
		}
		assertEquals(1, kafka.history().size());
	}
}
