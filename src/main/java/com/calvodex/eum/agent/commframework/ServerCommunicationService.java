package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;

/**
 * Plugin modules of the agent. The reporting agent sends no plugin data, so the updater only logs
 * the plugin list (conf/pluginmodules.conf) after a module is enabled.
 */
public class ServerCommunicationService {

    public static void initiatePluginsUpdater() {
        // Reads conf/pluginmodules.conf afresh on each call. A missing or unreadable file logs an
        // empty set.
        EUMLog.log("AGENT", "Plugins : " + ObjectHolder.getpluginModules().stringPropertyNames());
    }
}
