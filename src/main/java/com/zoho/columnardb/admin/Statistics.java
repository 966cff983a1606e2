/*
 * Refreshes optimizer statistics for column-store tables, naming a table by id as "T_" plus the
 * id, so table 42 becomes "T_42". generateStatistics either runs generateStats on the calling
 * thread or hands it to a GenerateStats worker that is abandoned after a time limit. Under the
 * ChangeDataController.isVectorwiseEngine flag, generateStats drops the statistics and recreates
 * them by SQL statement, falling back to Optimizer.optimizeTables; otherwise it runs an analyze
 * statement per table. SQL text comes from named templates through SQLQueryAPI or QueryUtil, with
 * TABLENAME substituted.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Statistics {

    // logger variable
    private static final Logger LOGGER = Logger.getLogger(Statistics.class.getName());

    private static final String ANALYZE = "ANALYZE";

    public static int dropStatistics(long tableId, Adapter colstoreAdapter) throws Exception {
        return dropStatistics("T_" + tableId, colstoreAdapter);
    }

    public static int dropStatistics(String tableName, Adapter colstoreAdapter) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ColDBDropStats", new Object[][]{{"TABLENAME", tableName}});
        return SQLQueryAPI.executeUpdate(sql, colstoreAdapter);
    }

    public static int createStatistics(long tableId, Adapter colstoreAdapter) throws Exception {
        return createStatistics("T_" + tableId, colstoreAdapter);
    }

    public static int createStatistics(String tableName, Adapter colstoreAdapter) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ColDBCreateStats", new Object[][]{{"TABLENAME", tableName}});
        return SQLQueryAPI.executeUpdate(sql, colstoreAdapter);
    }

    /**
     * Runs the OS script's sysmod command followed by colDBDatabase as one command line and waits
     * for it; only exit code 0 gives true, and any exception is logged and gives false.
     */
    public static boolean doSysModDB() {
        boolean status = false;

        try {
            Process p = Runtime.getRuntime().exec(ScriptUtil.getOSScript().getSysModDBCommand() + " " + ChangeDataController.colDBDatabase);
            p.waitFor();
            if (p.exitValue() == 0) {
                status = true;
            }
        } catch (Exception e) {
            log(e);
        }

        return status;
    }

    public static boolean generateStatistics(long tableId, Adapter colstoreAdapter) throws Exception {
        return generateStatistics("T_" + tableId, colstoreAdapter);
    }

    public static boolean generateStatistics(String tableName, Adapter colstoreAdapter) throws Exception {

        // Boolean.valueOf accepts "true" in any case; the default "false", or any other value,
        // selects the time-limited worker thread.
        if (Boolean.valueOf(System.getProperty("coldb.stats.generate.same.thread", "false"))) {
            return generateStats(tableName, colstoreAdapter);
        } else {
            return generateStatsWithKillTime(tableName, colstoreAdapter);
        }
    }

    private static boolean generateStats(String tableName, Adapter colstoreAdapter) throws Exception {
        boolean isOptimized = false;

        if (ChangeDataController.isVectorwiseEngine) {
            try {
                // The drop runs first; if it throws, the create is skipped and isOptimized stays
                // false, so the optimizedb fallback below runs. That fallback also runs whenever
                // isStatisticByStatement is off.
                Statistics.dropStatistics(tableName, colstoreAdapter);

                if (ChangeDataController.isStatisticByStatement) {
                    log("using stat statements to generate statistics for " + tableName);
                    Statistics.createStatistics(tableName, colstoreAdapter);
                    isOptimized = true;
                }
            } catch (Exception e) {
                log(e);
            }

            if (!isOptimized) {
                log("using optimizedb command to generate statistics for " + tableName);
                isOptimized = Optimizer.optimizeTables(tableName);
            }
        } else {
            isOptimized = Statistics.analyzeCStoreTable(new String[]{tableName}, colstoreAdapter);
        }

        return isOptimized;
    }

    /**
     * Runs ColDBAnalyzeStats for each name in order and logs its time. The first failure stops the
     * loop, leaving later tables unanalyzed, and returns false; a null or empty array returns true
     * with nothing run.
     */
    public static boolean analyzeCStoreTable(String[] tableNames, Adapter colStoreAdapter) {
        boolean isTableAnalyzed = false;
        try {
            if (tableNames != null) {
                for (String tableName : tableNames) {
                    long startTime = System.currentTimeMillis();
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ColDBAnalyzeStats", new Object[][]{{"TABLENAME", tableName}}), colStoreAdapter);
                    log("Table analysis done for  " + tableName + " time taken : " + (System.currentTimeMillis() - startTime) + " in milli");
                }
            }
            isTableAnalyzed = true;
        } catch (Exception e) {
            log(e);
        }
        return isTableAnalyzed;
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }

    public static void log(Exception e) {
        LOGGER.log(Level.SEVERE, "Exception Caught on Optimizer", e);
    }

    /**
     * The worker starts while this thread holds the monitor of generation, and run notifies under
     * that same monitor, so the notify cannot come before wait has released the lock. After
     * waking, state 0 means the worker is still running, 2 means it failed, and 1 means result
     * holds the answer; every exception thrown here is logged and turns into false.
     */
    private static boolean generateStatsWithKillTime(String tableName, Adapter colStoreAdapter) {
        boolean result = false;
        try {

            GenerateStats generation = new GenerateStats(tableName, colStoreAdapter);

            // A non-numeric property throws here and, through the catch below, returns false; the
            // default 150 means waits of 150000 ms.
            int statsGenerationTime = Integer.valueOf(System.getProperty("coldb.stats.kill.time.in.sec", "150"));

            Thread t = null;
            synchronized (generation) {
                t = new Thread(generation);
                t.start();
                // A limit of 0 turns this into wait(0), which blocks until the worker notifies.
                generation.wait(statsGenerationTime * 1000);
            }
            if (generation.getState() == 0) {
                t.interrupt();
                // interrupt only requests a stop; the join waits up to the same limit, and the
                // timeout exception is thrown whether or not the thread has ended.
                t.join(statsGenerationTime * 1000L);
                throw new RuntimeException("Table Stats Generation for " + tableName + " is Killed (Timeout : " + statsGenerationTime + ")");
            } else if (generation.getState() == 2) {
                throw new RuntimeException("Table Stats Generation Failed For  " + tableName, generation.thrownEx);
            } else {
                result = generation.result;
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while generating statistics", e);
        }
        return result;
    }

    /**
     * state is 0 while running, 1 after generateStats returned and 2 after it threw, with the
     * exception kept in thrownEx; result is meaningful only in state 1.
     */
    public static class GenerateStats implements Runnable {

        int state = 0;
        Exception thrownEx = null;

        private String tableName;
        private Adapter colStoreAdapter;
        boolean result;

        public GenerateStats(String tableName, Adapter colStoreAdapter) {
            this.tableName = tableName;
            this.colStoreAdapter = colStoreAdapter;
        }

        public void setState(int st) {
            state = st;
        }

        public int getState() {
            return state;
        }

        @Override
        public void run() {
            try {
                result = generateStats(tableName, colStoreAdapter);
                setState(1);
            } catch (Exception exp) {
                thrownEx = exp;
                state = 2;
            } finally {
                // notify sits in finally so the waiting caller wakes after success and after
                // failure alike.
                synchronized (this) {
                    notify();
                }
            }
        }
    }
}
