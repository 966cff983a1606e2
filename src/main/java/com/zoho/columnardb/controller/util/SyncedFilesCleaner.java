/*
 * Periodic task that runs the OS-specific synced-files cleaner command at most once per 12 hours,
 * measured from the first run, which only records its time. The last cleanup time is static, so
 * all instances share it, and any exception is logged at SEVERE rather than thrown out of run.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.sync.commands.ScriptUtil;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncedFilesCleaner extends TimerTask{

    private  static final Logger LOGGER = Logger.getLogger(SyncedFilesCleaner.class.getName());

    private static long lastCleanupTime = 0l;

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("Sync Files Cleaner - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());
            StringBuffer Response = new StringBuffer();
            if(lastCleanupTime == 0L){
                lastCleanupTime = System.currentTimeMillis();
            } else {
                long currTime = System.currentTimeMillis();
                // 12 Hours
                if ((currTime-lastCleanupTime) >= (12*60*60*1000)) {
                    log("Synced Files Cleaner : Clean up started !!!");
                    // Updated before the command runs, so a failing command waits a full 12 hours
                    // before the next attempt.
                    lastCleanupTime = currTime;
                    ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getSyncedFilesCleanerCommand());
                    log("Synced Files Cleaner : Clean up ended !!!");
                }
            }
        } catch (Exception e) {
            // Catching here keeps exceptions from escaping run; with java.util.Timer an escaped
            // exception would cancel the timer.
            log(e);
        }

    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }

    public static void log(Exception e)
    {
        LOGGER.log(Level.SEVERE, "Exception Caught on Synced Files Clean Up Scheduler ", e);
    }
}
