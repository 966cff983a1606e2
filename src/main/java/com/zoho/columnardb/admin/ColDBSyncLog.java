/*
 * Collects the details of one sync run and sends them as one structured log record. The
 * constructor fixes the request, user, database and engine identity. The setters fill counts,
 * timings, status and error details as the run proceeds. logSyncDetails then copies every field
 * into a ZLMap and logs it through LogAPI under the name syncdetails. Fields that are never set
 * keep their defaults: -1 for the status and type fields, and 0 or an empty string elsewhere.
 */
package com.zoho.columnardb.admin;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ColDBSyncLog
{
    private String vwReqID = "";
    private String reqID = "";
    private String dbEngine = "";
    private long zuID = 0L;
    private long dbID = 0L;
    private String tblList = "";
    private String clientIP = "";
    private long totalRecordUpdateCount = 0;
    private long insertRecordUpdateCount = 0;
    private long deleteRecordUpdateCount = 0;
    private int sync_sub_type = -1;
    private int syncStatus = -1;
    private int syncType = -1;
    private long syncStartTime = 0L;
    private long syncExecutionTime = 0L;
    private long lockWaitTime = 0L;
    private String exception = "";
    private String sqlState = "";
    private int errorCode = 0;

    public ColDBSyncLog(String vwReqID, String reqID, long zuID, long dbID, String clientIP, boolean isVectorwiseEngine)
    {
        this.vwReqID = vwReqID;
        this.reqID = reqID;
        this.zuID = zuID;
        this.dbID = dbID;
        this.clientIP = clientIP;

        // The boolean picks one of two engine labels, which is written out as db_engine.
        this.dbEngine = isVectorwiseEngine ? "Vectorwise" : "CStore";
    }
    private static final Logger LOGGER = Logger.getLogger(ColDBSyncLog.class.getName());


    public void setTblList(String tblList)
    {
        this.tblList = tblList;
    }

    public String getTblList()
    {
        return tblList;
    }

    /**
     * Stores the three counts as given; the total is not derived here from the insert and delete
     * counts.
     */
    public void setRecordUpdateCount(long totalRecordUpdatecount, long insertRecordUpdatecount, long deleteRecordUpdatecount)
    {
        this.totalRecordUpdateCount = totalRecordUpdatecount;
        this.insertRecordUpdateCount = insertRecordUpdatecount;
        this.deleteRecordUpdateCount = deleteRecordUpdatecount;
    }

    public void setSync_sub_type(int sync_sub_type)
    {
        this.sync_sub_type = sync_sub_type;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setSyncStartTime(long syncStartTime) {
        this.syncStartTime = syncStartTime;
    }

    public void setExecutionTime(long syncExecutionTime) {
        this.syncExecutionTime = syncExecutionTime;
    }

    public void setLockWaitTime(long lockWaitTime) {
        this.lockWaitTime = lockWaitTime;
    }

    /**
     * The error code and SQL state are always set together.
     */
    public void setErrorStatus(int errorCode, String sqlState) {
        this.errorCode = errorCode;
        this.sqlState = sqlState;
    }

    /**
     * Failures from LogAPI are caught and logged at SEVERE, so a failed log never reaches the
     * caller.
     */
    public void logSyncDetails(){
        try{
            LogAPI.log("syncdetails", getSyncDetails());
            LOGGER.log(Level.INFO, "! Sync Details logged !");
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception :: ", ex);
        }
    }

    private ZLMap getSyncDetails(){
        ZLMap map = new ZLMap();
        // thread_id is read at log time, from the thread that calls logSyncDetails.
        map.put("thread_id",Thread.currentThread().getId());
        map.put("req_id",reqID);
        map.put("zuid",zuID);
        map.put("vw_req_id",vwReqID);
        map.put("dbid",dbID);
        map.put("db_engine",dbEngine);
        map.put("sync_start_time",syncStartTime);
        map.put("lock_wait_time",lockWaitTime);
        map.put("sync_type",syncType);
        map.put("sync_sub_type",sync_sub_type);
        map.put("sync_status", syncStatus);
        map.put("client_ip",clientIP);
        // The exception text fills both stacktrace and error_message.
        map.put("stacktrace",exception);
        // sync_time takes the value passed to setExecutionTime.
        map.put("sync_time",syncExecutionTime);
        map.put("error_code",errorCode);
        map.put("sql_state",sqlState);
        map.put("error_message",exception);
        map.put("deleted_row_count",deleteRecordUpdateCount);
        map.put("inserted_row_count",insertRecordUpdateCount);
        map.put("total_row_count",totalRecordUpdateCount);
        return map;
    }
}
