/*
 * Drives RedisNode against a local Redis, database 1. initCluster builds the DATA_POOL cluster
 * from JSON with one node whose range runs from 0 to Long.MAX_VALUE, so getCorrectNode returns
 * that node for any key. STATS_POOL is never initialized, and that test shows that such a pool
 * yields null. cleanUp deletes the three keys the round-trip test writes.
 */
package com.zoho.resource.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.resource.cluster.impl.RedisNodeImpl;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.redis.JedisPoolUtil.Pools;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/** A cache cluster built from its JSON settings, on the local Redis (127.0.0.1:6379, database 1). */
class RedisNodeTest {

	/**
	 * The nanoTime prefix gives each run its own keys, so leftovers from an earlier run in the
	 * shared database cannot satisfy the assertions.
	 */
	private static final String PREFIX = "resource-test-" + System.nanoTime() + "-";

	@BeforeAll
	static void initCluster() {
		String json = "{\"is_sync_enabled\":false,\"is_sync_enabled_for_get\":false,\"clusterNode\":[{\"node_name\":\"node1\",\"cache_type\":\"redis\",\"server_ip_port\":\"127.0.0.1:6379\","
				+ "\"cache_properties\":\"timeout=2000,maxactive=4,database=1,maxwaitmillis=2000,readtimeout=2000,minidle=0\",\"nodeRange\":[{\"start\":0,\"end\":" + Long.MAX_VALUE + "}]}]}";
		JedisPoolUtil.initCluster(Pools.DATA_POOL.getPoolName(), json);
	}

	@AfterAll
	static void cleanUp() throws Exception {
		RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(Pools.DATA_POOL, PREFIX);
		node.del(PREFIX + "k", PREFIX + "h", PREFIX + "s");
	}

	@Test
	void valuesHashesAndPipelinedSetsRoundTrip() throws Exception {
		RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(Pools.DATA_POOL, PREFIX + "k");
		assertTrue(node.set(PREFIX + "k", "v1"));
		assertEquals("v1", node.get(PREFIX + "k"));

		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("a", "1");
		fields.put("b", "2");
		node.hmset(PREFIX + "h", fields);
		// hmset stored "1" under a, so incrementing it by 4 gives 5; hgetall then returns both
		// fields as strings.
		assertEquals(5, node.hincrby(PREFIX + "h", "a", 4));
		Map<String, String> all = node.hgetall(PREFIX + "h");
		assertEquals("5", all.get("a"));
		assertEquals("2", all.get("b"));

		// Both sadd calls are queued on the pipeline, and the set is checked only after
		// commitPipeline, when it must hold both members.
		ClusterPipeline pipe = node.openPipeLine();
		pipe.sadd(PREFIX + "s", "x");
		pipe.sadd(PREFIX + "s", "y");
		pipe.commitPipeline();
		assertEquals(2, node.smembers(PREFIX + "s").size());
	}

	@Test
	void poolWithoutClusterHasNoNode() {
		assertNull(JedisPoolUtil.getCorrectNode(Pools.STATS_POOL, PREFIX + "k"));
	}

	@Test
	void anInstrumentedClientThatLostItsConnectionGoesBackToThePool() throws Exception {
		// This separate pool has maxactive=1 and maxwaitmillis=500, so every call shares one
		// connection. If the broken client were not given back, the next borrow would wait 500 ms
		// and fail.
		String json = "{\"is_sync_enabled\":false,\"is_sync_enabled_for_get\":false,\"clusterNode\":[{\"node_name\":\"opt1\",\"cache_type\":\"redis\",\"server_ip_port\":\"127.0.0.1:6379\","
				+ "\"cache_properties\":\"timeout=2000,maxactive=1,database=1,maxwaitmillis=500,readtimeout=2000,minidle=0\",\"nodeRange\":[{\"start\":0,\"end\":" + Long.MAX_VALUE + "}]}]}";
		JedisPoolUtil.initCluster(Pools.OPT_POOL.getPoolName(), json);
		RedisNodeImpl node = (RedisNodeImpl) JedisPoolUtil.getCorrectNode(Pools.OPT_POOL, PREFIX + "k");
		JedisPoolUtil.setInstrument(true);
		try {
			Jedis pooled = node.getResource();
			// The local port of the pooled socket identifies this connection in the server's
			// client list, which is what clientKill takes.
			String addr = "127.0.0.1:" + pooled.getClient().getSocket().getLocalPort();
			node.returnResource(pooled, false);
			try (Jedis admin = new Jedis("127.0.0.1", 6379)) {
				admin.clientKill(addr); // the server drops the idle pooled connection
			}
			// The first set runs on the killed connection and throws; the second must succeed, so
			// the pool recovered its single slot.
			assertThrows(JedisConnectionException.class, () -> node.set(PREFIX + "k", "v2"));
			assertTrue(node.set(PREFIX + "k", "v3"));
			assertEquals("v3", node.get(PREFIX + "k"));
		} finally {
			JedisPoolUtil.setInstrument(false);
			// destroy runs in finally, so the OPT_POOL node is closed even when an assertion
			// fails.
			node.destroy();
		}
	}
}
