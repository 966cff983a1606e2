/*
 * Removes the storage and sync metadata left behind by deleted flat tables, query tables and
 * databases, trims change-data-capture (CDC) tables, and runs disk cleanup scripts. The deletion
 * entry points collect ids from the customer database and the sync metadata. Each flat table then
 * goes through cleanupTables and each query table through cleanupQueryTables; both delete the sync
 * row, evict SyncMetaDataCache and drop the objects in the columnar store. Most paths depend on
 * the static flags in ChangeDataController (on-premise build, Vectorwise engine, instance ID) and
 * on the grid role from DataGridInstanceFetchUtil, so several paths do nothing on a build or grid
 * where those checks fail.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.SyncMetaDataCreator;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUpUtil {
  private static final Logger LOGGER = Logger.getLogger(CleanUpUtil.class.getName());
  /**
   * System property read by cleanupUnusedTableFilesInVectorwise; when it is unset, the default
   * below turns disk cleanup on.
   */
  private static String cleanupPropKey = "coldb.disk.cleanup";  
  private static String defaultPropValue = "true";

/**
 * Removes a query table: first its sync row for this instance and its cache entry, then the T_<id>
 * object in the columnar store. The object may be a view or a table, so both drops are tried and a
 * failure of either is only logged; a failure in the sync delete, before them, propagates to the
 * caller.
 */
