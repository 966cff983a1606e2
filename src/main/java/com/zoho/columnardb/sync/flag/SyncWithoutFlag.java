package com.zoho.columnardb.sync.flag;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads changes straight from the _dml_cdc table with no per-node bit, so marking, CDC updates and
 * CDC deletes are all skipped.
 */
public class SyncWithoutFlag extends SyncFlagType {
	private final static Logger LOGGER = Logger.getLogger(SyncWithoutFlag.class.getName());

	public SyncWithoutFlag() {
		super(false);
	}

	/**
	 * No CDC table updation required for sync without flag needed tables
	 */
	@Override
	public void updateCDCTable(int syncFlagBitPosition, String tableName, String syncStartTime, ReUseRptSlaveAdapter userAdapter) throws Exception {
		// do nothing
	}

	/**
	 * No need to mark rows in CDC table, instead it will fetched directly from _dml_cdc table
	 */
	@Override
	public void markRowsForExistSync(ReUseRptSlaveAdapter userAdapter) throws Exception {
		// do nothing
	}

	/**
	 * No CDC entry created for this table, so no need of deletedCDCEntry
	 */
	@Override
	public void deleteCDCRowsForExistSync(ReUseRptSlaveAdapter userAdapter) throws Exception {
		// do nothing
	}

	@Override
	public String getDeleteRowsIdQueryString() throws Exception {
		return QueryUtil.getSQLString("GetDeletedRowsIdForSyncWithoutSyncFlag", valuesArr);
	}

	@Override
	public String getRowsToInsertQueryString() throws Exception {
		return QueryUtil.getSQLString("GetModifiedRowsForSyncWithoutSyncFlag", valuesArr);
	}

	@Override
	public String getInsertRowsIdQueryString() throws Exception {
		return QueryUtil.getSQLString("GetModifiedRowsIdForSyncWithoutSyncFlag", valuesArr);
	}

	/**
	 * No rows are ever marked, so there is nothing to reset; callers get an empty string, not a
	 * query.
	 */
	@Override
	public String getResetOldMarkedRowsQueryString() throws Exception {
		return "";
	}

	@Override
	public String getRowsToTempTableQueryString() throws Exception {
		return QueryUtil.getSQLString("GetModifiedRowsForNewSyncModelWithoutSyncFlag", valuesArr);
	}

	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}

}
