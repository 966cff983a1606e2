/*
 * Runs one delayed session resume on a single-thread executor, scheduled after pongs through
 * DMSClient.handlePongResponse. The job sleeps, then calls initializeConnectivity, which resumes
 * with the stored sid, and sets agentDisconnect so the old socket's drop is not retried. Failure
 * callbacks cancel the job with interruptReconnectThread and clear the static job reference.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DMSReconnect extends Thread {
    /**
     * Resume interval in seconds, read from DMSRECONNECTTIMEINSEC, defaulting to 1500.
     */
    private static final int RECONNECT_SLEEP_TIME;
    private static DMSReconnect dmsReconnect;
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        RECONNECT_SLEEP_TIME = ServerAgentConstants.getAgentConfig().getProperty("DMSRECONNECTTIMEINSEC") != null ? Integer.parseInt(ServerAgentConstants.getAgentConfig().getProperty("DMSRECONNECTTIMEINSEC")) : 1500;
    }

    /**
     * Each call makes a new job and a new executor, because an executor shut down by
     * interruptReconnectThread cannot accept more work.
     */
    public static synchronized DMSReconnect getInstance(){
        dmsReconnect =  new DMSReconnect();
        executor = Executors.newSingleThreadExecutor();
        return dmsReconnect;
    }

    public static synchronized DMSReconnect getDmsReconnect(){
        return dmsReconnect;
    }

    public static void setDmsReconnect(DMSReconnect dmsReconnect) {
        DMSReconnect.dmsReconnect = dmsReconnect;
    }

    /**
     * shutdownNow interrupts a sleeping run, which then clears agentDisconnect instead of
     * reconnecting.
     */
    public static synchronized void interruptReconnectThread(){
        if(!executor.isTerminated()) {
            EUMLog.log("SYSOUT", "[ WMS ] [ CALLED ] [ INTERRUPTING ] [RECONNECT THREAD] ");
            executor.shutdownNow();
        }
    }

    @Override
    public void run(){
            try {
                EUMLog.log("SYSOUT", "[ WMS ] [ STARTING RECONNECT ] [ AGENT THREAD ] ");
                // Wakes 35 s before the configured time; with the default 1500 s it sleeps
                // 1,465,000 ms, about 24.4 minutes.
                Thread.sleep((1000L * RECONNECT_SLEEP_TIME) - (35 * 1000));
                EUMLog.log("SYSOUT", "[ WMS ] [ RECONNECTING ] [ AGENT ] ");
                DMSClient.getDmsClient().initializeConnectivity();
                DMSStatusHandler.setAgentDisconnect(true);
            } catch (InterruptedException ex) {
                EUMLog.log("SYSOUT", "[ WMS ] [ INTERRUPTING ] [ AGENT ] [ RECONNECT THREAD ] ");
                DMSStatusHandler.setAgentDisconnect(false);
            } catch (Exception e) {
                EUMLog.log("SYSOUT", "[ WMS ] [ ERROR ] [ OCCURED ] [ RECONNECT THREAD ] ");
                EUMLog.log("SYSOUT", e.getMessage());
            }
    }

    /**
     * Submits the static current job, which getInstance has just set, rather than necessarily this
     * object.
     */
    public synchronized void execute(){
        executor.execute(dmsReconnect);
    }
}
