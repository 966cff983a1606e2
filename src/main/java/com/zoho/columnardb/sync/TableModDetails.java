/*
 * Holds one table's last sync time and the latest DDL, DML, truncate and column-add times, and
 * from them works out what kind of sync the table needs. getSyncSubType returns 1 when
 * lastSyncTime is 0; otherwise getSyncSubTypeExceptNew compares each modification time with
 * lastSyncTime. A later DDL time gives 2, and a later truncate, DML or column-add time, or a due
 * time-based refresh, gives 3; anything else gives 0. Callers record changes through the update
 * and set methods and then move lastSyncTime forward, so the next check compares against the new
 * sync time.
 */
package com.zoho.columnardb.sync;

import java.util.Calendar;

public class TableModDetails {

	private long lastSyncTime; 
	private long lastDDLModTime;
	private long lastDMLModTime;
	private long lastDesignModTime;
	private long lastTruncateAddTime;
	private int lastSyncFlag;
	/**
	 * 0 turns time-based refresh off, -1 means refresh when the calendar day changed, and a
	 * positive value is a period in seconds.
	 */
	private long refreshTimeInterval;
	private long lastColumnAddTime;
	
	public TableModDetails(long lastSyncTime, int lastSyncFlag, long lastDDLModTime, long lastDMLModTime, long lastTruncateAddTime, long refreshTimeInterval) {
	    this(lastSyncTime, lastSyncFlag, lastDDLModTime, lastDMLModTime, lastTruncateAddTime, refreshTimeInterval, 0L);
	}
	
	public TableModDetails(long lastSyncTime, int lastSyncFlag, long lastDDLModTime, long lastDMLModTime, long lastTruncateAddTime, long refreshTimeInterval, long lastColumnAddTime) {
		this.lastSyncTime = lastSyncTime;
		this.lastSyncFlag = lastSyncFlag;
		this.lastDDLModTime = lastDDLModTime;
		this.lastDMLModTime = lastDMLModTime;
		this.lastTruncateAddTime = lastTruncateAddTime;
		this.lastColumnAddTime = lastColumnAddTime;
		this.refreshTimeInterval = refreshTimeInterval;
	}
	private boolean isNewTable() {
		return lastSyncTime == 0L;
	}
	private boolean isDDLModified() {
		// Strict comparison: a DDL time equal to the last sync time counts as already synced.
		return lastSyncTime < lastDDLModTime;
	}
	private boolean isDMLModified() {
		return lastSyncTime < lastDMLModTime;
	}
	// Sub types: 1 = new table, 2 = DDL modified, 3 = data modified, 0 = no modification
	public int getSyncSubType() {
		if(isNewTable()) {
			return 1;
		}
		return getSyncSubTypeExceptNew();
	}
	public int getSyncSubTypeExceptNew() {
		// DDL is checked before any data change, so it wins: with lastSyncTime 100, DDL 150 and
		// DML 200 the result is 2, not 3.
		if(isDDLModified()) {
			return 2;
		}
		if(isTruncateAdded() || isDMLModified()|| isColumnAdditionOnlyDone() || isCurrentDateQueriesNeedsRefresh()) {
			return 3;
		}
		
		return 0;
	}
	public void updateDDLModTime(long ddlModTime) {
		this.lastDDLModTime = ddlModTime;
	}
	public void updateDMLModTime(long dmlModTime) {
		this.lastDMLModTime = dmlModTime;
	}
	
	public void updateLastSyncFlag(int lastSyncFlag) {
		this.lastSyncFlag = lastSyncFlag;
	}
	
	public void updateLastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	
	public void updateTableSyncInfo(long lastSyncTime, int lastSyncFlag) {
		this.lastSyncTime = lastSyncTime;
		this.lastSyncFlag = lastSyncFlag;
	}
	
	public long getLastSyncTime() {
		return lastSyncTime;
	}
	
	/**
	 * Returns the sync time only when newer DML exists and -1 otherwise: sync 100 with DML 120
	 * gives 100, but DML 100 gives -1.
	 */
	public long getLastSyncTimeIfOld() {
		if(lastSyncTime < lastDMLModTime) {
			return lastSyncTime;
		}
		else {
			return -1L;
		}
	}
	public int getLastSyncFlag() {
		return lastSyncFlag;
	}
	public long getLastDDLModTime() {
		return lastDDLModTime;
	}
	public long getLastDMLModTime() {
		return lastDMLModTime;
	}
	
	public void setLastDesignModTime(long lastDesignModTime) {
		this.lastDesignModTime = lastDesignModTime;
	}
	
	public long getLastDesignModTime() {
		return lastDesignModTime;
	}
	public long getLastTruncateAddTime() {
		return lastTruncateAddTime;
	}
	public void setLastTruncateAddTime(long lastTruncateAddTime) {
		this.lastTruncateAddTime = lastTruncateAddTime;
	}
	
	public void setLastColumnAddTime(long lastColumnAddTime) {
	    this.lastColumnAddTime = lastColumnAddTime;
	}
	public boolean isTruncateAddedWithoutDDL() {
		// True only when a truncate is newer than the last sync and neither a DDL change nor a
		// column addition is.
		return !isDDLModified() && !isColumnAdditionOnlyDone() && isTruncateAdded();
	}
	private boolean isTruncateAdded() {
		return lastSyncTime < lastTruncateAddTime;
	}
	
	public boolean isColumnAdditionOnlyDone() {
        return lastColumnAddTime > lastSyncTime;
    }
	
	public long getLastColumnAddTime() {
	    return lastColumnAddTime;
	}
	public boolean isCurrentDateQueriesNeedsRefresh() {
		 // Any value other than -1 or a positive number ends up returning false.
		 if(refreshTimeInterval != 0L) {
			 try {
				 long diffInMillis = System.currentTimeMillis() - lastSyncTime;
				 Calendar systemCal = Calendar.getInstance();
				 Calendar syncedCal = Calendar.getInstance();
				 systemCal.setTimeInMillis(System.currentTimeMillis());
				 syncedCal.setTimeInMillis(lastSyncTime);

				 // Built from year, zero-based MONTH and DAY_OF_MONTH in the default time zone,
				 // and used only for the equality test below.
				 String currDateStr = String.valueOf(systemCal.get(Calendar.YEAR)) + String.valueOf(systemCal.get(Calendar.MONTH)) + String.valueOf(systemCal.get(Calendar.DAY_OF_MONTH));
				 String syncedDateStr = String.valueOf(syncedCal.get(Calendar.YEAR)) + String.valueOf(syncedCal.get(Calendar.MONTH)) + String.valueOf(syncedCal.get(Calendar.DAY_OF_MONTH));
				  if (refreshTimeInterval == -1L ) {
					// For -1, a sync made on an earlier calendar day triggers a refresh even if
					// only minutes have passed.
					return (!currDateStr.equals(syncedDateStr));
				  }
				  else if (refreshTimeInterval > 0 ) {
					// Interval is in seconds: 300 becomes 300000 ms, so a table last synced 5 or
					// more minutes ago returns true.
					if(diffInMillis >= (refreshTimeInterval * 1000L)) {
						return true;
					}
				 }
			 }
			 catch(Exception ex) {
				 // Any failure while computing the dates means no refresh.
				 return false;
			 }
		 }
		 return false;
	}

}
