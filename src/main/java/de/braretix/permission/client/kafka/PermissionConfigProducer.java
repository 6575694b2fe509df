/*
 * Sends a subclass-supplied map of item type to config string to a Kafka topic, on a background
 * thread started after construction. Each attempt sends every entry, blocks on all futures, and
 * stops at the first full success. A failed send or unavailable config triggers a sleep and
 * another attempt.
 */
package de.braretix.permission.client.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.PostConstruct;

import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PermissionConfigProducer {

	@VisibleForTesting
	static final String TOPIC = "just.permission.config";

	private static final long MAX_RETRY_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

	private final Logger _log = LoggerFactory.getLogger(getClass());

	private final @Nullable Producer<String, String> _producer;
	private long _retryTimeout = TimeUnit.SECONDS.toMillis(1);

	public PermissionConfigProducer(@Nullable Producer<String, String> producer) {
		_producer = producer;
	}

	public abstract ImmutableMap<String, String> getConfig() throws PermissionConfigNotAvailableException;

	@PostConstruct
	public void init() {
		// With no producer nothing is sent and no thread starts.
		if (_producer != null) {
			Thread t = new Thread(this::sendConfig);
			t.setName(getClass().getName());
			t.start();
		}
	}

	@VisibleForTesting
	void sendConfig() {
		if (_producer == null) {
			return;
		}
		try {
			// The loop ends only on success or when an interrupt, from sleep or f.get, breaks out
			// of it.
			for (;;) {
				try {
					LinkedList<Future<RecordMetadata>> futures = new LinkedList<>();
					ImmutableMap<String, String> configMap = getConfig();
					configMap.forEach((itemType, config) -> {
						futures.add(_producer.send(new ProducerRecord<>(TOPIC, itemType, config)));
					});
					for (Future<RecordMetadata> f : futures) {
						f.get();
					}
					_log.info("config for {} successfully sent", configMap.keySet());
					break;
				} catch (ExecutionException | PermissionConfigNotAvailableException e) {
					_log.warn("unable to send config to kafka, retrying in " + _retryTimeout + "ms ", e);
					Thread.sleep(_retryTimeout);
					// Backoff doubles from 1 s (1000, 2000, 4000 ms, and so on) and is capped at
					// 600000 ms from the tenth doubling on; this class never resets the field.
					_retryTimeout = Math.min(_retryTimeout * 2, MAX_RETRY_TIMEOUT);
				}
			}
		} catch (InterruptedException e) {
			// do not publish again
		}
	}

}
