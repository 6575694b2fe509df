package de.braretix.permission.client.kafka;

import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Items are keyed by item id. The item type is whatever comes before the first comma of that id.
 */
public interface PermissionItemProducer {
	/**
	 * Publishes the given item together with its optional parent and the non-null params.
	 *
	 * @param itemId
	 *            the id of the item to publish
	 * @param parent
	 *            the id of the item's parent, if any
	 * @param params
	 *            additional parameters of the item, null entries are skipped
	 * @return a {@link WaitForOffsets} which allows to wait for an acknowledgement from kafka that
	 *         the item has been published.
	 */
	WaitForOffsets publishItem(String itemId, Optional<String> parent, @Nullable String... params);

	/**
	 * Removes the given item from the system.
	 *
	 * @param itemId
	 *            the id of the item that shall be removed
	 * @return a {@link WaitForOffsets} which allows to wait for an acknowledgement from kafka that
	 *         the delete statement has been recognized.
	 */
	WaitForOffsets publishDeletedItem(String itemId);

	/**
	 * @param itemTypePredicate determines which itemTypes should be deleted before running doRepublish
	 */
	void republish(Predicate<String> itemTypePredicate, Runnable doRepublish);

	/**
	 * @param itemType itemType to be deleted before running doRepublish
	 */
	default void republish(String itemType, Runnable doRepublish) {
		// Exact, case-sensitive match on the item type.
		republish(itemType::equals, doRepublish);
	}
}
