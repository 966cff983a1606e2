/*
 * Rewrites tables that other code reports as frequently updated. addToRewriteTablesList puts names
 * into a static concurrent set, and run loops forever, draining that set once a minute. Each table
 * is rewritten, or vacuumed on the Postgres engine, and is removed from the set only after its
 * statement succeeds, so failures are retried on the next pass. Because run never returns, the
 * task holds its timer thread for the life of the process.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FrequentlyUpdatedTablesRewriteScheduler extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(FrequentlyUpdatedTablesRewriteScheduler.class.getName()); 

    /**
     * Backed by ConcurrentHashMap, so other threads can add names while run iterates without a
     * ConcurrentModificationException. A name added twice is kept once.
     */
    private static Set<String> rewriteTablesList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public void run() {
        
        Thread.currentThread().setName("FrequentlyUpdatedTablesRewriteScheduler - Thread - "+Thread.currentThread().getId() + " - "+System.currentTimeMillis());
        
        LogClientThreadLocal.setRequestID("FU_TABLES_REWRITE");
        LogClientThreadLocal.setUserInfo("1", 1l);
        
        while(true) {
            try{
                // The property is read on every pass, so turning it off pauses draining without
                // stopping the loop, and queued names stay in the set.
                if(isTableRewritePropEnabled()){
                    Iterator<String> iterator = rewriteTablesList.iterator();
                    while(iterator.hasNext()){
                        try{
                            String tableName = iterator.next();
                            // On Postgres, or when coldb.table.rewrite.transaction.disabled is
                            // true, the statement runs through a plain RptSlaveAdapter; otherwise
                            // it runs inside a new column-store transaction.
                            if(ChangeDataController.isPostgresEngine || Boolean.valueOf(System.getProperty("coldb.table.rewrite.transaction.disabled", "false"))){
                                doTableRewrite(tableName, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                            } else{
                                doTableRewriteInTransaction(tableName);
                            }
                            // Removed only after success, so a table whose rewrite throws stays
                            // for the next minute's pass.
                            rewriteTablesList.remove(tableName);
                            Thread.sleep(10L);
                        } catch(Exception e){
                            LOGGER.log(Level.SEVERE, "Exception Occurred in Table Rewrite/Vacuum Operation :: ", e);
                        }
                    }
                }
                // The one-minute wait follows every pass, whether or not anything was processed.
                Thread.sleep(1 * 60 * 1000L);
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception Occurred in Table Rewrite/Vacuum Operation :: ", e);
            }
        }
    }
    
    public void doTableRewriteInTransaction(final String tableName) throws Exception {
        ColStoreTransHandler.INST.invokeInNewTransaction(new Task()
        {
        @Override
        public Object execute(Object callBackData) throws Exception
        {
            doTableRewrite(tableName, new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN));
            return null;
        }
        }, null);    
    }
    
    
    public void doTableRewrite(String tableName, Adapter adapter) throws Exception{
        long startTime = System.currentTimeMillis();
        SQLQueryAPI.executeUpdate(getTableRewriteQuery(tableName), adapter); 
        long endTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "Table {0} has been rewritten in millis {1}", new Object[]{tableName, (endTime-startTime)});
    }
    
    /**
     * Postgres uses GetTableVacuumQuery and other engines use GetTableRewriteQuery, both with the
     * table name bound as TABLE_NAME.
     */
    public String getTableRewriteQuery(String tableName) throws Exception{
        String queryName = "GetTableRewriteQuery";
        if(ChangeDataController.isPostgresEngine){
            queryName = "GetTableVacuumQuery";
        }
        return QueryUtil.getSQLString(queryName, new Object[][]{{"TABLE_NAME", tableName}});
    }
    
    public static boolean isTableRewritePropEnabled() {
        // Defaults to true when the property is unset; any value other than a case-insensitive
        // "true" disables it.
        return Boolean.parseBoolean(System.getProperty("coldb.frequent.tables.rewrite","true"));
    }
    
    public static void addToRewriteTablesList(String tableName) {
        // While the property is off, names reported here are dropped rather than queued for later.
        if(isTableRewritePropEnabled()) {
            rewriteTablesList.add(tableName);
        }
    }

}
