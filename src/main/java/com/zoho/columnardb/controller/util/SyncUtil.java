/*
 * Static helpers for a columnar-database sync controller that answer yes/no questions against the
 * row store, the sync metadata store and the columnar store, mostly through named queries from
 * QueryUtil run by SQLQueryAPI. One group decides whether a database is already synced, or whether
 * two data grids match, by comparing modification times. Another decides whether query tables
 * should be materialized: it tries sync configuration first, then first-level table limits, then
 * order-by/limit/union clauses (tried in that order by a recursive walk), then a view lookup.
 * loadFailedMaterializedViewDetails fills ChangeDataController.materializedViewInfoMap with tables
 * stored as views; isQueryTableAsMaterializedView reads it; updateMaterializedViewsFailed adds
 * created-time entries that getFailedMaterializedViewSyncTime reads back. The remaining helpers
 * check table existence, read '#id#'-delimited feature lists and read or write ColDB properties.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.exception.DBRemovedException;
import com.zoho.columnardb.sync.exception.DBSyncInterruptedException;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncUtil {
	
	private static final Logger LOGGER = Logger.getLogger(SyncUtil.class.getName());
	
	/**
	 * The database counts as synced when its recorded sync time is at or after the later of the DB
	 * modification time and the newest object modification time. For example, DB time 100 and
	 * object time 150 give 150, so a sync time of 140 returns false and 150 returns true.
	 */
	public static boolean isDBSynced(long dbId, DBServerIpCred userRowStoreCred) throws Exception {	// No I18N
		boolean syncStatus = false;
		RptSlaveAdapter userAdapter = new RptSlaveAdapter(userRowStoreCred);
		Object DBModTimeObj = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetDBModTime",new Object [][]{{"DBID",dbId}}), userAdapter); // No I18N
		// A missing DB row means the database no longer exists, so this throws instead of
		// returning false.
		if(DBModTimeObj == null) {
			throw new DBRemovedException("DB Removed Exception : Configuration Mismatch","DB (" + dbId + ") is not found from ZDBDatabase as it may be deleted so pls remove this DB from VectorwiseDB Alone Configuraiton");	// No I18N
		}
		// The cast unboxes, so the query must return a Long here; any other type fails with
		// ClassCastException.
		long DBModTime=  (long)DBModTimeObj;
		Object LastModTimeObj = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetMaxObjModTime",new Object [][]{{"DBID",dbId}}), userAdapter); // No I18N
		if(LastModTimeObj != null) {
			long lastObjModTime = (long)LastModTimeObj;
			DBModTime = DBModTime>lastObjModTime?DBModTime:lastObjModTime;
		}
		// The sync time is stored per database and per instance, so each controller instance keeps
		// its own sync progress.
		Object syncTime = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetDBSyncTime",new Object [][]{{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID}}), ChangeDataController.getSyncMetaAdapter()); // No I18N
		// Parsing through toString accepts any numeric or text form of the value; a missing sync
		// row leaves the result false.
		if(syncTime != null && Long.parseLong(syncTime.toString())>= DBModTime){
			log("DB Synced so returning"); // No I18N
			syncStatus = true;
		}
		return syncStatus;
	}
	
	/**
	 * Runs the same metadata query on both grids and compares the first row of each result: column
	 * 0 is the DDL modification time and column 1 is the data modification time.
	 */
	public static boolean isAllDataGridsSynced(long dbId, DBServerIpCred userRowStoreCred, DBServerIpCred userRowStoreCredOtherGrid) throws Exception {
		boolean gridSyncStatus = false;
		RptSlaveAdapter userAdapter = new RptSlaveAdapter(userRowStoreCred);
		RptSlaveAdapter userAdapterOtherGrid = new RptSlaveAdapter(userRowStoreCredOtherGrid);
		
		String metaQuery = QueryUtil.getSQLString("GetDBAllModTime", new Object[][]{{"DBID", dbId}});
		List<Object[]> mainGridDBMetaInfoArr = SQLQueryAPI.getAsListOfArray(metaQuery, userAdapter);
		List<Object[]> otherGridDBMetaInfoArr = SQLQueryAPI.getAsListOfArray(metaQuery, userAdapterOtherGrid);
		
		// If either grid returns no rows or a null first row, the grids are reported as not in
		// sync.
		if(mainGridDBMetaInfoArr != null && !mainGridDBMetaInfoArr.isEmpty() && mainGridDBMetaInfoArr.get(0) != null
				&& otherGridDBMetaInfoArr != null && !otherGridDBMetaInfoArr.isEmpty() && otherGridDBMetaInfoArr.get(0) != null) {
			long mainGridDDLModTime	= (long) mainGridDBMetaInfoArr.get(0)[0];
			long mainGridDataModTime = (long) mainGridDBMetaInfoArr.get(0)[1];
			long otherGridDDLModTime = (long) otherGridDBMetaInfoArr.get(0)[0];
			long otherGridDataModTime = (long) otherGridDBMetaInfoArr.get(0)[1];
			// Both times must be exactly equal; a grid that is ahead counts as out of sync, just
			// like one that is behind.
			if(mainGridDDLModTime == otherGridDDLModTime && mainGridDataModTime == otherGridDataModTime) {
				gridSyncStatus = true;
				log("Both Data GRIDs are in SYNC");
			}
		}
		return gridSyncStatus;
	}
	
	/**
	 * Returns {materialize, fallbackAllowed}. fallbackAllowed is true only when the sync
	 * configuration chose materialization; the automatic checks set just the first flag.
	 */
	public static boolean[] isMaterializedQueryTable(DBObject dbObject, List<Long> queryTableList, long dbId, long zuId) {
		
		boolean isMaterializeQueryTable = false;
		boolean isFallbackAllow = false;
		
		// Implementation for materialization based on SYNC Configuration
		if(ChangeDataController.isMaterializationNeeded) {
			isMaterializeQueryTable = SyncConfigurationUtil.hasToMaterializeQueryTable(queryTableList, dbId, zuId);
			isFallbackAllow = isMaterializeQueryTable;
		}
		
		// First Level query Table materialization for high throughput query table
		if(!isMaterializeQueryTable && ChangeDataController.isAutoMaterializationAllowed) {
			
			isMaterializeQueryTable = isFirstLevelQueryTableWithAllowedLimit(dbObject.getFirstLevelQueryTableMap(), queryTableList, dbObject.getQueryTableLevelMap(), dbId, zuId);
			
			if (!isMaterializeQueryTable) {
				try {
					// Starting at type 2, the recursive check tries order-by, then limit, then
					// union clauses. Any exception from it is treated as "do not materialize".
					isMaterializeQueryTable = Boolean.parseBoolean(isOrderByOrLimitOrUnionClauseQueryTable(dbObject,queryTableList,dbId,zuId,2)[0].toString());
				} catch (Exception e) {
					isMaterializeQueryTable = false;
				}
			}

			if (!isMaterializeQueryTable) {
				// Last resort. That helper returns true for a null or empty list and when its
				// query fails, so reaching this line with no tables still yields true.
				isMaterializeQueryTable = isQueryTableListHasMaterializedViews(queryTableList);				
			}
			
		}
		
		// Index 0 is the decision and index 1 is the fallback flag; callers rely on this order.
		boolean[] isMaterializeQueryTableArr = {isMaterializeQueryTable, isFallbackAllow};
		return isMaterializeQueryTableArr;
	}

	// Function to check whether the given query table having first level query tables are with in the configuration allowed limit
	public static boolean isFirstLevelQueryTableWithAllowedLimit(Map<Long, Long> queryTableFirstLevelMap,
	List<Long> queryTableList, Map<Long, Integer> queryTableLevelMap, long dbId, long zuId) {
		boolean isMaterializeQueryTable = false;
		// Both the include and the exclude check are made against the first-level configuration
		// set and map for this database and user.
		boolean isQTIncludedForMaterialization = SyncConfigurationUtil.isQTIncludedForAutoMaterialization(dbId, zuId, SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet,
		SyncConfigurationUtil.firstLevelQTMaterializationConfigurationMap);
		boolean isQTExcludedForMaterialization = SyncConfigurationUtil.isQTExcludedForAutoMaterialization(dbId, zuId, SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet,
		SyncConfigurationUtil.firstLevelQTMaterializationConfigurationMap);
		
		// Either the global switch or a per-database inclusion enables the check; an exclusion
		// overrides both.
		if ((ChangeDataController.isFirstLevelQTMaterializationAllowed || isQTIncludedForMaterialization)
		&& !isQTExcludedForMaterialization && queryTableList != null && !queryTableList.isEmpty()
		&& queryTableFirstLevelMap != null && !queryTableFirstLevelMap.isEmpty()) {
			int maxAllowedTablesCount = SyncConfigurationUtil.getMaxTableCountForAutoMaterialization(dbId, zuId);
			int maxLevelConfigured = SyncConfigurationUtil.getMaxLevelConfiguredForAutoMaterialization(dbId, zuId);
			for (Long queryTableId : queryTableList) {
				// A table qualifies only if it is a first-level query table and is either not
				// excluded by id, or not recorded as a "View" in the materialized-view map.
				if (queryTableId != null && queryTableFirstLevelMap.containsKey(queryTableId)
				&& (!SyncConfigurationUtil.isQTExcludedForAutoMaterialization(queryTableId, SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet)
				|| isQueryTableAsMaterializedView(queryTableId, true))) {
					int involvedTablesCount = queryTableFirstLevelMap.get(queryTableId).intValue();
					Integer queryTableLevel = queryTableLevelMap == null ? null : queryTableLevelMap.get(queryTableId);
					// Example: with a maximum of 5 tables and maximum level 3, a query table
					// joining 4 tables at level 2 qualifies, but at level 3 it does not because
					// the comparison is strict. A table with no known level never qualifies.
					if (queryTableLevel != null && involvedTablesCount <= maxAllowedTablesCount && queryTableLevel < maxLevelConfigured) {
						isMaterializeQueryTable = true;
						break;
					}
				}
			}
		}
		return isMaterializeQueryTable;
	}
	
	// Function to check whether the given query table list having order by, limit, union clauses
	public static boolean isOrderByOrLimitClauseQueryTable(List<Long> orderByOrLimitClauseQueryTableList, List<Long> queryTableList, long dbId, long zuId,
	Set excludedSet, Map includedMap, boolean isOrderByOrLimitClauseQTMaterializationAllowed) {
		boolean isMaterializeQueryTable = false;
		boolean isQTIncludedForMaterialization = SyncConfigurationUtil.isQTIncludedForAutoMaterialization(dbId, zuId, excludedSet, includedMap);
		boolean isQTExcludedForMaterialization = SyncConfigurationUtil.isQTExcludedForAutoMaterialization(dbId, zuId, excludedSet, includedMap);
		
		// Returns true as soon as any id in queryTableList appears in the clause list. Null or
		// empty lists on either side give false.
		if ((isOrderByOrLimitClauseQTMaterializationAllowed || isQTIncludedForMaterialization)
		&& !isQTExcludedForMaterialization && queryTableList != null && !queryTableList.isEmpty()
		&& orderByOrLimitClauseQueryTableList != null && !orderByOrLimitClauseQueryTableList.isEmpty()) {
			for (Long queryTableId : queryTableList) {
				if(queryTableId != null && orderByOrLimitClauseQueryTableList.contains(queryTableId)) {
					isMaterializeQueryTable = true;
					break;
				}
			}
		}
		return isMaterializeQueryTable;
	}
	
	// Function to check whether the given query table list is having order by, limit or union clause, trying each type in turn
	public static Object[] isOrderByOrLimitOrUnionClauseQueryTable(DBObject dbObject, List<Long> queryTableList, long dbId, long zuId, int materializationType) throws Exception {
		Object[] resultArr = null;
		boolean isQueryTableMaterialize = false;
		
		if (materializationType == 2) {
			List<Long> orderByClauseQueryTableList = dbObject.getOrderByClauseQueryTableList();
			isQueryTableMaterialize = isOrderByOrLimitClauseQueryTable(orderByClauseQueryTableList, queryTableList, dbId, zuId,
			SyncConfigurationUtil.orderByQTMaterializationExcludedSet, SyncConfigurationUtil.orderByQTMaterializationConfigurationMap,
			ChangeDataController.isOrderByClauseQTMaterializationAllowed);
			resultArr = new Object[]{isQueryTableMaterialize, 2};
		} else if (materializationType == 3) {
			List<Long> limitClauseQueryTableList = dbObject.getLimitClauseQueryTableList();
			isQueryTableMaterialize = isOrderByOrLimitClauseQueryTable(limitClauseQueryTableList, queryTableList, dbId, zuId,
			SyncConfigurationUtil.limitQTMaterializationExcludedSet, SyncConfigurationUtil.limitQTMaterializationConfigurationMap,
			ChangeDataController.isLimitClauseQTMaterializationAllowed);
			resultArr = new Object[]{isQueryTableMaterialize, 3};
		} else if (materializationType == 4) {
			List<Long> unionClauseQueryTableList = dbObject.getUnionClauseQueryTableList();
			isQueryTableMaterialize = isOrderByOrLimitClauseQueryTable(unionClauseQueryTableList, queryTableList, dbId, zuId,
			SyncConfigurationUtil.unionQTMaterializationExcludedSet, SyncConfigurationUtil.unionQTMaterializationConfigurationMap,
			ChangeDataController.isUnionClauseQTMaterializationAllowed);
			resultArr = new Object[]{isQueryTableMaterialize, 4};
		} else {
			// Any type past 4 ends the recursion. When nothing matched, the caller receives
			// {false, -1}.
			return new Object[]{isQueryTableMaterialize, -1};
		}
		
		if (!isQueryTableMaterialize) {
			return isOrderByOrLimitOrUnionClauseQueryTable(dbObject, queryTableList, dbId, zuId, materializationType + 1);
		}
		
		return resultArr;
		
	}
	
	/**
	 * The sync-queue cleanup check runs first, for both scheduler and non-scheduler syncs. Only
	 * scheduler-triggered syncs are then interrupted when the scheduler.needed property is
	 * "false"; the property defaults to "true".
	 */
	public static void throwExceptionIfSchedulerStopped(boolean isSchedulerSync, String cause) throws Exception {
		boolean isSchedulerNeeded = Boolean.parseBoolean(System.getProperty("scheduler.needed", "true"));
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		if(isSchedulerSync && !isSchedulerNeeded) {
			throw new DBSyncInterruptedException("DB SYNC Interrupted Exception", cause);
		}
	}
	
	// Function to check whether the given query table is configured for materialization
	public static Object isQueryTableConfiguredForMateriaization(long tableId, long dbId, long zuId, Map<Long, Integer> queryTableLevelMap,
	boolean isBoolReturn, DBObject dbObject) throws Exception {
		
		// Returns a Boolean when isBoolReturn is set; otherwise it returns {configured,
		// isLimitClause, killTime, isAutoMaterialized}, whose elements callers read by position.
		boolean isQueryTableConfigured = false;
		int configuredQueryKillTime = SyncConfigurationUtil.getQueryTableKillTime(tableId, dbId, zuId);

		int queryTableConfiguredMaterializationLevel = SyncConfigurationUtil.getMaximumAllowedMaterializationLevel(tableId, dbId, zuId);
		// Uses -1 when there is no level map or no entry for this table, so the level comparison
		// below is skipped.
		int queryTableLevel = queryTableLevelMap == null ? -1 : queryTableLevelMap.get(tableId) == null ? -1 : queryTableLevelMap.get(tableId);
		List<Long> queryTableList = new ArrayList<>();
		queryTableList.add(tableId);
		// Limit clause query table
		boolean isLimitClauseQueryTable = isOrderByOrLimitClauseQueryTable(dbObject.getLimitClauseQueryTableList(), queryTableList, dbId,
		zuId, SyncConfigurationUtil.limitQTMaterializationExcludedSet, SyncConfigurationUtil.limitQTMaterializationConfigurationMap,
		ChangeDataController.isLimitClauseQTMaterializationAllowed);
		// Set only when the automatic checks, not explicit configuration, decide to materialize.
		boolean isQTAutoMaterialization = false;

		// A configured level of -1 means the table has no explicit materialization setting, so the
		// automatic checks are tried in the same order used for the whole query-table list.
		if (queryTableConfiguredMaterializationLevel == -1) {
			boolean isQueryTableMaterialize = false;
			int materializationType = 0;
			// First Level Query Table
			Map<Long, Long> firstLevelQueryTableMap = dbObject.getFirstLevelQueryTableMap();

			isQueryTableMaterialize = isFirstLevelQueryTableWithAllowedLimit(firstLevelQueryTableMap, queryTableList, queryTableLevelMap,
			dbId, zuId);
			// Type 1 marks a first-level query-table match. If the clause checks below run, they
			// replace this type with 2, 3, 4 or -1.
			materializationType = 1;

			if (!isQueryTableMaterialize) {
				Object[] resultArr = isOrderByOrLimitOrUnionClauseQueryTable(dbObject, queryTableList, dbId, zuId, 2);
				isQueryTableMaterialize = Boolean.parseBoolean(resultArr[0].toString());
				materializationType = Integer.parseInt(resultArr[1].toString());
			}

			if (isQueryTableMaterialize) {
				// Level 0 forces the configured result below. The kill time is then taken from the
				// automatic-materialization type instead of the per-table setting.
				queryTableConfiguredMaterializationLevel = 0;
				configuredQueryKillTime = SyncConfigurationUtil.getQueryTableKillTime(dbId, zuId, materializationType);
				isQTAutoMaterialization = true;
			}
		}

		// Level 0 always counts as configured. Otherwise the table's own level must be known and
		// below the allowed level: with allowed level 3, a table at level 2 is configured and one
		// at level 3 is not.
		if (queryTableConfiguredMaterializationLevel == 0
		|| (queryTableLevel != -1 && queryTableLevel < queryTableConfiguredMaterializationLevel)) {
			isQueryTableConfigured = true;
		}
		
		
		if(isBoolReturn){
			return isQueryTableConfigured;
		}else {			
			return new Object[] {isQueryTableConfigured, isLimitClauseQueryTable, configuredQueryKillTime, isQTAutoMaterialization};
		}
		
	}
	
	// Function to check whether the given query table list is having query tables as materialized views
	public static boolean isQueryTableListHasMaterializedViews(List<Long> queryTableList) {
		// Defaults to true. It becomes false only when the columnar store returns no value for the
		// given table names; a failed query is logged and leaves the result true.
		boolean hasMaterializedViews = true;
		try {
			if (queryTableList != null && !queryTableList.isEmpty()) {
				// Builds a quoted, comma-separated list of physical names. For example, ids 5 and
				// 7 give 't_5','t_7'.
				StringBuilder buff = new StringBuilder();
				String tableIds = "";
				for (Long tableId: queryTableList) {
					buff.append("'t_");
					buff.append(tableId);
					buff.append("',");
				}
				// Removes the trailing comma left by the loop so the list fits inside an SQL
				// IN-style placeholder.
				if (buff.toString().endsWith(",")) {
					tableIds = buff.toString().substring(0, buff.toString().length() - 1);
				}
				// The query name and schema depend on the engine and build type: on-premise builds
				// use the configured database name as schema, others use public.
				String queryName = ChangeDataController.isVectorwiseEngine ? "GetMaterializedQueryTableCount" : "GetMaterializedQueryTableCount_pgsql";
				String schemaName = ChangeDataController.isOnPremiseBuild ? ChangeDataController.colDBDatabase : "public";
				String query = QueryUtil.getSQLString(queryName, new Object[][] {{"TABLEIDS", tableIds}, {"SCHEMANAME", schemaName}});
				String type = "Table";
				Object tableTypeObj = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
				if (tableTypeObj == null) {
					hasMaterializedViews = false;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching materialization config info", e);
		}
		return hasMaterializedViews;
	}
	
	// function to load all the failed materialized query tables (created as views) from the columnar DB
	public static void loadFailedMaterializedViewDetails() {

		try {
			// Loads every table name and type from the columnar schema and records each one in the
			// shared map under its numeric id.
			String queryName = ChangeDataController.isVectorwiseEngine ? "GetQueryTableNameAndType" : "GetQueryTableNameAndType_pgsql";
			String schemaName = ChangeDataController.isOnPremiseBuild ? ChangeDataController.colDBDatabase : "public";
			String query = QueryUtil.getSQLString(queryName, new Object[][] {{"SCHEMANAME", schemaName}});
			String type = "View";
			ArrayList<Object[]> tableTypeDetailsList = SQLQueryAPI.getAsListOfArray(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
			
			if (tableTypeDetailsList != null) {
				for(Object[] tableDetails : tableTypeDetailsList) {
					String tableName = (String) tableDetails[0];
					Long tableId = null;
					try {
						// Lowercasing and removing "t_" turns a name such as T_123 into 123. Names
						// that are not numeric after this are logged and skipped without stopping
						// the loop.
						tableId = Long.parseLong(tableName.toLowerCase().replace("t_", ""));
						ChangeDataController.materializedViewInfoMap.put(tableId, type);
					} catch (NumberFormatException e) {
						LOGGER.log(Level.SEVERE, "NumberFormatException while getting tableid of all views", e);
					}
				}
				// The logged size is the number of rows read, including any rows skipped above.
				LOGGER.log(Level.INFO, "Failed Materialized Views are loaded into map - size is {0}", tableTypeDetailsList.size());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while loading all view details", e);
		}
	}
	
	// Function to check whether the given query table is as materialized view or not
	public static boolean isQueryTableAsMaterializedView(long tableId) {
		// Uses only the in-memory map; the overload below does the lookup.
		return isQueryTableAsMaterializedView(tableId, false);
	}
	
	// Function to check whether the given query table is as materialized view or not
	public static boolean isQueryTableAsMaterializedView(long tableId, boolean isDBCheckNeeded) {
		
		// Defaults to true, so ids missing from the map count as materialized. Only an entry whose
		// type equals "View" (case-insensitively) returns false, and any lookup error leaves the
		// result true.
		boolean isMaterializedView = true;
		try {
			if (ChangeDataController.materializedViewInfoMap.containsKey(tableId)) {
				String type = ChangeDataController.materializedViewInfoMap.get(tableId).toString();
				if (type.equalsIgnoreCase("View")) {		// No I18N
					isMaterializedView = false;
				}
			}
		} catch (Exception e) {
			log("Exception while retrieving info of materialized query table or not" + tableId);
		}
		return isMaterializedView;
	}
	
	// Function to update the failed materialized query tables with last sync time
	public static void updateMaterializedViewsFailed(SyncDBObject syncDBObject, DBObject dbObject) throws Exception {
		// Runs only in new query-table mode and for objects being materialized. Each configured
		// query table that is stored as a view gets its last sync time recorded.
		if(ChangeDataController.isNewQueryTableMode && syncDBObject.isMaterialize) {
			List<Long> queryTableList = syncDBObject.syncQueryTableObject.getQueryTableList();
			if(queryTableList != null) {
				for(Long queryTableId : queryTableList) {
					if((boolean) isQueryTableConfiguredForMateriaization(queryTableId, syncDBObject.dbId,
					syncDBObject.zuId, syncDBObject.syncQueryTableObject.getRelQueryObject().getDependentQueryTableLevelMap(), true, dbObject)
					&& !SyncUtil.isQueryTableAsMaterializedView(queryTableId, true)) {
						TableModDetails tmd = syncDBObject.syncQueryTableObject.getTableModDetailsMap().get(queryTableId);
						if (tmd != null) {
							// These entries share the view map but use String keys of the form
							// "<id>_created_time", so they never clash with the Long id keys
							// written by the loader.
							ChangeDataController.materializedViewInfoMap.put("" + queryTableId + "_created_time", tmd.getLastSyncTime());
						}
					}
				}
			}
		}
	}
	
	// Function to get the failed materialized view information
	public static long getFailedMaterializedViewSyncTime(long tableId) {
		
		// Returns 0 when no created-time entry exists. The cast expects the stored value to unbox
		// to a long.
		long syncTime = 0L;
		if (ChangeDataController.materializedViewInfoMap.containsKey(""+tableId+"_created_time")) {
			syncTime = (long) ChangeDataController.materializedViewInfoMap.get(""+tableId+"_created_time");
		}
		return syncTime;
	}
	
	// Function to check whether the query tables are exists or not
	public static boolean isQueryTablesExist(List<Long> queryTableList) {
		
		boolean isQueryTableExistsInSystem = true;
		
		// The check runs only when the coldb.query.check.needed property is "true"; otherwise, and
		// for null or empty lists, the tables are assumed to exist.
		if(Boolean.parseBoolean(System.getProperty("coldb.query.check.needed", "false")) && queryTableList != null && !queryTableList.isEmpty()) {
			
			String tableNames = "";
			for(Long tableId : queryTableList) {
				// Ids 5 and 7 give 't_5','t_7' once the trailing comma is removed below, and the
				// list size (2) is passed as the expected count.
				tableNames += "'t_"+tableId+"',";
			}
			if(!tableNames.isEmpty() && tableNames.endsWith(",")) {
				tableNames = tableNames.substring(0, tableNames.length()-1);
			}
			isQueryTableExistsInSystem = isQueryTableExists(tableNames, queryTableList.size());
		}
		return isQueryTableExistsInSystem;
	}
	
	/**
	 * The tables exist only when the count returned by the engine equals noOfQueryTables. A null
	 * result, a different count or any query failure gives false. The property is checked again
	 * here, so direct callers are gated too.
	 */
	public static boolean isQueryTableExists(String tableName, int noOfQueryTables) {
		boolean isQueryTableExistsInSystem = true;
		boolean isCheckNeeded = Boolean.parseBoolean(System.getProperty("coldb.query.check.needed", "false"));
		// An empty name list skips the query and returns true.
		if(isCheckNeeded && !tableName.isEmpty()) {
			try{
				String schemaName = "public";
				if(ChangeDataController.isOnPremiseBuild){
					schemaName = ChangeDataController.colDBDatabase;
				}
				String queryName = ChangeDataController.isVectorwiseEngine ? "IsQTExists" : "IsQTExists_pgsql";
				String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAMES", tableName}, {"SCHEMANAME", schemaName}});
				Object result = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
				if (result == null || noOfQueryTables != Integer.parseInt(result.toString())) {
					isQueryTableExistsInSystem = false;
				}
			}catch (Exception e)  {
				isQueryTableExistsInSystem = false;
			}
			log("tablelists = " + tableName + "; result :" + isQueryTableExistsInSystem);
		}
		return isQueryTableExistsInSystem;
	}
	
	// Function to check whether the new sync flow is available for the given config
	public static boolean isNewSyncModeEnabled(long zuId, long dbId) {
		// Matches when the configured list contains "#zuId#" or "#dbId#", or when the whole value
		// is "*". For example, "#101#205#" enables user 101 and database 205; the surrounding '#'
		// keeps 1 from matching inside 101.
		boolean isNewSyncMode = false;
		if (!ChangeDataController.newSyncModeEnabledUsers.isEmpty()) {
			if (ChangeDataController.newSyncModeEnabledUsers.contains("#" + zuId + "#")
			|| ChangeDataController.newSyncModeEnabledUsers.contains("#" + dbId + "#")
			|| ChangeDataController.newSyncModeEnabledUsers.equals("*")) {
				isNewSyncMode = true;
			}
		}
		return isNewSyncMode;
	}
	
	// Function to check whether to delete insert rows before combine stage or not
	public static boolean isDeleteInsertRowsBeforeCombineEnabled(long zuId, long dbId) {
		// Uses the same '#id#' and "*" matching as isNewSyncModeEnabled, applied to the
		// delete-insert-rows-before-combine list.
		boolean isDeleteInsertRows = false;
		if (!ChangeDataController.deleteInsertRowsBeforeCombineEnabledUsers.isEmpty()) {
			if(ChangeDataController.deleteInsertRowsBeforeCombineEnabledUsers.contains("#" + zuId + "#")
			|| ChangeDataController.deleteInsertRowsBeforeCombineEnabledUsers.contains("#" + dbId + "#")
			|| ChangeDataController.deleteInsertRowsBeforeCombineEnabledUsers.equals("*")) {
				isDeleteInsertRows = true;
			}
		}
		return isDeleteInsertRows;
	}
	/**
	 * Applies only on the Postgres engine and reads the '#id#' list from a system property; "*"
	 * has no effect here. Any exception is swallowed and gives false.
	 */
	public static boolean useNumericOverDoubleIfConfigured(String zuId, String dbId) {
		try {
			String configuredUsersOrDBs = System.getProperty("coldb.cstore.use.numeric.over.double","");
			if(ChangeDataController.isPostgresEngine && configuredUsersOrDBs != null && !configuredUsersOrDBs.isEmpty()) {
				if(configuredUsersOrDBs.contains("#" + zuId + "#") || configuredUsersOrDBs.contains("#" + dbId + "#")) {
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Writes the key and value as a ColDB property for node 0 using the admin credential. Failures
	 * are logged and printed, never thrown, so callers cannot tell whether the write succeeded.
	 */
	public static void updateRedisCacheClearFlag(String key,String value) {
		try {	
			String query = QueryUtil.getSQLString("InsertIntoColDBProperty",new Object[][] {{"KEY",key},{"VALUE",value},{"NODEID",0l}},true);
			SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
		}catch(Exception e) {
			log("exception while updating redis cache clear flag");
			e.printStackTrace();
		}
	}
	
	/**
	 * Used to get redis server properties from ColDB props
	 */
	public static HashMap<String,String> getColDBRedisRelProps() {
		HashMap<String,String> map = new HashMap<>();
		try {
			String query = QueryUtil.getSQLString("GetColDBRedisProperties");
			// The result map is filled in place, so on failure the caller receives whatever was
			// loaded before the exception, possibly an empty map.
			SQLQueryAPI.getAsHashmap(query, map, 1, 2,false, new RptSlaveAdapter(ChangeDataController.adminCredential));
		}catch(Exception e) {
			log("exception while getting redis cache clear flag");
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Reuses the materialized-table count query with a single lowercased name. A null result or
	 * any failure gives false, and every call logs its outcome at INFO.
	 */
	public static boolean isTableExists(String tableName) {
		boolean isTableExistsInSystem = true;
		try{
			String queryName = ChangeDataController.isVectorwiseEngine ? "GetMaterializedQueryTableCount" : "GetMaterializedQueryTableCount_pgsql";
			String schemaName = ChangeDataController.isOnPremiseBuild ? ChangeDataController.colDBDatabase : "public";
			// quotes are doubled so the name stays inside its SQL string literal
			String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLEIDS", "'" + tableName.toLowerCase().replace("'", "''") + "'"}, {"SCHEMANAME", schemaName}});
			Object tableTypeObj = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
			if (tableTypeObj == null) {
				isTableExistsInSystem = false;
			}
		}catch (Exception e)  {
			isTableExistsInSystem = false;
		}
		LOGGER.log(Level.INFO, "tablename = {0}  result : {1}", new Object[]{tableName, isTableExistsInSystem});
		return isTableExistsInSystem;
	}
	
	/**
	 * msg must be non-null, since toString is called on it before logging.
	 */
	private static void log(Object msg) {	// No I18N
		LOGGER.log(Level.INFO, msg.toString());
	}
}
