/* Stand-in for the monitoring library (com.zoho.instrument): counters and meters kept in memory. */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Stats {

	public enum Scope { GLOBAL, SERVICE, JVM }

	static final Map<String, Long> COUNTS = new ConcurrentHashMap<>();
	static final Map<String, Long> METERS = new ConcurrentHashMap<>();

	public static void increment(String param, long time, long value) {
		COUNTS.merge(param, value, Long::sum);
	}

	public static void increment(Scope scope, String param, long time, double value) {
		COUNTS.merge(scope + "/" + param, Math.round(value), Long::sum);
	}

	public static void meter(Scope scope, String param, long time, long value) {
		METERS.put(scope + "/" + param, value);
	}
}
