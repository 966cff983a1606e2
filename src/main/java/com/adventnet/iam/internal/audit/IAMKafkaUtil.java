/*
 * Estimates how far behind each partition of a Kafka topic is, ranks partitions by that lag, and
 * lazily builds a shared producer. Partition ids and leaders come from a topic metadata request
 * sent to the first broker that answers. Log-end offsets are then fetched from each partition's
 * leader, and consumed offsets are read from Redis under a per-deployment key. getOffsetDifference
 * subtracts the two per partition, and the two public rankers turn that lag map into partition
 * lists. The lag map is static and shared: sortByAverageValue rebuilds it on every call, while
 * sortByDifferenceValue computes it only when it is empty, so calling the average ranker first
 * makes the difference ranker reuse the same snapshot.
 */
package com.adventnet.iam.internal.audit;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.internal.DeploymentSpecificConfiguration;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.api.OffsetRequest;
import kafka.api.PartitionOffsetRequestInfo;
import kafka.cluster.BrokerEndPoint;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.TopicMetadataResponse;
import kafka.javaapi.consumer.SimpleConsumer;

import org.apache.kafka.clients.producer.KafkaProducer;

public class IAMKafkaUtil {
	private static final Logger LOGGER = Logger.getLogger(IAMKafkaUtil.class.getName());
	private static final int KAFKA_BROKER_PORT = 9092;
	private static String currentDeployment = null;
	/**
	 * Lag per partition id, where -1 means the lag is unknown or negative; written by the two
	 * public rankers and kept between calls.
	 */
	private static Map<Integer, Long> offsetDiffMap = new HashMap<Integer, Long>();
	public static KafkaProducer<String, String> kafkaProducer = null;
	

