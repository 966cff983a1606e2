/*
 * Maps application property names under the mqueue.producer. prefix to the Kafka producer config
 * names they set, built once in a static block into PROPERTIES. Most entries just drop the prefix
 * through getKey, so mqueue.producer.linger.ms maps to linger.ms.
 */
package com.zoho.mqueue.producer;

import java.util.HashMap;
import java.util.Map;

/**
 * Producer side property mapping for Kafka - mqueue.
 */

final class ProducerKeys {
	static final Map<String, String> PROPERTIES = new HashMap<String, String>(20);
	static final String MQ_PRODUCER_KEY = "mqueue.producer.";

	static {
		// The URL key is renamed to Kafka's bootstrap.servers rather than just losing its prefix.
		PROPERTIES.put("mqueue.producer.url", "bootstrap.servers");
		// The partitioner key maps to mqueue.partitioner.class, which keeps the mqueue name
		// instead of becoming partitioner.class.
		PROPERTIES.put("mqueue.producer.partitioner.class" , "mqueue.partitioner.class");

		PROPERTIES.put(getKey("acks"), "acks");
		PROPERTIES.put(getKey("timeout.ms"), "timeout.ms");
		PROPERTIES.put(getKey("retries"), "retries");
		PROPERTIES.put(getKey("metadata.max.age.ms"), "metadata.max.age.ms");
		PROPERTIES.put(getKey("metadata.fetch.timeout.ms"), "metadata.fetch.timeout.ms");
		PROPERTIES.put(getKey("block.on.buffer.full"), "block.on.buffer.full");
		PROPERTIES.put(getKey("max.request.size"), "max.request.size");
		PROPERTIES.put(getKey("buffer.memory"), "buffer.memory");
		PROPERTIES.put(getKey("batch.size"), "batch.size");
		PROPERTIES.put(getKey("linger.ms"), "linger.ms");
		PROPERTIES.put(getKey("max.in.flight.requests.per.connection"), "max.in.flight.requests.per.connection");
		PROPERTIES.put(getKey("client.id"), "client.id");
		PROPERTIES.put(getKey("send.buffer.bytes"), "send.buffer.bytes");
		PROPERTIES.put(getKey("retry.backoff.ms"), "retry.backoff.ms");
		PROPERTIES.put(getKey("reconnect.backoff.ms"), "reconnect.backoff.ms");
		PROPERTIES.put(getKey("request.timeout.ms"), "request.timeout.ms");
		PROPERTIES.put(getKey("connections.max.idle.ms"), "connections.max.idle.ms");

	}

	/**
	 * Prepends the prefix, so acks becomes mqueue.producer.acks.
	 */
	private static String getKey(String kafkaKey) {
		return MQ_PRODUCER_KEY + kafkaKey;
	}
}
