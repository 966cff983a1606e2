/*
 * A timer task that removes column-store data for databases listed in a Redis set keyed by this
 * instance's ID. For each listed database it drops the flat tables, then the query tables, then
 * deletes the sync metadata rows, and only after all three succeed does it remove the ID from the
 * set. A database that fails stays in the set for a later run. A run also stops once 30 minutes
 * have passed, leaving the remaining IDs for later.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DowngradedUsersDataDeletionTask extends TimerTask {
    
    public static final Logger LOGGER = Logger.getLogger(DowngradedUsersDataDeletionTask.class.getName());
    
    @Override
    public void run() {
        
        try {
            
            // The thread name carries the thread id and start millis, so log lines from separate
            // runs can be told apart.
            Thread.currentThread().setName("DowngradedUsersDataDeletionTask - Thread - "+Thread.currentThread().getId() + " - "+System.currentTimeMillis());
            
            long startTime = System.currentTimeMillis();
            
            String key = "DOWNGRADED_DB_"+ChangeDataController.instanceID;
            
            // Each instance handles only its own set, since the key ends with instanceID.
            Set<String> downgradedDatabasesSet = RedisQueryAPI.getDowngradedDatabasesForDeletionTask(key);
            
            if(downgradedDatabasesSet == null || downgradedDatabasesSet.isEmpty()){
                return;
            }
            
            for(String downgradedDatabaseID : downgradedDatabasesSet){
                
                try{
                    
                    LOGGER.log(Level.INFO, "Started Downgrading Databases {0}", downgradedDatabaseID);
                    
                    downgradeDatabase(downgradedDatabaseID);
                    
                    // Removal comes after downgradeDatabase returns, so an exception leaves the ID
                    // in Redis for the next run.
                    RedisQueryAPI.removeDowgradedDatabasesFromSet(key, downgradedDatabaseID);                    
                    
                    LOGGER.log(Level.INFO, "Finished Downgrading Databases {0}", downgradedDatabaseID);
                    
                    Thread.sleep(1000);
                    
                    // 30 * 60 * 1000 is 1,800,000 ms. The check runs only after a database
                    // succeeds, so failing databases never end the run early.
                    if(System.currentTimeMillis() - startTime >= 30 * 60 * 1000l) {
                        LOGGER.log(Level.INFO, "Downgraded Users Data Deletion Task Timed Out... Will be resumed later ...");
                        return;
                    }
                    
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while downgrading database", ex);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting downgraded databases", ex);
        }
    }
    
    private void downgradeDatabase(String dbId) throws Exception {
        
        // Both table passes read their table IDs before dropAllSyncMetaData issues its deletes.
        dropAllFlatTables(dbId);
        
        dropAllQueryTables(dbId);
        
        dropAllSyncMetaData(dbId);
        
    }
    
    private void dropAllSyncMetaData(String dbId) throws Exception{
        // The Redis string is parsed as a long; a non-numeric ID throws NumberFormatException.
        Object[][] arr = {{"DBID", Long.parseLong(dbId)},{"INSTANCEID", ChangeDataController.instanceID}};
        ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
                @Override
                public Object execute(Object callBackData) throws Exception {
                    // All four deletes share this adapter inside one invokeInNewTransaction task.
                    // They are issued in order: flat-table, query-table, database, then stats
                    // metadata.
                    Adapter adapter = new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllFlatTableSyncMeta", arr), adapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllQueryTableSyncMeta", arr), adapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllDBSyncMeta", arr), adapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllStatsMeta", arr), adapter);
                    return null;
                }
            }, null);
    }
    
    private void dropAllFlatTables(String dbId) throws Exception{
        LOGGER.log(Level.INFO, "Downgraded Database Flat Tables Deletion Started !!");
        // Each table ID gives seven names, the base name plus each suffix. ID 42 gives T_42,
        // T_42_insert, T_42_delete, T_42_delete_alone, T_42_temp, T_42_insert_delete and
        // T_42_temp_insert.
        String[] suffixes = {"","_insert","_delete","_delete_alone","_temp","_insert_delete","_temp_insert"};
        dropAllTables(dbId, "GetColDBSyncedTableID",suffixes);
    }
    
    private void dropAllQueryTables(String dbId) throws Exception{
        LOGGER.log(Level.INFO, "Downgraded Database Query Tables Deletion Started !!");
        // Query tables have only the base name and the _temp_insert variant, e.g. T_42 and
        // T_42_temp_insert.
        String[] suffixes = {"","_temp_insert"};
        dropAllTables(dbId, "GetColDBSyncedQueryTableID",suffixes);
    }
    
    private void dropAllTables(String dbId, String tableListQuery, String[] tableSuffixArr) throws Exception {
        // getAsList takes column 1 of the ID query, and each ID is trimmed before it is put into a
        // table name.
        ArrayList tablesList = SQLQueryAPI.getAsList(QueryUtil.getSQLString(tableListQuery, new Object[][] {{"DBID", Long.parseLong(dbId)},{"INSTANCEID", ChangeDataController.instanceID}}), 1, ChangeDataController.getSyncMetaAdapter());
        if(tablesList != null && !tablesList.isEmpty()){
            for(Object tableId : tablesList){
                for(String tableSuffixName : tableSuffixArr){
                    String tableName = "T_"+tableId.toString().trim() + tableSuffixName;
                    // The Vectorwise engine uses DropTable; any other engine uses
                    // DropForeignTable.
                    String queryName = ChangeDataController.isVectorwiseEngine ? "DropTable" : "DropForeignTable";
                    dropTable(tableName, queryName);
                }      
                // The cache entry for the ID is removed even if some drops failed, because
                // dropTable logs and swallows its own exceptions.
                SyncMetaDataCache.getInstance().removeCacheMeta(Long.parseLong(tableId.toString()));
            }
            LOGGER.log(Level.INFO, "Downgraded Database Tables Deleted Count {0}", tablesList.size());
        }
    }
    
    private void dropTable(String tableName, String queryName) {
        try {
            // coldb.drop.table.use.trx picks transactional drops: 0 (the default) means every
            // engine, 1 means only Vectorwise, 2 means only other engines. For example, a value of
            // 1 on a non-Vectorwise engine sends the drop directly through RptSlaveAdapter.
            int value = ChangeDataController.isVectorwiseEngine ? 1 : 2;
            // A non-numeric value throws here and is caught below, so that table is logged as
            // failed and left in place.
            int propValue = Integer.parseInt(System.getProperty("coldb.drop.table.use.trx", "0"));
            if(propValue == 0 || propValue == value){
                ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
                        @Override
                        public Object execute(Object callBackData) throws Exception {
                            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][] {{"TABLENAME", tableName}}), new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN));
                            return null;
                        }
                    }, null);                
            } else{
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][] {{"TABLENAME", tableName}}), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
            }
            // A 10 ms pause separates successive drop statements.
            Thread.sleep(10L);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.join("-","Exception while dropping table ",tableName), e);
        }
    }
    
}
