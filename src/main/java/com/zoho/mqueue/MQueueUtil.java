package com.zoho.mqueue;

import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the producer and consumer side: comparing cluster URLs, waiting, and
 * instrumenting calls to Kafka.
 */
public final class MQueueUtil {

	private static final long MIN_WAIT_MS = 1000L;
	private static final long MAX_WAIT_MS = 60000L;
	private static final String ZK_CONNECTION_THRESHOLD = "mqueue.zookeeper.connection.threshold";

	private MQueueUtil() {
	}

	/**
	 * Sleeps without throwing; an interrupt ends the sleep and stays set on the thread.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Catching the exception clears the interrupt flag; setting it again lets callers'
			// loops still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	public static void kcallStart(KafkaCall kcall, CommonCall.OperationType type) {
		if (kcall == null) {
			return;
		}
		// The ordinal is what gets recorded, so reordering OperationType changes recorded
		// operations.
		kcall.setOperation(type.ordinal());
		kcall.start();
	}

	public static void kcallEnd(KafkaCall kcall, Exception ex) {
		if (kcall == null) {
			return;
		}
		if (ex != null) {
			kcall.complete(ex);
		} else {
			kcall.complete();
		}
	}

	/**
	 * True when both URLs name the same hosts, in any order and whatever their ports.
	 */
	public static boolean isSameIPs(String oldUrl, String newUrl) {
		if (oldUrl == null || newUrl == null) {
			// Two URLs compare equal here only when both are null.
			return oldUrl == newUrl;
		}
		return hosts(oldUrl).equals(hosts(newUrl));
	}

	/**
	 * True when the URLs share at least one host, so they point into the same cluster.
	 */
	public static boolean isSameCluster(String oldUrl, String newUrl) {
		if (oldUrl == null || newUrl == null) {
			// A null URL shares no cluster, even with another null.
			return false;
		}
		Set<String> common = hosts(oldUrl);
		common.retainAll(hosts(newUrl));
		return !common.isEmpty();
	}

	private static Set<String> hosts(String url) {
		Set<String> set = new HashSet<>();
		for (String host : Arrays.asList(Configurator.getHosts(url).split(","))) {
			// Trimmed so that "a, b" and "a,b" compare equal.
			set.add(host.trim());
		}
		return set;
	}

	/**
	 * Next wait while a lag drains: the time the last wait took to drain the lag, scaled to what is
	 * left, e.g. a lag that fell from 100 to 50 during 2 s gives 2 s. When the lag did not fall the
	 * wait doubles. Always between 1 s and 60 s.
	 */
	public static long getWaitingTimeMS(long oldLag, long newLag, long sleepMs) {
		long wait;
		// With no earlier lag or no measured sleep, the wait is the minimum.
		if (oldLag <= 0 || sleepMs <= 0) {
			wait = MIN_WAIT_MS;
		} else if (newLag < oldLag) {
			// A lag that fell from 100 to 0 gives 0, which is clamped up to 1 s. A lag that fell
			// from 100 to 80 during 1 s gives 4 s.
			wait = sleepMs * newLag / (oldLag - newLag);
		} else {
			// The lag held or grew, so the wait doubles. The clamp below caps it at 60 s.
			wait = sleepMs * 2;
		}
		return Math.max(MIN_WAIT_MS, Math.min(MAX_WAIT_MS, wait));
	}

	/**
	 * Counts the ZooKeeper client connections this process holds (one send thread each) against
	 * the configured threshold.
	 */
	public static JSONObject checkZKConnectionThreshold() throws JSONException {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts by thread name only, so any thread whose name contains this text is counted.
			if (t.getName().contains("-SendThread(")) {
				count++;
			}
		}
		// Defaults to 10 when not configured.
		int threshold = Configurator.getInteger(ZK_CONNECTION_THRESHOLD, 10);
		JSONObject obj = new JSONObject();
		obj.put("count", count);
		obj.put("threshold", threshold);
		// A count equal to the threshold is not exceeded.
		obj.put("exceeded", count > threshold);
		return obj;
	}
}