	/**
	 * Creates the producer on first use from IAMKafkaConfiguration. If construction throws, the
	 * warning is logged, null is returned, and the next call tries again.
	 */
	public static KafkaProducer<String,String> getProducer(){
		if(kafkaProducer == null) {
			try {
				kafkaProducer = new KafkaProducer<String,String>(IAMKafkaConfiguration.getConfig());
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING,"Exception in inititalizing kafka producer",e);

			}
		}
		return kafkaProducer;
	}

	/**
	 * Only the host part of each comma-separated host:port entry is kept, and the fixed port 9092
	 * is always used, so "a:9093,b:9093" queries a and b on 9092. An entry without a colon makes
	 * substring throw. Brokers are tried in order, and the first successful response ends the
	 * loop.
	 */
	private static List<TopicMetadata> getTopicMetaData(List<String> topicList, String brokerListPorts) throws Exception{  
		List<String> brokerList = new ArrayList<String>();
		for (String broker : brokerListPorts.split(",")) {
			brokerList.add(broker.substring(0, broker.indexOf(':')));
		}
		List<TopicMetadata> topicMetadata = null;
		for (String brokerIP : brokerList) {
			SimpleConsumer consumer = null;
			try {
				consumer = new SimpleConsumer(brokerIP, KAFKA_BROKER_PORT, 100000, 65536, "leaderLookup");
				TopicMetadataRequest req = new TopicMetadataRequest(topicList);
				TopicMetadataResponse resp = consumer.send(req);
				topicMetadata = resp.topicsMetadata();
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "Error communicating with Broker " + brokerIP + " to find Leader for " + topicList + ".", e);
				continue;
			}
			finally {
				if (consumer != null)
					consumer.close();
			}
			// Reached only after a successful response, so later brokers are not contacted.
			break;
		}
		// Null here means every broker failed, which callers see as an exception.
		if (topicMetadata == null) {
			String msg = "Communication failed with all brokers -" + brokerList + '.';         
			throw new Exception(msg);
		}
		return topicMetadata;
	}

	private static List<Integer> getPartitionIdList(String topic, String brokerList) throws Exception{
		ArrayList<String> topicList = new ArrayList<String>(1);
		topicList.add(topic);
		List<TopicMetadata> metaData = getTopicMetaData(topicList, brokerList);
		// Only one topic was requested, so the first metadata entry is the one for that topic.
		TopicMetadata topicMetadata = metaData.get(0);
		List<PartitionMetadata> partitionMetadatas = topicMetadata.partitionsMetadata();
		List<Integer> partitionIds = new ArrayList<Integer>();
		for (PartitionMetadata partitionMetadata : partitionMetadatas) {
			partitionIds.add(partitionMetadata.partitionId());
		}
		return partitionIds;
	}

	// This function returns, for the given set of partitions, the nodes leaders.
	private static Map<BrokerEndPoint, List<TopicAndPartition>> getTopicPartitionGroupedByLeader(Map<String, List<Integer>> topicPartitionDetail, String brokerList) throws Exception{
		// Get the MetadataResponse. What's leader, for which partition, what partitions exist,
		// etc.
		List<String> topicList = new ArrayList<String>(topicPartitionDetail.keySet());
		Map<BrokerEndPoint, List<TopicAndPartition>> returnTopicPartition = new HashMap<BrokerEndPoint, List<TopicAndPartition>>();
		List<TopicMetadata> metaData = getTopicMetaData(topicList, brokerList);
		for (TopicMetadata topicMeta : metaData) {
			String topic = topicMeta.topic();
			List<Integer> partitionList = topicPartitionDetail.get(topic);
			// count tracks how many requested partitions are still unmatched, so the scan can stop
			// early. Partitions with no leader are skipped and so are missing from the result.
			int count = partitionList.size();
			for(PartitionMetadata part: topicMeta.partitionsMetadata()) {
				if(count == 0) { // If we have found out all the required partition info, we shall break this inner loop.
					break;
				}
				BrokerEndPoint leader = part.leader();
				Integer partId = part.partitionId();
				if (leader == null  || !partitionList.contains(partId)){ // Leader may not be available
					continue;
				}
				TopicAndPartition topicAndPartition = new TopicAndPartition(topic, partId);
				if (!returnTopicPartition.containsKey(leader)) {
					returnTopicPartition.put(leader, new ArrayList<TopicAndPartition>());
				}
				returnTopicPartition.get(leader).add(topicAndPartition);
				count--;
			}
		}
		return returnTopicPartition;
	}

	// This function returns latest log_end offsets for given partition list for a particular topic.
	private static Map<Integer, Long> getLatestOffsets(String topic, String brokerList) {
		Map<String, List<Integer>> topicPartitionDetail = new HashMap<String, List<Integer>>();
		List<Integer> partitionIds = null;
		Map<BrokerEndPoint, List<TopicAndPartition>> leaderTopicPartListMap = null;
		try {
			partitionIds = getPartitionIdList(topic, brokerList);
			topicPartitionDetail.put(topic,partitionIds);
			leaderTopicPartListMap = getTopicPartitionGroupedByLeader(topicPartitionDetail, brokerList);
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error while getting partition details from Topic " + topic + ".", e);
		}
		Map<Integer, Long> topicPartOffsetMap = new HashMap<Integer,Long>();
		SimpleConsumer consumer = null;
		// We will get the offsets from all leader node.
		for(Entry<BrokerEndPoint, List<TopicAndPartition>> entry : leaderTopicPartListMap.entrySet()) {
			String broker = entry.getKey().host();
			try {
				// Make a connection to the lead broker
				consumer = new SimpleConsumer(broker, KAFKA_BROKER_PORT, 100000, 65536, "offsetChecker");
				// the requestInfo is mapping between topic-partition vs PartitionOffsetrequestInfo (timestamp and  
				// maxOffset)
				Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo = new HashMap<TopicAndPartition, PartitionOffsetRequestInfo>();
				for ( TopicAndPartition topicAndPartition : entry.getValue()) {
					// LatestTime with a count of 1 asks for just the log-end offset, which is why
					// index 0 of the response array is read below.
					requestInfo.put(topicAndPartition, new PartitionOffsetRequestInfo(OffsetRequest.LatestTime(), 1));
				}
                // build offset request
                kafka.javaapi.OffsetRequest request = new kafka.javaapi.OffsetRequest(requestInfo, OffsetRequest.CurrentVersion(), "offsetChecker");
                OffsetResponse response = consumer.getOffsetsBefore(request);
                for(TopicAndPartition topicAndPartition : entry.getValue()) {
                	long latestOffset = response.offsets(topicAndPartition.topic(), topicAndPartition.partition())[0];
                	topicPartOffsetMap.put(topicAndPartition.partition(), latestOffset);
                }
			}
			catch(Exception e){
				LOGGER.log(Level.WARNING, "Error while processing offset details from Broker " + broker + ".", e);
			}
			finally {
				if (consumer != null)
					consumer.close();
			}
		}
		return topicPartOffsetMap;
	}

	
	// This function returns current offsets for given partition list for a particular topic, retrieving the offsets from Redis.
	private static Map<Integer, Long> getCurrentOffsets(String topic, String brokerList){
		Map<Integer, Long> topicPartOffsetMap = new HashMap<Integer, Long>();
		RedisNode jedis = null;
		try {
			List<Integer> partitionIds = getPartitionIdList(topic, brokerList);
			jedis = (RedisNode)JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.KAFKA_POOL,"");
			if(currentDeployment == null)
				currentDeployment = DeploymentSpecificConfiguration.getDeployment();
			for(Integer partitionId: partitionIds) {
				// For example, deployment "dep", topic "audit" and partition 3 give the key
				// "dep_KafkaOffset_audit_3". The deployment name is looked up once and then cached
				// in currentDeployment.
				String key = currentDeployment+"_KafkaOffset_" + topic + "_" + partitionId; // No I18N
					Long offset = IAMUtil.getLong(jedis.get(key));
					topicPartOffsetMap.put(partitionId, offset);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error while getting current offset details from Redis " + jedis + ".", e);
		}
		return topicPartOffsetMap;
	}

	// This function will return the delta between current and latest log offsets for all the partition of given topic
	private static Map<Integer, Long> getOffsetDifference(String topic, String brokerList){
		Map<Integer, Long> topicPartOffsetMap = new HashMap<Integer, Long>();
		Map<Integer, Long> latest = getLatestOffsets(topic, brokerList);
		Map<Integer, Long> current = getCurrentOffsets(topic, brokerList);
		try {
			List<Integer> partitionIds = getPartitionIdList(topic, brokerList);
			for(Integer partitionId : partitionIds) {
				Long currentOffset = current.get(partitionId);
				Long latestOffset = latest.get(partitionId);
				// For example, latest 500 and consumed 450 give 50. A partition missing from
				// either map, or one whose consumed offset is ahead of the log end, is recorded as
				// -1.
				Long diff = (currentOffset == null || latestOffset == null) ? -1L : latestOffset - currentOffset;
				if (diff < 0) {
					topicPartOffsetMap.put(partitionId, -1L);
					continue;
				}
				topicPartOffsetMap.put(partitionId,diff);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error while getting difference of offsets", e);
		}
		return topicPartOffsetMap;
	}

	/* This function gives a list of all 
	 * the partitions sorted from lower to higher delta (difference - current and latest log_end offset) */
	public static List<Integer> sortByDifferenceValue(String topic, String brokerList){
		List<Integer> result = new ArrayList<Integer>();
		try {
			//considering only once.
			if(offsetDiffMap.isEmpty()) {
				offsetDiffMap = getOffsetDifference(topic, brokerList); 
			}
			List<Entry<Integer, Long>> list = new LinkedList<Entry<Integer,Long>>( offsetDiffMap.entrySet() );
			// Unknown lag (-1) is compared as Long.MAX_VALUE, so those partitions sort last. For
			// lags {0:50, 1:-1, 2:10} the result is [2, 0, 1].
			Collections.sort(list, new Comparator<Entry<Integer, Long>>() {
		
				@Override
				public int compare(Entry<Integer, Long> o1, Entry<Integer, Long> o2) {
					//Assumption: diff - minus value at last 
					return ((o1.getValue() == -1) ? new Long(Long.MAX_VALUE) : o1.getValue()).compareTo(( (o2.getValue() == -1) ? new Long(Long.MAX_VALUE) : o2.getValue()));
				}
			});	 
			for (Entry<Integer, Long> entry: list) {
				result.add(entry.getKey());
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error while sorting difference of offsets", e);
		}
		return result;
	}

	/**
	 * Returns the mean plus 10 percent, truncated, or -1 for a null or empty collection or a
	 * negative mean. Each term is divided before summing; for {100, 200, -1} the mean is about
	 * 99.67 and the result is 109.
	 */
	private static long calculateAverage(Collection<Long> values) 
	{
		if(values != null && !values.isEmpty()) {
			int size = values.size();
			double avg = 0.0d;
			for(Long value : values) {
				avg += (double)value / (double) size; 
			}
			if(avg < 0) {
				return -1;
			}
			long returnVal = (long)(avg + (avg *10.0d/100.0d)); //adding 10% 
			return returnVal;
		}
		return -1;
	}

	/* This function gives a list partitions having delta (difference - current and latest log_end offset) not above average delta plus 10%
	 * */
	public static List<Integer> sortByAverageValue(String topic, String brokerList)
	{
		List<Integer> returnList = new ArrayList<Integer>();
		try {
			// The lag map is always rebuilt here, replacing any snapshot that
			// sortByDifferenceValue would otherwise keep.
			offsetDiffMap.clear();
			offsetDiffMap = getOffsetDifference(topic, brokerList);
			long avg = calculateAverage(offsetDiffMap.values());
			if(avg == -1) {
				return returnList;
			}
			for (Entry<Integer, Long> element : offsetDiffMap.entrySet()) {
				// Whenever this loop runs the threshold is at least 0, so lags stored as -1 always
				// pass. With lags {100, 200, -1} and a threshold of 109, the partitions with 100
				// and -1 are returned, in HashMap order rather than sorted.
				if(element.getValue() <= avg) {
					returnList.add(element.getKey());
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error while sorting average of offsets", e);
		}
		return returnList;
	}
}
