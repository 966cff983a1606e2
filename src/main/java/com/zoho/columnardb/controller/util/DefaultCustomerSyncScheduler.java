/*
 * A timer task that runs on a read-write data grid when the default scheduler is allowed. It reads
 * default customers and standalone databases from the admin store, then fetches each one's
 * database list from its own server, filtered by the previous run's time. Those lists go to the
 * shared ClusterwiseSyncQueue, keyed by cluster queue name. It then pushes queued jobs to the
 * executor every 30 seconds until every queue is empty, and only then saves this run's start time
 * as lastSyncTime. Static fields carry lastSyncTime and a cycling request-id counter from one run
 * to the next.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.ClusterwiseSyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultCustomerSyncScheduler extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(DefaultCustomerSyncScheduler.class.getName());
    
    /**
     * Start time of the last run that finished. It is 0 before any run completes, and it is passed
     * as LASTSYNCTIME to every per-customer and per-database list query.
     */
    private static long lastSyncTime = 0l;
    
    /**
     * Steps once per run and wraps back to 1 after passing 1440 divided by the sync interval, so
     * request ids repeat on a daily cycle.
     */
    private static int requestIdCounter = 0;
    
    @Override
    public void run() {

        try {
            
            if (DataGridInstanceFetchUtil.isReadWriteDataGrid() && ChangeDataController.isDefaultSchedulerAllowed()) {
                // The id uses the counter before the increment, while addToCustomerSet gets the
                // value after it.
                String requestId = "DS_"+requestIdCounter;
                LogClientThreadLocal.setRequestID(requestId);
                LogClientThreadLocal.setUserInfo(requestId, Long.valueOf(-1));
                requestIdCounter++;
                
                // 1440 is the number of minutes in a day. With an interval of 30 this gives 48, so
                // a run that raises the counter to 49 resets it to 1 and the next id is DS_1. An
                // interval of 0 throws ArithmeticException, which the outer catch logs.
                int maxCounter = 1440 / ChangeDataController.defaultSchedulerSyncTimeInterval;
                
                if(requestIdCounter > maxCounter) {
                    requestIdCounter = 1;
                }
                log("Default Customer Sync Scheduler Started");
                // Taken before any query, so changes made while this run works fall after the time
                // saved at the end.
                long runStartTime = System.currentTimeMillis();
                
                int roSchedulerAllowed = 0;
                
                if (DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
                   // QRYALLOWEDRO stays 0 unless the read-write grid check passes again here.
                   roSchedulerAllowed = 5;
                }

                // The same parameter set feeds both admin queries below.
                Object [][] data = {{"QRYALLOWED", 1}, {"QRYNOTALLOWED",2}, {"NODEID",ChangeDataController.nodeID}, {"QRYALLOWEDRO",roSchedulerAllowed}};

                String customerListQuery = SQLQueryAPI.getSQLString("ZDBGetDefaultCustomerZUIDWithFlag", data);
                List<Object []> defaultCustomerList = SQLQueryAPI.getAsListOfArray(customerListQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));

                String colDBAloneListQuery = SQLQueryAPI.getSQLString("ZDBGetDefaultVWDBAloneDetailsWithFlag", data);
                List<Object []> defaultColDBAloneList = SQLQueryAPI.getAsListOfArray(colDBAloneListQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
                
                ClusterwiseSyncQueue clusterwiseQueue = ClusterwiseSyncQueue.getClusterwiseSyncQueue();
                
                if(defaultCustomerList != null && !defaultCustomerList.isEmpty()){
                    for(Object[] customerInfo : defaultCustomerList) {
                        if(customerInfo != null && customerInfo.length > 0){
                           // Rows hold zuId at index 0 and zsoId at index 1. A row with only one
                           // column throws, which aborts the whole run through the outer catch and
                           // leaves lastSyncTime unchanged.
                           long zuId = Long.parseLong(customerInfo[0].toString());

                           long zsoId = Long.parseLong(customerInfo[1].toString());
                           DBServerIpCred userCred = RowStoreUtil.getUserCredentials(zsoId);
                           
                           String clusterIp = userCred.ipAddr;
                           
                           // The database list is read with the customer's own server credentials,
                           // not the admin ones, and is bounded by the previous run's start time.
                           String dbListQuery = QueryUtil.getSQLString("GetDefaultCustomerDBList", new Object[][] {{"ZSOID", zsoId},{"LASTSYNCTIME", lastSyncTime}}, true);

                           List<Object []> dbList = SQLQueryAPI.getAsListOfArray(dbListQuery, new RptSlaveAdapter(userCred));
                           
                           clusterwiseQueue.addToCustomerSet(getClusterQueueName(clusterIp), zuId, zsoId, dbList,requestIdCounter);
                           
                        }
                    }
                }
                
                if(defaultColDBAloneList != null && !defaultColDBAloneList.isEmpty()){
                    for(Object[] customerDBInfo : defaultColDBAloneList ) {
                        if(customerDBInfo != null && customerDBInfo.length > 0){
                           // Standalone rows carry dbId, zuId and zsoId at indexes 0, 1 and 2, and
                           // the list query is scoped to that single DBID.
                           long dbId = Long.parseLong(customerDBInfo[0].toString());

                           long zuId = Long.parseLong(customerDBInfo[1].toString());

                           long zsoId = Long.parseLong(customerDBInfo[2].toString());

                           DBServerIpCred userCred = RowStoreUtil.getUserCredentials(zsoId);
                           
                           String clusterIp = userCred.ipAddr;
                           
                           String dbListQuery = QueryUtil.getSQLString("GetDefaultDBAloneList", new Object[][] {{"DBID", dbId},{"LASTSYNCTIME", lastSyncTime}}, true);

                           List<Object []> dbList = SQLQueryAPI.getAsListOfArray(dbListQuery , new RptSlaveAdapter(userCred));

                           clusterwiseQueue.addToCustomerSet(getClusterQueueName(clusterIp), zuId,zsoId, dbList,requestIdCounter);
                        }
                    }
                }
                
                // Jobs are dispatched at least once even if nothing was queued, then every 30
                // seconds until all cluster queues drain. This blocks the timer thread for the
                // whole sync.
                do{
                    clusterwiseQueue.addJobToExecutor();
                    Thread.sleep(30000L);
                }while(!clusterwiseQueue.isAllQueueEmpty());
                
                // Reached only after the queues drain. Any exception skips it, so the next run
                // reuses the older time and covers the same window again.
                lastSyncTime = runStartTime;
                log("Default Customer Sync Scheduler Ended");
            }
        } catch (Exception e) {
            log("Exception in Default Customer Sync Scheduler");
            e.printStackTrace();
        }

    }
    
    /**
     * With coldb.queue.name.allowed unset or false, the IP itself is the queue name. When it is
     * enabled, an address a.b.c.d maps to the system property cluster.c.d, defaulting to Q1. A
     * non-empty address without exactly four dotted parts also goes to Q1, and a null or empty IP
     * is returned as is.
     */
    public String getClusterQueueName(String clusterIp) {
        String queueName = clusterIp;
        boolean isClusterQueueNameAllowed = Boolean.parseBoolean(System.getProperty("coldb.queue.name.allowed", "false"));
        
        if(isClusterQueueNameAllowed && clusterIp != null && !clusterIp.isEmpty()) {
            String[] clusterIpPart = clusterIp.split("\\.");
            queueName = "Q1";
            if(clusterIpPart.length == 4) {
                String keyName = "cluster."+clusterIpPart[2]+"."+clusterIpPart[3];
                queueName = System.getProperty(keyName, "Q1");
            }
        }
        return queueName;
    }
    

    private static void log(Object msg) {

        LOGGER.log(Level.INFO, msg.toString());
    }

}
