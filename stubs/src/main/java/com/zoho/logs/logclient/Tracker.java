// Stand-in for the log client's request time tracker (com.zoho.logs.logclient.Tracker), with only the
// members the REST resource framework calls: when tracing is on, each trace point is logged with
// the time since the thread's previous one.
package com.zoho.logs.logclient;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Tracker {

	private static final Logger LOGGER = Logger.getLogger(Tracker.class.getName());
	private static final ThreadLocal<Long> LAST = new ThreadLocal<Long>();

	public static boolean enableTracing = Boolean.getBoolean("tracker.enable");

	public static void traceTime(Object... labels) {
		if (!enableTracing) {
			return;
		}
		long now = System.currentTimeMillis();
		Long last = LAST.get();
		LAST.set(now);
		StringBuilder sb = new StringBuilder();
		for (Object l : labels) {
			sb.append(l);
		}
		LOGGER.log(Level.INFO, "{0} : {1} ms", new Object[] { sb, last == null ? 0 : now - last });
	}
}
