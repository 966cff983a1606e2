/*
 * Platform startup hooks; each returns true when a restart is needed.
 */
package com.zoho.zr.agent.startup;

abstract class StarterPreCheck {
    boolean needRestart = false;

    abstract boolean updateHeapMemory();

    abstract boolean postJreUpdateAction() throws Exception;

    abstract boolean moveConfFiles();

}
