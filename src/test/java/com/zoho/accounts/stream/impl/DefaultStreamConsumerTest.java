/*
 * Checks a round trip through a Redis stream on the local server. The test builds a notification
 * that names this class and its receive method as handler, hands it to a producer for the stream,
 * and waits on RECEIVED for the consumer to deliver it. The cluster setup and the consumer are
 * created before the producer starts.
 */
package com.zoho.accounts.stream.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zoho.accounts.notification.IAMStreamProducer;
import com.zoho.accounts.notification.IAMStreamUtil;
import com.zoho.resource.RedisMessageProto.IAMNotification;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** A notification added to a Redis stream (local Redis, 127.0.0.1:6379) reaches the handler method it names. */
class DefaultStreamConsumerTest {

	/**
	 * The nanoTime suffix gives each run its own stream key, so entries that earlier runs left in
	 * the same Redis are not read; cleanUp deletes the key afterwards.
	 */
	private static final String STREAM = "stream-test-" + System.nanoTime();
	static final BlockingQueue<IAMNotification> RECEIVED = new ArrayBlockingQueue<IAMNotification>(4);

	/**
	 * The notification names this method only by class and method name; add throws
	 * IllegalStateException once the four queue slots are full.
	 */
	public static void receive(IAMNotification msg) {
		RECEIVED.add(msg);
	}

	@AfterAll
	static void cleanUp() {
		DefaultStreamConsumer.destroyConsumers();
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.del(STREAM);
		}
	}

	@Test
	void streamedNotificationCallsItsHandler() throws Exception {
		IAMStreamUtil.reInitCluster("test", "{\"clusterNode\":[{\"server_ip_port\":\"127.0.0.1:6379\"}]}", true);
		DefaultStreamConsumer.createDefaultConsumer(STREAM, 10, 50);
		IAMNotification sent = IAMNotification.newBuilder().setCreatedtime(System.currentTimeMillis()).setDestination(STREAM)
				.setHandler(DefaultStreamConsumerTest.class.getName()).setMethod("receive").setMessage("clear ü").build();
		IAMStreamProducer producer = new IAMStreamProducer(STREAM.toLowerCase()) {
		};
		producer.startStream();
		Thread.sleep(300);
		// ISO-8859-1 maps each byte to one char, so the protobuf bytes, including the two UTF-8
		// bytes of ü, can be recovered unchanged from the string.
		producer.produceNotification(Collections.singletonMap("proto", new String(sent.toByteArray(), StandardCharsets.ISO_8859_1)));
		// poll returns null after five seconds, so a lost message fails assertNotNull instead of
		// hanging the test.
		IAMNotification got = RECEIVED.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals(sent, got);
	}
}
