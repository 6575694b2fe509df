/*
 * Unchecked wrapper thrown when a replacement list cannot be serialized to JSON.
 */
package de.braretix.permission.client.kafka;

public class RoleProcessingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RoleProcessingException(Throwable e) {
		super(e);
	}
}
