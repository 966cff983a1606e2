/*
 * Decides per user or workspace whether sync uses flag bits in the change-data tables, and
 * supplies the matching strategy object. A static set of IDs that need no flag is loaded when the
 * class initializes and can be reloaded later. getSyncFlagType picks the flag-based or the
 * flag-free subclass. Callers must then call setAllFields, which builds the shared parameter array
 * that the subclasses' query builders read, before using the abstract sync operations.
 */
package com.zoho.columnardb.sync.flag;

import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SyncFlagType {
	
	private static final Logger LOGGER = Logger.getLogger(SyncFlagType.class.getName());
	
	/**
	 * Holds the user or workspace IDs that need no sync flag. It stays null until a non-empty
	 * configuration has been loaded.
	 */
	public static Set<Long> syncWithoutFlagSet; 
	protected boolean isSyncWithFlag; 
	protected String tableName;
	protected int controllerBit;			
	protected int controllerBitSet;
	protected int controllerBitReset;
	protected int bitOprWhere;
	protected int lastSyncFlag;		
	protected Timestamp lastSyncTime; 
	protected Timestamp lastSyncMinusTransactionTime;
	protected Object[][] valuesArr;
	
	/**
	 * Replaces the set only when the query returns rows, so an empty result or an error keeps the
	 * previous set. Rows whose first value is null are skipped, and that first column is cast to
	 * Long. Returns the log text so a caller can show the outcome.
	 */
	public static String initSyncWithoutFlagSet() { 
		String logMsg = "\nSync Flag Not Needed Set is "; 
		try {
			String query= QueryUtil.getSQLString("GetSyncFlagConfiguration");
			List<Object[]> syncFlagNotNeededList = SQLQueryAPI.getAsListOfArray(query,new RptSlaveAdapter(ChangeDataController.adminCredential));
			if(syncFlagNotNeededList != null && !syncFlagNotNeededList.isEmpty()) {
				syncWithoutFlagSet = new HashSet<>();
				for(Object [] syncFlagNotNeededArray : syncFlagNotNeededList) {
					if(syncFlagNotNeededArray != null && syncFlagNotNeededArray[0] != null) {
						Long zuId =  (Long) syncFlagNotNeededArray[0];
						syncWithoutFlagSet.add(zuId);
					}
				}
				logMsg = logMsg + "(Re) Initialized " + syncWithoutFlagSet.toString();
			}			
		}
		catch(Exception e) {
			logMsg = logMsg + "Exception while loading sync flag not needed set " + e.getMessage();
		}
		log(logMsg);
		return logMsg;	
	}
	
	static {	
		initSyncWithoutFlagSet();
    }
   
	/**
	 * True unless either ID is in the no-flag set; a null or empty set means every ID needs the
	 * flag.
	 */
	public static boolean isSyncFlagNeeded(Long zuId,Long dbId) {
		boolean isSyncFlagNeeded = true;

		if(syncWithoutFlagSet != null && !syncWithoutFlagSet.isEmpty()) {
			if(syncWithoutFlagSet.contains(zuId) || syncWithoutFlagSet.contains(dbId)) {
				isSyncFlagNeeded = false;
			}
		}
		return isSyncFlagNeeded;
	}	
	
	public SyncFlagType(boolean isSyncWithFlag) {
		this.isSyncWithFlag = isSyncWithFlag;
	}

	/**
	 * The flag-based strategy needs both the data grid check and the caller's request to be true;
	 * if either is false, the flag-free strategy is returned.
	 */
	public static SyncFlagType getSyncFlagType(Long zuId, Long dbId, boolean isWithFlag) {
		if ((DataGridInstanceFetchUtil.isReadWriteDataGridWithSyncFlag(zuId, dbId)) && (isWithFlag)) {
			log("configures SyncWithFlag as SyncFlagType Object");
			return new SyncWithFlag();
		}
		log("configures SyncWithoutFlag as SyncFlagType Object");
		return new SyncWithoutFlag();
	}


	/**
	 * Must run before the query builders, since they read valuesArr. Both timestamps must be
	 * non-null because their text goes into the parameters.
	 */
	public void setAllFields(String tableName, int controllerBit, int controllerBitSet, int controllerBitReset, int bitOprWhere, int lastSyncFlag, Timestamp lastSyncTime, Timestamp lastSyncMinusTransactionTime) {
		this.tableName = tableName;
		this.controllerBit = controllerBit;
		this.controllerBitSet = controllerBitSet;
		this.controllerBitReset = controllerBitReset;
		this.bitOprWhere = bitOprWhere;
		this.lastSyncFlag = lastSyncFlag;
		this.lastSyncTime = lastSyncTime;
		this.lastSyncMinusTransactionTime = lastSyncMinusTransactionTime;

		// LASTSYNCFLAG_WITHBIT is the last sync flag scaled by the controller bit: a flag of 1
		// with controllerBit 4 gives 4, and a flag of 0 gives 0.
		this.valuesArr = new Object[][] {
			{"TABLENAME",tableName},
			{"CONTROLLERBIT",controllerBit},
			{"CONTROLLERBIT_SET",controllerBitSet},
			{"CONTROLLERBIT_RESET",controllerBitReset},
			{"BITOPRWHERE",bitOprWhere},
			{"LASTSYNCFLAG",lastSyncFlag},
			{"MODTIME",lastSyncTime.toString()},
			{"SYNCMINUSTRANSTIME",lastSyncMinusTransactionTime.toString()},
			{"LASTSYNCFLAG_WITHBIT",(lastSyncFlag * controllerBit)}
		};
	}


	public boolean isSyncWithFlag() {
		return isSyncWithFlag;
	}

	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}
	
	/**
	 * Each subclass implements these; the flag-free subclass leaves the three CDC operations
	 * empty.
	 */
	abstract public void updateCDCTable(int syncFlagBitPosition, String tableName, String syncStartTime, ReUseRptSlaveAdapter userAdapter) throws Exception;
	
	abstract public void markRowsForExistSync(ReUseRptSlaveAdapter userAdapter) throws Exception;
	
	abstract public void deleteCDCRowsForExistSync(ReUseRptSlaveAdapter userAdapter) throws Exception;

	abstract public String getDeleteRowsIdQueryString() throws Exception;
	
	abstract public String getRowsToInsertQueryString() throws Exception;

	abstract public String getInsertRowsIdQueryString() throws Exception;

	abstract public String getResetOldMarkedRowsQueryString() throws Exception;

	abstract public String getRowsToTempTableQueryString() throws Exception;
	
}
