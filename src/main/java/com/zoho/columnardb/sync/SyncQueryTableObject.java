/*
 * Works out how a query table must be synced and stores the answer as a sub sync type code. It
 * first folds the codes of its relational and flat dependent objects, then compares a last sync
 * time against the DDL, DML, truncate, creation and failed-materialization times of the tables it
 * depends on. Callers fill the lists and maps through the add and set methods, then call
 * setSubSyncType or setDependentTablesSubSyncType. Both call setDependentSubSyncType first, and go
 * further only while the code is still -1 or 3. Equality and the cached hash depend on the query
 * table id and the dependent id set.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.relmodel.RelationalQueryObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SyncQueryTableObject is used for maintain the list of SyncRelObject (Relational Tables)
 *
 */
public class SyncQueryTableObject {

	private static final Logger LOGGER = Logger.getLogger(SyncQueryTableObject.class.getName());

	/**
	 * -1 means no decision yet; setDependentSubSyncType returns at once when the value is anything
	 * else, so a decided code is kept on repeat calls.
	 */
	public int syncSubType = -1;

	List<SyncRelObject> syncRelObjectsList = null;
	List<SyncTableObject> syncTableObjectList = null;
	List<Long> queryTableList = null;

	private final long queryTableId;
	/**
	 * Zero means not yet computed; it is filled on the first hashCode call from the dependent set
	 * held at that moment.
	 */
	private int hash;

	Set<Long> qryIdsDependentSet = new HashSet<>();
	Map<Long, TableModDetails> tableModDetailsMap = new HashMap<>();
	/**
	 * Filled by addDepenentSet from RelationalUtil; an id missing here counts as sync time 0 in
	 * setDependentTablesSubSyncType.
	 */
	Map<Long, Long> qryIdsLastSyncTimeMap = new HashMap<>();
	RelationalQueryObject relQtObject = null;

	public SyncQueryTableObject(long queryTableId) {
		this.queryTableId=queryTableId;
	}

	public int getSubSyncType() {
		return syncSubType;
	}

	/**
	 * Add SyncRelObject in SyncQueryTableObject
	 * @param relObject
	 */
	public void addSyncRelObject(SyncRelObject relObject){
		if(syncRelObjectsList == null){
			syncRelObjectsList = new ArrayList<>();
		}
		syncRelObjectsList.add(relObject);
	}


