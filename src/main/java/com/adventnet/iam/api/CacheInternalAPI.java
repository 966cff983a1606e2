/*
 * Declares cache access in which each call names a store from MemCacheConstants and a MemCacheKey.
 * The operations cover single and multi-key string reads, counter increments, upserts with or
 * without expiry, deletes, and field access inside hash maps.
 */
package com.adventnet.iam.api;

import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;

import java.util.HashMap;
import java.util.Map;

public interface CacheInternalAPI
{
	
	public String getCache(MemCacheConstants store,MemCacheKey key);

	/**
	 * The multi-key read returns a raw Map, so its key and value types are not fixed by the
	 * signature.
	 */
	public Map getCache(MemCacheConstants store,MemCacheKey[] key);

	public long incrementCache(MemCacheConstants store,MemCacheKey key);

	public boolean upsertWithExpiry(MemCacheConstants store,MemCacheKey key,String value,long expiryTime);

	public boolean upsert(MemCacheConstants store,MemCacheKey key,String value);

	public boolean deleteCache(MemCacheConstants store,MemCacheKey key);

	public String getStringFromMap(MemCacheConstants store,MemCacheKey key,String field);

	public boolean putStringInMap(MemCacheConstants store,MemCacheKey key,String field,String value);

	public boolean putHashMap(MemCacheConstants store,MemCacheKey memCacheKey,HashMap<String,String> map);

	/**
	 * The expiry here is an int, while upsertWithExpiry takes a long expiryTime.
	 */
	public boolean putHashMap(MemCacheConstants store,MemCacheKey memCacheKey,HashMap<String,String> map,int expiry);

	public Map<String,String> getHashMap(MemCacheConstants store,MemCacheKey memCacheKey);

}
