/*
 * Collects sync metadata for tables in a relational model: modification times, last sync times and
 * relationship lists. Each value is read first from SyncMetaDataCache or RedisQueryAPI and
 * otherwise from named SQL queries run through SQLQueryAPI, and some results are written back to
 * RedisQueryAPI. The timestamps decide whether a table's DDL changed since its sync started and
 * whether a query table needs a refresh. TableModDetails built here feed the SyncRelObject,
 * SyncTableObject and SyncQueryTableObject builders, which fold each table's sub-type into one
 * sync sub-type for a relation or query table. Sync-metadata queries run on
 * ChangeDataController.getSyncMetaAdapter() with ChangeDataController.instanceID, while table and
 * database metadata use the caller's adapter.
 */
package com.zoho.columnardb.controller.relmodel;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.columnardb.sync.SyncQueryTableObject;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.exception.TableRemovedException;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Holds only static members; the shared state it depends on lives in the caches it reads and in
 * static values on ChangeDataController.
 */
public class RelationalUtil {

    /**
     * Used at FINE level to record how long the metadata fetches take.
     */
    public static final Logger LOGGER = Logger.getLogger(RelationalUtil.class.getName());

	/**
	 * Returns true as soon as any listed table has a sync start time earlier than its DDL
	 * modification time. Example: sync start 100 and modification time 150 gives true, while 150
	 * and 150 gives false.
	 */
	public static boolean isDDLModified(List tableList,Adapter userAdapter,long startTime) throws Exception{
		Map tblModTimeMap = getTableModTime(tableList, userAdapter);
		Map tblSyncStartTimeMap = getSyncStartTime(tableList,ChangeDataController.instanceID);
		int n = tableList.size();
		for(int i=0;i < n;i++) {
			Long tableId = (Long)tableList.get(i);
			// A table never synced for this instance has no entry, so it is not counted as
			// modified.
			if(tblSyncStartTimeMap.get(tableId) != null) {
				if((long)tblSyncStartTimeMap.get(tableId) < (long)tblModTimeMap.get(tableId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the same check as the overload above, but takes DDL modification times from the
	 * caller's map instead of fetching them.
	 */
	public static boolean isDDLModified(List tableList, Map tblModTimeMap, Adapter userAdapter, long startTime, Adapter adminAdapter) throws Exception{
		Map tblSyncStartTimeMap = getSyncStartTime(tableList,ChangeDataController.instanceID);
		int n = tableList.size();
		for(int i=0;i < n;i++) {
			Long tableId = (Long)tableList.get(i);
			if(tblSyncStartTimeMap.get(tableId) != null) {
				if((long)tblSyncStartTimeMap.get(tableId) < (long)tblModTimeMap.get(tableId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares one shared sync start time against each table's DDL modification time and returns
	 * true on the first table changed after it, e.g. syncStartTime 200 and modification time 250.
	 * Each listed table needs an entry in the fetched map, because the value is unboxed to long.
	 */
	public static boolean isDDLModified(long syncStartTime,List tableList,Adapter userAdapter) throws Exception{
		Map tblModTimeMap = getTableModTime(tableList,userAdapter);
		int n = tableList.size();
		for(int i=0;i < n;i++) {
			Long tableId = (Long)tableList.get(i);
			if(syncStartTime < (long)tblModTimeMap.get(tableId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads DDL modification times from RedisQueryAPI and runs ZDBGetTablesModTime only when that
	 * returns null. The SQL result is not written back to the cache here.
	 */
	public static Map<Long, Long> getTableModTime(List<Long> tableList,Adapter userAdapter) throws Exception{
		Map<Long, Long> tblModTimeMap=null;
		tblModTimeMap = RedisQueryAPI.getTableDDLModTime(tableList);
		if(tblModTimeMap == null) {
			tblModTimeMap=new HashMap<>();
			String sql = SQLQueryAPI.getSQLString("ZDBGetTablesModTime",new Object[][] {{"TABLEIDS",tableList.toArray()}});
			List<Object[]> tableDetails = SQLQueryAPI.getAsListOfArray(sql, userAdapter);
			int n = tableDetails.size();
			for(int i=0;i<n;i++) {
				Object[] temp = tableDetails.get(i);
				// Each row is [tableId, modTime]. Both values are parsed from their string form,
				// so any numeric column type works.
				tblModTimeMap.put(Long.parseLong(temp[0].toString()),Long.parseLong(temp[1].toString()));
			}
		}
		return tblModTimeMap;
	}
	
	/**
	 * Always queries the database, with no cache lookup. Rows are [tableId, CDC modification
	 * time].
	 */
	public static Map<Long, Long> getCDCModTime(List<Long> tableList,Adapter userAdapter) throws Exception{
		Map<Long, Long> tblModTimeMap = new HashMap<>();
		String sql = SQLQueryAPI.getSQLString("ZDBGetCDCModTime",new Object[][] {{"TABLEIDS",tableList.toArray()}});
		List<Object[]> tableDetails = SQLQueryAPI.getAsListOfArray(sql, userAdapter);
		int n = tableDetails.size();
		for(int i=0;i<n;i++) {
			Object[] temp = tableDetails.get(i);
			tblModTimeMap.put(Long.parseLong(temp[0].toString()),Long.parseLong(temp[1].toString()));
		}
		return tblModTimeMap;
	}
	
	/**
	 * A cached value of 0 counts as a miss, so a table whose stored time is 0 always reaches the
	 * database. Returns 0 when neither source has a value.
	 */
	public static long getTableModTime(long tableID,Adapter userAdapter) throws Exception{
		long tblModTime = 0;
		tblModTime = RedisQueryAPI.getTableDDLModTime(tableID);
		if(tblModTime == 0) {
			String sql = SQLQueryAPI.getSQLString("ZDBGetTableModTime",new Object[][] {{"TABLEIDS",tableID}});
			Object tabModObject = SQLQueryAPI.getFirstValue(sql, userAdapter);
			if(tabModObject != null) {
				tblModTime = Long.parseLong(tabModObject.toString());
			}
		}
		return tblModTime;
	}
	
	/**
	 * Looks up sync start times in three tiers: the in-process SyncMetaDataCache, then
	 * RedisQueryAPI, then ZDBGetTableSyncStartTime on the sync-meta adapter filtered by
	 * instanceId. A tier is consulted only when the one before it returned null, so an empty map
	 * from a tier counts as a hit.
	 */
	public static Map getSyncStartTime(List tableList,long instanceId) throws Exception{
		Map<Long, Long> tblSyncStartTimeMap = null;
		tblSyncStartTimeMap = SyncMetaDataCache.getInstance().getTableSyncTimeMap(tableList);
		if(tblSyncStartTimeMap == null) {
			tblSyncStartTimeMap = RedisQueryAPI.getTableSyncTime(tableList);
			if(tblSyncStartTimeMap == null) {
				tblSyncStartTimeMap = new HashMap<>();
				String sql = SQLQueryAPI.getSQLString("ZDBGetTableSyncStartTime",new Object[][] {{"TABLEIDS",tableList.toArray()},{"INSTANCEID",instanceId}});
				List<Object[]> tableDetails = SQLQueryAPI.getAsListOfArray(sql, ChangeDataController.getSyncMetaAdapter());
				int n = tableDetails.size();
				for(int i=0;i<n;i++) {
					Object[] temp = tableDetails.get(i);
					tblSyncStartTimeMap.put(Long.parseLong(temp[0].toString()),Long.parseLong(temp[1].toString()));
				}
			}
		}
		return tblSyncStartTimeMap;
	}
	/**
	 * Splits the database's tables by the second column of GetAllTablesList. Leading rows whose
	 * value is 0 go to index 0, and every row from the first non-zero value on goes to index 1.
	 * This needs the query to return all zero rows first, because a zero after a non-zero row
	 * lands in list 1. Example: values 0,0,3,0 give [t1,t2] and [t3,t4].
	 */
	public static List[] getListofTables(long dbId,Adapter userAdapter) throws Exception  {

		List<Object[]> dbTableList = null;
		List tblList[] = new List[2];
		tblList[0] = new ArrayList();
		tblList[1] = new ArrayList();
		String selectTableQry = QueryUtil.getSQLString("GetAllTablesList", new Object[][]{
			{"DBID",dbId}});
		dbTableList = SQLQueryAPI.getAsListOfArray(selectTableQry, userAdapter);
		// Returns null, not two empty lists, when the query yields no list.
		if (dbTableList == null) 
		{
			return null;
		}
		int i=0;
		int n = dbTableList.size();
		for(;i<n;i++) {
			Object[] temp = dbTableList.get(i);
			if(Integer.parseInt(temp[1].toString()) != 0) 
				break;
			tblList[0].add(Long.parseLong(temp[0].toString()));
		}
		// i carries over from the first loop, so no row is read twice and the second list starts
		// at the first non-zero row.
		for(;i<n;i++) {
			Object[] temp = dbTableList.get(i);
			tblList[1].add(Long.parseLong(temp[0].toString()));
		}
		return tblList;
	}

	/**
	 * Turns each row's first two columns into a two-element Long array. Returns null, not an empty
	 * list, when no rows come back, because the list is created only on the first row.
	 */
	public static List getAllRelationships(List tableList, Adapter userAdapter) throws Exception
	{
		List<Long[]> relationDetails = null ;
		String qry = "";
		qry = QueryUtil.getSQLString("GetParentChildRelInfo", new Object[][]{{"TABLEIDS",tableList.toArray()}});

		List tempRelationDetails = SQLQueryAPI.getAsListOfArray(qry, userAdapter);

		for(int i=0;i<tempRelationDetails.size();i++)
		{
			Long[] result= null;
			Object[] obj = (Object[]) tempRelationDetails.get(i);
			result = new Long[] {Long.parseLong(obj[0].toString()),Long.parseLong(obj[1].toString())};
			if(relationDetails == null)
				relationDetails = new ArrayList<Long[]>();
			relationDetails.add(result);

		}
		return relationDetails;
	}

	/**
	 * Chooses the _QA variant of the join query when isQA is set. Returns the values of the column
	 * selected by index 1 as strings.
	 */
	public static List<String> getRelationColumnList(long parentId, long childId,Adapter userAdapter,boolean isQA) throws Exception{

		String relColQry=null; 
		String queryName = isQA ? "GetJoinDataInfo_QA" : "GetJoinDataInfo";
		relColQry = QueryUtil.getSQLString(queryName,
				new Object[][] { {"PARENTID", parentId }, { "CHILDID",childId } });
		return (List<String>)SQLQueryAPI.getAsList(relColQry, 1,userAdapter);
	}

	/**
	 * Returns true when GetJoinDataInfoList returns at least one row for the given tables. A null
	 * or empty result gives false.
	 */
	public static boolean isCyclicTablesInPhysicalRelationship(List<Long> tableList, Adapter userAdapter) throws Exception{

		boolean isInPhysicalRelationship = false;
		String query = QueryUtil.getSQLString("GetJoinDataInfoList",
				new Object[][] { {"TABLEIDS", tableList.toArray() }});
		List<Object[]> result = SQLQueryAPI.getAsListOfArray(query, userAdapter);
		if(result != null && !result.isEmpty()) {
			isInPhysicalRelationship = true;
		}

		return isInPhysicalRelationship;
	}

	/**
	 * Each row is [childId, parentId], and the pair is accumulated into the shared dependentMap
	 * through RelationalModel.addTableIdIntoMap.
	 */
	public static HashMap getQryTblRelationalMap(List qryTblList, Adapter userAdapter) throws Exception {
		HashMap<Long, List<Long>> dependentMap = new HashMap<Long, List<Long>>();
		String query = QueryUtil.getSQLString("GetQueryTableParentChildDetails",
				new Object[][] { {"TABLEIDS", qryTblList.toArray() }});
		List dependentList = SQLQueryAPI.getAsListOfArray(query, userAdapter);
		int n = dependentList.size();
		for (int i = 0; i < n; i++) {
			Object[] temp = (Object[]) dependentList.get(i);
			long childId = Long.parseLong(temp[0].toString());
			long parentId = Long.parseLong(temp[1].toString());
			RelationalModel.addTableIdIntoMap(childId, parentId, dependentMap);
		}
		return dependentMap;
	}

	/**
	 * Joins ids with commas, e.g. [3,7] becomes "3,7". Returns null for a null or empty list,
	 * because the string is set only inside the loop.
	 */
	public static String getTableListString(List<Long> tableIds) {
		String tblList = null;
		if(tableIds != null) {
			int n = tableIds.size();
			for(int i = 0; i < n; i++) {
				// The first element replaces the null start value with an empty string, so the
				// result does not begin with "null".
				tblList = i==0 ? "" : tblList+",";
				tblList = (tblList + tableIds.get(i));
			}
		}
		return tblList;
	}
	
	/**
	 * The set form uses null itself as the first-element marker. The order of ids follows the
	 * set's iteration order.
	 */
	public static String getTableListString(Set<Long> tableIds) {
		String tblList = null;
		if(tableIds != null) {
			Iterator itr = tableIds.iterator();
			while(itr.hasNext()) {
				tblList = tblList == null ? "" : tblList+",";
				tblList = (tblList + itr.next());
			}
		}
		return tblList;
	}
	
	/**
	 * Copies any collection into a HashSet, which drops duplicate ids before the Set overload is
	 * called.
	 */
	public static Map<Long, Long> getDependentTableLastSyncTimeMap(Collection<Long> depSet) throws Exception{
		Set<Long> dependentSet = new HashSet<>();
		dependentSet.addAll(depSet);
		return getLastSyncTimeMap(dependentSet);
	}
	
	/**
	 * Uses the same three-tier lookup as getSyncStartTime but runs GetAllTableLastSyncDetails.
	 * Unlike getSyncStartTime, it returns null when the query finds no rows.
	 */
	public static Map<Long, Long> getLastSyncTimeMap(Set<Long> depSet) throws Exception{
		Map<Long, Long> syncTimeMap = null;
		syncTimeMap = SyncMetaDataCache.getInstance().getTableSyncTimeMap(depSet);
		if(syncTimeMap == null) {
			syncTimeMap = RedisQueryAPI.getTableSyncTime(depSet);
			if(syncTimeMap == null) {
				String qry = QueryUtil.getSQLString("GetAllTableLastSyncDetails",
						new Object[][] { {"TABLEIDS",depSet.toArray() }, {"INSTANCEID", ChangeDataController.instanceID } });
				List<Object[]> details = SQLQueryAPI.getAsListOfArray(qry, ChangeDataController.getSyncMetaAdapter());
				if (details == null || details.isEmpty()) {
					return null;
				}
				syncTimeMap = new HashMap<>();
				for (int i = 0; i < details.size(); i++) {
					Object[] row = details.get(i);
					syncTimeMap.put(Long.parseLong(row[0].toString()), Long.parseLong(row[1].toString()));
				}
			}
		}
		
		return syncTimeMap;
	}

	/**
	 * Returns a TableModDetails per table, served whole from RedisQueryAPI when cached. On a miss
	 * it merges three result sets keyed by table id: design-time modification details, last sync
	 * details, and truncate and column-add times. It then writes the merged map and the set of
	 * query tables back to RedisQueryAPI. Rows in the later result sets for ids absent from the
	 * first are ignored.
	 */
	public static Map<Long, TableModDetails> getTableModDetailsMap(Set idSet, Adapter userAdapter) throws Exception {

		Map<Long, TableModDetails> tableModDetailsMap= null;
		Set<Long> queryTableList = null; 
		tableModDetailsMap = RedisQueryAPI.getTableModDetailsMap(idSet);
		if(tableModDetailsMap == null) {
			tableModDetailsMap = new HashMap<>();
			queryTableList = new HashSet<>();
			long startTime = System.currentTimeMillis();
			String qry = QueryUtil.getSQLString("GetTablesModDetailsWithDesignTime", new Object[][] { {"TABLEIDS", idSet.toArray() }});
			List<Object[]> tblModTimeDetails = SQLQueryAPI.getAsListOfArray(qry, userAdapter);
			LOGGER.log(Level.FINE, "Time taken to fetch table mod details with design time is {0} ms", (System.currentTimeMillis() - startTime) );
			for(int i = 0; i < tblModTimeDetails.size(); i++) {
				Object[] row = tblModTimeDetails.get(i);
				long tableId = Long.parseLong(row[0].toString());
				// Columns 1, 2 and 5 fill the constructor. The sync fields start at 0 and are
				// filled by the second pass below.
				TableModDetails tmd = new TableModDetails(0, 0, Long.parseLong(row[1].toString()), Long.parseLong(row[2].toString()), 0, Long.parseLong(row[5].toString()));
				tmd.setLastDesignModTime(Long.parseLong(row[3].toString()));
				tableModDetailsMap.put(tableId, tmd);

				// Rows whose column 4 reads "6" are recorded in queryTableList, which is passed to
				// the cache update.
				if(row[4].toString().equalsIgnoreCase("6")) {
					queryTableList.add(tableId);
				}
			}

			startTime = System.currentTimeMillis();
			// This step uses two tiers only, the in-process cache and then SQL. RedisQueryAPI is
			// not consulted here.
			List<Object []> tblSyncModDetails = SyncMetaDataCache.getInstance().getTableSyncTimeList(idSet);
			if(tblSyncModDetails == null) {
				qry = QueryUtil.getSQLString("GetAllTableLastSyncDetails",new Object[][] { {"TABLEIDS", idSet.toArray() }, {"INSTANCEID", ChangeDataController.instanceID } });
				tblSyncModDetails = SQLQueryAPI.getAsListOfArray(qry, ChangeDataController.getSyncMetaAdapter());
			}
			LOGGER.log(Level.FINE, "Time taken to fetch sync details is {0} ms", (System.currentTimeMillis() - startTime) );
			for(int i = 0; i < tblSyncModDetails.size(); i++) {
				Object[] row = tblSyncModDetails.get(i);
				long tableId = Long.parseLong(row[0].toString());
				TableModDetails tmd = tableModDetailsMap.get(tableId);
				if(tmd != null) {
					// Column 1 is the last sync time and column 2 is an integer sync status.
					tmd.updateTableSyncInfo(Long.parseLong(row[1].toString()), Integer.parseInt(row[2].toString()));
				}
			}
			
			startTime = System.currentTimeMillis();
			List<Object[]> tblTruncateAddDetails = getAdditionalDetails(idSet.toArray(),userAdapter);
			LOGGER.log(Level.FINE, "Time taken to fetch additional details is {0} ms", (System.currentTimeMillis() - startTime) );
			if(tblTruncateAddDetails != null) {
				for(Object[] truncateDet : tblTruncateAddDetails) {
					long tableId = Long.parseLong(truncateDet[0].toString());
					TableModDetails tmd = tableModDetailsMap.get(tableId);
					if(tmd != null) {
						// A null column becomes 0, so tables with no truncate or column-add record
						// still get a value.
						long truncateAddTime = truncateDet[1] == null ? 0 : Long.parseLong(truncateDet[1].toString());
						tmd.setLastTruncateAddTime(truncateAddTime);
						
						long lastColumnAddTime = truncateDet[2] == null ? 0 : Long.parseLong(truncateDet[2].toString());
						tmd.setLastColumnAddTime(lastColumnAddTime);
					}
				}
			}
			
			RedisQueryAPI.updateTableMetaDataToRedis(idSet, queryTableList, tableModDetailsMap);
		}
		return tableModDetailsMap;
	}

	public static Map<Long, Long> getLastSyncTimeMap(Map<Long, TableModDetails> tableModDetails){
		Map<Long, Long> lastSyncTimeMap = new HashMap<Long, Long>();
		Iterator itr  = tableModDetails.keySet().iterator();
		while(itr.hasNext()) {
			long tableId = (long) itr.next();
			long lastSyncTime = tableModDetails.get(tableId).getLastSyncTime();
			lastSyncTimeMap.put(tableId, lastSyncTime);
		}

		return lastSyncTimeMap;
	}

	/**
	 * Returns {truncateAddTime, lastColumnAddTime}. With isDBQuery true the cache is skipped and
	 * the database is always queried; otherwise a cached truncate time of 0 counts as a miss. On a
	 * cache hit lastColumnAddTime stays 0, because only the database path sets it. Only the first
	 * result row is used, and null columns become 0.
	 */
	public static long[] getMiscDetails(long tableId,Adapter userAdapter, boolean isDBQuery) throws Exception {
		long[] tableMiscDetails = null;
		long truncateAddTime = isDBQuery ? 0 : RedisQueryAPI.getTableTruncateAddTime(tableId);
		long lastColumnAddTime = 0;
		if(truncateAddTime==0) {
			List<Object []> splDDLDetails = getAdditionalDetails(new Long[] {tableId},userAdapter);
			if(splDDLDetails!=null && !splDDLDetails.isEmpty()) {
				Object[] obj = splDDLDetails.get(0);
				truncateAddTime = Long.parseLong(obj[1] !=null ?obj[1].toString() : "0" );
				lastColumnAddTime = Long.parseLong(obj[2] != null ?obj[2].toString() : "0" );
			}
		}
		tableMiscDetails = new long[] {truncateAddTime, lastColumnAddTime};
		return tableMiscDetails;
	}
	
	/**
	 * Builds TableModDetails for a table using the database's two modification times rather than
	 * the table's. On a cache miss, the sync row comes from the in-process cache and otherwise
	 * from GetTableLastSyncDetails, while the database times and misc details are fetched with the
	 * cache bypassed. Nothing is written back to the cache here.
	 */
	public static TableModDetails getTableDBModObject(long tableId, long dbId,Adapter userAdapter) throws Exception{
		TableModDetails tableModDetails=null;
		tableModDetails = RedisQueryAPI.getTableDBModDetails(tableId, dbId, false);
		if(tableModDetails == null) {
			String qry = QueryUtil.getSQLString("GetTableLastSyncDetails",new Object[][] { {"TABLEID", tableId }, {"INSTANCEID", ChangeDataController.instanceID } });
			Object[] tableSyncDetails = SyncMetaDataCache.getInstance().getTableSyncTimeArray(tableId);
			if(tableSyncDetails == null) {
				tableSyncDetails = SQLQueryAPI.getFirstResultAsArray(qry, ChangeDataController.getSyncMetaAdapter());
			}
			long[] dbModDetails = getDBModTime(dbId, userAdapter, true);
			long[] splDDLDetails = getMiscDetails(tableId,userAdapter,true);
			if(tableSyncDetails != null) {
				// Constructor order: sync time, sync status, the two database modification times,
				// truncate-add time, 0, column-add time.
				tableModDetails = new TableModDetails(Long.parseLong(tableSyncDetails[0].toString()),  Integer.parseInt(tableSyncDetails[1].toString()), dbModDetails[0], dbModDetails[1], splDDLDetails[0], 0, splDDLDetails[1]);
			}else {
				// A table with no sync row gets 0 for both its sync time and its status.
				tableModDetails = new TableModDetails(0, 0, dbModDetails[0], dbModDetails[1], splDDLDetails[0], 0, splDDLDetails[1]);
			}
		}
		return tableModDetails;
	}
	
	/**
	 * This query-table variant uses GetQueryTableLastSyncDetails. When a sync row exists, the
	 * status is set to 1 instead of being read from the row.
	 */
	public static TableModDetails getQueryTableDBModObject(long tableId, long dbId,Adapter userAdapter) throws Exception{
		long startTime = System.currentTimeMillis();
		TableModDetails tableModDetails=null;
		tableModDetails = RedisQueryAPI.getTableDBModDetails(tableId, dbId, true);
		if(tableModDetails == null) {
			String qry = QueryUtil.getSQLString("GetQueryTableLastSyncDetails",new Object[][] { {"TABLEID", tableId }, {"INSTANCEID", ChangeDataController.instanceID } });
			Object[] tableSyncDetails = SyncMetaDataCache.getInstance().getTableSyncTimeArray(tableId);
			if(tableSyncDetails == null) {
				tableSyncDetails = SQLQueryAPI.getFirstResultAsArray(qry, ChangeDataController.getSyncMetaAdapter());
			}
			long[] dbModDetails = getDBModTime(dbId, userAdapter, true);
			long[] splDDLDetails = getMiscDetails(tableId,userAdapter,true);
			if(tableSyncDetails != null) {
				tableModDetails = new TableModDetails(Long.parseLong(tableSyncDetails[0].toString()),  1, dbModDetails[0], dbModDetails[1], splDDLDetails[0], 0, splDDLDetails[1]);
			}else {
				tableModDetails = new TableModDetails(0, 0, dbModDetails[0], dbModDetails[1], splDDLDetails[0], 0, splDDLDetails[1]);
			}
		}
        // The elapsed time covers the cache-hit path as well as the database path.
        LOGGER.log(Level.FINE, "Time taken to fetch query table dbmod object is {0} ms", (System.currentTimeMillis() - startTime) );
		return tableModDetails;
	}
	
	/**
	 * Returns the database's two modification times from GetDBModDetails, and isDBQuery true skips
	 * RedisQueryAPI. Every database fetch writes the pair back to RedisQueryAPI, even when the
	 * cache was bypassed.
	 */
	public static long[] getDBModTime(long dbId,Adapter user, boolean isDBQuery) throws Exception{
		long[] modTime=null;
		modTime = isDBQuery ? null : RedisQueryAPI.getDBModTime(dbId);
		if(modTime == null) {
			modTime = new long[2];
			Object[] temp = SQLQueryAPI.getFirstResultAsArray(QueryUtil.getSQLString("GetDBModDetails",
					new Object[][]{{"DBID",dbId}}),user);
			for(int i = 0 ; i < 2 ; i++) {
				modTime[i] = temp[i] != null ? Long.parseLong(temp[i].toString()) : null;
			}
			RedisQueryAPI.updateDBMetaDataToRedis(dbId, modTime);
		}
		return modTime;
	}

	/**
	 * Treats the table as a regular table, not a query table.
	 */
	public static TableModDetails getTableModDetails(long tableId,Adapter user) throws Exception{
		return getTableModDetails(tableId, user, false);
	}

	/**
	 * Loads a table's TableModDetails from the cache first. On a miss, the table's own row from
	 * GetTableModDetails must exist, or TableRemovedException stops the sync. The sync row comes
	 * from the in-process cache or from the last-sync query chosen by isQuerytable, and misc
	 * details always come from the database. The built object is written back to RedisQueryAPI
	 * under the same query-table flag.
	 */
	public static TableModDetails getTableModDetails(long tableId,Adapter user, boolean isQuerytable) throws Exception{
		TableModDetails tmd = null;
		tmd = RedisQueryAPI.getTableModDetails(tableId, isQuerytable);
		if(tmd == null) {
			String qry = QueryUtil.getSQLString("GetTableModDetails",new Object[][] { {"TABLEID", tableId }});
			Object[] modDetailsRow = SQLQueryAPI.getFirstResultAsArray(qry,user);
			if(modDetailsRow == null) {
				throw new TableRemovedException("Table Not Present","Table ("+tableId+") might be removed by user. Hence, stopping table sync ");
			}
			Object[] syncTimeRow = SyncMetaDataCache.getInstance().getTableSyncTimeArray(tableId);
			if(syncTimeRow == null) {
				if(isQuerytable) {
					qry = QueryUtil.getSQLString("GetQueryTableLastSyncDetails",new Object[][] { {"TABLEID", tableId }, {"INSTANCEID", ChangeDataController.instanceID } });
				}else {
					qry = QueryUtil.getSQLString("GetTableLastSyncDetails",new Object[][] { {"TABLEID", tableId }, {"INSTANCEID", ChangeDataController.instanceID } });
				}
				syncTimeRow = SQLQueryAPI.getFirstResultAsArray(qry, ChangeDataController.getSyncMetaAdapter());
			}
			long[] miscDetails = getMiscDetails(tableId,user,true);
			// With no sync row, the sync time and status are 0.
			if(syncTimeRow == null) {
				tmd = new TableModDetails(0, 0, Long.parseLong(modDetailsRow[0].toString()), Long.parseLong(modDetailsRow[1].toString()), miscDetails[0], Long.parseLong(modDetailsRow[2].toString()),miscDetails[1]);
			} else if(isQuerytable) {
				tmd = new TableModDetails(Long.parseLong(syncTimeRow[0].toString()), 1, Long.parseLong(modDetailsRow[0].toString()), Long.parseLong(modDetailsRow[1].toString()), miscDetails[0], Long.parseLong(modDetailsRow[2].toString()),miscDetails[1]);
			} else  {
				tmd = new TableModDetails(Long.parseLong(syncTimeRow[0].toString()), Integer.parseInt(syncTimeRow[1].toString()), Long.parseLong(modDetailsRow[0].toString()), Long.parseLong(modDetailsRow[1].toString()), miscDetails[0], Long.parseLong(modDetailsRow[2].toString()),miscDetails[1]);
			}
			RedisQueryAPI.updateTableMetaDataToRedis(tableId, isQuerytable, tmd);
		}
		return tmd;
	}

	/**
	 * Resolves the table through the cached DBObject for dbId and dbDDLModTime. A table inside a
	 * RelationalObject yields a non-cyclic SyncRelObject over its sync order. Otherwise the
	 * table's cyclic list builds a cyclic SyncRelObject.
	 */
	public static SyncRelObject getSyncRelObject(long tableId,long dbId,long dbDDLModTime,boolean isNew,Adapter userAdapter) throws Exception{
		DBObject tempDB = DBObjectCache.getDBObject(dbId, dbDDLModTime, userAdapter);
		SyncRelObject syncRelObject=null;
		RelationalObject ro = tempDB.getRelationObjectFromTable(tableId);
		
		if(ro != null) {
			syncRelObject = getSyncRelObject(ro.getSyncOrder(),isNew, false, userAdapter,ro);
		}else {
			List<Long> cyclicList = tempDB.getcyclicListFromTable(tableId);
			syncRelObject = getSyncRelObject(cyclicList,isNew, true, userAdapter,null);
		
		}
		return syncRelObject;
	}

	/**
	 * For a non-cyclic relation, builds a new RelationalObject copying only the sync order,
	 * depending map, flat-table flag and parent-child change list. It hands that object to
	 * getPartialSyncRelObject, which builds no flat-table objects. The cyclic case matches
	 * getSyncRelObject.
	 */
	public static SyncRelObject getPartialSyncRelObject(long tableId,long dbId,long dbDDLModTime,boolean isNew,Adapter userAdapter) throws Exception{
		DBObject tempDB = DBObjectCache.getDBObject(dbId, dbDDLModTime, userAdapter);
		SyncRelObject syncRelObject=null;
		RelationalObject ro = tempDB.getRelationObjectFromTable(tableId);
		
		if(ro != null) {
			RelationalObject newRO = new RelationalObject(ro.getSyncOrder());
			newRO.setDependingMap(ro.getDependingMap());
			newRO.setIsFlatTableConstructedBool(ro.getIsFlatTableConstructedBool());
			newRO.setParentChildChangeList(ro.getParentChildChangesList());
			syncRelObject = getPartialSyncRelObject(ro.getSyncOrder(),isNew, false, userAdapter,newRO);
		}else {
			List<Long> cyclicList = tempDB.getcyclicListFromTable(tableId);
			syncRelObject = getSyncRelObject(cyclicList,isNew, true, userAdapter,null);
		}
		return syncRelObject;
	}
	
	/**
	 * Returns true when the table is in its relation's flat-table list, or when it belongs to no
	 * relation and has no cyclic list either. A table found in a cyclic list gives false.
	 */
	public static boolean isRelationalFlatTable(long tableId,long dbId,long dbDDLModTime,Adapter userAdapter) throws Exception {
		boolean isRelationalFlatTable = false;
		DBObject tempDB = DBObjectCache.getDBObject(dbId, dbDDLModTime, userAdapter);
		RelationalObject ro = tempDB.getRelationObjectFromTable(tableId);
		
		if(ro != null) {
			if(ro.getFlatTableList() != null && ro.getFlatTableList().contains(tableId)) {
				isRelationalFlatTable = true;
			}
		}else {
			List<Long> cyclicList = tempDB.getcyclicListFromTable(tableId);
			if(cyclicList == null) {
				isRelationalFlatTable = true;
			}
		}
		return isRelationalFlatTable;
	}
	
	/**
	 * Takes every TableModDetails from the caller's map instead of fetching. The sub-type starts
	 * at 1 for a new sync and at 0 otherwise, and updateSyncRelObject then refines it. The
	 * flat-table objects share the same map.
	 */
	public static SyncRelObject getSyncRelObject(List<Long> tableIds,boolean isNew,boolean isCyclic,Adapter userAdapter, RelationalObject relObject,Map<Long, TableModDetails> tblModDetailsMap) throws Exception {
		int syncSubType = isNew ? 1 : 0;
		List<SyncTableObject> relFlatList = null;
		if(!isCyclic) {
			if(relObject.getFlatTableList() != null) {
				// tableIds is replaced by the relation's sync order only when flat tables exist;
				// otherwise the caller's list is kept.
				tableIds = relObject.getSyncOrder();
				List<Long> tempFlatList = relObject.getFlatTableList();
				relFlatList = new ArrayList<>();
				for(int i = 0; i < tempFlatList.size(); i++) {
					relFlatList.add(getSyncTableObject(tempFlatList.get(i), tblModDetailsMap.get(tempFlatList.get(i))));
				}
			}
		}
		SyncRelObject sro = new SyncRelObject(tableIds, null, syncSubType, relObject, relFlatList, isCyclic);
		updateSyncRelObject(sro, syncSubType, userAdapter,tblModDetailsMap);

		return sro;
	}

	/**
	 * Folds per-table sub-types into one value. Starting from 0 or 3, a table reporting 2 sets 2
	 * and stops, while a table reporting 3 sets 3 and scanning continues; a start of 1 or 2 is
	 * kept. Then, unless the result is 1 or 2, a flat table at 1 or 2 sets 4 and stops, and any
	 * other non-zero flat value turns 0 into 3. Example: tables 0,3,0 and flats 0,1 give 3, then
	 * 4.
	 */
	public static void updateSyncRelObject(SyncRelObject sro,int syncSubType,Adapter userAdapter, Map<Long, TableModDetails> tblModDetailsMap) throws Exception {
		
		Map<Long, TableModDetails> syncOrderTblModDetailsMap = null;
		List<Long> tableIds = sro.tableIds;
		List<SyncTableObject> relFlatList = sro.syncFlatList;
		if(tableIds != null) {
			syncOrderTblModDetailsMap = new HashMap<>();
			for(int i = 0; i < tableIds.size(); i++) {
				long tableId = tableIds.get(i);
				// Each id needs an entry in the map, because its sub-type is read while the
				// running value is 0 or 3.
				TableModDetails tml = tblModDetailsMap.get(tableId);
				if(syncSubType == 0 || syncSubType == 3) {
					int subType = tml.getSyncSubTypeExceptNew();
					if(subType == 2) {
						syncSubType = 2;
						break;
					}else if(subType == 3) {
						syncSubType = 3;
					}
				}
				syncOrderTblModDetailsMap.put(tableId, tml);
			}
		}

		if(relFlatList != null && syncSubType != 2 && syncSubType != 1) {
			for(int i = 0; i < relFlatList.size(); i++) {
				int flatSyncSubType = relFlatList.get(i).getSyncSubType();
				if(flatSyncSubType != 0) {
					if(flatSyncSubType == 2 || flatSyncSubType == 1) {
						syncSubType = 4;
						break;
					}else {
						if(syncSubType == 0) {
							syncSubType = 3;
						}
					}
				}
			}
		}

		sro.updateSyncSubType(syncSubType);
		sro.updateTableModDetailsMap(tblModDetailsMap);
	}
	
	
	/**
	 * The flat-table objects load their own TableModDetails through getSyncTableObject, and the
	 * relation's tables are loaded inside updateSyncRelObject.
	 */
	public static SyncRelObject getSyncRelObject(List<Long> tableIds,boolean isNew,boolean isCyclic,Adapter userAdapter ,RelationalObject relObject) throws Exception {
		int syncSubType = isNew ? 1 : 0;
		SyncRelObject sro=null;
		List<SyncTableObject> relFlatList = null;
		if(!isCyclic) {
			if(relObject.getFlatTableList() != null) {
				tableIds = relObject.getSyncOrder();
				List<Long> tempFlatList = relObject.getFlatTableList();
				relFlatList = new ArrayList<>();
				for(int i = 0; i < tempFlatList.size(); i++) {
					relFlatList.add(getSyncTableObject(tempFlatList.get(i),userAdapter));
				}
			}
		}
		sro = new SyncRelObject(tableIds, null, syncSubType, relObject, relFlatList,isCyclic);
		updateSyncRelObject(sro, syncSubType, userAdapter);

		return sro;
	}

	/**
	 * Passes no flat-table list, so the flat-table pass in updateSyncRelObject never runs.
	 */
	public static SyncRelObject getPartialSyncRelObject(List<Long> tableIds,boolean isNew,boolean isCyclic,Adapter userAdapter ,RelationalObject relObject) throws Exception {
		int syncSubType = isNew ? 1 : 0;
		SyncRelObject sro = new SyncRelObject(tableIds, null, syncSubType, relObject, null, isCyclic);
		updateSyncRelObject(sro, syncSubType, userAdapter);
		return sro;
	}
	
	/**
	 * Loads TableModDetails for the relation's tables, cache first, and then derives the sub-type.
	 * On a miss with a starting sub-type other than 1, sync rows and truncate and column-add times
	 * are fetched too. Sub-types 1 and 2 keep only each table's DDL time, while other sub-types
	 * fill every field, with absent values defaulting to 0. The result is written back to
	 * RedisQueryAPI before the same folding as the map-based overload.
	 */
	public static void updateSyncRelObject(SyncRelObject sro,int syncSubType,Adapter userAdapter) throws Exception {
		Map<Long, TableModDetails> tblModDetailsMap=null;
		List<Object []> syncTimeDetails=null;
		Map<Long,Long[]> colDBObjDet=new HashMap<>();
		Map<Long,Object[]> syncTimeMap=new HashMap<>();
		List<Long> tableIds = sro.tableIds;
		List<SyncTableObject> relFlatList = sro.syncFlatList;
		if(tableIds != null && !tableIds.isEmpty()) {

			tblModDetailsMap = RedisQueryAPI.getTableModDetailsMap(tableIds, false);
			if(tblModDetailsMap == null) {
				tblModDetailsMap = new HashMap<Long, TableModDetails>();
				String qry = QueryUtil.getSQLString("GetTablesModDetails",new Object[][] {{"TABLEIDS",tableIds.toArray()}});
				List<Object[]> tblModTimeDetails = SQLQueryAPI.getAsListOfArray(qry, userAdapter);
				if(syncSubType != 1) {
					syncTimeDetails = SyncMetaDataCache.getInstance().getTableSyncTimeList(tableIds);
					if(syncTimeDetails == null) {
						qry = QueryUtil.getSQLString("GetTablesLastSyncDetails", new Object[][] { {"TABLEIDS",tableIds.toArray()}, {"INSTANCEID", ChangeDataController.instanceID } });
						syncTimeDetails = SQLQueryAPI.getAsListOfArray(qry, ChangeDataController.getSyncMetaAdapter());
					}
					// Example: three tables but only two sync rows means one table has none, so
					// the whole relation is treated as sub-type 1.
					if(syncTimeDetails == null || syncTimeDetails.size() < tableIds.size()) {
						syncSubType = 1;
					}else {
						if(!syncTimeDetails.isEmpty()) {
							for(Object[] syncTime : syncTimeDetails){
								syncTimeMap.put(Long.parseLong(syncTime[0].toString()), syncTime);
							}
						}
					}
					
					List<Object []> additionalDetailsList = getAdditionalDetails(tableIds.toArray(), userAdapter);
					if(additionalDetailsList != null && !additionalDetailsList.isEmpty()) {
						// Maps each table id to {id, truncateAddTime, lastColumnAddTime}, with
						// nulls read as 0. Rows with a null id are dropped, and a repeated id
						// makes Collectors.toMap throw IllegalStateException.
						colDBObjDet = additionalDetailsList.stream().filter(objects -> objects[0] != null).collect(Collectors.toMap( objects -> Long.parseLong(objects[0].toString()), objects -> new Long[] {Long.parseLong(objects[0].toString()),objects[1] != null ? Long.parseLong(objects[1].toString()) : 0L,objects[2] != null ? Long.parseLong(objects[2].toString()) : 0L}));
					}
				}
				for(int i = 0; i < tblModTimeDetails.size(); i++) {
					TableModDetails tml = null;
					Object[] temp = tblModTimeDetails.get(i);
					long tableId = Long.parseLong(temp[0].toString());
					long ddlModTime = Long.parseLong(temp[1].toString());
					// When the relation resyncs as 1 or 2, only the DDL modification time is kept.
					if(syncSubType == 1 || syncSubType == 2) {
						tml = new TableModDetails(0, 0, ddlModTime, 0, 0, 0);
					}else {
						// A table with no sync row defaults to sync time 0 and status 0.
						Object[] tempSyncDetails = syncTimeMap.getOrDefault(tableId, new Object[] {tableId,0,0});
						long dmlModTime = Long.parseLong(temp[2].toString());
						// When a table has no additional-details row, both the truncate-add and
						// column-add times default to 0.
						long lastTruncateAddTime = colDBObjDet.getOrDefault(tableId, new Long[] {tableId,0l,0l})[1];
						long lastColumnAddTime = colDBObjDet.getOrDefault(tableId, new Long[] {tableId,0l,0l})[2];

						tml = new TableModDetails(Long.parseLong(tempSyncDetails[1].toString()),  Integer.parseInt(tempSyncDetails[2].toString()), ddlModTime, dmlModTime, lastTruncateAddTime, 0, lastColumnAddTime);
					}
					tblModDetailsMap.put(tableId, tml);
				}
				RedisQueryAPI.updateTableMetaDataToRedis(tableIds, tblModDetailsMap);
			}

			// Applies the same precedence as the map-based overload: 2 ends the scan and 3 sticks.
			// A HashMap key set gives no fixed order, but the outcome does not depend on order.
			if(!tblModDetailsMap.isEmpty()) {
				if(syncSubType == 0 || syncSubType == 3) {
					Set<Long> keySet = tblModDetailsMap.keySet();
					for (Long tableId : keySet) {
						TableModDetails tmd = tblModDetailsMap.get(tableId);
						int subType = tmd.getSyncSubTypeExceptNew();
						if(subType == 2) {
							syncSubType = 2;
							break;
						}else if(subType == 3) {
							syncSubType = 3;
						}
					}
				}
			}
		}

		// Flat tables at 1 or 2 force 4, and other non-zero flat values lift 0 to 3.
		if(relFlatList != null && syncSubType != 2 && syncSubType != 1) {
			for(int i = 0; i < relFlatList.size(); i++) {
				int flatSyncSubType = relFlatList.get(i).getSyncSubType();
				if(flatSyncSubType != 0) {
					if(flatSyncSubType == 2 || flatSyncSubType == 1) {
						syncSubType = 4;
						break;
					}else {
						if(syncSubType == 0) {
							syncSubType = 3;
						}
					}
				}
			}
		}
		sro.updateSyncSubType(syncSubType);
		sro.updateTableModDetailsMap(tblModDetailsMap);
	}
	public static boolean getRelSyncSubType(RelationalQueryObject relQueryObject)
	{
		
		return true;
	}
	
	/**
	 * Loads the table's details through the cache-first getTableModDetails.
	 */
	public static SyncTableObject getSyncTableObject(long tableId,Adapter userAdapter) throws Exception {
		return new SyncTableObject(tableId, getTableModDetails(tableId, userAdapter));
	}
	
	/**
	 * Wraps the given details without fetching anything, so tmd is null if the caller's map lacked
	 * the table.
	 */
	public static SyncTableObject getSyncTableObject(long tableId,TableModDetails tmd) throws Exception {
		return new SyncTableObject(tableId, tmd);
	}
	
	/**
	 * Loads the details with the query-table flag set, so the query-table sync query and status 1
	 * apply.
	 */
	public static SyncTableObject getSyncQueryTableObject(long tableId,Adapter userAdapter) throws Exception {
		return new SyncTableObject(tableId, getTableModDetails(tableId, userAdapter, true));
	}

	/**
	 * Returns the raw rows of GetQueryTableDependentList for one table.
	 */
	public static List<Object[]> getQueryDependList(long tableId,Adapter userAdapter) throws Exception{
		String qry = QueryUtil.getSQLString("GetQueryTableDependentList", new Object[][] { {"TABLEID", tableId }});
		return SQLQueryAPI.getAsListOfArray(qry, userAdapter);
	}
	
	public static List<Object[]> getQueryDependList(List<Long> tableList,Adapter userAdapter) throws Exception{
		String qry = QueryUtil.getSQLString("GetTableDependentList", new Object[][] { {"TABLEIDS", tableList.toArray() }});
		return SQLQueryAPI.getAsListOfArray(qry, userAdapter);
	}

	/**
	 * Returns the input list itself when the query returns null. Otherwise it builds a new list of
	 * each distinct child and parent id in first-seen order, which leaves out input tables that
	 * appear in no relation row.
	 */
	public static List<Long> getAllTablesInvolvedInRelation(List<Long> tableList,Adapter userAdapter) throws Exception{
		List<Long> involvedTablesList = tableList;
		String qry = SQLQueryAPI.getSQLString("TableListInvolvedInRelation",new Object[][] {{"TABLEIDS",tableList.toArray()}});
		List<Object[]> resultArray =SQLQueryAPI.getAsListOfArray(qry,userAdapter);
		if(resultArray!=null) {
			involvedTablesList = new ArrayList<>();
			for(Object[] tableArray : resultArray) {
				Long childTableId =  Long.parseLong(tableArray[0].toString());
				Long parentTableId =  Long.parseLong(tableArray[1].toString());
				if(!involvedTablesList.contains(childTableId)) {
					involvedTablesList.add(childTableId);
				}
				if(!involvedTablesList.contains(parentTableId)) {
					involvedTablesList.add(parentTableId);
				}
			}
		}
		return involvedTablesList;
	}

	/**
	 * Reads the sub-type from the database-level mod object of the query table.
	 */
	public static int getQueryTableSubSyncStatus(long tableId,long dbId,Adapter userAdapter) throws Exception{
		TableModDetails tmd = getQueryTableDBModObject(tableId, dbId, userAdapter);
		return tmd.getSyncSubType();
	}

	/**
	 * Loads modification details for every table in the relation's dependent set in one call, then
	 * delegates to the map-based overload.
	 */
	public static SyncQueryTableObject getSyncQueryTableObject(RelationalQueryObject relQueryObject,long queryTableId,Adapter userAdapter, long dbId) throws Exception {
		Set depSet = relQueryObject.dependentList;
		Map<Long, TableModDetails> tableModDetailsMap = getTableModDetailsMap(depSet, userAdapter);
		return getSyncQueryTableObject(relQueryObject, queryTableId, userAdapter, tableModDetailsMap, dbId);
	}
	
	public static SyncQueryTableObject getSyncQueryTableObject(RelationalQueryObject relQueryObject, long queryTableId,
			Adapter userAdapter, Map<Long, TableModDetails> tableModDetailsMap, long dbId) throws Exception {
        long startTime = System.currentTimeMillis();
		SyncQueryTableObject syncQueryTableObject = new SyncQueryTableObject(queryTableId);
		syncQueryTableObject.setRelQueryObject(relQueryObject);
		syncQueryTableObject.setTableModDetailsMap(tableModDetailsMap);
		
		updateSyncQueryTableObject(relQueryObject, queryTableId, userAdapter, tableModDetailsMap, syncQueryTableObject, dbId);
        LOGGER.log(Level.FINE, "Time taken to fetch syncquerytableobject is {0} ms", (System.currentTimeMillis() - startTime) );
		return syncQueryTableObject;
	}
	
	/**
	 * Adds to the SyncQueryTableObject only the parts that need work: flat tables with a non-zero
	 * sub-type, relational and cyclic relation objects whose folded sub-type is non-zero, and
	 * query tables flagged by isQueryTableNeedsRefresh. Every sub-type comes from
	 * tableModDetailsMap, so the map must cover each table these parts reference.
	 */
	public static void updateSyncQueryTableObject(RelationalQueryObject relQueryObject, long queryTableId,
			Adapter userAdapter, Map<Long, TableModDetails> tableModDetailsMap, SyncQueryTableObject syncQueryTableObject, long dbId)
			throws Exception {
		
		Set depSet = relQueryObject.dependentList;
		Set<Long> flatTableSet = relQueryObject.getFlatTableSet();
		
		syncQueryTableObject.addDepenentSet(depSet);
		
		if(flatTableSet != null) {
			Iterator<Long> itr = flatTableSet.iterator();
			while(itr.hasNext()) {
				long tableId = (long) itr.next();
				SyncTableObject stb = RelationalUtil.getSyncTableObject(tableId, tableModDetailsMap.get(tableId));
				if (stb.getSyncSubType() != 0) {
					syncQueryTableObject.addSyncTableObject(stb);
				}
			}
		}
		Set<RelationalObject> relObjectList = relQueryObject.getRelObjectList();
		if(relObjectList != null) {
			Iterator<RelationalObject> itr = relObjectList.iterator();
			while(itr.hasNext()) {
				RelationalObject tempRelObject = itr.next();
				SyncRelObject syncRelObject = RelationalUtil.getSyncRelObject(tempRelObject.getSyncOrder(), false, false, userAdapter,tempRelObject, tableModDetailsMap);
				if (syncRelObject.getSyncSubType() != 0) {
					syncQueryTableObject.addSyncRelObject(syncRelObject);
				}
			}
		}
		Set<List<Long>> cyclicList = relQueryObject.getCyclicList();
		if(cyclicList != null) {
			Iterator<List<Long>> itr = cyclicList.iterator();
			while(itr.hasNext()) {
				List<Long> tempRelCyclic = itr.next();
				SyncRelObject syncRelObject = RelationalUtil.getSyncRelObject(tempRelCyclic, false, true, userAdapter, null, tableModDetailsMap);
				if (syncRelObject.getSyncSubType() != 0) {
					syncQueryTableObject.addSyncRelObject(syncRelObject);
				}
			}
		}
		// The LinkedHashSet keeps the query tables in their listed order as they are added.
		LinkedHashSet<Long> queryTableList = relQueryObject.getQueryTableList();
		if(queryTableList != null) {
			Iterator<Long> itr = queryTableList.iterator();
			while(itr.hasNext()) {
				long tableId = (long)itr.next();
				if (isQueryTableNeedsRefresh(tableId, relQueryObject, tableModDetailsMap, dbId)) {
					syncQueryTableObject.addQueryTable(tableId);
				}
			}
		}
	}

	/**
	 * Returns true unless the query table is proven current. A refresh is forced when
	 * lock-needed-tables mode is off for the database, the map is null, the query table has no
	 * entry or a non-zero sub-type, or any dependent table lacks an entry. Otherwise each
	 * dependent table's timestamps are compared with the query table's last sync time.
	 */
	public static boolean isQueryTableNeedsRefresh(long queryTableId, RelationalQueryObject relQueryObject,Map<Long, TableModDetails> tableModDetailsMap, long dbId) 
	{
		if(!ChangeDataController.isLockNeededTablesAloneEnabled(dbId) || tableModDetailsMap == null)
		{
			return true;
		}
		// The flag stays true throughout, so the clauses it guards reduce to their other
		// conditions.
		boolean needToMaterialize = true;
		TableModDetails queryTableModDetails = tableModDetailsMap.get(queryTableId);
		if (queryTableModDetails != null) {
			if (queryTableModDetails.getSyncSubType() != 0) {
				return true;
			}
		} else {
			return true;
		}

		Set<Long> dependentTablesList = relQueryObject.getDependentTablesListForInitialQuery(queryTableId);
		if (dependentTablesList != null) {
			TableModDetails dependentTableModDetails;
			Long dependentTableCreatedTime;
			for (Long dependentTableId : dependentTablesList) {
				dependentTableModDetails = tableModDetailsMap.get(dependentTableId);

				if (dependentTableModDetails == null) {
					return true;
				}
				// The created time comes from the in-process cache and can be null, in which case
				// the created-time clause is skipped.
				dependentTableCreatedTime = SyncMetaDataCache.getInstance().getTableCreatedTime(dependentTableId);

				// In this mode the dependent's sync time is not compared. A refresh follows from a
				// later DDL change, a later failed materialized-view sync when the dependent is
				// not itself a materialized view, or a later creation time while
				// coldb.use.table.createdtime.map is true (its default). A later DML change or
				// truncate-add, or a pending current-date refresh, also forces one. Example: query
				// synced at 500 and dependent DML at 600 gives true.
				if(ChangeDataController.isNewQueryTableMode) {
					if ((queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastDDLModTime()) ||
							(needToMaterialize && 
									(!SyncUtil.isQueryTableAsMaterializedView(dependentTableId) 
											&& queryTableModDetails.getLastSyncTime() < SyncUtil.getFailedMaterializedViewSyncTime(dependentTableId))))
				  	{
						return true;
					}else if((Boolean.valueOf(System.getProperty("coldb.use.table.createdtime.map", "true")) 
							&& dependentTableCreatedTime != null && queryTableModDetails.getLastSyncTime() < dependentTableCreatedTime) 
							|| (dependentTableModDetails.isCurrentDateQueriesNeedsRefresh() || (needToMaterialize && 
									(queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastDMLModTime() 
											|| queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastTruncateAddTime()))))
				  	{
						return true;
					}
				}else if ((queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastDDLModTime())
						|| (queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastDMLModTime())
						|| (queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastSyncTime())
						|| (queryTableModDetails.getLastSyncTime() < dependentTableModDetails.getLastTruncateAddTime())
						|| dependentTableModDetails.isCurrentDateQueriesNeedsRefresh()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Parses a comma-separated id list, e.g. "4,9" gives [4, 9]. Returns null for null input or
	 * when the trimmed text equals splitString, because splitString only marks the empty case and
	 * the separator is always a comma. A blank or non-numeric piece throws NumberFormatException.
	 */
	public static List<Long> getTableListFromString(String tableListString, String splitString){
		if(tableListString != null && !tableListString.trim().equals(splitString)) {
			String[] tableArray = tableListString.split(",");
			List<Long> tableList = new ArrayList<>();
			for (int i = 0; i < tableArray.length; i++) {
				tableList.add(Long.parseLong(tableArray[i]));
			}
			return tableList;
		}else {
			return null;
		}
	}
	
	/**
	 * For a non-cyclic relation, lists its sync-order tables followed by its flat tables, keeping
	 * duplicates. For a cyclic relation, lists the object's own tableIds.
	 */
	public static List<Long> getRelationalDependingTablesList(SyncRelObject syncRelObject){
		List<Long> dependingTableList= new ArrayList<Long>();

		if(!syncRelObject.isCyclic) {
			if(syncRelObject.relObject.getSyncOrder() != null && !syncRelObject.relObject.getSyncOrder().isEmpty()) {
				dependingTableList.addAll(syncRelObject.relObject.getSyncOrder());
			}
			if(syncRelObject.relObject.getFlatTableList() != null && !syncRelObject.relObject.getFlatTableList().isEmpty()) {
				dependingTableList.addAll(syncRelObject.relObject.getFlatTableList());
			}
		}else {
			dependingTableList.addAll(syncRelObject.tableIds);
		}
		return dependingTableList;
	}
	
	/**
	 * Walks query-table dependencies one level at a time. Each round queries the current ids,
	 * records every child, removes a parent already recorded, and uses the children as the next
	 * round's ids until a round finds none. Example: base A with child Q1, and Q1 with child Q2,
	 * gives [Q2], because Q1 is dropped once it appears as a parent.
	 */
	public static List<Long> getDependentQueryTablesListForRelatedTablesSync(Set<Long> baseTableIdsSet,Adapter userAdapter) throws Exception{

		List<Long> dependentQueryTablesList= new ArrayList<Long>();

		Set<Long> dependentQueryTablesSet = new HashSet<>();
		List<Object[]> tempResultList;
		while(baseTableIdsSet != null && baseTableIdsSet.isEmpty() == false) {
			String query = QueryUtil.getSQLString("GetRelatedTablesQueryDependentList",
					new Object[][] { {"TABLEIDS", baseTableIdsSet.toArray() }});

			tempResultList = SQLQueryAPI.getAsListOfArray(query, userAdapter);

			// The set is reset before the rows are read, so a null or empty result ends the loop.
			baseTableIdsSet = new HashSet<>();
			if(tempResultList!=null && tempResultList.isEmpty()==false) {
				for (Object[] tableArr : tempResultList) {
					long childTableId = Long.parseLong(tableArr[0].toString());
					long parentTableId = Long.parseLong(tableArr[1].toString());

					if (dependentQueryTablesSet.contains(parentTableId)) {
						dependentQueryTablesSet.remove(parentTableId);
					}
					dependentQueryTablesSet.add(childTableId);
					baseTableIdsSet.add(childTableId);//to find whether child table is parent of another relation
				}

			}
		}

		if(dependentQueryTablesSet != null && dependentQueryTablesSet.isEmpty()==false) {
			dependentQueryTablesList.addAll(dependentQueryTablesSet);
		}

		return dependentQueryTablesList;
	}
	
	/**
	 * The callers read rows as [tableId, truncateAddTime, lastColumnAddTime], and either time can
	 * be null.
	 */
	private static List<Object[]> getAdditionalDetails(Object[] tableIds,Adapter userAdapter) throws Exception { 
		String qry = QueryUtil.getSQLString("getColDBObjDetails", new Object[][]{{"TABLEIDS",tableIds}});
		return SQLQueryAPI.getAsListOfArray(qry, userAdapter );
	}
	
	/**
	 * Returns every flat-table sync row for this instance, read through the sync-meta adapter.
	 */
	public static List<Object[]> getAllFlatTablesSyncTime() throws Exception{
		return SQLQueryAPI.getAsListOfArray(QueryUtil.getSQLString("GetAllFlatTablesSyncTime", new Object[][] {{"INSTANCEID",ChangeDataController.instanceID}}),ChangeDataController.getSyncMetaAdapter());
	}
	
	/**
	 * Returns every query-table sync row for this instance, read through the sync-meta adapter.
	 */
	public static List<Object[]> getAllQueryTablesSyncTime() throws Exception{
		return SQLQueryAPI.getAsListOfArray(QueryUtil.getSQLString("GetAllQueryTablesSyncTime", new Object[][] {{"INSTANCEID",ChangeDataController.instanceID}}),ChangeDataController.getSyncMetaAdapter());
	}
}
