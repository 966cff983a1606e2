/*
 * Declares the operations a cache backend offers over MemCacheKey keys: string and byte values,
 * hashes, sets, sorted sets, lists and counters, plus pool, type and server property accessors.
 * Every data method except three sorted-set reads declares IAMCacheException, so callers must
 * handle backend failures. The three exceptions are getFromSortedSet by rank,
 * getSortedSetWithScore and getScore. Scored sorted-set results use the Jedis Tuple type, which
 * ties that part of the contract to the Redis client.
 */
package com.zoho.accounts.cache;

import redis.clients.jedis.Tuple;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface IAMCache {
	
	void remove(MemCacheKey key) throws IAMCacheException;

	void remove(List<MemCacheKey> keys) throws IAMCacheException;
	
	void put(MemCacheKey key, String value) throws IAMCacheException;
	
	void putMulti(HashMap<MemCacheKey, String> entries) throws IAMCacheException;
	
	/**
	 * Expiry here is a long, while the hash, set and list variants take an int expiry, so callers
	 * switch types between them.
	 */
	void put(MemCacheKey key, String value, long expiry) throws IAMCacheException;

	/**
	 * Keys go in as a MemCacheKey array, but results come back in a map keyed by String.
	 */
	Map<String, Object> getMulti(MemCacheKey[] keys) throws IAMCacheException;

	Map<String, byte[]> getMultiBytes(MemCacheKey[] keys) throws IAMCacheException;

	byte[] getBytes(MemCacheKey key) throws IAMCacheException;

	Object get(MemCacheKey key) throws IAMCacheException;

	Object getFromHashMap(MemCacheKey key, String field) throws IAMCacheException;

	/**
	 * Takes a count and a cursor string, so the hash can be read in pages instead of through
	 * getHashMap in one call.
	 */
	Iterator<Map.Entry<String, String>> getMultiFromHashMap(MemCacheKey key, int count, String cursor) throws IAMCacheException;

	Iterator<Map.Entry<String, String>> getHashMap(MemCacheKey key) throws IAMCacheException;

	byte[] getBytesFromHashMap(MemCacheKey key, String field) throws IAMCacheException;

	void put(MemCacheKey key, byte[] value) throws IAMCacheException;

	void putInHashMap(MemCacheKey key, String field, byte[] value) throws IAMCacheException;

	void putInHashMap(MemCacheKey key, String field, String value) throws IAMCacheException;

	void putInHashMap(MemCacheKey key, String field, String value, int expiry) throws IAMCacheException;

	void removeFromHashMap(MemCacheKey key, String field) throws IAMCacheException;

	long addToSet(MemCacheKey key, String... members) throws IAMCacheException;

	long addToSet(MemCacheKey key, int seconds, String... members) throws IAMCacheException;

	Set<String> fetchAndRemoveFromSet(MemCacheKey key, int count) throws IAMCacheException;

	long getCountInSet(MemCacheKey key) throws IAMCacheException;

	boolean removeFromSet(MemCacheKey key, String... members) throws IAMCacheException;

	Iterator<String> getSet(MemCacheKey key) throws IAMCacheException;

	boolean isInSet(MemCacheKey key, String member) throws IAMCacheException;

	/**
	 * Ranks are longs and asc chooses the order. Unlike its overload that takes member names, this
	 * one declares no checked exception.
	 */
	Set<String> getFromSortedSet(MemCacheKey key, long startrank, long endrank, boolean asc);

	Set<Tuple> getSortedSetWithScore(MemCacheKey key, long startrank, long endrank, boolean asc);

	Double getScore(MemCacheKey key, String member);

	long putIntoSortedSet(MemCacheKey key, Map<String, Double> entries) throws IAMCacheException;

	void putIntoSortedSet(MemCacheKey key, String zvalue, Double score) throws IAMCacheException;

	Double incrSortedSet(MemCacheKey key, String zvalue, Double incr) throws IAMCacheException;

	boolean exists(MemCacheKey key) throws IAMCacheException;

	long getCountinSortedSet(MemCacheKey key) throws IAMCacheException;

	long increment(MemCacheKey key) throws IAMCacheException;
	
	long decrement(MemCacheKey key) throws IAMCacheException;

	/**
	 * Overload that takes member names instead of a rank range and returns a Long for each name.
	 */
	Map<String, Long> getFromSortedSet(MemCacheKey key, List<String> members) throws IAMCacheException;
	
	void addToList(MemCacheKey zunifiedKey, List<String> val) throws IAMCacheException;
	
	void addToList(MemCacheKey zunifiedKey, int expiry, List<String> val) throws IAMCacheException;
	
	void setList(MemCacheKey zunifiedKey, List<String> val) throws IAMCacheException;
	
	void setList(MemCacheKey zunifiedKey, int expiry, List<String> val) throws IAMCacheException;
	
	List<String> getList(MemCacheKey zunifiedKey) throws IAMCacheException;
	
	List<String> getList(MemCacheKey zunifiedKey, int start, int end) throws IAMCacheException;
	
	/**
	 * Bounds are passed as Strings, not numbers.
	 */
	public Long getZCount(MemCacheKey key, String min, String max) throws IAMCacheException;
	
	/**
	 * Expiry here is a long expDate, while putHashMap and putInHashMap take an int expiry.
	 */
	void putIntoSortedSetWithExpiry(MemCacheKey key, String field, Double score, long expDate) throws IAMCacheException;
	
	void putHashMap(MemCacheKey key, HashMap<String, String> entries) throws IAMCacheException;
	
	void putHashMap(MemCacheKey key, HashMap<String, String> entries, int expiry) throws IAMCacheException;
	
	/**
	 * Returns a raw Map, so callers must cast its keys and values themselves.
	 */
	Map getStats() throws IAMCacheException;
	
	/**
	 * @return the pool name associated with this cache instance
	 */
	String getPoolName();
	
	/**
	 * @param poolName set corresponding pool name
	 */
	void setPoolName(String poolName);
	
	/**
	 * @return cache type corresponding to this instance
	 */
	IAMCacheFactory.CacheType getCacheType();
	
	/**
	 * @param cacheType set cache type
	 */
	void setCacheType(IAMCacheFactory.CacheType cacheType);
	
	/**
	 * @return server properties corresponding to this cache
	 */
	Properties getServerProperties();
	
	/**
	 * @param serverProperties set server properties
	 */
	void setServerProperties(Properties serverProperties);
	
	/**
	 * IAMAbstractCache implements this as poolName:cacheType.
	 */
	@Override
	String toString();
}
