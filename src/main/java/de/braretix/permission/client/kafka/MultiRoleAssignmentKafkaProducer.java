/*
 * Publishes, per role, the JSON list of its replacement roles to a Kafka topic keyed by that role,
 * and returns a WaitForOffsets over the resulting send futures. The republish methods open a
 * refill on the same topic, run the caller's republish action, then finish the refill with a
 * predicate over record keys parsed back into roles. The two static matchers build those
 * predicates from an item type and, optionally, role names.
 */
package de.braretix.permission.client.kafka;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

public class MultiRoleAssignmentKafkaProducer implements MultiRoleAssignmentProducer {

	@VisibleForTesting
	static final String TOPIC = "just.permission.multiRoleAssignment";

	private static final Logger LOG = LoggerFactory.getLogger(MultiRoleAssignmentKafkaProducer.class);
	private final KafkaCleaningProducer<String, String> _kafkaProducer;
	private final PermissionOffsetChecker _permissionOffsetChecker;
	private final Clock _clock;
	private final JsonMapper _jsonMapper = new JsonMapper();

	public MultiRoleAssignmentKafkaProducer(KafkaCleaningProducer<String, String> kafkaProducer,
		PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
		_kafkaProducer = kafkaProducer;
		_permissionOffsetChecker = permissionOffsetChecker;
		_clock = clock;
	}

	private void logErrorCallback(RecordMetadata metadata, @Nullable Exception exception) {
		if (exception != null) {
			LOG.error("Could not publish share to topic " + metadata.topic(), exception);
		}
	}

	@Override
	public WaitForOffsets publishRoleReplacements(Map<Role, List<Role>> roleReplacements) {
		// Each entry becomes key = role.toString() and value = a JSON array of replacement
		// strings; two roles with equal toString make toMap throw IllegalStateException.
		Map<String, String> stringifiedReplacements = roleReplacements
			.entrySet()
			.stream()
			.collect(convertReplacementsListToJson());
		// The stream is lazy: no record is sent until the WaitForOffsets constructor collects it
		// into a list.
		Stream<Future<RecordMetadata>> futures = stringifiedReplacements
			.entrySet()
			.stream()
			.map(replacement -> new ProducerRecord<String, String>(TOPIC, replacement.getKey(), replacement.getValue()))
			.map(record -> _kafkaProducer.send(record, this::logErrorCallback));

		return new WaitForOffsets(futures, _permissionOffsetChecker, _clock);
	}

	private Collector<Entry<Role, List<Role>>, ?, Map<String, String>> convertReplacementsListToJson() {
		return Collectors.toMap(replacements -> replacements.getKey().toString(), replacements -> {
			try {
				// A replacement list of roles whose asString values are a and b becomes the JSON
				// string ["a","b"]; a Jackson failure is rethrown unchecked.
				return _jsonMapper.writeValueAsString(
					replacements.getValue()
						.stream()
						.map(Role::asString)
						.toList());
			} catch (JacksonException e) {
				throw new RoleProcessingException(e);
			}
		});
	}

	@Override
	public void republish(Predicate<Role> rolePredicate, Runnable doRepublish) {
		// Try-with-resources closes the refill state even if doRepublish throws, in which case
		// finishRefill is skipped.
		try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(TOPIC)) {
			doRepublish.run();
			state.finishRefill(key -> rolePredicate.test(Role.create(key)));
		}
	}

	@Override
	public void republishForItemRoles(String itemType, Set<String> roles, Runnable doRepublish) {
		republish(role -> roleContainsItemTypeAndRole(role, itemType, roles), doRepublish);
	}

	@Override
	public void republishForAllItemRoles(String itemType, Runnable doRepublish) {
		republish(role -> roleContainsItemType(role, itemType), doRepublish);
	}

	@VisibleForTesting
	static boolean roleContainsItemTypeAndRole(Role role, String itemType, Set<String> roleNames) {
		for (String roleName : roleNames) {
			// Matches a role that starts with name@itemType, for any given name; e.g. names
			// {anonymous} and type doc match anonymous@doc,42 but not anonymous@docs,42, and an
			// empty name set gives false.
			if (role.asString().startsWith(roleName + '@' + itemType + ',')) {
				return true;
			}
		}
		return false;
	}

	@VisibleForTesting
	static boolean roleContainsItemType(Role role, String itemType) {
		// Matches the segment @itemType, anywhere in the role, so type doc matches reader@doc,42
		// whatever the role name is.
		return role.asString().contains('@' + itemType + ',');
	}
}
