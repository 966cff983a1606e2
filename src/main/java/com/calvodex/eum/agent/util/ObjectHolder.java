/*
 * Holds agent-wide state in one eagerly created singleton and gives static access to the module
 * files. Instance state is guarded by the instance lock. The module files are read from disk again
 * on every get, and a missing or unreadable file gives empty Properties. File access is serialized
 * on the class lock.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

/**
 * Agent-wide state: the request ids received, the monitor settings, the status update scheduler,
 * and the module lists conf/modules.conf (modules started by Starter, name=class) and
 * conf/pluginmodules.conf (&lt;code&gt;.moduleName and &lt;code&gt;.moduleClass of each plugin).
 */
public class ObjectHolder {

    private static final ObjectHolder INSTANCE = new ObjectHolder();

    /**
     * Accessed only through synchronized methods, because ArrayList has no locking of its own.
     */
    private final List<Integer> requestIds = new ArrayList<>();
    private final MonitorConfDetails monitorConfDetails = new MonitorConfDetails();
    private ScheduleManager statusUpdateScheduleManager = null;
    private ScheduledFuture<?> pluginTask = null;

    public static ObjectHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void addRequestIds(int requestId) {
        requestIds.add(requestId);
    }

    public MonitorConfDetails getMonitorConfDetails() {
        return monitorConfDetails;
    }

    public synchronized ScheduleManager getStatusUpdateScheduleManager() {
        if (statusUpdateScheduleManager == null) {
            // Created on first use with a single thread, so status updates run one at a time.
            statusUpdateScheduleManager = new ScheduleManager(1);
        }
        return statusUpdateScheduleManager;
    }

    public synchronized ScheduledFuture<?> getPluginTask() {
        return pluginTask;
    }

    private static String confFile(String name) {
        // For example, an eum.home of /opt/agent gives /opt/agent/conf/modules.conf on Unix.
        return System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator + name;
    }

    private static Properties load(String name) {
        try {
            Properties props = Util.getFileAsProperties(confFile(name));
            // Util gives null for a missing file; this is mapped to empty Properties so callers
            // can iterate without a null check.
            return props == null ? new Properties() : props;
        } catch (Exception e) {
            EUMLog.log("AGENT", "Could not read " + name + " : " + e.getMessage());
            return new Properties();
        }
    }

    /**
     * Re-reads the file on each call, so a change written by setModules shows up on the next call.
     */
    public static synchronized Properties getModules() {
        return load("modules.conf");
    }

    public static synchronized void setModules(Properties modules) throws Exception {
        // Overwrites the whole file with the given entries, so keys not in modules are dropped
        // from disk.
        Util.updatePropertyFile(confFile("modules.conf"), modules);
    }

    public static synchronized Properties getpluginModules() {
        return load("pluginmodules.conf");
    }
}
