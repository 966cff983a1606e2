package com.zoho.resource.util;

import java.util.HashMap;
import java.util.Map;

/** Named values kept for the current thread (a request's worker thread). */
public class ThreadLocalObjects {

	/**
	 * Each thread gets its own map on first access. clear() drops this thread's map, so the next
	 * call on the same thread starts from an empty one.
	 */
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static Object getThreadLocal(String key) {
		return VALUES.get().get(key);
	}

	public static Object getThreadLocal(String key, Object defaultValue) {
		Object v = VALUES.get().get(key);
		// Stored values are never null, because null removes the key, so defaultValue is returned
		// only for absent keys.
		return v != null ? v : defaultValue;
	}

	/** A null value removes the key. */
	public static void addToThreadLocal(String key, Object value) {
		if (value == null) {
			VALUES.get().remove(key);
		} else {
			VALUES.get().put(key, value);
		}
	}

	public static void clear() {
		VALUES.remove();
	}
}
