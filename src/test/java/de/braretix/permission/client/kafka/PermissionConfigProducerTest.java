/*
 * Checks how PermissionConfigProducer sends the map from getConfig to the config topic, one record
 * per entry with the item type as key and its JSON as value. The test subclass can fail getConfig
 * a set number of times and records each calling thread's name, so the tests can tell how many
 * rounds ran and on which thread.
 */
package de.braretix.permission.client.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;

import de.braretix.permission.client.kafka.test.MockProducers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.Producer;
import org.junit.jupiter.api.Test;

class PermissionConfigProducerTest {

	/**
	 * Expected records as "topic key value", in the order of the ImmutableMap that getConfig
	 * returns.
	 */
	private static final List<String> SENT = List.of("just.permission.config doc {\"a\":1}", "just.permission.config folder {}");

	/** Fails getConfig the given number of times, and keeps the thread of each call. */
	static class TestConfigProducer extends PermissionConfigProducer {
		final List<String> threads = new CopyOnWriteArrayList<>();
		private int _failures;

		TestConfigProducer(Producer<String, String> producer, int failures) {
			super(producer);
			_failures = failures;
		}

		@Override
		public ImmutableMap<String, String> getConfig() throws PermissionConfigNotAvailableException {
			threads.add(Thread.currentThread().getName());
			// This is a post-decrement. With failures 1, the first call sees 1 and throws, and the
			// second call sees 0 and returns the map.
			if (_failures-- > 0) {
				throw new PermissionConfigNotAvailableException("not yet", null);
			}
			return ImmutableMap.of("doc", "{\"a\":1}", "folder", "{}");
		}
	}

	@Test
	void initSendsEachItemTypeOnANamedThread() throws InterruptedException {
		MockProducer<String, String> kafka = MockProducers.partitionedStringMockProducer(PermissionConfigProducer.TOPIC, 1);
		TestConfigProducer config = new TestConfigProducer(kafka, 0);

		config.init();
		// init sends from another thread, so the test polls up to 500 times 10 ms, about five
		// seconds, for the two records.
		for (int i = 0; i < 500 && kafka.history().size() < 2; i++) {
			Thread.sleep(10);
		}

		assertEquals(SENT, ProducersTest.records(kafka));
		// The single name shows that getConfig ran once, on a thread named after the producer's
		// runtime class.
		assertEquals(List.of(TestConfigProducer.class.getName()), config.threads);
	}

	@Test
	void sendsTheWholeRoundAgainWhenTheConfigIsNotAvailable() {
		MockProducer<String, String> kafka = MockProducers.partitionedStringMockProducer(PermissionConfigProducer.TOPIC, 1);
		TestConfigProducer config = new TestConfigProducer(kafka, 1);

		config.sendConfig();

		// Two calls mean one failed round and one round that sent. The records are checked right
		// after sendConfig returns, with no polling.
		assertEquals(2, config.threads.size());
		assertEquals(SENT, ProducersTest.records(kafka));
	}
}