	/**
	 * Sets the sync sub type from the query tables and their dependent tables
	 * @param needToMaterialize
	 */
	public void setSubSyncType(boolean needToMaterialize){

		// Codes 1, 2 and 4 from dependent objects end the work here, since the guard below only
		// lets -1 or 3 through.
		setDependentSubSyncType();

		if(syncSubType == -1 || syncSubType==3) {

			if(queryTableList!=null) {
				for(Long queryTableID : queryTableList) {

					// tableModDetailsMap must hold an entry for every query table and dependent
					// id, or get returns null and the next call throws.
					TableModDetails queryTableModDetails = tableModDetailsMap.get(queryTableID);
					
					// A nonzero code in the query table's own details is adopted; 3 moves on to
					// the next query table without checking its dependents, and any other value
					// ends the loop.
					if(queryTableModDetails.getSyncSubType() != 0) {
						syncSubType = queryTableModDetails.getSyncSubType();
						if(syncSubType != 3) {
							break;
						} else {
							continue;
						}
					}

					// relQtObject must be set before this point whenever queryTableList is
					// non-empty.
					Set<Long> dependentTablesList = relQtObject.getDependentTablesListForInitialQuery(queryTableID);
					if(dependentTablesList != null){
						for(Long dependentTableId : dependentTablesList) {
							TableModDetails dependentTableModDetails = tableModDetailsMap.get(dependentTableId);
							Long dependentTableCreatedTime = SyncMetaDataCache.getInstance().getTableCreatedTime(dependentTableId);
							
							if(ChangeDataController.isNewQueryTableMode) {

								// A dependent whose schema changed after the query table's last
								// sync, or whose failed materialized view sync is later, forces
								// code 2 at once.
								if(queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastDDLModTime() || (needToMaterialize && !SyncUtil.isQueryTableAsMaterializedView(dependentTableId) && queryTableModDetails.getLastSyncTime() < SyncUtil.getFailedMaterializedViewSyncTime(dependentTableId))) {
									syncSubType = 2;
									return;
								}

								// The check is on unless the property is set to something other
								// than "true"; for example last sync 1000 and dependent created at
								// 1500 gives code 2.
								if(Boolean.valueOf(System.getProperty("coldb.use.table.createdtime.map", "true")) && (dependentTableCreatedTime != null && queryTableModDetails.getLastSyncTime() < dependentTableCreatedTime)){
									LOGGER.log(Level.INFO, "Using table created time map for dep table {0} :: {1} :: {2}", new Object[]{dependentTableId, queryTableModDetails.getLastSyncTime(), dependentTableCreatedTime});
									syncSubType = 2;
									return;
								}
								
								// Code 3 is recorded but the loop keeps going, so a later
								// dependent can still raise it to 2.
								if(dependentTableModDetails.isCurrentDateQueriesNeedsRefresh() || (needToMaterialize && (queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastDMLModTime() || queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastTruncateAddTime()))) {
									syncSubType = 3;
								}

							}else {
								// Without the new query table mode, any newer DDL, DML, sync or
								// truncate time on a dependent, or a current-date refresh flag,
								// forces code 2.
								if(queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastDDLModTime() || queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastDMLModTime() || queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastSyncTime() || queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastTruncateAddTime() || dependentTableModDetails.isCurrentDateQueriesNeedsRefresh()) {
									syncSubType = 2;
									return;
								}
							}

						}
						
					}
				}

				// No trigger fired, yet the query tables are not present, so code 2 is used.
				if(syncSubType == -1 && ! SyncUtil.isQueryTablesExist(queryTableList)) {
					syncSubType = 2;
				}
			}

			// If nothing fired, the code becomes 0.
			syncSubType = (syncSubType == -1)?0:syncSubType;

		}

	}

