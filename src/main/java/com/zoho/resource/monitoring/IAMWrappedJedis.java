package com.zoho.resource.monitoring;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

/**
 * A Jedis client handed out when instrumentation is on: it wraps a pooled client of a node and
 * logs the time each use of it took when it is closed; closing returns the pooled client.
 */
public class IAMWrappedJedis extends Jedis {

	private static final Logger LOGGER = Logger.getLogger(IAMWrappedJedis.class.getName());

	private Jedis wrapped;
	private String nodeIp;
	private final long start = System.currentTimeMillis();

	public IAMWrappedJedis(String host) {
		super(host);
	}

	public void setWrappedJedis(Jedis jedis, String nodeIp) {
		this.wrapped = jedis;
		this.nodeIp = nodeIp;
		// commands go through the pooled client's connection
		this.client = jedis.getClient();
	}

	public Jedis getWrappedJedis() {
		return wrapped;
	}

	@Override
	public void close() {
		LOGGER.log(Level.FINE, "Redis node {0} used for {1} ms", new Object[] { nodeIp, System.currentTimeMillis() - start });
		if (wrapped != null) {
			wrapped.close();
		}
	}
}
