package com.zoho.mqueue.consumer;

import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.exception.ConsumerNotReadyException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class for consuming topic which holds Kafka messages which is intended to
 * process a batch of messages at a time.
 * 
 */
@Deprecated
public class BatchMessageConsumer<K, V> extends AbstractConsumer {
	private BatchMessageListener<K, V> listener;
	private ExecutorService executor = null;
	private List<ConsumerStream> processors = new ArrayList<ConsumerStream>(5);
	private int batchSize;
	private long batchWaitMaxMs;
	private static final Logger LOGGER = Logger.getLogger(BatchMessageConsumer.class.getName());
	private static final int BATCH_MAX_WAIT_MS = 30000;// 30sec

	/**
	 * 
	 * @param topicName
	 * @param consumerGroup
	 * @param listener
	 * @throws Exception
	 */
	public BatchMessageConsumer(String topicName, String consumerGroup,
			BatchMessageListener<K, V> listener) throws Exception {
		if (listener == null) {
			throw new Exception("Listener class is not configured!! Please set listener class");
		}

		this.listener = listener;
		// Must be set before config, which reads it to pick the batch properties and the Kafka
		// URL.
		this.isBatchConsumer = true;
		super.config(topicName, consumerGroup);
		// The batch size property has no default here and must be present, or parsing fails.
		this.batchSize = Integer.valueOf(this.consumerProp.getProperty("mqueue.consumer.batch.size"));
		this.batchWaitMaxMs = Long.valueOf(
				this.consumerProp.getProperty("mqueue.consumer.batch.max.wait.ms", String.valueOf(BATCH_MAX_WAIT_MS)));
	}

	@Override
	public void commitOffset() {
		// No-op for the batch consumer.
	}
	
	/* (non-Javadoc)
	 * @see com.zoho.mqueue.consumer.AbstractConsumer#shutdown()
	 */
	@Override
	public void shutdown() throws Exception {
		LOGGER.info("Calling shutdown for Consumer group " + this.consumerGroup);
		killStreams();
		executor.shutdownNow();
		boolean shutDownStatus = executor.awaitTermination(10, TimeUnit.SECONDS);
		LOGGER.log(Level.INFO, (shutDownStatus) ? "Executor shutdown successfully" : "Executor shutdown failed.");
		LOGGER.info("Shutdown completed for Consumer group " + this.consumerGroup);
	}

	@Override
	void checkAndBlockConsumer() throws InterruptedException, ConsumerNotReadyException {
		// If the consumer is disabled, wait 3 sec once and then fail instead of
		// blocking until the consumer is enabled again.
		if (!getStatus()) {
			MQueueUtil.sleep(3000L);
			throw new ConsumerNotReadyException("Consumer is not ready in 3 sec, because status of isReady=" + getStatus());
		} else if (killStreamStatus.get()) {
			throw new InterruptedException("Kill stream has been triggered so exiting!!");
		}
	}

	@Override
	void processCachedMsgs() {
		// No-op for the batch consumer.
	}

	/* (non-Javadoc)
	 * @see com.zoho.mqueue.consumer.Receiver#start(int)
	 */
	@Override
	public void start(int numThreads) throws Exception {

		// Threads are capped at the partition count, and 0 or less gives one thread; with 0
		// partitions the cap leaves 0 threads and no streams start.
		if(numThreads > partitions){
			numThreads = partitions;
		}else if(numThreads <=0){
			numThreads = 1;
		}
		numThread = numThreads;
		
		// The pool is made when absent or shut down; later starts reuse it, sized by the thread count it was made with.
		if(executor == null || executor.isShutdown()){
			executor = Executors.newFixedThreadPool(this.numThread);
		}
		// A shutdown set the kill flag; it is cleared so the new streams run.
		this.killStreamStatus.set(false);
		
		LOGGER.log(Level.INFO, "Group: " + consumerGroup + ", ConsumerStream size: " + numThread);
		int streamId = 1;
		
		while(streamId <= numThread) {
			ConsumerStream stream = new ConsumerStream(this, streamId++);
			executor.submit(stream);
			processors.add(stream);
		}
		checkForPendingSwitch();
		LOGGER.log(Level.INFO, "Total tasks: " + processors.size());
	}
	
	@Override
	public void start() throws Exception {
		start(1);
	}

	@Override
	void killStreams() {
		try {
			LOGGER.log(Level.INFO,  "Killing streams..");
			this.killStreamStatus.set(true);
			for(ConsumerStream stream : processors) {
				stream.shutdown();
			}
			// Waits one full batch wait period so streams can finish their current batch before
			// the list is cleared.
			MQueueUtil.sleep(this.batchWaitMaxMs);
			this.processors.clear();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception during killing streams", e);
		}
	}
	
	BatchMessageListener<K, V> getListener() {
		return listener;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public long getBatchWaitMaxMs() {
		return batchWaitMaxMs;
	}
}
