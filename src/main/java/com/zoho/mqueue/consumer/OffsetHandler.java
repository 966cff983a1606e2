/*
 * Commits and fetches consumer-group offsets by talking directly to the group's coordinator broker
 * over short-lived blocking channels, and computes consumer lag from them. The public calls retry
 * up to Configurator.getMetadataRetries() times and refresh the coordinator between attempts.
 * Coordinators are cached per topic-group key in a shared static map. On a miss,
 * getConsumerCoordinatorChannel fills the map by asking each configured broker of the topic in
 * turn. Each request opens a new channel and closes it in finally, and is wrapped in a KafkaCall
 * whose start and end are recorded around the work.
 */
package com.zoho.mqueue.consumer;

import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.instrument.common.KafkaConnectionCall;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.Topic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.api.GroupCoordinatorRequest;
import kafka.cluster.Broker;
import kafka.cluster.BrokerEndPoint;
import kafka.common.ErrorMapping;
import kafka.common.OffsetAndMetadata;
import kafka.common.OffsetMetadata;
import kafka.common.OffsetMetadataAndError;
import kafka.common.TopicAndPartition;
import kafka.javaapi.GroupCoordinatorResponse;
import kafka.javaapi.OffsetCommitRequest;
import kafka.javaapi.OffsetCommitResponse;
import kafka.javaapi.OffsetFetchRequest;
import kafka.javaapi.OffsetFetchResponse;
import kafka.network.BlockingChannel;

import org.apache.kafka.common.protocol.SecurityProtocol;

/**
 * This class handles offset related operation like, commiting and fetching offset.<br>
 * This class interact with Kafka brokers to process these requests.
 *
 */
public class OffsetHandler {

	private static final Logger LOGGER = Logger.getLogger(OffsetHandler.class.getName());

	/**
	 * Keyed by topic + "-" + group. It is a concurrent map because readers are not synchronized,
	 * while refreshGroupCoordinator writes under the class lock.
	 */
	private static Map<String, Broker> consumerGroupCoordinator = new ConcurrentHashMap<>();

	/**
	 * Returned by commitOffset when no attempt produced a status.
	 */
	private final static short UNKNOWN_CODE_ERROR = -1;
	private final static int CHANNEL_READ_TIMEOUT_MS = 5000;
	/**
	 * Seven days in milliseconds (7 × 24 × 3600 × 1000), added to the commit time to set the
	 * offset's expiry.
	 */
	private final static long OFFSET_EXPIRE_TIME_MS = 604800000L;
	/**
	 * The offset that getConsumerLag treats as "nothing stored", giving zero lag.
	 */
	private final static long DEFAULT_CONSUMER_OFFSET = -1L;

	/**
	 * Returns on the first NoError code. A failing code or an exception triggers a coordinator
	 * refresh and another try. An exception on the last attempt is rethrown, while a failing code
	 * on the last attempt is returned. For example, with 3 retries, the sequence error, exception,
	 * error returns the third error code. With 0 or fewer retries the loop never runs and -1 is
	 * returned.
	 */
	public static short commitOffset(String topic, String group, int partition, long offset) throws Exception {
		short statusCode = UNKNOWN_CODE_ERROR;
		int retries = Configurator.getMetadataRetries();
		for (int i = 1; i <= retries; i++) {
			try {
				statusCode = commitOffsetToKafka(topic, group, partition, offset);
				if (statusCode == ErrorMapping.NoError()) {
					return statusCode;
				}
			} catch (Exception e) {
				if (i == retries) {
					throw e;
				}
			}
			// Runs after every failed attempt, including the last, so the cache is fresh for the
			// next caller.
			refreshGroupCoordinator(topic, group);
		}
		return statusCode;
	}

	/**
	 * Has the same retry shape as commitOffset, but every failure, including a Kafka error code,
	 * arrives as an exception, and the last one is rethrown. Returns 0 only when retries is 0 or
	 * less.
	 */
	public static long getConsumedOffset(String topic, String group, int partition) throws Exception {
		long offset = 0;
		int retries = Configurator.getMetadataRetries();
		for (int i = 1; i <= retries; i++) {
			try {
				offset = fetchConsumerOffset(topic, group, partition);
				return offset;
			} catch (Exception e) {
				LOGGER.log(Level.INFO, e.getMessage());
				if (i == retries) {
					throw e;
				}
			}
			refreshGroupCoordinator(topic, group);
		}
		return offset;
	}

