/*
 * Describes one sync request over a group of related tables, with identity reduced to a single
 * root table id. Two objects with the same root are equal and hash alike, whatever their lists,
 * maps or subtype.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.relmodel.RelationalObject;

import java.util.List;
import java.util.Map;

public class SyncRelObject {

	public List<Long> tableIds = null;
	public Map<Long, TableModDetails> tableModDetailsMap = null;
	public boolean isCyclic;
	private int syncSubType;
	public RelationalObject relObject = null;
	private final long rootTableId;
	public List<SyncTableObject> syncFlatList = null;
	private int hash;

	public SyncRelObject(List<Long> tableIds, Map<Long, TableModDetails> tableModDetailsMap, int syncSubType, RelationalObject relObject, List<SyncTableObject> syncFlatList, boolean isCyclic) {
		this.tableIds = tableIds;
		this.tableModDetailsMap = tableModDetailsMap;
		this.syncSubType = syncSubType;
		this.relObject = relObject;
		this.syncFlatList = syncFlatList;
		this.isCyclic = isCyclic;
		if(tableIds != null){
			// The root is the last id of tableIds, or, when that list is null, the first entry of
			// syncFlatList. An empty list here throws IndexOutOfBoundsException.
			this.rootTableId = tableIds.get(tableIds.size() -1);
		} else {
			this.rootTableId = syncFlatList.get(0).tableId;
		}
	}

	public int getSyncSubType() {
		return syncSubType;
	}

	public void updateSyncSubType(int syncSubType) {
		this.syncSubType = syncSubType;
	}

	public void updateTableModDetailsMap(Map<Long, TableModDetails> tableModDetailsMap) {
		this.tableModDetailsMap = tableModDetailsMap;
	}

	@Override
	public int hashCode() {
		// Hash is cached with 0 meaning not yet computed, e.g. root 5 gives 31 + 5 = 36.
		if (this.hash == 0) {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (rootTableId ^ (rootTableId >>> 32));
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
		SyncRelObject other = (SyncRelObject) obj;
		if (rootTableId != other.rootTableId) {
				return false;
		}
		return true;
	}
	
}
