package de.braretix.permission.client.util;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A point in time that several waits share, each one waiting only for the time still left.
 */
public class Deadline {

	private final Instant _deadline;

	public Deadline(Instant deadline) {
		_deadline = deadline;
	}

	public boolean isTimeLeft(Clock clock) {
		return clock.instant().isBefore(_deadline);
	}

	/**
	 * Waits on the future at most the time left; once the deadline is past it does not wait, but a
	 * finished future still gives its value.
	 */
	public <T> T resolveFuture(Clock clock, Future<T> future)
		throws InterruptedException, ExecutionException, TimeoutException {
		long nanosLeft = Duration.between(clock.instant(), _deadline).toNanos();
		return future.get(Math.max(nanosLeft, 0), TimeUnit.NANOSECONDS);
	}
}