	/**
	 * Compares the caller's lastSyncTime against every id in qryIdsDependentSet, rather than the
	 * per-table sync times used by setSubSyncType.
	 */
	public void setDependentTablesSubSyncType(long lastSyncTime, boolean needToMaterialize) throws Exception {
		long startTime = System.currentTimeMillis();
		setDependentSubSyncType();
		
		if(syncSubType == -1 || syncSubType == 3) {

			// Fewer recorded sync times than dependents forces a full pass; for example 3
			// dependents with only 2 sync times gives code 2.
			if(qryIdsLastSyncTimeMap==null || qryIdsLastSyncTimeMap.size() < qryIdsDependentSet.size()) {
				// Not all tableIds are synced, hence resync all tables
				String depIdString = (qryIdsDependentSet != null)?qryIdsDependentSet.toString():"No dependent tables";
				LOGGER.log(Level.INFO, "Less than dependentSet count {0}", depIdString);
				syncSubType = 2;
				return ;
			}

			boolean isNotNull = qryIdsLastSyncTimeMap != null;
			for(Long dependentTableOrQueryTableId : qryIdsDependentSet) {
				long dependentTableLastDDLModTime = tableModDetailsMap.get(dependentTableOrQueryTableId).getLastDDLModTime();
				long dependentTableLastDMLModTime = tableModDetailsMap.get(dependentTableOrQueryTableId).getLastDMLModTime();
				long dependentTableLastTruncateAddTime = tableModDetailsMap.get(dependentTableOrQueryTableId).getLastTruncateAddTime();
				boolean isCurrentDateQueriesNeedsRefresh = tableModDetailsMap.get(dependentTableOrQueryTableId).isCurrentDateQueriesNeedsRefresh();
				Long dependentTableCreatedTime = SyncMetaDataCache.getInstance().getTableCreatedTime(dependentTableOrQueryTableId);
				// The default of 0 means an id with no recorded sync time never trips the
				// dependentTableSyncTime > lastSyncTime test.
				long dependentTableSyncTime = isNotNull ? qryIdsLastSyncTimeMap.getOrDefault(dependentTableOrQueryTableId, 0L) : 0;

				if(ChangeDataController.isNewQueryTableMode) {
					if(lastSyncTime < dependentTableLastDDLModTime 
							|| (needToMaterialize && !SyncUtil.isQueryTableAsMaterializedView(dependentTableOrQueryTableId) && lastSyncTime < SyncUtil.getFailedMaterializedViewSyncTime(dependentTableOrQueryTableId))) {
						LOGGER.log(Level.INFO, "New Query Table Mode LASTSYNC :: "+lastSyncTime+ " ID :: "+ dependentTableOrQueryTableId + " LASTDDL :: "+dependentTableLastDDLModTime+ " FailedTime ::"+SyncUtil.getFailedMaterializedViewSyncTime(dependentTableOrQueryTableId.longValue()));
						syncSubType = 2;
						return;
					}

					if(Boolean.valueOf(System.getProperty("coldb.use.table.createdtime.map", "true")) && (dependentTableCreatedTime != null && lastSyncTime < dependentTableCreatedTime)){
						LOGGER.log(Level.INFO, "Using table created time map for dep table {0} :: {1} :: {2}", new Object[]{dependentTableOrQueryTableId, lastSyncTime, dependentTableCreatedTime});
						syncSubType = 2;
						return;
					}
					
					// With materialization, a dependent synced after lastSyncTime also gives code
					// 3, as do newer DML or truncate times.
					if(isCurrentDateQueriesNeedsRefresh || (needToMaterialize && (lastSyncTime < dependentTableLastDMLModTime || lastSyncTime < dependentTableLastTruncateAddTime || dependentTableSyncTime > lastSyncTime))) {
						syncSubType = 3;
					}
				}else {

					// The old mode treats each of these conditions as a full code 2, DML and
					// truncate only when materializing.
					if(lastSyncTime < dependentTableLastDDLModTime || (needToMaterialize && (lastSyncTime < dependentTableLastDMLModTime || lastSyncTime < dependentTableLastTruncateAddTime)) || dependentTableSyncTime > lastSyncTime || isCurrentDateQueriesNeedsRefresh) {
						LOGGER.log(Level.INFO, "Old Query Table Mode");
						syncSubType = 2;
						return;
					}
				}

			}

			// Only reached when no dependent fired; query tables missing from the system still
			// force code 2.
			if(syncSubType == -1 && queryTableList!=null && ! SyncUtil.isQueryTablesExist(queryTableList)) {
				LOGGER.log(Level.INFO, "Query Tables not exists in system {0}", queryTableList.toString());
				syncSubType = 2;
				return;
			}

			syncSubType = (syncSubType == -1)?0:syncSubType;

		}
		// Logged only when no branch above returned early, including the case where the guard was
		// skipped.
		LOGGER.log(Level.INFO, "Time taken to fetch sub sync type is {0} ms", (System.currentTimeMillis() - startTime ));
	}

	/**
	 * Relational objects are scanned before flat tables: the first 1, 2 or 4 wins at once, while 3
	 * is kept and can still be replaced by a later 1, 2 or 4. Flat tables are checked for 1, 2 and
	 * 3 only.
	 */
	public void setDependentSubSyncType(){
		if(syncSubType!=-1) {
			return ;
		}

		if(syncRelObjectsList!=null) {
			for(int i=0;i<syncRelObjectsList.size();i++) {

				if(syncRelObjectsList.get(i).getSyncSubType()==1) {
					syncSubType = 1;
					return;
				}

				if(syncRelObjectsList.get(i).getSyncSubType()==2) {
					LOGGER.log(Level.INFO, "Sync Relation Tables - ReSYNC ");
					syncSubType = 2;
					return;
				}

				if(syncRelObjectsList.get(i).getSyncSubType()==3) {
					syncSubType = 3;
				}
				
				if(syncRelObjectsList.get(i).getSyncSubType() == 4) {
					syncSubType = 4;
					return ;
				}
			}
		}

		if(syncTableObjectList!=null) {
			for(int i=0;i<syncTableObjectList.size();i++) {
				if(syncTableObjectList.get(i).getSyncSubType()==1) {
					syncSubType = 1;
					return;
				}

				if(syncTableObjectList.get(i).getSyncSubType()==2) {
					LOGGER.log(Level.INFO, "Sync Flat Tables - ReSYNC :: {0}", syncTableObjectList.get(i).tableId);
					syncSubType = 2;
					return;
				}

				if(syncTableObjectList.get(i).getSyncSubType()==3) {
					syncSubType = 3;
				}

			}
		}

	}

