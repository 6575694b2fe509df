/*
 * Publishes permission items to a Kafka topic keyed by item id. The value is a JSON object holding
 * the optional parent and params, or null for a deletion. When the producer is null, no record is
 * sent. Sends return a WaitForOffsets over the send future for callers that must wait until
 * consumers reach the produced offset.
 */
package de.braretix.permission.client.kafka;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;

import java.time.Clock;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;

public class PermissionItemKafkaProducer implements PermissionItemProducer {

	@VisibleForTesting
	static final String TOPIC = "just.permission.item";

	private static final JsonMapper JSON_MAPPER = new JsonMapper();

	private final @Nullable KafkaCleaningProducer<String, String> _kafkaProducer;
	private final PermissionOffsetChecker _permissionOffsetChecker;
	private final Clock _clock;

	public PermissionItemKafkaProducer(@Nullable KafkaCleaningProducer<String, String> kafkaProducer,
		PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
		_kafkaProducer = kafkaProducer;
		_permissionOffsetChecker = permissionOffsetChecker;
		_clock = clock;
	}

	/**
	 * Removes the given item from the system.
	 *
	 * @param itemId
	 *            identifies the item to remove
	 * @return a {@link WaitForOffsets} which allows to wait for an acknowledgement
	 *         from kafka that the item has been deleted.
	 */
	@Override
	public WaitForOffsets publishDeletedItem(String itemId) {
		// A null value is the Kafka tombstone form for this key.
		return send(itemId, null);
	}

	@Override
	public void republish(Predicate<String> itemTypePredicate, Runnable doRepublish) {
		if (_kafkaProducer == null) {
			return;
		}
		try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(TOPIC)) {
			doRepublish.run();
			// Keys are read as itemType,id, and only the part before the first comma is tested;
			// e.g. doc,42 gives doc, and a key without a comma yields false.
			state.finishRefill(key -> {
				int comma = key.indexOf(',');
				return comma >= 0 && itemTypePredicate.test(key.substring(0, comma));
			});
		}
	}

	@Override
	public WaitForOffsets publishItem(String itemId, Optional<String> parent, @Nullable String... params) {
		ObjectNode node = JSON_MAPPER.createObjectNode();
		parent.ifPresent(parentId -> node.set("parent", StringNode.valueOf(parentId)));
		// Null params are dropped, and params is omitted when none remain. So parent doc,1 with
		// params (a, null) gives {"parent":"doc,1","params":["a"]}, and no parent with no params
		// gives {}.
		if (params != null && params.length > 0) {
			ArrayNode array = JSON_MAPPER.createArrayNode();
			Arrays.stream(params)
				.filter(Objects::nonNull)
				.forEach(array::add);
			if (array.size() > 0) {
				node.set("params", array);
			}
		}
		try {
			return send(itemId, JSON_MAPPER.writeValueAsString(node));
		} catch (JacksonException e) {
			// A serialization failure surfaces as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private WaitForOffsets send(String itemId, @Nullable String value) {
		if (_kafkaProducer == null) {
			// Without a producer nothing is sent, and callers get the shared empty instance.
			return WaitForOffsets.EMPTY;
		}

		return new WaitForOffsets(_kafkaProducer.send(new ProducerRecord<>(TOPIC, itemId, value)), _permissionOffsetChecker,
			_clock);
	}
}
