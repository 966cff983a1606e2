/*
 * Runs one related-tables or re-sync request on RelatedTablesOrReSyncQueue's pool. run copies the
 * request's ids into the logging thread-locals and pauses when the request is under a second old
 * or asks to wait. It then defers while the main SyncQueue.queueSet has entries, unless related
 * syncs run in the same thread. After that it drops itself from the pending set and calls
 * ChangeDataController.tableSync. equals and hashCode give the pending set its duplicate check, so
 * two objects for the same tables, db, types and user count as one.
 */
package com.zoho.columnardb.sync.related.tables;

import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelatedTablesOrReSyncObject implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(RelatedTablesOrReSyncObject.class.getName());
    public SyncDBObject syncDBObject;
    /**
     * Cached hash; 0 means it has not been computed yet.
     */
    private int hash;
    /**
     * Milliseconds to pause, used both as the minimum age of the request and as the sleep length.
     */
    public int sleepWaitTime = 1000;


    public RelatedTablesOrReSyncObject(SyncDBObject syncDBObject) {
        this.syncDBObject = syncDBObject;
    }

    @Override
    public void run() {
        boolean isAlreadyRemoved = false;
        try {
            LogClientThreadLocal.setRequestID(syncDBObject.requestIDVal);
            LogClientThreadLocal.setUserInfo(syncDBObject.vwReqIdFrmApp,syncDBObject.zuId);
            LogClientThreadLocal.setZOID(""+syncDBObject.zsoId);
            LogColDBSyncThreadLocal.setColDBSyncLogObj(syncDBObject.getColDBSyncLog());

            long elapsedTimeInMillis = (System.currentTimeMillis() - syncDBObject.syncStartTime);
            // A request whose syncStartTime is 300 ms old gives 300 < 1000, so the thread sleeps
            // the full 1000 ms rather than the remaining 700.
            if (elapsedTimeInMillis < sleepWaitTime || syncDBObject.isWaitBeforeStartingSync) {
                log("thread sleeping before sync start " + sleepWaitTime);
                Thread.sleep(sleepWaitTime);
                log("thread resumed from sleep " + sleepWaitTime);
            }
            isAlreadyRemoved = checkQueueAndInvokeTableSync();
        } catch (Exception e) {
            log(e);
        } finally {
            // Runs when checkQueueAndInvokeTableSync did not return, for example after an
            // interrupted sleep or an exception from tableSync, so the entry is not left in the
            // pending set.
            if (!isAlreadyRemoved) {
                isAlreadyRemoved = RelatedTablesOrReSyncQueue.getRelatedTablesOrReSyncQueue().removeFromRelatedTablesSyncQueueSet(this);
                log("removed from related tables sync queue set for list :" + syncDBObject.getSyncRequestTableIdList() + " " + isAlreadyRemoved);
            }
        }
    }

    public boolean checkQueueAndInvokeTableSync() {
        boolean removedStatus = false;
        // Each wait ends after 60 seconds or on a notify of queueSet. The method then calls itself
        // to check again, one nested call per round, until the main queue is empty.
        if (!ChangeDataController.isRelatedTablesSyncRunInSameThread && !SyncQueue.queueSet.isEmpty()) {
            try {
                synchronized (SyncQueue.queueSet) {
                    log("Main Queue is not empty so waiting for this table " + syncDBObject.getSyncRequestTableIdList());
                    SyncQueue.queueSet.wait(60000);
                }
            } catch (InterruptedException ie) {
                log(ie);
            }
            removedStatus = checkQueueAndInvokeTableSync();
        } else {
            // Removal comes before tableSync, so an equal request arriving during this sync is
            // accepted into the pending set and queued rather than dropped.
            syncDBObject.syncStartTime = System.currentTimeMillis();
            removedStatus = RelatedTablesOrReSyncQueue.getRelatedTablesOrReSyncQueue().removeFromRelatedTablesSyncQueueSet(this);
            log("removed from related tables sync queue set for list :" + syncDBObject.getSyncRequestTableIdList() + " " + removedStatus);
            ChangeDataController.tableSync(syncDBObject, RelationalUtil.getTableListFromString(syncDBObject.getSyncRequestTableIdList(), ""), false);
            log("finished job for " + syncDBObject.getSyncRequestTableIdList());
        }
        return removedStatus;
    }

    private static void log(String msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }

    public static void log(Exception e) {
        LOGGER.log(Level.SEVERE, "Exception Caught on SyncQueue", e);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RelatedTablesOrReSyncObject other = (RelatedTablesOrReSyncObject) obj;
        // Equality compares the table id list, dbId, syncType, tableType and zuId, the same
        // fields that hashCode mixes in.
        if (!syncDBObject.getSyncRequestTableIdList().equals(other.syncDBObject.getSyncRequestTableIdList()))
            return false;
        if (syncDBObject.dbId != other.syncDBObject.dbId || syncDBObject.syncType != other.syncDBObject.syncType
                || syncDBObject.tableType != other.syncDBObject.tableType || syncDBObject.zuId != other.syncDBObject.zuId)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is cached on first use, so the fields it reads must not change while the object
        // sits in the set; a result that happens to be 0 is recomputed on each call. For example,
        // dbId 5 gives 31*1+5 = 36, and the table ids, syncType, tableType and zuId are then
        // folded in the same way.
        if (this.hash == 0) {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (syncDBObject.dbId ^ (syncDBObject.dbId >>> 32));
            if (syncDBObject.getSyncRequestTableIdList() != null) {
                List<Long> syncRequestTableIdList = RelationalUtil.getTableListFromString(syncDBObject.getSyncRequestTableIdList(), "");
                for (long tableId : syncRequestTableIdList) {
                    result = prime * result + (int) (tableId ^ (tableId >>> 32));
                }
            }
            result = prime * result + syncDBObject.syncType;
            result = prime * result + syncDBObject.tableType;
            result = prime * result + (int) (syncDBObject.zuId ^ (syncDBObject.zuId >>> 32));
            this.hash = result;
        }
        return this.hash;
    }

}
