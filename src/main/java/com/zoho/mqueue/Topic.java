package com.zoho.mqueue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.api.PartitionOffsetRequestInfo;
import kafka.cluster.BrokerEndPoint;
import kafka.common.ErrorMapping;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetRequest;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.TopicMetadataResponse;
import kafka.javaapi.consumer.SimpleConsumer;

/**
 * A topic on one Kafka cluster, read through the brokers' metadata. The url may carry ports or not;
 * the brokers are always reached on the configured Kafka port.
 */
public class Topic {

	private static final int SO_TIMEOUT_MS = 10000;
	private static final int BUFFER_SIZE = 64 * 1024;
	private static final String CLIENT_ID = "mqueue-topic";

	private final String name;
	private final String[] hosts;

	public Topic(String name, String url) {
		this.name = name;
		// Split once here; fetchMetadata tries the entries in this order.
		this.hosts = Configurator.getHosts(url).split(",");
	}

	public String getName() {
		return name;
	}

	public int getPartitionCount() throws Exception {
		// Each call asks the brokers again; nothing is cached.
		return fetchMetadata().partitionsMetadata().size();
	}

	/**
	 * The offset the next message of the partition will get, i.e. the number of messages written to
	 * it so far (less any removed by retention).
	 */
	public long fetchLogSize(int partition) throws Exception {
		PartitionMetadata pm = null;
		// If no partition matches the id, pm stays null and the check below throws.
		for (PartitionMetadata p : fetchMetadata().partitionsMetadata()) {
			if (p.partitionId() == partition) {
				pm = p;
			}
		}
		if (pm == null || pm.leader() == null) {
			throw new Exception("No leader for partition " + partition + " of topic " + name);
		}
		BrokerEndPoint leader = pm.leader();
		// The leader is reached on the port it reports, not the configured Kafka port.
		SimpleConsumer consumer = new SimpleConsumer(leader.host(), leader.port(), SO_TIMEOUT_MS, BUFFER_SIZE, CLIENT_ID);
		try {
			TopicAndPartition tp = new TopicAndPartition(name, partition);
			Map<TopicAndPartition, PartitionOffsetRequestInfo> info = new HashMap<>();
			// LatestTime with a limit of one asks only for the log end offset.
			info.put(tp, new PartitionOffsetRequestInfo(kafka.api.OffsetRequest.LatestTime(), 1));
			OffsetResponse response = consumer.getOffsetsBefore(new OffsetRequest(info, kafka.api.OffsetRequest.CurrentVersion(), CLIENT_ID));
			if (response.hasError()) {
				throw new Exception("Failed to fetch log size of " + tp + ": " + ErrorMapping.exceptionNameFor(response.errorCode(name, partition)));
			}
			// Only one offset was requested, so index 0 holds it.
			return response.offsets(name, partition)[0];
		} finally {
			// Closed on every path, including when the response has an error.
			consumer.close();
		}
	}

	/**
	 * Asks each broker in turn and returns the first answer without error; throws the last failure.
	 */
	private TopicMetadata fetchMetadata() throws Exception {
		Exception last = null;
		for (String host : hosts) {
			// One connection per broker, closed before the next broker is tried.
			SimpleConsumer consumer = new SimpleConsumer(host, Configurator.KAFKA_PORT, SO_TIMEOUT_MS, BUFFER_SIZE, CLIENT_ID);
			try {
				TopicMetadataResponse response = consumer.send(new TopicMetadataRequest(Collections.singletonList(name)));
				List<TopicMetadata> metadata = response.topicsMetadata();
				// An empty answer or a topic-level error moves on to the next broker and is
				// remembered as the last failure.
				if (!metadata.isEmpty() && metadata.get(0).errorCode() == ErrorMapping.NoError()) {
					return metadata.get(0);
				}
				last = new Exception("Metadata error for topic " + name + " from " + host + ": "
						+ (metadata.isEmpty() ? "none" : ErrorMapping.exceptionNameFor(metadata.get(0).errorCode())));
			} catch (Exception e) {
				last = e;
			} finally {
				consumer.close();
			}
		}
		// Reached only after no broker gave a usable answer.
		throw last;
	}
}
