/*
 * Carries the result of a sync-lock wait: whether the lock was removed, together with the sync
 * type, table type and materialize flag. The constructor and updateNotifyObject both set these
 * four fields through init, while updateSyncLockRemovedFlag changes only the removed flag.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.sync.lock.SyncLockNotifyObject;

public class DBSyncLockNotifyObject extends SyncLockNotifyObject {

    public boolean isSyncLockRemoved;
    public int syncType;
    public int tableType;
    public boolean isMaterialize;
    /**
     * Not set here; stays false until assigned elsewhere.
     */
    public boolean needToWaitForClusterLock;
    /**
     * Not set here; stays null until assigned elsewhere.
     */
    public Long longestWaitingObject;

    public DBSyncLockNotifyObject(boolean isSyncLockRemoved, int syncType, int tableType, boolean isMaterialize) {
        init(isSyncLockRemoved, syncType, tableType, isMaterialize);
    }

    private void init(boolean isSyncLockRemoved, int syncType, int tableType, boolean isMaterialize) {
        this.isSyncLockRemoved = isSyncLockRemoved;
        this.syncType = syncType;
        this.tableType = tableType;
        this.isMaterialize = isMaterialize;
    }

    public void updateNotifyObject(boolean isSyncLockRemoved, int syncType, int tableType, boolean isMaterialize) {
        init(isSyncLockRemoved, syncType, tableType, isMaterialize);
    }

    public void updateSyncLockRemovedFlag(boolean isSyncLockRemoved) {
        this.isSyncLockRemoved = isSyncLockRemoved;
    }

}
