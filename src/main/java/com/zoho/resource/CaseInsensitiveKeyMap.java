/*
 * Keeps String keys in lower case so that lookups match regardless of case; keys of other types
 * are stored as they are, and keySet and entrySet return the lower-case forms.
 */
package com.zoho.resource;

import java.util.HashMap;
import java.util.Map;

/** A map whose String keys are found regardless of case; keys are kept in lower case. */
public class CaseInsensitiveKeyMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public CaseInsensitiveKeyMap() {
		super();
	}

	public CaseInsensitiveKeyMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Only put, putAll, get, containsKey and remove pass their key through here; other inherited
	 * lookups see the stored lower-case key unchanged.
	 */
	private Object key(Object k) {
		return k instanceof String ? ((String) k).toLowerCase() : k;
	}

	@Override
	@SuppressWarnings("unchecked")
	public V put(K k, V v) {
		return super.put((K) key(k), v);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Routed through put so that each copied key is lower-cased too.
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V get(Object k) {
		return super.get(key(k));
	}

	@Override
	public boolean containsKey(Object k) {
		return super.containsKey(key(k));
	}

	@Override
	public V remove(Object k) {
		return super.remove(key(k));
	}
}
