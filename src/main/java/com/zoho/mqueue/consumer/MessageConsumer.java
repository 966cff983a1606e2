/*
 * Runs a high-level Kafka consumer for one topic and group, handing each message stream to a
 * StreamProcessor on a fixed thread pool. The constructor stores the listener and configures topic
 * and group through the superclass. start must come next: it creates the connector that
 * commitOffset, killStreams and shutdown use. start caps the thread count at the partition count,
 * requests that many streams, submits one task per stream and keeps the futures so shutdown and
 * killStreams can cancel them. killStreamStatus is the shared flag, and once it is set
 * commitOffset skips committing.
 */
package com.zoho.mqueue.consumer;

import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.MQueueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

/**
 * This class extends {@link AbstractConsumer} to provide message specific functionalities.
 *
 * @param <K> Key type
 * @param <V> Value type <br>
 */
public class MessageConsumer<K, V> extends AbstractConsumer {

	/**
	 * Created by start; shutdown and killStreams check it for null before closing it.
	 */
	private ConsumerConnector consumer = null;

	private MessageListener<K, V> listener;

	private ExecutorService executor = null;

	/**
	 * Futures of the stream tasks submitted by start; shutdown and killStreams cancel each with
	 * interruption.
	 */
	private List<Future> futures = new ArrayList(5);

	private static final Logger LOGGER = Logger.getLogger(MessageConsumer.class.getName());

	public MessageConsumer(String topic, String consumerGroup, MessageListener<K, V> listener) throws Exception {
		// A null listener is rejected before the superclass config runs.
		if (listener == null) {
			throw new Exception("Listener class is not configured!! Please set listener class");
		}
		this.listener = listener;
		super.config(topic, consumerGroup);
	}

	@Override
	public void commitOffset() {
		// The flag is set just before the connector is shut down, so a commit after that point is
		// skipped with a warning.
		if (killStreamStatus.get()) {
			LOGGER.log(Level.WARNING, "Consumer is already shutdown, hence not committing offset.");
			return;
		}
		KafkaCall kcall = KafkaCall.newInstance(consumerHosts);
		Exception ex = null;
		try {
			// A commit failure is logged and not rethrown; kcallEnd in finally records the call
			// with the exception, or with null on success. The false argument asks the connector
			// not to retry a failed commit.
			MQueueUtil.kcallStart(kcall, CommonCall.OperationType.COMMIT);
			consumer.commitOffsets(false);
		} catch (Exception e) {
			ex = e;
			LOGGER.log(Level.SEVERE, "Exception occurred while committing offset::", e);
		} finally {
			MQueueUtil.kcallEnd(kcall, ex);
		}
	}