public static void cleanupQueryTables(long qryTableId) throws Exception { //No i18n
        String qry = QueryUtil.getSQLString("DeleteFromQueryTableSyncTable",
                new Object[][]{{"TABLEID", qryTableId},{"INSTANCEID", ChangeDataController.instanceID}}); //No i18n
        SQLQueryAPI.executeUpdate(qry, ChangeDataController.getSyncMetaAdapter());
        SyncMetaDataCache.getInstance().removeCacheMeta(qryTableId);
        String tableName = "T_"+qryTableId; //No i18n
        String dropQry =  QueryUtil.getSQLString("DropView", new Object[][]{{"TABLENAME", tableName}}); //No i18n
        try {
	        // The drop runs through a new adapter on the columnar server credentials, not through
	        // the sync meta adapter.
	        SQLQueryAPI.executeUpdate(dropQry, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
        } catch(Exception e) {
        	log("It is not a view in cleanupQueryTables");
        }
        try{
        	// The drop statement depends on the engine: a plain table drop on Vectorwise, a
        	// foreign table drop otherwise.
        	String queryName = ChangeDataController.isVectorwiseEngine ? "DropTable" : "DropForeignTable"; //No i18n
	        dropQry =  QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName}}); //No i18n
	        SQLQueryAPI.executeUpdate(dropQry, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
        }catch(Exception e) {
        	log("It is not a table in cleanupQueryTables");
        }
        LOGGER.log(Level.INFO, "Cleanup :: dropped query table :: {0}", tableName); //NO i18N
    }
  
  /**
   * Removes a flat table in a fixed order: the CDC tracking entries (read-write grid only, via the
   * admin credential), the sync row for this instance, the cache entry, the columnar T_<id> tables
   * through clearVWTables, and finally the triggers and CDC table in the customer database via
   * userAdapter. Any failure propagates and stops the steps after it.
   */
  public static void cleanupTables(long tableId, Adapter userAdapter) throws Exception { //No i18n
      String qry = ""; //No i18n
      if(DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
          qry = QueryUtil.getSQLString("DeleteCDCTrackingEntries",
                  new Object[][]{{"TABLEID", tableId}}, false); //No i18n
          SQLQueryAPI.executeUpdate(qry, new RptSlaveAdapter(ChangeDataController.adminCredential));
      }
      qry = QueryUtil.getSQLString("DeleteFromSyncTable", new Object[][]{{"TABLEID", tableId}, {"INSTANCEID", ChangeDataController.instanceID}});  //No i18n
      SQLQueryAPI.executeUpdate(qry, ChangeDataController.getSyncMetaAdapter());
      SyncMetaDataCache.getInstance().removeCacheMeta(tableId);
      String tableName = "T_"+tableId; //No i18n
      SyncMetaDataCreator.clearVWTables(tableName, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
      dropCDCTable(tableName, userAdapter);
      LOGGER.log(Level.INFO, "Cleanup :: dropped table and its staging tables :: {0}", tableName); //NO i18N
  }

/**
 * This method deletes all tableIds corresponds to an dbId
 * @param dbId
 * @param userAdapter
 * @param coldbSyncMetaAdapter
 * @throws Exception
 */
public static void cleanupDB(long dbId, Adapter userAdapter, Adapter coldbSyncMetaAdapter) throws Exception {
	// Only on-premise builds are cleaned; on other builds the call returns without touching
	// anything.
	if(ChangeDataController.isOnPremiseBuild) {
		String qry = QueryUtil.getSQLString("DeleteFromDBSyncTable", new Object[][]{{"DBID", dbId}, {"INSTANCEID", ChangeDataController.instanceID}}); //No i18n
		SQLQueryAPI.executeUpdate(qry, coldbSyncMetaAdapter);
		qry = QueryUtil.getSQLString("GetColDBSyncedTableID", new Object[][]{{"DBID", dbId}, {"INSTANCEID", ChangeDataController.instanceID}}); //No i18n
	    // Column 1 of each row is cast to long, so the list must hold Long values; each id goes
	    // through cleanupTables with the user adapter, and the first failure aborts the remaining
	    // ids.
	    List tableList = SQLQueryAPI.getAsList(qry, 1, coldbSyncMetaAdapter);
	    if(tableList !=null) {
            for (int i =0; i< tableList.size(); i++) {
                cleanupTables((long)tableList.get(i), userAdapter);
            }
        }
	    // Query tables of the same database are handled after the flat tables, again stopping at
	    // the first failure.
	    qry = QueryUtil.getSQLString("GetColDBSyncedQueryTableID", new Object[][]{{"DBID", dbId}, {"INSTANCEID", ChangeDataController.instanceID}}); //No i18n
	    tableList = SQLQueryAPI.getAsList(qry, 1, coldbSyncMetaAdapter);
	    if(tableList !=null) {
            for (int i =0; i< tableList.size(); i++) {
                cleanupQueryTables((long)tableList.get(i));
            }
        }
	}
}

/**
 * Looks up the deleted databases of zsoId in the customer database and cleans each one through
 * cleanupDB, passing customerAdapter as the user adapter. Exceptions from any step are caught
 * here, so the call returns normally and any databases after the failing one are skipped.
 */
public static void cleanupDeletedDBs(long zsoId,  Adapter coldbSyncMetaAdapter, Adapter customerAdapter) throws Exception { //No i18n
	try {
		if(ChangeDataController.isOnPremiseBuild) {
			String delDBQry = QueryUtil.getSQLString("GetAllDeletedDBs",new Object[][] {{"ZSOID",zsoId}}); //No i18n
			List<Object> dbList = SQLQueryAPI.getAsList(delDBQry,1 ,customerAdapter);
			if(dbList != null && !dbList.isEmpty()) {
				for(Object db: dbList) {
					// Parsing through toString accepts any numeric type the query returns, unlike
					// the direct casts used elsewhere in this class.
					long dbID = Long.parseLong(db.toString());
					cleanupDB(dbID, customerAdapter, coldbSyncMetaAdapter);
				}
			}
		}
	}catch(Exception e) {
	}
}

/**
 * Each element is unboxed with a cast to long, so every entry must be a Long; an exception from
 * one database stops the loop.
 */
public static void cleanupDeletedTables(List<Object> dbList, Adapter userAdapter) throws Exception {
    for(Object db: dbList) {
        long dbID = (long) db;
        cleanupDeletedTablesAlone(dbID, userAdapter);
    }
}

/**
 * Splits the deleted ids of dbId into flat tables and query tables, keeps only those that still
 * have sync metadata for this instance, and cleans each one. Per-table failures are logged and the
 * loop moves on; nothing happens when the lookup returns null or no rows.
 */
public static void cleanupDeletedTablesAlone(long dbId, Adapter userAdapter) throws Exception {
    log("Starting deleted tables cleanup for active database :: "+dbId);
    List<Long> deletedTableList = null;
    List<Long> deletedQueryTableList = null;
    String qry = QueryUtil.getSQLString("GetDeletedTablesID", new Object[][]{{"DBID", dbId}}); //No i18n
    List<Object[]> delObjList = SQLQueryAPI.getAsListOfArray(qry, userAdapter);

    if(delObjList != null && !delObjList.isEmpty()) {
        deletedTableList = new ArrayList<>();
        deletedQueryTableList = new ArrayList<>();
    for (int i = 0; i < delObjList.size(); i++) {
        try {
            // Column 1 is a type flag where 0 marks a flat table and any other value a query
            // table, and column 0 holds the id: a row {42L, 0} goes to deletedTableList, a row
            // {43L, 1} to deletedQueryTableList.
            if (((int) delObjList.get(i)[1]) == 0) {
                deletedTableList.add((Long) delObjList.get(i)[0]);
            } else {
                deletedQueryTableList.add((Long) delObjList.get(i)[0]);
            }
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE,"Exception while cleaning up deleted flat tables",e);
        }
    }
    try {
        if (!deletedTableList.isEmpty()) {
            //check if they are present in the sync metadata
            List<Object[]> listArr = SQLQueryAPI.getAsListOfArray(QueryUtil.getSQLString("GetDeletedTablesList",
                    new Object[][]{{"TABLEIDS", deletedTableList}, {"INSTANCEID", ChangeDataController.instanceID}}),
                    ChangeDataController.getSyncMetaAdapter());
            // Only ids with a sync row for this instance come back, so tables never synced here
            // are left alone.
            if (listArr != null && !listArr.isEmpty()) {
                for (Object[] tableID : listArr) {
                    try {
                        cleanupTables((Long) tableID[0], userAdapter);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while cleaning up deleted flat tables", e);
                    }
                }
            }
        }
        if (!deletedQueryTableList.isEmpty()) {
            //check if they are present in the sync metadata
            List<Object[]> listArr = SQLQueryAPI.getAsListOfArray(QueryUtil.getSQLString("GetDeletedQueryTablesList",
                    new Object[][]{{"TABLEIDS", deletedQueryTableList}, {"INSTANCEID", ChangeDataController.instanceID}}),
                    ChangeDataController.getSyncMetaAdapter());
            if (listArr != null && !listArr.isEmpty()) {
                for (Object[] tableID : listArr) {
                    try {
                        cleanupQueryTables((Long) tableID[0]);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while cleaning up deleted query tables", e);
                    }
                }
            }
        }
    } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while processing cleanupDeletedTablesAlone", e);
    }
    }
}