	/**
	 * Synchronized so concurrent refreshes don't race on the cache. A lookup failure leaves the
	 * old entry in place. If the host and port are unchanged, the cached broker is kept.
	 */
	static synchronized void refreshGroupCoordinator(String topic, String consumerGroup) {
		try {
			String key = topic + "-" + consumerGroup;
			Broker broker = getConsumerCoordinatorBroker(topic, consumerGroup);
			// A null result means no broker answered with NoError and the last one did not throw;
			// the cache is left unchanged.
			if (broker != null) {
				Broker oldCoordinator = consumerGroupCoordinator.get(key);
				if (oldCoordinator != null) {
					// Coordinators are compared by their PLAINTEXT host:port string.
					String oldHost = oldCoordinator.getBrokerEndPoint(SecurityProtocol.PLAINTEXT).connectionString();
					String newHost = broker.getBrokerEndPoint(SecurityProtocol.PLAINTEXT).connectionString();
					if (oldHost.equals(newHost)) {
						return;
					}
				}
				consumerGroupCoordinator.put(key, broker);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while refreshing group coordinator", e);
		}
	}

	/**
	 * This is a blocking call. It sends a group coordinator request to each broker configured for the topic in turn
	 * and returns the first coordinator found. It throws the exception if the last attempt failed.
	 *
	 */
	private static Broker getConsumerCoordinatorBroker(String topic, String groupName) throws Exception {
		Broker broker = null;
		KafkaConnectionCall kcon = new KafkaConnectionCall();
		Exception ex = null;
		String connection = MQConsumerConfig.getInstance().getKafkaURL(topic);
		// The configured URL is a comma-separated list of host:port pairs, tried in order.
		String conns[] = connection.split(",");
		for (String brokerCon : conns) {
			try {
				// ex is reset per broker, so only the last broker's exception decides whether the
				// method throws. For example, if the first broker throws and the second answers,
				// the second's coordinator is returned.
				ex = null;
				GroupCoordinatorResponse cmr = getGroupCoordinatorResponse(brokerCon, kcon, groupName);
				if (cmr.errorCode() == ErrorMapping.NoError()) {
					broker = new Broker(cmr.coordinator(), SecurityProtocol.PLAINTEXT);
				} else {
					// An error code moves on without setting ex, so if the last broker answers
					// with an error the method returns null.
					continue;
				}
			} catch (Exception e) {
				ex = e;
				continue;
			} finally {
				// The finally also runs on continue, so each broker attempt completes its
				// connection-call record.
				kcon.setEndTime(System.currentTimeMillis());
				if (ex != null) {
					kcon.complete(ex);
				} else {
					kcon.complete();
				}
			}
			// Reached only after a NoError response.
			break;
		}
		if (ex != null) {
			LOGGER.severe("No Coordinator broker availabe for group: " + groupName);
			throw ex;
		}
		return broker;
	}

	/**
	 * Creates required channel and method to get GroupCoordinatorResponse.
	 *
	 */
	private static GroupCoordinatorResponse getGroupCoordinatorResponse(String brokerCon, KafkaConnectionCall kcon, String groupName) {
		// Expects host:port. A malformed entry throws here, and the caller records it as that
		// broker's failure.
		String hostPort[] = brokerCon.split(":");
		String host = hostPort[0];
		kcon.setDestination(host);
		kcon.setStartTime(System.currentTimeMillis());
		kcon.start();
		int port = Integer.valueOf(hostPort[1]);
		BlockingChannel channel = null;
		GroupCoordinatorResponse cmr = null;
		try {
			channel = getBlockingChannel(host, port);
			channel.connect();
			// Correlation id 1. The channel is closed in finally whether or not a response
			// arrives.
			channel.send(new GroupCoordinatorRequest(groupName, GroupCoordinatorRequest.CurrentVersion(), 1, "consumer-metadata-request"));
			cmr = GroupCoordinatorResponse.readFrom(channel.receive().payload());
		} finally {
			closeChannel(channel);
		}
		return cmr;
	}

	private static BlockingChannel getBlockingChannel(String host, int port) {
		// Default buffer sizes and a 5000 ms read timeout; the channel is returned unconnected.
		return new BlockingChannel(host, port, BlockingChannel.UseDefaultBufferSize(), BlockingChannel.UseDefaultBufferSize(), CHANNEL_READ_TIMEOUT_MS);
	}

	private static short commitOffsetToKafka(String topic, String group, int partition, long offset) throws Exception {
		BlockingChannel channel = null;
		short errorCode = UNKNOWN_CODE_ERROR;
		KafkaCall kcall = null;
		Exception ex = null;
		try {
			TopicAndPartition partitionInfo = new TopicAndPartition(topic, partition);
			Map<TopicAndPartition, OffsetAndMetadata> offsetMap = new LinkedHashMap<>();
			long currTime = System.currentTimeMillis();
			long expireTime = currTime + OFFSET_EXPIRE_TIME_MS;
			// Stores offset + 1, so the caller passes the last processed offset and the group
			// resumes at the next one: committing 41 stores 42.
			offsetMap.put(partitionInfo, new OffsetAndMetadata(new OffsetMetadata(offset + 1, "Committing offset"), System.currentTimeMillis(), expireTime));
			channel = getConsumerCoordinatorChannel(topic, group);
			kcall = KafkaCall.newInstance(new String[]{channel.host() + ":" + channel.port()});

			errorCode = sendOffsetCommitRequest(kcall, group, offsetMap, channel, partitionInfo, offset);
		} catch (Exception e) {
			ex = e;
			throw e;
		} finally {
			MQueueUtil.kcallEnd(kcall, ex);
			// Closed even on success, so every commit uses a new connection.
			closeChannel(channel);
		}
		return errorCode;
	}

	private static short sendOffsetCommitRequest(KafkaCall kcall, String group, Map<TopicAndPartition, OffsetAndMetadata> offsetMap, BlockingChannel channel, TopicAndPartition partitionInfo, long offset) {
		short errorCode = UNKNOWN_CODE_ERROR;
		OffsetCommitRequest commitReq = new OffsetCommitRequest(group, offsetMap, 0, "offset-commit-request", (short) 1); // the 0 is the correlationId
		// Records the request size as transmitted bytes before the call is started.
		kcall.setTx(commitReq.underlying().sizeInBytes());
		MQueueUtil.kcallStart(kcall, CommonCall.OperationType.COMMIT);
		if (!channel.isConnected()) {
			channel.connect();
		}
		// Sends and reads under the channel's lock so a request and its response stay paired.
		synchronized (channel) {
			channel.send(commitReq.underlying());
			OffsetCommitResponse commitResp = OffsetCommitResponse.readFrom(channel.receive().payload());
			if (commitResp.errorCode(partitionInfo) == ErrorMapping.NoError()) {
				LOGGER.log(Level.INFO, "Offset - " + offset + " committed successfully");
			}
			// Returns this partition's code; commitOffset retries anything other than NoError.
			errorCode = commitResp.errorCode(partitionInfo);
		}
		kcall.setTopic(partitionInfo.topic());
		kcall.setPartition(partitionInfo.partition());
		kcall.setOffset(offset);
		kcall.setConsumerGroupName(group);
		return errorCode;
	}

	private static long fetchConsumerOffset(String topic, String group, int partition) throws Exception {
		long offset = 0L;
		BlockingChannel channel = null;
		KafkaCall kcall = null;
		Exception ex = null;
		try {
			// A cache miss triggers one coordinator lookup inside getConsumerCoordinatorChannel.
			channel = getConsumerCoordinatorChannel(topic, group);
			kcall = KafkaCall.newInstance(new String[]{channel.host() + ":" + channel.port()});
			if (!channel.isConnected()) {
				channel.connect();
			}
			offset = sendConsumerOffsetRequest(topic, group, partition, kcall, channel);
		} catch (Exception e) {
			ex = e;
			throw e;
		} finally {
			MQueueUtil.kcallEnd(kcall, ex);
			closeChannel(channel);
		}
		return offset;
	}

	private static long sendConsumerOffsetRequest(String topic, String group, int partition, KafkaCall kcall, BlockingChannel channel) throws Exception {
		long offset = 0;
		List<TopicAndPartition> reqInfo = new ArrayList<>();
		TopicAndPartition topicPartition = new TopicAndPartition(topic, partition);
		reqInfo.add(topicPartition);
		// A version 1 fetch for a single partition. A code other than NoError becomes an exception
		// naming the Kafka error, which getConsumedOffset retries.
		OffsetFetchRequest oreq = new OffsetFetchRequest(group, reqInfo, (short) 1, 0, "offsetRequester");
		kcall.setTx(oreq.underlying().sizeInBytes());
		MQueueUtil.kcallStart(kcall, CommonCall.OperationType.FETCH);
		channel.send(oreq.underlying());
		OffsetFetchResponse resp = OffsetFetchResponse.readFrom(channel.receive().payload());
		OffsetMetadataAndError ome = resp.offsets().get(topicPartition);
		if (ome.error() == ErrorMapping.NoError()) {
			offset = ome.offset();
			LOGGER.log(Level.FINE, "Offset::" + resp.offsets().get(topicPartition).offset());
			kcall.setTopic(topic);
			kcall.setPartition(partition);
			kcall.setOffset(offset);
			kcall.setConsumerGroupName(group);
		} else {
			throw new Exception("Failed to fetch Consumer Offset due to the error - " + ErrorMapping.exceptionNameFor(ome.error()));
		}
		return offset;
	}

	/**
	 * Uses the cached coordinator and looks it up once on a miss, throwing if it is still absent.
	 * Returns an unconnected channel that the caller connects.
	 */
	private static BlockingChannel getConsumerCoordinatorChannel(String topic, String consumerGroup) throws Exception {
		String key = topic + "-" + consumerGroup;
		Broker broker = consumerGroupCoordinator.get(key);
		if (broker == null) {
			refreshGroupCoordinator(topic, consumerGroup);
			broker = consumerGroupCoordinator.get(key);
			if (broker == null) {
				throw new Exception("Exception while getting Coordinator channel");
			}
		}
		BrokerEndPoint brokerEndPoint = broker.getBrokerEndPoint(SecurityProtocol.PLAINTEXT);
		return getBlockingChannel(brokerEndPoint.host(), brokerEndPoint.port());
	}

	private static void closeChannel(BlockingChannel channel) {
		// A disconnect error is logged, not thrown, so it cannot mask the result or exception of
		// the caller's try block.
		try {
			if (channel != null) {
				channel.disconnect();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while closing channel::" + e.getMessage());
		}
	}

	/**
	 * This method will compute consumer lag for the specified group. It uses stored offset value and computes lag using logSize and offset.
	 * If there is no stored offset, then this method logs it and assumes lag as zero.<br>
	 * If computed lag is negative, it logs it and assumes lag as zero.
	 *
	 */
	static long getConsumerLag(String topicName, int partition, String consumerGroup) throws Exception {
		String url = MQConsumerConfig.getInstance().getKafkaURL(topicName);
		// Fetched with retries; the last exception propagates to the caller.
		long consumedOffset = getConsumedOffset(topicName, consumerGroup, partition);
		if (consumedOffset == DEFAULT_CONSUMER_OFFSET) {
			LOGGER.log(Level.INFO, "Commited offset for the group {0} of topic {1}-{2} is {3}. It is possible that the Consumer has not commit for more than 7 days. Hence assuming lag as 0.", new Object[]{consumerGroup, topicName, partition, DEFAULT_CONSUMER_OFFSET});
			return 0;
		}
		Topic topic = new Topic(topicName, url);
		long logSize = topic.fetchLogSize(partition);
		// For example, log size 1000 and committed 940 give a lag of 60; committed 1005 gives -5,
		// which is clamped to 0.
		long lag = logSize - consumedOffset;
		if (lag < 0) {
			LOGGER.log(Level.INFO, "Commited offset {0} for the group {1} of topic {2}-{3} is greater than the number of records present {4}. Hence assuming lag as 0.", new Object[]{consumedOffset, consumerGroup, topicName, partition, logSize});
			lag = 0;
		}
		return lag;
	}

}
