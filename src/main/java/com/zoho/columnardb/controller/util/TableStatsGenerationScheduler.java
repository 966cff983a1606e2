/*
 * Runs as a scheduler thread that never leaves its run loop; on each pass it generates table
 * statistics either for a queue of cache tables or for tables listed as due by a metadata query.
 * Other threads feed the cache queue, a static concurrent set, through
 * addToCacheTableStatsGenerationList, and this thread drains it. For tables from the metadata
 * query, each successful optimizeTable call hands the table to
 * FrequentlyUpdatedTablesRewriteScheduler and deletes its pending row. Tables that fail keep their
 * row and come back on a later pass.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableStatsGenerationScheduler extends TimerTask
{
    private static final Logger LOGGER = Logger.getLogger(TableStatsGenerationScheduler.class.getName());

    /**
     * Static and backed by a ConcurrentHashMap so that other threads can add and remove names
     * while the scheduler thread reads the set.
     */
    private static Set<String> optimizeCacheTablesList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public void run()
    {
        Thread.currentThread().setName("StatsScheduler - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());
        LOGGER.log(Level.INFO, "Scheduler Optimization Allowed : {0}", ChangeDataController.isOptimizedbAllowed);
        while (true)
        {
            // The engine flag is read on every pass, so the branch taken can change between
            // passes.
            if (ChangeDataController.isDataCacheEngine)
                doCombineAndOptimizeCacheTables();
            else
                optimizeTables();
        }
    }

    public static void addToCacheTableStatsGenerationList(String tableName)
    {
        // Names are queued only when coldb.cache.table.stats.enable is true, whereas removal works
        // regardless of that property.
        if (Boolean.valueOf(System.getProperty("coldb.cache.table.stats.enable", "false")))
            optimizeCacheTablesList.add(tableName);
    }

    public static void removeCacheTableFromStatsGenerationList(String tableName)
    {
        optimizeCacheTablesList.remove(tableName);
    }

    public void doCombineAndOptimizeCacheTables()
    {
        try
        {
            LogClientThreadLocal.setRequestID("STATS_CACHE_" + ChangeDataController.instanceID);
            LogClientThreadLocal.setUserInfo("1", -1L);
            if (!optimizeCacheTablesList.isEmpty())
            {
                // Works on a copy, so names added during this pass wait for the next one. Each
                // name leaves the shared set only after its combine and optimize succeed; an
                // exception stops the pass and leaves the unprocessed names queued.
                Set<String> tablesList = new HashSet<String>();
                tablesList.addAll(optimizeCacheTablesList);
                for (String tableName : tablesList)
                {
                    doCombineTableIfVectorEngine(tableName);
                    optimizeTable(tableName);
                    optimizeCacheTablesList.remove(tableName);
                }
                tablesList.clear();
            }
            Thread.sleep(30000);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in Scheduler while optimizing cache table ", e);
        }
    }

    public void optimizeTables()
    {
        if (ChangeDataController.isOptimizedbAllowed)
        {
            try
            {
                boolean isSchedulerAllowed = Boolean.parseBoolean(System.getProperty("scheduler.needed", "true"));
                // While scheduler.needed is false, the property is re-read every second and the
                // pass does not start until it turns true.
                if (!isSchedulerAllowed)
                {
                    do
                    {
                        synchronized(this)
                        {
                            this.wait(1000);
                        }
                        isSchedulerAllowed = Boolean.parseBoolean(System.getProperty("scheduler.needed", "true"));
                    }
                    while(!isSchedulerAllowed);
                }
                List<Object[]> toOptimizeTablesList = null;
                // The same timestamp goes to both the selection query and the later delete, so
                // both queries see one fixed point in time for the whole pass.
                Long currentTimeStr = System.currentTimeMillis();
                String sql = QueryUtil.getSQLString("GetOptimizeTableList", new Object[][]{ {"CURRENT_TIME", currentTimeStr}, {"FACTOR", ChangeDataController.optimizedbThresholdFactor}});
                toOptimizeTablesList = SQLQueryAPI.getAsListOfArray(sql, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                if (toOptimizeTablesList != null && !toOptimizeTablesList.isEmpty())
                {
                    for (Object[] toOptimizeTablesArray : toOptimizeTablesList)
                    {
                        long toOptimizeZUID = Long.parseLong(toOptimizeTablesArray[0].toString());
                        long toOptimizeDBID = Long.parseLong(toOptimizeTablesArray[1].toString());
                        // This check sits outside the per-table try, so its exception reaches the
                        // outer catch, ending the whole pass and skipping the 60-second sleep.
                        SyncUtil.throwExceptionIfSchedulerStopped(true, "Table Stats Generation Interrupted While Optimizing the tables Due to Scheduler Stopped by Flag");
                        long toOptimizeTableId = Long.parseLong(toOptimizeTablesArray[2].toString());
                        LogClientThreadLocal.setRequestID("STATS_" + toOptimizeDBID);
                        LogClientThreadLocal.setUserInfo("1", toOptimizeZUID);
                        try
                        {
                            String tableName = "T_" + toOptimizeTableId;
                            List<Long> tableList = new ArrayList<>();
                            tableList.add(toOptimizeTableId);
                            if (SyncUtil.isTableExists(tableName) && TableLock.isTableLockAvailable(toOptimizeDBID, tableList))
                            {
                                boolean isOptimized = optimizeTable(tableName);
                                // Only a successful optimization queues the table for rewriting
                                // and deletes its pending row; on failure the row stays and the
                                // table is selected again.
                                if (isOptimized)
                                {
                                    FrequentlyUpdatedTablesRewriteScheduler.addToRewriteTablesList(tableName);
                                    sql = QueryUtil.getSQLString("DeleteFromOptimizeTable", new Object[][]{ {"TABLE_ID", toOptimizeTableId}, {"CURRENT_TIME", currentTimeStr}});
                                    SQLQueryAPI.executeUpdate(sql, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                                }
                            }
                            else
                            {
                                LOGGER.log(Level.INFO, "Table {0} has been deleted / saved as view or the table is in sync so it will be run later", tableName);
                            }
                            Thread.sleep(50);
                        }
                        catch(Exception e)
                        {
                            LOGGER.log(Level.SEVERE, "Exception in Scheduler while Optimizing table T_" + toOptimizeTableId, e);
                        }
                    }
                }
                // One-minute gap between passes over the optimize list.
                Thread.sleep(60000);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception in Scheduler while optimizing the tables", e);
            }
        }
    }

    public boolean optimizeTable(String tableName) throws Exception
    {
        LOGGER.log(Level.INFO, "Stats Generation Scheduler : optimizing table {0}", tableName);
        long startTime = System.currentTimeMillis();
        boolean isOptimized = Statistics.generateStatistics(tableName, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds are converted to seconds for the log; 2350 ms becomes 2.35.
        double durationInSec = (endTime - startTime)/1000.0;
        LOGGER.log(Level.INFO, "Stats Generation Scheduler : Optimizing table {0} status : {1} ; Time Taken to optimize {2} is {3} seconds", new Object[]{tableName, isOptimized, tableName, durationInSec});
        return isOptimized;
    }

    private void doCombineTableIfVectorEngine(String tableName) throws Exception
    {
        // Combining runs only on the engine flagged isVectorwiseEngine and when
        // coldb.cache.table.combine.enable is true; otherwise the cache path goes straight to
        // optimizeTable.
        if (ChangeDataController.isVectorwiseEngine && Boolean.valueOf(System.getProperty("coldb.cache.table.combine.enable", "false")))
        {
            long millis = System.currentTimeMillis();
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForTableAlone", new Object[][]{ {"TABLENAME", tableName}}), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
            millis = System.currentTimeMillis() - millis;
            LOGGER.log(Level.INFO, "Time Taken to Combine Table {0} is {1}  ", new Object[]{tableName,millis});
        }
    }
}