/**
     * Drops the insert, delete and update triggers of the table and then its CDC table
     * @param tableName
     * @param userAdapter
     */
    public static void dropCDCTable(String tableName, Adapter userAdapter) throws Exception {
        // Runs only on a read-write grid of an on-premise build; otherwise nothing is dropped.
        if (DataGridInstanceFetchUtil.isReadWriteDataGrid() && ChangeDataController.isOnPremiseBuild ) { //No i18n
        // When the property is true the plain template names are used, otherwise the "New"
        // variants; the property defaults to false.
        String suffixString = Boolean.parseBoolean(System.getProperty("zdb.use.drop.trigger.if.exists","false")) ? "" : "New"; //NO i18n
            String dropqry = QueryUtil.getSQLString("ZDBDropTriggerAftIns"+suffixString, new Object[][]{{"TABLENAME",tableName}}, true); //No i18n
            // A failed trigger drop is ignored, so a missing trigger does not stop the sequence.
            try {
                SQLQueryAPI.executeUpdate(dropqry, userAdapter);
            }catch (Exception e){
            }
            log("insert trigger drop query : {0}"+dropqry); //No i18n
            Thread.sleep(100);
            dropqry = QueryUtil.getSQLString("ZDBDropTriggerAftDelete"+suffixString, new Object[][]{{"TABLENAME",tableName}}, true);//No i18n
            try{
                SQLQueryAPI.executeUpdate(dropqry, userAdapter);
            }catch (Exception e){
            }
            log("delete trigger drop query : {0}"+dropqry); //No i18n
            Thread.sleep(100);
            dropqry = QueryUtil.getSQLString("ZDBDropTriggerAftUpdate"+suffixString, new Object[][]{{"TABLENAME",tableName}}, true);//No i18n
            try {
                SQLQueryAPI.executeUpdate(dropqry, userAdapter);
            }catch (Exception e){
            }
            log("update trigger drop query : {0}"+dropqry); //No i18n
            Thread.sleep(100);
            dropqry = QueryUtil.getSQLString("ZDBDropCDCTable", new Object[][]{{"TABLENAME",tableName}}, true);//No i18n
            // Unlike the trigger drops, a failure here propagates to the caller.
            SQLQueryAPI.executeUpdate(dropqry, userAdapter);
            log("CDC Table drop query : {0}"+dropqry); //No i18n
            Thread.sleep(100);
        }
    }
