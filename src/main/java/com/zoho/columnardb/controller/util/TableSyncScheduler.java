/*
 * Runs as a timer task that, on a read-write data grid with the default scheduler enabled,
 * collects two customer lists from the admin database and queues each customer's tables for sync.
 * Each run tags the log context with a request id "TS_n" taken from a counter that wraps once per
 * day's worth of runs. For every row it resolves the customer's server credentials by zsoId and
 * asks that server for the tables list, filtered by a minimum time gap and an object type. It then
 * adds the tables to the shared ClusterwiseSyncQueue under a queue name derived from the cluster
 * IP. The two static fields are shared by every instance and every run.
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

public class TableSyncScheduler extends TimerTask{
    private static final Logger LOGGER = Logger.getLogger(DefaultCustomerSyncScheduler.class.getName());

    /**
     * Wall-clock milliseconds at which the last run finished submitting jobs; a run that fails
     * before that point leaves it unchanged.
     */
    private static long lastSyncTime = 0;
    /**
     * Run counter used to build the request id and passed to the queue; it wraps back to 1 after
     * passing the number of runs per day.
     */
    private static int requestIdCounter=0;

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("TableSyncScheduler - Thread - "+ Thread.currentThread().getId()+" - "+System.currentTimeMillis());
            if (!DataGridInstanceFetchUtil.isReadWriteDataGrid() || !ChangeDataController.isDefaultSchedulerAllowed()) {
                return;
            }
            // The id is built before the increment, so the first run logs as TS_0, while the queue
            // receives the incremented value.
            String requestId="TS_"+requestIdCounter;
            LogClientThreadLocal.setRequestID(requestId);
            LogClientThreadLocal.setUserInfo(requestId,-1l);
            requestIdCounter++;
            // The value is minutes per day divided by the interval in minutes, using integer
            // division: an interval of 15 gives 96, so the counter climbs to 96 and resets to 1
            // when it would reach 97.
            int maxCounter=1440/ChangeDataController.defaultSchedulerSyncTimeInterval;
            if(requestIdCounter>maxCounter){
                requestIdCounter =1;
            }

            long startTime = System.currentTimeMillis();
            log("Table Sync Scheduler Started");

            // The check at the start of run already returned on other grids, so this always yields
            // 5 here.
            int roSchedulerAllowed = (DataGridInstanceFetchUtil.isReadWriteDataGrid()) ? 5 : 0;
            // The same parameter set feeds both the customer query and the DB-alone query.
            Object[][] data = {{"QRYALLOWED",1},{"QRYNOTALLOWED",2},{"NODEID",ChangeDataController.nodeID},{"QRYALLOWEDRO",roSchedulerAllowed}};
            String customerListQuery =  SQLQueryAPI.getSQLString("ZDBGetCustomerZUID", data);
            List<Object[]> defaultCustomerList = SQLQueryAPI.getAsListOfArray(customerListQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));

            String colDBAloneListQuery =  SQLQueryAPI.getSQLString("ZDBGetVWDBAloneDetails", data);
            List<Object[]> defaultColDBAloneList = SQLQueryAPI.getAsListOfArray(colDBAloneListQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));

            ClusterwiseSyncQueue clusterwiseQueue =ClusterwiseSyncQueue.getClusterwiseSyncQueue();

            // The default of 1800000 ms is 30 minutes; a non-numeric property throws here, and the
            // outer catch ends the run.
            long timeDifference = Long.parseLong(System.getProperty("coldb.default.scheduler.min.timediff","1800000"));
            String typeString = System.getProperty("coldb.default.scheduler.sync.objects.type","0");

            int totalJobsAdded = 0;

            if(defaultCustomerList!=null && !defaultCustomerList.isEmpty()){
                for(Object[] customerInfo:defaultCustomerList){
                    // Skips null or empty rows. A row that fails here is logged and skipped, so
                    // the remaining customers are still queued.
                    if(customerInfo!=null && customerInfo.length>0) {
                        try {
                        // Column 0 holds the zuid and column 1 the zsoId; a one-column row throws
                        // and is skipped by the catch below.
                        long zuId = Long.parseLong(customerInfo[0].toString());
                        long zsoId = Long.parseLong(customerInfo[1].toString());
                        DBServerIpCred userCred = RowStoreUtil.getUserCredentials(zsoId);
                        String clusterIp = userCred.ipAddr;
                        LOGGER.log(Level.INFO,"ColDB User - tables list fetching for zuid {0} for cluster ip {1}",new Object[]{zuId,clusterIp});
                        String dbListQuery = QueryUtil.getSQLString("GetTablesList", new Object[][]{{"ZSOID", zsoId}, {"TIMEDIFF", timeDifference}, {"TYPE", typeString}}, true);
                        List<Object[]> dbTableList = SQLQueryAPI.getAsListOfArray(dbListQuery, new RptSlaveAdapter(userCred));
                        // addTablesToCustomerSet returns the number of jobs it added, which is
                        // summed into the logged total.
                        totalJobsAdded += clusterwiseQueue.addTablesToCustomerSet(getClusterQueueName(clusterIp),zuId, zsoId, dbTableList,requestIdCounter);
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Table Sync Scheduler skipped a customer row", e);
                        }
                    }
                }
            }

            if(defaultColDBAloneList!=null && !defaultColDBAloneList.isEmpty()){
                for(Object[] customerDBInfo:defaultColDBAloneList){
                    if(customerDBInfo!=null && customerDBInfo.length>0) {
                        try {
                        // Column order here differs from the customer rows: dbId first, then zuid,
                        // then zsoId.
                        long dbId = Long.parseLong(customerDBInfo[0].toString());
                        long zuId = Long.parseLong(customerDBInfo[1].toString());
                        long zsoId = Long.parseLong(customerDBInfo[2].toString());
                        DBServerIpCred userCred = RowStoreUtil.getUserCredentials(zsoId);
                        String clusterIp = userCred.ipAddr;
                        LOGGER.log(Level.INFO,"ColDB DBAlone User - tables list fetching for dbId {0} for cluster ip {1}",new Object[]{dbId,clusterIp});
                        String dbListQuery = QueryUtil.getSQLString("GetDBAloneUsersTablesList", new Object[][]{{"DBID", dbId},{"TIMEDIFF", timeDifference}, {"TYPE", typeString}}, true);
                        List<Object[]> dbTableList = SQLQueryAPI.getAsListOfArray(dbListQuery, new RptSlaveAdapter(userCred));
                        totalJobsAdded += clusterwiseQueue.addTablesToCustomerSet(getClusterQueueName(clusterIp),zuId, zsoId, dbTableList,requestIdCounter);
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Table Sync Scheduler skipped a DB alone row", e);
                        }
                    }
                }
            }

            long timeTaken = System.currentTimeMillis()-startTime;

            // This line is reached only if both list queries succeeded, even when some individual
            // rows were skipped.
            lastSyncTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "Table Sync Scheduler successfully submitted all jobs in {0} millis for total number of jobs {1}",new Object[]{timeTaken,totalJobsAdded});
        } catch (Exception e) {
            log("Exception in Default Customer Sync Scheduler");
            e.printStackTrace();
        }
    }

    public String getClusterQueueName(String clusterIp){
        String queueName = clusterIp;
        boolean isClusterQueueNameAllowed = Boolean.parseBoolean(System.getProperty("coldb.queue.name.allowed","false"));
        if(isClusterQueueNameAllowed && clusterIp!=null && !clusterIp.isEmpty()){
            String[] clusterIpPart = clusterIp.split("\\.");
            queueName = "Q1";
            if(clusterIpPart.length==4){
                String keyName = "cluster." + clusterIpPart[2] + "." + clusterIpPart[3];
                queueName = System.getProperty(keyName,"Q1");
            }
        }
        return queueName;
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
