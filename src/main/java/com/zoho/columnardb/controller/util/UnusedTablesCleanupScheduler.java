/*
 * Runs as a timer task that deletes unused tables through CleanUpUtil.cleanupAll, at most once per
 * configured interval and only during hour 1 of local time. The last cleanup time is read from and
 * written to a metadata table on the column-DB server, so the interval holds across restarts.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.time.LocalDateTime;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnusedTablesCleanupScheduler extends TimerTask {
    private static final Logger LOGGER = Logger.getLogger(UnusedTablesCleanupScheduler.class.getName());
    @Override
    public void run() {
        try {
            Thread.currentThread().setName("Deleted Tables Cleaner - Thread - "+ Thread.currentThread().getId()+" - "+System.currentTimeMillis());
            LOGGER.log(Level.INFO, "Cleaning up unused tables started !!!");
            // Defaults to 1; the value is multiplied into the elapsed-time threshold below.
            int daysToCleanup = Integer.parseInt(System.getProperty("coldb.cleanup.unused.table.cleanup.days", "1"));

            //Check with metadata table column
            Object cleanupTimeObj = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetLastCleanupTableTime"), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
            // A missing row reads as 0, which the condition below treats as "never cleaned".
            Long cleanupTime = (cleanupTimeObj != null) ? (Long) cleanupTimeObj : 0;

            // The threshold is daysToCleanup times 12 hours in int arithmetic: a value of 1 gives
            // 43,200,000 ms. Because the run records the new time, later runs in the same hour
            // fail the elapsed check. The hour comes from the JVM's default time zone.
            if (LocalDateTime.now().getHour() == 1 && (cleanupTime == 0 || (System.currentTimeMillis() - cleanupTime) >= (daysToCleanup * 12 * 60 * 60 * 1000))) {
                CleanUpUtil.cleanupAll();
                updateTableMeta(new RptSlaveAdapter(ChangeDataController.colDBServerIpCred), new Object[][]{{"TIME", System.currentTimeMillis()}});
            }
            LOGGER.log(Level.INFO, "Cleaning up unused tables finished !!!");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while running unused tables cleanup", e);
        }
    }

    /**
     * Tries an insert first. updateMetaQuery returns true when its statement failed, for example
     * when the row already exists, and only then is the update run. A failed update is silently
     * ignored.
     */
    public void updateTableMeta(Adapter adapter, Object[][] data) {
        boolean isAlreadyInserted = updateMetaQuery("InsertIntoCleanupTable", data, adapter);
        if (isAlreadyInserted) {
            updateMetaQuery("UpdateCleanupTable", data, adapter);
        }
    }

    /**
     * Returns true only when executeUpdate threw; the exception itself is discarded.
     */
    public boolean updateMetaQuery(String queryName, Object[][] data, Adapter adapter){
        boolean exceptionThrown = false;
        try {
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, data), adapter);
        }catch (Exception e){
            exceptionThrown = true;
        }
        return exceptionThrown;
    }
}
