/*
 * Keeps, for each cluster IP, a sorted set of pending sync jobs and a fixed-size thread pool, and
 * moves jobs from the set into the pool. Callers add database-level, table-level or query-table
 * jobs to a cluster's set, then call addJobToExecutor, which submits them in sort order until the
 * pool's bounded queue rejects one or the default scheduler is no longer allowed. Jobs that are
 * not accepted stay in the set for the next call. Each job is a CustomerInfo that, when run, picks
 * a database sync, a table sync or a query-table materialization through ChangeDataController.
 * Table jobs are filtered by a per-table memory of the last queued mod time, which is cleared
 * every 30 minutes. All callers share the one instance returned by getClusterwiseSyncQueue.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.util.QueryTableMaterializer;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterwiseSyncQueue {
    private static final Logger LOGGER = Logger.getLogger(ClusterwiseSyncQueue.class.getName());

    /**
     * Created eagerly when the class loads, so every caller of getClusterwiseSyncQueue works on
     * the same maps.
     */
    private static ClusterwiseSyncQueue clusterwiseSyncQueue = new ClusterwiseSyncQueue();
    /**
     * One executor per cluster IP, created on first use by getExecutor; nothing in this class
     * removes an entry once added.
     */
    private ConcurrentMap<String, ThreadPoolExecutor> clusterwiseExecutorMap = null;
    /**
     * Pending jobs per cluster IP, waiting to be submitted; addJobToExecutor removes the ones it
     * submits and clearAll empties the whole map.
     */
    private ConcurrentMap<String, SortedSet<CustomerInfo>> clusterwiseCustomerMap = null;
    /**
     * Table id to the last modTime queued by addTablesToCustomerSet; it is keyed by table id
     * alone, so it is shared across clusters and users.
     */
    private Map<Long, Long> previousModTimeMap = null;
    /**
     * Start of the current 30-minute window after which previousModTimeMap is cleared.
     */
    private long mapPopulateTime = 0l;

    private ClusterwiseSyncQueue() {
        clusterwiseExecutorMap = new ConcurrentHashMap<>();
        clusterwiseCustomerMap = new ConcurrentHashMap<>();
        previousModTimeMap = new HashMap<>();
        mapPopulateTime = System.currentTimeMillis();
    }

    /**
     * Returns the cluster's executor, or builds one whose core and maximum size are both
     * defaultSchedulerThreadCount and whose queue is bounded by defaultSchedulerQueueSize. With
     * all threads busy and the queue full, execute throws RejectedExecutionException, which
     * addJobToExecutor uses as its signal to stop submitting.
     */
    public ThreadPoolExecutor getExecutor(String clusterIp) {
        if (clusterwiseExecutorMap.containsKey(clusterIp)) {
            return clusterwiseExecutorMap.get(clusterIp);
        } else {
            BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(ChangeDataController.defaultSchedulerQueueSize);
            ThreadPoolExecutor executor = new ThreadPoolExecutor(ChangeDataController.defaultSchedulerThreadCount, ChangeDataController.defaultSchedulerThreadCount, 0l, TimeUnit.SECONDS, queue);
            clusterwiseExecutorMap.put(clusterIp, executor);
            log("new executor created for the cluster ip " + clusterIp);
            return executor;
        }
    }

    /**
     * Creates and registers an empty set the first time a cluster IP is seen, so later calls for
     * that IP get the same set.
     */
    public SortedSet<CustomerInfo> getCustomerSet(String clusterIp) {
        if (clusterwiseCustomerMap.containsKey(clusterIp)) {
            return clusterwiseCustomerMap.get(clusterIp);
        } else {
            // The TreeSet orders and de-duplicates by compareTo: modTime, then table id, then db id.
            SortedSet<CustomerInfo> customerSet = new TreeSet<>();
            clusterwiseCustomerMap.put(clusterIp, customerSet);
            return customerSet;
        }
    }

    /**
     * Returns null for a cluster whose executor has not yet been created by getExecutor.
     */
    public BlockingQueue<Runnable> getBlockingQueue(String clusterIp) {
        if (clusterwiseExecutorMap.containsKey(clusterIp)) {
            ThreadPoolExecutor executor = clusterwiseExecutorMap.get(clusterIp);
            return executor.getQueue();
        }
        return null;
    }

    public static ClusterwiseSyncQueue getClusterwiseSyncQueue() {
        return clusterwiseSyncQueue;
    }

    /**
     * Adds one database-level job (tableId 0, syncType 0) per row, reading the db id from index 0
     * and the mod time from index 1 through toString, so numeric or string values both parse. Two
     * rows with the same dbId and modTime become one entry, because compareTo ties on tableId 0
     * and then dbId: rows (5,100) and (5,100) give one entry, while (5,100) and (5,200) give two.
     */
    public void addToCustomerSet(String clusterIp, long zuId, long zsoId, List<Object[]> listObject, int requestIdCounter) {
        if (listObject != null && !listObject.isEmpty()) {
            Set<CustomerInfo> customerSet = getCustomerSet(clusterIp);
            if (customerSet != null) {
                for (Object[] dbInfo : listObject) {
                    // A non-numeric value throws NumberFormatException out of this method, and
                    // rows added before it stay in the set.
                    long dbId = Long.parseLong(dbInfo[0].toString());
                    long modTime = Long.parseLong(dbInfo[1].toString());
                    CustomerInfo customer = new CustomerInfo(zuId, zsoId, dbId, modTime, clusterIp,requestIdCounter);
                    customerSet.add(customer);
                }
            }
        }
    }

    /**
     * Adds one query-table job (tableType 3) per id and returns how many the set actually
     * accepted; add returns false when compareTo finds an equal entry already present.
     * qtViewTableIds must not be null. The sleep makes the call take at least one millisecond per
     * id, and an interrupt raises InterruptedException through the throws clause.
     */
    public int addQueryTablesToCustomerSet(long zuid, long zsoid, long dbid, ArrayList<Long> qtViewTableIds, String clusterIp, int requestIdCounter) throws Exception {
        Set<CustomerInfo> customerSet = getCustomerSet(clusterIp);
        int count = 0;
        if (customerSet != null && !qtViewTableIds.isEmpty()) {
            for (Long qtViewID : qtViewTableIds) {
                // modTime is the current time, so these jobs sort after any pending entry with an
                // older modTime.
                CustomerInfo customer = new CustomerInfo(zuid, zsoid, dbid, qtViewID, 3, System.currentTimeMillis(), clusterIp, requestIdCounter);   // Table type as 3 represents QueryTable.
                if (customerSet.add(customer)) {
                    count++;
                }
                // Waits a millisecond so the next entry gets a later currentTimeMillis modTime;
                // with equal modTimes the sorted set would order them by table id, not as listed.
                Thread.sleep(1);
            }
            LOGGER.log(Level.INFO, "IP : {0} :: SetCount : {1}", new Object[]{clusterIp, customerSet.size()});
        }
        return count;
    }

    /**
     * Adds one table job (tableType 8) per row of dbId, modTime and tableId, but only when the
     * row's modTime is newer than the one remembered for that table. For example, table 42 at
     * modTime 1000 is added and remembered; a second row at 1000 is skipped, and one at 1500 is
     * added. The returned count is the number of rows that passed this filter.
     */
    public int addTablesToCustomerSet(String clusterIp, long zuId, long zsoId, List<Object[]> listObject, int requestIdCounter) {
        int count = 0;
        if (listObject != null && !listObject.isEmpty()) {
            Set<CustomerInfo> customerSet = getCustomerSet(clusterIp);
            if (customerSet != null) {
                // 30 * 60 * 1000 is 1,800,000 ms; once that much time has passed, the memory is
                // dropped so a table whose modTime has not changed can be queued again.
                if (System.currentTimeMillis() - mapPopulateTime >= (30 * 60 * 1000)) {
                    previousModTimeMap.clear();
                    mapPopulateTime = System.currentTimeMillis();
                }
                for (Object[] dbInfo : listObject) {
                    long dbId = Long.parseLong(dbInfo[0].toString());
                    long modTime = Long.parseLong(dbInfo[1].toString());
                    long tableId = Long.parseLong(dbInfo[2].toString());
                    Long previousModTime = previousModTimeMap.get(tableId);
                    if (previousModTime == null || modTime > previousModTime) {
                        CustomerInfo customer = new CustomerInfo(zuId, zsoId, dbId, tableId, 8, modTime, clusterIp, requestIdCounter);
                        customerSet.add(customer);
                        previousModTimeMap.put(tableId, modTime);
                        count++;
                    }
                }
                LOGGER.log(Level.INFO, "Customer set populated for cluster ip {0} for zuid {1} for list of tables {2}", new Object[]{clusterIp, zuId, count});
            }
        }
        return count;
    }

    /**
     * Drops only the pending sets: executors and the jobs already in their queues stay, and those
     * jobs check isDefaultSchedulerAllowed again when they run.
     */
    public void clearAll() {
        clusterwiseCustomerMap.clear();
        log("clusterwise customer map cleared as scheduler force stopped");
    }

    /**
     * Drains every cluster in turn. The keySet view of a ConcurrentHashMap is weakly consistent,
     * so a cluster added during the loop may or may not be visited. If the scheduler becomes
     * disallowed partway through, the loop stops and all pending sets are cleared, including those
     * of clusters not yet visited.
     */
    public void addJobToExecutor() {
        boolean clearAll = false;
        Set<String> clusterKeySet = clusterwiseCustomerMap.keySet();
        if (clusterKeySet != null && !clusterKeySet.isEmpty()) {
            for (String clusterIp : clusterKeySet) {
                if (ChangeDataController.isDefaultSchedulerAllowed()) {
                    LOGGER.log(Level.INFO,"adding jobs to table sync executor for cluster ip {0}",clusterIp);
                    addJobToExecutor(clusterIp);
                }
                else{
                    clearAll =true;
                    break;
                }
            }
            if(clearAll){
                clearAll();
            }
        }
    }

    /**
     * Submits the cluster's jobs in ascending sort order and stops at the first rejection, leaving
     * that job and every later one in the set. Submitted jobs are collected and removed after the
     * loop, because removing from a TreeSet while iterating it throws
     * ConcurrentModificationException. For example, with 5 threads, a queue of 100 and 120 pending
     * jobs, at least 105 are accepted if none finish meanwhile, and the rest wait for the next
     * call.
     */
    public void addJobToExecutor(String clusterIp) {
        boolean clearAll = false;
        SortedSet<CustomerInfo> customerSet = getCustomerSet(clusterIp);
        Set<CustomerInfo> removeSet = new HashSet<>();
        if (customerSet != null && !customerSet.isEmpty()) {
            ThreadPoolExecutor executor = getExecutor(clusterIp);
            int i = 0;
            for (CustomerInfo cusInfo : customerSet) {
                try {
                    if(ChangeDataController.isDefaultSchedulerAllowed()){
                        // queued entries must stay CustomerInfo instances, see getAllQueuedJobs
                        executor.execute(cusInfo);
                        removeSet.add(cusInfo);
                        i++;
                    }
                    else{
                        clearAll=  true;
                        break;
                    }
                } catch (RejectedExecutionException e) {
                    log("job rejected as the queue is already full for cluster " + clusterIp + " !!! ");
                    break;
                }
            }
            // A disallowed scheduler clears every cluster's set, including jobs just submitted in
            // this pass, which remain in the executor queue.
            if(clearAll){
                clearAll();
            }
            else{
                // customerSet.size() is read before removeAll, so the message shows the number
                // submitted out of the number pending at the start.
                log(removeSet.size() + " out of " + customerSet.size() + " jobs added to the scheduler of cluster " + clusterIp);
                customerSet.removeAll(removeSet);
            }
        }
    }


    /**
     * Looks only at the pending sets, not at executor queues or running jobs, and returns true
     * when no cluster has been registered.
     */
    public boolean isAllQueueEmpty() {
        boolean isAllQueueEmpty = true;
        Set<String> clusterKeySet = clusterwiseCustomerMap.keySet();
        if (clusterKeySet != null && !clusterKeySet.isEmpty()) {
            for (String clusterIp : clusterKeySet) {
                    SortedSet<CustomerInfo> customerSet = clusterwiseCustomerMap.get(clusterIp);
                    if (customerSet != null && !customerSet.isEmpty()) {
                        isAllQueueEmpty = false;
                        break;
                    }
            }
        }
        log("is all default scheduler queue empty ? "+ isAllQueueEmpty);
        return isAllQueueEmpty;
    }

    /**
     * Returns null when no executor exists yet; otherwise returns a set, possibly empty, of jobs
     * waiting in executor queues, without those already running. Jobs equal by zuId, zsoId, dbId
     * and tableId collapse to one entry even when their modTimes differ.
     */
    public Set<CustomerInfo> getAllQueuedJobs(){
        Set<CustomerInfo> queuedJobsList = null;
        Set<String> clusterSet = clusterwiseExecutorMap.keySet();
        if(clusterSet != null && !clusterSet.isEmpty()){
            queuedJobsList = new HashSet<>();
            for(String clusterIp:clusterSet){
                BlockingQueue<Runnable> queue = getBlockingQueue(clusterIp);
                if(queue != null && !queue.isEmpty()){
                    for(Runnable customerInfo: queue){
                        queuedJobsList.add((CustomerInfo) customerInfo);
                    }
                }
            }
        }
        return queuedJobsList;
    }



    /**
     * A job that serves both as the sort key in the pending sets and as the Runnable handed to the
     * executor. The six-argument constructor builds a database-level job (syncType 0, tableType
     * left at 0), and the eight-argument one builds a table-level job (syncType 1).
     */
    public class CustomerInfo implements Comparable<CustomerInfo>, Runnable {
        long zuId, zsoId, dbId, tableId;
        int tableType;
        long modTime;
        long startTime;
        String clusterIp;
        int requestIdCounter;
        int syncType;

        public CustomerInfo(long zuId, long zsoId, long dbId, long modTime, String clusterIp, int requestIdCounter) {
            this.zuId = zuId;
            this.zsoId = zsoId;
            this.dbId = dbId;
            this.tableId = 0;
            this.modTime = modTime;
            // startTime records when the entry was created, not when it starts to run.
            this.startTime = System.currentTimeMillis();
            this.clusterIp = clusterIp;
            this.requestIdCounter = requestIdCounter;
            this.syncType = 0;
        }

        public CustomerInfo(long zuId, long zsoId, long dbId, long tableId, int tableType, long modTime, String clusterIp, int requestIdCounter) {
            this.zuId = zuId;
            this.zsoId = zsoId;
            this.dbId = dbId;
            this.tableId = tableId;
            this.modTime = modTime;
            this.startTime = System.currentTimeMillis();
            this.clusterIp = clusterIp;
            this.requestIdCounter = requestIdCounter;
            this.syncType = 1;
            this.tableType = tableType;
        }

        public long getZUID() {
            return zuId;
        }

        public long getZSOID() {
            return zsoId;
        }

        public long getDBID() {
            return dbId;
        }

        public String getClusterIp() {
            return clusterIp;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * Equality uses zuId, zsoId, dbId and tableId, while ordering uses modTime, tableId and
         * dbId, so the sorted set and HashSet-based removal judge duplicates differently.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null) {
                return false;
            } else if (getClass() != obj.getClass()) {
                return false;
            } else {
                final CustomerInfo other = (CustomerInfo) obj;
                if (this.zuId != other.zuId) {
                    return false;
                } else if (this.zsoId != other.zsoId) {
                    return false;
                } else if (this.dbId != other.dbId) {
                    return false;
                } else if (this.tableId != other.tableId) {
                    return false;
                }

            }
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes the same four fields that equals compares, which keeps hashing consistent with
            // equals for HashSet lookups.
            int hash = 3;
            hash = 79 * hash + (int) (this.tableId ^ (this.tableId >>> 32));
            hash = 79 * hash + (int) (this.dbId ^ (this.dbId >>> 32));
            hash = 79 * hash + (int) (this.zuId ^ (this.zuId >>> 32));
            hash = 79 * hash + (int) (this.zsoId ^ (this.zsoId >>> 32));
            return hash;
        }

        @Override
        public int compareTo(CustomerInfo otherCustomerInfo) {
            // Sorts by modTime ascending, then tableId, then dbId; zuId and zsoId are not
            // compared. For example, modTime 100 with tableId 7 sorts before modTime 100 with
            // tableId 9 through Long.compare.
            if (this.modTime > otherCustomerInfo.modTime) {
                return +1;
            } else if (this.modTime == otherCustomerInfo.modTime) {
                return this.tableId != otherCustomerInfo.tableId ? Long.compare(this.tableId, otherCustomerInfo.tableId) : Long.compare(this.dbId, otherCustomerInfo.dbId);
            } else {
                return -1;
            }
        }

        @Override
        public void run() {
            // Renames the pool thread for each job so its log lines identify the cluster, user,
            // database and table; the name stays until the next job on that thread renames it.
            String threadName = "TableScheduler - Thread - " + Thread.currentThread().getId() + " - Cluster -" + clusterIp + " - ZUID - " + zuId + " - DBID - " + dbId + " - TYPE - " + tableType + " - TABLEID - " + tableId + " - " + System.currentTimeMillis();
            Thread.currentThread().setName(threadName);
            // Only jobs from the eight-argument constructor have syncType 1; of those, tableType 3
            // is routed to materialization and every other type to a plain table sync.
            if(syncType == 1){
                if(tableType == 3){ // QueryTable scheduler
                    queryTableSync();
                }else {
                    tableSync();
                }
            } else{
                dbSync();
            }
        }


        private void dbSync() {
            try {
                // Checked again at run time because a job can wait in the queue after the
                // scheduler has been stopped.
                if (ChangeDataController.isDefaultSchedulerAllowed()) {
                    SyncDBObject syncDBObject = new SyncDBObject(dbId, zuId, zsoId, 0);
                    syncDBObject.continueWhileException = true;
                    syncDBObject.isDefaultCustomerSchedulerSync = true;
                    syncDBObject.setSchedulerRequestId(requestIdCounter);
                    syncDBObject.allowToUpdateThreadCount = false;
                    syncDBObject.isSyncLockNeeded = false;
                    syncDBObject.initilizeLogThreadLocal();
                    log("Trying to add DBObject from Default Customer Sync Scheduler:"+dbId);
                    ChangeDataController.dbSync(syncDBObject);
                }
                else{
                    log("skipping the default sync scheduler job as scheduler stopped from property for dbId : "+dbId);
                }
            } catch (Exception e) {
                log("exception while adding job to sync queue from default customer scheduler");
            }
        }

        private void tableSync(){
            try {
                if (ChangeDataController.isDefaultSchedulerAllowed()) {
                    SyncDBObject syncDBObject = new SyncDBObject(dbId, zuId, zsoId, 1,tableType);
                    syncDBObject.continueWhileException = true;
                    syncDBObject.isDefaultCustomerSchedulerSync = true;
                    syncDBObject.isTableSyncScheduler = true;
                    // For example, tableId 42 and requestIdCounter 7 give "TS_42_7".
                    syncDBObject.requestIDVal = "TS_" + tableId + "_" + requestIdCounter;
                    syncDBObject.allowToUpdateThreadCount = false;
                    syncDBObject.isSyncLockNeeded = false;
                    syncDBObject.initilizeLogThreadLocal();
                    List<Long> tableIdList = new ArrayList<>();
                    tableIdList.add(tableId);
                    ChangeDataController.tableSync(syncDBObject, tableIdList,false);
                    LOGGER.log(Level.INFO, "Table {0} sync finished from TableSyncScheduler:{1}", new Object[]{tableId,dbId});
                }
                else{
                    log("skipping the table sync scheduler job as scheduler stopped from property for dbId : "+dbId);
                }
            } catch (Exception e) {
                log("exception while adding job to sync queue from table sync scheduler");
            }
        }


        /**
         * Materializes the query table if it is still a view,
         * by clearing its sync status entry and syncing it as a QueryTable type.
         */
        private void queryTableSync() {
            try {
                // Both the node-level flag and the per-user, per-database check must pass before
                // anything is touched.
                if (ChangeDataController.isQueryTableMaterializerNeeded &&
                        QueryTableMaterializer.isAutomatedMaterializationAllowed(zuId, dbId)) {
                    /*
                     * Check the physical type of the query table in the database;
                     * only a view (or an unknown type) is materialized here.
                     */
                    String getTableTypeQry = QueryUtil.getSQLString("GetTableType",new Object[][]{{"TABLE_NAME", "'t_"+tableId+"'"}});
                    Object tablePhysicalType = SQLQueryAPI.getFirstValue(getTableTypeQry,new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                    // A null result, meaning no type was found, is treated the same as a view.
                    if(tablePhysicalType == null || tablePhysicalType.toString().equals("V") || tablePhysicalType.toString().equals("VIEW")) {

                        // Order matters: the stored sync status row is deleted and the cached
                        // metadata evicted before the sync runs, so the materializing sync does
                        // not reuse the old state of the view.
                        String removeSynEntryQry = QueryUtil.getSQLString("DeleteQueryTableSyncStatusEntry",new Object[][]{{"INSTANCE_ID",ChangeDataController.instanceID},{"DBID",dbId},{"TABLE_ID",tableId}});
                        SQLQueryAPI.executeUpdate(removeSynEntryQry,ChangeDataController.getSyncMetaAdapter());
                        SyncMetaDataCache.getInstance().removeCacheMeta(tableId);
                        SyncDBObject syncDBObject = new SyncDBObject(dbId, zuId, zsoId, 1, tableType);
                        syncDBObject.continueWhileException = true;
                        syncDBObject.isDefaultCustomerSchedulerSync = true;
                        syncDBObject.isTableSyncScheduler = true;
                        syncDBObject.isMaterialize = true;
                        // For example, counter 7, dbId 5 and tableId 42 give "QM_7_5_42".
                        syncDBObject.requestIDVal = "QM_" + requestIdCounter + "_" + dbId +"_"+ tableId;
                        syncDBObject.initilizeLogThreadLocal();
                        LOGGER.log(Level.INFO, "Trying to add table {0} from QueryTableMaterializer :", new Object[]{tableId, dbId});
                        List<Long> tableIdList = new ArrayList<>();
                        tableIdList.add(tableId);
                        ChangeDataController.tableSync(syncDBObject, tableIdList, false);
                        LOGGER.log(Level.INFO, "Materialized {0} in DB - {1}", new Object[]{tableId, dbId});
                    }
                    else {
                            LOGGER.log(Level.INFO,"QueryTable is already materialized in user request");
                    }
                } else {
                    LOGGER.log(Level.INFO, "skipping the query table materializer\n"+
                            "Reason : \n"+
                            "1. Materializer is disabled for this node\n"+
                            "2. Disabled for user-{0} or db-{1}",new Object[]{zuId,dbId});
                }
            } catch (Exception e) {
                // The exception is logged at SEVERE and not rethrown, so the pool thread moves on
                // to its next job.
                LOGGER.log(Level.SEVERE, "Error while processing the queryTable materialization for qtId = {0} dbid = {1}\n{2}", new Object[]{tableId, dbId, e});
            }
        }
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }

}
