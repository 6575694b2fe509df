/*
 * Tests the item, single-role-assignment and multi-role-assignment producers, plus how a null
 * producer behaves, against a recording cleaning producer. Each publish is checked through the
 * "topic key value" lines of the mock's history. Each republish is checked through the order of
 * its refill steps and through the key predicate that finishes it, which decides which keys the
 * refill may clean. The checker answers true, so waitForOffsets results here rest only on the
 * sends.
 */
package de.braretix.permission.client.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.common.collect.ImmutableMap;

import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.test.MockCleaningProducer;
import de.braretix.permission.client.kafka.test.MockProducers;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

class ProducersTest {

	/**
	 * Answers true without looking at the offsets or the deadline.
	 */
	private static final PermissionOffsetChecker CHECKER = (offsets, deadline) -> true;
	private static final Clock CLOCK = Clock.systemUTC();

	/** Keeps the steps of each refill and the key predicate that finishes it. */
	static class RecordingCleaningProducer extends MockCleaningProducer<String, String> {
		final List<String> steps = new ArrayList<>();
		Function<? super String, Predicate<? super String>> finished;

		RecordingCleaningProducer(String topic) {
			// Builds a one-partition cluster for the topic, with String serializers for key and
			// value.
			super(MockProducers.createCluster(topic, 1), true, null, new StringSerializer(), new StringSerializer());
		}

		@Override
		public KafkaCleaningProducerState<String> beginRefill(Set<String> topics) {
			steps.add("begin " + topics);
			// Each refill step is logged. finishRefillTopicFilter keeps the topic-to-predicate
			// function so tests can probe it with keys afterwards, and close logs so the test can
			// check that it comes last.
			return new KafkaCleaningProducerState<>(topics) {
				@Override
				public void finishRefillTopicFilter(Function<? super String, Predicate<? super String>> predicate) {
					steps.add("finish");
					finished = predicate;
				}

				@Override
				public void close() {
					steps.add("close");
				}
			};
		}

		/**
		 * Only valid after a refill has finished. Before that, finished is null and this throws
		 * NullPointerException.
		 */
		Predicate<? super String> keyPredicate(String topic) {
			return finished.apply(topic);
		}
	}

	static List<String> records(MockProducer<String, String> kafka) {
		// A null value, as a delete sends, prints as "null".
		return kafka.history().stream().map(r -> r.topic() + " " + r.key() + " " + r.value()).toList();
	}

	@Test
	void publishesAndDeletesItems() {
		RecordingCleaningProducer kafka = new RecordingCleaningProducer(PermissionItemKafkaProducer.TOPIC);
		PermissionItemKafkaProducer items = new PermissionItemKafkaProducer(kafka, CHECKER, CLOCK);

		// Null params are dropped, so "a", null, "b" becomes ["a","b"]. An absent parent and no
		// non-null params give {}.
		assertTrue(items.publishItem("doc,1", Optional.of("folder,1"), "a", null, "b").waitForOffsets());
		items.publishItem("doc,2", Optional.empty(), null, null);
		items.publishItem("doc,3", Optional.empty());
		items.publishDeletedItem("doc,4");

		assertEquals(List.of("just.permission.item doc,1 {\"parent\":\"folder,1\",\"params\":[\"a\",\"b\"]}",
			"just.permission.item doc,2 {}", "just.permission.item doc,3 {}", "just.permission.item doc,4 null"),
			records(kafka));
	}

	@Test
	void republishesItemsOfAnItemType() {
		RecordingCleaningProducer kafka = new RecordingCleaningProducer(PermissionItemKafkaProducer.TOPIC);
		PermissionItemKafkaProducer items = new PermissionItemKafkaProducer(kafka, CHECKER, CLOCK);

		items.republish("doc", () -> kafka.steps.add("doRepublish"));

		// The refill wraps the caller's runnable in this order: begin on the item topic, run it,
		// finish with the key predicate, then close.
		assertEquals(List.of("begin [just.permission.item]", "doRepublish", "finish", "close"), kafka.steps);
		Predicate<? super String> keys = kafka.keyPredicate(PermissionItemKafkaProducer.TOPIC);
		// Only keys that start with the item type followed by a comma match. "doc,folder,1"
		// matches, but "docs,1", "folder,doc,1" and bare "doc" do not.
		assertTrue(keys.test("doc,folder,1"));
		assertFalse(keys.test("docs,1"));
		assertFalse(keys.test("folder,doc,1"));
		assertFalse(keys.test("doc"));
	}

	@Test
	void addsDeletesAndRepublishesSingleRoleAssignments() {
		RecordingCleaningProducer kafka = new RecordingCleaningProducer(SingleRoleAssignmentKafkaProducer.TOPIC);
		SingleRoleAssignmentKafkaProducer roles = new SingleRoleAssignmentKafkaProducer(kafka, CHECKER, CLOCK);

		roles.addRoleReplacement(Role.create("anonymous@task,1"), Role.create("editor@task,1"));
		roles.deleteRoleReplacement(Role.create("anonymous@task,1"), Role.create("editor@task,1"));
		// A replacement is keyed "from;to" with value "t". Deleting it sends the same key with a
		// null value.
		assertEquals(List.of("just.permission.singleRoleAssignment anonymous@task,1;editor@task,1 t",
			"just.permission.singleRoleAssignment anonymous@task,1;editor@task,1 null"), records(kafka));

		roles.republishForItemRoles("task", Set.of("anonymous"), () -> kafka.steps.add("doRepublish"));
		assertEquals(List.of("begin [just.permission.singleRoleAssignment]", "doRepublish", "finish", "close"),
			kafka.steps);
		Predicate<? super String> keys = kafka.keyPredicate(SingleRoleAssignmentKafkaProducer.TOPIC);
		// For item type "task" and role name "anonymous", a key matches only when its first role
		// is anonymous@task. The reversed pair and the lone role "anonymous@task,1" do not match.
		assertTrue(keys.test("anonymous@task,1;editor@task,1"));
		assertFalse(keys.test("editor@task,1;anonymous@task,1"));
		assertFalse(keys.test("anonymous@task,1"));

		roles.republishForAllItemRoles("task", () -> {});
		// Without role names, any role of the item type matches, here a key whose first role is
		// editor@task,1.
		assertTrue(kafka.keyPredicate(SingleRoleAssignmentKafkaProducer.TOPIC).test("editor@task,1;x"));
	}

