package de.braretix.permission.client.kafka;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreCollectors;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.util.Deadline;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Collects the send results of one or more records, so a caller can wait until the consumers have
 * reached those offsets.
 */
public class WaitForOffsets {
	/**
	 * Has no futures, so waiting on it always returns true at once. Merging it into other
	 * instances contributes nothing.
	 */
	public static final WaitForOffsets EMPTY = new WaitForOffsets(Stream.of());

	private final ImmutableList<Future<RecordMetadata>> _recordMetadataFutures;
	private final PermissionOffsetChecker _permissionOffsetChecker;
	private final Clock _clock;

	WaitForOffsets(Future<RecordMetadata> recordMetadataFuture, PermissionOffsetChecker permissionOffsetChecker,
		Clock clock) {
		this(Stream.of(recordMetadataFuture), permissionOffsetChecker, clock);
	}

	WaitForOffsets(Stream<? extends Future<RecordMetadata>> recordMetadataFutures,
		PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
		// Collecting here consumes the stream. For lazy streams this is the point where the
		// records are actually sent.
		_recordMetadataFutures = recordMetadataFutures
			.collect(ImmutableList.<Future<RecordMetadata>> toImmutableList());
		_permissionOffsetChecker = permissionOffsetChecker;
		_clock = clock;
	}

	/**
	 * Convenience constructor that allows to wait for the offset of multiple producer actions. The
	 * resulting {@link WaitForOffsets} will wait until <em>all</em>
	 * inputWaitForOffsets have their desired offset.
	 *
	 * @param waitForOffsets
	 *            A stream of {@link WaitForOffsets}.
	 */
	public WaitForOffsets(Stream<WaitForOffsets> waitForOffsets) {
		Stream.Builder<PermissionOffsetChecker> permissionOffsetCheckers = Stream.builder();
		Stream.Builder<Clock> clocks = Stream.builder();
		ImmutableList.Builder<Future<RecordMetadata>> recordMetadataFutures = ImmutableList.builder();
		waitForOffsets.forEach(wfo -> {
			recordMetadataFutures.addAll(wfo._recordMetadataFutures);
			// Inputs without futures add neither checker nor clock, so EMPTY can be merged with
			// any other instance.
			if (!wfo._recordMetadataFutures.isEmpty()) {
				permissionOffsetCheckers.add(wfo._permissionOffsetChecker);
				clocks.add(wfo._clock);
			}
		});

		_recordMetadataFutures = recordMetadataFutures.build();

		if (_recordMetadataFutures.isEmpty()) {
			_permissionOffsetChecker = (offsets, deadline) -> true;
			_clock = Clock.systemDefaultZone();
		} else {
			// All non-empty inputs must share one checker and one clock. onlyElement throws
			// IllegalArgumentException if, after distinct(), more than one remains.
			_permissionOffsetChecker = permissionOffsetCheckers.build().distinct().collect(MoreCollectors.onlyElement());
			_clock = clocks.build().distinct().collect(MoreCollectors.onlyElement());
		}
	}

	/**
	 * Waits until all consumers are at the produced offset (or after a timeout) and then returns.
	 *
	 * @return true if the offset is was reached, false if a timeout is reached
	 */
	public boolean waitForOffsets() {
		// Default wait is one second.
		return waitForOffsets(Duration.ofSeconds(1));
	}

	/**
	 * Waits until all ComsumerProcessors are at the produced offset (or after a timeout) and then returns.
	 *
	 * @return true if the offset is was reached, false if a timeout is reached
	 */
	public boolean waitForOffsets(Duration duration) {
		// The deadline comes from the system clock, not from the clock given at construction.
		return waitForOffsets(Clock::systemDefaultZone, new Deadline(Instant.now().plus(duration)));
	}

	public boolean waitForOffsets(Supplier<Clock> clockSupplier, Deadline deadline) {
		try {
			Map<String, Long> offsets = new HashMap<>();
			for (Future<RecordMetadata> future : _recordMetadataFutures) {
				// Blocks on each send up to the shared deadline, so a slow send shortens the time
				// left for the checker.
				RecordMetadata recordMetadata = deadline.resolveFuture(clockSupplier.get(), future);
				String topicPartition = new TopicPartition(recordMetadata.topic(), recordMetadata.partition())
					.toString();
				// Keeps only the highest offset per partition. Offsets 5 and 9 on "topic-0" give
				// {"topic-0": 9}.
				Long current = offsets.get(topicPartition);
				if (current == null || current < recordMetadata.offset()) {
					offsets.put(topicPartition, recordMetadata.offset());
				}
			}
			if (offsets.isEmpty()) {
				return true;
			}
			// Returns false if resolving the futures used up the whole deadline.
			if (!deadline.isTimeLeft(clockSupplier.get())) {
				return false;
			}
			return _permissionOffsetChecker.waitForOffsets(offsets, deadline);
		} catch (TimeoutException | org.apache.kafka.common.errors.TimeoutException e) {
			return false;
		} catch (InterruptedException | ExecutionException | RuntimeException e) {
			throw new WaitForOffsetException(e);
		}
	}
}
