package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.EUMLog;

/**
 * Plain stand-in for the desktop tray icon of the agent, which these machines do not run: a
 * message to the tray is only logged.
 */
public class AMUtilsTrayIcon {

    public static void sendMessageToTray(String message) {
        // Printed to the console and, once initializeLog has run, also to agent.log.
        EUMLog.log("AGENT", "[ TRAY ] " + message);
    }
}
