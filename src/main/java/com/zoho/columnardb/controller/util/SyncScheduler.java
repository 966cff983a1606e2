/*
 * Periodic task that, when enabled and the controller is writable, queues sync requests for the
 * customers' databases and then for the rows of a second DB-alone query, handing each to
 * ChangeDataController.dbSync. Customer rows are read with the admin credential, while each
 * customer's database list is read through a credential looked up by its zsoid. Roughly once per
 * 24 hours the same run also cleans deleted tables, CDC tables and deleted databases, reusing the
 * customer query and the DB-alone ids gathered earlier in that run. Static fields carry state
 * between runs: a cycling request counter and the times of the last active-hours update and the
 * last cleanup. A set stop flag, checked through SyncUtil.throwExceptionIfSchedulerStopped, aborts
 * the current phase, and each phase catches and logs its own exceptions so later phases still run.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncScheduler extends TimerTask {

    /**
     * Counter used inside the requestID. Reset happens when it exceeds 1440/syncTimeInterval
     * syncTimeInterval is the frequency at which the scheduler is scheduled.
     */
    private static int counter = 0;

    /**
     * Time of the last CDC cleanup in epoch milliseconds; 0 means no run has happened yet, and the
     * first run only stores the current time.
     */
    private static long lastSyncTime = 0l;

    /**
     * Passed to UserActiveHoursInfoUtil as the previous update time, so each call gets the time of
     * the preceding read-write run, or 0 on the first.
     */
    private static long lastActiveHourUpdateTime = 0L;

    public static boolean isActiveHourUpdatedAlready = false;

    private  static final Logger LOGGER = Logger.getLogger(SyncScheduler.class.getName());

    @Override
    public void run() {
        // Renames the executing thread on each run with its id and start time in milliseconds, so
        // log lines from one run can be told apart.
        Thread.currentThread().setName("SyncScheduler - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());
        // These switches are read from system properties on every run and default to true; the
        // scheduler switch and the controller's read-only and queue-cleanup flags gate all work
        // below.
        boolean isSchedulerNeeded = Boolean.parseBoolean(System.getProperty("scheduler.needed", "true"));
        boolean isCdcCleanupNeeded = Boolean.parseBoolean(System.getProperty("zdb.scheduler.cdc.needed", "true"));

        boolean isVectorwiseDbAloneNeeded = Boolean.parseBoolean(System.getProperty("zdb.scheduler.coldbalone.needed", "true"));

        if (isSchedulerNeeded && !ChangeDataController.isVWReadOnly && (!ChangeDataController.toBeCleanupSyncQueue)) {
            // The request id uses the counter before it is incremented, while queued SyncDBObjects
            // get the incremented value: on the first run reqID is SS_0 but the objects carry 1.
            String reqID = "SS_" + counter;
            LogClientThreadLocal.setRequestID(reqID);
            LogClientThreadLocal.setUserInfo(reqID, -1L);
            counter++;
            // With syncTimeInterval 10, maxCounterVal is 144, so once the counter reaches 145 it
            // drops back to 1. The division runs outside any try, so syncTimeInterval must be
            // non-zero.
            int maxCounterVal = 1440 / ChangeDataController.syncTimeInterval;
            if (counter > maxCounterVal) {
                counter = 1;
            }
            long id = 0l;
            DBServerIpCred dbServerIpCred = null;
            long zuid = 0L;
            long zsoid = 0L;
            String mappedCustomerId = System.getProperty("coldb.sync.backup.node", "");
            boolean useBackup = Boolean.parseBoolean(System.getProperty("coldb.sync.use.backup.node", "false"));
            // The backup node id replaces the controller's own node only when the flag is true and
            // the property is non-empty; this parse is outside any try, so a non-numeric value
            // propagates out of run.
            long nodeId = (useBackup && !mappedCustomerId.isEmpty()) ? Long.parseLong(mappedCustomerId) : ChangeDataController.nodeID;
            // Fills the QRYALLOWEDRO parameter of both queries with 5 on a read-write data grid
            // and 0 otherwise.
            int roSchedulerAllowed = DataGridInstanceFetchUtil.isReadWriteDataGrid() ? 5 : 0;
            Object[][] parameters = new Object[][]{{"QRYALLOWED", 1}, {"QRYNOTALLOWED", 2}, {"NODEID", nodeId},{"QRYALLOWEDRO", roSchedulerAllowed}};
            // Declared outside the try because the daily cleanup reruns the same customer query;
            // it stays empty if building it threw.
            String query = "";

            Set<Long> finalCustomers = new HashSet<>();
            // Filled by the DB-alone pass with database ids grouped by user id and each user's
            // zsoid. The daily cleanup of this same run reads them, so they are empty there if
            // that pass was disabled or failed early.
            Map<Long, List<Object>> vectorwiseDBIdList = new HashMap<Long, List<Object>>();
            Map<Long, Long> vectorwiseUserZSOIdList = new HashMap<Long, Long>();
            try {
                // A set stop flag makes this throw, and the outer catch of this phase logs it,
                // skipping the whole customer pass.
                SyncUtil.throwExceptionIfSchedulerStopped(true, "DB Sync Interrupted before adding DB to Queue Due to Scheduler Stopped by Flag");
                query = SQLQueryAPI.getSQLString("ZDBGetCustomerZUID", parameters);
                // Each row carries the user id in column 0 and the zsoid in column 1.
                List<Object[]> colDBs = SQLQueryAPI.getAsListOfArray(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
                if(DataGridInstanceFetchUtil.isReadWriteDataGrid()){
                    // Active hours are refreshed from the fetched rows only on read-write grids;
                    // the stored time moves forward only if this call returns without throwing.
                    UserActiveHoursInfoUtil.updateUserActiveHoursIntoTable(lastActiveHourUpdateTime,colDBs);
                    lastActiveHourUpdateTime = System.currentTimeMillis();
                }
                for (Object[] colDB : colDBs) {
                    List<Object> customerDBList;
                    // A failure while parsing the row, looking up its credential or listing its
                    // databases skips only this customer.
                    try {
                    zuid = Long.parseLong(colDB[0].toString());
                    zsoid = Long.parseLong(colDB[1].toString());
                    if (zsoid < 0) {
                        LOGGER.log(Level.SEVERE,"ZSOID is negative. Hence, skipping the user",zuid);
                        continue;
                    }
                    DBServerIpCred credential = RowStoreUtil.getUserCredentials(zsoid);
                    RptSlaveAdapter slaveAdapter = new RptSlaveAdapter(credential);
                    String subQuery = QueryUtil.getSQLString("GetCustomerDBList", new Object[][]{{"ZSOID", zsoid}});
                    customerDBList = SQLQueryAPI.getAsList(subQuery, 1, slaveAdapter);
                    } catch (Exception e) {
                        log(e, "Scheduler sync skipped a customer row:");
                        continue;
                    }
                    finalCustomers.add(zuid);
                    // Customers that UserActiveHoursInfoUtil reports as skipped get no sync
                    // requests this run.
                    if (UserActiveHoursInfoUtil.isDBSyncSkipped(zuid)) {
                        continue;
                    }
                    for (Object database : customerDBList) {
                        // This stop check is outside the per-customer try, so a stop aborts all
                        // remaining customers, not just this one.
                        SyncUtil.throwExceptionIfSchedulerStopped(true, "DB Sync Interrupted before adding DB to Queue Due to Scheduler Stopped by Flag");
                        // Each list element must be a boxed Long; any other type throws and ends
                        // the pass through the outer catch.
                        id = (long) database;
                        SyncDBObject dbSyncObject = new SyncDBObject(id, zuid, zsoid, 0);
                        dbSyncObject.continueWhileException = true;
                        dbSyncObject.setSchedulerRequestId(counter);
                        ChangeDataController.dbSync(dbSyncObject);
                    }
                }
            } catch (Exception ex) {
                log(ex, "Exception in Scheduler sync:");
            }
            // Runs however the customer pass ended, and rechecks the controller's read-only and
            // queue-cleanup flags.
            if (isVectorwiseDbAloneNeeded && !ChangeDataController.isVWReadOnly && (!ChangeDataController.toBeCleanupSyncQueue)) {
                try {
                    SyncUtil.throwExceptionIfSchedulerStopped(true, "DB Sync Interrupted before adding DB Alone to Queue Due to Scheduler Stopped by Flag");
                    String aloneQuery = SQLQueryAPI.getSQLString("ZDBGetVWDBAloneDetails", parameters);
                    List<Object[]> colDBs = SQLQueryAPI.getAsListOfArray(aloneQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
                    List<Object> customerDBIDList = null;
                    if (colDBs != null && !colDBs.isEmpty()) {
                        for (int i = 0; i < colDBs.size(); i++) {
                            SyncUtil.throwExceptionIfSchedulerStopped(true, "DB Sync Interrupted before adding DB Alone to Queue Due to Scheduler Stopped by Flag");
                            Object[] colDBDetails = colDBs.get(i);
                            if (colDBDetails != null) {
                                // Columns differ from the customer query: 0 is the database id, 1
                                // the user id and 2 the zsoid. Null rows are skipped, but a parse
                                // failure ends this pass.
                                zuid = Long.parseLong(colDBDetails[1].toString());
                                id = Long.parseLong(colDBDetails[0].toString());
                                zsoid = Long.parseLong(colDBDetails[2].toString());
                                finalCustomers.add(id);
                                // Ids are grouped per user, and the zsoid map keeps the last zsoid
                                // seen for that user; rows (7,u1,s1) and (8,u1,s1) give u1 the
                                // list [7, 8].
                                if (vectorwiseDBIdList.containsKey(zuid)) {
                                    customerDBIDList = vectorwiseDBIdList.get(zuid);
                                } else {
                                    customerDBIDList = new ArrayList<>();
                                }
                                customerDBIDList.add(id);
                                vectorwiseDBIdList.put(zuid, customerDBIDList);
                                vectorwiseUserZSOIdList.put(zuid, zsoid);
                                SyncDBObject dbSyncObject = new SyncDBObject(id, zuid, zsoid, 0);
                                dbSyncObject.continueWhileException = true;
                                dbSyncObject.setSchedulerRequestId(counter);
                                ChangeDataController.dbSync(dbSyncObject);
                            }
                        }
                    }
                } catch (Exception e) {
                    log(e, "Exception in Scheduler sync VectorwiseDB ALONE:");
                }
            }
            if (isCdcCleanupNeeded) {
                log("lastSyncTime:" + lastSyncTime);
                // The first run only records the time, so cleanup first happens on a run at least
                // 86,400,000 ms later.
                if (lastSyncTime == 0L) {
                    lastSyncTime = System.currentTimeMillis();
                } else {
                    long currTime = System.currentTimeMillis();
                    if ((currTime - lastSyncTime) >= (24 * 60 * 60 * 1000)) {
                        // The timestamp moves forward before cleanup starts, so a failed cleanup
                        // is not retried until the next 24-hour window.
                        lastSyncTime = currTime;
                        try {
                            SyncUtil.throwExceptionIfSchedulerStopped(true, "DB Sync Interrupted While Cleaning up CDC tables Due to Scheduler Stopped by Flag");
                            // Reruns the customer query built earlier; rows have no per-row try,
                            // so one failing customer stops cleanup for the rest.
                            List<Object[]> colDBs = SQLQueryAPI.getAsListOfArray(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
                            String subQuery = "";
                            String delSubQry = "";
                            for (Object[] colDB : colDBs) {
                                zuid = Long.parseLong(colDB[0].toString());
                                zsoid = Long.parseLong(colDB[1].toString());
                                if (zsoid < 0) {
                                    LOGGER.log(Level.SEVERE,"ZSOID is negative. Hence, skipping the user",zuid);
                                    continue;
                                }
                                SyncUtil.throwExceptionIfSchedulerStopped(true, "DB Sync Interrupted While Cleaning up CDC tables Due to Scheduler Stopped by Flag");
                                dbServerIpCred = RowStoreUtil.getUserCredentials(zsoid);
                                RptSlaveAdapter slaveAdapter = new RptSlaveAdapter(dbServerIpCred);
                                subQuery = QueryUtil.getSQLString("GetCustomerDBList", new Object[][]{{"ZSOID", zsoid}});
                                List<Object> customerDBList = SQLQueryAPI.getAsList(subQuery, 1, slaveAdapter);
                                // For each customer, deleted tables, then CDC tables, then deleted
                                // databases are cleaned in this order through the customer's
                                // credential and the sync metadata adapter.
                                CleanUpUtil.cleanupDeletedTables(customerDBList, slaveAdapter);
                                CleanUpUtil.doCDCTableCleanup(customerDBList, ChangeDataController.getSyncMetaAdapter(), slaveAdapter);
                                CleanUpUtil.cleanupDeletedDBs(zsoid, ChangeDataController.getSyncMetaAdapter(), slaveAdapter);
                            }
                        } catch (Exception e) {
                            log(e, "Exception in Scheduler sync: cleanup CDC table");
                        }
                        try {
                            SyncUtil.throwExceptionIfSchedulerStopped(true, "DB Sync Interrupted While Cleaning up VWDBAlone CDC tables Due to Scheduler Stopped by Flag");
                            // Only ids gathered by this run's DB-alone pass are cleaned here, and
                            // deleted-database cleanup is not run for them.
                            if (!vectorwiseDBIdList.isEmpty()) {
                                Set<Long> customerIdsSet = vectorwiseDBIdList.keySet();
                                if (customerIdsSet != null && customerIdsSet.size() > 0) {
                                    for (Long customerId : customerIdsSet) {
                                        List<Object> customerDbIdList = vectorwiseDBIdList.get(customerId);
                                        SyncUtil.throwExceptionIfSchedulerStopped(true, "DB Sync Interrupted While Cleaning up VWDBAlone CDC tables Due to Scheduler Stopped by Flag");
                                        // Every key of the id map was put into the zsoid map at
                                        // the same time, so this lookup finds a value.
                                        dbServerIpCred = RowStoreUtil.getUserCredentials(vectorwiseUserZSOIdList.get(customerId).longValue());
                                        RptSlaveAdapter slaveAdapter = new RptSlaveAdapter(dbServerIpCred);
                                        CleanUpUtil.cleanupDeletedTables(customerDbIdList, slaveAdapter);
                                        CleanUpUtil.doCDCTableCleanup(customerDbIdList, ChangeDataController.getSyncMetaAdapter(), slaveAdapter);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log(e, "Exception in Scheduler sync: cleanup CDC table of VectorwiseDB");
                        }
                    }
                }
            }
        } else {
            // Distinguishes a stop caused by controller state from one caused by the
            // scheduler.needed property.
            if (ChangeDataController.isVWReadOnly || ChangeDataController.toBeCleanupSyncQueue) {
                log("scheduler stopped due to controller in read only mode");
            } else {
                log("scheduler stop by manually needed then change the property and restart the controller");
            }
        }
    }

    /**
     * Logs at SEVERE with the stack trace; the two-argument overload calls it after the message.
     */
    public static void log(Exception e) {
        LOGGER.log(Level.SEVERE, "Exception Caught on SyncScheduler", e);
    }

    /**
     * Writes informational messages at INFO; msg must be non-null.
     */
    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }

    /**
     * Writes the context message at INFO and then the exception at SEVERE as two separate log
     * records.
     */
    public void log(Exception ex, String logm) {
        log(logm);
        log(ex);
    }
}
