/*
 * Runs as a TimerTask whose run never returns normally. Every five minutes it checks whether this
 * instance is on the read-write grid and the default scheduler is allowed. When both hold, it
 * feeds the clusterwise sync queue into its executor once a second until all queues are empty,
 * then logs the elapsed time.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.ClusterwiseSyncQueue;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterWiseJobScheduler extends TimerTask {
    private static final Logger LOGGER = Logger.getLogger(ClusterWiseJobScheduler.class.getName());

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("Clusterwise Job Scheduler - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());
            // The catch sits outside this loop, so any exception, including an interrupt during
            // sleep, ends the task for good.
            while(true) {
                if (DataGridInstanceFetchUtil.isReadWriteDataGrid() && ChangeDataController.isDefaultSchedulerAllowed()) {
                    long startTime = System.currentTimeMillis();
                    ClusterwiseSyncQueue clusterwiseQueue = ClusterwiseSyncQueue.getClusterwiseSyncQueue();
                    do {
                        clusterwiseQueue.addJobToExecutor();
                        Thread.sleep(1000);
                    } while (!clusterwiseQueue.isAllQueueEmpty());
                    long endTime = System.currentTimeMillis();
                    LOGGER.log(Level.INFO, "All jobs in the clusterWiseQueue are processed.\nJobs Include from TableSyncScheduler and QueryTableMaterializer\nTime taken : {0}\n", (endTime - startTime));
                }
                Thread.sleep(300000);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while submitting jobs to cluster wise sync queue", e);
        }
    }
}
