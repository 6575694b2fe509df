package de.braretix.permission.client.kafka;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records each replacement pair as its own record, so pairs can be added and removed one at a
 * time.
 */
public class SingleRoleAssignmentKafkaProducer implements SingleRoleAssignmentProducer {

	@VisibleForTesting
	static final String TOPIC = "just.permission.singleRoleAssignment";

	private static final Logger LOG = LoggerFactory.getLogger(SingleRoleAssignmentKafkaProducer.class);

	private final @Nullable KafkaCleaningProducer<String, String> _kafkaProducer;
	private final PermissionOffsetChecker _permissionOffsetChecker;
	private final Clock _clock;

	public SingleRoleAssignmentKafkaProducer(@Nullable KafkaCleaningProducer<String, String> kafkaProducer,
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

	/**
	 * Allows the given role to see any items for which the replaced role is
	 * visible.
	 */
	@Override
	public WaitForOffsets addRoleReplacement(Role replacedRole, Role roleToAdd) {
		return sendRoleReplacement(replacedRole, roleToAdd, false);
	}

	@Override
	public WaitForOffsets deleteRoleReplacement(Role replacedRole, Role roleToDelete) {
		return sendRoleReplacement(replacedRole, roleToDelete, true);
	}

	/**
	 * With no Kafka producer, nothing is sent and the returned WaitForOffsets reports success at
	 * once.
	 */
	private WaitForOffsets sendRoleReplacement(Role replacedRole, Role replacement, boolean delete) {
		if (_kafkaProducer == null) {
			return WaitForOffsets.EMPTY;
		}

		// Any non-null value marks the pair as present, and a null value removes it.
		String value = delete ? null : "t";
		// The key joins both roles' toString() with ';', e.g. "<replaced>;<replacement>".
		// republish depends on this layout.
		String key = replacedRole + ";" + replacement;
		return new WaitForOffsets(
			_kafkaProducer.send(new ProducerRecord<>(TOPIC, key, value), this::logErrorCallback),
			_permissionOffsetChecker, _clock);
	}

	@Override
	public void republish(Predicate<Role> rolePredicate, Runnable doRepublish) {
		if (_kafkaProducer == null) {
			return;
		}
		try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(TOPIC)) {
			doRepublish.run();
			// Only the replaced role, the part before the first ';', is tested. Keys without ';'
			// are never matched.
			state.finishRefill(key -> {
				int semicolon = key.indexOf(';');
				return semicolon >= 0 && rolePredicate.test(Role.create(key.substring(0, semicolon)));
			});
		}
	}

	/**
	 * use {@link #republish(Predicate, Runnable)} instead
	 *
	 */
	@Override
	public void republishForItemRoles(String itemType, Set<String> roles, Runnable doRepublish) {
		republish(role -> roleContainsItemTypeAndRole(role, itemType, roles), doRepublish);
	}

	/**
	 * Does the same thing as {@link #republishForItemRoles(String, Set, Runnable)} but does not rely on a specific set of
	 * public roles. Instead:
	 *      - publicly shared items will be republished if there is a "anonymous@<itemType>,<roleName>" role present.
	 *      - there has to be a "...,<itemId>" role present if the item has a registered version
	 *
	 * @param itemType	itemType to be republished
	 */
	@Override
	public void republishForAllItemRoles(String itemType, Runnable doRepublish) {
		republish(role -> roleContainsItemType(role, itemType), doRepublish);
	}

	@VisibleForTesting
	static boolean roleContainsItemTypeAndRole(Role role, String itemType, Set<String> roleNames) {
		// Prefix match on "<roleName>@<itemType>,". The comma keeps item types whose names share a
		// prefix apart. An empty set never matches.
		for (String roleName : roleNames) {
			if (role.asString().startsWith(roleName + '@' + itemType + ',')) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches "@<itemType>," anywhere in the role string, for any role name.
	 */
	@VisibleForTesting
	static boolean roleContainsItemType(Role role, String itemType) {
		return role.asString().contains('@' + itemType + ',');
	}
}
