package com.zoho.accounts.notification;

import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Reads a Redis stream as one consumer of a consumer group (created at the stream's end when
 * missing), so each entry goes to one consumer of the group, and acknowledges every entry that
 * onMessage has taken.
 */
public abstract class IAMStreamConsumerGroup extends IAMStreamConsumer {

	/**
	 * pcall ignores the error raised when the group already exists. '$' makes a new group see only
	 * later entries, and '>' reads entries not yet given to any consumer of the group.
	 */
	private static final String XREADGROUP = "redis.pcall('XGROUP', 'CREATE', KEYS[1], ARGV[1], '$', 'MKSTREAM') "
			+ "return redis.call('XREADGROUP', 'GROUP', ARGV[1], ARGV[2], 'COUNT', ARGV[3], 'STREAMS', KEYS[1], '>')";
	private static final String XACK = "return redis.call('XACK', KEYS[1], ARGV[1], ARGV[2])";

	private final String group;
	private final String consumer;

	protected IAMStreamConsumerGroup(String streamName, String group, String consumer) {
		super(streamName);
		this.group = group;
		this.consumer = consumer;
	}

	@Override
	protected Object read(Jedis jedis, List<String> key, String lastId, int count) {
		// lastId is not used, because the group keeps the read position.
		return jedis.eval(XREADGROUP, key, Arrays.asList(group, consumer, String.valueOf(count)));
	}

	@Override
	protected void handled(Jedis jedis, List<String> key, String id) {
		// Entries are acknowledged one at a time after onMessage. An entry whose onMessage threw
		// stays pending for this consumer.
		jedis.eval(XACK, key, Arrays.asList(group, id));
	}
}
