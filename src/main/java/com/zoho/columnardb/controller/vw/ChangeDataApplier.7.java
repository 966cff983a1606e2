package com.zoho.columnardb.controller.vw;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.RowStoreTransAdapter;
import com.zoho.columnardb.controller.framework.RowStoreTransHandler;
import com.zoho.columnardb.controller.relmodel.RelationalObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies captured row-store changes to the column store for relational, cyclic and flat tables,
 * and keeps the sync meta tables in step with what was applied.
 */
public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler{

	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());
	private ReUseRptSlaveAdapter rowStoreUserAdapter;
	private ReUseRptSlaveAdapter colStoreAdapter;
	private ColStoreTransAdapter colStoreTransAdapter;
	private RowStoreTransAdapter rowStoreUserTransAdapter;
	private long zuId;
	private long dbId;
	private boolean isDMLForcedSync = false;
	private Long acquiredBy;
	private boolean isMaterialize;

	/**
	 * A passed isRegen is only a hint; it is cleared and set again only when the fresh mod details
	 * of some table in the sync order are newer than the ones held in syncRelObject. The depending
	 * tables' locks are always released in the finally block, even when the sync throws.
	 */
	public void syncRelationalTable(SyncRelObject syncRelObject,boolean isRegen,Long dbSyncStartTime) throws Exception
	{
		if(isRegen)   // it is additional check here to save some time to determine the table detail is changed or not 
		{
			isRegen = Boolean.FALSE;
			List tableIds = syncRelObject.relObject.getSyncOrder();
			if(tableIds != null) 
			{
				Set<Long> depSet = new HashSet<>();
				depSet.addAll(tableIds);
				long startTime = System.currentTimeMillis();
				Map<Long, TableModDetails> tableModDetailsMapNew = RelationalUtil.getTableModDetailsMap(depSet,rowStoreUserAdapter);
				if(tableModDetailsMapNew != null && !tableModDetailsMapNew.isEmpty())
				{
					for(int i=0;i<tableIds.size();i++)
					{
						long tableId = (long)tableIds.get(i);
						// Tables missing from either map are skipped and never force a
						// regeneration.
						if(syncRelObject.tableModDetailsMap.get(tableId) != null && tableModDetailsMapNew.get(tableId) != null)
						{
							long oldDDLTime = syncRelObject.tableModDetailsMap.get(tableId).getLastDDLModTime();
							long oldTruncateAddTime = syncRelObject.tableModDetailsMap.get(tableId).getLastTruncateAddTime();
							// A sync newer than both the last DDL and the last truncate/add means
							// another sync already ran after the details were captured, so they
							// are stale. For example, old DDL 100, old truncate 150 and new sync
							// 200 gives maxTime 150, which is less than 200, so regenerate.
							long maxTime = oldDDLTime > oldTruncateAddTime ? oldDDLTime : oldTruncateAddTime;
							long newDDLTime = tableModDetailsMapNew.get(tableId).getLastDDLModTime();
							long newTruncateAddTime = tableModDetailsMapNew.get(tableId).getLastTruncateAddTime();
							long newSyncTime = tableModDetailsMapNew.get(tableId).getLastSyncTime();
							if(maxTime < newSyncTime)
							{
								isRegen = Boolean.TRUE;
								break;
							}
							else if(oldDDLTime < newDDLTime)
							{
								isRegen = Boolean.TRUE;
								break;
							}
							else if(oldTruncateAddTime < newTruncateAddTime)
							{
								isRegen = Boolean.TRUE;
								break;
							}
						}
					}
				}
				if(isRegen)
				{
					// The details are rebuilt with sub type 0 so that the branches below work from
					// current mod times.
					RelationalUtil.updateSyncRelObject(syncRelObject, 0, rowStoreUserAdapter);
					long diff = System.currentTimeMillis() - startTime;
					LOGGER.log(Level.INFO, "Time taken for regenerating sync details (Relational Table): {0} in millis", diff);	
				}
			}
		}
		RelationalObject relObj = syncRelObject.relObject;
		HashMap<Long,Object[]> tableIDCombineArgsMap = new HashMap<>();
		List<Long> tableIDs = relObj.getSyncOrder();
		if(tableIDs != null)
		{
			try {
				Map<Long, Long> ddlModifiedMap = RelationalUtil.getTableModTime(tableIDs,rowStoreUserAdapter);
				// Sub type 0 means an incremental sync only. Sub types 1 and 2 first resync the
				// DDL-changed tables, and the incremental pass still runs afterwards unless every
				// table had to be resynced.
				boolean isExistSync = Boolean.TRUE;
				if (syncRelObject.getSyncSubType() == 0){
					isExistSync = false;
				}
				if(syncRelObject.getSyncSubType() == 1 || syncRelObject.getSyncSubType() == 2)
				{
					LOGGER.log(Level.INFO, "New table/ ddl modified so entire resync");
					List<Long> syncTableIds = getTableListForDDLSync(tableIDs,ddlModifiedMap,relObj.getDependingMap());
					// With no sync times recorded, or with the dependency closure covering every
					// table, the whole set is resynced from scratch and the incremental pass is
					// skipped.
					if(syncTableIds == null || syncTableIds.isEmpty()){
						syncTableIds = tableIDs;
						isExistSync = false;
					}	
					boolean isCDCForced = isCDCForced(syncTableIds,syncRelObject.tableModDetailsMap);// for table to up to date if it is required;
					for(Long tableId : syncTableIds){
						Object status = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableStatus",new Object[][]{{"TABLEID",tableId}}),rowStoreUserAdapter);
						// A null status or a status of 0 marks a deleted table, which is skipped.
						// The old sync row and cached meta are dropped first so that syncNew
						// starts from a clean state.
						if(status != null && Integer.parseInt(status.toString()) != 0){
							String tableName = "T_"+tableId;
							String sql = QueryUtil.getSQLString("DeleteFromSyncTable",new Object[][]{{"TABLEID",tableId},{"INSTANCEID",ChangeDataController.instanceID}});
							SQLQueryAPI.executeUpdate(sql, getSyncMetaAdapter());
							SyncMetaDataCache.getInstance().removeCacheMeta(tableId);
							if(isCDCForced){
								syncNew(tableName, tableId, dbId,new Object[] {Boolean.TRUE,ddlModifiedMap.get(tableId)}, dbSyncStartTime,false,false);	
							}
							else {
								syncNew(tableName, tableId, dbId,new Object[] {Boolean.FALSE,0L},dbSyncStartTime,false,false);	
							}
						}
						else{
							LOGGER.log(Level.INFO, "Relational Table has been in deleted status. Hence, not syncing the table {0} ",tableId);
						}
					}
				}
				if(isExistSync)
				{
					HashMap<Long,Long> rowsCountMap = new HashMap<>();
					String syncStartTime = getCurrentTime();	
					for(Long tableId : tableIDs)
					{
						String tableName = "T_"+tableId;
						// This is checked on every table against the time taken before the loop,
						// so a DDL change made mid-sync aborts the whole relational sync rather
						// than apply data against a changed schema.
						boolean isDDLModified = RelationalUtil.isDDLModified(tableIDs, rowStoreUserAdapter,Long.parseLong(syncStartTime));
						if(isDDLModified) 
						{
							throw new Exception("During Relational tables sync : DDL modification happened");
						}
						// The count is taken before the changes are applied, so that the stats
						// update further down can work from the old count plus the delta.
						long previousRowsCount =(long) SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableRowCount",new Object[][]{{"TABLENAME",tableName}}), colStoreAdapter);
						Object[] combineArgs = syncExisting(tableName,syncRelObject.tableModDetailsMap.get(tableId).getLastSyncTime(),
								syncRelObject.tableModDetailsMap.get(tableId).getLastSyncFlag(),tableId,dbSyncStartTime,2);
						tableIDCombineArgsMap.put(tableId,combineArgs);
						rowsCountMap.put(tableId, previousRowsCount);
					}

					// Parent changes are applied only after every table has collected its changes,
					// so that child rows see the parent state; pairs with no relational columns
					// are skipped.
					List<Object[]> parentChangesList = relObj.getParentChildChangesList();
					for(Iterator<Object[]> parentChangesitr=parentChangesList.iterator(); parentChangesitr.hasNext();)
					{
						Object[] obj = parentChangesitr.next();
						long parentID = (long)obj[0];
						long childID = (long)obj[1];
						List<String> relationalColumns = (List<String>) obj[2];
						if(relationalColumns != null && !relationalColumns.isEmpty()) {
							applyParentChanges(parentID,childID,relationalColumns);
						}
					}

					tableIDCombineArgsMap.size();
					Iterator<Long> tableIDItr = tableIDCombineArgsMap.keySet().iterator();
					List<String> resetOldMarkQuery = new ArrayList<>();
					List<String> syncUpdateQuery = new ArrayList<>();
					StringBuffer combineQuery = new StringBuffer();
					List<String> combineQueryList = new ArrayList<>();
					while(tableIDItr.hasNext())
					{

						// Index 0 holds the combine query, index 1 the reset-old-mark query for
						// the row store, and index 2 the sync meta update.
						String[] updateQueries = updateColDBBaseTable(tableIDCombineArgsMap.get(tableIDItr.next()),true);
						boolean updateQueryFound = updateQueries[0] != null && !updateQueries[0].isEmpty();
						if(combineQuery.length() != 0 && updateQueryFound) {
							combineQuery.append(",");
						}

						if(updateQueryFound) {
							combineQuery.append(updateQueries[0]);
							combineQueryList.add(updateQueries[0]);
						}
						if(updateQueries[1] != null && !updateQueries[1].isEmpty())
						{
							resetOldMarkQuery.add(updateQueries[1]);
						}
						syncUpdateQuery.add(updateQueries[2]);
					}

					List<String> syncUpdateQuery1 = syncUpdateQuery;
					// When no table produced a combine query, the column-store transaction is
					// skipped altogether. In that case the sync meta queries go through the row
					// store only if column-store sync meta is not in use.
					if(!combineQuery.toString().isEmpty())
					{
						if(ChangeDataController.isVectorwiseEngine) {
							combineQuery.toString();
							List<String> combineList = combineQueryList;
							ColStoreTransHandler.INST.invokeInTransaction(new Task() {
								@Override
								public Object execute(Object callBackData) throws Exception {
									for(String combineQuery:combineList) {
										SQLQueryAPI.executeUpdate(combineQuery, colStoreTransAdapter);
									}
									// With column-store sync meta, the meta updates share the
									// combine transaction, so data and sync position commit or
									// roll back together.
									if(canUseColStoreTablesSyncMeta())
									{
										for(int i=0;i < syncUpdateQuery1.size();i++) {
											SQLQueryAPI.executeUpdate(syncUpdateQuery1.get(i), colStoreTransAdapter);	
										}
									}
									LOGGER.log(Level.FINE, "combine finished for tables : {0} ",combineList.toString());
									return null;
								}
							}, null); 
						}
						else {
							ColStoreTransHandler.INST.invokeInTransaction(new Task() {
								@Override
								public Object execute(Object callbackData) throws Exception {

									for(String syncQuery:combineQueryList)
									{
										// For other engines, each combine entry carries 2 to 4
										// statements joined by "##". Entries without "##", or with
										// any other count, run nothing.
										if(syncQuery != null && syncQuery.contains("##"))
										{
											String[] queryArray = syncQuery.split("##");
											if (queryArray != null && (queryArray.length == 2 || queryArray.length == 3 || queryArray.length == 4)) {
												for (String updateQuery : queryArray) {
													SQLQueryAPI.executeUpdate(updateQuery.trim(), colStoreTransAdapter);
												}	
											}
										}
									}
									if(canUseColStoreTablesSyncMeta())
									{
										for(int i=0;i < syncUpdateQuery1.size();i++) {
											SQLQueryAPI.executeUpdate(syncUpdateQuery1.get(i), colStoreTransAdapter);	
										}
									}
									return null;
								}
							}, null);
						}
					}

					List<String> resetOldMarkQuery1 = resetOldMarkQuery;
					// The old change marks are reset only after the column-store commit, so a
					// failed combine leaves the changes marked for the next sync.
					RowStoreTransHandler.INST.invokeInTransaction(new Task() {
						@Override
						public Object execute(Object callBackData) throws Exception {
							for(int i=0 ; i < resetOldMarkQuery1.size();i++) {
								SQLQueryAPI.executeUpdate(resetOldMarkQuery1.get(i), rowStoreUserTransAdapter );
							}

							return null;
						}

					}, null);

					if(!canUseColStoreTablesSyncMeta()) {
						// The transaction state is cleared so that this meta update runs in its
						// own row-store transaction rather than the one just used for the reset.
						RowStoreTransHandler.INST.setRowStoreTransState(null);
						RowStoreTransHandler.INST.invokeInTransaction(new Task() {
							@Override
							public Object execute(Object callBackData) throws Exception {
								for(int i=0;i < syncUpdateQuery1.size();i++) {
									SQLQueryAPI.executeUpdate(syncUpdateQuery1.get(i), new RowStoreTransAdapter(ChangeDataController.adminCredential, TransactionOption.EXISTING_OR_CREATE_TXN));	
								}
								return null;
							}
						}, null);
					}

					Iterator<Long> tableIDIterator = tableIDCombineArgsMap.keySet().iterator();
					while(tableIDIterator.hasNext())
					{
						Object[] combineArgs = tableIDCombineArgsMap.get(tableIDIterator.next());
						Long tableIdNew = (Long)combineArgs[1];
						Long syncStartTimeNew = Long.parseLong(combineArgs[7].toString());
						// Element 2 minus element 3 gives the net change, for example 50 - 10 =
						// 40, which the stats update adds to the earlier row count.
						long currentChangesCount = (long)combineArgs[2] - (long)combineArgs[3];
						long previousRowsCount = rowsCountMap.get(tableIdNew) == null ? 0l : rowsCountMap.get(tableIdNew).longValue();
						ChangeDataController.putintoFIFOMap(tableIdNew,syncStartTimeNew);
						SyncDelayChecker.putintoSyncedMap(zuId,dbId,tableIdNew,Long.parseLong(syncStartTime),isDMLForcedSync);
						RedisQueryAPI.updateTableSyncDataToRedis(tableIdNew, false, new String[] {combineArgs[7].toString(),combineArgs[5].toString()});
						updateStatsMetaTableForRegeneration(tableIdNew, previousRowsCount, currentChangesCount,colStoreAdapter,false,false);
						// The staging rows are cleared last, after every commit and meta update,
						// so that a failure earlier keeps them for a retry.
						clearRowsInColStoreStagingTables(combineArgs[0].toString(),2);
					}
				}

			}
			finally {
				TableLock.removeDependingTables(tableIDs,acquiredBy,dbId,isMaterialize);
			}
		}
		// This runs even when tableIDs is null, and before the flat tables that build on these
		// relational tables are synced.
		addToCacheGenQueue(tableIDs);
		if(syncRelObject.syncFlatList != null) {
			LOGGER.log(Level.INFO, "Relation Flat table exceution Start");

			int j =  syncRelObject.syncFlatList.size();
			for(int i = 0; i < j ; i++) {
				syncFlatTable(syncRelObject.syncFlatList.get(i),dbSyncStartTime);
			}
			LOGGER.log(Level.INFO, "Relation Flat table exceution End");
		}
	}

	/**
	 * Walks the tables in reverse sync order and collects each table whose DDL is newer than its
	 * last sync start, or that has never synced, together with the tables depending on it. Returns
	 * null when no sync times exist or when the set grows to cover every table, which the caller
	 * reads as a full resync. The merge can leave the list out of sync order.
	 */
	public List<Long> getTableListForDDLSync(List<Long> tableIds,Map<Long,Long> ddlModMap,HashMap<Long,List<Long>> dependingMap) throws Exception 
	{
		Map<Long,Long> syncTimeMap = RelationalUtil.getSyncStartTime(tableIds,ChangeDataController.instanceID);
		if(syncTimeMap != null && !syncTimeMap.isEmpty()) 
		{
			List<Long> ddlSyncList = new ArrayList();
			for(int i=tableIds.size()-1; i>=0; i--) 
			{
				long tableId = tableIds.get(i);
				if((syncTimeMap.get(tableId) == null || syncTimeMap.get(tableId) < ddlModMap.get(tableId)) && !ddlSyncList.contains(tableId)) 
				{
					ddlSyncList.add(tableId);
					List<Long> dependTableList = dependingMap.get(tableId);
					if(dependTableList != null)
					{
						mergeList(ddlSyncList,dependTableList);    // order may loss

						if(ddlSyncList.size() == tableIds.size()) {
							return null;
						}
					}
				}
			}
			return ddlSyncList;
		}
		return null;
	}

	/**
	 * Appends the items of list2 that are not already in list1, so list1 gets no new duplicates;
	 * it is O(n*m) because contains is linear.
	 */
	public static void mergeList(List<Long> list1,List<Long> list2) 
	{
		for(int i=0 ; i<list2.size() ; i++) 
		{
			if(!list1.contains(list2.get(i))) 
			{
				list1.add(list2.get(i));
			}
		}
	}

	/**
	 * Each cycle is synced on its own. A failure is logged or rethrown, and when it is not
	 * rethrown the cycle's tables go into errorWhileSyncList so that dependent query tables are
	 * skipped. The scheduler-stop and queued-user-request checks run before each cycle and are
	 * outside the try.
	 */
	public void syncCyclicTables(List<List<Long>> cyclicList, Long dbId, String clusterIp, boolean isSchedulerSync, Set<Long> errorWhileSyncList, Long dbSyncStartTime) throws Exception
	{
		Iterator<List<Long>> it = cyclicList.iterator();
		while(it.hasNext()) {
			List<Long> cycle = it.next();
			SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync, "DBSYNC Interrupted in Cyclic Table Sync Due to Scheduler Stopped By Flag");	
			TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId,clusterIp, "DBSYNC Interrupted in Cyclic Table Sync due to User Sync Request Waiting In Queue");
			try {
				SyncRelObject syncRelObject = RelationalUtil.getSyncRelObject(cycle,false,true,rowStoreUserAdapter,null);
				if(syncRelObject.getSyncSubType() == 0) 
				{
					LOGGER.log(Level.INFO, "cyclic relationship is already synced {0}",RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString());
					continue;
				}
				else
				{
					syncCyclicTable(cycle,dbSyncStartTime);
				}
			}
			catch (Exception e) {
				logOrThrowException(e, "Cyclic Table List is " + cycle.toString(), true);
				errorWhileSyncList.addAll(cycle);
				LOGGER.log(Level.INFO, "Added cyclic tables list {0} to error while sync list so that its depending query tables are skipped to create", cycle.toString());
			}
		}
	}

	/**
	 * Every live table in the cycle is fully resynced. The DDL check after each table, against the
	 * time taken at the start, aborts the cycle if the schema changed midway.
	 */
	public void syncCyclicTable(List<Long> cyclicList,Long dbSyncStartTime) throws Exception 
	{

		Iterator<Long> cycleItr = cyclicList.iterator();
		String syncStartTime = getCurrentTime();
		while(cycleItr.hasNext())
		{
			long tableId = cycleItr.next();
			Object status = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableStatus",new Object[][]{{"TABLEID",tableId}}),rowStoreUserAdapter);
			if(status != null && Integer.parseInt(status.toString()) != 0)
			{
				String tableName = "T_"+tableId;
				String sql = QueryUtil.getSQLString("DeleteFromSyncTable",new Object[][]{{"TABLEID",tableId},{"INSTANCEID",ChangeDataController.instanceID}});
				SQLQueryAPI.executeUpdate(sql, getSyncMetaAdapter());
				syncNew(tableName,tableId,dbId,new Object[] {Boolean.TRUE,-1L},dbSyncStartTime,false,false);
				boolean ddlChangeStatus = RelationalUtil.isDDLModified(cyclicList, rowStoreUserAdapter,Long.parseLong(syncStartTime));
				if(ddlChangeStatus) {
					throw new Exception("During Cyclic tables sync : DDL modification happened");
				}	
			}
			else
			{
				LOGGER.log(Level.INFO, "Cyclic Table has been in deleted status. Hence, not syncing the table {0} ",tableId);
			}
		}
	}

	/**
	 * Returns {needsCDC, time}. CDC counts as stale when it is missing or older than the DDL,
	 * truncate/add or column-add time, and the time is then the largest of the three. For example,
	 * 100, 300 and 200 gives 300. Otherwise the result is {FALSE, 0}.
	 */
	private Object[] isCDCCreated(long ddlModTime,long truncateAddTime,long lastColumnAddTime,long tableID) throws Exception{

		Object[] cdcDetails = new Object[2];
		String getCDCTime = QueryUtil.getSQLString("GetCDCModTime",new Object[][] {{"TABLEID",tableID}});
		Long cdcUpdationTime = (Long)SQLQueryAPI.getFirstValue(getCDCTime, getColDBNameSpaceAdminAdapter());
		if(cdcUpdationTime == null || cdcUpdationTime < ddlModTime || cdcUpdationTime < truncateAddTime || cdcUpdationTime < lastColumnAddTime){
			cdcDetails[0] = Boolean.TRUE;
			cdcDetails[1] = Math.max(Math.max(ddlModTime, truncateAddTime), lastColumnAddTime);
		}
		else{
			cdcDetails[0] = Boolean.FALSE;
			cdcDetails[1] = 0l;
		}
		return cdcDetails;
	}


}
