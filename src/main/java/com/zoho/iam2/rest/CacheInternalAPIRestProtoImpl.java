/*
 * Implements the internal cache API on a REST-backed CacheDataStore resource instead of an
 * in-memory store. Each entry is addressed by the SHA-512 hex of the pool name and the caller's
 * key, so the same key in two pools maps to two different records. Expiry is stored as an absolute
 * timestamp and checked only when a record is read; a stale record is deleted when it is found.
 * Map values are stored as JSON object strings, and the map and counter methods reach the basic
 * get, upsert and delete operations through Util.cacheInternalAPI rather than calling this
 * instance directly.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.api.CacheInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.resource.Criteria;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CacheInternalAPIRestProtoImpl extends Cacheable implements CacheInternalAPI {
	private static final Logger LOGGER = Logger.getLogger(CacheInternalAPIRestProtoImpl.class.getName());
	/**
	 * Stored in place of a null value by upsertWithExpiry. The bulk getCache drops it for keys
	 * that are not null-cacheable, so a real value "null" cannot be told apart from it.
	 */
	private static final String NULL = "null";

	/**
	 * Returns the stored string, or null for an invalid key, a missing or expired record, or any
	 * exception. An expiry time of 0 means the record never expires. Unlike the bulk variant, this
	 * method returns the NULL marker as the literal string "null".
	 */
	@Override
	public String getCache(MemCacheConstants poolType,MemCacheKey key) {
		try {
			if (!Util.isValid(key)) {
				LOGGER.log(Level.WARNING, "key should not be NULL or Empty");
				return null;
			}
			// GET on the hashed id returns the single record or null.
			AccountsInternalProto.CacheDataStore cache = AccountsInternal.getCacheDataStoreURI(IAMUtil.sha512Hex(new String[] { poolType.getPoolName(), key.getKey() })).getQueryString().build().GET();
			if (cache == null) {
				return null;
			}
			// An expired record is deleted here, so the first read after it lapses also removes
			// it.
			if (cache.getExpiryTime() != 0L && cache.getExpiryTime() < System.currentTimeMillis()) {
				Util.cacheInternalAPI.deleteCache(poolType, key);
				return null;
			}
			return cache.getValue();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while get Cache  ", e);

		}
		return null;
	}

	/**
	 * Fetches all keys in one request with an IN criteria on their hashed ids. Returns null for
	 * null or empty keys, and an empty map on exception or when GETS returns null. Otherwise the
	 * result maps the caller's original key strings to values, and keys with no record are simply
	 * absent.
	 */
	@Override
	public Map getCache(MemCacheConstants poolType,MemCacheKey[] keys) {
		 try{
			 if(keys==null || keys.length==0){
				 return null;
			 }
			 // Maps each hash back to its MemCacheKey, because returned records carry only the
			 // hashed id. Duplicate keys collapse into a single entry.
			 Map<String,MemCacheKey> hasedkeys = new HashMap<String,MemCacheKey>();
			 for(MemCacheKey mk:keys){
				 String hashkey = IAMUtil.sha512Hex(new String[] { poolType.getPoolName(), mk.getKey() });
				 hasedkeys.put(hashkey,mk);
			 }
			 AccountsInternal.CacheDataStoreURI cacheDataStoreURI = AccountsInternal.getCacheDataStoreURI();
			 cacheDataStoreURI.getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.CACHEDATASTORE.KEY, Criteria.Comparator.IN, hasedkeys.keySet()));
			 AccountsInternalProto.CacheDataStore[] caches = cacheDataStoreURI.GETS();
			 if(caches!=null){
				 Map<String, Object> map = new HashMap<String, Object>();
				 for(AccountsInternalProto.CacheDataStore cache : caches) {
					MemCacheKey mkey= hasedkeys.get(cache.getKey());
					// Expired records are deleted and left out of the result. Otherwise a stored
					// NULL marker is kept only for null-cacheable keys: a key with isNullCacheable
					// false whose value is "null" is skipped and looks like a miss.
					if (cache.getExpiryTime() != 0L && cache.getExpiryTime() < System.currentTimeMillis()){
						Util.cacheInternalAPI.deleteCache(poolType, mkey);
					}
					else if (mkey.isNullCacheable() || (!mkey.isNullCacheable() && !NULL.equals(cache.getValue()))){
						map.put(mkey.getKey(), cache.getValue());
					}
				 }
				 return map;
			 }
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while getmap Cache  ", e);
		}
		return new HashMap<>();
	}

	/**
	 * Returns the new count. A key with no entry gets a fresh record and returns 1; an invalid key
	 * or any exception returns -1. If the stored value is negative or the upsert fails, the old
	 * value is returned unchanged. For example, stored "4" is upserted as "5" and 5 is returned.
	 */
	@Override
	public long incrementCache(MemCacheConstants poolType,MemCacheKey key) {
		try {
			if (!Util.isValid(key)) {
				LOGGER.log(Level.WARNING, "key should not be NULL or Empty");
				return -1;
			}
			String cache = Util.cacheInternalAPI.getCache(poolType, key);
			if (cache != null) {
				long value = IAMUtil.getLong(cache);
				return (value >= 0L && Util.cacheInternalAPI.upsert(poolType, key, String.valueOf(value + 1L))) ? value + 1L : value;
			}

			// A new counter starts at "1" with a creation time and no expiry.
			AccountsInternalProto.CacheDataStore.Builder cachedata = AccountsInternalProto.CacheDataStore.newBuilder().setKey(IAMUtil.sha512Hex(new String[] { poolType.getPoolName(), key.getKey() })).setValue("1").setCreatedTime(System.currentTimeMillis());
			AccountsInternal.getCacheDataStoreURI().POST(cachedata.build());
			return 1L;

		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while Increment Cache  ", e);
		}
		return -1L;
	}

	
	/**
	 * Creates or replaces the record through POSTONPUT on the hashed id. expiryTimeInMillis is
	 * relative: 5000 at time T stores a deadline of T+5000. Zero or a negative value leaves the
	 * expiry unset, and reads treat that as never expiring.
	 */
	@Override
	public boolean upsertWithExpiry(MemCacheConstants poolType,MemCacheKey key, String value, long expiryTimeInMillis) {
		try {
			if (!Util.isValid(key)) {
				LOGGER.log(Level.WARNING, "key should not be NULL or Empty");
				return false;
			}
			value = (value == null) ? NULL : value;
			AccountsInternalProto.CacheDataStore.Builder cacheBuilder = AccountsInternalProto.CacheDataStore.newBuilder().setValue(value);
			if (expiryTimeInMillis > 0L) {
				cacheBuilder.setExpiryTime(System.currentTimeMillis() + expiryTimeInMillis);
			}

			AccountsInternal.getCacheDataStoreURI(IAMUtil.sha512Hex(new String[] { poolType.getPoolName(), key.getKey() })).POSTONPUT(cacheBuilder.build());
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while upsert Cache  ", e);
			return false;
		}
	}

	/**
	 * -1 selects the no-expiry branch of upsertWithExpiry.
	 */
	@Override
	public boolean upsert(MemCacheConstants poolType,MemCacheKey key, String value) {
		return upsertWithExpiry(poolType, key, value, -1L);
	}

	/**
	 * Returns true whenever DELETE throws nothing.
	 */
	@Override
	public boolean deleteCache(MemCacheConstants poolType,MemCacheKey key) {		
		try {
			if (!Util.isValid(key)) {
				LOGGER.log(Level.WARNING, "key should not be NULL or Empty");
				return false;
			}
			AccountsInternal.getCacheDataStoreURI(IAMUtil.sha512Hex(new String[] { poolType.getPoolName(), key.getKey() })).DELETE();
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while Delete Cache  ", e);
			return false;
		}
	}

	/**
	 * Reads one entry of a JSON-map value. Returns null for an invalid entrykey, a missing map or
	 * entry, or on exception.
	 */
	@Override
	public String getStringFromMap(MemCacheConstants poolType,MemCacheKey key, String entrykey) {
		try {
			if (!Util.isValid(entrykey)) {
				LOGGER.log(Level.WARNING, "entrykey should not be NULL or Empty");
				return null;
			}

			Map<String, String> map = new HashMap<String, String>();
			map = Util.cacheInternalAPI.getHashMap(poolType, key);

			if (map == null) {
				return null;
			} else {
				return map.get(entrykey);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while getStringFromMap Cache  ", e);

		}
		return null;
	}

	/**
	 * Loads the existing JSON map or starts an empty one, sets one entry, and writes the whole map
	 * back through putHashMap with no expiry value.
	 */
	@Override
	public boolean putStringInMap(MemCacheConstants poolType,MemCacheKey key, String entrykey, String value) {
		try {

			if (!Util.isValid(entrykey)) {
				LOGGER.log(Level.WARNING, "entrykey should not be NULL or Empty");
				return false;
			}
			String cachevalue = Util.cacheInternalAPI.getCache(poolType, key);
			HashMap<String, String> map = new HashMap<String, String>();
			if (cachevalue != null) {
				map = convertStringToHashmap(cachevalue);
			}
			map.put(entrykey, value);
			return Util.cacheInternalAPI.putHashMap(poolType, key, map);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while putStringInMap Cache  ", e);
		}
		return false;
	}

	/**
	 * Serialises the map as a JSON object string; returns false on exception.
	 */
	@Override
	public boolean putHashMap(MemCacheConstants poolType,MemCacheKey key, HashMap<String, String> value) {
		try {
			JSONObject json = new JSONObject(value);
			return Util.cacheInternalAPI.upsert(poolType, key, json.toString());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while putHashMap Cache  ", e);
		}
		return false;
	}

	/**
	 * Uses a long multiply, so 3600 seconds becomes 3600000 ms without int overflow. Unlike the
	 * other overload, exceptions propagate to the caller.
	 */
	@Override
	public boolean putHashMap(MemCacheConstants poolType,MemCacheKey key,HashMap<String, String> value, int expirySec) {
		JSONObject json = new JSONObject(value);
		return Util.cacheInternalAPI.upsertWithExpiry(poolType, key, json.toString(), expirySec * 1000L);
	}

	/**
	 * Returns null when nothing is cached. A value that is not a JSON object, such as the NULL
	 * marker, fails to parse, and the exception path also returns null.
	 */
	@Override
	public Map<String, String> getHashMap(MemCacheConstants poolType,MemCacheKey key) {
		try {
			String cachevalue = Util.cacheInternalAPI.getCache(poolType, key);
			if (cachevalue == null) {
				return null;
			}
			return convertStringToHashmap(cachevalue);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while getHashMap Cache  ", e);
		}
		return null;
	}

	/**
	 * Copies each top-level member of the JSON object into a String map.
	 */
	private static HashMap convertStringToHashmap(String value) {
		HashMap<String, String> map = new HashMap<>();
		JSONObject jObject = new JSONObject(value);
		Iterator keys = jObject.keys();
		while (keys.hasNext()) {
			String mkey = (String) keys.next();
			map.put(mkey, jObject.getString(mkey));
		}
		return map;
	}
}
