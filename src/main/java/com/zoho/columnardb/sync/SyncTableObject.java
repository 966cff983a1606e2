/*
 * Names one table in a sync by id, with equality and hashing based only on that id. It caches the
 * sync subtype read from its modification details until reset.
 */
package com.zoho.columnardb.sync;

public class SyncTableObject {

	public final long tableId;

	private int syncSubType=-1;

	public TableModDetails tableModDetails;
	
	private int hash;

	public SyncTableObject(long tableId, TableModDetails tableModDetails) {
		this.tableId = tableId;
		this.tableModDetails = tableModDetails;
	}

	@Override
	public int hashCode() {
		// Cached hash from the id alone, e.g. tableId 7 gives 31 + 7 = 38.
		if (this.hash == 0) {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (tableId ^ (tableId >>> 32));
			this.hash = result;
		}
		return this.hash;
	}

	@Override
	public boolean equals( Object obj ) {
		 if ( this == obj ){
			return true;
		 }
		 if ( obj == null ){
			return false;
		 }
		 if ( getClass() != obj.getClass() ){
			return false;
		 }
		SyncTableObject other = (SyncTableObject) obj;
		if (tableId != other.tableId) {
				return false;
		}
		return true;
	}
	
	public int getSyncSubType() {
		//it will be initialized after first call getSyncSubType() and kept until resetSyncSubType()
		if(syncSubType == -1) {
			syncSubType = tableModDetails.getSyncSubType();
		}
		return syncSubType;
	}

	public void resetSyncSubType() {
		this.syncSubType = -1;
	}
	
}
