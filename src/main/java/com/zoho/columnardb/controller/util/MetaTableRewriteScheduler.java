/*
 * Runs a rewrite/vacuum of the meta tables once the sync queue set is empty, retrying for up to
 * five minutes. If twelve hours have passed since the last rewrite it runs at once, without
 * waiting for the queue. The last-rewrite time is static and starts at class load, so forced mode
 * first becomes possible twelve hours after the class is loaded.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler that rewrites / vacuums the meta tables
 *
 */
public class MetaTableRewriteScheduler extends TableRewriteScheduler {

    private static final Logger LOGGER = Logger.getLogger(MetaTableRewriteScheduler.class.getName());
    /**
     * Shared across runs; it is updated only after rewriteMetaTables returns without throwing.
     */
    private static long lastRewrittenTime = System.currentTimeMillis();

    @Override
    public void run() {

        Thread.currentThread().setName("VacuumScheduler (MetaTable) - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());
        LogClientThreadLocal.setRequestID("REWRITE_META_TABLE");

        LOGGER.log(Level.INFO, "Meta Table Rewrite / Vacuum Operation Started");
        boolean isForced=false;
        try
        {
            boolean success = false;
            long startTime = System.currentTimeMillis();
            do
            {
                // startTime does not change inside the loop, so isForced has the same value on
                // every pass; only the queue's emptiness can change between passes.
                isForced = (startTime - lastRewrittenTime) >= 43200000L ; //12 Hrs 

                if (SyncQueue.queueSet.isEmpty() || isForced)
                {
                    rewriteMetaTables();
                    success = true;

                    //Last rewritten Time is stored.
                    lastRewrittenTime = System.currentTimeMillis();
                }
            }
            while (!(success) && ((System.currentTimeMillis()-startTime) <= (5 * 60 *1000)));  // Retries while SyncQueue is not empty, up to 5 minutes
        }
        catch(Exception e)
        {
            // An exception from rewriteMetaTables ends the retry loop and leaves lastRewrittenTime
            // unchanged, so the next run measures twelve hours from the previous successful
            // rewrite.
            LOGGER.log(Level.SEVERE, "Exception while doing table rewrite operation on meta tables", e);
        }

        LOGGER.log(Level.INFO, "Meta Table Rewrite / Vacuum Operation Finished :: forced mode - {0}", isForced);
    }

}
