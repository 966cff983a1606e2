/*
 * Flag-based sync strategy: it marks change-data rows with this node's bit and builds the sync
 * queries from the parameters set by setAllFields. updateCDCTable tags rows with a per-position
 * flag value for the initial sync. markRowsForExistSync and the query getters work from the shared
 * parameter array, and on-premise builds also delete processed change-data rows.
 */
package com.zoho.columnardb.sync.flag;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncWithFlag extends SyncFlagType {

	private final static Logger LOGGER = Logger.getLogger(SyncWithFlag.class.getName());

	public SyncWithFlag() {
		super(true);
	}

	@Override
	public void updateCDCTable(int syncFlagBitPosition, String tableName, String syncStartTime, ReUseRptSlaveAdapter userAdapter) throws Exception {
		// Moves the start time back by the transaction window, which is given in seconds; with
		// transTime 30 the cutoff is 30000 ms before syncStartTime. syncStartTime must be a
		// millisecond count written as text.
		Timestamp syncStartMinusTrasactionTime = new Timestamp(Long.parseLong(syncStartTime) - (ChangeDataController.transTime * 1000));
		// Positions sit two bits apart: position 1 gives 1, 2 gives 4, 3 gives 16, and 15 gives
		// 4^14 = 268435456, which still fits in an int.
		int ORFlag = (int) Math.pow(4, (syncFlagBitPosition - 1));
		log("ORFlag:" + ORFlag);
		String updateCDCStr = QueryUtil.getSQLString("UpdateCDCTableForInitialSync", new Object[][] { { "TABLENAME", tableName }, { "ORFLAG", ORFlag }, { "MODTIME", syncStartMinusTrasactionTime.toString() } });
		log("No of rows marked:" + updateCDCStr + " for table " + tableName);
		SQLQueryAPI.executeUpdate(updateCDCStr, userAdapter);
	}

	@Override
	public void markRowsForExistSync(ReUseRptSlaveAdapter userAdapter) throws Exception {
		String markQueryStr = QueryUtil.getSQLString("MarkRowsForExistSync", valuesArr);
		log(markQueryStr);
		long markedCount = SQLQueryAPI.executeUpdate(markQueryStr, userAdapter);
		log("No of rows marked:" + markedCount + " for table " + tableName);
	}

	@Override
	public void deleteCDCRowsForExistSync(ReUseRptSlaveAdapter userAdapter) throws Exception {
		if (ChangeDataController.isOnPremiseBuild) {
			String deleteQueryStr = QueryUtil.getSQLString("DeleteFromCDCTable", new Object[][] { { "TABLENAME", tableName + "_dml_cdc" }, { "MODTIME", lastSyncMinusTransactionTime.toString() } });
			log(deleteQueryStr);
			long deletedCount = SQLQueryAPI.executeUpdate(deleteQueryStr, userAdapter);
			log("No of rows deleted from CDC : " + deletedCount);
		}
	}

	@Override
	public String getDeleteRowsIdQueryString() throws Exception {
		log("selecting rows for delete from dml_cdc table " + tableName);
		return QueryUtil.getSQLString("GetDeletedRowsIdForSync", valuesArr);
	}

	@Override
	public String getRowsToInsertQueryString() throws Exception {
		log("selecting rows to insert into _insert table " + tableName);
		return QueryUtil.getSQLString("GetModifiedRowsForSync", valuesArr);
	}

	@Override
	public String getInsertRowsIdQueryString() throws Exception {
		log("selecting _ZDBID to insert into table " + tableName);
		return QueryUtil.getSQLString("GetModifiedRowsIdForSync", valuesArr);
	}

	@Override
	public String getResetOldMarkedRowsQueryString() throws Exception {
		log("resetting already marked records after sync finish for table " + tableName);
		return QueryUtil.getSQLString("ResetMarkedRowsForExistSync", valuesArr);
	}

	@Override
	public String getRowsToTempTableQueryString() throws Exception {
		log("selecting rows to insert into _temp table " + tableName);
		return QueryUtil.getSQLString("GetModifiedRowsForNewSyncModel", valuesArr);
	}
	
	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}

}
