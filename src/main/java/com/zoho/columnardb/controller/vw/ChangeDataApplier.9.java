package com.zoho.columnardb.controller.vw;

import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {

    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

    private SyncFlagType syncFlagType;
    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    private ReUseRptSlaveAdapter colStoreAdapter;
    private ColStoreTransAdapter colStoreTransAdapter;
    private long zuId;
    private long dbId;
    private int syncFlagBitPosition;
    private boolean isDMLForcedSync = false;


    /**
     * Empties the _temp staging table with the given statement, recreating it when it does not
     * exist. This does nothing unless the new sync mode is on for this user and database.
     */
    private void doTruncateTempTableAndCreateTempTableIfNotExists(String tableName, String deleteQuery)
            throws Exception {
    	if(SyncUtil.isNewSyncModeEnabled(zuId, dbId)) {
            try {
                SQLQueryAPI.executeUpdate(deleteQuery, colStoreAdapter);
            } catch (ZDBSQLException e) {
                Throwable throwable = e.getCause();
                if (throwable == null || !(throwable instanceof SQLException)) {
                    throw e;
                }
                SQLException sqlEx = (SQLException) throwable;
                // Only a missing-table error is tolerated: SQL state 42500 or 42P01 together with
                // a message containing "does not exist". Every other failure is rethrown.
                if (sqlEx.getSQLState() == null
                        || !sqlEx.getSQLState().equals("42500") && !sqlEx.getSQLState().equals("42P01")
                        || sqlEx.getMessage() == null || !sqlEx.getMessage().contains("does not exist")) {
                    throw e;
                }
                // The temp table is missing: create it from the _insert staging table's columns
                String queryName = ChangeDataController.isVectorwiseEngine ? "DummySelectWithLimit_VW" : "DummySelectWithLimit";
                String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName + "_insert"}});
                String createTableString = SyncMetaDataCreator.createColStoreDBSyncTempTable(tableName + "_temp", query,
                        colStoreAdapter, null, ChangeDataController.isCitextEnabled(dbId, rowStoreUserAdapter));
                SQLQueryAPI.executeUpdate(createTableString, colStoreAdapter);
            }
    	}
    }

    /**
     * Replaces the whole base table with the contents of tableNameToLoad after a truncate.
     * Vectorwise uses a combine statement; other engines run a delete or truncate followed by
     * insert-select inside one transaction, so readers never see the table empty.
     */
    public void mergeChangesIfTruncateAdded(String tableName, String tableNameToLoad, boolean isTruncateAdded) throws Exception {
        if (isTruncateAdded) {
            if (ChangeDataController.isVectorwiseEngine) {
                String combineQuery = QueryUtil.getSQLString("ZDBQTCombine", new Object[][]{{"TABLENAME", tableName}, {"TEMPTABLENAME", tableNameToLoad}});
                useCombineForSync(tableName, false, combineQuery);
            } else {
                ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                    @Override
                    public Object execute(Object callBackData) throws Exception {
                        String deleteQuery = QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName.toLowerCase()}});
                        String insertQuery = QueryUtil.getSQLString("InsertIntoSelectTable", new Object[][]{{"TABLENAME", tableName.toLowerCase()}, {"TEMPTABLENAME", tableNameToLoad.toLowerCase()}});
                        // When truncate is enabled, TRUNCATE replaces the row-by-row delete; the
                        // insert that follows is unchanged.
                        if (ChangeDataController.isTruncateAdd) {
                            deleteQuery = QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase()}});
                        }
                        SQLQueryAPI.executeUpdate(deleteQuery, colStoreTransAdapter);
                        SQLQueryAPI.executeUpdate(insertQuery, colStoreTransAdapter);
                        return null;
                    }
                }, null);
            }
        }
    }

    /**
     * Marks the changed row-store rows, copies them into the columnar staging tables, and returns
     * the arguments needed to apply them to the base table.
     */
    private Object[] syncExisting(String tableName, long lastSyncTime, int lastSyncFlag, long tableId, Long dbSyncStartTime, int tableMode) throws Exception {
        Timestamp t1 = new Timestamp(lastSyncTime);
        Timestamp t2 = new Timestamp(System.currentTimeMillis());
        // Whole seconds between the last sync and now, used only for logging; abs keeps it
        // positive if lastSyncTime lies in the future.
        long timediff = Math.abs((t1.getTime() / 1000) - (t2.getTime() / 1000));

        // Moves the lower bound back by transTime seconds so that rows committed by transactions
        // still open at the last sync are picked up again.
        Timestamp lastSyncMinusTrasactionTime = new Timestamp(t1.getTime() - (ChangeDataController.transTime * 1000));

        // The per-table flag alternates between 1 and 2: a last flag of 1 gives 2, and 2 gives 1.
        // A last flag of 0 also gives 1.
        int newSyncFlag = ((lastSyncFlag % 2) + 1);
        String syncStartTime = (dbSyncStartTime == null) ? getCurrentTime() : dbSyncStartTime.toString();
        LOGGER.log(Level.INFO, "Sync TableName: {0} Last Sync Time : {1} Number of Secs since last sync : {2}  Sync Minus Trans Time : {3} Sync Start Time {4}", new Object[]{tableName, lastSyncTime, timediff, lastSyncMinusTrasactionTime, syncStartTime});

        // Each table owns a 2-bit field in the sync flag word; position p starts at bit 2*(p-1).
        // For p=3, controllerBit is 4^2 = 16.
        int controllerBit = (int) (Math.pow(4, (syncFlagBitPosition - 1)));
        // Mask covering both bits of this table's field, e.g. 16*3 = 48 (binary 110000) for
        // position 3.
        int bitOprWhere = controllerBit * 3;
        // 1073741823 is 2^30 - 1, so subtracting the mask gives a 30-bit word with only this
        // table's two bits cleared; positions above 15 would fall outside it.
        int controllerBitReset = 1073741823 - bitOprWhere;
        // Places the new flag value (1 or 2) into this table's field, e.g. 16*2 = 32 for position
        // 3 with flag 2.
        int controllerBitSet = controllerBit * newSyncFlag;

        syncFlagType.setAllFields(tableName, controllerBit, controllerBitSet, controllerBitReset, bitOprWhere, lastSyncFlag, t1, lastSyncMinusTrasactionTime);

        // Stale CDC rows are deleted before the current changes are marked, so marking only sees
        // rows for this sync run.
        syncFlagType.deleteCDCRowsForExistSync(rowStoreUserAdapter);
        syncFlagType.markRowsForExistSync(rowStoreUserAdapter);


        long deleteCount = 0l;
        long insertCount = 0l;
        // Staging tables are emptied first so the counts returned by loadStagingTable reflect only
        // this run.
        clearRowsInColStoreStagingTables(tableName, tableMode);

        long resultArray[] = loadStagingTable(tableId, tableName, tableMode);
        deleteCount = resultArray[0];
        insertCount = resultArray[1];
        long totalCount = deleteCount + insertCount;

        if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            // The third value is deleteCount minus insertCount, which is negative when more rows
            // were inserted than removed.
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setRecordUpdateCount(deleteCount, insertCount, deleteCount - insertCount);
        }
        // Positional result consumed by updateColDBBaseTable; indexes 0 to 10 must stay in this
        // order and with these types.
        return new Object[]{tableName, tableId, totalCount, insertCount, lastSyncFlag, newSyncFlag, lastSyncMinusTrasactionTime, syncStartTime, bitOprWhere, controllerBitReset, controllerBitSet};
    }


    private long[] loadStagingTable(long tableId, String tableName, int tableMode) throws Exception {
        if (SyncUtil.isNewSyncModeEnabled(zuId, dbId) && ChangeDataController.isNewSyncModelAllowed(tableMode)) {
            return loadStagingTableByNewModel(tableId,tableName);
        } else {
            return loadStagingTableByOldModel(tableId,tableName);
        }
    }

    /**
     * New model: changed rows are first copied into _temp, then split from there into _delete and
     * _insert. When _temp receives no rows, both counts stay 0.
     */
    private long[] loadStagingTableByNewModel(long tableId, String tableName) throws Exception {
        long deleteCount = 0l;
        long insertCount = 0l;
        long tempCount = 0l;
        long resultCountArray[] = new long[]{deleteCount, insertCount};
    	String tempQueryStr = syncFlagType.getRowsToTempTableQueryString();
        String idQueryStr = syncFlagType.getDeleteRowsIdQueryString();

        tempCount = populateRowsToColumnarTables(tableId, tableName + "_temp", tempQueryStr, idQueryStr);
        LOGGER.log(Level.INFO, "Temp Rows Query : {0} \n Temp idQueryStr: {1} \n No of rows moved to temp table : {2}", new Object[]{tempQueryStr, idQueryStr, tempCount});
        if (tempCount != 0) {
            long startTime = System.currentTimeMillis();
        	deleteCount = SQLQueryAPI.executeUpdate( QueryUtil.getSQLString("ZDBInsertIntoStagingDeleteFromTempTable", new Object[][] { {"TABLENAME",tableName }}),  colStoreAdapter);
        	long endTime = System.currentTimeMillis();
        	long diff = endTime-startTime;
        	
        	startTime = System.currentTimeMillis();
        	String queryName = ChangeDataController.isVectorwiseEngine ? "DummySelectWithLimit_VW" : "DummySelectWithLimit"; 
        	String query = QueryUtil.getSQLString(queryName, new Object[][] {{ "TABLENAME", tableName }});
        	String columnNames = SyncMetaDataCreator.getColumnNames(query, colStoreAdapter);
        	query = QueryUtil.getSQLString("ZDBInsertIntoStagingInsertFromTempTable", new Object[][] { {"TABLENAME",  tableName }, {"COLNAMES", columnNames}});
        	insertCount = SQLQueryAPI.executeUpdate( query,  colStoreAdapter );
        	endTime = System.currentTimeMillis();
        	long diff2 = endTime-startTime;
        	
            resultCountArray[0] = deleteCount;
            resultCountArray[1] = insertCount;
            
            LOGGER.log(Level.INFO, "Time taken to populate : _delete table {0}, _insert table {1} \n No of rows moved : _delete table {2}, _insert table {3}", new Object[]{diff, diff2, deleteCount, insertCount});
        } else {
            LOGGER.log(Level.INFO, "no changes to sync");
        }

        return resultCountArray;
    }

    private long[] loadStagingTableByOldModel(long tableId, String tableName) throws Exception {
        long deleteCount = 0l;
        long insertCount = 0l;
        long resultCountArray[] = new long[]{deleteCount, insertCount};
        String delQueryStr = syncFlagType.getDeleteRowsIdQueryString();
        log("delQueryStr:" + delQueryStr);
        log("check for delete changes");
        // The same query serves as both the row query and the id query, because only ids are
        // needed for deletions.
        deleteCount = populateRowsToColumnarTables(tableId, tableName + "_delete", delQueryStr, delQueryStr);
        resultCountArray[0] = deleteCount;
        log("no of rows moved to delte table:" + deleteCount);
        // Inserts are looked for only when some delete rows were found. An update therefore
        // appears as a delete plus an insert, and a pure insert would have to produce a delete row
        // too in order to be loaded.
        if (deleteCount != 0) {
            String insertQueryStr = syncFlagType.getRowsToInsertQueryString();
            log("insertQueryStr:" + insertQueryStr);
            String idQueryStr = syncFlagType.getInsertRowsIdQueryString();
            log("idQueryStr:" + idQueryStr);
            log("check for insert/update changes");
            insertCount = populateRowsToColumnarTables(tableId, tableName + "_insert", insertQueryStr, idQueryStr);
            log("no of rows moved to insert table:" + insertCount);
            resultCountArray[1] = insertCount;
        } else {
            log("No changes");
        }

        return resultCountArray;
    }


    /**
     * Applies the staged changes to the columnar base table, then resets the old row marks and
     * records the sync status. When executeInSameTransaction is true nothing is executed here: the
     * three statements are returned for the caller to run, and the in-memory, delay and Redis
     * updates are skipped.
     */
    private String[] updateColDBBaseTable(Object[] combineArgs, boolean executeInSameTransaction) throws Exception {
        String[] updateQueries = new String[3];
        String tableName = (String) combineArgs[0];
        String tableId = (long) combineArgs[1] + "";

        long totalCount = (long) combineArgs[2];
        long insertCount = (long) combineArgs[3];
        int lastSyncFlag = (int) combineArgs[4];
        int newSyncFlag = (int) combineArgs[5];
        Timestamp lastSyncMinusTrasactionTime = (Timestamp) combineArgs[6];
        String syncStartTime = (String) combineArgs[7];
        int bitOprWhere = (int) combineArgs[8];
        int controllerBitReset = (int) combineArgs[9];
        int controllerBitSet = (int) combineArgs[10];

        // A combine is used only on Vectorwise and only when the change count exceeds
        // combineSwitchCount; smaller batches fall through to the DML path.
        if (totalCount > ChangeDataController.combineSwitchCount && ChangeDataController.isVectorwiseEngine) {
            String combineQuery = SQLQueryAPI.getSQLString("ZDBVWCombine", new Object[][]{{"TABLENAME", tableName}});
            // When enabled, insert rows are removed before the combine and the combine switches to
            // the ZDBVWCombineNew statement.
            if(insertCount > 0 && SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId)) {
            	updateInsertDeleteTableForCombine(tableName);
            	combineQuery = SQLQueryAPI.getSQLString("ZDBVWCombineNew", new Object[][]{{"TABLENAME", tableName}});
            }
            if (executeInSameTransaction) {
                updateQueries[0] = combineQuery;
            } else {
                useCombineForSync(tableName, executeInSameTransaction, combineQuery);
            }
        } else {
        	if(ChangeDataController.isPostgresEngine && executeInSameTransaction) {
        		Object[][] data = {{"TABLENAME", tableName},{"PKCOLNAME", "__ZDBID"}};
        		StringBuffer buffer = new StringBuffer("");
        		// Statements are joined with "##" into one string, so the caller is expected to
        		// split on that separator. The order is delete, delete-alone, then optional
        		// delete-insert, then insert.
        		buffer.append(SQLQueryAPI.getSQLString("ZDBVWSyncDelete", data).trim()).append("##");
        		buffer.append(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteAlone", data).trim());
        		if(insertCount > 0) {
        			if(SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId)) {
        				buffer.append("##").append(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim());
        			}
        			buffer.append("##").append(SQLQueryAPI.getSQLString("ZDBVWSyncInsert", data).trim());
        		}
        		updateQueries[0] = buffer.toString();
        	} else {
        		useDMLForSync(tableName, insertCount, executeInSameTransaction);
        	}
        }
        String restOldMarkQueryStr = syncFlagType.getResetOldMarkedRowsQueryString();
        String updateTime = getCurrentTime();
        String syncUpdateQry = QueryUtil.getSQLString("UpdateColTableSyncStatus",
                new Object[][]{
                        {"START_TIME", syncStartTime},
                        {"END_TIME", updateTime},
                        {"LAST_SYNC_FLAG", newSyncFlag},
                        {"TABLEID", tableId},
                        {"INSTANCEID", ChangeDataController.instanceID}
                });
        if (executeInSameTransaction) {
            updateQueries[1] = restOldMarkQueryStr;
            updateQueries[2] = syncUpdateQry;
        } else {
            // The reset query may be null or empty, in which case no reset is run.
            if (restOldMarkQueryStr != null && !restOldMarkQueryStr.isEmpty()) {
                long resetMarkedCount = SQLQueryAPI.executeUpdate(restOldMarkQueryStr, rowStoreUserAdapter);
                log("resetMarkedCount:" + resetMarkedCount);
            }
            SQLQueryAPI.executeUpdate(syncUpdateQry, getSyncMetaAdapter());
            // Both tableId and syncStartTime must parse as numbers here. syncStartTime comes from
            // getCurrentTime or from dbSyncStartTime.toString().
            ChangeDataController.putintoFIFOMap(Long.parseLong(tableId),Long.parseLong(syncStartTime));
            SyncDelayChecker.putintoSyncedMap(zuId, dbId, Long.parseLong(tableId), Long.parseLong(syncStartTime), isDMLForcedSync);
            RedisQueryAPI.updateTableSyncDataToRedis((long)combineArgs[1], false, new String[]{syncStartTime, newSyncFlag+""});
        }
        return updateQueries;
    }

    private void clearRowsInColStoreStagingTables(String tableName, int tableMode) throws Exception {
        // Postgres with scripts enabled empties the tables through a shell script, which receives
        // the database credentials as arguments.
        if (ChangeDataController.useScriptsForCStoreSync && ChangeDataController.isPostgresEngine) {
            ScriptUtil.executeCommandTask("/bin/sh /home/sas/postgres/cstorescripts/emptytbl.sh " + tableName + " " + ChangeDataController.colDBDatabase+" "+ChangeDataController.gridSystemUserName+" "+ChangeDataController.gridSystemPassword);
        } else if (ChangeDataController.isVectorwiseEngine) {
            // On Vectorwise the staging tables are cleared in a separate new transaction, so the
            // clearing does not depend on the caller's transaction.
            ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
                @Override
                public Object execute(Object callBackData) throws Exception {
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_insert"}}), colStoreAdapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_delete"}}), colStoreAdapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_delete_alone"}}), colStoreAdapter);
                    doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_temp"}}));
                    return null;
                }
            }, null);
        } else {
            LOGGER.log(Level.FINE, "deleting vw staging table");
            if (ChangeDataController.isTruncateAdd) {
                log("truncating staging tables");
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_insert"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_delete"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_delete_alone"}}), colStoreAdapter);
                doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_temp"}}));
            } else {
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_delete"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_insert"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_delete_alone"}}), colStoreAdapter);
                doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_temp"}}));
            }
        }

    }


    /**
     * Works out the row-store fetch size. By default it reads the third column of this table's
     * load properties. With the new lookup disabled, it uses a per-user entry such as
     * "#<zuId>:5000#" in a system property. Any error, or no match, falls back to
     * zdb.sync.rowstore.fetchsize, which defaults to 100000.
     */
    public int getRowStoreFetchSize(long tableId) {
        try {
        	if(Boolean.parseBoolean(System.getProperty("zdb.sync.row.size.fetch.new", "true"))) {
                String sql = QueryUtil.getSQLString("GetLoadPropForTable", new Object[][]{{"TABLE_ID", tableId}});
                Object arr[] = SQLQueryAPI.getFirstResultAsArray(sql, colStoreAdapter);
                if(arr != null && arr[2] != null) {
                	// Assumes the column value is an Integer; any other type throws, is logged,
                	// and the default is used.
                	return (int) arr[2];
                }
            }else {
                String userWiseFileSize = System.getProperty("zdb.sync.rowstore.fetchsize.byuser","");
            	String array[] = userWiseFileSize.split("#"+zuId+":");
            	// Exactly two parts means the user appears once in the list; a missing or repeated
            	// entry falls through to the default.
            	if(array!= null && array.length ==2 ) {
	            	 return Integer.parseInt(array[1].split("#")[0]);
            	}
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting fetch size", e);
        }
        return Integer.getInteger("zdb.sync.rowstore.fetchsize", 100000);
    }

    private long loaderUpdate(String tableName, String queryStr) throws Exception {
        String idQueryStr = queryStr;
        // Table id -1 is passed when no table id applies, and the same query is used for both rows
        // and ids.
        return loaderUpdate(-1l, tableName, queryStr, idQueryStr);
    }


}
