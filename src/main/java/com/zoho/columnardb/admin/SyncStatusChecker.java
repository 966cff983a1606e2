/*
 * Handles a GET that asks for a sync of a whole database or of listed tables, and writes back a
 * plain-text numeric sync status. Request parameters fill a SyncDBObject.
 * ChangeDataController.dbSync or tableSync runs it, and the response code, last sync time and
 * failure reason are then read back from that same object. A ColDBSyncLog is built per request and
 * placed in a thread-local, so code running later on the same thread can reach it. After the
 * writer is closed, a type-5 table request may still be queued for related-tables sync.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.UserActiveHoursInfoUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncObject;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncStatusChecker extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(SyncStatusChecker.class.getName());
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// DBID, ZUID and ZSOID are required: a missing or non-numeric value makes parseLong throw
		// before any output is written.
		long dbId = Long.parseLong(request.getParameter("DBID"));
		long zuId =  Long.parseLong(request.getParameter("ZUID"));
		long zsoId =  Long.parseLong(request.getParameter("ZSOID"));
		// When VWREQID is absent, "-1" is used as the request id for logging and on the sync
		// object.
		String vwReqId = request.getParameter("VWREQID") != null ? request.getParameter("VWREQID") : "-1";
		Object clusterId = request.getParameter("CLUSTERID");
		LogClientThreadLocal.setUserInfo(vwReqId, zuId);
		LogClientThreadLocal.setZOID(""+zsoId);
		String dbSync = request.getParameter("DBSYNC");
		String canUseRedis = request.getParameter("CANUSECACHE");
		if(canUseRedis != null ) {
			// This writes a static flag on ChangeDataController, so the value stays in effect for
			// later requests in this JVM; an absent parameter leaves it unchanged.
			ChangeDataController.canUseRedisMeta = Boolean.parseBoolean(canUseRedis);
		}
		// Boolean.valueOf(null) yields false, so a missing ISDATASHEETVIEW means not a datasheet
		// view.
		Boolean is_datasheet_view =  Boolean.valueOf(request.getParameter("ISDATASHEETVIEW"));
		String syncWaitTime = request.getParameter("SYNCWAITTIME");
		SyncDBObject syncDBObject=null;
		PrintWriter out = response.getWriter();
		// A data-cache engine answers status 6 at once, before any user-activity tracking or sync
		// logging.
		if(ChangeDataController.isDataCacheEngine) {
			out.print("SyncStatus:" + IAMEncoder.encodeHTML(String.valueOf(6)));
			return;
		}
		UserActiveHoursInfoUtil.updateUserActiveHourMap(zuId);
		ColDBSyncLog colDBSyncLogObj = new ColDBSyncLog(vwReqId,LogClientThreadLocal.getRequestID(),zuId, dbId,request.getRemoteAddr(), ChangeDataController.isVectorwiseEngine);
		LogColDBSyncThreadLocal.setColDBSyncLogObj(colDBSyncLogObj);
		long syncStartTime = System.currentTimeMillis();
		colDBSyncLogObj.setSyncStartTime(syncStartTime);
		int tableType = 0;
		boolean issyncalone = false;
		List<Long> tableIdList = null;
		// The presence of DBSYNC, whatever its value, selects a whole-database sync; otherwise
		// TABLETYPE and TABLEIDS drive a table sync.
		if(dbSync !=null)
		{
			// A read-only data grid refuses database syncs with code 14 and returns without
			// setting custom fields.
			if(DataGridInstanceFetchUtil.isReadOnlyDataGrid()){
				log("DB SYNC is not allowed in this controller since it is a DR Controller");
				out.print("SyncStatus:" + IAMEncoder.encodeHTML("14"));
				out.close();
				return;
			}
			colDBSyncLogObj.setSyncType(0);
            syncDBObject = new SyncDBObject(dbId,zuId,zsoId,0);
			syncDBObject.setColDBSyncObj(colDBSyncLogObj);
			syncDBObject.setPregenSyncReq(clusterId);
			// ADMINSYNC counts as false when absent.
			syncDBObject.continueWhileException = request.getParameter("ADMINSYNC") == null ? false : Boolean.parseBoolean(request.getParameter("ADMINSYNC"));
			// A failure reading the request id is only logged and the sync still runs, possibly
			// with requestIDVal and vwReqIdFrmApp left unset.
			try {
			syncDBObject.requestIDVal = LogClientThreadLocal.getRequestID();
			syncDBObject.vwReqIdFrmApp = vwReqId;
			}
			catch(Exception e) {
				log("Exception in retrieving the request ID from ThreadLocal on SyncStatusChecker Controller and exception is "+e);
			}

			boolean waitFor = Boolean.parseBoolean(request.getParameter("WAITFOR") == null ? "false" : request.getParameter("WAITFOR"));
			ChangeDataController.dbSync(syncDBObject,waitFor);
			LOGGER.log(Level.INFO, "SyncStatus returned from Controller for DB SYNC for dbID : {0} : {1}",new Object[]{dbId,syncDBObject.getResponse()});
		}
		else
		{
			// TABLETYPE is required on this path, because parseInt(null) throws
			// NumberFormatException.
			tableType = Integer.parseInt(request.getParameter("TABLETYPE"));
			colDBSyncLogObj.setSyncType(tableType);
 			syncDBObject = new SyncDBObject(dbId,zuId,zsoId,1, tableType);
			syncDBObject.setColDBSyncObj(colDBSyncLogObj);
			syncDBObject.setPregenSyncReq(clusterId);
 			// The datasheet flag is copied only when old data is disabled for datasheet views and
 			// the user is not listed as "#id#". For example, user 42 matches "#42#", but user 142
 			// does not.
 			if(ChangeDataController.isOldDataDisabledForDatasheetView && !(ChangeDataController.datasheetViewOldDataEnabledUsers.contains("#"+zuId+"#"))){
                syncDBObject.isDataSheetView = is_datasheet_view;
 			}
			try {
			syncDBObject.requestIDVal = LogClientThreadLocal.getRequestID();
			syncDBObject.vwReqIdFrmApp = vwReqId;
			}catch(Exception e) {
				log("Exception in retrieving the request ID from ThreadLocal on SyncStatusChecker Controller and exception is "+e);
			}
			issyncalone = Boolean.parseBoolean(request.getParameter("SYNCSTATUSONLY"));
			// Read-only or cleanup mode forces status-only mode, whatever SYNCSTATUSONLY says.
			if(ChangeDataController.isVWReadOnly || ChangeDataController.toBeCleanupSyncQueue){
				issyncalone = true;
			}
			colDBSyncLogObj.setTblList(request.getParameter("TABLEIDS"));
			// The first id in this list keys the forced-sync map and appears in the log line
			// below.
			tableIdList = RelationalUtil.getTableListFromString(request.getParameter("TABLEIDS"),"");
 			if(request.getParameter("DMLFORCEDSYNC") != null){
				// The property defaults to empty, so forced sync is allowed unless the user
				// appears there as "#id#".
				boolean isForcedSyncDisabled = System.getProperty("coldb.dml.forced.sync.disabled.users", "").contains("#"+zuId+"#");
				if(!(isForcedSyncDisabled)) {
					syncDBObject.isDMLForcedSync = Boolean.parseBoolean(request.getParameter("DMLFORCEDSYNC"));
					// Records when the first table was force-synced, replacing any earlier
					// timestamp for that id.
					SyncDelayChecker.dmlSyncForcedTablesMap.put(tableIdList.get(0),System.currentTimeMillis());
				} else {
					LOGGER.log(Level.INFO, "DML Forced Sync for {0} :: disabled status {1}",new Object[]{zuId,isForcedSyncDisabled});
				}
			}
			// RESPONSETIMEOUT takes precedence over SYNCWAITTIME. For example, RESPONSETIMEOUT=120
			// gives 90, while SYNCWAITTIME=60 alone gives 50.
			if(request.getParameter("RESPONSETIMEOUT") != null){
				syncDBObject.emailSchedulerResponseTimeOut = Integer.parseInt(request.getParameter("RESPONSETIMEOUT")) - 30;// send sync status 30 seconds before the response time out
			}
			else if(syncWaitTime != null) {
				syncDBObject.syncWaitTime = (Integer.parseInt(syncWaitTime)) - 10;
			}
			// WAITFORSYNCLOCK is read only for table types 3 and 4; other types keep the object's
			// default.
			if(tableType == 3 || tableType == 4) {
				syncDBObject.waitForSyncLock = Boolean.parseBoolean(request.getParameter("WAITFORSYNCLOCK"));
			}
			// Type 5 skips tableSync and reports code 5 immediately; its queueing happens after
			// the response is sent.
			if(tableType != 5) {
 				ChangeDataController.tableSync(syncDBObject, tableIdList, issyncalone);
			}
 			else {
				syncDBObject.isRelatedTablesSync = true;
 				syncDBObject.setResponse(5);
 			}
 			LOGGER.log(Level.INFO, "SyncStatus returned from Controller for Table SYNC & for table ID : {0} for dbID : {1} : {2} ",new Object[]{tableIdList.get(0),dbId,syncDBObject.getResponse()});
		}
		// In read-only or cleanup mode any code other than 0 becomes 6, which maps to 500 below.
		if((ChangeDataController.isVWReadOnly || ChangeDataController.toBeCleanupSyncQueue) && syncDBObject.getResponse() != 0) {
			syncDBObject.setResponse(6);
			LOGGER.log(Level.INFO, "SyncStatus returned from Controller change for read only mode: {0}",new Object[]{syncDBObject.getResponse()});
		}
		System.currentTimeMillis();
		// These fields are attached as the _custom_fields request attribute. _c_sync_status holds
		// the HTTP code from getSyncResponseStatusCode, not the raw sync code.
		ZLMap customFields = new ZLMap();
		customFields.put("_c_sync_status", getSyncResponseStatusCode(syncDBObject.getResponse()));
		customFields.put("_c_pregen_req", String.valueOf(syncDBObject.isPregenSyncReq()));
		customFields.put("_c_export_req", String.valueOf(syncDBObject.isExportOrMailSchedulerRequest()));
		customFields.put("_c_force_sync_req", String.valueOf(syncDBObject.isDMLForcedSync));
		customFields.put("_c_already_in_queue_req", String.valueOf(syncDBObject.isAlreadyInQueue));
		customFields.put("_c_old_data_status", String.valueOf(isOldData(syncDBObject.getResponse())));
		customFields.put("_c_old_data_time", getTime(syncDBObject.getLastSyncTime()));
		customFields.put("_c_sync_failure", syncDBObject.syncFailureReason);
		customFields.put("_c_sheetview_req", String.valueOf(syncDBObject.isDataSheetView));
		request.setAttribute("_custom_fields", customFields);

		colDBSyncLogObj.setSyncStatus(syncDBObject.getResponse());
		// Captured once, so the same value is written to the client and stored in
		// responseCodeSent.
		int responseSent = syncDBObject.getResponse();
		out.println("SyncStatus:"+IAMEncoder.encodeHTML(responseSent+""));
		boolean sendSyncFailureReason = Boolean.parseBoolean(System.getProperty("coldb.send.sync.failure.reason","true")); 
		// Only code 6 carries a failure-reason line, and the property can switch it off. The SQL
		// info array loses its brackets, so reason "r" with ["a", "b"] prints "r,a, b".
		if(sendSyncFailureReason && responseSent == 6) {
			String errorInfo = syncDBObject.syncFailureReason;
			errorInfo = errorInfo+","+ Arrays.toString(syncDBObject.sqlExceptionInfo).replaceAll("[\\[\\]]", "");
			out.println("SyncFailureReason:"+ (errorInfo));
		}
		// A value of -1 means there is no last sync time; otherwise the raw millisecond value is
		// sent.
		if(syncDBObject.getLastSyncTime() != -1) {
			out.print("SERVING_OLD_CACHE:"+syncDBObject.getLastSyncTime());
		}
		out.close();
		// Set after the writer is closed, so it records what the client actually received.
		syncDBObject.responseCodeSent = responseSent;
		// Queueing happens only on a writable grid not in read-only mode, for type 5 with
		// related-tables sync enabled. The client has already been told code 5.
		if(!ChangeDataController.isVWReadOnly && (DataGridInstanceFetchUtil.isReadWriteDataGrid())){
			if(ChangeDataController.isRelatedTablesSyncNeeded && tableType == 5){ 
			    syncDBObject.runningStatus = "Waiting In Related Tables Sync Queue";
			    syncDBObject.waitForSyncLock = true;
			    RelatedTablesOrReSyncQueue.getRelatedTablesOrReSyncQueue().addRelatedTablesOrReSyncObject(new RelatedTablesOrReSyncObject(syncDBObject));
		    }
		}
	}

	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}

	/**
	 * Codes 17 and 18 count as old data; they also map to 202 below.
	 */
	public static boolean isOldData(int responseCode){
		return (responseCode == 17 || responseCode == 18);
	}

	/**
	 * Formats with Date.toString in the JVM's default time zone; -1 gives an empty string.
	 */
	public static String getTime(long syncTime){
		if(syncTime != -1){
			return String.valueOf(new Date(syncTime));
		}
		return "";
	}

	/**
	 * Maps a sync code to an HTTP status for the log fields. Codes 0 and 1 give 200; 2 and 10
	 * through 13 give 504; 6 and 16 give 500; 17 and 18 give 202. Every other code, including 5
	 * and 14, gives 400.
	 */
	public static int getSyncResponseStatusCode(int responseCode){
		int statusCode = HttpServletResponse.SC_BAD_REQUEST;
		switch (responseCode){
			case 0:
			case 1:
				statusCode = HttpServletResponse.SC_OK;
			    break;
			case 2:
			case 10:
			case 11:
			case 12:
			case 13:
				statusCode = HttpServletResponse.SC_GATEWAY_TIMEOUT;
			    break;
			case 6:
			case 16:
				statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				break;
			case 17:
			case 18:
				statusCode = HttpServletResponse.SC_ACCEPTED;
			    break;
			default:
				statusCode = HttpServletResponse.SC_BAD_REQUEST;
				break;
		}
		return statusCode;
	}
}
