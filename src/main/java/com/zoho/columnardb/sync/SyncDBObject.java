/*
 * Describes one queued sync request for a whole database or for a set of tables, and runs that
 * sync on a pool thread or on the request thread. A request thread can wait on this object's
 * monitor through waitForSyncResponse or waitForAlreadyInQueueResponse. run() sets the logging
 * thread-locals, acquires the cluster and table locks through Lock, and then starts either a table
 * sync or a database sync in ChangeDataController. In its finally block, cleanupSyncObject removes
 * the object from SyncQueue, may queue a retry copy, and wakes the waiting thread. Before any of
 * this, isSyncDelayedDataOrOldData can decide to answer at once with delayed or old data, reported
 * through the shared response code.
 */
package com.zoho.columnardb.sync;

import com.maverick.ssh.SshException;
import com.zoho.columnardb.admin.ColDBSyncLog;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exist.AlreadyInQueue;
import com.zoho.columnardb.sync.exist.AlreadyInQueueNotifyObject;
import com.zoho.columnardb.sync.lock.Lock;
import com.zoho.columnardb.sync.old.OldDataChecker;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncObject;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SyncDBObject holds the Details of Table to be synced DBID,ZUID
 * and Sync Type Details
 */
public class SyncDBObject implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(SyncDBObject.class.getName());
    /**
     * ZDB Database Id
     */
    public final long dbId;
    public boolean isMaterialize = false;
    /**
     * 1 for table sync, 0 for whole database sync
     */
    public final int syncType;
    /**
     * Chooses which table object describes the sync: 1 uses syncTableObject, 2 uses syncRelObject,
     * and other values use syncQueryTableObject. The values 3, 4 and 6 are logged as query tables,
     * 8 as "Involved Tables Alone", and 5 is given to retried related-tables syncs.
     */
    public int tableType;
    /**
     * Admin ZUID of Database
     */
    public final long zuId;
    /**
     * Stored as the organisation id on the log thread-local in initilizeLogThreadLocal.
     */
    public final long zsoId;
    /**
     * Becomes the only lock entry of a query sync whose flat, relational and query table lists all
     * turn out empty.
     */
    public long rootTableId;

    /**
     * for table sync, SyncTableObject holds Data of Table to be Sync
     */
    public SyncTableObject syncTableObject;
    public SyncRelObject syncRelObject;
    /**
     * Used whenever tableType is neither 1 nor 2; the methods that read it expect it to be set in
     * that case.
     */
    public SyncQueryTableObject syncQueryTableObject;
    /**
     * Status code read by the waiting thread. It starts at 0, run() sets 1 after a finished sync,
     * 17 and 18 mean old or delayed data was returned, 8 and 9 mean already queued, and 10 and 11
     * mean the queue was full.
     */
    private int response = 0;

    /*
        The adapters used for the sync connections
     */
    public ReUseRowStoreAdapter userRowStoreAdapterOtherGrid;
    /**
     * Each adapter may be null; closeAll closes only the reused connections of the ones that are
     * set.
     */
    public ReUseRowStoreAdapter userRowStoreAdapter;//for userRowStore
    public ReUseRowStoreAdapter colStoreAdapter;//for ColStore
    public ReUseRowStoreAdapter adminAdapter;//for Admin
    public boolean isDML = false;
    /**
     * Cached result of hashCode; 0 means it has not been computed yet.
     */
    private int hash;

    public String requestIDVal = ""; //id of request holding this sync Object
    public String vwReqIdFrmApp = ""; //id of request given from app(HTTP)
    public boolean continueWhileException = false;
    public String clusterIp = "";
    public Long requestTime = 0L;
    public long syncStartTime = 0L;
    public boolean waitForSyncLock = false;
    public boolean isSyncLockRemoved = false;
    public boolean isSyncLockNeeded = true;
    /**
     * Read once per object from a system property that defaults to false;
     * startSyncInSameRequestThread forces it to false.
     */
    public boolean allowToUpdateThreadCount = Boolean.parseBoolean(System.getProperty("coldb.update.thread.count", "false"));
    /**
     * Built lazily by getDependingTablesList under the keys "TableEntry" and "MapEntry".
     */
    private Map<String, List<Long>> dependingTablesMap;
    /**
     * Changes to "Running" in run() only after both locks are acquired.
     */
    public String runningStatus = "Waiting In Queue";
    /**
     * Sync log record; initilizeLogThreadLocal creates it only when it is still null, so a retry
     * copy given the parent's record keeps writing into it.
     */
    ColDBSyncLog colDBSyncObj = null;
    public boolean isFallbackAllow = false; // if true, then enable Fallback
    public boolean isRelatedTablesSync = false;
    public boolean isWaitBeforeStartingSync = false;
    /**
     * 0 for an original request. Each retry copy holds the parent's count plus the increment, and
     * waitForSyncResponse blocks only when this is 0.
     */
    public int syncRetryCount = 0;
    /**
     * Holds this object's response at the moment the first retry is queued; a value of 6 makes the
     * retry wait before starting.
     */
    public int responseCodeSent = 0;
    public Long drSyncInitiatedTime = null;
    public Integer emailSchedulerResponseTimeOut = null;
    public boolean isRelatedTablesSyncRejectedJob = false;
    public boolean isSchedulerSync = false; // to add request id from the code itself
    public boolean isDMLForcedSync = false;   
    public boolean isDefaultCustomerSchedulerSync = false;
    public long lastSyncTime = -1; // last synced time of the table
    public boolean isAlreadyInQueue = false;
    public boolean isDataSheetView = false;
    public String syncFailureReason = "";
    /**
     * Defaults to {-1, "", ""}; handleException replaces it with elements 1 and 2 of the failure
     * details from ChangeDataController.
     */
    public Object[] sqlExceptionInfo = new Object[]{-1, "", ""};
    public boolean isTableSyncScheduler = false;
    /**
     * When set, it replaces every computed timeout in getSyncResponseWaitTime.
     */
    public Integer syncWaitTime = null;
    /**
     * Mirrors the last result of isSyncDelayedDataOrOldData.
     */
    public boolean isOldDataResponseSent = false;
    
       /**
        * Records the creation time as both requestTime and syncStartTime. tableType keeps its
        * default of 0 in this constructor.
        */
       public SyncDBObject(long dbId, long zuId, long zsoId, int syncType) {
        this.dbId = dbId;
        this.zuId = zuId;
        this.zsoId = zsoId;
        this.syncType = syncType;
        this.requestTime = System.currentTimeMillis();
        this.syncStartTime = System.currentTimeMillis();
    }

    /**
     * Same as the four-argument constructor, but also sets tableType; the retry path uses this
     * form.
     */
    public SyncDBObject(long dbId, long zuId, long zsoId, int syncType, int tableType) {
        this.dbId = dbId;
        this.zuId = zuId;
        this.zsoId = zsoId;
        this.syncType = syncType;
        this.tableType = tableType;
        this.requestTime = System.currentTimeMillis();
        this.syncStartTime = System.currentTimeMillis();

    }

    
    /**
     * @return response value for a Waiting Thread
     */
    public int getResponse() {
        return response;
    }

    /**
     * Set sync response
     *
     * @param response
     */
    public void setResponse(int response) {
        this.response = response;
    }

    /**
     * Keeps the earliest time seen, with -1 meaning unset. For example, from -1 a call with 500
     * stores 500, a later 300 replaces it, and a later 800 is ignored.
     */
    public void setLastSyncTime(long syncTime) {
        if (this.lastSyncTime == -1 || this.lastSyncTime > syncTime) {
            this.lastSyncTime = syncTime;
        }
    }

    public long getLastSyncTime() {
        return this.lastSyncTime;
    }

    public void setColDBSyncObj(ColDBSyncLog colDBSyncObj) {
        this.colDBSyncObj = colDBSyncObj;
    }

    /**
     * Builds a log suffix only for table syncs (syncType 1) and returns "" for database syncs. It
     * picks the first non-null object in the order flat, relational, query, so a table sync with
     * neither of the first two set needs syncQueryTableObject.
     */
    public String getLogMessageString() {
        String logMsg = "";
        if (syncType == 1) {
            logMsg = "  for Table Type ";
            if (syncTableObject != null) {
                logMsg = logMsg + "and for Flat Table " + syncTableObject.tableId;
            } else if (syncRelObject != null) {
                logMsg = logMsg + "and for Relational Table List " + RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString();
            } else {
                logMsg = logMsg + "and for Query Table Id " + syncQueryTableObject.getQueryTableId();
            }
        }
        return logMsg;

    }

    /**
     * Records why a sync failed and reports whether it should be retried. A message containing the
     * SyncLock insert text is marked "SYNCLOCK" and logged as plain text. Any other exception
     * takes its reason from element 0 of getSyncFailureDetails and its SQL details from elements 1
     * and 2 (copyOfRange 1 to 3 is exclusive at 3).
     */
    public boolean handleException(Exception e) {
        boolean isSshOrRuntimeException = false;
        String errorMsg = "";
        if (e.getMessage() != null && e.getMessage().contains("insert into SyncLock values")) {
            errorMsg = e.getMessage();
            log(e.getMessage());
            syncFailureReason = "SYNCLOCK";
        } else {
            errorMsg = (e.getMessage() != null) ? e.getMessage() : "";
            Object[] errorInfo = ChangeDataController.getSyncFailureDetails(e);
            syncFailureReason = (String) errorInfo[0];
            sqlExceptionInfo = Arrays.copyOfRange(errorInfo, 1, 3);
            // The argument is an Exception, so Java picks the more specific static log(Exception)
            // overload, which logs at SEVERE with the stack trace, not the INFO overload.
            log(e);
        }
        // Prefers the cause's message, when there is a cause, for both the sync log and the
        // response chosen by ChangeDataController.
        String exceptionMessage = e.getMessage();
        if (e.getCause() != null) {
            exceptionMessage = e.getCause().getMessage();
        }
        // The sync log thread-local may not be set yet if the failure came before
        // initilizeLogThreadLocal ran.
        if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setException(e.toString() + ":" + exceptionMessage);
        }
        ChangeDataController.setSyncResponseWhileException(exceptionMessage, this);
        // Retry is requested only when the global retry switch is on and the failure is a SyncLock
        // insert clash, an SshException, or a RuntimeException whose message matched one of these
        // texts. errorMsg holds the exception message, or an empty string when there is none.
        if (ChangeDataController.isSyncRetryNeeded && (errorMsg.contains("insert into SyncLock values") || (e instanceof SshException) || ((e instanceof RuntimeException) && (errorMsg.contains("The offer timed out for readBatchCount ") || (errorMsg.contains("The Poll timed out") || errorMsg.contains("The exit value is ") || errorMsg.contains("Table Structure Got Modified Without Proper DDL Meta Update")))))) {
            isSshOrRuntimeException = true;
        }
        return isSshOrRuntimeException;
    }

    @Override
    public void run() {
        boolean isSshOrRuntimeException = false;
        long lock_wait = 0;
        long execution_time = 0;
        try {
            // Default-customer scheduler syncs keep their current thread name.
            if (!this.isDefaultCustomerSchedulerSync) {
                // Puts the cluster, user, database, type, request id and the pregen and export
                // flags into the thread name so that thread dumps show which sync is running.
                String threadName = "Pool Thread - " + Thread.currentThread().getId() + " - Cluster -" + clusterIp + " - ZUID - " + zuId + " - DBID - " + dbId + " - TYPE - " + this.tableType + " - VWREQID - " + requestIDVal + " - PREGEN - " + this.isPregenSyncReq() + " - EXPORT - " + this.isExportOrMailSchedulerRequest() + " - " + System.currentTimeMillis();
                Thread.currentThread().setName(threadName);
            }
            // Must run before the getColDBSyncLogObj calls below, because it is what places the
            // sync log object on this thread.
            initilizeLogThreadLocal();
            String logMsg = getLogMessageString();
            // The cluster's connection limit is passed to the lock check so that the cluster lock
            // respects it.
            int maxConnection = SyncConfigurationUtil.getMaximumAllowedClusterConnection(clusterIp);
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setSyncStartTime(System.currentTimeMillis());
            // lock_wait first holds the start time and then becomes the elapsed time spent
            // acquiring the locks.
            lock_wait = System.currentTimeMillis();
            boolean isBothLocksAcquired = Lock.isBothClusterAndTableLocksAcquired(logMsg, maxConnection, false, this);
            lock_wait = System.currentTimeMillis() - lock_wait;
            // When the locks are not acquired, no sync runs, execution_time stays 0 and the
            // response is left as it is.
            if (isBothLocksAcquired) {
                this.runningStatus = "Running";
                execution_time = System.currentTimeMillis();
                if (this.syncType == 1) {
                    ChangeDataController.startTableSync(this);
                } else {
                    ChangeDataController.startDBSync(this);
                }
                execution_time = System.currentTimeMillis() - execution_time;
                // Success is reported only after the sync method returns without throwing.
                this.setResponse(1);
            }
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setExecutionTime(execution_time);
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setLockWaitTime(lock_wait);
        } catch (Exception e) {
            isSshOrRuntimeException = handleException(e);
            // For SQL failures the vendor error code and SQL state are also stored in the sync
            // log.
            if (e instanceof SQLException) {
                LogColDBSyncThreadLocal.getColDBSyncLogObj().setErrorStatus(((SQLException) e).getErrorCode(), ((SQLException) e).getSQLState());
            }

        } finally {
            // Runs on success, on failure and when the locks were not acquired, so the queue entry
            // is always released and the waiter is always woken. The increment of 1 means a retry
            // here uses up one attempt.
            cleanupSyncObject(isSshOrRuntimeException, 1);
            logCustomFields(lock_wait, execution_time);
            LogColDBSyncThreadLocal.getColDBSyncLogObj().logSyncDetails();
        }

    }
    
    /**
     * Adds the timings and their buckets as custom fields for the INFO log line. It always removes
     * the fields in finally so that they do not carry over to later log lines on this reused
     * thread.
     */
    public void logCustomFields(long lock_wait, long execution_time) {
        try {
            LogClientThreadLocal.addCustomField("application", "_c_time_taken", execution_time);
            LogClientThreadLocal.addCustomField("application", "_c_lock_wait", lock_wait);
            LogClientThreadLocal.addCustomField("application", "_c_lock_wait_group", getTimeTakenGroup(lock_wait));
            LogClientThreadLocal.addCustomField("application", "_c_time_taken_group", getTimeTakenGroup(execution_time));
            LOGGER.log(Level.INFO, "SYNC Completed for DBID : {0} Time taken : {1} Lock Wait {2}", new Object[]{dbId, execution_time, lock_wait});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while trying logCustomFields for table sync request ",e);
        } finally {
           LogClientThreadLocal.removeCustomFields("application", new String[]{"_c_time_taken","_c_lock_wait","_c_lock_wait_group","_c_time_taken_group"});   
        }
    }
    
    /**
     * Maps milliseconds to a bucket label, with each upper bound inclusive. For example, 5000
     * gives "5s", 5001 gives "10s", 61000 gives "2m" and 600001 gives ">10m"; zero or negative
     * values fall into "5s".
     */
    public String getTimeTakenGroup(long timeTaken) {
        if (timeTaken <= 5000) {
            return "5s";
        } else if (timeTaken <= 10000) {
            return "10s";
        } else if (timeTaken <= 20000) {
            return "20s";
        } else if (timeTaken <= 30000) {
            return "30s";
        } else if (timeTaken <= 40000) {
            return "40s";
        } else if (timeTaken <= 50000) {
            return "50s";
        } else if (timeTaken <= 60000) {
            return "1m";
        } else if (timeTaken <= 120000) {
            return "2m";
        } else if (timeTaken <= 180000) {
            return "3m";
        } else if (timeTaken <= 240000) {
            return "4m";
        } else if (timeTaken <= 300000) {
            return "5m";
        } else if (timeTaken <= 600000) {
            return "10m";
        } else {
            return ">10m";
        }
    }

    /**
     * Releases the reused connection of each adapter that is non-null. run() does not call this
     * itself.
     */
    public void closeAll() {
        if (colStoreAdapter != null) {
            colStoreAdapter.closeReUsedCon();
        }
        if (userRowStoreAdapter != null) {
            userRowStoreAdapter.closeReUsedCon();
        }
        if (adminAdapter != null) {
            adminAdapter.closeReUsedCon();
        }
        if (userRowStoreAdapterOtherGrid != null) {
            userRowStoreAdapterOtherGrid.closeReUsedCon();
        }
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }

    /**
     * Shows only the database, user and sync type, so table details do not appear here.
     */
    @Override
    public String toString() {
        return "DBID:" + this.dbId + " zuid:" + this.zuId + " syncType:" + this.syncType;
    }



    /**
     * Computed once and then cached, so the table objects, tableType and syncType should be set
     * before the object is first hashed, for example before it is put into a set. zsoId is not
     * part of the hash.
     */
    @Override
    public int hashCode() {
        if (this.hash == 0) {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (dbId ^ (dbId >>> 32));
            result = prime * result + ((syncQueryTableObject == null) ? 0 : syncQueryTableObject.hashCode());
            result = prime * result + ((syncRelObject == null) ? 0 : syncRelObject.hashCode());
            result = prime * result + ((syncTableObject == null) ? 0 : syncTableObject.hashCode());
            result = prime * result + syncType;
            result = prime * result + tableType;
            result = prime * result + (int) (zuId ^ (zuId >>> 32));
            this.hash = result;
        }
        return this.hash;
    }

    /**
     * Compares the user, the database, the table type and the three table objects, each of which
     * may be null on both sides. zsoId and the request ids are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SyncDBObject other = (SyncDBObject) obj;
        if (zuId != other.zuId) {
            return false;
        }
        if (dbId != other.dbId) {
            return false;
        }
        if (syncType < other.syncType) {
            return false;
        }
        if (tableType != other.tableType) {
            return false;
        }
        if (syncQueryTableObject == null) {
            if (other.syncQueryTableObject != null) {
                return false;
            }
        } else if (!syncQueryTableObject.equals(other.syncQueryTableObject)) {
            return false;
        }
        if (syncRelObject == null) {
            if (other.syncRelObject != null) {
                return false;
            }
        } else if (!syncRelObject.equals(other.syncRelObject)) {
            return false;
        }
        if (syncTableObject == null) {
            if (other.syncTableObject != null) {
                return false;
            }
        } else if (!syncTableObject.equals(other.syncTableObject)) {
            return false;
        }
        return true;
    }

    public static void log(Exception e) {

        LOGGER.log(Level.SEVERE, "Exception Caught on SyncDBObject", e);
    }

    /**
     * Copies the request id, app request id, user and organisation onto the logging thread-locals.
     * It then makes colDBSyncObj the sync log for this thread, creating it with the request id
     * just stored if no log object was passed in.
     */
    public void initilizeLogThreadLocal() {
        LogClientThreadLocal.setRequestID(requestIDVal);
        LogClientThreadLocal.setUserInfo(vwReqIdFrmApp,zuId);
        LogClientThreadLocal.setZOID(this.zsoId + "");
        if (colDBSyncObj == null) {
            colDBSyncObj = new ColDBSyncLog(vwReqIdFrmApp, LogClientThreadLocal.getRequestID(), this.zuId, this.dbId, "",ChangeDataController.isVectorwiseEngine);
        }
        LogColDBSyncThreadLocal.setColDBSyncLogObj(colDBSyncObj);
    }

    /**
     * Rebuilds the dependency map. A database sync or a type-3 sync with no base tables under
     * "TableEntry" is marked as needing no sync lock.
     */
    public void updateDependingTablesMap() {
        dependingTablesMap = getDependingTablesMap();
        List<Long> dependingTablesList = dependingTablesMap.get("TableEntry"); //No I18N
        if (((isDBSync()) || tableType==3) && dependingTablesList.isEmpty()) {
            if(dependingTablesList.isEmpty()) {
                 isSyncLockNeeded = false;
            }
           
        }
    }

    /**
     * Returns "TableEntry" for the base tables and "MapEntry" for the wider set used for locks and
     * forced-sync checks. Flat and relational syncs store one list under both keys. Query syncs
     * collect the flat and relational tables, then build "MapEntry" in one of two ways depending
     * on a per-database switch. A database sync uses all tables, plus query tables under
     * "MapEntry". If reading the database object throws, the map is returned empty.
     */
    public Map<String, List<Long>> getDependingTablesMap() {
        Map<String, List<Long>> dependingTablesListMap = new HashMap<>();
        boolean isDBSync = isDBSync();
        List<Long> dependingTablesList = new ArrayList<>();
        if (!isDBSync) {
            if (tableType == 1) {
                dependingTablesList.add(syncTableObject.tableId);
                // Both keys refer to the same list instance, so a change made through one key
                // shows through the other.
                dependingTablesListMap.put("TableEntry", dependingTablesList);//No I18N
                dependingTablesListMap.put("MapEntry", dependingTablesList); //NO I18N
            } else if (tableType == 2) {
                dependingTablesList.addAll(RelationalUtil.getRelationalDependingTablesList(syncRelObject));
                dependingTablesListMap.put("TableEntry", dependingTablesList);//No I18N
                dependingTablesListMap.put("MapEntry", dependingTablesList); //NO I18N
            } else {
                List<SyncTableObject> syncTableObjectList = syncQueryTableObject.getSyncTableObjectList();
                if (syncTableObjectList != null) {
                    for (SyncTableObject syncTableObj : syncTableObjectList) {
                        dependingTablesList.add(syncTableObj.tableId);
                    }
                }
                List<SyncRelObject> syncRelObjectsList = syncQueryTableObject.getSyncRelObjectList();
                if (syncRelObjectsList != null) {
                    for (SyncRelObject syncRelObj : syncRelObjectsList) {
                        dependingTablesList.addAll(RelationalUtil.getRelationalDependingTablesList(syncRelObj));
                    }
                }
                dependingTablesListMap.put("TableEntry", dependingTablesList);//No I18N
                if (ChangeDataController.isLockNeededTablesAloneEnabled(dbId)) {
                    // A copy, so that adding the query tables does not also grow the "TableEntry"
                    // list.
                    List<Long> depTablesList = new ArrayList<>();
                    depTablesList.addAll(dependingTablesList);
                    List<Long> queryTablesList = syncQueryTableObject.getQueryTableList();
                    if (queryTablesList != null && !queryTablesList.isEmpty()) {
                        depTablesList.addAll(queryTablesList);
                    }
                    if (depTablesList.isEmpty()) {
                        // For example, with no flat, relational or query tables, "MapEntry"
                        // becomes just [rootTableId].
                        depTablesList.add(rootTableId);
                    }
                    dependingTablesListMap.put("MapEntry", depTablesList); //NO I18N
                } else {
                    // A new list, so the "TableEntry" list already stored is left untouched.
                    dependingTablesList = new ArrayList<>();
                    dependingTablesList.addAll(syncQueryTableObject.relQtObject.getCompleteDepList());
                    dependingTablesListMap.put("MapEntry", dependingTablesList); //NO I18N

                }
            }
        } else {
            try {
                DBObject dbObject = DBObjectCache.getDBObject(dbId, userRowStoreAdapter);
                List<Long> dependingTablesQTList = new ArrayList<>();
                if (dbObject.getAllTableList() != null) {
                    dependingTablesList.addAll(dbObject.getAllTableList());
                    dependingTablesQTList.addAll(dbObject.getAllTableList());
                }
                if (dbObject.getQryTableList() != null) {
                    dependingTablesQTList.addAll(dbObject.getQryTableList());
                }
                dependingTablesListMap.put("TableEntry", dependingTablesList);//No I18N
                dependingTablesListMap.put("MapEntry", dependingTablesQTList); //NO I18N
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dependingTablesListMap;
    }

    /**
     * Builds the map on first use, and rebuilds it on every call while it is empty, as after a
     * failed database-object read. isMapEntry selects the "MapEntry" list; otherwise the
     * "TableEntry" list is returned.
     */
    public List<Long> getDependingTablesList(boolean isMapEntry) {
        String keyString = "TableEntry";//No I18N
        if (isMapEntry) {
            keyString = "MapEntry"; //NO I18N
        }
        if (dependingTablesMap == null || dependingTablesMap.isEmpty()) {
            updateDependingTablesMap();
        }
        return dependingTablesMap.get(keyString);
    }

    /**
     * Only syncType 0 counts as a database sync; every other value is treated as a table sync.
     */
    public boolean isDBSync() {
        boolean isDBSync = false;
        if (this.syncType == 0) {
            isDBSync = true;
        }
        return isDBSync;
    }

    /**
     * Returns seconds; waitForSyncResponse multiplies by 1000. An explicit syncWaitTime wins, then
     * the email scheduler timeout, then the query or database timeout, then the sheet-view
     * property (default 10) or the general timeout. For example, tableType 3 with an email timeout
     * of 120 gives 120.
     */
    public int getSyncResponseWaitTime() {
        if (syncWaitTime != null) {
            return syncWaitTime;
        }
        int syncResponseWaitTime = isDataSheetView ? Integer.parseInt(System.getProperty("zdb.sync.sheetview.timeout", "10")) : ChangeDataController.syncTimeout ;
        if ((this.syncType == 0) || this.tableType == 3 || this.tableType == 4 || this.tableType == 6) {
            syncResponseWaitTime = ChangeDataController.queryTableSyncTimeout;
        }
        if (this.emailSchedulerResponseTimeOut != null) {
            syncResponseWaitTime = this.emailSchedulerResponseTimeOut;
        }
        return syncResponseWaitTime;
    }

    /**
     * Reads from the sync log object, which must already be set, either by run() or by the parent
     * of a retry.
     */
    public String getSyncRequestTableIdList() {
        return colDBSyncObj.getTblList();
    }

    /**
     * Builds the id as prefix, dbId and counter, for example "SS_42_7" for database 42 and counter
     * 7, or "DS_" for default-customer syncs. The scheduler flag is set even when the property
     * turns id generation off.
     */
    public void setSchedulerRequestId(int requestIdCounter) {
        boolean isSchRequestIdAllowed = Boolean.parseBoolean(System.getProperty("coldb.sch.requestid.allowed", "true"));
        if (isSchRequestIdAllowed) {
            String prefix = isDefaultCustomerSchedulerSync ? "DS_" : "SS_";
            requestIDVal = prefix + dbId + "_" + requestIdCounter;
        }
        this.isSchedulerSync = true;
    }

    /**
     * Queues a retry copy only for table syncs that hit a retryable failure and are still below
     * the retry limit. Related-tables syncs retry as type 5, type 3 retries as type 4, and other
     * types keep their type. For example, with a count of 0, an increment of 1 and a limit of 3,
     * the copy gets count 1. The copy shares this request's ids and sync log.
     */
    public void initializeRetryIfSyncFailed(boolean isSshOrRuntimeException, int retryIncrementValue) {
        if (syncType == 1 && isSshOrRuntimeException && syncRetryCount < ChangeDataController.syncMaxRetryCountWhileException) {
            int tableTypeNew = isRelatedTablesSync ? 5 : tableType == 3 ? 4 : tableType;
            SyncDBObject syncDBObjectNew = new SyncDBObject(dbId, zuId, zsoId, 1, tableTypeNew);
            syncDBObjectNew.requestIDVal = requestIDVal;
            syncDBObjectNew.runningStatus = "Waiting In Related Tables Sync Queue";
            syncDBObjectNew.vwReqIdFrmApp = vwReqIdFrmApp;
            syncDBObjectNew.syncRetryCount = syncRetryCount + retryIncrementValue;
            syncDBObjectNew.isRelatedTablesSync = isRelatedTablesSync;
            syncDBObjectNew.waitForSyncLock = true;
            syncDBObjectNew.setColDBSyncObj(colDBSyncObj);
            // Keeps the first response recorded, so a later call on the same object does not
            // overwrite it.
            responseCodeSent = (responseCodeSent == 0) ? response : responseCodeSent;
            if (responseCodeSent == 6) {
                syncDBObjectNew.isWaitBeforeStartingSync = true;
            }
            RelatedTablesOrReSyncObject relTablesSyncObj = new RelatedTablesOrReSyncObject(syncDBObjectNew);
            // The copy goes into the related-tables and resync queue with a sleep wait time of
            // 20000.
            relTablesSyncObj.sleepWaitTime = 20000;
            RelatedTablesOrReSyncQueue.getRelatedTablesOrReSyncQueue().addRelatedTablesOrReSyncObject(relTablesSyncObj);
            log("retry enabled for this table sync " + getSyncRequestTableIdList());
        }
    }

    /**
     * Order matters: the object leaves SyncQueue's set first, then any retry is queued, and only
     * then is the waiting thread notified.
     */
    public void cleanupSyncObject(boolean isSshOrRuntimeException, int retryIncrementValue) {
        SyncQueue.removeFromSet(this);
        initializeRetryIfSyncFailed(isSshOrRuntimeException, retryIncrementValue);
        notifySyncDone();
    }

    /**
     * Same as cleanupSyncObject, but the queue cleanup releases only the cluster lock side and is
     * told whether the depending tables were already in the queue's set.
     */
    public void cleanupSyncWithClusterLockAlone(boolean isSshOrRuntimeException, int retryIncrementValue, boolean isDependingTablesAlreadyInSet) {
        SyncQueue.cleanupQueueWithClusterLockAlone(this, isDependingTablesAlreadyInSet);
        initializeRetryIfSyncFailed(isSshOrRuntimeException, retryIncrementValue);
        notifySyncDone();
    }

    /**
     * Wakes one thread waiting on this object's monitor. The synchronized block is needed because
     * notify requires holding that monitor.
     */
    public void notifySyncDone() {
        synchronized (this) {
            notify();
        }

    }
    
    /**
     * False only when old data is enabled and the request has already been answered with 17 or 18,
     * so the caller does not need to wait.
     */
    public boolean getSyncWaitFlag() {
        boolean waitFlag = true;
        if (isOldDataEnabled() && (response == 17 || response == 18)) {
            waitFlag = false;
        }
        return waitFlag;
    }
    
    /**
     * Old data applies only to table syncs, only when it is enabled for this user and database,
     * and not for email scheduler, DML-forced or sheet-view requests.
     */
    public boolean isOldDataEnabled() {
        if (!isDBSync() && OldDataChecker.isOldDataEnabled(zuId,dbId)  && emailSchedulerResponseTimeOut == null && !isDMLForcedSync && !isDataSheetView) {
            return true;
        }
        return false;
    }
    
    /**
     * For query syncs it checks the flat tables as type 1, then each relational group as type 2
     * only if the flat tables passed or there were none, then the query tables as type 3 only if
     * everything before passed. For example, if the flat tables pass and the second relational
     * group fails, the result is false and the query tables are never checked.
     */
    public boolean isLastSyncedDataInAcceptableDelayIfConfigured() {
        boolean isSyncedDataInDelay = false;
        if (SyncDelayChecker.isDelayedDataEnabled(zuId, dbId) && !isDBSync() && emailSchedulerResponseTimeOut == null) {
            if (tableType == 1) {
                isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(syncTableObject.tableId, this.dbId, this.zuId,tableType);
            } else if (tableType == 2) {
                isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(RelationalUtil.getRelationalDependingTablesList(syncRelObject), this.zuId, this.dbId,tableType);
            } else {
                List<SyncTableObject> syncTableObjectList = syncQueryTableObject.getSyncTableObjectList();
                if (syncTableObjectList != null) {
                    List<Long> tableIds = new ArrayList<>();
                    for (SyncTableObject syncTableObj : syncTableObjectList) {
                        tableIds.add(syncTableObj.tableId);
                    }
                    isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(tableIds, this.zuId, this.dbId, 1);
                }
                if (syncTableObjectList == null || isSyncedDataInDelay) {
                    List<SyncRelObject> syncRelObjectsList = syncQueryTableObject.getSyncRelObjectList();
                    if (syncRelObjectsList != null) {
                        for (SyncRelObject syncRelObj : syncRelObjectsList) {
                            // Stops at the first relational group that is not within the allowed
                            // delay.
                            isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(RelationalUtil.getRelationalDependingTablesList(syncRelObj), this.zuId, this.dbId, 2);
                            if (!isSyncedDataInDelay) {
                                break;
                            }
                        }
                    }
                }
                if (isSyncedDataInDelay) {
                    List<Long> queryTableList = syncQueryTableObject.queryTableList;
                    if (queryTableList != null) {
                        isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(queryTableList, this.zuId, this.dbId, 3);
                    }
                }

            }
        }
        return isSyncedDataInDelay;
    }
    
    /**
     * Decides whether to answer without waiting for the sync. When the sync is not forced, delayed
     * data gives 18 and done; old data gives 17, but counts as done only for type 3, so other
     * types still sync. tableId is used only in the log lines.
     */
    public boolean isSyncDelayedDataOrOldData(long tableId, Long lastSyncTime) {
        boolean syncDone = false;
        String tableTypeStr = "Flat table";
        boolean canForce = true;
        if (tableType == 2) {
            tableTypeStr = "Relational table";
        } else if (tableType == 3 || tableType == 4 || tableType == 6) {
            tableTypeStr = "Query table";
            canForce = false;
        } else if (tableType == 8) {
            tableTypeStr = "Involved Tables Alone";
            canForce = false;
        }
        // && binds tighter than ||, so this is the field OR ((forcing allowed for the user OR
        // canForce) AND isDMLForcedSync()). For example, with the field false, a force-disabled
        // user and a query table, the method call is skipped and the result is false.
        boolean isDMLForcedSyncBool = isDMLForcedSync || (!(OldDataChecker.isDMForceSyncDisabledUser(zuId)) || canForce) && isDMLForcedSync();
        LOGGER.log(Level.INFO, "isDMLForcedSync() : {0}", new Object[]{isDMLForcedSyncBool});
        if (!isDMLForcedSyncBool) {
            if (isLastSyncedDataInAcceptableDelayIfConfigured()) {
                this.setResponse(18);
                this.setLastSyncTime(lastSyncTime);

                LOGGER.log(Level.INFO, "{0} ( {1} ) data is in an acceptable delay so returning SYNCHRONIZED_DELAY_DATA ", new Object[]{tableTypeStr, tableId});
                syncDone = true;
            } else if (isOldDataEnabled()) {
                this.setResponse(17);
                this.setLastSyncTime(lastSyncTime);
                LOGGER.log(Level.INFO, "{0} ( {1} ) data is not  in an acceptable delay so starting SYNC now but returning SYNCHRONIZED_OLD_DATA", new Object[]{tableTypeStr, tableId});
                if(tableType == 3){
                    syncDone = true;
                 }   
            }
            // For types 3 and 8, an answer that was already given is withdrawn, and the request
            // syncs first, when the new query-table mode is off or when the optional existence
            // check finds the query tables missing.
            if(syncDone){
               if (tableType == 3 || tableType == 8) {
                 boolean isCheckNeeded= Boolean.parseBoolean(System.getProperty("coldb.query.check.needed", "false"));
                 if (!ChangeDataController.isNewQueryTableMode || (isCheckNeeded &&!SyncUtil.isQueryTablesExist(syncQueryTableObject.getQueryTableList()))) {
                     this.setResponse(0);
                     syncDone=false;
                     isFallbackAllow = false; // views are not present in the db, so no fallback
                     LOGGER.log(Level.INFO, "{0} ( {1} ) views are not present in the db so going to SYNC now and then returns response", new Object[]{tableTypeStr, tableId});  
                 }
            } 
        }                 
    }
    isOldDataResponseSent=syncDone;
    return syncDone;
    }
    
    /**
     * Checks forced sync only when delayed or old data is enabled, only for table syncs and only
     * when there is no email timeout. Types 1 and 2 test the "MapEntry" tables. Query syncs test
     * each query table against its own initial-query dependents when these are known, or else
     * against "MapEntry", and stop at the first forced one.
     */
    public boolean isDMLForcedSync() {
        boolean isDMLForcedSyncBool = false;

        if ((SyncDelayChecker.isDelayedDataEnabled(zuId, dbId) || OldDataChecker.isOldDataEnabled(zuId,dbId)) && !isDBSync() && emailSchedulerResponseTimeOut == null) {
            if (tableType == 1 || tableType == 2) {
                isDMLForcedSyncBool = isDMLForced();
            } else if (syncQueryTableObject != null) {
                if (syncQueryTableObject.queryTableList == null || syncQueryTableObject.queryTableList.isEmpty()) {
                    isDMLForcedSyncBool = isDMLForced();
                } else { 
                    boolean isQueryTableDepListAvailable =  (syncQueryTableObject.relQtObject != null && syncQueryTableObject.relQtObject.getDependentTablesMapForInitialQuery() != null);
                    for(Long queryTableId :  syncQueryTableObject.queryTableList){
                        Collection<Long> dependingTableList = getDependingTablesList(true);
                        if(isQueryTableDepListAvailable && syncQueryTableObject.relQtObject.getDependentTablesListForInitialQuery(queryTableId) != null){
                            dependingTableList = syncQueryTableObject.relQtObject.getDependentTablesListForInitialQuery(queryTableId);
                        }
                         isDMLForcedSyncBool = isDMLForced(dependingTableList,queryTableId);
                         if(isDMLForcedSyncBool){
                             break;
                         }
                    }
                }
            }
        }
        return isDMLForcedSyncBool;
    }

     /**
      * Tests the "MapEntry" tables with no query table.
      */
     public boolean isDMLForced() {
        List<Long> dependingTableList = getDependingTablesList(true);
        return isDMLForced(dependingTableList,null);
     }
    /**
     * A table counts as forced when it was last synced before its recorded forced-sync time.
     * Otherwise the latest forced time across the tables is kept, and a query table synced before
     * that time is also forced. For example, forced at 150 and synced at 200 keeps 150, so a query
     * table synced at 120 is forced. Any exception gives false.
     */
    public boolean isDMLForced(Collection<Long> dependingTablesList,Long queryTableId){
       boolean isDMLForcedSyncBool = false;
       Long[] tablesArr = null;
       try { 
            if (dependingTablesList != null && !dependingTablesList.isEmpty()) {
                Long lastDMLForcedSyncTime = 0L;
                Map<Long, Long> dependentTableLastSyncTimeMap = RelationalUtil.getDependentTableLastSyncTimeMap(dependingTablesList); // returns the latest sync time of the dependent tables
                for (Long dependentTableId : dependingTablesList) {
                    Long lastSyncedTime = dependentTableLastSyncTimeMap.get(dependentTableId);
                    Long lastForceSyncedTime = SyncDelayChecker.dmlSyncForcedTablesMap.get(dependentTableId);
                    // Tables with no forced-sync entry are skipped and cannot raise
                    // lastDMLForcedSyncTime.
                    if (lastForceSyncedTime == null) {
                        continue;
                    } else if (lastSyncedTime != null && lastSyncedTime < lastForceSyncedTime) {
                        // a forced sync of this table was requested after its last sync
                        isDMLForcedSyncBool = true;
                        break;
                    } else if (lastForceSyncedTime > lastDMLForcedSyncTime) {
                        lastDMLForcedSyncTime = lastForceSyncedTime;
                    }
                }
                if (!(isDMLForcedSyncBool) && (queryTableId != null)) {
                    Long lastSyncedTime = dependentTableLastSyncTimeMap.get(queryTableId);
                    if (lastSyncedTime != null && (lastDMLForcedSyncTime != 0L && lastSyncedTime < lastDMLForcedSyncTime)) {
                        isDMLForcedSyncBool = true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "error while getting forced sync option");
        }
       return isDMLForcedSyncBool;
    }

    public ColDBSyncLog getColDBSyncLog() {
        return this.colDBSyncObj;
    }
    /**
     * A non-null value marks a pregen request. setPregenSyncReq ignores null, so it cannot clear
     * the value once it is set.
     */
    String pregenSyncClusterID = null;

    public void setPregenSyncReq(Object clusterID) {
        if (clusterID != null) {
            this.pregenSyncClusterID = clusterID.toString();
        }
    }

    public boolean isPregenSyncReq() {
        return (this.pregenSyncClusterID != null);
    }

    public String getPregenSyncClusterID() {
        return this.pregenSyncClusterID;
    }

    /**
     * Counts as an export or mail request when an email timeout is set and the request is not
     * pregen.
     */
    public boolean isExportOrMailSchedulerRequest() {
        return (!isPregenSyncReq() && emailSchedulerResponseTimeOut != null);
    }
    
    /**
     * Needs the global same-thread switch, a related-tables sync, and a job that was not rejected.
     */
    public boolean isSyncCanBeRunInSameRequestThread() {
        return ChangeDataController.isRelatedTablesSyncRunInSameThread && this.isRelatedTablesSync && !isRelatedTablesSyncRejectedJob;
    }
    
    /**
     * When postponing is allowed and the cluster lock, the table lock or a free core thread is
     * missing, the request is cleaned up with a retry flag and increment 0, so it is requeued
     * without using up an attempt. The requeue still requires a table sync under the retry limit.
     * Otherwise run() executes on the caller's thread.
     */
    public void startSyncInSameRequestThread(boolean isClusterIpLockAvailable, boolean isTableLockAvailable, boolean isLessThanCoreThreadsRunning) {
        allowToUpdateThreadCount = false;
        if (ChangeDataController.isRelatedSyncPostponeAllowed && (!isClusterIpLockAvailable || !isTableLockAvailable || !isLessThanCoreThreadsRunning)) {
            cleanupSyncWithClusterLockAlone(true, 0, isTableLockAvailable);
        } else {
            LOGGER.log(Level.INFO, "Starting sync in same thread ");
            run();
        }

    }
    
    /**
     * Fallback takes priority and gives 15. A DDL sync gives 7 unless this object already answered
     * with old or delayed data (17 or 18). Otherwise the current response is returned.
     */
    public int getAlreadyInQueueResponse(boolean isDDLSync, boolean needsFallback) {
        if (needsFallback) {
            return 15;
        } else if (isDDLSync) {
            int responseVal = 7;
            if (this.getResponse() == 18 || this.getResponse() == 17) {
                responseVal = this.getResponse();
            }
            return responseVal;
        } else {
            return this.getResponse();
        }
    }
    
    /**
     * 10 for a DML request, 11 otherwise.
     */
    public void setResponseAsQueueFull(){
        if (this.isDML) {
            this.setResponse(10);
        } else {
            this.setResponse(11);
        }
    }
    
    public void waitForSyncResponse(boolean isVWForcedSync) throws Exception {
        // related tables syncs and retried syncs are not waited on
        if (!isRelatedTablesSync && syncRetryCount == 0) {
            // Waits on the same monitor that notifySyncDone signals. The timeout converts seconds
            // to milliseconds, for example 10 to 10000, and a timeout of 0 makes wait block until
            // notified.
            synchronized (this) {
                if (isVWForcedSync) {
                    LOGGER.log(Level.INFO, "Waiting indefinitely for sync to finish due to forced sync mode");
                    wait();
                } else {
                    LOGGER.log(Level.INFO, "Waiting for sync to finish :: time out {0}", this.getSyncResponseWaitTime());
                    wait(this.getSyncResponseWaitTime() * 1000);
                }
            }
        }
    }
    
    /**
     * An object already answered with 17 or 18 returns at once. Otherwise it sets 8 for DML or 9,
     * marks itself as already queued, and leaves the waiting to AlreadyInQueue.
     */
    public void waitForAlreadyInQueueResponse(AlreadyInQueueNotifyObject alreadyInQueueNotifyObject) {
        if (this.getResponse() == 17 || this.getResponse() == 18) {
            LOGGER.log(Level.INFO, "this object is already in queue but returns immediately as it is old data {0}",new Object[]{requestIDVal});
        } else { 
            if (this.isDML) {
                this.setResponse(8);
            } else {
                this.setResponse(9);
            }
            LOGGER.log(Level.INFO, "this object is already in queue {0} ",new Object[]{requestIDVal});
            isAlreadyInQueue = true;
            AlreadyInQueue.waitForAlreadyInQueueNotifyObjectResponse(this,alreadyInQueueNotifyObject);
        }
    }
    
    /**
     * Needs live data when the request is not DML, or when it is DML-forced, a sheet view, or
     * carries an email timeout.
     */
    public boolean isLiveDataRequest() {
        return (!this.isDML || isDMLForcedSync || isDataSheetView || emailSchedulerResponseTimeOut != null);
    }
}
