package com.zoho.mqueue.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.mqueue.producer.MessageProducer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kafka.cluster.Broker;
import kafka.cluster.BrokerEndPoint;

import org.apache.kafka.common.protocol.SecurityProtocol;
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
		// what the consumer commits is what lag and offsets read; a group that never committed has no lag
		assertEquals(List.of(0L, 1L, 2L, 3L), consume(topic, 4, 0));
		assertEquals(4, OffsetHandler.getConsumedOffset(topic, "lag", 0));

		// committing offset 1 marks the first two messages read: the group resumes at 2, two are left
		new Consumer(topic, "lag").commit(0, 1);
		assertEquals(2, OffsetHandler.getConsumedOffset(topic, "lag", 0));
		assertEquals(List.of(2L, 3L), consume(topic, 2, 2));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aCoordinatorMovedToAnotherPortOfTheSameHostIsFollowed() throws Exception {
		String topic = "mqmoved" + System.nanoTime();
		MessageProducer.getInstance(topic).send("m0");
		MQConsumerConfig.getInstance().getHosts(topic); // the topic's broker, as a consumer of it loads it
		// the group's cached coordinator: the broker's host, on a port where none listens
		Field cache = OffsetHandler.class.getDeclaredField("consumerGroupCoordinator");
		cache.setAccessible(true);
		((Map<String, Broker>) cache.get(null)).put(topic + "-moved", new Broker(new BrokerEndPoint(0, "127.0.0.1", 1), SecurityProtocol.PLAINTEXT));
		assertEquals(-1, OffsetHandler.getConsumedOffset(topic, "moved", 0));
	}

	/** Offsets that a new consumer of the group reads, each committed, with the lag before and after (0) them. */
	private static List<Long> consume(String topic, int count, long lagBefore) throws Exception {
		List<Long> offsets = new CopyOnWriteArrayList<>();
		MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, "lag", rec -> {
			rec.commit();
			offsets.add(rec.getOffset());
		});
		assertEquals(Map.of(0, lagBefore), consumer.getPartitionLag());
		consumer.start();
		try {
			for (int i = 0; i < 600 && offsets.size() < count; i++) {
				Thread.sleep(100);
			}
			assertEquals(Map.of(0, 0L), consumer.getPartitionLag());
			return offsets;
		} finally {
			consumer.shutdown();
		}
	}
}
