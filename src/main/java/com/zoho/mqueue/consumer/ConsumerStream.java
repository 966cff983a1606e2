package com.zoho.mqueue.consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;

/**
 * One thread of a batch consumer: polls the brokers for up to one batch, waiting at most the
 * batch wait time, hands a non-empty batch to the listener and commits it once the listener
 * returns. A listener failure stops the stream without committing that batch.
 */
class ConsumerStream<K, V> implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(ConsumerStream.class.getName());
	private final BatchMessageConsumer<K, V> receiver;
	private final int streamId;
	/**
	 * Volatile so that shutdown, called from another thread, sees the consumer created in run.
	 */
	private volatile KafkaConsumer<byte[], byte[]> consumer;
	private volatile boolean running = true;

	ConsumerStream(BatchMessageConsumer<K, V> receiver, int streamId) {
		this.receiver = receiver;
		this.streamId = streamId;
	}

	@Override
	public void run() {
		LOGGER.log(Level.INFO, "Batch stream {0} started for group {1}, topic {2}", new Object[]{streamId, receiver.getConsumerGroup(), receiver.getTopic()});
		// Created on the stream's own thread, since a KafkaConsumer is meant to be used from one
		// thread.
		consumer = new KafkaConsumer<>(receiver.consumerProp);
		try {
			consumer.subscribe(Collections.singletonList(receiver.getTopic()));
			while (running) {
				receiver.checkAndBlockConsumer();
				ConsumerRecords<byte[], byte[]> polled = consumer.poll(receiver.getBatchWaitMaxMs());
				if (polled.isEmpty()) {
					// An empty poll reaches no listener and commits nothing.
					continue;
				}
				List<ConsumerRecord<K, V>> batch = new ArrayList<>(polled.count());
				for (org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record : polled) {
					batch.add(new ConsumerRecord<K, V>(record, receiver));
				}
				receiver.getListener().processBatchMessage(batch);
				// Committed only after the listener returns. If the listener throws, nothing is
				// committed and the batch's offsets stay uncommitted for the group.
				consumer.commitSync();
			}
		} catch (WakeupException | InterruptedException e) {
			LOGGER.log(Level.INFO, "Batch stream {0} stopped", streamId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Batch stream " + streamId + " stopped as Exception occurred while message processing", e);
		} finally {
			// Closed on every exit path, including a failed subscribe.
			consumer.close();
		}
	}

	void shutdown() {
		// Stops the loop at its next check.
		running = false;
		KafkaConsumer<byte[], byte[]> c = consumer;
		if (c != null) {
			// wakeup may be called from another thread; it makes a blocked or the next poll throw
			// WakeupException.
			c.wakeup();
		}
	}
}
