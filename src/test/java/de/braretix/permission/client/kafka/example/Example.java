/*
 * Publishes items, single and multi role assignments and config on one mock producer, then
 * republishes with cleaning, waits for all publishes at once and prints the history. The three
 * producers share one checker and clock, which lets their results merge into one WaitForOffsets.
 * The config producer sends from its own thread, so main polls the history for its records before
 * the final wait.
 */
package de.braretix.permission.client.kafka.example;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultiset;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer;
import de.braretix.permission.client.kafka.PermissionConfigProducer;
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentKafkaProducer;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.kafka.test.MockCleaningProducer;
import de.braretix.permission.client.kafka.test.MockProducers;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Runs the library as a caller does, on one mock producer over the four topics. The offset checker
 * stands in for the permission service's consumers.
 */
public class Example {

	public static void main(String[] args) throws InterruptedException {
		MockCleaningProducer<String, String> kafka = MockProducers.partitionedStringMockProducer(ImmutableMultiset.of(
			"just.permission.item", "just.permission.singleRoleAssignment", "just.permission.multiRoleAssignment",
			"just.permission.config"));
		// Prints the offsets it is asked for and answers true.
		PermissionOffsetChecker checker = (offsets, deadline) -> {
			System.out.println("checker asked for " + offsets);
			return true;
		};
		Clock clock = Clock.systemUTC();
		PermissionItemKafkaProducer items = new PermissionItemKafkaProducer(kafka, checker, clock);
		SingleRoleAssignmentKafkaProducer singleRoles = new SingleRoleAssignmentKafkaProducer(kafka, checker, clock);
		MultiRoleAssignmentKafkaProducer multiRoles = new MultiRoleAssignmentKafkaProducer(kafka, checker, clock);
		Role reader = Role.create("reader@document,1");
		Role editor = Role.create("editor@document,1");
		Role anonymous = Role.create("anonymous@document,public");

		// One merged result covers all seven sends. The actual waiting happens only at the end.
		WaitForOffsets sent = new WaitForOffsets(Stream.of(
			items.publishItem("document,1", Optional.of("folder,7"), "draft", null),
			items.publishItem("document,2", Optional.empty()),
			items.publishDeletedItem("document,3"),
			singleRoles.addRoleReplacement(reader, editor),
			singleRoles.addRoleReplacement(anonymous, reader),
			singleRoles.deleteRoleReplacement(anonymous, reader),
			multiRoles.publishRoleReplacements(Map.of(reader, List.of(editor, anonymous), editor, List.of()))));

		// Inside the refill only document,1 is sent again, so other keys of the document type,
		// such as document,2, fall under the cleaning predicate.
		items.republish("document", () -> items.publishItem("document,1", Optional.of("folder,7")));
		// The same holds for single role assignments of the document type: only reader to editor
		// is sent again.
		singleRoles.republishForAllItemRoles("document", () -> singleRoles.addRoleReplacement(reader, editor));

		new PermissionConfigProducer(kafka) {
			@Override
			public ImmutableMap<String, String> getConfig() {
				return ImmutableMap.of("document", "{\"owner\":true}", "folder", "{\"owner\":false}");
			}
		}.init();
		// Waits until both config records, document and folder, are in the history.
		while (kafka.history().stream().filter(r -> r.topic().equals("just.permission.config")).count() < 2) {
			Thread.sleep(10);
		}

		// Prints the checker's answer for the merged offsets.
		System.out.println("waiting answers " + sent.waitForOffsets());
		kafka.history().forEach(r -> System.out.println(r.topic() + " " + r.key() + " " + r.value()));
	}
}
