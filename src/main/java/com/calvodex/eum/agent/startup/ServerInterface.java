package com.calvodex.eum.agent.startup;

/**
 * A module of the agent, listed in conf/modules.conf and started by Starter.
 */
public interface ServerInterface {

    /**
     * Starter records the module as running only when this returns without throwing.
     */
    void startServer(String[] args) throws Exception;

    /**
     * Called once per recorded start, from Starter.shutdownModule or from the JVM shutdown hook.
     */
    void shutDown();

    boolean isStarted();
}