/**
 * For each database, trims the CDC table of every synced table that is still active, and fully
 * cleans synced tables that are no longer active in the customer database. Progress lines are
 * logged and also appended to the returned text. Work is done only on on-premise builds and only
 * on a read-write grid, so the result can be empty.
 */
public static String doCDCTableCleanup(List<Object> dbList, Adapter coldbSyncMetaAdapter, Adapter customerDBAdapter) throws Exception {
    List<Object> tableIDList = null;
    long dbID =0;
    String temp ="";
    StringBuffer resultBuffer = new StringBuffer();
    if(ChangeDataController.isOnPremiseBuild) {
        for (Object db : dbList) {
            dbID = (long) db;
            if(DataGridInstanceFetchUtil.isReadWriteDataGrid()){
                temp = "CleanUp - DBID"+dbID+"\n";
                LOGGER.log(Level.INFO, temp);
                resultBuffer.append(temp);
                String tableIdQry = QueryUtil.getSQLString("GetTableIDForCDCCleanup",
                        new Object[][]{{"DBID",dbID}});
                log("table id qry :"+tableIdQry);
                // Synced ids come from the sync metadata and active ids from the customer
                // database; whether an id is in the active list decides between trimming and full
                // cleanup.
                tableIDList =  SQLQueryAPI.getAsList(tableIdQry, 1, coldbSyncMetaAdapter);

                String currentTablesQry = QueryUtil.getSQLString("GetActiveTablesID", new Object[][]{{"DBID",dbID}});
                List<Object> availableObjList = SQLQueryAPI.getAsList(currentTablesQry,1,customerDBAdapter);

                // A null id list means the database has no synced tables, so it is skipped.
                if (tableIDList == null) {
                    continue;
                }
                for(Object tableID: tableIDList){
                    try {
                        temp = "CleanUp - tableID"+tableID+"\n";
                        log(temp);
                        resultBuffer.append(temp);
                        // contains relies on equals, so an id only matches when both lists hold
                        // the same boxed type and value.
                        if (availableObjList != null && availableObjList.contains(tableID)) {
                            String cdcTableName = "T_" + tableID.toString() + "_dml_cdc";

                            String minLastSyncQry = QueryUtil.getSQLString("GetMINTimeForCDCCleanup",
                                    new Object[][]{{"TABLEID", tableID}, {"INSTANCEID", ChangeDataController.instanceID}});
                            Object minLastSyncTime = SQLQueryAPI.getFirstValue(minLastSyncQry, coldbSyncMetaAdapter);
                            // With no recorded sync time for this table on this instance, nothing
                            // is trimmed.
                            if (minLastSyncTime != null) {
                                // The cutoff is the earliest last sync time moved back by
                                // transTime seconds: a minimum of 100,000 ms with transTime 30
                                // gives a cutoff of 70,000 ms.
                                Timestamp minTimestamp = new Timestamp(Long.parseLong("" + minLastSyncTime));
                                Timestamp cleanUpTimestamp = new Timestamp(minTimestamp.getTime() - ChangeDataController.transTime * 1000);
                                temp = "clean up time new = " + cleanUpTimestamp.toString() + "\n";
                                log(temp);

                                String delCDCTableEntries = QueryUtil.getSQLString("DeleteFromCDCTable",
                                        new Object[][]{{"TABLENAME", cdcTableName}, {"MODTIME", cleanUpTimestamp.toString()}});
                                int count = SQLQueryAPI.executeUpdate(delCDCTableEntries, customerDBAdapter);
                                temp = "Cleanup count " + count + " for table " + cdcTableName + "\n";
                                log(temp);
                                resultBuffer.append(temp);
                            }
                        }else{
                            try{
                                // A table missing from the active list is treated as deleted and
                                // cleaned completely; a failure there is logged and the message
                                // below is still added.
                                cleanupTables(Long.parseLong(tableID.toString()),customerDBAdapter);
                            }catch (Exception e){
                                log(e);
                            }
                            temp = "Table ID : " +tableID+" is already deleted by user hence no clean up " +
                                    "done";
                            log(temp);
                            resultBuffer.append(temp);
                        }
                    }catch (Exception e){
                        temp = "Exception caught for CDC cleanup: tableId="+tableID.toString();
                        log(temp);
                        log(e);
                        resultBuffer.append(temp);
                    }
                }
            }

        }
    }
      return resultBuffer.toString();
}

