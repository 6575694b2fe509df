/*
 * Unchecked wrapper that WaitForOffsets throws when waiting fails other than by a timeout.
 */
package de.braretix.permission.client.kafka;

public class WaitForOffsetException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WaitForOffsetException(Throwable e) {
		super(e);
	}
}
