/*
 * Exposes generic memcache operations on a given pool and key by passing each call straight
 * through: reads go to MemCacheUtil, while writes, increments and deletes go to
 * MemCacheInternalUtil. No state is kept. The write methods return true unconditionally once the
 * underlying call returns, so their result carries no success information and a failure can only
 * surface as an exception from the utility.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.CacheInternalAPIRestProtoImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheInternalAPICacheImpl extends CacheInternalAPIRestProtoImpl {

	private static final Logger LOGGER = Logger.getLogger(CacheInternalAPICacheImpl.class.getName());
	@Override
	public String getCache(MemCacheConstants poolType, MemCacheKey key) {
		return MemCacheUtil.get(poolType, key);
	}

	@Override
	public Map getCache(MemCacheConstants poolType, MemCacheKey[] key) {
		// Multi-key read; the map returned is whatever MemCacheUtil.get produces for the key
		// array.
		return MemCacheUtil.get(poolType, key);
	}

	
	@Override
	public long incrementCache(MemCacheConstants poolType, MemCacheKey key)	{
		return MemCacheInternalUtil.increment(poolType, key) ;
	}

	@Override
	public boolean upsertWithExpiry(MemCacheConstants poolType, MemCacheKey key,String value, long expiryTimeInMillis) {
		// The expiry here is in milliseconds, whereas the HashMap overload with expiry takes
		// seconds.
		MemCacheInternalUtil.putString(poolType, key, value, expiryTimeInMillis);
		return true;
	}

	@Override
	public boolean upsert(MemCacheConstants poolType, MemCacheKey key,String value) {
		MemCacheInternalUtil.putString(poolType, key, value);
		return true;
	}

	@Override
	public boolean deleteCache(MemCacheConstants poolType, MemCacheKey key) {
		MemCacheInternalUtil.clear(poolType, key);
		return true;
	}
	
	@Override
	public String getStringFromMap(MemCacheConstants poolType, MemCacheKey key,String entrykey) {
		// Reads a single entry of a cached map rather than the whole map.
		return MemCacheUtil.getStringFromMap(poolType, key, entrykey);
	}
	
	@Override
	public boolean putStringInMap(MemCacheConstants poolType, MemCacheKey key,String entrykey, String value) {
		MemCacheInternalUtil.putStringInMap(poolType, key, entrykey, value);
		return true;
	}

	@Override
	public boolean putHashMap(MemCacheConstants poolType, MemCacheKey key,HashMap<String, String> map) {
		MemCacheInternalUtil.putHashMap(poolType, key, map);
		return true;
	}

	@Override
	public boolean putHashMap(MemCacheConstants poolType, MemCacheKey key,HashMap<String, String> map, int expirySec) {
		MemCacheInternalUtil.putHashMap(poolType, key, map,expirySec);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> getHashMap(MemCacheConstants poolType, MemCacheKey key) {
		// An IAMException from the agent-cache map read is logged as a warning and turned into a
		// null return, so callers cannot tell a failure from an absent map.
		try {
			return MemCacheUtil.getMapForAgentCache(poolType, key);
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Exception occured while getHashMap Cache  ", e);
		}
		return null;
	}

}
