/*
 * The operations a cluster client sends to one Redis node: string values and counters, hashes,
 * sets, sorted sets and lists, each with String and byte-array variants where binary values are
 * stored, plus Lua scripts that are registered with scriptLoad and run by name through evalSHA.
 * Writes report success as a boolean or a count and may throw, while most reads return their value
 * directly.
 */
package com.zoho.resource.cluster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Tuple;

/** A Redis node of a cache cluster: the commands the cluster transferers send to it. */
public interface RedisNode {

	String getNodeName();

	void destroy();

	Long incr(String key) throws Exception;

	Long decr(String key) throws Exception;

	String get(String key);

	byte[] get(byte[] key);

	boolean set(String key, String value) throws Exception;

	boolean set(String key, byte[] value) throws Exception;

	boolean set(String key, byte[] value, int expireSec) throws Exception;

	boolean set(String key, String value, int validity) throws Exception;

	boolean hset(String key, String field, String value) throws Exception;

	boolean hset(byte[] key, byte[] field, byte[] value) throws Exception;

	boolean hmset(String key, HashMap<String, String> keyValueMap) throws Exception;

	boolean scriptLoad(String name);

	boolean scriptLoad(String name, String scriptIdentifier);

	String evalSHA(String scriptName, int argc, String... args);

	byte[] evalSHA(String scriptName, int argc, byte[] ... args);

	String hget(String key, String field);

	byte[] hget(byte[] key, byte[] field);

	Map<String, String> hgetall(String key);

	Map<String, byte[]> hgetall(byte[] key);

	boolean del( String... key) throws Exception;

	boolean hdel(String key, String...field) throws Exception;

	Set<String> smembers(String key);

	boolean sadd(String key, String...value) throws Exception;

	boolean sadd(String key, int expireSec,String...value) throws Exception;

	boolean srem(String key, String...value) throws Exception;

	/**
	 * Commands queued on the returned ClusterPipeline reach this node only when its commitPipeline
	 * is called.
	 */
	ClusterPipeline openPipeLine() throws Exception;

	long hincrby(byte[] key, byte[] field, long value) throws Exception;

	long hincrby(String key, String field, long value) throws Exception;

	long putIntoSortedSet(String key, Map<String, Double> map) throws Exception;

	/**
	 * Each Jedis Tuple pairs a member with its score.
	 */
	Set<Tuple> getFromSortedSet(String key, long start, long limit, boolean isAsc);

	Long delFromSortedSet(String key, String value);

	boolean rpush(String name,  int expire, String ... values) throws Exception;

	List<String> lrange(String name, int offset, int limit) throws Exception;

	boolean lrem(String name, int instances, String value) throws Exception;
}
