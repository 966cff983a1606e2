/*
 * Many-to-many map kept in two HashMaps: map1 maps each key to its value set, and map2 maps each
 * value to the keys whose sets contain it. put and removeKey update both sides, so a value stays
 * in map2 only while some key's set holds it. The set passed to put is stored as is and getVal
 * hands back that same set, so callers must not change it afterwards or map2 falls out of step.
 * getKeySet and getValSet return the HashMap key views.
 */
package com.zoho.nlp.datastructure;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BidirectionalSetMap<KEY, VALUE> implements Serializable
{
	private final HashMap<KEY, Set<VALUE>> map1;
	private final HashMap<VALUE, Set<KEY>> map2;

	public BidirectionalSetMap()
	{
		map1 = new HashMap<>();
		map2 = new HashMap<>();
	}

	public void put(final KEY key, final Set<VALUE> values)
	{
		// Replacing a key first drops its old links. Example: put(k,{a,b}) then put(k,{b}) removes
		// a from map2 entirely, because no key refers to it any more.
		if (map1.containsKey(key))
		{
			removeKey(key);
		}

		map1.put(key, values);

		for (final VALUE value : values)
		{
			Set<KEY> keySet = new HashSet<>();

			if (map2.containsKey(value))
			{
				keySet = map2.get(value);
			}

			keySet.add(key);

			map2.put(value, keySet);
		}
	}

	public boolean containsKey(KEY key)
	{
		return map1.containsKey(key);
	}

	public boolean containsVal(VALUE value)
	{
		return map2.containsKey(value);
	}

	public Set<VALUE> getVal(final KEY key)
	{
		if (map1.containsKey(key))
		{
			return map1.get(key);
		}

		return null;
	}

	public Set<KEY> getKey(final VALUE value)
	{
		if (map2.containsKey(value))
		{
			return map2.get(value);
		}

		return null;
	}

	public Set<KEY> getKeySet()
	{
		return map1.keySet();
	}

	public Set<VALUE> getValSet()
	{
		return map2.keySet();
	}

	public void removeKey(final KEY key)
	{
		if (map1.containsKey(key))
		{
			final Set<VALUE> values = map1.remove(key);

			for (final VALUE value : values)
			{
				if (map2.containsKey(value))
				{
					Set<KEY> keys = map2.get(value);

					keys.remove(key);

					// Dropping the emptied key set keeps containsVal false for values that no key
					// refers to.
					if (keys.isEmpty())
					{
						map2.remove(value);
					}
					else
					{
						map2.put(value, keys);
					}
				}
			}
		}
	}

	public void removeValue(final VALUE value)
	{
		if (map2.containsKey(value))
		{
			// The value is removed from map2 first, and then each key that held it is removed
			// completely, along with its other values. Example: with only k1 mapped to {a,b},
			// removeValue(a) removes k1, and b also leaves map2.
			final Set<KEY> keys = map2.remove(value);

			for (final KEY key : keys)
			{
				removeKey(key);
			}
		}
	}
}