/**
 * Admin tool entry point: a dbId of 0 means every active database of zsoId, any other value only
 * that database. Exceptions are logged and an empty string is returned, which is also the result
 * on builds that are not on-premise.
 */
public static String doCDCTableCleanup(long dbId,long zuId, long zsoId){
    DBServerIpCred customerDBCred = null;
    RptSlaveAdapter customerDBAdapter = null;
    String resultString = "";
    try {
        if (ChangeDataController.isOnPremiseBuild) {

            // The customer database adapter is built from the zsoId credentials and serves both
            // the database id lookup and the trimming.
            customerDBCred = RowStoreUtil.getUserCredentials(zsoId);
            customerDBAdapter = new RptSlaveAdapter(customerDBCred);
            List<Object> dbList = null;
            if (dbId != 0) {
                dbList = new ArrayList<>();
                dbList.add(dbId);
            } else {
                String customerDBQry = QueryUtil.getSQLString("GetActiveDBIDsForZUID", new Object[][]{{"ZSOID", zsoId}});
                dbList = SQLQueryAPI.getAsList(customerDBQry, 1, customerDBAdapter);
            }
            resultString = doCDCTableCleanup(dbList, ChangeDataController.getSyncMetaAdapter(), customerDBAdapter);
        }
    }catch (Exception e){
        log("Exception caught while doing CDC Table Cleanup via Admin Tool");
        log(e);
    }
    return resultString;
}

    /**
     * Runs the OS disk cleanup script only when the property is true (its default) and the engine
     * is Vectorwise; every other case, and any exception, yields false.
     */
    private static boolean cleanupUnusedTableFilesInVectorwise() {
        boolean isDiskCleanupNeeded = Boolean.parseBoolean(System.getProperty(cleanupPropKey,defaultPropValue));
        if (isDiskCleanupNeeded && ChangeDataController.isVectorwiseEngine){
            try {
                boolean status = ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getCleanUpDiskCommand());
                LOGGER.log(Level.INFO, "Unused Tables Files Cleanup Status :: {0} ", status);
                return status;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while deleting unused files", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the OS script that clears synced files; an exception is logged and reported as false.
     */
    private static boolean cleanupSyncDirectory() {
        try {
            boolean status = ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getSyncedFilesCleanerCommand());
            LOGGER.log(Level.INFO, "Sync Directory Cleanup Status :: {0} ", status);
            return status;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while clearing sync directory", e);
            return false;
        }
    }

    /**
     * Both cleanups always run, the second even when the first fails, and their statuses are
     * joined with <br> separators, for example "Unused files cleanup --> false<br>Sync directory
     * cleanup --> true<br>".
     */
    public static String cleanupAll() {
      boolean status = cleanupUnusedTableFilesInVectorwise();
      boolean status1 = cleanupSyncDirectory();

      String cleanupStatus = "Unused files cleanup --> "+ status+"<br>Sync directory cleanup --> "+ status1+"<br>";
        LOGGER.log(Level.INFO, "Cleanup Disk All Status :: {0}", cleanupStatus);
      return cleanupStatus;
    }

    /**
     * A call such as log(e) with an Exception resolves to this SEVERE overload; any other argument
     * goes to the private INFO overload below.
     */
    public static void log(Exception e){
        LOGGER.log(Level.SEVERE,"Exception Caught on CleanUpUtil",e);
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
