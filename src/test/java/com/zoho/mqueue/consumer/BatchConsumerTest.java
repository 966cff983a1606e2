/*
 * Produces messages to a fresh topic and then starts a BatchMessageConsumer in group "batch",
 * whose listener appends every value of each batch to a shared list. The tests poll the list's
 * size and then compare its order. The batch wait property is set before each consumer is built
 * and cleared in finally, so other tests see the default.
 */
package com.zoho.mqueue.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.mqueue.producer.MessageProducer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Needs the local Kafka broker of .ci/setup/20-kafka.sh; the settings are the shipped conf/configuration.properties.
 */
class BatchConsumerTest {

	@Test
	void newGroupReceivesWhatWasProducedBeforeIt() throws Exception {
		String topic = "mqbatch" + System.nanoTime();
		MessageProducer<String, String> producer = MessageProducer.getInstance(topic);
		for (int i = 0; i < 3; i++) {
			producer.send("m" + i);
		}
		List<Object> got = new CopyOnWriteArrayList<>();
		BatchMessageConsumer<String, String> consumer = startConsumer(topic, got);
		try {
			// awaitSize never fails on timeout; the assertEquals that follows reports any
			// shortfall or wrong order.
			awaitSize(got, 3);
			assertEquals(List.of("m0", "m1", "m2"), got);
		} finally {
			consumer.shutdown();
			System.clearProperty("mqueue.consumer.batch.max.wait.ms");
		}
	}

	@Test
	void consumerStartedAgainAfterShutdownReceives() throws Exception {
		String topic = "mqbatch" + System.nanoTime();
		MessageProducer<String, String> producer = MessageProducer.getInstance(topic);
		producer.send("m0");
		List<Object> got = new CopyOnWriteArrayList<>();
		BatchMessageConsumer<String, String> consumer = startConsumer(topic, got);
		try {
			awaitSize(got, 1);
			// m1 is produced while no consumer runs. Calling start again on the same instance must
			// deliver m1 after m0 without repeating m0.
			consumer.shutdown();
			producer.send("m1");
			consumer.start();
			awaitSize(got, 2);
			assertEquals(List.of("m0", "m1"), got);
		} finally {
			consumer.shutdown();
			System.clearProperty("mqueue.consumer.batch.max.wait.ms");
		}
	}

	private static BatchMessageConsumer<String, String> startConsumer(String topic, List<Object> got) throws Exception {
		// shutdown waits one batch wait time
		System.setProperty("mqueue.consumer.batch.max.wait.ms", "1000");
		BatchMessageConsumer<String, String> consumer = new BatchMessageConsumer<>(topic, "batch", batch -> {
			for (ConsumerRecord<String, String> rec : batch) {
				got.add(rec.getValue());
			}
		});
		consumer.start();
		return consumer;
	}

	private static void awaitSize(List<Object> got, int size) throws InterruptedException {
		// Polls every 100 ms for at most 600 rounds, which is about 60 seconds, and stops as soon
		// as the list reaches the size.
		for (int i = 0; i < 600 && got.size() < size; i++) {
			TimeUnit.MILLISECONDS.sleep(100);
		}
	}
}
