/*
 * Passes the ZooKeeper consumer connector's rebalance callbacks on to an MQRebalanceListener,
 * turning partition maps into sets of TopicPartition. Before partitions are released it hands over
 * the revoked set; before fetchers start it hands over only the partitions owned by this consumer
 * id. Conversion errors are logged and the listener still receives whatever was collected, which
 * may be empty. Listener exceptions are logged and not propagated, so rebalancing goes on; with a
 * null listener both callbacks only log.
 */
package com.zoho.mqueue.consumer;

import com.zoho.mqueue.TopicPartition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.consumer.ConsumerThreadId;
import kafka.javaapi.consumer.ConsumerRebalanceListener;

import scala.collection.JavaConversions;

// listener injected into Kafka consumer's ZookeeperConsumerConnector will be invoked while Consumer
// group rebalancing is in progress
public class ZKRebalanceListener implements ConsumerRebalanceListener {

	/**
	 * May be null, in which case the callbacks stop after logging.
	 */
	private MQRebalanceListener listener;

	private String consumerGroupName;

	private static final Logger LOGGER = Logger.getLogger(ZKRebalanceListener.class.getName());

	ZKRebalanceListener(String consumerGroupName, MQRebalanceListener rebalanceListener) {
		this.consumerGroupName = consumerGroupName;
		this.listener = rebalanceListener;
	}

	public void beforeReleasingPartitions(Map<String, Set<Integer>> partitionOwnership) {
		Set<TopicPartition> topicPartitions = new HashSet<>();
		try {
			// parsing the scala.collection.Set<Integer> to java.util.Set<Integer>
			for (String topic : partitionOwnership.keySet()) {
				// The map's values are Scala sets at runtime despite the declared Java type, so
				// each is cast and converted before being iterated.
				Set<Integer> topicSet = JavaConversions.setAsJavaSet((scala.collection.Set) partitionOwnership.get(topic));
				for (Integer partition : topicSet) {
					topicPartitions.add(new TopicPartition(topic, partition));
				}
			}
			LOGGER.log(Level.INFO, "Consumer rebalance has been triggered for the consumer group : " + consumerGroupName
					+ ", Revoked topic partitions details are : " + topicPartitions); //No I18N
		} catch (Exception exception) {
			// After a failure the set passed on holds only the partitions added before it.
			LOGGER.log(Level.INFO,"Exception occured while processing reblance trigger event for the consumer group : " + consumerGroupName, exception); //No I18N
		}
		if (listener == null) {
			return;
		}
		try {
			LOGGER.log(Level.INFO, "Invoking client listener...");
			listener.onPartitionsRevoked(topicPartitions);
		} catch (Exception exception) {
			LOGGER.log(Level.INFO,"Exception occured while processing reblance trigger event in client listener for the consumer group : " + consumerGroupName, exception); //No I18N
		}
	}

	public void beforeStartingFetchers(String consumerId,
			Map<String, Map<Integer, ConsumerThreadId>> globalPartitionAssignment) {
		Set<TopicPartition> topicPartitionSet = new HashSet<>();
		try {

			Map<String, Set<Integer>> topicPartitionMap = new HashMap<>();
			for (String topic : globalPartitionAssignment.keySet()) {
				// For example, partitions {0 to c1-0, 1 to c2-0, 2 to c1-1} with consumer id c1
				// yield {0, 2}.
				Set<Integer> ownedPartition = filterStreamPartitions(consumerId, globalPartitionAssignment.get(topic));
				topicPartitionMap.put(topic, ownedPartition);
			}
			// If anything above throws, the listener receives the empty set created at the start.
			topicPartitionSet = getTopicPartition(topicPartitionMap);
			LOGGER.log(Level.INFO, "Consumer rebalance has been completed for the consumer group : "+ consumerGroupName + " , Assigned topic partitions details are : " + topicPartitionMap); //No I18N
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, "Exception occured while processing reblance complete event for the consumer group : "+ consumerGroupName, exception); //No I18N
		}
		if (listener == null) {
			return;
		}
		try {
			LOGGER.log(Level.INFO, "Invoking client listener...");
			listener.onPartitionsAssigned(topicPartitionSet);
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, "Exception occured while processing reblance complete event in client listener for the consumer group : "+ consumerGroupName, exception); //No I18N
		}
	}

	private Set<Integer> filterStreamPartitions(String consumerId,
			Map<Integer, ConsumerThreadId> globalPartitionAssignment) {
		Set<Integer> partitionSet = new HashSet<Integer>();
		for (Integer partition : globalPartitionAssignment.keySet()) {
			// Only the consumer part of the thread id is compared, so partitions owned by any of
			// this consumer's threads are kept.
			if (consumerId.equals(globalPartitionAssignment.get(partition).consumer())) {
				partitionSet.add(partition);
			}
		}
		return partitionSet;
	}

	/**
	 * Flattens topic-to-partitions into pairs; a topic with an empty set adds nothing.
	 */
	private Set<TopicPartition> getTopicPartition(Map<String, Set<Integer>> tp) {
		Set<TopicPartition> topicPartitions = new HashSet<>();
		for (String topic : tp.keySet()) {
			for (Integer partition : tp.get(topic)) {
				topicPartitions.add(new TopicPartition(topic, partition));
			}
		}
		return topicPartitions;
	}
}
