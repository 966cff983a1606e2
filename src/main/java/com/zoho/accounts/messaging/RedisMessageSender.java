/*
 * Publishes notifications through a pooled connection to the server set by init; sendMessage needs
 * init first.
 */
package com.zoho.accounts.messaging;

import com.zoho.resource.RedisMessageProto;

import java.nio.charset.StandardCharsets;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/** Publishes notifications to a Redis channel; the message is the protobuf's bytes, one char per byte. */
public class RedisMessageSender implements IRMHSender {

	private JedisPool pool;

	@Override
	@Deprecated
	public void init(String host, int port) {
		init(host, port, 0);
	}

	@Override
	public void init(String host, int port, int timeout) {
		pool = new JedisPool(new JedisPoolConfig(), host, port, timeout);
	}

	@Override
	public long sendMessage(String channel, RedisMessageProto.IAMNotification message) {
		try (Jedis jedis = pool.getResource()) {
			// ISO-8859-1 maps every byte to one char, so a reader can get the bytes back with the
			// same charset. publish returns the number of receivers.
			return jedis.publish(channel, new String(message.toByteArray(), StandardCharsets.ISO_8859_1));
		}
	}
}
