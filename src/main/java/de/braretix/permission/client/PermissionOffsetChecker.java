package de.braretix.permission.client;

import de.braretix.permission.client.util.Deadline;

import java.util.Map;

/**
 * Tells whether the permission service's consumers have reached the given offsets. The library's
 * caller hands it in.
 */
public interface PermissionOffsetChecker {

	/**
	 * @param offsets
	 *            the highest offset sent per topic-partition, keyed by the topic-partition's string
	 * @return true once the consumers have reached those offsets, false if the deadline passes first
	 */
	boolean waitForOffsets(Map<String, Long> offsets, Deadline deadline);
}
