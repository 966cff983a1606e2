/*
 * Records and clears per-table sync lock rows in the SyncLock table for a request's depending
 * tables, and tells in-memory waiters when the lock is gone. Insertion builds one multi-row insert
 * inside a row store transaction. Removal runs the configured delete for this node's rows, then
 * may update TableLock's removed flag and notify the waiting request object. With isSyncWithFlag
 * false no SQL runs and both operations report success, which the log marks " (dummy) ".
 */
package com.zoho.columnardb.sync.lock;

import com.zoho.columnardb.controller.framework.RowStoreTransHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncLockTable {
    private static final Logger LOGGER = Logger.getLogger(SyncLockTable.class.getName());

    public static boolean insertIntoSyncLockTable(final SyncDBObject syncDBObject, boolean isSyncWithFlag) throws Exception {
        // With the flag set, a null or empty depending-table list inserts nothing and the method
        // returns false.
        Boolean isSyncLock = !isSyncWithFlag;

        if (isSyncWithFlag) {
            final List<Long> dependingTablesList = syncDBObject.getDependingTablesList(false);
            if (dependingTablesList != null && !dependingTablesList.isEmpty()) {
                isSyncLock = (Boolean) RowStoreTransHandler.INST.invokeInTransaction(new Task() {
                    String insertDBSql = "insert into SyncLock values ";

                    @Override
                    public Object execute(Object callBackData) throws Exception {
                        // Timestamps are computed by the database in milliseconds, using the
                        // Postgres expression when isPostgresBuild is set.
                        String currentTimeStr = "unix_timestamp(now()) * 1000";
                        if (ChangeDataController.isPostgresBuild) {
                            currentTimeStr = "cast(EXTRACT(EPOCH from now()) as bigint)  * 1000";
                        }
                        for (Long dependingTableId : dependingTablesList) {
                            // Adds one tuple per table id; ids [5,8] give "(5,'…',…),(8,'…',…),"
                            // and the trailing comma is cut below.
                            insertDBSql += "(" + dependingTableId + ",'" + ChangeDataController.nodeID + "', " + currentTimeStr + "),";
                        }
                        if (insertDBSql.endsWith(",")) {
                            insertDBSql = insertDBSql.substring(0, insertDBSql.length() - 1);
                        }
                        SQLQueryAPI.executeUpdate(insertDBSql, syncDBObject.adminAdapter);

                        return true;
                    }
                }, null);
            }
        }
        if (isSyncLock) {
            log("sync lock is inserted " + getLogMsg(isSyncWithFlag) + ": " + syncDBObject.dbId);
        }
        return isSyncLock;
    }

    public static boolean removeFromSyncLockTable(SyncDBObject obj, boolean isSyncWithFlag) {
        // The list from getDependingTablesList(false) drives the SQL delete, and the one from
        // getDependingTablesList(true) drives the in-memory flag. A default customer scheduler
        // sync also counts as needing the sync lock.
        boolean isSyncLockRemoved = removeFromSyncLockTable(Long.valueOf(obj.dbId), obj.getDependingTablesList(false), obj.getDependingTablesList(true), obj.isMaterialize, obj.isSyncLockNeeded || obj.isDefaultCustomerSchedulerSync, isSyncWithFlag);

        // Wakes a request blocked in FallbackControllerLock.waitForSyncLock, but only for
        // materialize requests with tableType 3 while isWaitAllowedForQueryTableSync is off.
        if ((isSyncLockRemoved || !obj.isSyncLockNeeded) && !ChangeDataController.isWaitAllowedForQueryTableSync && obj.isMaterialize && obj.tableType == 3) {
            synchronized (obj) {
                obj.notify();
            }
        }
        return isSyncLockRemoved;
    }

    public static boolean removeFromSyncLockTable(Long dbId, List<Long> dependingTablesListForTableEntry, List<Long> dependingTablesListForMapEntry, boolean isMaterialize, boolean isSyncLockNeeded, boolean isSyncWithFlag) {
        // Without the flag, removal counts as done and no SQL runs.
        boolean isSyncLockRemoved = !isSyncWithFlag ? true : false;

        if (isSyncLockNeeded && isSyncWithFlag) {
            try {
                String removeDBSql = QueryUtil.getSQLString("DeleteFromSyncLockTable", new Object[][]{{"TABLE_IDS", dependingTablesListForTableEntry.toArray()}, {"NODE_ID", Long.valueOf(ChangeDataController.nodeID)}});
                SQLQueryAPI.executeUpdate(removeDBSql, new RptSlaveAdapter(ChangeDataController.adminCredential));

                isSyncLockRemoved = true;
            } catch (Exception ex) {
                log(ex.getMessage());
                ex.printStackTrace();
            }
        }
        if (isSyncLockRemoved) {
            log("sync lock is removed " + getLogMsg(isSyncWithFlag) + ": " + dbId);
        }
        // The in-memory removed flag is set only for materialize syncs, and only after a real
        // removal or when no sync lock was needed.
        if (isMaterialize && (isSyncLockRemoved || !isSyncLockNeeded)) {
            TableLock.updateSyncLockRemovedFlag(dbId, dependingTablesListForMapEntry);
        }
        return isSyncLockRemoved;
    }

    /**
     * Removes only what was inserted and not already removed, so repeated calls leave a single
     * delete.
     */
    public static boolean removeFromSyncLockTable(boolean isSyncLock, boolean isSyncLockRemoved, SyncDBObject obj, boolean isSyncWithFlag) {
        if (isSyncLockRemoved) {
            log("SyncLock is removed " + getLogMsg(isSyncWithFlag) + "already so skipped it in finally block for dbId " + obj.dbId);
        }

        if (isSyncLock && !isSyncLockRemoved) {
            isSyncLockRemoved = removeFromSyncLockTable(obj, isSyncWithFlag);
        }
        return isSyncLockRemoved;
    }

    public static String getLogMsg(boolean isSyncWithFlag) {
        String msg = "";
        if (!isSyncWithFlag) {
            msg = " (dummy) ";
        }
        return msg;
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
