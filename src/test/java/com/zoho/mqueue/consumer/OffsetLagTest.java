package com.zoho.mqueue.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.mqueue.producer.MessageProducer;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Needs the local Kafka broker of .ci/setup/20-kafka.sh.
 */
class OffsetLagTest {

	@Test
	void committedOffsetCountsAsReadAndLagIsWhatIsLeft() throws Exception {
		String topic = "mqlag" + System.nanoTime();
		MessageProducer<String, String> producer = MessageProducer.getInstance(topic);
		for (int i = 0; i < 3; i++) {
			producer.send("m" + i);
		}
		MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, "lag", rec -> { });

		// committing offset 0 marks the first message read: the group resumes at 1, two are left
		new Consumer(topic, "lag").commit(0, 0);
		assertEquals(1, OffsetHandler.getConsumedOffset(topic, "lag", 0));
		assertEquals(Map.of(0, 2L), consumer.getPartitionLag());
	}
}
