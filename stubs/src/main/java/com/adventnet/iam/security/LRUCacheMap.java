/*
 * Stand-in for the security library's cache (com.adventnet.iam.security.LRUCacheMap): a map that
 * keeps at most maxEntries (dropping the least recently used, evictionBatchSize at a time) and
 * drops entries not used for the given idle time.
 */
package com.adventnet.iam.security;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LRUCacheMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int maxEntries;
	private final int evictionBatchSize;
	private final long idleMillis;
	private final Map<K, Long> lastUsed = new java.util.HashMap<K, Long>();

	public LRUCacheMap(int maxEntries, int evictionBatchSize, long idleTime, TimeUnit unit)
	{
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
		this.evictionBatchSize = Math.max(1, evictionBatchSize);
		this.idleMillis = unit.toMillis(idleTime);
	}

	@Override
	public synchronized V put(K key, V value)
	{
		if(size() >= maxEntries && !containsKey(key))
		{
			Iterator<K> it = keySet().iterator();
			for(int i = 0; i < evictionBatchSize && it.hasNext(); i++)
			{
				lastUsed.remove(it.next());
				it.remove();
			}
		}
		lastUsed.put(key, System.currentTimeMillis());
		return super.put(key, value);
	}

	@Override
	public synchronized V get(Object key)
	{
		Long used = lastUsed.get(key);
		if(used == null)
		{
			return null;
		}
		if(idleMillis > 0 && System.currentTimeMillis() - used > idleMillis)
		{
			remove(key);
			return null;
		}
		@SuppressWarnings("unchecked")
		K k = (K) key;
		lastUsed.put(k, System.currentTimeMillis());
		return super.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key)
	{
		return super.containsKey(key);
	}

	@Override
	public synchronized V remove(Object key)
	{
		lastUsed.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear()
	{
		lastUsed.clear();
		super.clear();
	}
}
