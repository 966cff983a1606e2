/*
 * Servlet that reports in-progress sync work to a GET caller as one text line starting with
 * "SyncStatusInfo:". In cache-engine mode it lists the running table cache populators. Otherwise
 * it optionally logs the table-lock waiting state, then gathers pending objects from the sync
 * queue and the related-tables/resync queue. Each object becomes a comma-separated record (zuId,
 * dbId, syncType, table kind, sub type, table ids, status text, request ids), and records are
 * joined with "#". A system property can add jobs still waiting in the clusterwise scheduler
 * queue, and the whole message is HTML-encoded before it is written.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.TableDataCachePopulator;
import com.zoho.columnardb.sync.ClusterwiseSyncQueue;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncObjectStatusInformer extends HttpServlet 
{
    private static final Logger LOGGER = Logger.getLogger(SyncStatusChecker.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		log("Process Started on SyncObjectStatusInformer Controller; Request from IP:"+request.getRemoteAddr());

        // Cache-engine mode answers in its own format and returns early, so none of the queue
        // logic below runs.
        if (ChangeDataController.isDataCacheEngine)
        {
            processForCacheEngine(request, response);
            return;
        }
        PrintWriter out = response.getWriter();
        StringBuilder responseString = null;
        List<SyncDBObject> syncObjectSet = new ArrayList<>();
        LogClientThreadLocal.setUserInfo("-2",null);
        String responseMsg = "";

        // Lock details go only to the log, never into the response; the property defaults to
        // "true", so this runs unless it is turned off.
        if(Boolean.valueOf(System.getProperty("coldb.debug.enable.table.lock.info", "true")))
        {
            ConcurrentMap<Long, DependingTablesSyncLock> map = TableLock.dependingTablesSyncLockMap;
            if(map!=null && !map.isEmpty())
            {
                for(Long dbId : map.keySet())
                {
                    DependingTablesSyncLock lockObj = map.get(dbId);
                    StringBuilder bb = new StringBuilder();
                    // For each dbId this logs the keys waiting on the lock and the set holding it,
                    // then the waiting tables for each request time in sorted order.
                    bb.append("\nlock object for dbId"); bb.append(dbId); bb.append("waiting list : ");bb.append(lockObj.getDependingTablesSyncLockedKeySet().toString());
                    bb.append("lock acquired list : ");bb.append(lockObj.getTableLockAcquiredBySet().toString());
                    if(lockObj.getSortedWaitingKeySet() != null && !lockObj.getSortedWaitingKeySet().isEmpty())
                    {
                        for(Long requestTime : lockObj.getSortedWaitingKeySet())
                        {
                            bb.append(" waiting list for request :");bb.append(requestTime);
                            bb.append(" list are : ");bb.append(lockObj.getWaitingObjectDependingTablesList(requestTime).toString());
                        }
                    }
                    log(bb.toString());
                }
            }
        }

        // The related-tables/resync queue is read only when the main SyncQueue exists, so a
        // missing SyncQueue gives an empty list even if that queue has entries.
        if (SyncQueue.getQueue() != null)
        {
            log("SyncQueue is not NULL || SyncQueue is not Empty");
            syncObjectSet.addAll(SyncQueue.getQueue().queueSet);
            syncObjectSet.addAll(RelatedTablesOrReSyncQueue.getRelatedTablesOrReSyncQueue().getAllRelatedTablesOrReSyncQueueList());
        }
        else
        {
            log("SyncQueue is NULL || SyncQueue is Empty");
        }
        if(syncObjectSet != null && !syncObjectSet.isEmpty())
        {
            log("SyncQueue has pending syncDBObject of size : "+syncObjectSet.size());
            responseString = new StringBuilder("");
            for (SyncDBObject syncDBObject : syncObjectSet)
            {
                responseString.append(syncDBObject.zuId);
                responseString.append(",");
                responseString.append(syncDBObject.dbId);
                responseString.append(",");
                responseString.append(syncDBObject.syncType);
                responseString.append(",");
                // The table-kind field is filled only for syncType 1. Related-tables syncs report
                // 5 in place of their tableType; other sync types report 0.
                if (syncDBObject.syncType == 1) 
                {
                    responseString.append((syncDBObject.isRelatedTablesSync ? 5 : syncDBObject.tableType));
                    responseString.append(",");
                }
                else 
                {
                   responseString.append("0,");
                }
                // The sub-type and table-id fields depend on tableType: 1 uses the sync table
                // object, 2 the relational object, and anything else the query table object. Non-1
                // sync types always get "0,NIL".
                if (syncDBObject.tableType == 1)
                {
                    if(syncDBObject.syncType == 1)
                    {
                        if(syncDBObject.syncTableObject != null)
                        {
                            responseString.append(syncDBObject.syncTableObject.getSyncSubType());
                            responseString.append(",");
                            responseString.append(syncDBObject.syncTableObject.tableId);
                        }
                        else
                        {
                            // Without a table object, sub type 3 is reported together with the raw
                            // request table id list.
                            responseString.append(3);
                            responseString.append(",");
                            responseString.append(syncDBObject.getSyncRequestTableIdList());
                        }
                    }
                    else
                    {
                        responseString.append("0,NIL");
                    }
                }
                else if(syncDBObject.tableType == 2)
                {
                    if(syncDBObject.syncType == 1)
                    {
                        String tableIds = null;
                        int syncSubType = 0;
                        if(syncDBObject.syncRelObject != null)
                        {
                            // Both branches yield a bracketed list text, so the substring below
                            // can strip the first and last character.
                            tableIds = RelationalUtil.getRelationalDependingTablesList(syncDBObject.syncRelObject).toString();
                            syncSubType = syncDBObject.syncRelObject.getSyncSubType();
                        }
                        else
                        {
                            tableIds = "["+syncDBObject.getSyncRequestTableIdList()+"]";
                            syncSubType = 3;
                        }
                        log("table ids from informer controller is " +tableIds);
                        // Strips the brackets and swaps commas for semicolons, so the id list
                        // stays one field of the comma-separated record. For example, "[12, 34]"
                        // becomes "12; 34".
                        tableIds = tableIds.substring(1, tableIds.length() - 1).replaceAll(",",";");
                        responseString.append(syncSubType);
                        responseString.append(",");
                        responseString.append(tableIds);
                    }
                    else
                    {
                        responseString.append("0,NIL");
                    }
                }
                else
                {
                    if((syncDBObject.syncType == 1))
                    {
                        int syncSubType = 0;
                        Object queryTableId = null;
                        if(syncDBObject.syncQueryTableObject != null)
                        {
                            // A sub type of -1 is reported as 0.
                            syncSubType =  ((syncDBObject.syncQueryTableObject.getSubSyncType() == -1) ? 0 : syncDBObject.syncQueryTableObject.getSubSyncType());
                            queryTableId =syncDBObject.syncQueryTableObject.getQueryTableId(); 
                        }
                        else
                        {
                            syncSubType = 3;
                            queryTableId =syncDBObject.getSyncRequestTableIdList(); 
                        }
                        responseString.append(syncSubType);
                        responseString.append(",");
                        // queryTableId is set in both branches, but toString() still throws if the
                        // getter itself returned null.
                        responseString.append(queryTableId.toString());
                    }
                    else
                    {
                        responseString.append("0,NIL");
                    }
                }
               

                // The subtraction is divided as a long before it is widened to double, so the
                // value is whole seconds. For example, 4500 ms gives 4.0.
                double elapsedSecs = (System.currentTimeMillis() - syncDBObject.syncStartTime)/1000l;
                String startTime = new Date(syncDBObject.syncStartTime).toString();
                responseString.append("," + syncDBObject.runningStatus + " ( Retry : " + syncDBObject.syncRetryCount + " Start Time : " + startTime+ " Elapsed Secs : " + elapsedSecs + " )");
                responseString.append("," + syncDBObject.requestIDVal + "-"+ syncDBObject.vwReqIdFrmApp);
                responseString.append("#");
            }
            responseMsg=responseString.toString();
            // Removes the "#" that follows the last record.
            if(!responseMsg.isEmpty() && responseMsg.length() > 0)
                responseMsg=responseMsg.substring(0,responseMsg.length()-1);
            log("response of msg :"+responseMsg);
        }
        else
        {
            log("SyncDBObject on SyncQueue is Empty");
        }

        // Scheduler queue jobs are added only when this property is "true"; it defaults to
        // "false".
        boolean isDefaultSchedulerQueueInfoNeeded = Boolean.parseBoolean(System.getProperty("coldb.default.scheduler.queue.info", "false"));
        if(isDefaultSchedulerQueueInfoNeeded)
        {
            Set<ClusterwiseSyncQueue.CustomerInfo> queuedJobsFromScheduler = ClusterwiseSyncQueue.getClusterwiseSyncQueue().getAllQueuedJobs();
            if(!(queuedJobsFromScheduler == null || queuedJobsFromScheduler.isEmpty()))
            {
                // The builder restarts from the already trimmed message, so a "#" separator is
                // added only when queue records came first.
                responseString = new StringBuilder(responseMsg);
                if (!(responseMsg == null || responseMsg.isEmpty()))
                {
                    responseString.append("#");
                }
                for(ClusterwiseSyncQueue.CustomerInfo customerInfo : queuedJobsFromScheduler)
                {
                    responseString.append(customerInfo.getZUID());
                    responseString.append(",");
                    responseString.append(customerInfo.getDBID());
                    responseString.append(",");
                    // Scheduler jobs carry no table details, so syncType, table kind, sub type and
                    // table ids are fixed as 0, 0, 0 and NIL.
                    responseString.append(0);
                    responseString.append(",");
                    responseString.append("0,");
                    responseString.append("0,NIL");
                    double elapsedSecs = (System.currentTimeMillis() - customerInfo.getStartTime())/1000l;
                    String startTime = new Date(customerInfo.getStartTime()).toString();
                    responseString.append( ",Waiting In Queue" + " ( Retry : " + 0 + " Start Time : " + startTime + " Elapsed Secs : " + elapsedSecs + " )");
                    // The request-id field is built as dbId_startTime followed by "-", with
                    // nothing after the dash.
                    responseString.append("," + customerInfo.getDBID() +"_"+ customerInfo.getStartTime()+ "-");
                    responseString.append("#");
                }
            
                responseMsg=responseString.toString();
                // The set was non-empty, so at least one trailing "#" exists to remove.
                responseMsg=responseMsg.substring(0,responseMsg.length()-1);
                log("response of msg :"+responseMsg);
            }
        }
        // An empty message still produces the "SyncStatusInfo:" prefix alone.
        out.print("SyncStatusInfo:" + IAMEncoder.encodeHTML(responseMsg));
        out.close();
		log("Response returned from controller : "+IAMEncoder.encodeHTML(responseMsg));
    }
    
	 private static void log(Object msg) 
	{
		LOGGER.log(Level.INFO, msg.toString());
	}

    /**
     * Builds one record per table in the populator map, with constants 1,1,1 in the type fields
     * and the table name as the table-id field. The record has no retry count. Output uses the
     * same prefix, "#" separator and HTML encoding as the queue path.
     */
    public void processForCacheEngine(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        PrintWriter out = response.getWriter();
        Map<String, TableDataCachePopulator> tablesInProcess = TableDataCachePopulator.getTableDataCacheObjectMap();
        StringBuilder responseString = new StringBuilder("");
        if(tablesInProcess != null && !tablesInProcess.isEmpty())
        {
            Set<String> tablesKeySet = tablesInProcess.keySet();
            if(tablesKeySet != null && !tablesKeySet.isEmpty() )
            {
                for(String tableName: tablesKeySet)
                {
                    TableDataCachePopulator cachePopulator = tablesInProcess.get(tableName);

                    responseString.append(cachePopulator.getZUID()).append(",");
                    // The dbId field here comes from getDBIDWithHostIp rather than a plain dbId.
                    responseString.append(cachePopulator.getDBIDWithHostIp()).append(",");
                    responseString.append(1).append(",");
                    responseString.append(1).append(",");
                    responseString.append(1).append(",");
                    responseString.append(tableName).append(",");
                    double elapsedSecs = (System.currentTimeMillis() - cachePopulator.getStartTime())/1000l;
                    String startTime = new Date(cachePopulator.getStartTime()).toString();
                    responseString.append("Running ( Start Time : ").append(startTime).append(" Elapsed Secs : ").append(elapsedSecs).append(" )");
                    responseString.append(",").append(cachePopulator.getRequestID());
                    responseString.append("#");
                }
            }
        }
        String responseMsg=responseString.toString();
        // Drops the final "#". With no tables in process the message stays empty.
        if(!responseMsg.isEmpty() && responseMsg.length() > 0)
        {
            responseMsg=responseMsg.substring(0,responseMsg.length()-1);
        }
        out.print("SyncStatusInfo:" + IAMEncoder.encodeHTML(responseMsg));
        out.close();
    }
}
