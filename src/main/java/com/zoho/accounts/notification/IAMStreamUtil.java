package com.zoho.accounts.notification;

import com.google.common.net.HostAndPort;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * The Redis server that holds the notification streams (the first node of the "notification"
 * cache cluster), shared by the stream producers and consumers.
 */
public class IAMStreamUtil {

	private static JedisPool pool;
	private static boolean producer;

	public static boolean isInited() {
		return pool != null;
	}

	/** Points the streams at the first node of the cluster given as JSON (clusterNode[0].server_ip_port). */
	public static synchronized void reInitCluster(String serviceName, String clusterJson, boolean isProducer) {
		// Only the first node is used. JSON without clusterNode or server_ip_port throws and
		// leaves the old pool in place.
		JSONObject node = new JSONObject(clusterJson).getJSONArray("clusterNode").getJSONObject(0);
		// Parses "host:port", including bracketed IPv6. getPort throws when no port is given,
		// before the pool is touched.
		HostAndPort hostPort = HostAndPort.fromString(node.getString("server_ip_port"));
		// The new pool is installed first and the old one destroyed after, so later getResource
		// calls reach the new server.
		JedisPool old = pool;
		pool = new JedisPool(new JedisPoolConfig(), hostPort.getHost(), hostPort.getPort());
		producer = isProducer;
		if (old != null) {
			old.destroy();
		}
	}

	public static boolean isProducer() {
		return producer;
	}

	static Jedis getResource() {
		// Producers and consumers fail here until reInitCluster has run.
		if (pool == null) {
			throw new IllegalStateException("Notification streams are not initialized");
		}
		return pool.getResource();
	}
}
