/*
 * Produces to a fresh topic in each test, named with System.nanoTime so that runs never see each
 * other's messages. It then consumes with a MessageConsumer whose listener records into a
 * thread-safe list and counts down a latch, while the test thread waits on that latch. Every
 * consumer is shut down in finally. The file also checks that null messages and null listeners are
 * refused, and that Configurator applies per-topic overrides and rewrites ports.
 */
package com.zoho.mqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mqueue.consumer.ConsumerRecord;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.producer.MessageProducer;
import com.zoho.mqueue.producer.ProducerRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Needs the local Kafka broker of .ci/setup/20-kafka.sh (settings in conf/configuration.properties).
 */
class MQueueTest {

	@Test
	void consumedMessageEqualsProducedOne() throws Exception {
		String topic = "mqtest" + System.nanoTime();
		// The returned record carries the topic and the offset assigned to the message; the
		// consumed record must report the same offset.
		ProducerRecord sent = MessageProducer.<String, String>getInstance(topic).send("greeting", "hello mqueue");
		assertEquals(topic, sent.getTopic());

		CountDownLatch received = new CountDownLatch(1);
		// The listener runs apart from the test thread, so results go into a CopyOnWriteArrayList
		// and arrival is signalled through the latch.
		List<String> got = new CopyOnWriteArrayList<>();
		MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, "g1", (ConsumerRecord<String, String> rec) -> {
			got.add(rec.getKey() + "=" + rec.getValue() + "@" + rec.getOffset());
			received.countDown();
		});
		consumer.start();
		try {
			assertTrue(received.await(60, TimeUnit.SECONDS));
			assertEquals("greeting=hello mqueue@" + sent.getOffset(), got.get(0));
		} finally {
			consumer.shutdown();
		}
	}

	@Test
	void recordNotMarkedToMoveOnIsDeliveredAgain() throws Exception {
		String topic = "mqredeliver" + System.nanoTime();
		MessageProducer<String, Integer> producer = MessageProducer.getInstance(topic);
		producer.send(1);
		producer.send(2);

		// Three deliveries are expected for two messages: value 1 twice, then value 2.
		CountDownLatch done = new CountDownLatch(3);
		List<Object> seen = new CopyOnWriteArrayList<>();
		MessageConsumer<String, Integer> consumer = new MessageConsumer<>(topic, "g1", (ConsumerRecord<String, Integer> rec) -> {
			seen.add(rec.getValue());
			// the first delivery of message 1 is left unmarked, so it comes again
			if (seen.size() == 1) {
				// seen.size() is 1 only on the very first delivery, so only that copy is held
				// back. The redelivered copy is passed normally, and consumption moves on to 2.
				rec.setMoveNext(false);
			}
			done.countDown();
		});
		consumer.start();
		try {
			assertTrue(done.await(60, TimeUnit.SECONDS));
			// subList(0, 3) tolerates further deliveries that arrive after the latch has opened.
			assertEquals(List.of(1, 1, 2), seen.subList(0, 3));
		} finally {
			consumer.shutdown();
		}
	}

	@Test
	void nullMessageAndMissingListenerAreRefused() throws Exception {
		MessageProducer<String, String> producer = MessageProducer.getInstance("mqnull" + System.nanoTime());
		assertEquals("Message can not be null", assertThrows(Exception.class, () -> producer.send("k", null)).getMessage());
		// A null listener fails already in the constructor, before start is ever called.
		assertThrows(Exception.class, () -> new MessageConsumer<String, String>("mqnull", "g1", null));
	}

	@Test
	void topicSettingWinsOverCommonOneAndPortsAreReplaced() {
		System.setProperty("mqueue.partition.refresh.ms", "1000");
		System.setProperty("mqueue.partition.refresh.ms.orders", "2000");
		try {
			// The ".orders" key applies only to the topic orders; invoices falls back to the
			// common key.
			assertEquals(2000, Configurator.getPartitionRefreshMs("orders"));
			assertEquals(1000, Configurator.getPartitionRefreshMs("invoices"));
		} finally {
			System.clearProperty("mqueue.partition.refresh.ms");
			System.clearProperty("mqueue.partition.refresh.ms.orders");
		}
		// Each host gets the given port: "a:1" has its port replaced, and "b", which has none,
		// gains one.
		assertEquals("a:9092,b:9092", Configurator.getURLWithPort("a:1,b", 9092));
	}
}
