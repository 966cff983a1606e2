package com.zoho.mqueue.consumer;

/**
 * Holds the topic and consumer group needed to commit offsets.
 * 
 */
public class Consumer {
	private String topicName;
	private String consumerGroupName;

	Consumer(String topicName, String consumerGroupName) {
		this.topicName = topicName;
		this.consumerGroupName = consumerGroupName;
	}

	public void commit(int partition, long offset) throws Exception {
		// Commits the given offset for this topic and group on the given partition.
		OffsetHandler.commitOffset(topicName, consumerGroupName, partition, offset);
	}
}
