/*
 * Wraps the inherited data map as a typed, string-keyed map: reads cast values to T, writes go
 * straight into data, and initialize can swap in a whole new map.
 */
package com.adventnet.iam;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of named values that travels like any VO; its data is the map itself.
 */
public class VOMap<T> extends VO
{
	public VOMap()
	{
		super(new LinkedHashMap<String, Object>());
	}

	@SuppressWarnings("unchecked")
	public T get(String key)
	{
		// The cast is unchecked, so a value of another type stored through putAll fails only where
		// the caller uses it as T.
		return (T) data.get(key);
	}

	public T put(String key, T value)
	{
		// Yields null both when the key is absent and when it was mapped to null.
		T old = get(key);
		data.put(key, value);
		return old;
	}

	public VOMap<T> putAll(Map<String, ?> values)
	{
		data.putAll(values);
		return this;
	}

	public boolean containsKey(String key)
	{
		return data.containsKey(key);
	}

	public boolean isEmpty()
	{
		return data.isEmpty();
	}

	@SuppressWarnings("unchecked")
	public Map<String, T> getAllData()
	{
		return (Map<String, T>) (Map<String, ?>) data;
	}

	public Set<String> keySet()
	{
		return data.keySet();
	}

	@Override
	public void initialize(Map<String, Object> map)
	{
		// A null map becomes an empty insertion-ordered map, so later get and put calls still have
		// a map to work on.
		data = map != null ? map : new LinkedHashMap<String, Object>();
	}
}
