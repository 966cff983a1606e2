/*
 * Value type pairing a topic name with a partition number; equals and hashCode both use the two
 * fields, so instances work as map keys or set members.
 */
package com.zoho.mqueue;

/**
 * One partition of a topic, handed to an MQRebalanceListener when partitions are revoked or
 * assigned.
 */
public final class TopicPartition {

	private final String topic;
	private final int partition;

	public TopicPartition(String topic, int partition) {
		this.topic = topic;
		this.partition = partition;
	}

	public String topic() {
		return topic;
	}

	public int partition() {
		return partition;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TopicPartition)) {
			return false;
		}
		TopicPartition other = (TopicPartition) obj;
		return partition == other.partition && topic.equals(other.topic);
	}

	@Override
	public int hashCode() {
		// E.g. partitions 0 and 1 of one topic hash one apart.
		return 31 * topic.hashCode() + partition;
	}

	@Override
	public String toString() {
		// Topic "t" with partition 3 prints as "t-3".
		return topic + "-" + partition;
	}
}
