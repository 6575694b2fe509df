/*
 * Checked exception thrown by getConfig when no config can be built; sendConfig catches it and
 * retries.
 */
package de.braretix.permission.client.kafka;

public class PermissionConfigNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public PermissionConfigNotAvailableException(String message, Throwable e) {
		super(message, e);
	}
}
