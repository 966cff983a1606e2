/*
 * Listens on Redis channels for a receiver that init has given a host, port and timeout. init only
 * stores these. startBlockingMessageListener sorts the channel names, then blocks the calling
 * thread on one Jedis connection. Another thread ends the listening through stopListener, which
 * reaches the same connection through the volatile pubSub field.
 */
package com.zoho.accounts.messaging;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Listens on Redis channels: names with glob characters are subscribed as patterns (their messages
 * go to onPatternMessage), the others as channels (onMessage).
 */
public class RedisMessageReciever implements IRMHReciever {

	private String host;
	private int port;
	private int timeout;
	private volatile JedisPubSub pubSub;

	@Override
	@Deprecated
	public void init(String host, int port) {
		init(host, port, 0);
	}

	@Override
	public void init(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	public void startBlockingMessageListener(String[] channels, final RMHCallBack callBack) {
		final List<String> names = new ArrayList<String>();
		final List<String> patterns = new ArrayList<String>();
		for (String c : channels) {
			if (c == null || c.isEmpty()) {
				continue;
			}
			(c.matches(".*[*?\\[].*") ? patterns : names).add(c);
		}
		pubSub = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				callBack.onMessage(channel, message);
			}

			@Override
			public void onPMessage(String pattern, String channel, String message) {
				callBack.onPatternMessage(pattern, channel, message);
			}

			@Override
			public void onSubscribe(String channel, int subscribedChannels) {
				// subscribedChannels counts up once per confirmed channel. With names [a, b] and
				// patterns [x*], the second confirmation (count 2) adds x* on the same connection.
				if (!patterns.isEmpty() && subscribedChannels == names.size()) {
					psubscribe(patterns.toArray(new String[0]));
				}
			}
		};
		try (Jedis jedis = new Jedis(host, port, timeout)) {
			// With only patterns, onSubscribe would never fire, so they are psubscribed directly.
			if (names.isEmpty()) {
				jedis.psubscribe(pubSub, patterns.toArray(new String[0]));
			} else {
				jedis.subscribe(pubSub, names.toArray(new String[0]));
			}
		}
	}

	@Override
	public void stopListener() {
		JedisPubSub p = pubSub;
		if (p != null && p.isSubscribed()) {
			// Both kinds are dropped, so the blocking call returns once nothing stays subscribed.
			p.punsubscribe();
			p.unsubscribe();
		}
	}
}
