package com.zoho.mqueue.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mqueue.producer.MessageProducer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Needs the local Kafka broker of .ci/setup/20-kafka.sh; the settings are the shipped conf/configuration.properties.
 */
class OffsetLagTest {

	@Test
	void consumerAndOffsetHandlerShareTheCommittedOffset() throws Exception {
		String topic = "mqlag" + System.nanoTime();
		MessageProducer<String, String> producer = MessageProducer.getInstance(topic);
		for (int i = 0; i < 4; i++) {
			producer.send("m" + i);
		}
		CountDownLatch done = new CountDownLatch(2);
		List<Long> offsets = new CopyOnWriteArrayList<>();
		MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, "lag", rec -> {
			offsets.add(rec.getOffset());
			rec.commit();
			done.countDown();
		});

		// committing offset 1 marks the first two messages read: the group resumes at 2, two are left
		new Consumer(topic, "lag").commit(0, 1);
		assertEquals(2, OffsetHandler.getConsumedOffset(topic, "lag", 0));
		assertEquals(Map.of(0, 2L), consumer.getPartitionLag());

		consumer.start();
		try {
			assertTrue(done.await(60, TimeUnit.SECONDS));
			assertEquals(List.of(2L, 3L), offsets);
			assertEquals(4, OffsetHandler.getConsumedOffset(topic, "lag", 0));
			assertEquals(Map.of(0, 0L), consumer.getPartitionLag());
		} finally {
			consumer.shutdown();
		}
	}
}
