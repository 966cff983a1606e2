/*
 * Keeps agent-side monitor state in thread-safe holders: a set of suspended monitor keys, a
 * per-monitor configuration map that callers fill through getCacheConfiguration, and a volatile
 * flag for the agent's own data collection.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which monitors of this agent are suspended, their cached configuration, and whether the agent's
 * own data collection runs.
 */
public class MonitorConfDetails {

    /**
     * Returned live rather than copied, so callers write entries directly; activateTask only reads
     * it for the log line.
     */
    private final Map<String, Hashtable<String, Object>> cacheConfiguration = new ConcurrentHashMap<>();
    private final Set<String> suspended = Collections.synchronizedSet(new HashSet<>());
    /**
     * volatile so that a change made on one thread is seen by readers on other threads.
     */
    private volatile boolean probeDCSuspended = false;

    public Map<String, Hashtable<String, Object>> getCacheConfiguration() {
        return cacheConfiguration;
    }

    public void suspendTask(String monitorKey) {
        suspended.add(monitorKey);
        EUMLog.log("AGENT", "Monitor suspended : " + monitorKey);
    }

    public void activateTask(String monitorKey) {
        suspended.remove(monitorKey);
        // Activating a key that was never suspended is harmless, and the log shows null when no
        // configuration is cached.
        EUMLog.log("AGENT", "Monitor activated : " + monitorKey + " " + cacheConfiguration.get(monitorKey));
    }

    public void suspendProbeDC() {
        probeDCSuspended = true;
    }

    public void activateProbeDC() {
        probeDCSuspended = false;
    }
}
