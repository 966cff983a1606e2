/*
 * Kafka producer partitioner that, every configured number of messages, picks a set of low-lag
 * partitions through IAMKafkaUtil and then rotates sends across that set. It falls back to Kafka's
 * DefaultPartitioner when too few partitions qualify or anything throws. All selection state is
 * static, so every instance in the JVM shares it.
 */
package com.adventnet.iam.internal.audit;

import com.adventnet.iam.IAMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.clients.producer.internals.DefaultPartitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.PartitionInfo;

public class KafkaParititioner implements Partitioner  {

	private static final Logger LOGGER = Logger.getLogger(KafkaParititioner.class.getName());
	/**
	 * Starting the count at the refresh rate makes the first partition call trigger a rebalance.
	 */
	private static Long msgCount = new Long(IAMUtil.getLong(IAMKafkaConfiguration.getMessageRefreshRate()));
	private static List<Integer> availablePartiton = new ArrayList<Integer>();
	private static int reqPartSize = Integer.MAX_VALUE;
	private static Long msgRefreshRate = null;
	private static Integer partPercent=null; 
	private static Integer maxPartPercent=null; 
	private static int choosenIndex =0;
	private static int currPartSize = 0;
	
	@Override
	public void configure(Map<String, ?> configs) {
		
	}

	@Override
	public void close() {
		
	}
	/**
	 * The average-based list is used as it is whenever it has at least the required size, even if
	 * it is larger. Otherwise the first requiredPartitionSize entries of the lag-sorted list are
	 * used. Failing both, the list is emptied, so partition falls back to the default partitioner.
	 */
	private void balancePartitionLoad(int requiredPartitionSize, String topic, String brokerList )
	{
		availablePartiton.clear();
		availablePartiton = IAMKafkaUtil.sortByAverageValue(topic, brokerList);
		currPartSize = availablePartiton.size();
		if(currPartSize >= requiredPartitionSize) {
			LOGGER.log(Level.INFO, "Using Average Partitioner");
			return;
		}
		List<Integer> sortedPartition = IAMKafkaUtil.sortByDifferenceValue(topic, brokerList);
		if(sortedPartition != null && !sortedPartition.isEmpty() && (sortedPartition.size() >= requiredPartitionSize)) {
			availablePartiton.clear();
			availablePartiton = sortedPartition.subList(0, requiredPartitionSize);
			currPartSize = availablePartiton.size();
			LOGGER.log(Level.INFO, "Using Sort by Difference and Sublist Partitioner");
		}
		else {
			availablePartiton.clear();
			currPartSize = 0;
			reqPartSize = Integer.MAX_VALUE;
		}
	}
	
	@Override
	public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
		
		List<PartitionInfo> partitions = cluster.availablePartitionsForTopic(topic);
		int numPartitions = partitions.size();
		try {
			
			msgCount++;
			if(msgRefreshRate == null)
				msgRefreshRate = IAMUtil.getLong(IAMKafkaConfiguration.getMessageRefreshRate());
			if(msgCount >= msgRefreshRate)
			{
				msgCount = 0L;
				currPartSize = 0;
				if(partPercent == null)
					partPercent = IAMUtil.getInt(IAMKafkaConfiguration.getActivePartitionPercentage());
				if(maxPartPercent == null)
					maxPartPercent = IAMUtil.getInt(IAMKafkaConfiguration.getMaxActivePartitionPercentage());
				if(partPercent > maxPartPercent) {
					reqPartSize = Integer.MAX_VALUE;
				}
				else {
					// For example, 12 partitions at 25 percent give 3. 3 partitions at 20 percent
					// give 0, which is raised to 1 below. A percentage above the maximum leaves
					// Integer.MAX_VALUE, which forces the default partitioner.
					reqPartSize = (int)(numPartitions * (partPercent/100.0F)); 
				}
				if(reqPartSize < 1) {
					reqPartSize = 1;
				}
				balancePartitionLoad(reqPartSize,topic, IAMKafkaConfiguration.getIAMKafkaBrokerList());
				msgCount = 0L;
			}
			// Round robin over the chosen list. choosenIndex is not reset at a rebalance, so it
			// moves on from its old position and wraps to 0 once it reaches the list size.
			if(currPartSize >= reqPartSize) {
				choosenIndex = choosenIndex +1;
				if(choosenIndex >= currPartSize) {
					choosenIndex = 0;
				}
				int returnPartition = availablePartiton.get(choosenIndex);
				return returnPartition;
			}
			else {
				LOGGER.log(Level.INFO, "Using Default Partitioner");
				DefaultPartitioner dp = new DefaultPartitioner();
				return dp.partition(topic, key, keyBytes, value, valueBytes, cluster);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "IAMKafkaPartitoner Failed ", e);
			LOGGER.log(Level.INFO, "Using Default Partitioner With Key");
			DefaultPartitioner dp = new DefaultPartitioner();
			return dp.partition(topic, key, keyBytes, value, valueBytes, cluster);
		}
	}
	

}