	// After Updating the query table, we can clear the dependent tables 
	public void clearDependentTableSyncObjectList() {
		// Both lists are dropped, so later folds see no dependent objects and leave the code at -1
		// unless other checks decide it.
		this.syncRelObjectsList = null;
		this.syncTableObjectList = null; 
	}

	/**
	 * Replaces the dependent set and loads its last sync times in one step; a failure in
	 * RelationalUtil is thrown to the caller.
	 */
	public void addDepenentSet(Set<Long> dependentSet) throws Exception {
		this.qryIdsDependentSet = dependentSet;
		this.qryIdsLastSyncTimeMap = RelationalUtil.getLastSyncTimeMap(dependentSet);
	}

	public void addSyncTableObject(SyncTableObject syncTableObject){
		if(syncTableObjectList == null){
			syncTableObjectList = new ArrayList<>();
		}
		syncTableObjectList.add(syncTableObject);
	}

	public void addQueryTable(Long queryTableId) {
		if(queryTableList == null){
			queryTableList = new ArrayList<>();
		}
		queryTableList.add(queryTableId);
	}

	public List<Long> getQueryTableList(){
		return queryTableList;
	}

	public List<SyncRelObject> getSyncRelObjectList(){
		return syncRelObjectsList;
	}

	public List<SyncTableObject> getSyncTableObjectList(){
		return syncTableObjectList;
	}

	public Map<Long, Long> getDependentTblSyncMap() {
		return this.qryIdsLastSyncTimeMap;
	}

	public Set<Long> getDependingSet() {
		return this.qryIdsDependentSet;
	}

	public void setRelQueryObject(RelationalQueryObject relQtObject){
		this.relQtObject = relQtObject;
	}
	
	public RelationalQueryObject getRelQueryObject(){
		return relQtObject;
	}

	public void setTableModDetailsMap(Map<Long, TableModDetails> tableModDetailsMap) {
		this.tableModDetailsMap = tableModDetailsMap;
	}

	public Map<Long, TableModDetails> getTableModDetailsMap(){
		return tableModDetailsMap;
	}

	/**
	 * Uses the usual 31-multiplier mix of the folded long id and the dependent set's hash; a
	 * result of 0 is recomputed on each call.
	 */
	@Override
	public int hashCode() {
		if(hash == 0)
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (queryTableId ^ (queryTableId >>> 32));
			if(qryIdsDependentSet != null){
				result = prime * result + qryIdsDependentSet.hashCode();
			}
			hash = result;
		}
		
		return hash;
	}

	/**
	 * Matches hashCode: equal only for the same concrete class, the same query table id and equal
	 * or both-null dependent sets.
	 */
	@Override
	public boolean equals(Object obj) {

		if(this == obj) {
			return true;
		}

		if(obj == null) {
			return false;
		}

		if(getClass() != obj.getClass()) {
			return false;
		}

		SyncQueryTableObject other = (SyncQueryTableObject) obj;

		if(queryTableId != other.queryTableId) {
			return false;
		}

		if(qryIdsDependentSet == null && other.qryIdsDependentSet != null){
			return false;
		}

		if(qryIdsDependentSet != null){

			if(other.qryIdsDependentSet == null){
				return false;
			}

			if(!qryIdsDependentSet.equals(other.qryIdsDependentSet)){
				return false;
			}
		}

		return true;
	}
	
	public long getQueryTableId() {
		return this.queryTableId;
	}
}
