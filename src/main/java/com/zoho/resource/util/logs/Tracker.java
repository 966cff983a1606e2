package com.zoho.resource.util.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times the steps of a request: startTracking or setRequestStartTime marks the start of the thread's request,
 * and each traceTime, when tracing is on (system property tracker.enable), logs its label with the time since.
 */
public class Tracker {

	private static final Logger LOGGER = Logger.getLogger(Tracker.class.getName());
	/**
	 * Both values stay on the thread until set again, so a reused thread measures against its last
	 * start time until a new one is marked.
	 */
	private static final ThreadLocal<Long> START = new ThreadLocal<Long>();
	private static final ThreadLocal<String> REQUEST = new ThreadLocal<String>();

	/**
	 * Read once at class load; being public and not final, it can be switched at run time.
	 */
	public static boolean enableTracing = Boolean.getBoolean("tracker.enable");

	public static void setRequestStartTime() {
		START.set(System.currentTimeMillis());
	}

	public static void startTracking(String requestURI) {
		REQUEST.set(requestURI);
		setRequestStartTime();
	}

	public static void traceTime(String label) {
		if (!enableTracing) {
			return;
		}
		Long start = START.get();
		// With no start time on this thread, the elapsed time logs as 0; the request logs as null
		// when only setRequestStartTime ran.
		LOGGER.log(Level.INFO, "{0} {1} : {2} ms", new Object[] { REQUEST.get(), label, start == null ? 0 : System.currentTimeMillis() - start });
	}
}
