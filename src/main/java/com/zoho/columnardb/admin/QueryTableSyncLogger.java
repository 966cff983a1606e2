/*
 * Collects the timing and outcome of one query-table materialization and sends them as a single
 * "materialization" structured log record through LogAPI. Callers construct it with the database,
 * table and query level, fill in the setters, and then call logInfo. Fields never set are logged
 * with their defaults of 0, false or null.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryTableSyncLogger
{
    private long dbId;
    private long tableId = 0;
    private long tableCreationTime = 0;
    /**
     * Boxed, so it can be null and is logged as given.
     */
    private Integer queryTableLevel;
    private long materializationTime = 0;
    private boolean isMaterializationEnabled;
    private boolean isMaterializationSuccessful;
    private String materializationFailureReason;

    private static final Logger LOGGER = Logger.getLogger(QueryTableSyncLogger.class.getName());

    public QueryTableSyncLogger(long dbId, long tableId, Integer queryTableLevel)
    {
        this.dbId = dbId;
        this.tableId = tableId;
        this.queryTableLevel = queryTableLevel;
    }

    public void setMaterializationEnabled(boolean isMaterializationEnabled)
    {
        this.isMaterializationEnabled = isMaterializationEnabled;
    }
    
    public void setTableCreationTime(long tableCreationTime)
    {
        this.tableCreationTime = tableCreationTime;
    }
    
    public void setMaterializationTime(long materializationTime)
    {
        this.materializationTime = materializationTime;
    }

    /**
     * Stores the negation of its argument: passing true (killed) records the materialization as
     * unsuccessful.
     */
    public void setMaterializationSuccessful(boolean isKilled)
    {
        this.isMaterializationSuccessful = !isKilled;
    }

    public void setMaterializationFailureReason(String materializationFailureReason)
    {
        this.materializationFailureReason = materializationFailureReason;
    }

    public void logInfo()
    {
        ZLMap map = new ZLMap();
        // The request ID comes from the calling thread's log-client context, so logInfo should run
        // on the request's thread.
        map.put("req_id", LogClientThreadLocal.getRequestID());
        map.put("node_id", ChangeDataController.nodeID);
        // The engine label comes from the static engine flag, not from this object.
        map.put("dbEngine", ChangeDataController.isVectorwiseEngine ? "Vectorwise" : "CStore");
        map.put("dbId", dbId);
        map.put("tableId", tableId);
        map.put("query_level", queryTableLevel);
        // Both times are divided by 1000 using integer division, which truncates: 2500 becomes 2.
        map.put("table_creation_time", tableCreationTime/1000);
        map.put("materialization_time", materializationTime/1000);
        map.put("materialization_enabled", isMaterializationEnabled);
        map.put("materialization_successful", isMaterializationSuccessful);
        map.put("failure_reason", materializationFailureReason);
        // A logging failure is caught and written to the Java logger, so logInfo does not throw
        // because of it.
        try{
                LogAPI.log("materialization", map);
        }
        catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Exception qtsynclogger", ex);
        }
    }
}