	@Test
	void publishesAndRepublishesMultiRoleAssignments() {
		RecordingCleaningProducer kafka = new RecordingCleaningProducer(MultiRoleAssignmentKafkaProducer.TOPIC);
		MultiRoleAssignmentKafkaProducer roles = new MultiRoleAssignmentKafkaProducer(kafka, CHECKER, CLOCK);

		assertTrue(roles.publishRoleReplacements(ImmutableMap.of(
			Role.create("owner@task,1"), List.of(Role.create("editor@task,1"), Role.create("reader@task,1")),
			Role.create("reader@task,1"), List.of())).waitForOffsets());
		// Each key is the source role, and each value is a JSON array of the replacement roles. An
		// empty list gives [].
		assertEquals(List.of(
			"just.permission.multiRoleAssignment owner@task,1 [\"editor@task,1\",\"reader@task,1\"]",
			"just.permission.multiRoleAssignment reader@task,1 []"), records(kafka));

		roles.republish(role -> role.asString().equals("owner@task,1;x"), () -> kafka.steps.add("doRepublish"));
		assertEquals(List.of("begin [just.permission.multiRoleAssignment]", "doRepublish", "finish", "close"),
			kafka.steps);
		// The whole key is handed to the Role predicate, as "owner@task,1;x" shows.
		assertTrue(kafka.keyPredicate(MultiRoleAssignmentKafkaProducer.TOPIC).test("owner@task,1;x"));

		roles.republishForItemRoles("task", Set.of("owner"), () -> {});
		assertTrue(kafka.keyPredicate(MultiRoleAssignmentKafkaProducer.TOPIC).test("owner@task,1"));
		roles.republishForAllItemRoles("task", () -> {});
		assertTrue(kafka.keyPredicate(MultiRoleAssignmentKafkaProducer.TOPIC).test("reader@task,1"));
		// "taskList" starts with "task" but must not count as that item type.
		assertFalse(kafka.keyPredicate(MultiRoleAssignmentKafkaProducer.TOPIC).test("reader@taskList,1"));
	}

	interface ItemTypeAndRoleMatch {
		boolean test(Role role, String itemType, Set<String> roleNames);
	}

	@Test
	void roleNameAndItemTypeMatchOnlyTheirPrefix() {
		// Both producers must match alike. The role name must equal one in the set ("myanonymous"
		// fails), the item type after "@" must match exactly, and an empty set matches nothing.
		for (ItemTypeAndRoleMatch match : List.<ItemTypeAndRoleMatch> of(
			SingleRoleAssignmentKafkaProducer::roleContainsItemTypeAndRole,
			MultiRoleAssignmentKafkaProducer::roleContainsItemTypeAndRole)) {
			assertTrue(match.test(Role.create("anonymous@task,1"), "task", Set.of("editor", "anonymous")));
			assertFalse(match.test(Role.create("anonymous@taskList,1"), "task", Set.of("anonymous")));
			assertFalse(match.test(Role.create("myanonymous@task,1"), "task", Set.of("anonymous")));
			assertFalse(match.test(Role.create("anonymous@task,1"), "task", Set.of()));
		}
		for (BiPredicate<Role, String> match : List.<BiPredicate<Role, String>> of(
			SingleRoleAssignmentKafkaProducer::roleContainsItemType,
			MultiRoleAssignmentKafkaProducer::roleContainsItemType)) {
			// roleContainsItemType ignores the role name, so "myanonymous@task,1" counts.
			assertTrue(match.test(Role.create("myanonymous@task,1"), "task"));
			assertFalse(match.test(Role.create("anonymous@taskList,1"), "task"));
		}
	}

	@Test
	void nullKafkaProducerSendsNothing() {
		// With a null producer, publishing must return the shared EMPTY, and republish must not
		// run its callback.
		PermissionItemKafkaProducer items = new PermissionItemKafkaProducer(null, CHECKER, CLOCK);
		SingleRoleAssignmentKafkaProducer roles = new SingleRoleAssignmentKafkaProducer(null, CHECKER, CLOCK);
		Runnable fail = () -> fail("doRepublish ran");

		assertSame(WaitForOffsets.EMPTY, items.publishItem("doc,1", Optional.empty()));
		assertSame(WaitForOffsets.EMPTY, items.publishDeletedItem("doc,1"));
		assertSame(WaitForOffsets.EMPTY, roles.addRoleReplacement(Role.create("a"), Role.create("b")));
		items.republish("doc", fail);
		roles.republish(role -> true, fail);

		PermissionConfigProducerTest.TestConfigProducer config = new PermissionConfigProducerTest.TestConfigProducer(
			null, 0);
		config.init();
		config.sendConfig();
		// With a null producer, neither init nor sendConfig calls getConfig.
		assertEquals(List.of(), config.threads);
	}
}