	@Override
	public void shutdown() {
		try {
			if (executor != null) {
				LOGGER.log(Level.INFO, "Shutting down Executor.");
				// Tasks are cancelled before the flag is set and the pool is stopped; shutdownNow
				// interrupts running workers and returns queued tasks that never started, which
				// are only counted for the log.
				for (Future future : futures) {
					LOGGER.log(Level.INFO, "Cancel status:: " + future.cancel(true));
				}
				killStreamStatus.set(true);
				List<Runnable> pendingTasks = executor.shutdownNow();
				int pendingTasksCount = 0;
				if (pendingTasks != null) {
					pendingTasksCount = pendingTasks.size();
				}
				LOGGER.log(Level.INFO, "Executor's pending tasks: {0}", pendingTasksCount);
				// Waits up to 10 seconds, then clears the executor whatever the outcome, so a
				// later start builds a new pool.
				boolean terminatedSuccessfully = executor.awaitTermination(10, TimeUnit.SECONDS);
				LOGGER.log(Level.INFO, terminatedSuccessfully ? "Executor shutdown successfully" : "Executor failed to shutdown within configured timeout.");
				executor = null;
			} else {
				LOGGER.log(Level.INFO, "Executor not yet initialized, nothing to shutdown.");
			}
			// The connector is closed after the workers are stopped; any exception skips the
			// remaining steps and is only logged.
			if (consumer != null) {
				LOGGER.log(Level.INFO, "Shutting down consumer.");
				consumer.shutdown();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception during shutdown", e);
		}
		LOGGER.log(Level.INFO, "Consumer shutdown completed");
	}

	@Override
	public void start(int numThreads) throws Exception {
		// Clamps the thread count to the range 1..partitions: with 4 partitions, a request for 8
		// gives 4, a request for 0 or -3 gives 1, and a request for 3 stays 3.
		if (numThreads > partitions) {
			numThreads = partitions;
		} else if (numThreads <= 0) {
			numThreads = 1;
		}
		// getMessageStreams reads numThread as the number of streams to request for the topic.
		numThread = numThreads;
		consumer = kafka.consumer.Consumer.createJavaConsumerConnector(new ConsumerConfig(consumerProp));
		consumer.setConsumerRebalanceListener(new ZKRebalanceListener(consumerGroup, getRebalanceListener()));
		List<KafkaStream<byte[], byte[]>> streams = getMessageStreams();
		// A pool left from an earlier start is reused, and shutdown clears it so the next start
		// makes a new one.
		if (executor == null) {
			executor = Executors.newFixedThreadPool(numThreads);
		}
		LOGGER.log(Level.INFO, "Group::" + consumerGroup + ", Stream size" + streams.size());
		int streamId = 1;
		// One task per stream, with stream ids starting at 1; the pool has as many threads as
		// streams were requested.
		for (KafkaStream<byte[], byte[]> stream : streams) {
			futures.add(executor.submit(new StreamProcessor(stream, streamId++, this)));
		}
		checkForPendingSwitch();

		LOGGER.log(Level.INFO, "Total tasks " + futures.size());
	}

	@Override
	public void start() throws Exception {
		start(1);
	}

	/**
	 * Requests numThread streams for the topic and returns that topic's list; a failure is logged
	 * and rethrown, so start aborts.
	 */
	private List<KafkaStream<byte[], byte[]>> getMessageStreams() throws Exception {
		try {
			Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
			topicCountMap.put(getTopic(), numThread);
			Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumer.createMessageStreams(topicCountMap);
			return consumerMap.get(getTopic());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while creating message stream for Topic: {0}, Exception: {1}", new Object[]{getTopic(), e});
			throw e;
		}
	}

	/**
	 * Cancels the tasks, pauses, sets the flag so commitOffset stops, closes the connector and
	 * pauses again. Unlike shutdown, it leaves the executor in place.
	 */
	@Override
	void killStreams() {
		try {
			LOGGER.log(Level.INFO, "Interrupting streams..");
			for (Future future : futures) {
				LOGGER.log(Level.INFO, "Cancel Status:: " + future.cancel(true));
			}
			MQueueUtil.sleep(20000);
			killStreamStatus.set(true);
			if (consumer != null) {
				LOGGER.log(Level.INFO, "Shutting down consumer.");
				consumer.shutdown();
			}
			MQueueUtil.sleep(5000);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception during shutdown", e);
		}
	}

	String[] getConsumerHosts() {
		return consumerHosts;
	}

	MessageListener<K, V> getListener() {
		return listener;
	}

	public boolean getAutoCommitConf() {
		// Defaults to false when unset; only the exact, case-sensitive string true enables auto
		// commit.
		return "true".equals(consumerProp.getProperty("mqueue.consumer.auto.commit.enable", "false"));
	}

	@Override
	void processCachedMsgs() {
		try {
			LOGGER.log(Level.INFO, "Calling processCachedMsgs on listener for {0} - {1}", new String[]{getTopic(), getConsumerGroup()});
			listener.processCachedMsgs(new Consumer(getTopic(), getConsumerGroup()));
			LOGGER.log(Level.INFO, "Cached messages are processed for {0} - {1}", new String[]{getTopic(), getConsumerGroup()});
		} catch (Exception e) {
			String message = "Exception while processing cached messages for " + getTopic() + " - " + getConsumerGroup();
			LOGGER.log(Level.WARNING, message, e);
		}
	}
}
