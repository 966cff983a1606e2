/*
 * Callbacks that receive the sets of topic partitions revoked from, or assigned to, a consumer.
 */
package com.zoho.mqueue.consumer;

import com.zoho.mqueue.TopicPartition;

import java.util.Set;

public interface MQRebalanceListener {

	void onPartitionsRevoked(Set<TopicPartition> partitions);

	void onPartitionsAssigned(Set<TopicPartition> partitions);
}
