package com.zoho.mqueue.consumer;

import com.zoho.mqueue.MQueueConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that builds consumer properties for each topic and keeps the cluster URL that each
 * topic resolves to. Message consumers use the ZooKeeper based consumer, batch consumers the
 * broker based one.
 */
final class MQConsumerConfig extends MQueueConfig {

	/**
	 * TOPIC_URL has to be declared before CONFIG: static fields are set in order, and the
	 * constructor below hands this map to the superclass, which would otherwise get null.
	 */
	private static final Map<String, String> TOPIC_URL = new ConcurrentHashMap<>(10);
	private static final MQConsumerConfig CONFIG = new MQConsumerConfig(TOPIC_URL);

	private static final Logger LOGGER = Logger.getLogger(MQConsumerConfig.class.getName());
	private static final String MQ_CONSUMER_KEY = "mqueue.consumer.";
	private static final String DESERIALIZER_CLASS = "org.apache.kafka.common.serialization.ByteArrayDeserializer";
	static final String AUTO_COMMIT_KEY = "mqueue.consumer.auto.commit.enable";

	/** mqueue.consumer.* keys to the ZooKeeper consumer's property names. */
	private static final Map<String, String> PROPERTIES = new HashMap<>(20);
	/** mqueue.consumer.* keys to the broker consumer's property names. */
	private static final Map<String, String> BATCH_PROPERTIES = new HashMap<>(20);

	static {
		// The same mqueue.consumer.url key feeds zookeeper.connect here and bootstrap.servers in
		// BATCH_PROPERTIES; getProperties then overwrites either one with the URL resolved for the
		// topic.
		PROPERTIES.put("mqueue.consumer.url", "zookeeper.connect");
		// Kept under its own name: MessageConsumer reads it to decide on manual offset handling.
		PROPERTIES.put(AUTO_COMMIT_KEY, AUTO_COMMIT_KEY);
		for (String key : new String[]{"auto.offset.reset", "auto.commit.interval.ms", "zookeeper.session.timeout.ms",
				"zookeeper.connection.timeout.ms", "zookeeper.sync.time.ms", "fetch.message.max.bytes", "rebalance.max.retries",
				"rebalance.backoff.ms", "consumer.timeout.ms", "client.id", "offsets.storage", "dual.commit.enabled"}) {
			PROPERTIES.put(MQ_CONSUMER_KEY + key, key);
		}

		BATCH_PROPERTIES.put("mqueue.consumer.url", "bootstrap.servers");
		BATCH_PROPERTIES.put("mqueue.consumer.batch.size", "mqueue.consumer.batch.size");
		BATCH_PROPERTIES.put("mqueue.consumer.batch.max.wait.ms", "mqueue.consumer.batch.max.wait.ms");
		for (String key : new String[]{"auto.offset.reset", "session.timeout.ms", "heartbeat.interval.ms", "request.timeout.ms",
				"max.partition.fetch.bytes", "fetch.min.bytes", "client.id"}) {
			BATCH_PROPERTIES.put(MQ_CONSUMER_KEY + key, key);
		}
	}

	private MQConsumerConfig(Map<String, String> topicVsUrl) {
		super(topicVsUrl);
	}

	static MQConsumerConfig getInstance() {
		return CONFIG;
	}

	/**
	 * Properties for the topic's consumer. Offsets are committed by the client itself unless
	 * mqueue.consumer.auto.commit.enable is "true"; the batch consumer always commits after each
	 * batch, and fetches at most one batch per poll.
	 */
	Properties getProperties(String topic, boolean isBatchConsumer) throws Exception {
		// Keys looked up for every topic, with their default values. The ZooKeeper branch adds
		// AUTO_COMMIT_KEY with "false", so offsets stay manual unless the setting is given.
		Map<String, String> minKeys = new HashMap<>(4);
		minKeys.put("mqueue.consumer.url", null);
		Properties props;
		if (!TOPIC_URL.containsKey(topic)) {
			loadClientUrl(topic, "consumer");
		}
		if (isBatchConsumer) {
			props = getProperty(minKeys, topic, BATCH_PROPERTIES);
			// Replaces the bootstrap.servers value mapped from mqueue.consumer.url with the broker
			// URL resolved for this topic.
			props.put("bootstrap.servers", getBrokerURL(topic));
			props.put("key.deserializer", DESERIALIZER_CLASS);
			props.put("value.deserializer", DESERIALIZER_CLASS);
			// Always off for the batch consumer, whatever mqueue.consumer.auto.commit.enable says.
			props.put("enable.auto.commit", "false");
			// the setting is shared with the ZooKeeper consumer, which names the ends smallest/largest
			props.computeIfPresent("auto.offset.reset", (k, v) -> v.equals("smallest") ? "earliest" : v.equals("largest") ? "latest" : v);
			String batchSize = props.getProperty("mqueue.consumer.batch.size");
			if (batchSize != null) {
				// One poll returns at most one batch. Without a batch size, the client's own
				// max.poll.records stays in force.
				props.put("max.poll.records", batchSize);
			}
		} else {
			minKeys.put(AUTO_COMMIT_KEY, "false");
			props = getProperty(minKeys, topic, PROPERTIES);
			props.put("zookeeper.connect", getZookeeperURL(topic));
			// Properties rejects null values, so AUTO_COMMIT_KEY has to be in props by now. The
			// default given in minKeys is what keeps it there.
			props.put("auto.commit.enable", props.getProperty(AUTO_COMMIT_KEY));
		}
		LOGGER.log(Level.INFO, "Loading Consumer properties for Topic: {0}, Properties: {1}", new Object[]{topic, props});
		return props;
	}

	String getHosts(String topic) {
		if (!TOPIC_URL.containsKey(topic)) {
			loadClientUrl(topic, "consumer");
		}
		return super.getHost(topic);
	}

	/**
	 * Unlike getHosts and getProperties, this does not load the topic's URL first.
	 */
	String getKafkaURL(String topic) {
		return super.getBrokerURL(topic);
	}

	String getKafkaURLForHost(String host) {
		return super.getURLWithPort(host, super.getKafkaPort());
	}

	String getZkURLForHost(String host) {
		return super.getURLWithPort(host, super.getZKPort());
	}

	/**
	 * Declaring it here opens the protected method to the other classes of this package.
	 */
	@Override
	protected void setClientUrl(String topic, String url) {
		super.setClientUrl(topic, url);
	}
}
