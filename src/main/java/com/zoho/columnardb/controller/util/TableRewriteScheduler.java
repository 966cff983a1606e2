/*
 * Runs as a timer task that finds synced column-store tables due for a rewrite (or a vacuum on the
 * Postgres engine) and runs it one table at a time. run first purges old rewrite entries, then
 * builds one database-to-table map for this instance and walks every customer returned by the
 * admin query. For each customer it loads that customer's database ids and table DDL-modification
 * times through the customer's own credentials, and last-rewrite times from the column store. Each
 * table that passes the age, existence and lock checks goes through doTableRewrite, inside a new
 * transaction or directly depending on engine and property. doTableRewrite then records a fresh
 * rewrite time through updateRewriteTableMeta.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableRewriteScheduler extends TimerTask {
    private static final Logger LOGGER = Logger.getLogger(TableRewriteScheduler.class.getName());
    @Override
    public void run()
    {
        Thread.currentThread().setName("VacuumScheduler - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());
        LOGGER.log(Level.INFO, "Table Rewrite / Vacuum Operation Started");
        if (isTableRewritePropEnabled())
        {
            RptSlaveAdapter colStoreAdapter = null;
            RptSlaveAdapter colDBAdminAdapter = null;
            // Number of days a table must stay untouched before it is rewritten; the default of 1
            // gives 86400000 ms, and a value of 3 gives 259200000 ms.
            int daysToRewrite = Integer.parseInt(System.getProperty("coldb.table.rewrite.day", "1"));
            long timeToRewriteTable = 86400000L * daysToRewrite;
            try
            {
                // Runs before the scan and catches its own exceptions, so a failed purge is only
                // logged and the scan still goes ahead.
                deleteRemovedTablesEntries();
                String customerInfoQuery = QueryUtil.getSQLString("ZDBGetAllCustomerZUIDWithoutFlags", new Object[][]{ {"NODEID", ChangeDataController.nodeID} });
                colStoreAdapter = new RptSlaveAdapter(ChangeDataController.colDBServerIpCred);
                colDBAdminAdapter = new RptSlaveAdapter(ChangeDataController.adminCredential);
                // Built once per run and shared by all customers; only databases present as keys
                // here are processed.
                HashMap<Long, Set<Long>> dbVsTableMap = getDBVsTableMap();
                List<Object[]> customerInfoList = SQLQueryAPI.getAsListOfArray(customerInfoQuery, colDBAdminAdapter);
                if (customerInfoList != null && !customerInfoList.isEmpty())
                {
                    for (Object[] customerInfo : customerInfoList)
                    {
                        try
                        {
                            Long customerZUID = Long.parseLong(customerInfo[0].toString());
                            Long customerZSOID = Long.parseLong(customerInfo[1].toString());
                            // Customers with a negative ZSOID are skipped before any per-customer
                            // query runs.
                            if (customerZSOID < 0)
                            {
                                LOGGER.log(Level.SEVERE, "ZSOID is negative. Hence, skipping the user", customerZUID);
                                continue;
                            }
                            DBServerIpCred customerDBCred = RowStoreUtil.getUserCredentials(customerZSOID);
                            HashMap<Long, Long> tableVsDDLModTimeMap = new HashMap<Long, Long>();
                            HashMap<Long, Long> tableVsRewriteTimeMap = new HashMap<Long, Long>();
                            Object[][] zuidArr = {{"ZSOID", customerZSOID}};
                            String customerDBInfoQuery = QueryUtil.getSQLString("GetAllDBID", zuidArr);
                            String tableDDLModTimeQuery = QueryUtil.getSQLString("GetAllTableDDLModTime", zuidArr);
                            String tableRewriteTimeQuery = QueryUtil.getSQLString("GetAllTableRewriteTime", new Object[][]{{"ZUID", customerZUID}});
                            // The database list and the DDL times come from the customer's own
                            // store, while the rewrite times at the next step come from the column
                            // store, so the two maps use different connections.
                            List customerDBList = SQLQueryAPI.getAsList(customerDBInfoQuery, 1, new RptSlaveAdapter(customerDBCred));
                            SQLQueryAPI.getAsHashmap(tableDDLModTimeQuery, tableVsDDLModTimeMap, 1, 2, false, new RptSlaveAdapter(customerDBCred));
                            SQLQueryAPI.getAsHashmap(tableRewriteTimeQuery, tableVsRewriteTimeMap, 1, 2, false, colStoreAdapter);
                            if (customerDBList != null && !customerDBList.isEmpty() && dbVsTableMap != null && !dbVsTableMap.isEmpty())
                            {
                                // Each customer's database only matters if it also appears in this
                                // instance's synced-table map; other databases are silently passed
                                // over.
                                for (Object customerDB : customerDBList)
                                {
                                    Long dbId = Long.parseLong(customerDB.toString());
                                    if (dbVsTableMap.containsKey(dbId))
                                    {
                                        // Tags the log context with the database id and customer
                                        // so the log lines for each table can be traced back to
                                        // them.
                                        LogClientThreadLocal.setRequestID("REWRITE_" + dbId);
                                        LogClientThreadLocal.setUserInfo("1", customerZUID);
                                        LOGGER.log(Level.INFO, "DB Level Table Rewrite Operation Started :: {0}", dbId);
                                        Set<Long> tableSet = dbVsTableMap.get(dbId);
                                        if (tableSet != null && !tableSet.isEmpty())
                                        {
                                            for (Long tableId : tableSet)
                                            {
                                                String tableName = "T_" + tableId.toString();
                                                // A table missing from either map gets 0 here, which
                                                // makes its age equal to the current epoch millis
                                                // and therefore always old enough.
                                                long tableDDLModTime = tableVsDDLModTimeMap != null && tableVsDDLModTimeMap.containsKey(tableId) ? tableVsDDLModTimeMap.get(tableId) : 0;
                                                long tableRewriteTime = tableVsRewriteTimeMap != null && tableVsRewriteTimeMap.containsKey(tableId) ? tableVsRewriteTimeMap.get(tableId) : 0;
                                                long ddlDiffInTime = System.currentTimeMillis() - tableDDLModTime;
                                                long rewriteDiffInTime = System.currentTimeMillis() - tableRewriteTime;
                                                // A table needs a recorded DDL time to qualify, but
                                                // a missing rewrite time does not block it. Example
                                                // with one day: DDL changed 30 h ago and rewritten
                                                // 10 h ago gives a rewriteDiffInTime of 36000000,
                                                // below 86400000, so the table waits.
                                                boolean canRewriteTableNow = tableVsDDLModTimeMap != null && tableVsDDLModTimeMap.containsKey(tableId) && ddlDiffInTime >= timeToRewriteTable && rewriteDiffInTime >= timeToRewriteTable;
                                                List<Long> tableList = new ArrayList<>();
                                                tableList.add(tableId);
                                                // The property is read again for every table, so
                                                // switching it off during a run stops further
                                                // rewrites, although the loops still run to the end.
                                                if (isTableRewritePropEnabled() && canRewriteTableNow)
                                                {
                                                    // A table that no longer exists or whose lock is
                                                    // held is skipped without recording a rewrite time,
                                                    // so it qualifies again on the next run.
                                                    if (SyncUtil.isTableExists(tableName) && TableLock.isTableLockAvailable(dbId, tableList))
                                                    {
                                                        LOGGER.log(Level.INFO, "Table {0} ddl / rewrite time  :: ({1} || {2}) :: status :: {3}", new Object[]{tableName, new Date(tableDDLModTime).toString(), new Date(tableRewriteTime).toString(), canRewriteTableNow});
                                                        try
                                                        {
                                                            // The transactional path is taken only when the
                                                            // engine is not Postgres and
                                                            // coldb.table.rewrite.transaction.disabled is not
                                                            // true; otherwise a plain adapter runs the statement
                                                            // directly.
                                                            if (!ChangeDataController.isPostgresEngine && !Boolean.valueOf(System.getProperty("coldb.table.rewrite.transaction.disabled", "false")))
                                                            {
                                                                doTableRewriteInTransaction(customerZUID, dbId, tableId, tableName);
                                                            }
                                                            else
                                                            {
                                                                doTableRewrite(customerZUID, dbId, tableId, tableName, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                                                            }
                                                            // Short pause between consecutive table rewrites.
                                                            Thread.sleep(100);
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            // Catching per table lets one failed rewrite leave
                                                            // the remaining tables of the database untouched by
                                                            // it.
                                                            LOGGER.log(Level.SEVERE, "Exception Occurred in Table Rewrite/Vacuum Operation :: ", e);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        LOGGER.log(Level.INFO, "Table {0} has been deleted / saved as view or the table is in sync so it will be run later", tableName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Per-customer catch: a parse error or query failure for one customer
                            // skips only that customer.
                            LOGGER.log(Level.SEVERE, "Exception Occurred in Table Rewrite/Vacuum Operation - User block :: ", e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception Occurred in Table Rewrite/Vacuum Operation :: ", e);
            }
        }
        LOGGER.log(Level.INFO, "Table Rewrite / Vacuum Operation Ended");
    }

    /**
     * Runs doTableRewrite inside a new transaction opened by ColStoreTransHandler, passing an
     * adapter created with EXISTING_OR_CREATE_TXN so that the rewrite statement and the meta
     * update both go through it.
     */
    public void doTableRewriteInTransaction(long customerZUID, long dbId, long tableId, String tableName) throws Exception {
        ColStoreTransHandler.INST.invokeInNewTransaction(new Task(){
            @Override
            public Object execute(Object callBackData) throws Exception
            {
                doTableRewrite(customerZUID, dbId, tableId, tableName, new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN));
                return null;
            }
        }, null);
    }

    /**
     * Runs the engine-specific rewrite statement and then stores the customer, database, table and
     * a time taken after the statement returns. If the rewrite throws, no time is recorded, and
     * the elapsed time logged covers both the rewrite and the meta update.
     */
    public void doTableRewrite(long customerZUID, long dbId, long tableId, String tableName, Adapter adapter) throws Exception{
        long startTime = System.currentTimeMillis();
        SQLQueryAPI.executeUpdate(getTableRewriteQuery(tableName), adapter);
        Object[][] data = {{"ZUID", customerZUID}, {"DBID", dbId}, {"TABLEID", tableId}, {"TIME", System.currentTimeMillis()}};
        updateRewriteTableMeta(adapter, data);
        long endTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "Table {0} has been rewritten in millis {1}", new Object[]{tableName, (endTime - startTime)});
    }

    /**
     * On the engine flagged isVectorwiseEngine this is an insert-then-update: an insert that
     * throws is taken to mean the row already exists, and the update runs instead. On other
     * engines a single insert query runs, and its failure is dropped.
     */
    public void updateRewriteTableMeta(Adapter adapter, Object[][] data)
    {
        if(ChangeDataController.isVectorwiseEngine)
        {
            boolean isAlreadyInserted = updateMetaQuery("InsertIntoRewriteTable_VW", data, adapter);
            if(isAlreadyInserted)
                updateMetaQuery("UpdateRewriteTable_VW", data, adapter);
        }
        else
            updateMetaQuery("InsertIntoRewriteTable_pgsql", data, adapter);
    }

    /**
     * Returns true only when building or executing the query throws. The exception itself is
     * discarded, so callers cannot tell a duplicate row from any other failure.
     */
    public boolean updateMetaQuery(String queryName, Object[][] data, Adapter adapter)
    {
        boolean exceptionThrown=false;
        try
        {
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, data), adapter);
            return exceptionThrown;
        }
        catch (Exception e)
        {
            return true;
        }
    }

    /**
     * Rewriting is on unless the coldb.tables.rewrite system property is set to something other
     * than true.
     */
    public boolean isTableRewritePropEnabled()
    {
        return Boolean.parseBoolean(System.getProperty("coldb.tables.rewrite", "true"));
    }

    /**
     * Groups the instance's synced (database id, table id) rows by database; repeated pairs
     * collapse in the set. For example, rows (5,10), (5,11), (6,12) give {5:{10,11}, 6:{12}}. When
     * there are no rows the result is an empty map, not null.
     */
    public HashMap<Long, Set<Long>> getDBVsTableMap() throws Exception
    {
        String tableListQuery = QueryUtil.getSQLString("GetAllSyncedTables", new Object[][]{ {"INSTANCEID", ChangeDataController.instanceID} });
        HashMap<Long, Set<Long>> dbVsTableMap = new HashMap<Long, Set<Long>>();
        List<Object[]> dbVsTableList = SQLQueryAPI.getAsListOfArray(tableListQuery, ChangeDataController.getSyncMetaAdapter());
        if (dbVsTableList != null && !dbVsTableList.isEmpty())
        {
            for (Object[] tableInfo : dbVsTableList)
            {
                Long dbId = Long.parseLong(tableInfo[0].toString());
                Long tableId = Long.parseLong(tableInfo[1].toString());
                Set<Long> tableSet;
                if (dbVsTableMap.containsKey(dbId))
                {
                    tableSet = dbVsTableMap.get(dbId);
                }
                else
                {
                    tableSet = new HashSet<Long>();
                }
                tableSet.add(tableId);
                dbVsTableMap.put(dbId, tableSet);
            }
        }
        return dbVsTableMap;
    }

    /**
     * Picks the vacuum query on Postgres and the rewrite query otherwise, filling in TABLE_NAME.
     */
    public String getTableRewriteQuery(String tableName) throws Exception
    {
        String queryName = "GetTableRewriteQuery";
        if (ChangeDataController.isPostgresEngine)
            queryName = "GetTableVacuumQuery";
        return QueryUtil.getSQLString(queryName, new Object[][]{ {"TABLE_NAME", tableName } });
    }

    /**
     * Rewrites a fixed list of five metadata tables by name, using the same engine and transaction
     * choice as run. A single try surrounds the loop, so an exception on one table skips the
     * tables listed after it.
     */
    public void rewriteMetaTables()
    {
        String[] table_names_arr = { "CustomerColTableSyncStatus", "CustomerQueryTableSyncStatus", "CustomerColDBSyncStatus", "CustomerColTableRewriteStatus", "OptimizeTableInfo"};

        try
        {
            for (String tableName : table_names_arr)
            {
                long startTime = System.currentTimeMillis();
                if (ChangeDataController.isPostgresEngine || Boolean.valueOf(System.getProperty("coldb.table.rewrite.transaction.disabled", "false")))
                {
                    SQLQueryAPI.executeUpdate(getTableRewriteQuery(tableName), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                }
                else
                {
                    ColStoreTransHandler.INST.invokeInNewTransaction(new Task()
                    {
                        @Override
                        public Object execute(Object callBackData) throws Exception
                        {
                            SQLQueryAPI.executeUpdate(getTableRewriteQuery(tableName), new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN));
                            return null;
                        }
                    }, null);
                }
                long endTime = System.currentTimeMillis();
                LOGGER.log(Level.INFO, "Table {0} has been rewritten in millis {1}", new Object[]{tableName, (endTime - startTime)});
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while rewriting meta tables", e);
        }
    }

    /**
     * Removes old rows from the rewrite-status table using an engine-specific query name; any
     * exception is only logged.
     */
    public void deleteRemovedTablesEntries()
    {
        try
        {
            String queryName="DeleteTableRewriteOlderEntries";
            if(ChangeDataController.isPostgresEngine)
                queryName = "DeleteTableRewriteOlderEntries_pgsql";
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while deleting entries which are older than 30 days", e);
        }
    }
}
