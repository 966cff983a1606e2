/*
 * Coordinates per-database table locks for sync requests, next to the per-cluster connection locks
 * in ClusterLock. A shared static map keyed by dbId holds one DependingTablesSyncLock entry per
 * database. A request gets the lock at once when no entry exists, or when the entry is in
 * "Waiting" status and none of its depending tables are locked. Otherwise it joins the entry's
 * waiting list, gives up its cluster slot, waits, and then retries both locks through Lock. When a
 * request finishes, removeDependingTablesSyncLockFromMap releases its tables. It then drops the
 * entry and wakes every waiter, or hands tables and cluster connections to the longest waiting
 * requests through updateNextRunnable and updateLockNotifyObjects. Locks are taken in this order:
 * the map monitor first and released, then the entry monitor, then the cluster map and cluster
 * object monitors inside it.
 */
package com.zoho.columnardb.sync.lock.table;

import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.exception.DBSyncInterruptedException;
import com.zoho.columnardb.sync.lock.Lock;
import com.zoho.columnardb.sync.lock.cluster.ClusterIpNotifyObject;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableLock {
    private static final Logger LOGGER = Logger.getLogger(TableLock.class.getName());

    /**
     * One entry per dbId. An entry is created by the first request that finds none, and is removed
     * only when it holds no locked tables and has no waiters. Creation happens under this map's
     * own monitor, so that the get-then-put is atomic.
     */
    public static ConcurrentMap<Long, DependingTablesSyncLock> dependingTablesSyncLockMap = new ConcurrentHashMap<>();

    /**
     * Read-only probe that changes no state. Returns false only when a live ("Waiting") entry has
     * one of the given tables in its locked set. For example, locked {5, 7} and list [3, 7] give
     * false. A missing entry, another status or an empty locked set all give true.
     */
    public static boolean isTableLockAvailable(long dbId, List<Long> dependingTablesList) {
        boolean isTableLockAvailable = true;
        DependingTablesSyncLock dependingTablesSyncNotifyObject = null;
        // Only the lookup runs under the map monitor. The entry's own monitor is taken after it is
        // released, so the two are never held together here.
        synchronized (dependingTablesSyncLockMap) {
            if (dependingTablesSyncLockMap.containsKey(dbId)) {
                dependingTablesSyncNotifyObject = dependingTablesSyncLockMap.get(dbId);
            }
        }
        if (dependingTablesSyncNotifyObject != null) {
            synchronized (dependingTablesSyncNotifyObject) {
                if (dependingTablesSyncNotifyObject.getNotifyStatus().equals("Waiting")) {
                    Set<Long> dependingTablesLockedSet = dependingTablesSyncNotifyObject.getDependingTablesSyncLockedKeySet();
                    if (dependingTablesLockedSet != null && !dependingTablesLockedSet.isEmpty()) {
                        for (Long dependingTableId : dependingTablesList) {
                            if (dependingTablesLockedSet.contains(dependingTableId)) {
                                isTableLockAvailable = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isTableLockAvailable;
    }

    /**
     * Returns true when this request holds the table lock for all of its depending tables. A
     * blocked request does not return until it has waited and re-acquired both cluster and table
     * locks, by recursing here or through Lock.isBothClusterAndTableLocksAcquired.
     */
    public static boolean isTableLockAcquired(String logMsg, int maxConnection, SyncDBObject syncObject) throws Exception {
        boolean isTableLockAcquired = false;
        boolean needToRetryTableLock = false;
        boolean needToRetryClusterLock = false;
        syncObject.isDBSync();
        DependingTablesSyncLock dependingTablesSyncLockObject = null;
        List<Long> dependingTablesList = syncObject.getDependingTablesList(true);
        // getting dependingTablesSyncLockObject for this table by using dbId.
        synchronized (dependingTablesSyncLockMap) {
            dependingTablesSyncLockObject = dependingTablesSyncLockMap.get(syncObject.dbId);
            if (dependingTablesSyncLockObject == null) {
                dependingTablesSyncLockMap.put(syncObject.dbId, new DependingTablesSyncLock(syncObject.dbId, syncObject.requestTime, dependingTablesList));
                isTableLockAcquired = true;
                LOGGER.log(java.util.logging.Level.INFO, "Acquired Table Lock for dbId : {0} for cluster ip : {1} for request {2} {3}", new Object[]{syncObject.dbId, syncObject.clusterIp, syncObject.requestIDVal, logMsg});
            }
        }
        // If dependingTablesSyncLockObject is already available.
        if (!isTableLockAcquired) {
            synchronized (dependingTablesSyncLockObject) {
                // Getting current status of the lock.
                if (dependingTablesSyncLockObject.getNotifyStatus().equals("Waiting")) {
                    // True when updateLockNotifyObjects has already handed this requestTime its
                    // tables while it waited, through addTableLockAcquiredBy.
                    isTableLockAcquired = dependingTablesSyncLockObject.isTableLockAlreadyAcquired(syncObject.requestTime);
                    if (!isTableLockAcquired) {
                        Set<Long> dependingTablesLockedKeySet = dependingTablesSyncLockObject.getDependingTablesSyncLockedKeySet();
                        // The flag is reset to true after each free table, so it ends true only if
                        // every table is free. For example, locked {7} and list [3, 7]: 3 sets
                        // true, 7 sets false and breaks. An empty list leaves it false, so the
                        // request takes the waiting path.
                        for (Long dependingTableId : dependingTablesList) {
                            if (dependingTablesLockedKeySet.contains(dependingTableId)) {
                                isTableLockAcquired = false;
                                break;
                            }
                            isTableLockAcquired = true;
                        }
                    }
                    // Requests recorded here are later granted by updateLockNotifyObjects without
                    // counting against cluster connections.
                    if (!syncObject.isSyncLockNeeded) {
                        dependingTablesSyncLockObject.addToSyncLockNotNeededSet(syncObject.requestTime);
                    }
                    if (isTableLockAcquired) {
                        // Clears the grant marker and the waiting entry for this requestTime. It
                        // then records the tables as kind 1 owned by this requestTime, so that
                        // later requests touching them block.
                        dependingTablesSyncLockObject.removeTableLockAcquiredBy(syncObject.requestTime);
                        dependingTablesSyncLockObject.removeWaitingObject(syncObject.requestTime);
                        dependingTablesSyncLockObject.addAll(dependingTablesList, syncObject.requestTime, 1);
                        LOGGER.log(java.util.logging.Level.INFO, "Acquired Table Lock for dbId : {0} for cluster ip : {1} for request {2} {3}", new Object[]{syncObject.dbId, syncObject.clusterIp, syncObject.requestIDVal, logMsg});
                    } else {
                        // Registering the tables with the requestTime lets getLongestWaitingObject
                        // pick this request when tables are released.
                        dependingTablesSyncLockObject.addToWaitingListMap(syncObject.requestTime, dependingTablesList);
                        syncObject.runningStatus = "Waiting for Table Lock";
                        needToRetryClusterLock = true;
                    }
                } else {
                    needToRetryTableLock = true;
                }
            }
        }
        // A stale entry leads to a recursive call, which rereads the map from the start.
        if (needToRetryTableLock) {
            LOGGER.log(java.util.logging.Level.INFO, "Retrying Table Lock for dbId : {0} for cluster ip : {1} for request {2} {3}", new Object[]{syncObject.dbId, syncObject.clusterIp, syncObject.requestIDVal, logMsg});
            isTableLockAcquired = isTableLockAcquired(logMsg, maxConnection, syncObject);
        } else if (needToRetryClusterLock) {
            LOGGER.log(java.util.logging.Level.INFO, "failed to Acquire Table Lock for dbId : {0} for cluster ip : {1} for request {2} for requestTime {3} {4}", new Object[]{syncObject.dbId, syncObject.clusterIp, syncObject.requestIDVal, syncObject.requestTime, logMsg});
            // The cluster slot held for this request is released before blocking, so it is not
            // kept while this request waits for tables.
            ClusterLock.removeClusterIpFromMap(syncObject.clusterIp, syncObject.requestTime, syncObject.dbId, dependingTablesList, syncObject.isMaterialize, false, syncObject.isSyncLockNeeded);
            synchronized (dependingTablesSyncLockObject) {
                // The entry's monitor is held around the call. This class wakes threads parked on
                // that monitor with notifyAll when tables are handed over or the entry is dropped.
                ThreadCountLock.addCoreThreadWhileWaitingForLock(null, dependingTablesSyncLockObject, "TableLock", syncObject.allowToUpdateThreadCount, syncObject.requestTime);
            }
            LOGGER.log(java.util.logging.Level.INFO, "Resuming and Retrying Cluster Lock for dbId : {0} for cluster ip : {1} for request {2} {3} ", new Object[]{syncObject.dbId, syncObject.clusterIp, syncObject.requestIDVal, logMsg});
            // needToRetryClusterLock is true here. After waking, the request must get a cluster
            // connection again as well as the table lock.
            isTableLockAcquired = Lock.isBothClusterAndTableLocksAcquired(logMsg, maxConnection, needToRetryClusterLock, syncObject);
        }
        return isTableLockAcquired;
    }

    /**
     * Releases the given tables owned by acquiredBy from kind 1, and from kind 2 too for
     * materialization. It neither touches waiters nor notifies them. It does nothing when table
     * removal is disabled for dbId, when no entry exists, or when the list is null.
     */
    public static void removeDependingTables(List<Long> dependingTablesList, Long acquiredBy, Long dbId, boolean isMaterialize) {
        if (!ChangeDataController.isRemoveSyncedTablesEnabled(dbId)) {
            return;
        }
        DependingTablesSyncLock dependingTablesSyncLockObject = dependingTablesSyncLockMap.get(dbId);
        if (dependingTablesSyncLockObject != null && dependingTablesList != null) {
            synchronized (dependingTablesSyncLockObject) {
                for (Long tableId : dependingTablesList) {
                    dependingTablesSyncLockObject.remove(tableId, acquiredBy, 1);
                    if (isMaterialize) {
                        dependingTablesSyncLockObject.remove(tableId, acquiredBy, 2);
                    }
                }
            }
        }
    }

    /**
     * Single-table form of removeDependingTables with the same guards and kinds.
     */
    public static void removeDependingTable(Long dependingTableId, Long acquiredBy, Long dbId, boolean isMaterialize) {
        if (!ChangeDataController.isRemoveSyncedTablesEnabled(dbId)) {
            return;
        }
        DependingTablesSyncLock dependingTablesSyncLockObject = dependingTablesSyncLockMap.get(dbId);
        if (dependingTablesSyncLockObject != null) {
            synchronized (dependingTablesSyncLockObject) {
                dependingTablesSyncLockObject.remove(dependingTableId, acquiredBy, 1);
                if (isMaterialize) {
                    dependingTablesSyncLockObject.remove(dependingTableId, acquiredBy, 2);
                }
            }
        }
    }

    /**
     * Runs when a request ends. It frees every trace of its requestTime in the entry: locked
     * tables, sync-lock-not-needed mark, grant marker and waiting entry. It then either drops the
     * entry or passes tables and connections on.
     */
    public static void removeDependingTablesSyncLockFromMap(SyncDBObject syncDBObject) {
        boolean isWaitingSetEmpty = true;
        ClusterIpNotifyObject clusterIpNotifyObject = null;
        DependingTablesSyncLock dependingTablesSyncLockObject = dependingTablesSyncLockMap.get(syncDBObject.dbId);
        if (dependingTablesSyncLockObject != null) {
            synchronized (dependingTablesSyncLockObject) {
                List<Long> dependingTablesList = syncDBObject.getDependingTablesList(true);
                dependingTablesSyncLockObject.removeAll(dependingTablesList, syncDBObject.requestTime, 1);
                dependingTablesSyncLockObject.removeFromSyncLockNotNeededSet(syncDBObject.requestTime);
                dependingTablesSyncLockObject.removeTableLockAcquiredBy(syncDBObject.requestTime);
                dependingTablesSyncLockObject.removeWaitingObject(syncDBObject.requestTime);
                if (syncDBObject.isMaterialize) {
                    dependingTablesSyncLockObject.removeAll(dependingTablesList, syncDBObject.requestTime, 2);
                }
                // The status is set to "Notified" before notifyAll. A woken waiter therefore sees
                // a non-"Waiting" status and retries against the map, where this entry no longer
                // exists.
                if (dependingTablesSyncLockObject.isDependingTablesSetEmpty() && dependingTablesSyncLockObject.isWaitingListMapEmpty()) {
                    dependingTablesSyncLockMap.remove(syncDBObject.dbId);
                    LOGGER.log(java.util.logging.Level.INFO, "No other threads are waiting for this table lock so removing this table lock from map and notifying all for dbId : {0} for cluster ip : {1} for request {2}", new Object[]{syncDBObject.dbId, syncDBObject.clusterIp, syncDBObject.requestIDVal});
                    dependingTablesSyncLockObject.setNotifyStatus("Notified");
                    dependingTablesSyncLockObject.notifyAll();
                } else {
                    if (!dependingTablesSyncLockObject.isWaitingListMapEmpty()) {
                        // A null cluster object is passed, so updateNextRunnable looks it up or
                        // creates it itself.
                        isWaitingSetEmpty = updateNextRunnable(clusterIpNotifyObject, dependingTablesSyncLockObject, syncDBObject.clusterIp, syncDBObject.dbId, syncDBObject.requestTime, syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded);
                    }
                }
            }
            // When no table waiter was promoted, this request's cluster slot goes to the cluster's
            // own queue instead. That includes the case where the entry was just dropped. It only
            // happens for requests that held a sync lock.
            if (isWaitingSetEmpty && syncDBObject.isSyncLockNeeded) {
                clusterIpNotifyObject = ClusterLock.clusterIpNotifyMap.get(syncDBObject.clusterIp);
                ClusterLock.updateNextRunnable(clusterIpNotifyObject, syncDBObject.clusterIp, syncDBObject.dbId, syncDBObject.requestTime, syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded);
            }
        }
    }

    /**
     * Promotes up to maxConnection of the longest waiters on this entry. It returns true when none
     * were waiting, and false once any were handed on. Callers must hold the entry's monitor, as
     * removeDependingTablesSyncLockFromMap does, because notifyAll below throws
     * IllegalMonitorStateException otherwise.
     */
    public static boolean updateNextRunnable(ClusterIpNotifyObject clusterIpNotifyObject, DependingTablesSyncLock dependingTablesSyncLockObject, String clusterIp, Long dbId, Long requestTime, boolean isMaterialize, boolean isSyncLockNeeded) {
        boolean isClusterObjectNull = false;
        boolean needToWaitForClusterLock = false;
        boolean isWaitingSetEmpty = true;
        boolean needToNotify = false;
        int maxConnection = SyncConfigurationUtil.getMaximumAllowedClusterConnection(clusterIp);
        Set<Long> longestWaitingSet = dependingTablesSyncLockObject.getLongestWaitingObject(maxConnection);
        if (longestWaitingSet != null && !longestWaitingSet.isEmpty()) {
            isWaitingSetEmpty = false;
            // For materialization with no cluster object, a fresh one is built and filled with up
            // to maxConnection waiters before it is published. isClusterObjectNull then keeps the
            // materialize branch below from granting a second time.
            if (clusterIpNotifyObject == null) {
                synchronized (ClusterLock.clusterIpNotifyMap) {
                    clusterIpNotifyObject = ClusterLock.clusterIpNotifyMap.get(clusterIp);
                    if (isMaterialize && clusterIpNotifyObject == null) {
                        clusterIpNotifyObject = new ClusterIpNotifyObject();
                        needToNotify = updateLockNotifyObjects(clusterIpNotifyObject, dependingTablesSyncLockObject, longestWaitingSet, dbId, maxConnection, needToWaitForClusterLock);
                        ClusterLock.clusterIpNotifyMap.put(clusterIp, clusterIpNotifyObject);
                        isClusterObjectNull = true;
                        LOGGER.log(java.util.logging.Level.INFO, "Due to materialization cluster lock already removed so recreating it again for the longest waiting object for dbId {0} for cluster ip : {1}", new Object[]{dbId, clusterIp});
                    }
                }
            }
            synchronized (clusterIpNotifyObject) {
                // The finishing request's own slot is not counted if it still holds one. For
                // example, with max 4, count 4 and its slot not yet removed, clusterConnection is
                // 3 and availableConnection is 1.
                int clusterConnection = clusterIpNotifyObject.getClusterIpConnectionCount();
                if (isSyncLockNeeded && !clusterIpNotifyObject.isClusterLockAlreadyRemoved(requestTime)) {
                    clusterConnection--;
                }
                int availableConnection = maxConnection - clusterConnection;
                // Materialization with an existing cluster object either grants free connections
                // now, or, with none free, queues the waiters in the cluster lock map. In that
                // second case they resume from the cluster lock.
                if (isMaterialize && !isClusterObjectNull) {
                    if (clusterConnection < maxConnection) {
                        needToNotify = updateLockNotifyObjects(clusterIpNotifyObject, dependingTablesSyncLockObject, longestWaitingSet, dbId, availableConnection, needToWaitForClusterLock);
                        LOGGER.log(java.util.logging.Level.INFO, "Due to materialization this request's cluster connection cleared and now connection available so acquiring one connection and resuming from db lock for dbId {0} for cluster ip : {1} ", new Object[]{dbId, clusterIp});
                    } else {
                        needToWaitForClusterLock = true;
                        needToNotify = updateLockNotifyObjects(clusterIpNotifyObject, dependingTablesSyncLockObject, longestWaitingSet, dbId, maxConnection, needToWaitForClusterLock);
                        LOGGER.log(java.util.logging.Level.INFO, "Due to materialization cluster connection removed and no connections are available now so going to wait for it and will resume from cluster lock for dbId {0} for cluster ip : {1}", new Object[]{dbId, clusterIp});
                    }
                }
                // Non-materialize requests are granted up to the free connections here.
                // Materialize grants were already made above.
                if (!needToWaitForClusterLock) {
                    if (!isMaterialize) {
                        needToNotify = updateLockNotifyObjects(clusterIpNotifyObject, dependingTablesSyncLockObject, longestWaitingSet, dbId, availableConnection, needToWaitForClusterLock);
                    }
                    LOGGER.log(java.util.logging.Level.INFO, "updated LongestWaitingObjectForTableLock on clusterIpNotifyObject so that the longest waiting thread can acquire cluster lock even though cluster lock is not removed yet for dbId : {0} for cluster ip : {1}", new Object[]{dbId, clusterIp});
                }
            }
            // Wakes threads waiting on this entry so each can find its grant through
            // isTableLockAlreadyAcquired.
            if (needToNotify) {
                dependingTablesSyncLockObject.notifyAll();
                LOGGER.log(java.util.logging.Level.INFO, "Notifying all threads which are waiting to acquire this table lock for dbId : {0} for cluster ip : {1}", new Object[]{dbId, clusterIp});
            }
        } else {
            LOGGER.log(java.util.logging.Level.INFO, "No requests are found to run next for this table lock for dbId : {0} for cluster ip : {1}", new Object[]{dbId, clusterIp});
        }
        return isWaitingSetEmpty;
    }

    /**
     * Walks the longest waiters with a budget of availableConnection. In grant mode, each admitted
     * waiter is marked as holding both cluster and table lock and gets its tables as kind 1. In
     * wait mode, waiters are queued in the cluster lock map instead. Waiters that need no sync
     * lock are granted in both modes and do not use up the budget. For example, budget 2 and
     * waiters A, B (no lock needed), C, D: grant mode admits A, B and C and adds 2 connections;
     * wait mode queues A and C, grants B, and skips D.
     */
    public static boolean updateLockNotifyObjects(ClusterIpNotifyObject clusterIpNotifyObject, DependingTablesSyncLock dependingTablesSyncLockObject, Set<Long> longestWaitingSet, Long dbId, int availableConnection, boolean needToWaitForClusterLock) {
        boolean needToNotify = false;
        int count = 0;
        int clusterConnection = clusterIpNotifyObject.getClusterIpConnectionCount();
        for (Long longestWaitingObject : longestWaitingSet) {
            boolean isSyncLockNotNeeded = dependingTablesSyncLockObject.getSyncLockNotNeededSet().contains(longestWaitingObject);
            boolean isLessThanAvailableConnection = count < availableConnection;
            if (needToWaitForClusterLock && isLessThanAvailableConnection && !isSyncLockNotNeeded) {
                clusterIpNotifyObject.putDBIntoClusterLockMap(longestWaitingObject, dbId, dependingTablesSyncLockObject.getWaitingObjectDependingTablesList(longestWaitingObject));
                count++;
            } else if (isLessThanAvailableConnection || isSyncLockNotNeeded) {
                clusterIpNotifyObject.addClusterLockAcquiredBy(longestWaitingObject);
                clusterIpNotifyObject.putLongestWaitingObjectIntoMap(dbId, longestWaitingObject);
                List<Long> tablesList = dependingTablesSyncLockObject.getWaitingObjectDependingTablesList(longestWaitingObject);
                if (tablesList != null) {
                    LOGGER.log(java.util.logging.Level.INFO, "longest waiting object is {0} tables list {1}", new Object[]{longestWaitingObject, tablesList.toString()});
                }
                dependingTablesSyncLockObject.addAll(tablesList, longestWaitingObject, 1);
                dependingTablesSyncLockObject.addTableLockAcquiredBy(longestWaitingObject);
                needToNotify = true;
                if (!isSyncLockNotNeeded) {
                    count++;
                    clusterConnection++;
                }
            }
        }
        // Connections are taken only in grant mode. Queued waiters have not taken a connection, so
        // the count is left as it was.
        if (!needToWaitForClusterLock) {
            clusterIpNotifyObject.setClusterIpConnectionCount(clusterConnection);
        }
        return needToNotify;
    }

    /**
     * Records the tables as kind 2 with no owner. The release paths clear kind 2 only for
     * materialization.
     */
    public static void updateSyncLockRemovedFlag(long dbId, List<Long> dependingTablesList) {
        DependingTablesSyncLock dependingTablesSyncLockNotifyObject = dependingTablesSyncLockMap.get(dbId);
        if (dependingTablesSyncLockNotifyObject != null) {
            synchronized (dependingTablesSyncLockNotifyObject) {
                dependingTablesSyncLockNotifyObject.addAll(dependingTablesList, null, 2);
                LOGGER.log(java.util.logging.Level.INFO, "updating sync lock remove flag entry in dbSyncLockNotifyObject is true for dbId {0}", new Object[]{dbId});
            }
        }
    }

    /**
     * Used only for scheduler syncs. It reports whether a live table waiting list exists for dbId,
     * or whether the cluster's longest waiting database is dbId. In that case the scheduler sync
     * is interrupted.
     */
    public static boolean isUserRequestWaitingInQueue(boolean isSchedulerSync, Long dbId, String clusterIp, String cause) throws Exception {
        boolean isUserRequestWaitingInQueue = false;
        if (isSchedulerSync) {
            DependingTablesSyncLock dependingTableSyncLockObject = dependingTablesSyncLockMap.get(dbId);
            if (dependingTableSyncLockObject != null) {
                synchronized (dependingTableSyncLockObject) {
                    if (dependingTableSyncLockObject.getNotifyStatus().equals("Waiting") && !dependingTableSyncLockObject.isWaitingListMapEmpty()) {
                        isUserRequestWaitingInQueue = true;
                    }
                }
            }
            if (!isUserRequestWaitingInQueue) {
                ClusterIpNotifyObject clusterIpNotifyObject = ClusterLock.clusterIpNotifyMap.get(clusterIp);
                if (clusterIpNotifyObject != null) {
                    synchronized (clusterIpNotifyObject) {
                        if (clusterIpNotifyObject.getNotifyStatus().equals("Waiting")) {
                            Long longestWaitingObject_DBID = clusterIpNotifyObject.getLongestDBWaitingForCluster();
                            if (longestWaitingObject_DBID != null && longestWaitingObject_DBID.equals(dbId)) {
                                isUserRequestWaitingInQueue = true;
                            }
                        }
                    }
                }
            }
            if (isUserRequestWaitingInQueue) {
                // Because of this throw, the method returns normally only with false.
                throw new DBSyncInterruptedException("DBSYNC Interrupted Exception", cause);
            }
        }
        return isUserRequestWaitingInQueue;
    }

    /**
     * Logs msg.toString() at INFO; a null msg throws NullPointerException.
     */
    private static void log(Object msg) {
        LOGGER.log(java.util.logging.Level.INFO, msg.toString());
    }

}
