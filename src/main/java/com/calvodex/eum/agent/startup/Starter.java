/*
 * Boots the agent. main sets a default eum.home, opens the log file, keeps the arguments,
 * registers a shutdown hook, and then starts each module listed in modules.conf. RUNNING maps
 * module names to started instances. startModules adds a module only after its startServer
 * returns, and shutdownModule removes it before calling shutDown, so each module is shut down at
 * most once.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's start: every module of conf/modules.conf (name=class of a ServerInterface) is
 * created and started with the command's arguments, and shut down when the JVM stops.
 */
public class Starter {

    private static final Map<String, ServerInterface> RUNNING = new ConcurrentHashMap<>();
    /**
     * Kept so that modules started later through startModules receive the same arguments as at
     * boot.
     */
    private static String[] startArgs = new String[0];

    public static void main(String[] args) throws Exception {
        // Set first because logging and the configuration readers resolve their paths under
        // eum.home.
        System.getProperties().putIfAbsent("eum.home", ".");
        EUMLog.initializeLog();
        startArgs = args;
        // The hook iterates a ConcurrentHashMap, so shutdownModule can remove entries during the
        // loop without a ConcurrentModificationException.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (String moduleName : RUNNING.keySet()) {
                shutdownModule(moduleName);
            }
        }));
        Properties modules = ObjectHolder.getModules();
        // stringPropertyNames has no defined order, so modules must not depend on starting in file
        // order.
        for (String moduleName : modules.stringPropertyNames()) {
            startModules(moduleName);
        }
    }

    public static void startModules(String moduleName) {
        String className = ObjectHolder.getModules().getProperty(moduleName);
        // An unknown name, or a module that is already running, is ignored, so repeated calls do
        // not start duplicates.
        if (className == null || RUNNING.containsKey(moduleName)) {
            return;
        }
        try {
            // asSubclass throws ClassCastException when the class is not a ServerInterface, and
            // the class needs a no-argument constructor.
            ServerInterface module = Class.forName(className).asSubclass(ServerInterface.class).getDeclaredConstructor().newInstance();
            EUMLog.log("AGENT", "Starting module " + moduleName + " : " + className);
            module.startServer(startArgs);
            // A module whose startServer throws is never recorded, so it gets no shutDown call and
            // can be tried again later.
            RUNNING.put(moduleName, module);
        } catch (Exception e) {
            EUMLog.log("AGENT", "Module " + moduleName + " failed to start : " + e);
            e.printStackTrace();
        }
    }

    public static void shutdownModule(String moduleName) {
        ServerInterface module = RUNNING.remove(moduleName);
        if (module != null) {
            EUMLog.log("AGENT", "Shutting down module " + moduleName);
            module.shutDown();
        }
    }
}
