/*
 * Brings column-store copies of row-store tables up to date for one database, then refreshes the
 * query tables built on top of them. synchronize syncs flat tables, cyclic table groups and
 * relational table groups in that order. Each stage adds the ids of tables that failed to a shared
 * error set. It then releases the sync lock and refreshes query tables, skipping any whose
 * dependencies are in that set. Base tables are either rebuilt in full (syncNew) or updated from
 * flagged changes (syncExisting): changed rows go into _delete/_insert staging tables and are
 * applied by a combine or by DML. Query tables are materialized from SQL converted through
 * SwisSQL, with conversion and load each run on a separate thread under a time limit, or else
 * created as views. clusterIp, acquiredBy, isMaterialize and isSyncLockNeeded come only from
 * setAdditionalInfo, and static maps hold converted-query caches and running loads.
 */
package com.zoho.columnardb.controller.vw;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.RowStoreTransAdapter;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.relmodel.RelationalAPI;
import com.zoho.columnardb.controller.relmodel.RelationalObject;
import com.zoho.columnardb.controller.relmodel.RelationalQueryObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.sync.QueryTableIssueChecker;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.columnardb.sync.lock.SyncLockTable;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.zoho.columnardb.admin.QueryTableSyncLogger;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.columnardb.sync.exception.QTRefreshSkipException;
import com.zoho.columnardb.sync.exception.QueryConversionException;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.columnardb.sync.exception.QueryParseException;
import com.zoho.columnardb.sync.exception.UnsupportedViewCreationException;
import com.zoho.reports.framework.query.Adapter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.common.Task;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.postgresql.util.PSQLException;
import com.adventnet.swissqlapi.sql.statement.select.FetchClause;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;
import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.framework.ResultSetMetaDataHandler;
import com.zoho.reports.integ.RptSlaveAdapter;
import java.sql.SQLSyntaxErrorException;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.controller.framework.RowStoreTransHandler;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.sync.exception.ColumnDataTypeMismatchException;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import java.sql.Timestamp;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.FrequentlyUpdatedTablesRewriteScheduler;
import com.zoho.columnardb.controller.vw.load.OnPremiseRowStoreFetcherAndLoader;
import com.zoho.columnardb.controller.vw.load.ParallelFastLoader;
import com.zoho.columnardb.controller.vw.load.ParallelLoader;
import com.zoho.columnardb.controller.vw.load.ParallelScpData;
import com.zoho.columnardb.controller.vw.load.RowStoreFetcher;
import com.zoho.reports.framework.query.TemplateAPI;
import java.sql.ResultSet;

/**
 * Implements ResultSetHandler so that batchUpdate can pass this instance to
 * SQLQueryAPI.executeQuery; handleResult then copies the fetched row-store rows into a
 * column-store table.
 */
public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {

	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

	/**
	 * Row-store adapter for the user's database, used to read source rows, table status,
	 * modification details and stored query-table SQL.
	 */
	private ReUseRptSlaveAdapter rowStoreUserAdapter;
	/**
	 * Plain column-store adapter used for DDL, staging-table loads and statements that do not need
	 * to share a transaction.
	 */
	private ReUseRptSlaveAdapter colStoreAdapter;

	/**
	 * Transaction-bound adapters built in the constructor with EXISTING_OR_CREATE_TXN; the code
	 * passes them to statements run inside ColStoreTransHandler/RowStoreTransHandler tasks so that
	 * combine, delete, insert and metadata updates run together there.
	 */
	private ColStoreTransAdapter colStoreTransAdapter;
	private RowStoreTransAdapter rowStoreUserTransAdapter;

	private long zuId;
	private long dbId;
	/**
	 * Selects which two-bit field of the sync flag this instance uses; syncExisting turns it into
	 * a mask as 4^(position-1), so position 1 uses the lowest two bits, position 2 the next two,
	 * and so on.
	 */
	private int syncFlagBitPosition;

	/**
	 * Set only through setAdditionalInfo; decides whether query tables are materialized and which
	 * lock and core-thread bookkeeping syncQueryTables performs.
	 */
	private boolean isMaterialize;
	private boolean isSyncLockNeeded;

    /**
     * rowStoreUserAdapterOtherGrid is kept for getRWUserRowStoreAdapter, which uses it when this
     * data grid is not the read-write one; the row-store IP taken from the credentials is later
     * handed to ParallelScpData in loaderUpdate.
     */
    public ChangeDataApplier(SyncFlagType syncFlagType, ReUseRptSlaveAdapter rowStoreUserAdapter, ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid, ReUseRptSlaveAdapter colStoreAdapter, long zuId, long dbId, int syncFlagBitPosition) throws Exception {
        this.rowStoreUserAdapter = rowStoreUserAdapter;
        this.colStoreAdapter = colStoreAdapter;
        this.colStoreTransAdapter = new ColStoreTransAdapter(colStoreAdapter.credForGetConn, TransactionOption.EXISTING_OR_CREATE_TXN);
        this.rowStoreUserTransAdapter = new RowStoreTransAdapter(rowStoreUserAdapter.credForGetConn, TransactionOption.EXISTING_OR_CREATE_TXN);
        this.zuId = zuId;
        this.dbId = dbId;
        this.syncFlagBitPosition = syncFlagBitPosition;
        userRowStoreIPAddress = rowStoreUserAdapter.credForGetConn.ipAddr;
        this.queryTableId = 0;
        this.rowStoreUserAdapterOtherGrid = rowStoreUserAdapterOtherGrid;
        this.syncFlagType = syncFlagType;
    }
    
    /**
     * Builds a positional insert with one placeholder per column, for example colCount 3 and table
     * t give "insert into t values (  ? , ? ,? )", because the last placeholder is closed with "?
     * )" instead of " ? ,".
     */
    private String getPreparedStatement(int colCount, String tableName) {
    	StringBuilder prepareStmtString = new StringBuilder("insert into ").append(tableName).append(" values ( ");
        for (int i=1 ;i<=colCount;i++){
        	if(i == colCount){
        		prepareStmtString.append("? )");
        	}
        	else{
        		prepareStmtString.append(" ? ,");
        	}
        }
        log("Prepare Stmt:"+prepareStmtString);
        return prepareStmtString.toString();
    }

	/**
	 * Runs one whole database sync. Base tables are synced first, then the sync lock is dropped,
	 * and only after that are query tables refreshed against the new base data. dbSyncStartTime,
	 * when not null, is used as the start time of every table so they share one timestamp.
	 */
	public void synchronize(boolean allowToIncreaseCoreThread, boolean isSchedulerSync, List[] dependingTablesList, Long dbSyncStartTime, boolean isDefaultCustomerSchedulerSync) throws Exception {

		// On the Vectorwise engine, constraint checking on bulk inserts is switched off and the
		// configured insert mode is applied before any load starts.
		if (ChangeDataController.isVectorwiseEngine) {
			SQLQueryAPI.execute("call vectorwise (setconf 'system, bulk_insert_constraint_checking , ''false''')", colStoreAdapter);
			setColDBInsertMode();
		}
		DBObject dbo = RelationalAPI.getDBObject(dbId, rowStoreUserAdapter);
		Set<Long> errorWhileSyncList = new HashSet<Long>();
		// 1. sync flatTables
		LOGGER.log(Level.INFO, "flat table execution start");
		// Flat tables are tables outside any relationship; failures are collected in
		// errorWhileSyncList rather than stopping the run when continueWhileException is set.
		List<Long> tableIDs = dbo.getFlatTableIDs();
		if (tableIDs != null) {
			syncFlatTables(tableIDs, dbId, clusterIp, isSchedulerSync, errorWhileSyncList, dbSyncStartTime);
		}
		// 2. sync cyclic tables
		List<List<Long>> cyclicList = dbo.getCyclicTableIDs();
		LOGGER.log(Level.INFO, "cyclic table sync start");
		if (cyclicList != null) {
			syncCyclicTables(cyclicList, dbId, clusterIp, isSchedulerSync, errorWhileSyncList, dbSyncStartTime);
		}
		// 3. sync relational table objects or foreign key tables

		List<RelationalObject> relObjList = dbo.getRelationalTableList();
		LOGGER.log(Level.INFO, "Relational table sync start");
		if (relObjList != null) {
			syncRelationalTables(relObjList, dbId, clusterIp, isSchedulerSync, errorWhileSyncList, dbSyncStartTime);
		}
		
        // The lock is released after all base tables are done but before query tables are
        // refreshed; the result is kept in isSyncLockRemoved for callers to read through
        // isSyncLockRemoved().
        isSyncLockRemoved = SyncLockTable.removeFromSyncLockTable(dbId, dependingTablesList[0], dependingTablesList[1], isMaterialize, (isSyncLockNeeded || isDefaultCustomerSchedulerSync), this.syncFlagType.isSyncWithFlag());

		// A default-customer scheduler sync stops after base tables and does not refresh query
		// tables.
		if (!isDefaultCustomerSchedulerSync) {
        // 4.sync query table objects
			List<Long> queryTableIDs = dbo.getQryTableList();
			if (queryTableIDs != null) {
				// The last-sync-time map is passed as null so that syncQueryTables builds it from
				// the depending tables itself.
				syncQueryTables(queryTableIDs, null, true, allowToIncreaseCoreThread, isSchedulerSync, dbId,
						dbo.getQueryTableLevelMap(), dependingTablesList[1], errorWhileSyncList, dbSyncStartTime);
			}
		}
	}

	/**
	 * Refreshes each query table in list order. For every table it works out a sync sub type (0 no
	 * change, 3 data only, anything else full rebuild) and calls syncQueryTable or only updates
	 * metadata. Failures are recorded per table and handed to logOrThrowException, which either
	 * logs them or ends the loop by rethrowing. The table lock of each table is released in a
	 * finally block whatever the outcome.
	 */
	public void syncQueryTables(List<Long> queryTableIDs, Map<Long, Long> qryIdsLastSyncTimeMap, boolean isDBSync, boolean allowToIncreaseCoreThread, boolean isSchedulerSync, Long dbId, Map<Long, Integer> queryTableLevelMap, List<Long> dependingTablesList, Set<Long> errorWhileSyncList, Long dbSyncStartTime) throws Exception {
		long tableId = 0L;
        String lastUpdatedTime = "0";
        String queryTableCompletedIdsList = "";
        Set <Long> queryTableIdsSet = null;
        Map<Long, TableModDetails> tableModDetailsMap = null;
        boolean hasNoErrorsOrDDLModified = true;
        boolean isThreadCountIncreased = false;
        int exceptionId = 0;
		Set <Long> depSet = null;
		try {
			// In materialize mode this cluster is removed from the cluster lock map first; the
			// core thread limit is raised only when allowed, and the flag records it so the outer
			// finally lowers it again only in that case.
			if (isMaterialize) {
				ClusterLock.removeClusterIpFromMap(clusterIp, acquiredBy, dbId, dependingTablesList, isMaterialize, false, isSyncLockNeeded);
				if (allowToIncreaseCoreThread) {
					isThreadCountIncreased = ThreadCountLock.increaseMaximumAllowedCoreThreadCount();
				}
			}
			// For a database sync the modification details and last-sync times are fetched once
			// for all tables here, instead of per table inside the loop.
			if (isDBSync && qryIdsLastSyncTimeMap == null) {
                LOGGER.log(Level.FINE, "Creating query tables tableModDetailsMap for DBSYNC on syncQueryTables for QueryTable List {0} ", queryTableIDs.toString());
				queryTableIdsSet = new HashSet<Long>(queryTableIDs);
                tableModDetailsMap = RelationalUtil.getTableModDetailsMap(queryTableIdsSet, rowStoreUserAdapter);
				Set <Long> dependingTablesSet = new HashSet<>();
				dependingTablesSet.addAll(dependingTablesList);
				qryIdsLastSyncTimeMap = RelationalUtil.getLastSyncTimeMap(dependingTablesSet);
			}
			int n = queryTableIDs.size();
			for (int i=0;i<n;i++) {
				tableId = queryTableIDs.get(i);
                if (isDBSync) {
                    // These abort checks sit outside the per-table try, so a stopped scheduler or
                    // a waiting user request propagates out of the method instead of being
                    // recorded as a table error.
                    SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync, "DBSYNC Interrupted in Query Table Sync Due to Scheduler Stopped By Flag");
                    TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId, clusterIp, "DBSYNC Interrupted in Query Table Sync due to User Sync Request Waiting In Queue");
                }
				try {
					SyncTableObject syncQryObject = RelationalUtil.getSyncQueryTableObject(tableId, rowStoreUserAdapter);
                    DBObject dbo = DBObjectCache.getDBObject(dbId, rowStoreUserAdapter);
                    RelationalQueryObject rqo = dbo.getRelQueryObject(tableId, rowStoreUserAdapter);
					depSet = rqo.getCompleteDepList();
                    int syncSubType = syncQryObject.getSyncSubType();
                    if(qryIdsLastSyncTimeMap != null){
                        // With the default property value true, each table gets its own start time
                        // read from the database clock, replacing the shared dbSyncStartTime
                        // passed in.
                        if(Boolean.parseBoolean(System.getProperty("coldb.qt.refresh.parallel.sync", "true"))){
                            dbSyncStartTime = new Long(getCurrentTime());
                        }
                        // A non-zero status from getSyncStatusForQryTbl replaces the sub type
                        // stored on the sync object; zero keeps the stored one.
                        int syncStatus = this.getSyncStatusForQryTbl(tableId, syncQryObject, rqo,qryIdsLastSyncTimeMap, isMaterialize);
                        LOGGER.log(Level.FINE,"syncstatus = {0}", syncStatus);
                        if (syncStatus != 0) {
                            syncSubType = syncStatus;
                        }
                    }
					if (isDBSync) {
                        // List.toString gives "[12, 34]"; dropping the first and last characters
                        // leaves "12, 34" for the issue checker.
                        String queryTableIds = rqo.getQueryTableList().toString();
                        queryTableIds = queryTableIds.substring(1,queryTableIds.length()-1);
                        // The checker returns {Boolean ok, Integer exceptionId}; outside a
                        // database sync hasNoErrorsOrDDLModified keeps its initial true.
                        Object[] resultArray = QueryTableIssueChecker.hasNoErrorsOrDDLModified(queryTableIds, tableModDetailsMap, isMaterialize);
                        hasNoErrorsOrDDLModified = (Boolean) resultArray[0];
                        exceptionId = (Integer) resultArray[1];
					}
					if (hasNoErrorsOrDDLModified) {
						if(syncSubType == 0) {
							LOGGER.log(Level.FINE, "No changes : {0}", tableId);
						} else if(syncSubType == 3){
							LOGGER.log(Level.INFO, "No DDL chanmges only dml changes {0}", tableId);
							// Data-only change: a table already held as a materialized view is
							// re-materialized without dropping it; otherwise, in new query-table
							// mode, only the sync-status row, the synced map and the cache queue
							// are updated with an identical start and end time, and no data is
							// reloaded.
							if(isMaterialize && SyncUtil.isQueryTableAsMaterializedView(tableId, isDBSync)) {
								lastUpdatedTime = getCurrentTime();
                                syncQueryTable(syncQryObject, false, isMaterialize, qryIdsLastSyncTimeMap, queryTableLevelMap, rqo.getCompleteDepList(), errorWhileSyncList, dbSyncStartTime, dbId);
							} else if (ChangeDataController.isNewQueryTableMode) {
								String updateTime = getCurrentTime();
								insertOrUpdateSyncTableMeta(new Object[][]{{"DBID", dbId}, {"TABLEID", tableId},
										{"INSTANCEID", ChangeDataController.instanceID}, {"START_TIME", updateTime},
										{"END_TIME", updateTime}}, 0);
								SyncDelayChecker.putintoSyncedMap(zuId, dbId, tableId, Long.parseLong(updateTime), isDMLForcedSync);
								addToCacheGenQueue(tableId);
							}
						} else {
							// Sub types other than 0 and 3 (new table, DDL change or changed
							// parent) rebuild the query table with isDDL true.
							LOGGER.log(Level.INFO, "DDL changes or Parent table ddl/dml modified {0}", tableId);
							lastUpdatedTime = getCurrentTime();
                            syncQueryTable(syncQryObject, true, isMaterialize, qryIdsLastSyncTimeMap, queryTableLevelMap, rqo.getCompleteDepList(), errorWhileSyncList, dbSyncStartTime, dbId);
						}
						queryTableCompletedIdsList = queryTableCompletedIdsList + tableId + ",";
					}else{
						// The checker reported an issue, so the table is skipped and marked
						// failed, which also makes later query tables that depend on it skip.
						String errorTypeValue = SyncConfigurationUtil.getQueryTableExceptionTypeString(exceptionId);
						log(new SQLException(errorTypeValue));
						if (errorWhileSyncList != null) {
							errorWhileSyncList.add(tableId);
						}
					}
				} catch (Exception e) {
                    // By default the sync times of all of the query table's dependencies are
                    // reset, not just its own, so they are rebuilt together; depSet is still null
                    // if the failure came before it was read.
                    boolean isExceptionCaught = true;
                    Set<Long> tableIds = null;
					if(Boolean.parseBoolean(System.getProperty("coldb.use.all.dep.tables.for.synctime.update",
							"true"))) {
						tableIds = depSet;
					} else {
						tableIds = new HashSet<>();
						tableIds.add(tableId);
					}
					updateTableLastSyncTime(tableIds,true,e);
					if (errorWhileSyncList != null) {
						errorWhileSyncList.add(tableId);
					}
					logOrThrowException(e, "Query Table Id is "+tableId, isExceptionCaught);
				} finally {
					// Released for every table, including skipped and failed ones, so locks never
					// outlive this loop iteration.
					TableLock.removeDependingTable(tableId, acquiredBy, dbId, isMaterialize);
				}
			}
            if (isDBSync && errorWhileSyncList != null) {
                LOGGER.log(Level.INFO, "On DBSYNC : Found Errors in QueryTables for query table ids {0}", errorWhileSyncList.toString());
            }
		} finally {
			// Only undoes an increase this call made, so the shared core-thread count stays
			// balanced.
			if (isThreadCountIncreased) {
				ThreadCountLock.decreaseMaximumAllowedCoreThreadCount();
			}
		}
	}

    /**
     * Old-mode status check based only on sync times: 1 when the table has never synced, 2 when
     * any dependency synced after it, else 0. For example, with the map {10:500, 20:700} and table
     * 10 depending on {20}, 700 > 500 gives 2. Dependencies missing from the map are ignored.
     */
    public static int getSyncStatusForQryTbl (long tableId, Map<Long, Long> qryIdsLastSyncTimeMap, Set<Long> qtDepSet) {
        if (!qryIdsLastSyncTimeMap.containsKey(tableId)) {
            return 1;
        }
        long syncTime = qryIdsLastSyncTimeMap.get(tableId);
        Iterator itr = qtDepSet.iterator();
        while(itr.hasNext()) {
            long depId = (long)itr.next();
			if (qryIdsLastSyncTimeMap.containsKey(depId)) {
				long depsyncTime = qryIdsLastSyncTimeMap.get(depId);
				if (depsyncTime > syncTime) {
					return 2;
				}
			}
        }
        return 0;
    }

	/**
	 * New-mode status check against each dependency's modification details. A dependency whose DDL
	 * is newer than this table's last sync returns 2 at once. When materializing, the same happens
	 * for a dependency that is not a materialized view and whose failed materialization time is
	 * newer. Otherwise a dependency marks the table 3 when it needs a current-date refresh or,
	 * when materializing, when its DML, truncate-add, column-add or sync time is newer. Without
	 * isMaterialize only the current-date flag can produce 3.
	 */
	public  int getSyncStatusForQryTbl(long tableId, SyncTableObject syncTableObject, RelationalQueryObject rqo, Map<Long, Long> qryIdsLastSyncTimeMap, boolean isMaterialize) throws Exception {

		int syncSubType = -1;
		if (ChangeDataController.isNewQueryTableMode) {
			if (!qryIdsLastSyncTimeMap.containsKey(tableId)) {
				return 1;
			} else {
				Set<Long> dependentList = rqo.getCompleteDepList();
				Iterator<Long> it = dependentList.iterator();
				Map<Long, TableModDetails> tableModDetailsMap = RelationalUtil.getTableModDetailsMap(dependentList, rowStoreUserAdapter);
				while (it.hasNext()) {
					Long dependentTableId = (long) it.next();
					if (syncTableObject.tableModDetails.getLastSyncTime() >= tableModDetailsMap.get(dependentTableId).getLastDDLModTime() &&
							(!isMaterialize || SyncUtil.isQueryTableAsMaterializedView(dependentTableId)
									|| syncTableObject.tableModDetails.getLastSyncTime() >= SyncUtil.getFailedMaterializedViewSyncTime(dependentTableId))) {
						if (!tableModDetailsMap.get(dependentTableId).isCurrentDateQueriesNeedsRefresh() &&
										(!isMaterialize || (syncTableObject.tableModDetails.getLastSyncTime() >= tableModDetailsMap.get(dependentTableId).getLastDMLModTime()
												&& syncTableObject.tableModDetails.getLastSyncTime() >= tableModDetailsMap.get(dependentTableId).getLastTruncateAddTime()
												&& syncTableObject.tableModDetails.getLastSyncTime() >= tableModDetailsMap.get(dependentTableId).getLastColumnAddTime()
												&& syncTableObject.tableModDetails.getLastSyncTime() >= tableModDetailsMap.get(dependentTableId).getLastSyncTime()))) {

						} else {
							syncSubType = 3;
						}
					} else {
						return 2;
					}
				}
				// Optional existence check on the column store: a table expected to be unchanged
				// or data-only but missing as 't_<id>' is promoted to a full rebuild (2).
				if (Boolean.parseBoolean(System.getProperty("coldb.query.check.needed", "false"))) {
					if ((syncSubType == -1) || (syncSubType == 3)) {
						String tableName = "'t_" + tableId + "'";
						if (!SyncUtil.isQueryTableExists(tableName, 1)) {
							syncSubType = 2;
						}
					}
				}
				// -1 means no dependency forced anything, which is reported as 0 (no changes).
				return syncSubType!=-1?syncSubType:0;
			}
		} else {
			return getSyncStatusForQryTbl(tableId, qryIdsLastSyncTimeMap, rqo.getCompleteDepList());
		}
	}

	/**
	 * Returns true when the two sets share any id. The smaller set is walked and looked up in the
	 * larger, so sizes 3 and 50 cost three lookups; a null or empty set gives false.
	 */
	public static boolean isErrorListContainsDependingTablesList(Set<Long> dependingTables, Set<Long> errorTables) {
		if (dependingTables == null || dependingTables.isEmpty() || errorTables == null || errorTables.isEmpty()) {
			return false;
		}

		Set<Long> source = null;
		Set<Long> destination = null;
		if (dependingTables.size() > errorTables.size()) {
			source = errorTables;
			destination = dependingTables;
		} else {
			source = dependingTables;
			destination = errorTables;
		}
		Iterator<Long> itr = source.iterator();
		while (itr.hasNext()) {
			if (destination.contains(itr.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passed to ParallelScpData as the source host of fetched rows.
	 */
	private String userRowStoreIPAddress;
	private SyncFlagType syncFlagType;
	/**
	 * Loads currently running on their own threads, keyed by the id from addRunImplObj;
	 * cleanAllRunImplObj uses it to wake their waiting callers.
	 */
	private static Map<Long, RunImpl> runImplMap = new HashMap<>();
	/**
	 * Converted-query cache keyed by the SHA-1 of dialect number, clause-removal flag and SQL;
	 * shared by all instances and guarded by synchronizing on the map itself.
	 */
	private static Map<String, String> convQueryMap = new HashMap<>();
	private static long queryCacheBuildTime = System.currentTimeMillis();
	private ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid;
	private long queryTableId;
	private long queryTableLastDDLModTime;
    /**
     * When true, logOrThrowException logs failures and lets the sync carry on with the next table;
     * when false the first failure is rethrown.
     */
    private boolean continueWhileException=false;
	private boolean isSyncLockRemoved = false;
	private boolean isDMLForcedSync = false;
	/**
	 * Set by logOrThrowException when a failure was logged instead of thrown; syncDB then records
	 * status 0 for the database sync.
	 */
	private boolean isExceptionCaughtWhileDBSync = false;
	private String clusterIp;
	private Long acquiredBy;
   /**
    * Refreshes one query table. It first refuses deleted or disabled tables and tables whose
    * dependencies failed, throwing QTRefreshSkipException. It then materializes the query as a
    * table when configured, and falls back to a view when materialization is off or was killed.
    * Finally it writes the sync-status row, the created-time cache, the FIFO and synced maps and
    * the sync data in Redis, and queues the table for cache generation.
    */
   public void syncQueryTable(SyncTableObject qryObj, boolean isDDL, boolean isMaterialize, Map<Long, Long> qryIdsLastSyncTimeMap, Map<Long, Integer> queryTableLevelMap, Set<Long> depList, Set<Long> errorWhileSyncingList, Long dbSyncStartTime, Long dbId) throws Exception {
        SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
        long tableId = qryObj.tableId;
        QueryTableSyncLogger queryTableSyncLogger = new QueryTableSyncLogger(dbId,tableId,queryTableLevelMap.get(tableId));

        Object status = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableStatus", new Object[][]{{"TABLEID", tableId}}), rowStoreUserAdapter);
        // A missing status row counts as deleted, the same as status 0.
        boolean isDeleted = status == null || Integer.parseInt(status.toString()) == 0;
        
        // The disabled list uses #id# markers, so "#12#34#" disables tables 12 and 34.
        if (isDeleted || System.getProperty("coldb.querytable.disabled.list", "").contains("#"+tableId+"#")) {
            String cause=(isDeleted) ? "Query Table (" + tableId + ") has been in deleted status" : "Query Table ( " + tableId + ") is not created as the table is disabled for processing";
            throw new QTRefreshSkipException("Query Table Is Not Refreshed", cause);
        }
        if (isErrorListContainsDependingTablesList(depList, errorWhileSyncingList)) {
            // Marking this table failed too means query tables that depend on it are skipped by
            // the same check later in the loop.
            errorWhileSyncingList.add(tableId);
            String dependentTableListString = (depList != null) ? depList.toString() : "is empty";
            throw new QTRefreshSkipException("Query Table Is Not Refreshed", "Query Table ( " + tableId + " ) is not created due to an exception while syncing its parent table(s) " + dependentTableListString);
        }
        String syncStartTime = dbSyncStartTime == null ? getCurrentTime() : dbSyncStartTime.toString();
        String syncUpdateTime;
        int configuredQueryKillTime;
        boolean isKilled = false, isQueryWithoutAnyTablesInvolved,doMaterialization;
        boolean isQTAutoMaterialization = false;
        boolean isQTAutoMaterializationTimedOut = false;
        
        // A query that reads only from itself, or has no dependency list, is materialized whatever
        // the configuration, using the auto-materialization kill time.
        isQueryWithoutAnyTablesInvolved = depList == null || (depList.size() == 1 && depList.contains(tableId));
        doMaterialization = (isMaterialize || isQueryWithoutAnyTablesInvolved);
        if (doMaterialization) {
            queryTableSyncLogger.setMaterializationEnabled(true);
            DBObject dbObject = DBObjectCache.getDBObject(dbId, rowStoreUserAdapter);
            // Layout of resultArray: {configured for materialization, is a limit-clause query,
            // kill time in minutes, is auto-materialization}.
            Object[] resultArray = (isQueryWithoutAnyTablesInvolved) ? new Object[] {true, true, ChangeDataController.autoMaterializationLevelQueryKillTime, true} : (Object[]) SyncUtil.isQueryTableConfiguredForMateriaization(tableId, dbId.longValue(), zuId, queryTableLevelMap, false, dbObject);
            // Besides the configuration, a data-only refresh (isDDL false) of a table already held
            // as a materialized view is still materialized while coldb.materialize.old.querytables
            // is true.
            doMaterialization = ((boolean) resultArray[0] || (!isDDL && Boolean.parseBoolean(System.getProperty("coldb.materialize.old.querytables", "true")) && SyncUtil.isQueryTableAsMaterializedView(tableId)));
            boolean isLimitClauseQueryTable = (boolean) resultArray[1];
            configuredQueryKillTime = (int) resultArray[2];
            isQTAutoMaterialization = (boolean) resultArray[3];
            if (doMaterialization) {
                try{
                isKilled = createViewAsTable(isDDL, isLimitClauseQueryTable, tableId, configuredQueryKillTime, depList, rowStoreUserAdapter, colStoreAdapter, dbId , queryTableSyncLogger);
                }catch(Exception e){
                    String tempMsg="Exception caught while materializing this query table T_"+tableId;
                    LOGGER.log(Level.SEVERE,tempMsg,e);
                    // Records why materialization failed before rethrowing, so the sync log shows
                    // a timeout distinctly from any other failure.
                    queryTableSyncLogger.setMaterializationFailureReason((e instanceof QueryKilledException) ? "Query killed. Time Allotted : " + configuredQueryKillTime : "Query Syntax Error");
                    throw(e);
                }
            }
        }
        // A view is created instead when materialization did not run or reported a kill; users on
        // the views-disabled list get UnsupportedViewCreationException instead.
        if (!doMaterialization || isKilled) {
            if (System.getProperty("coldb.create.views.disabled.users", "").contains("#"+zuId+"#")) {
                LOGGER.log(Level.INFO, "Query Table as Views are disabled for this user {0}", zuId);
                throw new UnsupportedViewCreationException("Unsupported Query Table View Creation Exception", "Query Table As Views are disabled for this user" + zuId);
            } else {
                if(!doMaterialization)
                {
                    LOGGER.log(Level.INFO, "Materialization is disabled");
                    queryTableSyncLogger.setMaterializationFailureReason("Materialization is disabled");
                }
                // The existing object is dropped by force on a DDL sync or after a kill; otherwise
                // dropQueryTableView drops it only in old query-table mode.
                dropQueryTableView(tableId, colStoreAdapter, (isDDL) ? isDDL : isKilled);
                createView(dbId.longValue(), tableId, rowStoreUserAdapter, colStoreAdapter);
            }
        }
        syncUpdateTime = getCurrentTime();
        insertOrUpdateSyncTableMeta(new Object[][]{{"DBID", dbId}, {"TABLEID", tableId}, {"INSTANCEID", ChangeDataController.instanceID}, {"START_TIME", syncStartTime}, {"END_TIME", syncUpdateTime}}, 0);

        // Only a rebuild moves the table's created time; data-only refreshes keep it.
        if (isDDL) {
            SyncMetaDataCache.getInstance().updateTableCreatedTimeMeta(tableId, Long.parseLong(syncStartTime));
        }

        ChangeDataController.putintoFIFOMap(tableId, Long.parseLong(syncStartTime));
        SyncDelayChecker.putintoSyncedMap(zuId, dbId, tableId, Long.parseLong(syncStartTime),isDMLForcedSync);
        RedisQueryAPI.updateTableSyncDataToRedis(tableId, true, new String[]{syncStartTime, "1"});
        queryTableSyncLogger.logInfo();
        if (ChangeDataController.isNewQueryTableMode) {
            // Recording the new sync time in the shared map makes later query tables that depend
            // on this one see it as newer and get status 2 in the same run.
            if ((isDDL || isKilled) && qryIdsLastSyncTimeMap != null) {
                qryIdsLastSyncTimeMap.put(tableId, Long.parseLong(syncStartTime));
            }

            String type;
            if (doMaterialization) {
                type = "Table";
                if (isKilled) {
                    type = "View";
                    // Views created after a kill also store their creation time under the key
                    // "<id>_created_time".
                    ChangeDataController.materializedViewInfoMap.put("" + tableId + "_created_time", Long.parseLong(syncStartTime));
                }
                ChangeDataController.materializedViewInfoMap.put(tableId, type);
            }
        }

        addToCacheGenQueue(Long.valueOf(tableId));
    }

    /**
     * Writes a sync-status row using one of two name groups: index 0 uses the query-table names
     * (entries 0 to 3), index 4 the database-sync names (entries 4 to 7). With column-store
     * metadata it checks for a row, then updates or inserts; otherwise it issues one upsert, for
     * example "InsertIntoColDBSyncStatus" for index 4.
     */
    public void insertOrUpdateSyncTableMeta(Object[][] data, int index) throws Exception {
        String[] queryNameArr = {"CheckColQueryTableSyncStatusEntry", "UpdateColQueryTableSyncStatus", "InsertIntoColQueryTableSyncStatus", "InsertOrUpdateColQueryTableSyncStatus", "CheckDBSyncStatusEntry", "UpdateDBSyncStatus", "InsertIntoDBSyncStatus", "InsertIntoColDBSyncStatus"};
        if(canUseColStoreTablesSyncMeta()) {
            Object result = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString(queryNameArr[index + 0], data), getSyncMetaAdapter());
            if (result != null) {
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryNameArr[index + 1], data), getSyncMetaAdapter());
            } else {
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryNameArr[index + 2], data), getSyncMetaAdapter());
            }
        } else {
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryNameArr[index + 3], data,true), getSyncMetaAdapter());
        }
    }

    /**
     * Ends the column-store session running a timed-out load and returns 1 on PostgreSQL, the
     * update count on Vectorwise, or 0 on any failure. Exceptions are printed, not thrown, so a
     * failed kill does not hide the timeout the caller is about to report.
     */
    public static int KillSession(String connectionId, String vwIP) {
        int res = 0;
        String dbname = (ChangeDataController.isVectorwiseEngine) ? "imadb" : "reports";
        Connection con = null;
        CallableStatement cs = null;
        PreparedStatement ps = null;

        try {
            con = ChangeDataController.colDBServerIpCred.getConnection(dbname);
            if (ChangeDataController.isVectorwiseEngine) {
                cs = con.prepareCall("callproc kill_session (?)");
                cs.setString(1, connectionId);
                res = cs.executeUpdate();
            } else {
                // With coldb.cstore.query.kill.option unset or "1" only terminate runs; with "2"
                // only cancel runs; any other value keeps the query that cancels and then
                // terminates. The "?" in the first column just echoes the id so both placeholders
                // are bound in every form.
                String query = "select pg_cancel_backend(?), pg_terminate_backend(?)";
                if (System.getProperty("coldb.cstore.query.kill.option", "1").equals("1")) {
                    query = "select ?, pg_terminate_backend(?)";
                } else if (System.getProperty("coldb.cstore.query.kill.option", "2").equals("2")) {
                    query = "select ?, pg_cancel_backend(?)";
                }
                ps = con.prepareStatement(query);
                ps.setInt(1, Integer.parseInt(connectionId.trim()));
                ps.setInt(2, Integer.parseInt(connectionId.trim()));
                ps.executeQuery();
                Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.INFO, "backend id {0} is closed", connectionId);
                res = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException ex) {
                    Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return res;
    }

    /**
     * Registers a running load under an unused id of the current millisecond time plus 0 to 100;
     * the loop picks again on a clash. The method is synchronized on the class, as are the
     * removals, so no two loads share an id.
     */
    private static synchronized long addRunImplObj(RunImpl obj) throws Exception {
        SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
        long id;
        // pick an id not yet present in the map
        do {
            id = System.currentTimeMillis() + Math.round(Math.random() * 100.0);
        } while (runImplMap.containsKey(id));
        runImplMap.put(id, obj);
        return id;
    }

    /**
     * Hex-encodes the SHA-1 of the UTF-8 bytes. Adding 256 to each unsigned byte gives three hex
     * digits, of which the first is dropped, so byte 0x0a becomes 266, then "10a", then "0a",
     * keeping every byte two characters wide.
     */
    public static String makeSHA1Hash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.reset();
        byte[] buffer = input.getBytes("UTF-8");
        md.update(buffer);
        byte[] digest = md.digest();
        String hexStr = "";
        for (int i = 0; i < digest.length; i++) {
            hexStr = hexStr + Integer.toString((digest[i] & 0xff) + 256, 16).substring(1);
        }
        return hexStr;
    }

    /**
     * Converts query SQL to the target dialect with an in-memory cache. The key includes the
     * dialect number and the clause-removal flag, so the same SQL converted with different options
     * is cached separately. If hashing fails the key stays null and the result is neither read
     * from nor stored in the cache. Conversion itself runs outside the lock, so two threads may
     * convert the same query and the later put wins.
     */
    public static String getConvertedQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, Adapter colStoreAdapter, boolean useCitext) throws Exception {
        String dialectQuery = ChangeDataController.dbConversionNumber + "_" + removeOrderByAndLimitClauses + "_" + sqlQueryString;
        String sqlKey = null;
        try {
            sqlKey = makeSHA1Hash(dialectQuery);
        } catch (Exception e) {}
        synchronized (convQueryMap) {
        // clear the converted query cache on request or every six hours
        if (queryCacheBuildTime < Long.parseLong(System.getProperty("coldb.query.cache.clear.time", "0")) || System.currentTimeMillis() - queryCacheBuildTime > 21600000L) {
            convQueryMap.clear();
            queryCacheBuildTime = System.currentTimeMillis();
        }
        // Cached entries are only returned when the app-server cache flag is on, although results
        // are stored either way.
        if (ChangeDataController.isAppServerCacheEnabledForQuery && sqlKey != null && convQueryMap.containsKey(sqlKey)) {
            LOGGER.log(Level.FINE, "Converted Query From Cache {0}", sqlKey);
            return convQueryMap.get(sqlKey);
        }
        }
        Object[] convSQSArr = getConvertedSQLQueryStringAndStatement(sqlQueryString, removeOrderByAndLimitClauses, useCitext);
        String createTableString = convSQSArr[0].toString();
        // PostgreSQL results go through two more passes that use the parsed statements to fix
        // CASE/COALESCE and UNION type mismatches before caching.
        if (ChangeDataController.isPostgresEngine) {
            convSQSArr = handleCaseDataTypeMismatchForPostgres(convSQSArr, colStoreAdapter);
            createTableString = handleUnionQueriesForPostgres(convSQSArr, colStoreAdapter, useCitext);
        }
        if (sqlKey != null && createTableString != null) {
            synchronized (convQueryMap) {
                convQueryMap.put(sqlKey, createTableString);
            }
        }
        return createTableString;
    }

    /**
     * On a PostgreSQL build with the PostgreSQL engine the SQL is used as is and the statement
     * slots are null; handleUnionQueriesForPostgres checks slot 1 for null before using it.
     */
    public static Object[] getConvertedSQLQueryStringAndStatement(String sqlQueryString, boolean removeOrderByAndLimitClauses, boolean useCitext) throws Exception {
        if (ChangeDataController.isPostgresBuild && ChangeDataController.isPostgresEngine) {
            return new Object[]{sqlQueryString, null, null};
        }
        return getConvertedSQLQuery(sqlQueryString, removeOrderByAndLimitClauses, useCitext);
    }

    private static Object[] getConvertedSQLQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, boolean useCitext) throws Exception {
        return getConvertedSQLQuery(sqlQueryString, removeOrderByAndLimitClauses, ChangeDataController.dbConversionNumber, useCitext);
    }

    public static Object[] getConvertedSQLQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, int dialectToConvert) throws Exception {
        return getConvertedSQLQuery(sqlQueryString, removeOrderByAndLimitClauses, dialectToConvert, false);
    }

    /**
     * Parses and converts on a separate thread and waits at most queryConversionKillTimeInSec
     * seconds. State 0 after the wait means the conversion is still running, so the thread is
     * interrupted and QueryConversionException is thrown. State 2 means parsing failed and
     * QueryParseException wraps the cause.
     */
    public static Object[] getConvertedSQLQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, int dialectToConvert, boolean useCitext) throws Exception {
        ConvertingQuery conversion = new ConvertingQuery(sqlQueryString, removeOrderByAndLimitClauses, dialectToConvert, useCitext);
        Thread t = null;
        // run the conversion on its own thread and wait at most the configured time
        synchronized (conversion) {
            t = new Thread(conversion);
            t.start();
            conversion.wait(ChangeDataController.queryConversionKillTimeInSec * 1000);
        }
        if (conversion.getState() == 0) {
            t.interrupt();
            // Gives the interrupted thread up to the same time again to finish before the caller
            // moves on.
            t.join(ChangeDataController.queryConversionKillTimeInSec * 1000L);
            throw new QueryConversionException("SwisSQLAPI conversion Query Killed (Timeout : " + ChangeDataController.queryConversionKillTimeInSec + ")", "Killed Query is " + conversion.queryStringToConvert);
        }
        if (conversion.getState() == 2) {
            throw new QueryParseException("SwisSQLAPI conversion Query Parsing Failed For query :: " + conversion.queryStringToConvert, conversion.thrownEx);
        }
        return conversion.convSQSArr;
    }

    /**
     * Variant that caches through RedisQueryAPI instead of the local map; the key holds only the
     * dialect number and SQL, with clauses kept. A Redis read error is logged and treated as a
     * miss, and the fresh conversion is written back.
     */
    public static String getConvertedSQLQuery(String sqlQueryString, boolean useCitext) throws Exception {
        if (ChangeDataController.isPostgresBuild && ChangeDataController.isPostgresEngine) {
            return sqlQueryString;
        }
        String dialectQuery = ChangeDataController.dbConversionNumber + "_" + sqlQueryString;
        String sqlKey = null;
        String convQuery = null;
        try {
            sqlKey = makeSHA1Hash(dialectQuery);
            convQuery = RedisQueryAPI.getConvertedSQLQuery(sqlKey);
            LOGGER.log(Level.FINE, "converted SQL Query from Redis is : {0} ", convQuery != null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while getting converted query from redis", e);
        }
        if (convQuery == null) {
            convQuery = getConvertedSQLQueryStringAndStatement(sqlQueryString, false, useCitext)[0].toString();
            RedisQueryAPI.updateConvertedSQLQueryToRedis(sqlKey, convQuery);
        }
        return convQuery;
    }

    /**
     * Fetches only the result-set metadata of a converted query on a separate thread, limited to
     * queryKillTime minutes.
     */
    public static ResultSetMetaData getResultSetMetaData(String queryTableConvertedQuery, int queryKillTime, Adapter adapter) throws Exception {
        RunImpl rImpl = new RunImpl(-1L, queryTableConvertedQuery, "", "", adapter, null, true, false);
        Object resultMeta = executeQueryWithThreadKillOpt(rImpl, true, queryKillTime);
        return resultMeta == null ? null : (ResultSetMetaData) resultMeta;
    }

    /**
     * Runs a materialization load with a time limit. It returns false when the load completes. A
     * timeout surfaces as QueryKilledException and a load failure is rethrown, so neither is
     * reported as true.
     */
    public static boolean executeForSameThreadKillOpt(long tableId, String sql, String deleteSql, String combineSql, int queryKillTime, Adapter adapter, Adapter transAdapter, boolean isCodegenDisabled) throws Exception {
        RunImpl rImpl = new RunImpl(tableId, sql, deleteSql, combineSql, adapter, transAdapter, false, isCodegenDisabled);
        Object booleanResult = executeQueryWithThreadKillOpt(rImpl, false, queryKillTime);
        return booleanResult == null ? false : ((Boolean) booleanResult).booleanValue();
    }
    
    /**
     * Starts the load on a new thread and waits up to queryKillTime minutes. State 0 afterwards
     * means the load is still running (or waiters were woken by cleanAllRunImplObj), so its
     * session is killed through the connection id the worker recorded. State 2 rethrows the
     * worker's Throwable as its own type where possible.
     */
    private static Object executeQueryWithThreadKillOpt(RunImpl rImpl, boolean isResultSetMetaDataQuery, int queryKillTime) throws Exception {
        long id = addRunImplObj(rImpl);
        Object resultObject = null;
        try {
            synchronized(rImpl) {
                Thread t = new Thread(rImpl);
                t.start();
                rImpl.wait(queryKillTime * 60 * 1000);
            }
            if (rImpl.state == 0) {
                KillSession(rImpl.connectionId, ChangeDataController.colDBServerIpCred.ipAddr);
                throw new QueryKilledException("Materialization Query Killed ( Timed Out : " + queryKillTime + ")", "Killed Query is " + getMaskedSQLForLogging(rImpl.sql));
            }
            else if (rImpl.state == 2) {
                if (rImpl.thrownEx instanceof Exception) {
                    throw (Exception) rImpl.thrownEx;
                }
                else if(rImpl.thrownEx instanceof Error) {
                    throw (Error) rImpl.thrownEx;
                }
                throw new RuntimeException(rImpl.thrownEx);
            }
            else {
                if (isResultSetMetaDataQuery) {
                    resultObject = rImpl.metaDataResult;
                }
                else {
                    // Any success, with or without metadata requested, is reported as not killed.
                    resultObject = false; // false when the update has succeeded.
                }
            }
        }
        finally {
            synchronized (ChangeDataApplier.class) {
                // Removed in finally so a timed-out, failed or successful load never stays
                // registered.
                runImplMap.remove(id);
            }
        }
        return resultObject;
    }
    
    /**
     * Wakes every caller waiting on a registered load. Their loads still have state 0, so each
     * caller goes on to kill the session and throw QueryKilledException.
     */
    public static void cleanAllRunImplObj() {
        synchronized (ChangeDataApplier.class) {
        Iterator<Long> itr = runImplMap.keySet().iterator();
        while(itr.hasNext()) {
            RunImpl runImpl = runImplMap.get(itr.next());
            if(runImpl != null) {
                synchronized (runImpl) {
                    runImpl.notifyAll();
                }
            }
        }
        }
    }
    
    /**
     * One query-table load or metadata query run on its own thread. state is 0 while running, 1
     * after success and 2 after failure with thrownEx set. The finishing thread notifies the
     * waiting caller under the object's lock.
     */
    private static class RunImpl implements Runnable {
        
        /**
         * Volatile because the waiting thread reads it after waking, while the worker thread
         * writes it.
         */
        private volatile int state = 0;
        private Throwable thrownEx = null;
        private long tableId;
        private String sql;
        private String deleteSql; // this is used in create new query table method
        private String combineSql;
        private Adapter adapter;
        private Adapter transAdapter;
        /**
         * Session id of the connection running the statement; the load helpers overwrite it with
         * the id of the connection they actually use, and KillSession reads it from another
         * thread.
         */
        volatile public String connectionId = null;
        private boolean isResultSetMetaDataQuery = false;
        private ResultSetMetaData metaDataResult = null;
        private boolean isCodegenDisabled  = false;
        
        
        RunImpl(long tableId, String sql, String deleteSql, String combineSql, Adapter adapter, Adapter transAdapter, boolean isResultSetMetaDataQuery, boolean isCodegenDisabled) {
            this.tableId = tableId;
            this.sql = sql;
            this.deleteSql = deleteSql; // when new query table is true
            this.combineSql = combineSql;
            this.adapter = adapter;
            this.transAdapter = transAdapter;
            this.isResultSetMetaDataQuery = isResultSetMetaDataQuery;
            this.isCodegenDisabled = isCodegenDisabled;
        }
        
        public boolean isCodeGenDisabled() {
            return isCodegenDisabled;
        }
        
        @Override
        public void run() {
            try {
                // The session query is engine-specific; on PostgreSQL the id is taken from the
                // transactional adapter, otherwise from the plain adapter.
                String connectionIdQuery = "select dbmsinfo('ima_session')";
                if (ChangeDataController.isPostgresEngine) { // No I18N
                    connectionIdQuery = "select pg_backend_pid()";
                    connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, transAdapter).toString();
                } else {
                    connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, adapter).toString();
                }
                if (isResultSetMetaDataQuery) {
                    metaDataResult = (ResultSetMetaData) SQLQueryAPI.executeQuery(sql, new MetaDataResultSetHandler(), null, adapter);
                }
                else {
                    // New query-table mode on Vectorwise: a non-empty deleteSql means the table
                    // already exists, so data is reloaded by insert-into-select or by building a
                    // temp table and combining; an empty deleteSql creates the table straight from
                    // sql. Other engines always reload by insert-into-select.
                    if (ChangeDataController.isNewQueryTableMode) {
                        if(ChangeDataController.isVectorwiseEngine) {
                            if(!deleteSql.isEmpty()) {
                                if(ChangeDataController.isInsertIntoSelectModeForVW) {
                                   loadQueryTableDataUsingInsertIntoSelect(deleteSql, sql, transAdapter, this);
                                }
                                else {
                                    loadQueryTableDataUsingCombine(tableId, deleteSql, sql, combineSql, adapter, transAdapter, this);
                                }
                            }
                            else{
                                createQueryTableAndLoadData(String.valueOf(tableId), sql, null, adapter, this);
                            }
                        }
                        else {
                            loadQueryTableDataUsingInsertIntoSelect(deleteSql, sql, transAdapter, this);   
                        }
                    }
                    else {
                        // Old mode runs the CREATE ... AS statement directly.
                        SQLQueryAPI.executeUpdate(sql, adapter);
                    }
                    LOGGER.log(Level.INFO, "loading data into query table is finished for {0} ", tableId);
                }
                this.state = 1;
            }
            catch(Throwable exp) {
                this.thrownEx = exp;
                this.state = 2;
            }
            finally {
                synchronized(this) {
                    // Sent in finally so the caller is woken on failure as well as success.
                    this.notify();
                }
            }
        }
    }
    
    // ============ query table start===========
    public static void loadQueryTableDataUsingInsertIntoSelect(String deleteSql, String insertSql, Adapter transColDBAdapter, RunImpl impl) throws Exception {
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
            @Override
            public Object execute(Object callBackData) throws Exception {
                String disableCodeGenSql = "SET cstore_fdw.enable_codegen=0";
                String enableCodeGenSql = "SET cstore_fdw.enable_codegen=1";
                boolean isCodeGenDisabled = false;
                try {
                    if (impl != null) {
                        impl.connectionId = getConnectionId(transColDBAdapter);
                        isCodeGenDisabled = impl.isCodeGenDisabled();
                    }
                    if(ChangeDataController.isPostgresEngine && isCodeGenDisabled) {
                        SQLQueryAPI.execute(disableCodeGenSql, transColDBAdapter);
                        LOGGER.log(Level.INFO, "Codegen Disabled for this query table {0}", String.valueOf(impl.tableId));
                    }
                    // The GPU execution setting applies when the engine flag or the
                    // coldb.gpu.engine property is set.
                    if(ChangeDataController.isGPUEngine || Boolean.parseBoolean(System.getProperty("coldb.gpu.engine", "false"))) { // No I18N
                        SQLQueryAPI.execute("SET vr.general.force_vr_exec=1", transColDBAdapter);
                        LOGGER.log(Level.INFO, "GPU mode enabled for this query table {0}", String.valueOf(impl.tableId));
                    }
                    if(!deleteSql.isEmpty()) {
                        SQLQueryAPI.executeUpdate(deleteSql, transColDBAdapter);    
                    }
                    SQLQueryAPI.executeUpdate(insertSql, transColDBAdapter);
                    LOGGER.log(Level.FINE, "loading data into query table is finished");    
                }
                finally {
                    if (ChangeDataController.isPostgresEngine && isCodeGenDisabled) {
                        SQLQueryAPI.execute(enableCodeGenSql, transColDBAdapter);
                    }
                }
                return null;
            }
        }, null);
    }
    
    /**
     * Combine path: builds the _temp_insert table from createSql, dropping a leftover one first
     * with deleteSql, then merges it into the query table.
     */
    public static void loadQueryTableDataUsingCombine(long tableId, String deleteSql, String createSql, String combineSql, Adapter colDBAdapter, Adapter transColDBAdapter, RunImpl impl) throws Exception {
        createQueryTableAndLoadData(String.valueOf(tableId), createSql, deleteSql, colDBAdapter, impl);
        mergeQueryTableWithTempTable(combineSql, deleteSql, colDBAdapter, transColDBAdapter, impl);
    }

    
    /**
     * Merges inside the load thread only when isQTVWCombineWithinInterval is on and a combine
     * statement exists; otherwise handleCombineOperation does the merge after the load returns.
     * The temp table is dropped after the merge transaction, on the plain adapter.
     */
    public static void mergeQueryTableWithTempTable(String combineSql, String deleteSql, Adapter colDBAdapter, Adapter transColDBAdapter, RunImpl impl) throws Exception {
        if (ChangeDataController.isQTVWCombineWithinInterval && combineSql != null && !combineSql.isEmpty()) {
            ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                @Override
                public Object execute(Object callBackData) throws Exception {
                    if (impl != null) {
                        impl.connectionId = getConnectionId(transColDBAdapter);
                    }
                    LOGGER.log(Level.FINE, "query table combineQuery : {0}",combineSql);
                    SQLQueryAPI.executeUpdate(combineSql, transColDBAdapter);
                    return null;
                }
            } , null);
            SQLQueryAPI.executeUpdate(deleteSql, colDBAdapter);
        }
    }

    /**
     * Returns the session id of the adapter's connection, with the query chosen by engine, as used
     * by KillSession.
     */
    public static String getConnectionId(Adapter adapter) throws Exception {
        String connectionIdQuery = "select dbmsinfo('ima_session')";
        if (ChangeDataController.isPostgresEngine) { // No I18N
            connectionIdQuery = "select pg_backend_pid()";
        }
        return SQLQueryAPI.getFirstValue(connectionIdQuery, adapter).toString();
    }
    
    public static void createTable(String tableId, String createSQL, Adapter adapter) throws Exception {
        createQueryTableAndLoadData(tableId, createSQL, null, adapter, null);
    }
    
    /**
     * Runs an optional delete, then the create. A ZDBSQLException from the create goes to
     * createOrDropX100AndCreateTable, which retries only for a leftover storage table and rethrows
     * otherwise.
     */
    public static void createQueryTableAndLoadData(String tableId, String createSQL, String deleteSQL, Adapter adapter, RunImpl impl) throws Exception {
        if(impl != null) {
            impl.connectionId = getConnectionId(adapter);
        }
        if(deleteSQL != null && !deleteSQL.isEmpty()) {
            SQLQueryAPI.executeUpdate(deleteSQL, adapter);
        }
        try {
            SQLQueryAPI.executeUpdate(createSQL, adapter);
        }
        catch (ZDBSQLException e) {
            createOrDropX100AndCreateTable(tableId, createSQL, adapter, e);
        }
    }

    /**
     * Recovers from a create that failed with SQL state 42000 and a message "Table ... already
     * exists.", which happens while SyncUtil.isTableExists reports the table as absent. The
     * storage object named by getX100TableName is deleted by script and the create is retried
     * once. Any other failure, or a missing state or message, rethrows the original exception.
     */
    public static void createOrDropX100AndCreateTable(String columnGroupId, String createSQL, Adapter adapter, Exception e) throws Exception {
        LOGGER.log(Level.INFO, "comes inside drop X100 table method {0}",columnGroupId);
        Throwable throwable = e.getCause();
        if (throwable == null || !(throwable instanceof SQLException)) {
            throw e;
        }
        SQLException sqlEx = (SQLException) throwable;
        String[] tableNamesArr = getX100TableName(columnGroupId, createSQL);
        String tableName = tableNamesArr[0];
        String x100TableName = tableNamesArr[1];
        if (sqlEx.getSQLState() == null || sqlEx.getMessage() == null) {
            throw e;
        }
        boolean isTableExists = SyncUtil.isTableExists(tableName);
        LOGGER.log(Level.INFO, "X100 Table to deleted for SQL State {0} :: {1} :: {2}", new Object[]{sqlEx.getSQLState(), sqlEx.getMessage(), isTableExists});
        if (!sqlEx.getSQLState().equals("42000") || !sqlEx.getMessage().startsWith("Table") || !sqlEx.getMessage().endsWith("already exists.") || isTableExists) {
            throw e;
        }
        ScriptUtil.executeX100TableDeleteCommandTask(columnGroupId, x100TableName);
        LOGGER.log(Level.INFO, "X100 Table deleted successfully for {0} ", new Object[] {tableName});
        SQLQueryAPI.executeUpdate(createSQL, adapter);
    }

    /**
     * Maps a table id and its CREATE statement to {T_ name, quoted storage name}. Ids starting
     * with two digits get the fixed "5F" prefix, so "12345" gives '_sasSt_5F12345' and "abc" gives
     * '_sasSt_abc'. Longer suffixes are tested before their prefixes, because "_temp_insert" also
     * contains "_temp" and "_delete_alone" also contains "_delete".
     */
    private static String[] getX100TableName(String columnGroupId, String createSQL) {
        String tableName = "T_" + columnGroupId;
        Pattern pattern = Pattern.compile("^\\d{2}.*$");
        Matcher matcher = pattern.matcher(columnGroupId.trim());
        String extraChar = "5F";
        if (!matcher.matches()) {
            extraChar = "";
        }
        String x100TableName = "'_sasSt_" + extraChar + columnGroupId + "'";
        if (createSQL.contains(columnGroupId + "_temp_insert")) {
            tableName = "T_" + columnGroupId + "_temp_insert";
            x100TableName = "'_sasSt_" + extraChar + columnGroupId + "_temp_insert'";
        } else if (createSQL.contains(columnGroupId + "_temp")) {
            tableName = "T_" + columnGroupId + "_temp";
            x100TableName = "'_sasSt_" + extraChar + columnGroupId + "_temp'";
        } else if (createSQL.contains(columnGroupId + "_insert")) {
            tableName = "T_" + columnGroupId + "_insert";
            x100TableName = "'_sasSt_" + extraChar + columnGroupId + "_insert'";
        } else if (createSQL.contains(columnGroupId + "_delete_alone")) {
            tableName = "T_" + columnGroupId + "_delete_alone";
            x100TableName = "'_sasSt_" + extraChar + columnGroupId + "_delete_alone'";
        } else if (createSQL.contains(columnGroupId + "_delete")) {
            tableName = "T_" + columnGroupId + "_delete";
            x100TableName = "'_sasSt_" + extraChar + columnGroupId + "_delete'";
        }
        return new String[]{tableName, x100TableName};
    }
    
    // ============ query tables end===========
    
    public static class ConvertingQuery implements Runnable {
        int state = 0; // state '1' is for success, '2' is for failure and '0' is for timeout
        Exception thrownEx = null;
        private String queryStringToConvert;
        boolean removeOrderByAndLimitClauses;
        String covertedSQLString;
        Object[] convSQSArr;
        int dialectToConvert;

        /**
         * Removal option for ORDER BY and FETCH/LIMIT clauses from the property; the constructor
         * forces 3 whenever removal is requested.
         */
        int option = Integer.parseInt(System.getProperty("coldb.swis.remove.clause.orderandlimit", "0")); // No I18N
        boolean useCitext = false;

        public ConvertingQuery(String sqlQry, boolean removeOrderByAndLimitClauses, int dialectToConvert, boolean useCitext) {
            this.queryStringToConvert = sqlQry;
            this.removeOrderByAndLimitClauses = removeOrderByAndLimitClauses;
            this.dialectToConvert = dialectToConvert;
            if (removeOrderByAndLimitClauses) {
                option = 3;
            }
            this.useCitext = useCitext;
        }

        public void setState(int st) {
            state = st;
        }

        public int getState() {
            return state;
        }

        @Override
        public void run() {
            // A fresh SwisSQLAPI is configured from system properties on each run, so property
            // changes take effect on the next conversion.
            SwisSQLAPI zSQLAPI = new SwisSQLAPI();
            zSQLAPI.setSQLString(queryStringToConvert);
            zSQLAPI.setCanUseUDFFunctionsForNumeric(Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.numeric", "true"))); // No I18N
            zSQLAPI.setCanUseUDFFunctionsForText( Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.text", "true")));
            zSQLAPI.setCanUseUDFFunctionsForDateTime( Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.datetime", "true")));
            zSQLAPI.setRemovalOptionForOrderAndFetchClauses(option);
            zSQLAPI.setCanHandleStringLiteralsForDateTime(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.stringliteral.for.datetime", "true")));
            zSQLAPI.setCanHandleStringLiteralsForNumeric( Boolean.parseBoolean(System.getProperty("coldb.swis.handle.stringliteral.for.numeric", "true")));
            zSQLAPI.setCanHandleNullsInsideINClause( Boolean.parseBoolean(System.getProperty("coldb.swis.handle.nulls.inside.in.clause", "true")));
            zSQLAPI.setCanCastStringLiteralToText( Boolean.parseBoolean(System.getProperty("coldb.swis.cast.stringliteral.to.text", "true")));
            zSQLAPI.setCanUseIfFunctionForCaseWhenExp( Boolean.parseBoolean(System.getProperty("coldb.swis.use.iffunction.for.casewhen", "false")));
            zSQLAPI.setCanHandleHavingWithoutGroupBy( Boolean.parseBoolean(System.getProperty("coldb.swis.handle.having.clause.alaisname", "true")));
            zSQLAPI.canUseCitextOverText(useCitext);
            try {
                SelectQueryStatement sqs = (SelectQueryStatement) zSQLAPI.parse();
                zSQLAPI.updateSwisOptionsToSQS(sqs);
                SelectQueryStatement convSQS;
                // Dialect 13 converts with toVectorWiseSelect; any other value converts with
                // toPostgreSQLSelect.
                if (dialectToConvert == 13) {
                    convSQS = sqs.toVectorWiseSelect();
                    covertedSQLString = convSQS.toString();
                } else {
                    convSQS = sqs.toPostgreSQLSelect();
                    covertedSQLString = convSQS.toString();
                }
                // Layout: {converted SQL text, converted statement, original parsed statement};
                // the mismatch handlers edit the converted statement using the original one.
                convSQSArr = new Object[] { covertedSQLString, convSQS, sqs };
                setState(1);
            } catch (Exception exp) {
                if (exp instanceof NullPointerException) {
                    LOGGER.log(Level.SEVERE, "Query Conversion Failure - NullPointerException", exp);
                }
                thrownEx = exp;
                state = 2;
            }
            finally {
                synchronized (this) {
                    this.notify();
                }
            }
        }
        
    }

    

    /**
     * Probes the converted query with LIMIT 0 so only metadata comes back. It reports true only
     * for a PSQLException with state 42804 whose message names CASE or COALESCE types that "cannot
     * be matched". Any other error, or success, gives false.
     */
    public static boolean hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, Adapter colStoreAdapter) {
        boolean hasTypeMismatch = false;
        ResultSetMetaData data = null;
        try {
            new SwisSQLAPI();
            // This static flag makes the statement's toString leave out its own LIMIT/FETCH, so
            // appending LIMIT 0 cannot give two limit clauses; it is reset in finally.
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
            String convQueryWithLimitZero = convSqs.toString() + " LIMIT 0";
            data = (ResultSetMetaData) SQLQueryAPI.executeQuery(convQueryWithLimitZero, new MetaDataResultSetHandler(), null, colStoreAdapter);
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while fetching meta for case when and coalesce queries");
            if (e instanceof ZDBSQLException) {
                if(e.getCause() != null && e.getCause() instanceof PSQLException) {
                    PSQLException ex = (PSQLException) e.getCause();
                    if(ex.getSQLState().equals("42804") && ex.getMessage() != null
                            && (ex.getMessage().contains("ERROR: CASE types") ||ex.getMessage().contains("ERROR: COALESCE types"))
                            && ex.getMessage().contains("cannot be matched")) {
                        hasTypeMismatch = true;
                    }
                    log(e.getCause().getMessage());
                }
            }
        } finally {
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
        }
        return hasTypeMismatch;
    }
	
    
    /**
     * Cheap text check first: only queries containing CASE, WHEN, THEN and END, or COALESCE, are
     * probed. When a mismatch is found the converted statement is edited in place and its text
     * regenerated. Any exception, and a StackOverflowError from deep nesting, is logged and the
     * array is returned unchanged.
     */
    public static Object[] handleCaseDataTypeMismatchForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter colStoreAdapter) throws Exception
    {
    	String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
    	String convQueryUp = convQuery.toUpperCase();
    	if(ChangeDataController.isPostgresEngine)
    	{
        	try
        	{
            	if( ( convQueryUp.contains("CASE") 
        				&& convQueryUp.contains("WHEN") 
        				&& convQueryUp.contains("THEN") 
        				&& convQueryUp.contains("END") ) ||
        				convQueryUp.contains("COALESCE") )
        		{
        			SelectQueryStatement convSqs = (SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[1]);
        			SelectQueryStatement convSqsOrg = (SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[2]);
        			
        			boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(convSqs, colStoreAdapter);
        					
        			if(!hasDataTypeMismatchedColumns)
        			{
        				return convQueryAndSelectQueryStatementsArray;
        			}
        			handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[1]), (SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[2]),colStoreAdapter);
        			return new Object[]{convSqs.toString(),convSqs,convSqsOrg};
        		}
        	}
        	catch (StackOverflowError so) 
        	{
        		LOGGER.log(Level.SEVERE,"Stack overflow error",so);
			}
        	catch (Exception e) {
        		LOGGER.log(Level.SEVERE,"Exceptioin while handling case data type mismatch",e);
			}
    	}
    	return convQueryAndSelectQueryStatementsArray;
	}
    
   

	/**
	 * Fixes mismatches in one SELECT and everything it contains. The set-operator chain is
	 * detached from both the converted and the original statement, so the probes below run on this
	 * branch alone, and is attached again at the end. The candidate columns are the COALESCE and
	 * IF positions recorded on the converted statement.
	 */
	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Adapter colStoreAdapter) throws Exception
	{
		if(convSqs != null && convOrgSqs != null)
		{
			SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
			SetOperatorClause setOpClauseOrg = convOrgSqs.getSetOperatorClause();
			boolean isSetClauseAvailable = setOpClauseOrg != null ? true : false;
			convSqs.setSetOperatorClause(null);
			convOrgSqs.setSetOperatorClause(null);
			
			Set<Integer> indexListForTextTypeCasting = convSqs.getCoalesceFunctionIndexList();
			indexListForTextTypeCasting.addAll(convSqs.getIfFunctionListIndexList());
			handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs.getFromClause(),convOrgSqs.getFromClause(),colStoreAdapter);
			handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs, convOrgSqs, indexListForTextTypeCasting, colStoreAdapter);
			if(isSetClauseAvailable)
			{
				handleDataTypeMismatchInCaseWhenAndCoalesceExpression(setOpClause.getSelectQueryStatement(), setOpClauseOrg.getSelectQueryStatement(), colStoreAdapter);
			}
			convSqs.setSetOperatorClause(setOpClause);
			convOrgSqs.setSetOperatorClause(setOpClauseOrg);
		}
	}
	
	/**
	 * Walks the FROM items of the converted and original statements in step by index, recursing
	 * into derived tables and nested FROM clauses; it relies on both lists having the same shape.
	 */
	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(FromClause fromClause, FromClause fromClauseOrg, Adapter colStoreAdapter) throws Exception
	{
		if(fromClause != null && fromClauseOrg != null)
		{
			Vector fromItemList = fromClause.getFromItemList();
			Vector fromItemListOrg = fromClauseOrg.getFromItemList();
			if(fromItemList != null && !fromItemList.isEmpty())
			{
				for(int i=0; i< fromItemList.size(); i++)
				{
					Object elementAt = fromItemList.elementAt(i);
					Object elementAtOrg = fromItemListOrg.elementAt(i);
					if(elementAt instanceof FromTable)
					{
						FromTable fromTable = (FromTable)elementAt;
						FromTable fromTableOrg = (FromTable)elementAtOrg;
						Object tableName = fromTable.getTableName();
						Object tableNameOrg = fromTableOrg.getTableName();
						
						if(tableName instanceof SelectQueryStatement)
						{
							handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)tableName,(SelectQueryStatement)tableNameOrg, colStoreAdapter);
						}
						else if(tableName instanceof FromClause)
						{
							handleDataTypeMismatchInCaseWhenAndCoalesceExpression((FromClause)tableName,(FromClause)tableNameOrg, colStoreAdapter);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Probes each candidate column alone as "SELECT <column> <from clause> LIMIT 0". On a CASE,
	 * COALESCE, GREATEST or LEAST type mismatch, the original column is converted again with
	 * cast-all-to-text switched on and its expression replaces the converted one. Other errors are
	 * rethrown.
	 */
	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Set<Integer> caseWhenAndCoalesceList, Adapter colStoreAdapter) throws Exception
	{
		if(!caseWhenAndCoalesceList.isEmpty() && (convSqs != null) && (convOrgSqs != null))
			{
				for(Integer position : caseWhenAndCoalesceList)
				{
					SelectColumn selColumn = null;
					try
					{
						selColumn = (SelectColumn)convSqs.getSelectStatement().getSelectItemList().get(position);
						FromClause fromClause = convSqs.getFromClause();
						String selColumnStr = selColumn.toString();
						// A select column's text can end with the list separator, which would
						// break the probe query.
						if(selColumnStr.endsWith(","))
						{
							selColumnStr = selColumnStr.substring(0, (selColumnStr.length()-1));
						}
						String query = "SELECT "+selColumnStr+" "+fromClause.toString()+" LIMIT 0";
						ResultSetMetaData data = (ResultSetMetaData)SQLQueryAPI.executeQuery(query, new MetaDataResultSetHandler(), null, colStoreAdapter);
					}
					catch (Exception e) 
					{
						if(e instanceof ZDBSQLException && selColumn != null && e.getCause() != null && e.getCause() instanceof PSQLException)
						{
							PSQLException ex = (PSQLException)e.getCause();
							if(ex.getSQLState().equals("42804") 
									&& ( ex.getMessage() != null && ( ex.getMessage().contains("ERROR: CASE types") ||
											ex.getMessage().contains("ERROR: COALESCE types") || ex.getMessage().contains("ERROR: GREATEST types")
											|| ex.getMessage().contains("ERROR: LEAST types") ) ) 
									&& ex.getMessage().contains("cannot be matched") )
							{
								SelectColumn selColumnOrg = (SelectColumn)convOrgSqs.getSelectStatement().getSelectItemList().get(position);
								new SwisSQLAPI(); 
								try
								{
									// The cast mode and index position are set only around this
									// one conversion and cleared in finally so later conversions
									// of the statement are not affected.
									convSqs.setCanCastAllToTextColumns(true);
									convSqs.setCurrentIndexPosition(-1);
									SelectColumn newSC = selColumnOrg.toPostgreSQLSelect(convSqs, convOrgSqs);
									selColumn.setColumnExpression(newSC.getColumnExpression());
								}
								finally 
								{
									convSqs.setCanCastAllToTextColumns(false);
									convSqs.setCurrentIndexPosition(-1);
								}
							}
							else 
							{
								log(e.getCause().getMessage());
								throw e;
							}
						}
						else 
						{
							throw e;
						}
					}
				}
			}
		}
	/**
	 * Fixes UNION/INTERSECT/EXISTS type mismatches on PostgreSQL. The text is checked first, then
	 * a LIMIT 0 probe confirms a "UNION types ... cannot be matched" error. Only then are the
	 * select list, FROM subqueries and WHERE subqueries rewritten and the text regenerated. Any
	 * exception or StackOverflowError returns the unmodified conversion.
	 */
	public static String handleUnionQueriesForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter colStoreAdapter, boolean useCitext) throws Exception
	{
		String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
    	if(ChangeDataController.isPostgresEngine)
    	{
        	try
        	{
            	if( ( convQuery.contains("UNION") 
            			|| convQuery.contains("INTERSECT") 
        				|| convQuery.contains("EXISTS")) && convQueryAndSelectQueryStatementsArray[1] != null )
        		{
        			SelectQueryStatement convSqs = (SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[1]);
        			boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInSetQueries(convSqs, colStoreAdapter);
        			
        					
        			if(hasDataTypeMismatchedColumns)
        			{
        				Map<Integer,List<Integer>> resultSetMetaMap = new HashMap<Integer,List<Integer>>();
        				Set<Integer> castToTextColumns = new HashSet<Integer>();
        				updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs, colStoreAdapter, resultSetMetaMap, castToTextColumns, new HashSet<Integer>(), useCitext);
        				updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getFromClause(), colStoreAdapter, useCitext);
        				updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getWhereExpression(), colStoreAdapter, useCitext);
        				convQuery = convSqs.toString();
        			}
        		}
        	}
        	catch(StackOverflowError so)
        	{
        		LOGGER.log(Level.SEVERE, "StackOverflow Error while handling union queries for postgres so returning the unmodified converted query",so);
        	}
        	catch (Exception e) {
        		LOGGER.log(Level.SEVERE, "Exception while handling union queries for postgres so returning the unmodified converted query",e);
        	}
    	}
    	return convQuery;
	}
	
	/**
	 * Same LIMIT 0 probe as the CASE check, but it reports true only for a state 42804 error about
	 * UNION types that cannot be matched.
	 */
	public static boolean hasDataTypeMismatchColumnInSetQueries(SelectQueryStatement convSqs, Adapter colStoreAdapter)
	{
		boolean hasTypeMismatch = false;
		try
		{
			String convQueryWithLimitZero;
			new SwisSQLAPI();
			SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
			convQueryWithLimitZero = convSqs.toString()+" LIMIT 0";
			ResultSetMetaData data = (ResultSetMetaData)SQLQueryAPI.executeQuery(convQueryWithLimitZero, new MetaDataResultSetHandler(), null, colStoreAdapter);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.INFO, "Exception while fetching meta for union queries");
			if(e instanceof ZDBSQLException && e.getCause() != null && e.getCause() instanceof PSQLException)
			{
				PSQLException ex = (PSQLException)e.getCause();
				if(ex.getSQLState().equals("42804") && ( ex.getMessage() != null && ex.getMessage().contains("ERROR: UNION types") )  && ex.getMessage().contains("cannot be matched"))
				{
					hasTypeMismatch = true;
				}
				log(e.getCause().getMessage());
			}
		}
		finally
		{
			SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
		}
		return hasTypeMismatch;
	}

	/**
	 * Handles one branch of a set-operation chain and then the rest of the chain recursively,
	 * sharing resultSetMetaMap, castToTextColumns and castForNULLColumns. The first branch's
	 * column types therefore set the group each later branch must match. Casts are applied only
	 * after the recursive call returns, so every branch sees the full set of mismatched indexes
	 * gathered from all branches.
	 */
	public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(SelectQueryStatement convSqs, Adapter colStoreAdapter, Map<Integer,List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns, boolean useCitext) throws Exception
	{
		if(convSqs != null)
		{
			SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
			boolean isSetClauseAvailable = setOpClause != null ? true : false;
			if( isSetClauseAvailable || convSqs.isSetOperatorSelectQueryStatement() )
			{
				LimitClause limitClause = convSqs.getLimitClause();
				FetchClause fetchClause = convSqs.getFetchClause();
				
				// Set operator, LIMIT and FETCH are detached so the probe inside
				// checkAndUpdateColumnDataTypesForPGUnionQueries sees this branch alone, then
				// restored below.
				convSqs.setSetOperatorClause(null);
				convSqs.setLimitClause(null);
				convSqs.setFetchClause(null);
				
				checkAndUpdateColumnDataTypesForPGUnionQueries(convSqs, colStoreAdapter, resultSetMetaMap, castToTextColumns, castForNULLColumns);
				
				if(isSetClauseAvailable)
				{
					updateColumnIndexesForDataTypeMismatchInUnionQueries(setOpClause.getSelectQueryStatement(), colStoreAdapter, resultSetMetaMap, castToTextColumns, castForNULLColumns, useCitext);
				}
				
				convSqs.setSetOperatorClause(setOpClause);
				convSqs.setLimitClause(limitClause);
				convSqs.setFetchClause(fetchClause);
				
				convSqs.addAllIndexPositionsForStringLiterals(castToTextColumns);
				// Columns whose types disagree across branches, plus positions of string literals,
				// are cast to CITEXT or TEXT according to useCitext.
				convSqs.replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(useCitext ? "CITEXT" : "TEXT");
				
				// Bare NULL columns that were not already cast to text get a concrete type derived
				// from the group recorded for their index, one index at a time, using the
				// single-index NULL list on the statement.
				if(Boolean.valueOf(System.getProperty("cast.null.select.to.actual.datatype.enable", "true")))
				{
					if(!castForNULLColumns.isEmpty())
					{
						for(Integer index : castForNULLColumns)
						{
							convSqs.getIndexPositionsForNULLString().clear();
							if(!castToTextColumns.contains(index))
							{
								convSqs.addIndexPostionForNULLString(index);
								convSqs.replaceSelectItemsForNULLStringAlone(getDataTypeForNULLColumns(resultSetMetaMap.get(index)));
								convSqs.removeIndexPositionForNULLString(index);
							}
						}
					}
				}
			}
		}
	}

	
	/**
	 * Picks a cast type for a NULL column from its type group. 4, 93 and 92 are the java.sql.Types
	 * values INTEGER, TIMESTAMP and TIME, so a numeric group gives INTEGER (or NUMERIC when the
	 * property is off, or the configured type), a timestamp group gives TIMESTAMP and a time group
	 * gives TIME. Text and boolean groups, and a missing or empty group, give TEXT.
	 */
	public static String getDataTypeForNULLColumns(List<Integer> resultSetDataTypes)
	{
		String defType = Boolean.parseBoolean(System.getProperty("cstore.handle.union.null.values.using.selectcolumn", "true")) ?  "INTEGER" : "NUMERIC";
		if(resultSetDataTypes != null && !resultSetDataTypes.isEmpty())
		{
			if(resultSetDataTypes.contains(4))
			{
				defType = System.getProperty("cstore.common.numeric.type.in.union.query", defType);
			}
			else if(resultSetDataTypes.contains(93))
			{
				defType = "TIMESTAMP";
			}
			else if(resultSetDataTypes.contains(92))
			{
				defType = "TIME";
			}
			else {
				defType = "TEXT";
			}
		}
		else {
			defType = "TEXT";
		}
		return defType;
	}
	/**
	 * Each derived table in FROM is an independent query, so it starts with fresh maps instead of
	 * sharing the outer chain's.
	 */
	public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(FromClause fromClause, Adapter colStoreAdapter, boolean useCitext)  throws Exception
	{
		if( fromClause != null)
		{
			Vector fromItemList = fromClause.getFromItemList();
			if(fromItemList != null && !fromItemList.isEmpty())
			{
				for(int i=0; i< fromItemList.size(); i++)
				{
					Object elementAt = fromItemList.elementAt(i);
					if(elementAt instanceof FromTable)
					{
						FromTable fromTable = (FromTable)elementAt;
						Object tableName = fromTable.getTableName();
						
						if(tableName instanceof SelectQueryStatement)
						{
							updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement)tableName,colStoreAdapter,new HashMap<Integer,List<Integer>>(),new HashSet<Integer>(), new HashSet<Integer>(), useCitext);
						}
						else if(tableName instanceof FromClause)
						{
							updateColumnIndexesForDataTypeMismatchInUnionQueries((FromClause)tableName,colStoreAdapter, useCitext);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recurses into subqueries on the right side of WHERE conditions and into nested WHERE
	 * expressions, each subquery with fresh maps.
	 */
	public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(WhereExpression whereExpression, Adapter colStoreAdapter, boolean useCitext)  throws Exception
	{
		if( whereExpression != null)
		{
			Vector whereItemList = whereExpression.getWhereItems();
			if(whereItemList != null && !whereItemList.isEmpty())
			{
				for(int i=0; i< whereItemList.size(); i++)
				{
					Object elementAt = whereItemList.elementAt(i);
					if(elementAt instanceof WhereItem)
					{
						WhereItem whereItem = (WhereItem)elementAt;
						Object rightWhereSubQuery = whereItem.getRightWhereSubQuery();
						if(rightWhereSubQuery != null && rightWhereSubQuery instanceof SelectQueryStatement)
						{
							updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement)rightWhereSubQuery,colStoreAdapter,new HashMap<Integer,List<Integer>>(),new HashSet<Integer>(), new HashSet<Integer>(), useCitext);
						}
					}
					else if(elementAt instanceof WhereExpression)
					{
						updateColumnIndexesForDataTypeMismatchInUnionQueries((WhereExpression)elementAt,colStoreAdapter, useCitext);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the java.sql.Types values a branch column may take and still match: text,
	 * boolean-like, numeric, date/timestamp and time families. Every family includes NULL and
	 * OTHER, so an untyped NULL column matches any of them. Types outside these families give an
	 * empty list, which the caller treats as a NULL-cast column.
	 */
	public static List<Integer> getDataTypeGroupsForUnionQuery(int dataType)
	{
		List<Integer> dataTypesGroups = new ArrayList<Integer>();
		switch(dataType)
		{
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			{
				dataTypesGroups.add(Types.CHAR);
				dataTypesGroups.add(Types.VARCHAR);
				dataTypesGroups.add(Types.LONGVARCHAR);
				dataTypesGroups.add(Types.LONGNVARCHAR);
				dataTypesGroups.add(Types.NCHAR);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
			case Types.BIT:
			case Types.TINYINT:
			case Types.BOOLEAN:
			{
				dataTypesGroups.add(Types.BIT);
				dataTypesGroups.add(Types.TINYINT);
				dataTypesGroups.add(Types.BOOLEAN);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			{
				dataTypesGroups.add(Types.INTEGER);
				dataTypesGroups.add(Types.FLOAT);
				dataTypesGroups.add(Types.DOUBLE);
				dataTypesGroups.add(Types.DECIMAL);
				dataTypesGroups.add(Types.NUMERIC);
				dataTypesGroups.add(Types.SMALLINT);
				dataTypesGroups.add(Types.BIGINT);
				dataTypesGroups.add(Types.REAL);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
			{
				dataTypesGroups.add(Types.DATE);
				dataTypesGroups.add(Types.TIMESTAMP);
				dataTypesGroups.add(Types.TIMESTAMP_WITH_TIMEZONE);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
			{
				dataTypesGroups.add(Types.TIME);
				dataTypesGroups.add(Types.TIME_WITH_TIMEZONE);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
		}
		return dataTypesGroups;
	}

	/**
	 * Probes one branch with LIMIT 0 and compares each column's type with the group recorded for
	 * that index. The first branch to reach an index records its group; a later branch whose type
	 * falls outside it adds the index to castToTextColumns. For example, INTEGER in branch one
	 * then VARCHAR in branch two casts that column to text.
	 */
	public static void checkAndUpdateColumnDataTypesForPGUnionQueries(SelectQueryStatement sqs, Adapter colStoreAdapter, Map<Integer, List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns) throws Exception {
		String query = sqs.toString() + " LIMIT 0";
		HashMap<Integer, Integer> resultMeta = (HashMap)SQLQueryAPI.executeQuery(query, new ResultSetMetaDataHandler(), null, colStoreAdapter);
		int colCount = resultMeta.size();
		int index = 0;
		for(int i=1; i<=colCount; i++) {
			index = i-1;
			int dataType = resultMeta.get(i);
			if(Boolean.parseBoolean(System.getProperty("cstore.handle.union.null.values.using.selectcolumn", "true"))) {
				// a bare NULL select item is reported as VARCHAR; treat it as an untyped column
				if(dataType == Types.VARCHAR && sqs.getSelectStatement() != null && sqs.getSelectStatement().getSelectItemList() != null && sqs.getSelectStatement().getSelectItemList().get(index) != null) {
					Object selColumn = sqs.getSelectStatement().getSelectItemList().get(index);
					if(selColumn != null && selColumn instanceof SelectColumn) {
						Vector colExp = ((SelectColumn)selColumn).getColumnExpression();
						if(colExp != null && colExp.size() == 1 && colExp.get(0) != null && colExp.get(0) instanceof String && colExp.get(0).toString().trim().equalsIgnoreCase("NULL")) {
							dataType = Types.OTHER;
						}
					}
				}
				// OTHER marks an untyped column, either reported as such or found above as a bare
				// NULL item.
				if(dataType == Types.OTHER) {
					castForNULLColumns.add(index);
				}
			}
			// Once a column is cast to text, later branches are not checked for it.
			if(!castToTextColumns.contains(index)) {
				if(resultSetMetaMap.containsKey(index)) {
					List<Integer> dataTypeGroups = resultSetMetaMap.get(index);
					if (!dataTypeGroups.contains(dataType)) {
						castToTextColumns.add(index);
						// With the NULL-select handling off, a column being cast to text no longer
						// needs a separate NULL cast.
						if(!Boolean.parseBoolean(System.getProperty("cstore.handle.union.null.values.using.selectcolumn", "true"))) {
							castForNULLColumns.remove(index);
						}
					}
				} else {
					List<Integer> dataTypeGroups = getDataTypeGroupsForUnionQuery(dataType);
					if (!dataTypeGroups.isEmpty()) {
						resultSetMetaMap.put(index, dataTypeGroups);
					} else {
						castForNULLColumns.add(index);
					}
				}
			}
		}
	}

	/**
	 * Drops the query table's view, table and statistics only in old query-table mode or when
	 * forced; new mode otherwise keeps the table so its data can be reloaded in place. Each step
	 * swallows its own failure so a missing view or table does not stop the next step.
	 */
	public static void  dropQueryTableView(long tableId, Adapter colStoreAdapter, boolean isDDL) {
		if(!ChangeDataController.isNewQueryTableMode || isDDL ) {
			String tableName = "T_"+tableId;
			String query = "";
			try {
				query = QueryUtil.getSQLString("DropView", new Object[][]{{"TABLENAME", tableName}});
				executeQueryInTransIfEnabled(query, colStoreAdapter);
			} catch (Exception e) {
			}
			try {
				String queryName = "DropTable";
				// In new query-table mode on PostgreSQL the query table is dropped as a foreign
				// table.
				if (ChangeDataController.isNewQueryTableMode && ChangeDataController.isPostgresEngine) {
					queryName = "DropForeignTable";
				}
				query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName}});
				executeQueryInTransIfEnabled(query, colStoreAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
	            if(ChangeDataController.isVectorwiseEngine) {
	            	Statistics.dropStatistics(tableId, colStoreAdapter);
	            }
			} catch(Exception e) {
			}
		}
	}
		
	/**
	 * coldb.drop.table.use.trx chooses where a new transaction is used: 0 uses one for all
	 * engines, 1 only on Vectorwise, 2 only on other engines; any other value runs the statement
	 * directly on the plain adapter.
	 */
	public static void executeQueryInTransIfEnabled (final String query, final Adapter colStoreAdapter) throws Exception {		
		int value = ChangeDataController.isVectorwiseEngine ? 1 : 2;
		int propValue = Integer.parseInt(System.getProperty("coldb.drop.table.use.trx", "0"));
		if(propValue == 0 || propValue == value ) {
			ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
				public Object execute(Object callBackData) throws Exception {
					SQLQueryAPI.executeUpdate(query, new ColStoreTransAdapter (((RptSlaveAdapter)colStoreAdapter).credForGetConn,TransactionOption.EXISTING_OR_CREATE_TXN));
					return null;
				}
			}, null);
		} else {
			SQLQueryAPI.executeUpdate(query, colStoreAdapter);
		}		
	}
		
	/**
	 * Removes backticks from query SQL only on PostgreSQL when the flag allows, before conversion.
	 */
	public static String removeBackTickForCStore(String createTableString ) {
		if(ChangeDataController.isBackTickRemoveAllowedForCStore && ChangeDataController.isPostgresEngine) {
			createTableString = createTableString.replaceAll("`","");
		}
		return createTableString;
	}

	/**
	 * Materializes one query table. It drops the old object when required, reads and converts the
	 * stored SQL, and builds either CREATE ... AS or, via createTableIfInsertIntoSelectOperation,
	 * an INSERT ... SELECT. The load then runs through handleMaterializationOperation under the
	 * kill time, and statistics are generated when no kill was reported.
	 */
	public boolean createViewAsTable(boolean isDDL, boolean isLimitClauseQueryTable, long tableId, int queryKillTime, Set<Long> dependentList, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, Long dbId, QueryTableSyncLogger queryTableSyncLogger) throws Exception {
        boolean isOptimized = false;
        boolean removeOrderByAndLimitClause = false;
        boolean useCitext = ChangeDataController.isCitextEnabled(dbId, rowStoreUserAdapter);
		dropQueryTableView(tableId, colStoreAdapter, isDDL);
		String foreign = "";
		// Non-DDL refreshes append the min-max index option; PostgreSQL with the foreign wrapper
		// replaces it with the cstore server clause, with compression when configured.
		String dbengine = !isDDL ? SyncMetaDataCreator.getMinMaxIndexOption() : "";
		if(ChangeDataController.isPostgresEngine && ChangeDataController.isQueryTableWithForeignWrapper) {
			foreign = " foreign ";
			dbengine = ChangeDataController.isCstoreTableCompressionNeeded ? " SERVER cstore_server OPTIONS(compression 'pglz')" : " SERVER cstore_server ";
		}
		StringBuffer viewString = new StringBuffer("CREATE " + foreign + "Table T_");
		LOGGER.log(Level.INFO, "Create Table Materializing for {0}", tableId);
		String createTableString = getQueryTableConvQuery(tableId, rowStoreUserAdapter);
		String dummyCreateTableString = createTableString;
        ArrayList piiColList = SyncMetaDataCreator.getPIIColumnList(tableId, rowStoreUserAdapter);
        boolean hasPIIColumns = piiColList != null && piiColList.size() > 0;
        // ORDER BY and LIMIT are stripped when the query table is not a limit query, or in new
        // mode when loading by insert-into-select or when PII columns are present.
        if((!isLimitClauseQueryTable) || ( ChangeDataController.isNewQueryTableMode && (ChangeDataController.isInsertIntoSelectModeForVW || hasPIIColumns))){
			removeOrderByAndLimitClause = true;
		}
		String tableNameStr = "T_"+tableId;
		createTableString = removeBackTickForCStore(createTableString);
		createTableString = getConvertedQuery(createTableString, removeOrderByAndLimitClause, colStoreAdapter, useCitext);
		dummyCreateTableString=createTableString;
		boolean isHandledPGQuery = ChangeDataController.isPostgresEngine;
		String convQuery = createTableString.replaceAll("`","\"");
		viewString.append(tableId);
		// In new mode a data-only refresh targets T_<id>_temp_insert; only on Vectorwise does the
		// insert target name change to match it.
		if(ChangeDataController.isNewQueryTableMode && !isDDL) {
			viewString.append("_temp_insert");
			if (ChangeDataController.isVectorwiseEngine  ) {
				tableNameStr=tableNameStr+"_temp_insert";
			}
		}
		viewString.append(" AS ");
		viewString.append(convQuery);
		viewString.append(dbengine);
		viewString = createTableIfInsertIntoSelectOperation(dummyCreateTableString, tableNameStr, viewString, convQuery, colStoreAdapter, isDDL, hasPIIColumns, isHandledPGQuery, piiColList, useCitext, queryTableSyncLogger);
		// Code generation is disabled on PostgreSQL for databases or tables listed as #id# in the
		// two properties.
		boolean isCodegenDisabled = ChangeDataController.isPostgresEngine && ((System.getProperty("coldb.cstore.codegen.disabled.dbs", "").contains("#"+dbId+"#")) || (System.getProperty("coldb.cstore.codegen.disabled.tables", "").contains("#"+tableId+"#")));
		boolean killed = handleMaterializationOperation(tableId, viewString, convQuery, colStoreAdapter, isDDL, hasPIIColumns, queryKillTime, isCodegenDisabled, queryTableSyncLogger);
		queryTableSyncLogger.setMaterializationSuccessful(killed);
		if (!killed) {
			generateStatistics(tableId, colStoreAdapter, true);
		}
		return killed;
	}

	/**
	 * In new mode on PostgreSQL, or whenever PII columns exist, it replaces CREATE ... AS with an
	 * empty table plus INSERT ... SELECT. The empty table is created only for a DDL sync or on
	 * Vectorwise, from a column layout probed with LIMIT 0 (FETCH FIRST 1 ROWS ONLY on
	 * Vectorwise). The original buffer is returned unchanged in every other case.
	 */
	public StringBuffer createTableIfInsertIntoSelectOperation(String dummyCreateTableString, String tableNameStr, StringBuffer viewString, String convQuery, Adapter colStoreAdapter, boolean isDDL, boolean hasPIIColumns, boolean isHandledPGQuery, ArrayList piiColList, boolean useCitext, QueryTableSyncLogger queryTableSyncLogger) throws Exception {
		if (( ChangeDataController.isNewQueryTableMode && ChangeDataController.isPostgresEngine) || hasPIIColumns) {
			if (isDDL || ChangeDataController.isVectorwiseEngine) {
				dummyCreateTableString = removeLimit(dummyCreateTableString);
				dummyCreateTableString = removeBackTickForCStore(dummyCreateTableString);
				dummyCreateTableString = isHandledPGQuery ? dummyCreateTableString : getConvertedSQLQuery(dummyCreateTableString, useCitext);
				dummyCreateTableString = removeOrderBy(dummyCreateTableString);
				dummyCreateTableString = dummyCreateTableString.replaceAll("`","\"");
				String limitString = " LIMIT 0";
				if(ChangeDataController.isVectorwiseEngine) {
					limitString = " FETCH FIRST 1 ROWS ONLY";
				}
				long time = System.currentTimeMillis();
				ResultSetMetaData resultSetMetaData = null;
				dummyCreateTableString = dummyCreateTableString + " " + limitString;
				String queryTableCreateString = SyncMetaDataCreator.createColStoreDBSyncTempTable(tableNameStr, dummyCreateTableString, colStoreAdapter, resultSetMetaData, piiColList, useCitext);
				// Tables with PII columns get the encryption algorithm and passphrase clause
				// appended to their definition.
				if(hasPIIColumns) queryTableCreateString += " " + SyncMetaDataCreator.getEncryptionAlgorithmAndPassphrase();
				if (!isDDL) {
					try {
						// Data-only refreshes drop any leftover table first, ignoring errors, so
						// the create below starts clean.
						SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tableNameStr}}), colStoreAdapter);
					} catch (Exception e) {
					}
				} 
				SQLQueryAPI.executeUpdate(queryTableCreateString, colStoreAdapter);
				time = System.currentTimeMillis() - time;
				LOGGER.log(Level.FINE, "Query Table : Time taken for creating a query table alone (table creation without data) for query tale {0} is {1}",new Object[]{tableNameStr, (time/1000)});
				queryTableSyncLogger.setTableCreationTime(time);
			}
			viewString = new StringBuffer("INSERT INTO " + tableNameStr + " ");
			viewString.append(convQuery);
		}
		log(getMaskedSQLForLogging(viewString.toString()));
		return viewString;
	}

	/**
	 * Chooses the delete and combine statements per engine and mode and runs the load through
	 * executeForSameThreadKillOpt. New mode on PostgreSQL truncates or deletes all rows and
	 * reloads in one transaction. Vectorwise either deletes all rows and inserts into T_<id>, or
	 * builds T_<id>_temp_insert and combines it into T_<id>. Old mode runs the CREATE ... AS
	 * alone.
	 */
	public boolean handleMaterializationOperation(long tableId, StringBuffer viewString, String convQuery, Adapter colStoreAdapter, boolean isDDL, boolean hasPIIColumns, int queryKillTime, boolean isCodegenDisabled, QueryTableSyncLogger queryTableSyncLogger) throws Exception {
		long startTime = System.currentTimeMillis();
		String deleteQuery = "";
		String combineOpQuery = "";
		boolean killed = false;
		String tableName = "T_" + tableId;
		String tempTableName = "T_" + tableId + "_temp_insert";
		if (ChangeDataController.isNewQueryTableMode) {
			if (ChangeDataController.isPostgresEngine) {
				if (!isDDL) {
					if(ChangeDataController.isTruncateAdd) {
						deleteQuery = QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName}});
					} else {
						deleteQuery = QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName}});
					}
				}
				killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, "", queryKillTime, colStoreAdapter, colStoreTransAdapter, isCodegenDisabled);
			} else {
				if (!isDDL) {
					if (ChangeDataController.isInsertIntoSelectModeForVW) {
						deleteQuery = QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName}});
						viewString = new StringBuffer("INSERT INTO T_" + tableId + " ");
						viewString.append(convQuery);
					} else {
						deleteQuery = QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tempTableName}});
						combineOpQuery = QueryUtil.getSQLString("ZDBQTCombine", new Object[][]{{"TABLENAME", tableName}, {"TEMPTABLENAME", tempTableName}});
						if (hasPIIColumns) {
							// With PII columns the temp table was already created empty above, so
							// no delete is passed; RunImpl then runs the statement through
							// createQueryTableAndLoadData instead of the combine path.
							deleteQuery = "";
						}
					}
				}
				killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, combineOpQuery, queryKillTime, colStoreAdapter, colStoreTransAdapter, isCodegenDisabled);
				handleCombineOperation(tableId, tableName, tempTableName, colStoreAdapter, killed, isDDL);
			}
		} else {
			killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, "", queryKillTime, colStoreAdapter, null, isCodegenDisabled);
		}
		long endTime = System.currentTimeMillis();
		// The division happens on longs before widening, so the logged duration is in whole
		// seconds.
		double durationInSec = (endTime - startTime) / 1000L;
		LOGGER.log(Level.INFO, "Query Table : Time taken for materialization of T_{0} is {1} in sec", new Object[]{tableId, durationInSec});
		queryTableSyncLogger.setMaterializationTime(endTime - startTime);
		return killed;
	}
	
	/**
	 * Merges the loaded temp table into the query table when the load was not killed, this is not
	 * a DDL sync, insert-into-select mode is off, and the merge was not already done inside the
	 * load thread. A combine that fails with a ZDBSQLException falls back to delete plus
	 * insert-select; when that also fails, to drop plus rename. The temp table is dropped at the
	 * end.
	 */
	public void handleCombineOperation(final long tableId, final String tableName, final String tempTableName, Adapter colStoreAdapter, boolean killed, boolean isDDL) throws Exception {
		if(!killed && !isDDL && !ChangeDataController.isInsertIntoSelectModeForVW && !ChangeDataController.isQTVWCombineWithinInterval) {
			Object[][] nameArray = {{"TABLENAME", tableName}, {"TEMPTABLENAME", tempTableName}};
			final String combineQuery = QueryUtil.getSQLString("ZDBQTCombine", nameArray);
			long combineStartTime = System.currentTimeMillis();
			try {
				ColStoreTransHandler.INST.invokeInTransaction(new Task() {
					@Override
					public Object execute(Object callBackData) throws Exception {
						LOGGER.log(Level.FINE, "query table combineQuery : {0}", combineQuery);
						SQLQueryAPI.executeUpdate(combineQuery, colStoreTransAdapter);
						return null;
					}
				}, null);
			} catch (ZDBSQLException e) {
				try {
					handleCombineFailureAndMergeViaInsertIntoSelect(e, nameArray);
				} catch (ZDBSQLException ex) {
					handleMergeFailureAndRenameTable(ex, nameArray);
				}
			}
			LOGGER.log(Level.INFO, "Time taken for QT combine : {0} sec", ((System.currentTimeMillis() - combineStartTime) / 1000));
			SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tempTableName}}), colStoreAdapter);
		}
	}

	/**
	 * Handles only a combine that failed because the two tables are "not equal in structure"
	 * (state 5000B): the query table is emptied and refilled from the temp table in one
	 * transaction. Any other failure is rethrown for the next fallback.
	 */
	public void handleCombineFailureAndMergeViaInsertIntoSelect(ZDBSQLException e, Object[][] nameArray) throws Exception {
		Throwable throwable = e.getCause();
		if(throwable != null && throwable instanceof SQLException) {
			SQLException sqlEx = (SQLException)throwable;
			if(sqlEx.getSQLState() != null && sqlEx.getSQLState().equals("5000B") && sqlEx.getMessage() != null && sqlEx.getMessage().startsWith("Table") && sqlEx.getMessage().endsWith("not equal in structure.")) {
				LOGGER.log(Level.INFO, "handling cast as char to varchar - combine error - not equal structure - insert into  select {0}", nameArray[0][1].toString());
				ColStoreTransHandler.INST.invokeInTransaction(new Task() {
					@Override
					public Object execute(Object callBackData) throws Exception {
						String truncateQuery = QueryUtil.getSQLString("ZDBCombineForDeleteAll", nameArray);
						String insertQuery = QueryUtil.getSQLString("ZDBQTInsertIntoSelectFromTempTable", nameArray);
						SQLQueryAPI.executeUpdate(truncateQuery, colStoreTransAdapter);
						SQLQueryAPI.executeUpdate(insertQuery, colStoreTransAdapter);
						return null;
					}
				}, null);
			} else {
				throw e;
			}
		} else {
			throw e;
		}
	}

	/**
	 * Last fallback, for a syntax error or state 5000A: the query table is dropped and the temp
	 * table renamed to take its place, in one transaction. Any other failure is rethrown.
	 */
	public void handleMergeFailureAndRenameTable(ZDBSQLException ex, Object[][] nameArray) throws Exception {
		Throwable thr = ex.getCause();
		if (thr != null && thr instanceof SQLException) {
			SQLException sqlExc = (SQLException)thr;
			if(thr instanceof SQLSyntaxErrorException || (sqlExc.getSQLState() != null && sqlExc.getSQLState().equals("5000A"))) {
				LOGGER.log(Level.INFO, " insert into  select - not working - so dropping the existing table & rename the temp table {0}", nameArray[0][1].toString());
				ColStoreTransHandler.INST.invokeInTransaction(new Task() {
					@Override
					public Object execute(Object callBackData) throws Exception {
						String dropQuery = QueryUtil.getSQLString("DropTable", nameArray);
						String renameQuery = QueryUtil.getSQLString("RenameTempTableToOrgTable", nameArray);
						SQLQueryAPI.executeUpdate(dropQuery, colStoreTransAdapter);
						SQLQueryAPI.executeUpdate(renameQuery, colStoreTransAdapter);
						return null;
					}
				}, null);
			} else {
				throw ex;
			}
		} else {
			throw ex;
		}
	}

    /**
     * Generates optimizer statistics only when optimization is allowed. If statistics are disabled
     * for this user, the table is instead queued in the optimize table with a change count of
     * 10000. After a successful run on a base table, its pending optimize row is deleted using the
     * run's start time.
     */
    public void generateStatistics(long tableId, Adapter colStoreAdapter, boolean isQueryTable) throws Exception {
        if(ChangeDataController.isOptimizedbAllowed) {
            if(!hasStatsDisabledForUser(isQueryTable)) {
                long startTime = System.currentTimeMillis();
                boolean isOptimized = Statistics.generateStatistics(tableId, colStoreAdapter);
                long endTime = System.currentTimeMillis();
                double durationInSec = (endTime - startTime)/1000L;
                if(isOptimized && !isQueryTable) {
                    String sql = QueryUtil.getSQLString("DeleteFromOptimizeTable", new Object[][]{{"TABLE_ID", tableId}, {"CURRENT_TIME", startTime}});
                    SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
                }
                LOGGER.log(Level.INFO, "Table T_{0}: optimizer status  :{1}\n Time taken to optimize is {2} in seconds", new Object[]{tableId, isOptimized, durationInSec});
            }else {
                updateStatsMetaTableForRegeneration(tableId, 0L, 10000L, colStoreAdapter, true, isQueryTable);
            }
        }
    }

    /**
     * Queues a table for statistics regeneration by inserting an optimize-table row, but only when
     * the change count is positive. Old statistics are dropped first on Vectorwise if requested.
     * Errors are logged, not thrown, so a sync does not fail over statistics.
     */
    public void updateStatsMetaTableForRegeneration(long tableId, long previousRowCount, long currentChangesCount, Adapter colStoreAdapter, boolean removeOldStats, boolean isQueryTable) {
        try {
            if(ChangeDataController.isVectorwiseEngine && removeOldStats) {
                Statistics.dropStatistics(tableId, colStoreAdapter);
            }
            long startTime = System.currentTimeMillis();
            if(isQueryTable) {
                // query tables are scheduled 30 minutes ahead
                startTime = startTime + 1800000L;
            }
            if(currentChangesCount > 0) {
                String sql = QueryUtil.getSQLString("InsertIntoOptimizeTable", new Object[][]{{"ZUID", zuId}, {"DBID", dbId},
                        {"TABLEID", tableId}, {"CURRENT_TIME", startTime}, {"PREVIOUS_COUNT", previousRowCount}, {"CURRENT_COUNT", currentChangesCount}});
                SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while clearing stats for table T_" + tableId, e);
        }
    }

    /**
     * The lists use "*" for everyone, "#VW.*#" (found anywhere) for all Vectorwise, "#CS.*#"
     * (matched as the whole value) for all PostgreSQL, and #dbId# or #zuId# markers. Base tables
     * are also excluded whenever optimization on DDL sync is off.
     */
    public boolean hasStatsDisabledForUser(boolean isQueryTable){
			boolean option = false;
	    if(isQueryTable){
	       option = ChangeDataController.queryTableStatsCollectionDisabledUsers.equals("*") || (ChangeDataController.isVectorwiseEngine && ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#VW.*#")) || (ChangeDataController.isPostgresEngine && ChangeDataController.queryTableStatsCollectionDisabledUsers.equals("#CS.*#")) || ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#"+dbId+"#") || ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#"+zuId+"#");
	    }else{
	       option = !ChangeDataController.isOptimizedbAllowedOnDDLSync || ChangeDataController.tableStatsCollectionDisabledUsers.equals("*") || (ChangeDataController.isVectorwiseEngine && ChangeDataController.tableStatsCollectionDisabledUsers.contains("#VW.*#")) || (ChangeDataController.isPostgresEngine && ChangeDataController.tableStatsCollectionDisabledUsers.equals("#CS.*#")) || ChangeDataController.tableStatsCollectionDisabledUsers.contains("#"+dbId+"#") || ChangeDataController.tableStatsCollectionDisabledUsers.contains("#"+zuId+"#");
	    }
			return option;
    }

    /**
     * Masks literals for logging: quoted strings become 'XXX' and numbers after "=" become 000.
     * For example, "a = 'x' and b=12" becomes "a = 'XXX' and b= 000".
     */
    public static String getMaskedSQLForLogging(String query) {//No I18N
        return query.replaceAll("'[^']*'", "'XXX'").replaceAll("=(\\s+)?[0-9]+", "= 000");
    }

    /**
     * By default removes every "LIMIT <n>" surrounded by whitespace, matching uppercase only, so
     * "select a from t LIMIT 10 " becomes "select a from t ". With the regex off, it cuts at the
     * last " limit " in any case and removes leftover "LIMIT 0" forms.
     */
    public static String removeLimit(String qry) {
        String createTableString = qry;
		if(Boolean.valueOf(System.getProperty("use.regex.toremove.limit","true"))){ //No I18N
			return qry.replaceAll("\\s+LIMIT\\s+\\d+\\s*", " ");//No I18N
		}
		
		int indexLen = createTableString.toLowerCase().lastIndexOf(" limit "); //No I18N
		if (indexLen != -1) {
			createTableString = createTableString.substring(0,indexLen);
		}
		
		createTableString = createTableString.replaceAll("LIMIT 0", ""); //No I18N
		createTableString = createTableString.replaceAll("limit 0", ""); //No I18N
		createTableString = createTableString.replaceAll("Limit 0", ""); //No I18N
		
		return createTableString;
    }

    /**
     * Removes ORDER BY ... NULLS FIRST/LAST clauses from converted SQL when the controller flag
     * allows. It works from the last ORDER BY backwards on a search copy, cutting each matched
     * segment from that copy. A segment without a comma, or with its comma after the NULLS
     * keyword, is removed from the result. For example, "select a from t order by a nulls first"
     * becomes "select a from t". The result is then trimmed, with dangling ORDER BY text and a
     * trailing comma cut off.
     */
    public static String removeOrderBy(String query) {
        String createTableString = query;
        String createTableSearchString = query;
        String replaceString = "";
        String searchStringOrderBy = "order by"; // No I18N
        String searchStringNullsFirst = "nulls first"; // No I18N
        String searchStringNullsLast = "nulls last"; // No I18N
        int startIndex = -1;
        int endIndex = -1;
        int lastIndex = -1;
        int firstIndex = createTableString.toLowerCase().indexOf(searchStringOrderBy);
        int lengthNullsFirst = searchStringNullsFirst.length();
        int length = lengthNullsFirst;
        boolean isStringRemoved = false;

		if (ChangeDataController.isOrderByClauseRemovalAllowedInView) {
			     // The loop runs while the copy still has ORDER BY and a NULLS keyword and stops
			     // once the first ORDER BY in the query has been handled, because startIndex then
			     // equals firstIndex.
			     while ((createTableSearchString.toLowerCase().indexOf(searchStringOrderBy) != -1) && (createTableSearchString.toLowerCase().indexOf(searchStringNullsFirst) != -1 || createTableSearchString.toLowerCase().indexOf(searchStringNullsLast) != -1) && startIndex != firstIndex) {
                    
			    	 	        int[] indexArr = getAllIndexes(createTableSearchString);
			    	 	        startIndex = indexArr[0];
			    	 	        endIndex = indexArr[1];
			    	 	        length = indexArr[2];  
			    	 	
			    	 	        if (startIndex != -1 && endIndex != -1) {
                    replaceString = (createTableSearchString.substring(startIndex, endIndex + length));
			    	 	          createTableSearchString = createTableSearchString.replace(replaceString, "");

			    	 	          int nullsFirstIndex = replaceString.toLowerCase().indexOf(searchStringNullsFirst);
			    	 	          int nullsLastIndex = replaceString.toLowerCase().indexOf(searchStringNullsLast);
                    // A segment containing SELECT spans a subquery, so it is narrowed to the text
                    // after the last quoted SELECT (or the first SELECT) and the ORDER BY ...
                    // NULLS search is repeated inside that part only.
                    if (((replaceString.toUpperCase().indexOf("SELECT")) != -1)) {
                        int lastEndIndex = getEndIndex(replaceString);
                        int selectIndex = -1;
                        if (lastEndIndex != -1) {
                            selectIndex = replaceString.toUpperCase().indexOf("SELECT", lastEndIndex);
                        }
                        else {
                            selectIndex = replaceString.toUpperCase().indexOf("SELECT");
                        }

                        if (selectIndex != -1) {
			    	 	              replaceString = (substring(selectIndex, replaceString));
                        }  
                        
			    	 	            int[] indexArray = getAllIndexes(replaceString);
			    	 	            startIndex = indexArray[0];
			    	 	            endIndex = indexArray[1];
			    	 	            length = indexArray[2];
			    	 	
			    	 	            if (startIndex != -1 && endIndex != -1) {
			    	 	                replaceString = replaceString.substring(startIndex, endIndex + length);
			    	 	                createTableString = createTableString.replace(replaceString,"");
			    	 	                isStringRemoved = true;
			    	 	            }
			    	 	        } else {
			    	 	          int commaIndex = replaceString.indexOf(",");

                         if (commaIndex != -1) {
			    	 	              if (((nullsFirstIndex != -1) && (commaIndex > nullsFirstIndex)) || ((nullsLastIndex != -1) && (commaIndex > nullsLastIndex))) {
			    	 	                createTableString = createTableString.replace(replaceString,"");
			    	 	                isStringRemoved = true;
			    	 	              }
			    	 	        } else {
			    	 	            createTableString = createTableString.replace(replaceString,"");
			    	 	            isStringRemoved = true;
			    	 	        }
			    	 	      }
			    	 	    } else {
                  // This ORDER BY has no NULLS keyword after it, so the copy is cut before it and
                  // the search continues with earlier clauses; with no ORDER BY left the loop
                  // ends.
                  if (startIndex != -1) {
                        createTableSearchString = substring(startIndex, createTableSearchString);
                  }
                  else
                        break;
                }
						}
   
        if (isStringRemoved) {
            createTableString = createTableString.trim();

            // Strips trailing ",   '" pieces that the removals can leave at the end.
            while (createTableString.endsWith(",   '")) {
                    lastIndex = createTableString.lastIndexOf(",   '");
                    createTableString = (substring(lastIndex, createTableString)).trim();
            }

            // An ORDER BY left at the very end, alone or followed by a quoted text, is cut off
            // only when it lies after the last quoted text found by getEndIndexQuoteText.
            if (createTableString.toUpperCase().indexOf("ORDER BY") != -1) {
					int lastIndexQuoteText = getEndIndexQuoteText(createTableString);
					
					String[] patternArr = {"ORDER BY\\s*\'$", "ORDER BY\\s*$", "ORDER BY \'.+\'$"};
					for (String patternString : patternArr) {
						lastIndex = endsWithPattern(createTableString, patternString);

                if (lastIndex > 0 && (lastIndex > lastIndexQuoteText)) {
                        createTableString = (substring(lastIndex, createTableString)).trim();
                }
					}
            }

            if (createTableString.endsWith(",")) {
                    lastIndex = createTableString.lastIndexOf(",");
                    createTableString = (substring(lastIndex, createTableString));
                    return createTableString;
            }
        }
    }

    return createTableString;
}

	/**
	 * Keeps the text before endIndex; -1 returns the string unchanged.
	 */
	public static String substring(int endIndex, String queryString) {

		if (endIndex != -1) {
            queryString = (queryString.substring(0, endIndex));
		}
        return queryString;
    }

    /**
     * Matches against the uppercased input and returns where the first match starts, or -1; the
     * patterns used here end with $, so a match can only be at the end.
     */
    public static int endsWithPattern(String inputString, String patternString) {
        int startIndex = -1;
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(inputString.toUpperCase());
			
        if (matcher.find()) {
            startIndex = matcher.start();
		}
		return startIndex;
    }

    /**
     * Returns the end offset of the last match of the quoted-text pattern, searching again from
     * just after each match, or -1 when nothing matches.
     */
    public static int getEndIndexQuoteText(String inputString) {
			int endIndex = -1;
        Pattern patternExclude = Pattern.compile("\'\\s*.+^\'\\s*\'");
        Matcher matcherExclude = patternExclude.matcher(inputString.toUpperCase());
     
        while ((endIndex + 1) < inputString.length() && matcherExclude.find(endIndex+1)) {
            endIndex = matcherExclude.end();
        }
        
        return endIndex;
    }

    /**
     * Returns the largest end offset among matches of a quoted SELECT followed by a sort word and
     * NULLS FIRST or NULLS LAST, or -1.
     */
    public static int getEndIndex(String inputString) {
			String[] patternStringArr = {"\'\\s*SELECT\\s*\'\\s+[ASCDESC]*\\s+NULLS FIRST", "\'\\s*SELECT\\s*\'\\s+[ASCDESC]*\\s+NULLS LAST"};
        int lastEndIndex = -1;
        for (String patternString: patternStringArr) {
            
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(inputString.toUpperCase());
            
            while (matcher.find()) {
				if (lastEndIndex < matcher.end()) {
                    lastEndIndex = matcher.end();
                }
            }
        }
        
        return lastEndIndex;
    }

	/**
	 * Returns {last ORDER BY position, start of the later NULLS keyword after it, that keyword's
	 * length}. For "... order by x nulls last" that is {p, q, 10}. When no NULLS keyword follows
	 * the last ORDER BY, the end stays -1 and the length is that of "nulls first", 11.
	 */
	public static int[] getAllIndexes(String createTableSearchString) {
		String searchStringOrderBy = "order by";
		String searchStringNullsFirst = "nulls first";
		String searchStringNullsLast = "nulls last";
		int startIndex = createTableSearchString.toLowerCase().lastIndexOf(searchStringOrderBy);
		int endIndexNullsFirst = createTableSearchString.toLowerCase().lastIndexOf(searchStringNullsFirst);
		int endIndexNullsLast = createTableSearchString.toLowerCase().lastIndexOf(searchStringNullsLast);
        int endIndex = -1;
        int lengthNullsFirst = searchStringNullsFirst.length();
        int lengthNullsLast = searchStringNullsLast.length();
        int length = lengthNullsFirst;
        int[] resultArr = {startIndex, endIndex, length};

        if ((endIndexNullsFirst != -1) && (endIndexNullsLast != -1) && (endIndexNullsFirst > startIndex) && (endIndexNullsLast > startIndex)) {
				if (endIndexNullsFirst > endIndexNullsLast) {
                    endIndex = endIndexNullsFirst;
                    length = lengthNullsFirst;
                }
                else {
                    endIndex = endIndexNullsLast;
                    length = lengthNullsLast;
                }

        }else if ((endIndexNullsFirst != -1) && (endIndexNullsFirst > startIndex)) {
                 endIndex = endIndexNullsFirst;
                 length = lengthNullsFirst;

        }else if ((endIndexNullsLast != -1) && (endIndexNullsLast > startIndex)) {
                    endIndex = endIndexNullsLast;
                    length = lengthNullsLast;
        }

        resultArr = new int[]{startIndex, endIndex, length};
		return resultArr;
    }

    /**
     * Reads the stored query-table SQL from the row store; PostgreSQL builds on the Vectorwise
     * engine use a separate stored query.
     */
    public static String getQueryTableConvQuery(long tableId, Adapter userAdapter) throws Exception {
        String queryName = (ChangeDataController.isPostgresBuild && ChangeDataController.isVectorwiseEngine) ? "GetQTConvQuery_PGVW" : "GetQTConvQuery";
        String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLEID", tableId}});
        String createTableString = SQLQueryAPI.getFirstValue(query, userAdapter).toString();
        return createTableString;
    }

    public static void createView(long dbId, long tableId, Adapter rowStoreUserAdapter, Adapter colStoreAdapter) throws Exception {
        String createTableString = getQueryTableConvQuery(tableId, rowStoreUserAdapter);
        createView(dbId, tableId, rowStoreUserAdapter, colStoreAdapter, createTableString);
    }

    /**
     * Creates T_<id> as a view over the converted SQL, with ORDER BY/LIMIT removal requested and
     * backticks turned into double quotes.
     */
    public static void createView(long dbId, long tableId, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, String createTableString) throws Exception {
        StringBuffer viewString = new StringBuffer("CREATE VIEW T_"); // No I18N
        LOGGER.log(Level.INFO, "Create View T_{0}", tableId);
        createTableString = removeBackTickForCStore(createTableString);
        createTableString = getConvertedQuery(createTableString,true,colStoreAdapter,ChangeDataController.isCitextEnabled(dbId, rowStoreUserAdapter));
        viewString.append(tableId);
        viewString.append(" AS "); // No I18N
        viewString.append(createTableString.replaceAll("`", "\""));
        
    	log(getMaskedSQLForLogging(viewString.toString()));

        SQLQueryAPI.executeUpdate(viewString.toString(), colStoreAdapter);
    }

    /**
     * Spreads deletions from a parent table to a child table. Parent ids in _delete with no
     * matching row in _insert are copied into the parent's _delete_alone. For each relation
     * string, the child's _delete_alone is filled through ZDBVWActualDeleteUpdation, with ".__"
     * rewritten so that t_5.__COL becomes t_5_delete_alone.__COL. A null relation list does
     * nothing.
     */
    public void applyParentChanges(long parentId,long childId,List relationColumnList) throws Exception {
        if (relationColumnList==null) {
                    return;
        }
        log("apply parent changes");
        String parentTableName = "t_" + parentId;
        String childTableName = "t_" + childId;
        String parentActualDeleteUpdate = "insert into " + parentTableName + "_delete_alone select distinct del.__ZDBID"
                + " from " + parentTableName + "_delete del left join "
                + parentTableName + "_insert ins on del.__ZDBID=ins.__ZDBID where ins.__ZDBID is null";
        log(parentActualDeleteUpdate);
        int rowInserted = SQLQueryAPI.executeUpdate(parentActualDeleteUpdate, colStoreAdapter);
        log(rowInserted);
        int n = relationColumnList.size();

        for (int i = 0; i < n; i++) {
            String joinRelation = relationColumnList.get(i).toString().replace(".__", "_delete_alone.__");
            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWActualDeleteUpdation",
                    new Object[][]{{"TABLENAME", childTableName + "_delete_alone"}, {"PARENTTABLENAME", parentTableName + "_delete_alone"}, {"CHILDTABLENAME", childTableName}, {"JOINNAME", joinRelation}}), colStoreAdapter);
        }
    }

    /**
     * Returns true when the CDC objects must be recreated: a table has no CDC time (fewer entries
     * than ids), has no modification details, or its CDC time is older than its last DDL. For
     * example, CDC time 100 against DDL time 200 forces recreation.
     */
    private boolean isCDCForced(List<Long> tableIDs, Map<Long, TableModDetails> ddlModtime) throws Exception {
        Map<Long, Long> cdcUpdationTime = RelationalUtil.getCDCModTime(tableIDs, getColDBNameSpaceAdminAdapter());
        if(cdcUpdationTime.size() < tableIDs.size()) {
            return true;
        }else {
            for (int i = 0; i < tableIDs.size(); i++) {
                if(ddlModtime.get(tableIDs.get(i)) == null || cdcUpdationTime.get(tableIDs.get(i)) < ddlModtime.get(tableIDs.get(i)).getLastDDLModTime()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Syncs each relational group in list order. The abort checks run outside the try, so they end
     * the whole sync. Groups with sub type 0 are skipped. A failure adds both the group's flat
     * tables and its sync-order tables to the error set, so dependent query tables are skipped.
     */
    public void syncRelationalTables(List<RelationalObject> relObjList, Long dbId, String clusterIp, boolean isSchedulerSync, Set<Long> errorWhileSyncList, Long dbSyncStartTime) throws Exception {
        Iterator<RelationalObject> relObjItr = relObjList.iterator();
        while(relObjItr.hasNext()) {
            RelationalObject relObj = relObjItr.next();
            SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync, "DBSYNC Interrupted in Relational Table Sync Due to Scheduler Stopped By Flag" );
            TableLock.isUserRequestWaitingInQueue(isSchedulerSync,dbId,clusterIp,"DBSYNC Interrupted in Relational Table Sync due to User Sync Request Waiting In Queue");
            SyncRelObject syncRelObject = null;
            try {
                syncRelObject = RelationalUtil.getSyncRelObject(relObj.getSyncOrder(),false,false,rowStoreUserAdapter,relObj);
                // sub type 0 means the relationship is already synced
                if(syncRelObject.getSyncSubType() == 0) {
                    LOGGER.log(Level.INFO,"Relationship already synced {0} ",RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString());
                }
                else {
                    syncRelationalTable(syncRelObject,dbSyncStartTime);
                }
            } catch (Exception e) {
                logOrThrowException(e, "Relational Table List is " + RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString(), true);
                if (relObj.getFlatTableList() != null && !relObj.getFlatTableList().isEmpty()) { // Error Occured list of depending tables
                    errorWhileSyncList.addAll(relObj.getFlatTableList());
                    LOGGER.log(Level.INFO, "Added relational flat tables list {0} to error while sync list so that its depending query tables are skipped to create", relObj.getFlatTableList().toString());
                }
                if (relObj.getSyncOrder() != null && !relObj.getSyncOrder().isEmpty()) { // Error Occured list of depending tables
                    errorWhileSyncList.addAll(relObj.getSyncOrder());
                    LOGGER.log(Level.INFO, "Added relational tables list {0} to error while sync list so that its depending query tables are skipped to create", relObj.getSyncOrder().toString());
                }
            }
        }
    }

    public void syncRelationalTable(SyncRelObject syncRelObject, Long dbSyncStartTime) throws Exception {
        syncRelationalTable(syncRelObject, true,dbSyncStartTime);
    }

	/**
	 * Syncs one relational group, first regenerating its sync details when isRegen finds them
	 * stale. A rebuild (sub type 1 or 2) rebuilds the DDL-changed tables and their dependents, or
	 * all tables when that subset is unknown, in which case the incremental pass is skipped. The
	 * incremental pass loads each table's changes, applies parent deletions, runs all combines
	 * with the metadata updates and then the mark resets in separate transactions. Table locks are
	 * released in finally, and the group's flat tables are synced at the end.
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
						if(syncRelObject.tableModDetailsMap.get(tableId) != null && tableModDetailsMapNew.get(tableId) != null)
						{
							long oldDDLTime = syncRelObject.tableModDetailsMap.get(tableId).getLastDDLModTime();
							long oldTruncateAddTime = syncRelObject.tableModDetailsMap.get(tableId).getLastTruncateAddTime();
							long maxTime = oldDDLTime > oldTruncateAddTime ? oldDDLTime : oldTruncateAddTime;
							long newDDLTime = tableModDetailsMapNew.get(tableId).getLastDDLModTime();
							long newTruncateAddTime = tableModDetailsMapNew.get(tableId).getLastTruncateAddTime();
							long newSyncTime = tableModDetailsMapNew.get(tableId).getLastSyncTime();
							// The cached details are stale if the table synced after its cached
							// DDL/truncate time, or if its DDL or truncate-add time has moved on
							// since.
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
				boolean isExistSync = Boolean.TRUE;
				if (syncRelObject.getSyncSubType() == 0){
					isExistSync = false;
				}
				if(syncRelObject.getSyncSubType() == 1 || syncRelObject.getSyncSubType() == 2)
				{
					LOGGER.log(Level.INFO, "New table/ ddl modified so entire resync");
					// getTableListForDDLSync returns null when every table needs rebuilding, in
					// which case all tables are rebuilt and the incremental pass below is skipped.
					List<Long> syncTableIds = getTableListForDDLSync(tableIDs,ddlModifiedMap,relObj.getDependingMap());
					if(syncTableIds == null || syncTableIds.isEmpty()){
						syncTableIds = tableIDs;
						isExistSync = false;
					}	
					boolean isCDCForced = isCDCForced(syncTableIds,syncRelObject.tableModDetailsMap);// for table to up to date if it is required;
					for(Long tableId : syncTableIds){
						Object status = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableStatus",new Object[][]{{"TABLEID",tableId}}),rowStoreUserAdapter);
						if(status != null && Integer.parseInt(status.toString()) != 0){
							String tableName = "T_"+tableId;
							String sql = QueryUtil.getSQLString("DeleteFromSyncTable",new Object[][]{{"TABLEID",tableId},{"INSTANCEID",ChangeDataController.instanceID}});
							SQLQueryAPI.executeUpdate(sql, getSyncMetaAdapter());
							SyncMetaDataCache.getInstance().removeCacheMeta(tableId);
							// With CDC forced, the current DDL time is passed so the CDC objects
							// are recreated; otherwise {FALSE, 0} keeps them.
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
						// Checked before each table so a DDL change in any group table since this
						// pass started aborts the group rather than applying changes built on an
						// old layout.
						boolean isDDLModified = RelationalUtil.isDDLModified(tableIDs, rowStoreUserAdapter,Long.parseLong(syncStartTime));
						if(isDDLModified) 
						{
							throw new Exception("During Relational tables sync : DDL modification happened");
						}
						long previousRowsCount =(long) SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableRowCount",new Object[][]{{"TABLENAME",tableName}}), colStoreAdapter);
						Object[] combineArgs = syncExisting(tableName,syncRelObject.tableModDetailsMap.get(tableId).getLastSyncTime(),
								syncRelObject.tableModDetailsMap.get(tableId).getLastSyncFlag(),tableId,dbSyncStartTime,2);
						tableIDCombineArgsMap.put(tableId,combineArgs);
						rowsCountMap.put(tableId, previousRowsCount);
					}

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

						String[] updateQueries = updateColDBBaseTable(tableIDCombineArgsMap.get(tableIDItr.next()),true);
						boolean updateQueryFound = updateQueries[0] != null && !updateQueries[0].isEmpty();
						// combineQuery only joins statements to tell whether any table produced
						// one; the list holds the statements actually executed.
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
					if(!combineQuery.toString().isEmpty())
					{
						// On Vectorwise every combine and, with column-store metadata, every
						// sync-status update commit together in one transaction.
						if(ChangeDataController.isVectorwiseEngine) {
							combineQuery.toString();
							List<String> combineList = combineQueryList;
							ColStoreTransHandler.INST.invokeInTransaction(new Task() {
								@Override
								public Object execute(Object callBackData) throws Exception {
									for(String combineQuery:combineList) {
										SQLQueryAPI.executeUpdate(combineQuery, colStoreTransAdapter);
									}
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
										if(syncQuery != null && syncQuery.contains("##"))
										{
											String[] queryArray = syncQuery.split("##");
											// PostgreSQL entries are joined with "##" by
											// updateColDBBaseTable: delete, delete-alone, an
											// optional delete-insert and an optional insert, so
											// between two and four parts; entries split into any
											// other count are skipped.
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
					// Resetting the row-store change marks runs only after the column-store
					// transaction returned without error, so rows are unmarked only once their
					// changes are in the column store.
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
						// Row-store metadata mode: the transaction state is reset and the
						// sync-status updates run in a separate transaction using the admin
						// credential.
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
						// total is delete plus insert, so this difference is the delete count,
						// used as the change count for statistics.
						long currentChangesCount = (long)combineArgs[2] - (long)combineArgs[3];
						long previousRowsCount = rowsCountMap.get(tableIdNew) == null ? 0l : rowsCountMap.get(tableIdNew).longValue();
						ChangeDataController.putintoFIFOMap(tableIdNew,syncStartTimeNew);
						SyncDelayChecker.putintoSyncedMap(zuId,dbId,tableIdNew,Long.parseLong(syncStartTime),isDMLForcedSync);
						RedisQueryAPI.updateTableSyncDataToRedis(tableIdNew, false, new String[] {combineArgs[7].toString(),combineArgs[5].toString()});
						updateStatsMetaTableForRegeneration(tableIdNew, previousRowsCount, currentChangesCount,colStoreAdapter,false,false);
						clearRowsInColStoreStagingTables(combineArgs[0].toString(),2);
					}
				}

			}
			finally {
				TableLock.removeDependingTables(tableIDs,acquiredBy,dbId,isMaterialize);
			}
		}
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
	 * Works through the ids from last to first and collects each table whose sync start time is
	 * missing or older than its DDL time, together with its dependents. It returns null when no
	 * sync times exist or when the collected list grows to cover every table; the caller then
	 * rebuilds all of them. For example, ids [1,2,3] with only table 3 stale and dependents [2]
	 * give [3,2].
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
	 * Appends items of list2 missing from list1, keeping list1's existing order.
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
	 * Syncs each cyclic group; sub type 0 groups are skipped, and a failure adds every table of
	 * the cycle to the error set.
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
	 * Rebuilds every live table of the cycle with CDC recreation forced ({TRUE, -1}). After each
	 * table it checks whether any table in the cycle changed its DDL since the cycle started and
	 * aborts if so.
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
	 * Returns {recreate, time}: recreate is true when the CDC time is missing or older than any of
	 * the three times, and time is then the largest of them. For example, DDL 100, truncate 300,
	 * column add 200 and CDC 250 give {TRUE, 300}; otherwise {FALSE, 0}.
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

	/**
	 * Syncs each flat table in list order; sub type 0 tables are skipped, and failures are handed
	 * to logOrThrowException and added to the error set.
	 */
	public void syncFlatTables(List<Long> tableIDs, Long dbId, String clusterIp, boolean isSchedulerSync,
			Set<Long> errorWhileSyncList, Long dbSyncStartTime) throws Exception {
		Iterator<Long> it = tableIDs.iterator();
		while (it.hasNext()) {
			long tableId = it.next();
			SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync,
					"DBSYNC Interrupted in Flat Table Sync Due to Scheduler Stopped By Flag");
			TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId, clusterIp,
					"DBSYNC Interrupted in Flat Table Sync due to User Sync Request Waiting In Queue");

			try {
				SyncTableObject syncTableObject = RelationalUtil.getSyncTableObject(tableId, rowStoreUserAdapter);
				if (syncTableObject.getSyncSubType() == 0) { 
					LOGGER.log(Level.INFO, "Table Already synced tableid={0}", tableId);
					continue;
				}
				syncFlatTable(syncTableObject, dbSyncStartTime);

			} catch (Exception e) {
				/*
				 * Exception during syncing T<ID> table ....
				 */
				logOrThrowException(e, "Flat Table Id is " + tableId, true);
				errorWhileSyncList.add(tableId);
				LOGGER.log(Level.INFO,
						"Added flat table {0} to error while sync list so that its depending query tables are skipped to create",
						tableId);
			}
		}
	}

	
	public void syncFlatTable(SyncTableObject syncTableObject, Long dbSyncStartTime) throws Exception {
		syncFlatTable(syncTableObject, true, dbSyncStartTime);
	}

	
	/**
	 * Syncs one flat table unless its status row is missing or 0. Stale cached details are
	 * replaced and the sub type recomputed when isRegen is set. Sub type 1 builds the table new, 2
	 * clears its sync metadata first, and 3 applies flagged changes. A truncate-only or
	 * column-add-only change instead reloads into _insert and merges. Failures reset the sync time
	 * on structural errors and are rethrown; the lock is released in finally.
	 */
	public void syncFlatTable(SyncTableObject syncTableObject, boolean isRegen, Long dbSyncStartTime) throws Exception {
		
		long tableId = syncTableObject.tableId;
		try {
			
			Object status = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableStatus",
					new Object[][] { { "TABLEID", tableId } }), rowStoreUserAdapter);

			if (status == null || Integer.parseInt(status.toString()) == 0) {
				LOGGER.log(Level.INFO, "Flat Table has been in deleted status. Hence, not syncing the table {0} ",
						tableId);
				return;
			}

			String tableName = "T_" + tableId;
			long startTime = System.currentTimeMillis();
			TableModDetails tableModDetails = RelationalUtil.getTableModDetails(tableId, rowStoreUserAdapter);
			long modTime = 0, truncateAddTime = 0, lastColumnAddTime = 0;
			
			if (tableModDetails != null) {
				modTime = tableModDetails.getLastDDLModTime();
				truncateAddTime = tableModDetails.getLastTruncateAddTime();
				lastColumnAddTime = tableModDetails.getLastColumnAddTime();
				
				if (isRegen && syncTableObject.tableModDetails != null) {
					boolean resetSyncType = false;
					long maxTime = Math.max(Math.max(syncTableObject.tableModDetails.getLastDDLModTime(), syncTableObject.tableModDetails.getLastTruncateAddTime()), syncTableObject.tableModDetails.getLastColumnAddTime()); // modTime <-> tableModDetails.getLastDDLModTime()
					long lastSyncTime = tableModDetails.getLastSyncTime();
					// Same staleness rule as for relational groups, with the column-add time also
					// counted in the cached maximum.
					if (maxTime < lastSyncTime) {
						resetSyncType = true;
					} else if (syncTableObject.tableModDetails.getLastDDLModTime() < modTime) {
						resetSyncType = true;
					} else if (syncTableObject.tableModDetails.getLastTruncateAddTime() < truncateAddTime) {
						resetSyncType = true;
					}

					if (resetSyncType) {
						syncTableObject.tableModDetails = tableModDetails;
						syncTableObject.resetSyncSubType();
						LOGGER.log(Level.INFO,
								"Time taken for regenerating sync details ( Flat table T_{0}): {1} in millis",
								new Object[] { tableId, (System.currentTimeMillis() - startTime) });

					}
				}
			}
			if (syncTableObject.getSyncSubType() == 1) {
				syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, lastColumnAddTime, tableId), dbSyncStartTime, false, false);
			} else if (syncTableObject.getSyncSubType() == 2) {
				String sql = QueryUtil.getSQLString("DeleteFromSyncTable",
						new Object[][] { { "INSTANCEID", ChangeDataController.instanceID }, { "TABLEID", tableId } });
				SQLQueryAPI.executeUpdate(sql, getSyncMetaAdapter());
				SyncMetaDataCache.getInstance().removeCacheMeta(tableId);

				syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, lastColumnAddTime, tableId), dbSyncStartTime, false, false);
			} else if (syncTableObject.getSyncSubType() == 3) {
				if (!syncTableObject.tableModDetails.isTruncateAddedWithoutDDL()
						&& !syncTableObject.tableModDetails.isColumnAdditionOnlyDone()) {
					long previousRowsCount = (Long) SQLQueryAPI.getFirstValue(
							QueryUtil.getSQLString("GetTableRowCount", new Object[][] { { "TABLENAME", tableName } }),
							colStoreAdapter);
					Object[] combineArgs = syncExisting(tableName, syncTableObject.tableModDetails.getLastSyncTime(),
							syncTableObject.tableModDetails.getLastSyncFlag(), tableId, dbSyncStartTime, 1);
					updateColDBBaseTable(combineArgs, false);
					// Total minus inserts leaves the delete count, used as the number of changes
					// for statistics.
					long currentChangesCount = ((Long) combineArgs[2]) - ((Long) combineArgs[3]);
					updateStatsMetaTableForRegeneration(tableId, previousRowsCount, currentChangesCount, colStoreAdapter,
							false, false);
				} else {
					clearRowsInColStoreStagingTables(tableName, 1);
					syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, lastColumnAddTime, tableId), dbSyncStartTime,
							syncTableObject.tableModDetails.isTruncateAddedWithoutDDL(),
							syncTableObject.tableModDetails.isColumnAdditionOnlyDone());
				}
				// Staging tables are emptied after every sub type 3 sync so the next run starts
				// with empty _insert/_delete tables.
				clearRowsInColStoreStagingTables(tableName, 1);
			}

			addToCacheGenQueue(Long.valueOf(tableId));
		} catch (Exception ex) {
			Set<Long> tableIds = new HashSet<>();
			tableIds.add(tableId);
			updateTableLastSyncTime(tableIds, false, ex);
			throw ex;
		} finally {
			TableLock.removeDependingTable(tableId, acquiredBy, dbId, isMaterialize);
		}
	}

	
	/**
	 * After a failed sync, resets or deletes the stored sync times of the given tables. This
	 * happens when the exception, its cause or its cause's cause is a structure change, a column
	 * type mismatch, or an SQL error saying the table does not exist. Copy errors about extra or
	 * missing column data are treated as structure changes. Any error here is only logged.
	 */
	public void updateTableLastSyncTime(Set<Long> tableIds, boolean isQueryTable, Exception ex) {

		try {
			boolean isPropEnabled = Boolean.parseBoolean(System.getProperty("coldb.table.ddl.reset.onstructuremodified", "true"));
			if (ex != null && tableIds != null && !tableIds.isEmpty() && isPropEnabled) {
				boolean isStructureModified = ex instanceof TableStructureModifiedException
						|| (ex.getCause() != null && ex.getCause() instanceof TableStructureModifiedException)
						|| (ex.getCause() != null && ex.getCause().getCause() != null && ex.getCause().getCause() instanceof TableStructureModifiedException);
				boolean isColumnDataTypeModified = ex instanceof ColumnDataTypeMismatchException
						|| (ex.getCause() != null && ex.getCause() instanceof ColumnDataTypeMismatchException);
				boolean isSQLException = ex instanceof SQLException
						|| (ex.getCause() != null && ex.getCause() instanceof SQLException)
						|| (ex.getCause() != null && ex.getCause().getCause() != null && ex.getCause().getCause() instanceof SQLException);
				boolean isTableDoesNotExists = false;

				/* Table does not exists Check */
				if (isSQLException) {
					String exMessage = String.valueOf(ex.getMessage()).toLowerCase(), exCauseMessage = (ex.getCause() != null ? String.valueOf(ex.getCause().getMessage()) : ""), exCauseMessage1 = (ex
							.getCause() != null && ex.getCause().getCause() != null ? String.valueOf(ex.getCause().getCause().getMessage()) : "");
					exCauseMessage = exCauseMessage.toLowerCase();
					exCauseMessage1 = exCauseMessage1.toLowerCase();
					if ((exMessage.contains("relation") && exMessage.contains("does not exist")) || (exMessage.contains("table") && exMessage.contains("does not exist or is not owned by you"))
							|| (exCauseMessage.contains("relation") && exCauseMessage.contains("does not exist"))
							|| (exCauseMessage.contains("table") && exCauseMessage.contains("does not exist or is not owned by you"))
							|| (exCauseMessage1.contains("relation") && exCauseMessage1.contains("does not exist"))
							|| (exCauseMessage1.contains("table") && exCauseMessage1.contains("does not exist or is not owned by you"))) {
						isTableDoesNotExists = true;
					} else if (exMessage.contains("extra data after last expected column") || exCauseMessage.contains("extra data after last expected column")
							|| exCauseMessage1.contains("extra data after last expected column") || exMessage.contains("missing data for column")
							|| exCauseMessage.contains("missing data for column") || exCauseMessage1.contains("missing data for column")) {
						isStructureModified = true;
					}
				}

				String typeName = isStructureModified ? "TableStructureModifiedException" : (isColumnDataTypeModified ? "ColumnDataTypeMismatchException" : "TableDoesNotExistsException"), queryName;
				if (isStructureModified || isColumnDataTypeModified || isTableDoesNotExists) {
					// With the delete property on, the rows and cache entries are removed;
					// otherwise they are reset, and the cache time is set to 1000.
					boolean doDeleteOverUpdate = Boolean.parseBoolean(System.getProperty("coldb.table.sync.time.reset.delete", "false"));
					String prefix = doDeleteOverUpdate ? "Delete" : "Reset";
					queryName = prefix + "TableSyncTime";
					String updateQuery = QueryUtil.getSQLString(queryName, new Object[][] { { "TABLEIDS", tableIds.toArray() }, { "INSTANCEID", ChangeDataController.instanceID } }, false);
					SQLQueryAPI.executeUpdate(updateQuery, ChangeDataController.getSyncMetaAdapter());

					if (isQueryTable) {
						queryName = prefix + "QueryTableSyncTime";
						updateQuery = QueryUtil.getSQLString(queryName, new Object[][] { { "TABLEIDS", tableIds.toArray() }, { "INSTANCEID", ChangeDataController.instanceID } }, false);
						SQLQueryAPI.executeUpdate(updateQuery, ChangeDataController.getSyncMetaAdapter());
					} else if(isStructureModified || isColumnDataTypeModified) {
						
							// Base tables with structure or type errors get their row-store and
							// column-store layouts logged side by side to show the difference.
							logTableStructures(tableIds);
					}
					for (long tableId : tableIds) {
						if(doDeleteOverUpdate) {
							SyncMetaDataCache.getInstance().removeCacheMeta(tableId);
						}else {
							SyncMetaDataCache.getInstance().updateCacheMeta(tableId, 1000L);
						}
					}
					LOGGER.log(Level.INFO, "Resetting{2}TableLastSyncTime for type :: {0} :: for tables {1} ", new Object[] { typeName, tableIds.toString(), (isQueryTable ? "Query" : "") });
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while resetting table last sync time", e);
		}
	}

	/**
	 * Logs one line per table listing each column name and type in the row store and in the column
	 * store, read through a one-row probe query; any error is only logged.
	 */
	private void logTableStructures(Set<Long> tableIds) {
		if (Boolean.parseBoolean(System.getProperty("coldb.log.table.structure", "true"))) {
			try {
				StringBuilder structure = new StringBuilder();
				for (Long tableId : tableIds) {
					// one log line per table
					structure.setLength(0);
					String sql = QueryUtil.getSQLString("DummySelectWithLimit", new Object[][] { { "TABLENAME", "T_"+tableId } });
					String conv_sql = sql;
					if(ChangeDataController.isVectorwiseEngine) {
						conv_sql = QueryUtil.getSQLString("DummySelectWithLimit_VW", new Object[][] { { "TABLENAME", "T_"+tableId } });
					}
					ResultSetMetaData rowStoreMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(sql, new MetaDataResultSetHandler(),null,rowStoreUserAdapter);
					ResultSetMetaData colStoreMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(conv_sql, new MetaDataResultSetHandler(),null,colStoreAdapter);
					structure.append("TABLE ID = " + tableId + "::");
					structure.append("Row Store Meta Info {");
					for(int i =1 ; i<= rowStoreMeta.getColumnCount() ; i++) {
						structure.append(rowStoreMeta.getColumnName(i) + ":" + rowStoreMeta.getColumnTypeName(i)+ (i != rowStoreMeta.getColumnCount() ? "||" : ""));
					}
					structure.append("} :: ColStore Meta Info {");
					for(int i =1 ; i<= colStoreMeta.getColumnCount() ; i++) {
						structure.append(colStoreMeta.getColumnName(i) + ":" + colStoreMeta.getColumnTypeName(i)+ (i != colStoreMeta.getColumnCount() ? "||" : ""));
					}
					structure.append("}");	
					LOGGER.log(Level.INFO, structure.toString());
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while logging table structure", ex);
			}
		}
	}
	
	

	private void updateCDCTable(String tableName, String syncStartTime) throws Exception {
		syncFlagType.updateCDCTable(syncFlagBitPosition, tableName, syncStartTime, rowStoreUserAdapter);
	}

	/**
	 * Reads the current time from the database through the read-write row-store adapter, so all
	 * sync timestamps come from the same clock and not from the JVM.
	 */
	private String getCurrentTime() throws Exception {
		String timeQueryStr = QueryUtil.getSQLString("GetCurrentTime", true);
		Long syncStartTime = null;
		syncStartTime = (Long) SQLQueryAPI.getFirstValue(timeQueryStr, getRWUserRowStoreAdapter());
		return syncStartTime.toString();
	}

	/**
	 * Builds a table's column-store copy from scratch. It creates triggers and staging tables,
	 * stamps the CDC table with the start time before reading rows, and loads every row. For a
	 * truncate-add or column-add it loads into _insert and merges into the existing table. It then
	 * writes the sync-status row and updates caches, maps, Redis and statistics.
	 */
	private void syncNew(String tableName, long tableId, long dbId, Object[] cdcDetails, Long dbSyncStartTime,
			boolean isTruncateAdded, boolean isColumnAdded) throws Exception {
		LOGGER.log(Level.INFO, "table {0} is new || truncateadd :: {1} || columnAdd  :: {2}", new Object[] { tableName, isTruncateAdded, isColumnAdded});

		Integer extraVarcharSize = SyncMetaDataCache.getInstance().getLoadProp(tableId, "EXTRA_VARCHAR_SIZE");
		extraVarcharSize = (extraVarcharSize != null ? extraVarcharSize : 0);
		
		boolean handleAsDML = isTruncateAdded || isColumnAdded;
		boolean useNumericOverDouble = SyncUtil.useNumericOverDoubleIfConfigured(String.valueOf(zuId), String.valueOf(dbId));
		
		String tableNameToLoad = handleAsDML ? tableName + "_insert" : tableName;
		String metaUpdateQueryName = handleAsDML?"UpdateColTableSyncStatus":"InsertIntoColTableSyncStatus";
		String indexQuery = "";
		// An index on the CDC table is added when allowed: on modification time alone, or on time
		// and flag for flag-based sync outside PostgreSQL builds.
		if (ChangeDataController.isIndexAllowedOnCdcTable) {
			Object[][] data = {
					{ "ID", tableId } };
			if (!syncFlagType.isSyncWithFlag()) {
				indexQuery = QueryUtil.getSQLString("CreateIndexForModTime", data);
			} else {
				if(!ChangeDataController.isPostgresBuild) {
					indexQuery = QueryUtil.getSQLString("CreateIndexForModTimeAndFlag", data);
				}
			}
		}
		boolean useCitext = ChangeDataController.isCitextEnabled(dbId, getRWUserRowStoreAdapter());
		SyncMetaDataCreator.createTriggersAndSyncStagingTables(tableName, rowStoreUserAdapter, colStoreAdapter, tableId, getColDBNameSpaceAdminAdapter(),
				cdcDetails, extraVarcharSize, isTruncateAdded, indexQuery,false,useNumericOverDouble, isColumnAdded, useCitext);
		String syncStartTime = (dbSyncStartTime == null) ? getCurrentTime() : dbSyncStartTime.toString();
		updateCDCTable(tableName, syncStartTime);

		String queryStr = QueryUtil.getSQLString("ZDBGetModifiedRows", new Object[][] { { "TABLENAME", tableName } });
		String idQueryStr = QueryUtil.getSQLString("ZDBGetModifiedRowsIDAlone", new Object[][] { { "TABLENAME", tableName } });
		long updatedRowCount = 0;
		updatedRowCount = populateRowsToColumnarTables(tableId, tableNameToLoad, queryStr, idQueryStr);

		String syncUpdateTime = getCurrentTime();
		LOGGER.log(Level.INFO, "updatedRowCount: {0}", updatedRowCount);

		if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
			LogColDBSyncThreadLocal.getColDBSyncLogObj().setRecordUpdateCount(updatedRowCount, updatedRowCount, 0L);
		}
		
		String sql = "";
		mergeChangesIfTruncateAdded(tableName, tableNameToLoad, handleAsDML);
		
		sql = QueryUtil.getSQLString(metaUpdateQueryName,
				new Object[][] { { "START_TIME", syncStartTime }, { "END_TIME", syncUpdateTime },
						{ "LAST_SYNC_FLAG", 1 }, { "DBID", dbId }, { "TABLEID", tableId },
						{ "INSTANCEID", ChangeDataController.instanceID }, });

		SQLQueryAPI.executeUpdate(sql, getSyncMetaAdapter());
		// Only a real rebuild moves the created time; truncate-add and column-add keep it.
		if (!handleAsDML) {
			SyncMetaDataCache.getInstance().updateTableCreatedTimeMeta(tableId, Long.parseLong(syncStartTime));
		}
		ChangeDataController.putintoFIFOMap(tableId, Long.parseLong(syncStartTime));
		SyncDelayChecker.putintoSyncedMap(zuId, dbId, tableId, Long.parseLong(syncStartTime), isDMLForcedSync);
		RedisQueryAPI.updateTableSyncDataToRedis(tableId, false, new String[] { syncStartTime, "1" });
		generateStatistics(tableId, colStoreAdapter, false);
	}


    /**
     * Empties the _temp staging table in the new sync mode only. If that fails with state 42500 or
     * 42P01 and "does not exist", the table is created with the columns of _insert; any other
     * failure is rethrown.
     */
    private void doTruncateTempTableAndCreateTempTableIfNotExists(String tableName, String deleteQuery)
            throws Exception {
    	if(SyncUtil.isNewSyncModeEnabled(zuId, dbId)) {
            try {
                SQLQueryAPI.executeUpdate(deleteQuery, colStoreAdapter);
            } catch (ZDBSQLException e) {
                Throwable throwable = e.getCause();
                if (throwable == null || !(throwable instanceof SQLException)) {
                    throw e;
                }
                SQLException sqlEx = (SQLException) throwable;
                if (sqlEx.getSQLState() == null
                        || !sqlEx.getSQLState().equals("42500") && !sqlEx.getSQLState().equals("42P01")
                        || sqlEx.getMessage() == null || !sqlEx.getMessage().contains("does not exist")) {
                    throw e;
                }
                // The temp table is missing: create it from the _insert staging table's columns
                String queryName = ChangeDataController.isVectorwiseEngine ? "DummySelectWithLimit_VW" : "DummySelectWithLimit";
                String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName + "_insert"}});
                String createTableString = SyncMetaDataCreator.createColStoreDBSyncTempTable(tableName + "_temp", query,
                        colStoreAdapter, null, ChangeDataController.isCitextEnabled(dbId, rowStoreUserAdapter));
                SQLQueryAPI.executeUpdate(createTableString, colStoreAdapter);
            }
    	}
    }

    /**
     * After a truncate-add or column-add load, moves _insert into the base table: Vectorwise
     * combines without a transaction, while PostgreSQL deletes or truncates and then inserts in
     * one transaction with lowercased names.
     */
    public void mergeChangesIfTruncateAdded(String tableName, String tableNameToLoad, boolean isTruncateAdded) throws Exception {
        if (isTruncateAdded) {
            if (ChangeDataController.isVectorwiseEngine) {
                String combineQuery = QueryUtil.getSQLString("ZDBQTCombine", new Object[][]{{"TABLENAME", tableName}, {"TEMPTABLENAME", tableNameToLoad}});
                useCombineForSync(tableName, false, combineQuery);
            } else {
                ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                    @Override
                    public Object execute(Object callBackData) throws Exception {
                        String deleteQuery = QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName.toLowerCase()}});
                        String insertQuery = QueryUtil.getSQLString("InsertIntoSelectTable", new Object[][]{{"TABLENAME", tableName.toLowerCase()}, {"TEMPTABLENAME", tableNameToLoad.toLowerCase()}});
                        if (ChangeDataController.isTruncateAdd) {
                            deleteQuery = QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase()}});
                        }
                        SQLQueryAPI.executeUpdate(deleteQuery, colStoreTransAdapter);
                        SQLQueryAPI.executeUpdate(insertQuery, colStoreTransAdapter);
                        return null;
                    }
                }, null);
            }
        }
    }

    /**
     * Applies flagged changes of one existing table. It computes the flag masks, lets syncFlagType
     * delete old CDC rows and mark changed rows, empties the staging tables and loads the marked
     * rows into them. The returned array holds {name, id, total, inserts, old flag, new flag,
     * cut-off time, start time, where mask, reset mask, set mask} for updateColDBBaseTable.
     */
    private Object[] syncExisting(String tableName, long lastSyncTime, int lastSyncFlag, long tableId, Long dbSyncStartTime, int tableMode) throws Exception {
        Timestamp t1 = new Timestamp(lastSyncTime);
        Timestamp t2 = new Timestamp(System.currentTimeMillis());
        long timediff = Math.abs((t1.getTime() / 1000) - (t2.getTime() / 1000));

        // The cut-off is transTime seconds before the last sync, for example 60 gives a time one
        // minute earlier.
        Timestamp lastSyncMinusTrasactionTime = new Timestamp(t1.getTime() - (ChangeDataController.transTime * 1000));

        // Alternates the flag between 1 and 2: 1 gives 2, 2 gives 1, and 0 gives 1.
        int newSyncFlag = ((lastSyncFlag % 2) + 1);
        String syncStartTime = (dbSyncStartTime == null) ? getCurrentTime() : dbSyncStartTime.toString();
        LOGGER.log(Level.INFO, "Sync TableName: {0} Last Sync Time : {1} Number of Secs since last sync : {2}  Sync Minus Trans Time : {3} Sync Start Time {4}", new Object[]{tableName, lastSyncTime, timediff, lastSyncMinusTrasactionTime, syncStartTime});

        // Position 2 gives controllerBit 4, bitOprWhere 12 (both bits of the field),
        // controllerBitReset 1073741811 (the 30-bit all-ones value with those two bits cleared)
        // and controllerBitSet 4 times the new flag.
        int controllerBit = (int) (Math.pow(4, (syncFlagBitPosition - 1)));
        int bitOprWhere = controllerBit * 3;
        int controllerBitReset = 1073741823 - bitOprWhere;
        int controllerBitSet = controllerBit * newSyncFlag;

        syncFlagType.setAllFields(tableName, controllerBit, controllerBitSet, controllerBitReset, bitOprWhere, lastSyncFlag, t1, lastSyncMinusTrasactionTime);

        syncFlagType.deleteCDCRowsForExistSync(rowStoreUserAdapter);
        syncFlagType.markRowsForExistSync(rowStoreUserAdapter);


        long deleteCount = 0l;
        long insertCount = 0l;
        clearRowsInColStoreStagingTables(tableName, tableMode);

        long resultArray[] = loadStagingTable(tableId, tableName, tableMode);
        deleteCount = resultArray[0];
        insertCount = resultArray[1];
        long totalCount = deleteCount + insertCount;

        if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setRecordUpdateCount(deleteCount, insertCount, deleteCount - insertCount);
        }
        return new Object[]{tableName, tableId, totalCount, insertCount, lastSyncFlag, newSyncFlag, lastSyncMinusTrasactionTime, syncStartTime, bitOprWhere, controllerBitReset, controllerBitSet};
    }


    /**
     * The new model is used only when new sync mode is on for this user and database and allowed
     * for this table mode.
     */
    private long[] loadStagingTable(long tableId, String tableName, int tableMode) throws Exception {
        if (SyncUtil.isNewSyncModeEnabled(zuId, dbId) && ChangeDataController.isNewSyncModelAllowed(tableMode)) {
            return loadStagingTableByNewModel(tableId,tableName);
        } else {
            return loadStagingTableByOldModel(tableId,tableName);
        }
    }

    /**
     * New model: marked rows are copied once into _temp, then split inside the column store into
     * _delete (ids) and _insert (rows with the column list read from the table). Zero rows in
     * _temp leaves both counts at 0.
     */
    private long[] loadStagingTableByNewModel(long tableId, String tableName) throws Exception {
        long deleteCount = 0l;
        long insertCount = 0l;
        long tempCount = 0l;
        long resultCountArray[] = new long[]{deleteCount, insertCount};
    	String tempQueryStr = syncFlagType.getRowsToTempTableQueryString();
        String idQueryStr = syncFlagType.getDeleteRowsIdQueryString();

        tempCount = populateRowsToColumnarTables(tableId, tableName + "_temp", tempQueryStr, idQueryStr);
        LOGGER.log(Level.INFO, "Temp Rows Query : {0} \n Temp idQueryStr: {1} \n No of rows moved to temp table : {2}", new Object[]{tempQueryStr, idQueryStr, tempCount});
        if (tempCount != 0) {
            long startTime = System.currentTimeMillis();
        	deleteCount = SQLQueryAPI.executeUpdate( QueryUtil.getSQLString("ZDBInsertIntoStagingDeleteFromTempTable", new Object[][] { {"TABLENAME",tableName }}),  colStoreAdapter);
        	long endTime = System.currentTimeMillis();
        	long diff = endTime-startTime;
        	
        	startTime = System.currentTimeMillis();
        	String queryName = ChangeDataController.isVectorwiseEngine ? "DummySelectWithLimit_VW" : "DummySelectWithLimit"; 
        	String query = QueryUtil.getSQLString(queryName, new Object[][] {{ "TABLENAME", tableName }});
        	String columnNames = SyncMetaDataCreator.getColumnNames(query, colStoreAdapter);
        	query = QueryUtil.getSQLString("ZDBInsertIntoStagingInsertFromTempTable", new Object[][] { {"TABLENAME",  tableName }, {"COLNAMES", columnNames}});
        	insertCount = SQLQueryAPI.executeUpdate( query,  colStoreAdapter );
        	endTime = System.currentTimeMillis();
        	long diff2 = endTime-startTime;
        	
            resultCountArray[0] = deleteCount;
            resultCountArray[1] = insertCount;
            
            LOGGER.log(Level.INFO, "Time taken to populate : _delete table {0}, _insert table {1} \n No of rows moved : _delete table {2}, _insert table {3}", new Object[]{diff, diff2, deleteCount, insertCount});
        } else {
            LOGGER.log(Level.INFO, "no changes to sync");
        }

        return resultCountArray;
    }

    /**
     * Old model: changed ids are loaded into _delete first; the rows for _insert are fetched only
     * when that moved at least one id, otherwise both counts stay 0.
     */
    private long[] loadStagingTableByOldModel(long tableId, String tableName) throws Exception {
        long deleteCount = 0l;
        long insertCount = 0l;
        long resultCountArray[] = new long[]{deleteCount, insertCount};
        String delQueryStr = syncFlagType.getDeleteRowsIdQueryString();
        log("delQueryStr:" + delQueryStr);
        log("check for delete changes");
        deleteCount = populateRowsToColumnarTables(tableId, tableName + "_delete", delQueryStr, delQueryStr);
        resultCountArray[0] = deleteCount;
        log("no of rows moved to delte table:" + deleteCount);
        if (deleteCount != 0) {
            String insertQueryStr = syncFlagType.getRowsToInsertQueryString();
            log("insertQueryStr:" + insertQueryStr);
            String idQueryStr = syncFlagType.getInsertRowsIdQueryString();
            log("idQueryStr:" + idQueryStr);
            log("check for insert/update changes");
            insertCount = populateRowsToColumnarTables(tableId, tableName + "_insert", insertQueryStr, idQueryStr);
            log("no of rows moved to insert table:" + insertCount);
            resultCountArray[1] = insertCount;
        } else {
            log("No changes");
        }

        return resultCountArray;
    }


    /**
     * Applies staged changes to the base table and prepares follow-up statements. Vectorwise above
     * combineSwitchCount uses a combine; PostgreSQL in same-transaction mode gets its DML joined
     * by "##"; every other case runs useDMLForSync at once. The result is {combine or DML,
     * reset-marks query, sync-status update}. In same-transaction mode these are returned for the
     * caller to run; otherwise they run here and the caches are updated.
     */
    private String[] updateColDBBaseTable(Object[] combineArgs, boolean executeInSameTransaction) throws Exception {
        String[] updateQueries = new String[3];
        String tableName = (String) combineArgs[0];
        String tableId = (long) combineArgs[1] + "";

        long totalCount = (long) combineArgs[2];
        long insertCount = (long) combineArgs[3];
        int lastSyncFlag = (int) combineArgs[4];
        int newSyncFlag = (int) combineArgs[5];
        Timestamp lastSyncMinusTrasactionTime = (Timestamp) combineArgs[6];
        String syncStartTime = (String) combineArgs[7];
        int bitOprWhere = (int) combineArgs[8];
        int controllerBitReset = (int) combineArgs[9];
        int controllerBitSet = (int) combineArgs[10];

        if (totalCount > ChangeDataController.combineSwitchCount && ChangeDataController.isVectorwiseEngine) {
            String combineQuery = SQLQueryAPI.getSQLString("ZDBVWCombine", new Object[][]{{"TABLENAME", tableName}});
            // When rows were inserted and pre-delete is enabled, the insert/delete temp table is
            // rebuilt and the newer combine statement is used.
            if(insertCount > 0 && SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId)) {
            	updateInsertDeleteTableForCombine(tableName);
            	combineQuery = SQLQueryAPI.getSQLString("ZDBVWCombineNew", new Object[][]{{"TABLENAME", tableName}});
            }
            if (executeInSameTransaction) {
                updateQueries[0] = combineQuery;
            } else {
                useCombineForSync(tableName, executeInSameTransaction, combineQuery);
            }
        } else {
        	if(ChangeDataController.isPostgresEngine && executeInSameTransaction) {
        		Object[][] data = {{"TABLENAME", tableName},{"PKCOLNAME", "__ZDBID"}};
        		StringBuffer buffer = new StringBuffer("");
        		buffer.append(SQLQueryAPI.getSQLString("ZDBVWSyncDelete", data).trim()).append("##");
        		buffer.append(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteAlone", data).trim());
        		if(insertCount > 0) {
        			if(SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId)) {
        				buffer.append("##").append(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim());
        			}
        			buffer.append("##").append(SQLQueryAPI.getSQLString("ZDBVWSyncInsert", data).trim());
        		}
        		updateQueries[0] = buffer.toString();
        	} else {
        		useDMLForSync(tableName, insertCount, executeInSameTransaction);
        	}
        }
        String restOldMarkQueryStr = syncFlagType.getResetOldMarkedRowsQueryString();
        String updateTime = getCurrentTime();
        String syncUpdateQry = QueryUtil.getSQLString("UpdateColTableSyncStatus",
                new Object[][]{
                        {"START_TIME", syncStartTime},
                        {"END_TIME", updateTime},
                        {"LAST_SYNC_FLAG", newSyncFlag},
                        {"TABLEID", tableId},
                        {"INSTANCEID", ChangeDataController.instanceID}
                });
        if (executeInSameTransaction) {
            updateQueries[1] = restOldMarkQueryStr;
            updateQueries[2] = syncUpdateQry;
        } else {
            if (restOldMarkQueryStr != null && !restOldMarkQueryStr.isEmpty()) {
                long resetMarkedCount = SQLQueryAPI.executeUpdate(restOldMarkQueryStr, rowStoreUserAdapter);
                log("resetMarkedCount:" + resetMarkedCount);
            }
            SQLQueryAPI.executeUpdate(syncUpdateQry, getSyncMetaAdapter());
            ChangeDataController.putintoFIFOMap(Long.parseLong(tableId),Long.parseLong(syncStartTime));
            SyncDelayChecker.putintoSyncedMap(zuId, dbId, Long.parseLong(tableId), Long.parseLong(syncStartTime), isDMLForcedSync);
            RedisQueryAPI.updateTableSyncDataToRedis((long)combineArgs[1], false, new String[]{syncStartTime, newSyncFlag+""});
        }
        return updateQueries;
    }

    /**
     * Empties the four staging tables: by shell script on PostgreSQL when configured, in a new
     * transaction on Vectorwise, else by truncate or delete-all. The _temp table is created again
     * if it is missing.
     */
    private void clearRowsInColStoreStagingTables(String tableName, int tableMode) throws Exception {
        if (ChangeDataController.useScriptsForCStoreSync && ChangeDataController.isPostgresEngine) {
            ScriptUtil.executeCommandTask("/bin/sh /home/sas/postgres/cstorescripts/emptytbl.sh " + tableName + " " + ChangeDataController.colDBDatabase+" "+ChangeDataController.gridSystemUserName+" "+ChangeDataController.gridSystemPassword);
        } else if (ChangeDataController.isVectorwiseEngine) {
            ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
                @Override
                public Object execute(Object callBackData) throws Exception {
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_insert"}}), colStoreAdapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_delete"}}), colStoreAdapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_delete_alone"}}), colStoreAdapter);
                    doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_temp"}}));
                    return null;
                }
            }, null);
        } else {
            LOGGER.log(Level.FINE, "deleting vw staging table");
            if (ChangeDataController.isTruncateAdd) {
                log("truncating staging tables");
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_insert"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_delete"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_delete_alone"}}), colStoreAdapter);
                doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_temp"}}));
            } else {
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_delete"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_insert"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_delete_alone"}}), colStoreAdapter);
                doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_temp"}}));
            }
        }

    }


    /**
     * Fetch size for reading row-store rows. By default it is element 2 of the table's load
     * properties. The old path parses "#<zuId>:<size>#", so "#11:5000#22:800#" with zuId 22 gives
     * 800. Missing values or errors fall back to zdb.sync.rowstore.fetchsize, default 100000.
     */
    public int getRowStoreFetchSize(long tableId) {
        try {
        	if(Boolean.parseBoolean(System.getProperty("zdb.sync.row.size.fetch.new", "true"))) {
                String sql = QueryUtil.getSQLString("GetLoadPropForTable", new Object[][]{{"TABLE_ID", tableId}});
                Object arr[] = SQLQueryAPI.getFirstResultAsArray(sql, colStoreAdapter);
                if(arr != null && arr[2] != null) {
                	return (int) arr[2];
                }
            }else {
                String userWiseFileSize = System.getProperty("zdb.sync.rowstore.fetchsize.byuser","");
            	String array[] = userWiseFileSize.split("#"+zuId+":");
            	if(array!= null && array.length ==2 ) {
	            	 return Integer.parseInt(array[1].split("#")[0]);
            	}
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting fetch size", e);
        }
        return Integer.getInteger("zdb.sync.rowstore.fetchsize", 100000);
    }

    private long loaderUpdate(String tableName, String queryStr) throws Exception {
        String idQueryStr = queryStr;
        return loaderUpdate(-1l, tableName, queryStr, idQueryStr);
    }
    
    /**
     * Streams rows from the row store into a column-store table: RowStoreFetcher feeds
     * ParallelScpData, which feeds ParallelFastLoader on cloud builds, or the loader directly on
     * on-premise and dev builds. On failure the partly written sync files are removed before
     * rethrowing, and the scp stage is closed in every case.
     */
    private long loaderUpdate(long tableId, String tableName, String queryStr, String idQueryStr) throws Exception {
        long updateCount=0;
        String currentThreadId = ""+Thread.currentThread().getId();
        ParallelFastLoader loader = new ParallelFastLoader();
        loader.setTableDetails(tableName, tableId);
        loader.setThreadId(currentThreadId);

        RowStoreFetcher rsf = null;

        ParallelScpData scp = null;

        if( !ChangeDataController.isOnPremiseBuild && !ChangeDataController.isDevBuildWithoutScp) {
            scp = new ParallelScpData(0, userRowStoreIPAddress, ChangeDataController.gridSystemUserName, ChangeDataController.gridSystemPassword, ChangeDataController.gridSystemPassword,  ChangeDataController.scpTimeout, loader, tableName);

            rsf = new RowStoreFetcher(queryStr, idQueryStr, scp,  rowStoreUserAdapter, tableName, getRowStoreFetchSize(tableId));

            scp.setThreadId(currentThreadId);
        }
        else{ //On Premise Change or Dev Build
            rsf = new RowStoreFetcher(queryStr, idQueryStr, loader,  rowStoreUserAdapter, tableName, getRowStoreFetchSize(tableId));
        }

        rsf.setThreadId(currentThreadId);

        long start = System.currentTimeMillis();
        try{
            updateCount = rsf.start();
        }catch(Exception e){
            rsf.removeFailedSyncFiles();
            throw e;
        }finally{
            if(scp!=null){
                scp.close();
            }
        }
        return updateCount;
    }


    /**
     * When the loader reports an offer timeout, the table's BATCH_COUNT is halved before
     * rethrowing, for example from 100000 to 50000, so the next attempt uses smaller batches.
     */
    private long populateRowsToColumnarTables(long tableId, String tableName, String selectQuery, String idQuery) throws Exception{

        try{
            return populateRowsToColumnarTables(tableName, selectQuery, idQuery, tableId);

        }catch(RuntimeException e){

            if (e.getMessage() != null && e.getMessage().contains("The offer timed out for readBatchCount")){
                Integer oldBatchCount = SyncMetaDataCache.getInstance().getLoadProp(tableId,"BATCH_COUNT");
                oldBatchCount = oldBatchCount != null ? oldBatchCount : Integer.getInteger("zdb.sync.rowstore.fetchsize",100000);

                //Decreasing the batch count by half
                int newBatchCount = oldBatchCount / 2;
                SyncMetaDataCache.getInstance().updateProp(tableId,"BATCH_COUNT",newBatchCount);
            }

            throw e;
        }
    }

    /**
     * On-premise without batch loading uses insert-into-select on PostgreSQL or a file copy and
     * load script on Vectorwise; JDBC mode uses prepared-statement batches; otherwise the parallel
     * loader is used.
     */
    private long populateRowsToColumnarTables(String tableName, String selectQuery, String idQuery, long tableId) throws Exception {
        long rowCount  = 0L;
        if (ChangeDataController.isOnPremiseBuild && !ChangeDataController.isOPBatchLoading) {
            if (ChangeDataController.isPostgresEngine){
                log("populate rows by sql insert into select ("+tableName+")");
                rowCount = populateRowsByInsertIntoSelect(tableName, selectQuery);
            } else{
                log("populate rows by copy out to file & vwload ("+tableName+")");
                rowCount = populateRowsBySelectIntoOutCSVAndLoad(tableName, selectQuery);
            }
        } else if (ChangeDataController.isJDBC) {
            rowCount = batchUpdate(tableName, selectQuery);
        } else {
            rowCount = loaderUpdate(tableId, tableName, selectQuery,idQuery);
        }

        return rowCount;
    }

    private long populateRowsByInsertIntoSelect (String tableName, String selectQuery) throws Exception {
        String loadQuery = QueryUtil.getSQLString("LoadIntoOnpremiseCstoreTable", new Object[][]{ {"SCHEMANAME", ChangeDataController.colDBDatabase},{"TABLENAME",tableName},{"SELECTQUERY",selectQuery}});
        return SQLQueryAPI.executeUpdate(loadQuery, rowStoreUserAdapter);
    }

    /**
     * Deletes older files for the table, copies the query result to a timestamped file, loads it
     * with the load script and deletes the file, returning the row count reported by the copy.
     */
    private long populateRowsBySelectIntoOutCSVAndLoad(String tableName, String selectQuery) throws Exception{

        String fileNamePrefix  = ChangeDataController.sourceFileDir + tableName;

        String removeOldFileCommand = ScriptUtil.getOSScript().getFindAndDeleteWithPrefixCommand(tableName);

        ScriptUtil.executeCommandTask(removeOldFileCommand,false,true);

        String fileName = fileNamePrefix+"_"+System.currentTimeMillis()+".txt";
        String query = QueryUtil.getSQLString("SelectIntoOutFile",new Object[][]{{"QUERYSTRING",selectQuery},{"FILENAME",fileName}}, true);

        long rowsRead = Long.valueOf(OnPremiseRowStoreFetcherAndLoader.copyOut(rowStoreUserAdapter.getConnection().createStatement().getConnection(), fileName, query)).intValue();

        log("executing loadscript.sh");

        String loadScriptCommand = ScriptUtil.getOSScript().getLoadScriptCommand(tableName,fileName,false);
        ScriptUtil.executeCommandTask(loadScriptCommand);

        ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getFindAndDeleteCommand(fileName));

        return rowsRead;
    }

    private void useCombineForSync(String tableName, boolean isTransactionNeeded, String combineQuery) throws Exception {
        long time = System.currentTimeMillis();


        if( isTransactionNeeded) {
            SQLQueryAPI.executeUpdate(combineQuery, colStoreTransAdapter);
        }
        else{
            SQLQueryAPI.executeUpdate(combineQuery, colStoreAdapter);
        }

        LOGGER.log(Level.INFO, "The time taken for combine is {0}", (System.currentTimeMillis() - time));
    }

    /**
     * Applies staging tables to the base table through one adapter: delete, delete-alone and, when
     * rows were inserted, optional delete-insert and then insert. On PostgreSQL the staging tables
     * are analyzed first and the timer restarted. A delete count above
     * coldb.min.deleterows.size.for.vacuum (default 50000) queues the table for rewriting.
     */
    private void updateTableWithStaging(String tableName, long insertCount,Adapter adapter) throws Exception{

        Object[][] data = new Object[][]{ {"TABLENAME",tableName}, {"PKCOLNAME", "__ZDBID"}};
        long startTime = System.currentTimeMillis();

        if(ChangeDataController.isPostgresEngine){
            String[] tableNames = {tableName+"_delete",tableName+"_delete_alone",tableName+"_insert"};
            Statistics.analyzeCStoreTable(tableNames, adapter);
            startTime = System.currentTimeMillis();
        }

        int delAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDelete", data).trim(), adapter);
        long diff = (System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();

        int delAffected2 = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteAlone", data).trim(), adapter);
        long diff2 = (System.currentTimeMillis() - startTime);
        int insAffected=0;
        long diff3=0;
        if(insertCount > 0) {

            if (SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId)) {
                startTime = System.currentTimeMillis();
                log("_insert_delete query : "+SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim());
                delAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim(), adapter);
            }

            startTime = System.currentTimeMillis();
            insAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncInsert", data).trim(), adapter);
            diff3 = (System.currentTimeMillis() - startTime);
        }

        if(delAffected > Integer.getInteger("coldb.min.deleterows.size.for.vacuum",50000)){
            FrequentlyUpdatedTablesRewriteScheduler.addToRewriteTablesList(tableName);
            LOGGER.log(Level.INFO, "Adding {0} for vacuum operation ",new Object[]{tableName});
        }

        LOGGER.log(Level.INFO, "Time taken to analyze all staging table is {0}, Delete Rows {1}, Delete Time {2}, Delete Alone Rows {3}, Delete Alone Time {4}, Insert Rows {5}, Insert Time {6}",
                new Object[]{tableName,delAffected,diff,delAffected2,diff2,insAffected,diff3});
    }


    /**
     * Vectorwise runs the DML in the caller's transaction or a new one. PostgreSQL runs shell
     * scripts when configured, or a new transaction otherwise.
     */
    private void useDMLForSync(String tableName, long insertCount, boolean executeInSameTransaction) throws Exception {
        Object[][] data = new Object[][]{ {"TABLENAME",tableName}, {"PKCOLNAME", "__ZDBID"}};
        if(ChangeDataController.isVectorwiseEngine){
            if(executeInSameTransaction) {
                updateTableWithStaging(tableName, insertCount, colStoreTransAdapter);
            }
            else{
                updateTableWithStagingInNewTransaction(tableName, insertCount, colStoreTransAdapter);
            }
        }
        else {
            // If useScriptsForCStoreSync flag enabled, the cstore dml is done through shell scripts.
            if (ChangeDataController.useScriptsForCStoreSync) {
                log("usign script for sync for cstore");
                String qry = "";
                qry = "/bin/sh /home/sas/postgres/cstorescripts/rmdelete.sh " + tableName + " __ZDBID " + ChangeDataController.colDBDatabase + " " + ChangeDataController.gridSystemUserName + " " + ChangeDataController.gridSystemPassword;
                ScriptUtil.executeCommandTask(qry);

                qry = "/bin/sh /home/sas/postgres/cstorescripts/rmdeletealone.sh " + tableName + " __ZDBID " + ChangeDataController.colDBDatabase + " " + ChangeDataController.gridSystemUserName + " " + ChangeDataController.gridSystemPassword;
                ScriptUtil.executeCommandTask(qry);

                qry = "/bin/sh /home/sas/postgres/cstorescripts/insval.sh " + tableName + " " + ChangeDataController.colDBDatabase + " " + ChangeDataController.gridSystemUserName + " " + ChangeDataController.gridSystemPassword;
                ScriptUtil.executeCommandTask(qry);
            } else {
                updateTableWithStagingInNewTransaction(tableName, insertCount, colStoreTransAdapter);
            }
        }

        LOGGER.log(Level.FINE, " dml finished ..");
    }

    private void updateTableWithStagingInNewTransaction(String tableName, long insertCount,Adapter colStoreTransAdapter) throws Exception{
        ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
            public Object execute(Object callBackData) throws Exception {
                updateTableWithStaging( tableName,  insertCount, colStoreTransAdapter);
                LOGGER.log(Level.FINE, "dml update finished for tablename :{0}", tableName);
                return null;
            }
        }, null);
    }

    /**
     * Rebuilds the insert/delete temp table used by the newer combine statement, dropping any old
     * one first.
     */
    private void updateInsertDeleteTableForCombine(String tableName) throws Exception{

        String query = QueryUtil.getSQLString("ZDBDropInsertDeleteTempTable", new Object[][]{{"TABLENAME",tableName}});
        SQLQueryAPI.executeUpdate(query, colStoreAdapter);

        query = QueryUtil.getSQLString("ZDBCreateInsertDeleteTempTable", new Object[][]{{"TABLENAME",tableName}});
        LOGGER.log(Level.INFO, "rows inserted into _insert_delete : {0}",SQLQueryAPI.executeUpdate(query, colStoreAdapter));
    }

    /**
     * Runs the select with this instance as handler and the table name as callback data; a null
     * result counts as 0 rows.
     */
    private int batchUpdate(String tableName, String queryString) throws Exception {
        Integer rowCount =  (Integer)SQLQueryAPI.executeQuery(queryString,this,tableName, rowStoreUserAdapter) ;
        return rowCount == null ? 0 : rowCount;
    }

    /**
     * On a non-empty result, opens a column-store transaction, prepares a positional insert for
     * the column count and lets ParallelLoader batch the rows, returning the count. An empty
     * result returns null, which batchUpdate turns into 0.
     */
    public Object handleResult(ResultSet rs, Object callBackData) throws Exception{
        final String tableName = (String)callBackData;
        ResultSetMetaData resultMeta = null;
        if (rs.next()){
            resultMeta = rs.getMetaData();
            resultMeta = rs.getMetaData();
            final int colCount = resultMeta.getColumnCount();
            Integer rowCount = null;
            rowCount = (Integer) ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                public Object execute(Object callBackData) throws Exception {
                    PreparedStatement pstmt = null;
                    int count = 0;
                    try {
                        String preStmtQuery = getPreparedStatement(colCount, tableName);
                        pstmt = (new ColStoreTransAdapter(colStoreAdapter.credForGetConn, TransactionOption.EXISTING_OR_CREATE_TXN)).getConnection().prepareStatement(preStmtQuery);
                        ParallelLoader pl = new ParallelLoader(pstmt, rs, colCount);
                        pl.setThreadId(""+Thread.currentThread().getId());
                        count = pl.batchUpdate();
                        return count;

                    }finally {
                        if(pstmt != null) {
                            pstmt.close();
                        }
                    }
                }
            }, null);

            return rowCount;

        }
        return resultMeta;
    }



    public static void sync() throws Exception {

    }

    /**
     * Wraps synchronize with a database-level status row that is always written in finally. Status
     * is 1 only when no failure was logged and this is not a default-customer sync. On a read-only
     * grid all tables share the start time read here.
     */
    public void syncDB(boolean allowToIncreaseCoreThread, boolean isSchedulerSync, List[] dependingTablesList, boolean isDefaultCustomerSchedulerSync) throws Exception{

        long syncStartTime = Long.parseLong( getCurrentTime());
        Long dbSyncStartTime = null;

        if( DataGridInstanceFetchUtil.isReadOnlyDataGrid() ) { //Handling in read only datagrid
            dbSyncStartTime = new Long(syncStartTime);
        }

        int status  = 0;
        try {
            synchronize(allowToIncreaseCoreThread, isSchedulerSync, dependingTablesList, dbSyncStartTime, isDefaultCustomerSchedulerSync);

            if(!isExceptionCaughtWhileDBSync && !isDefaultCustomerSchedulerSync){
                status  = 1;
            }
        } finally
        {
            long curTime = Long.parseLong( getCurrentTime());
            insertOrUpdateSyncTableMeta( new Object[][]{ {"ZUID",zuId},{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID},{"STATUS",status},{"STARTTIME",syncStartTime},{"ENDTIME",curTime}}, 4);

        }

    }

    /**
     * Exceptions are logged as SEVERE with their stack trace, other objects as INFO text; null is
     * ignored.
     */
    private static void log(Object msg) {
        if(msg != null) {
            if (msg instanceof Exception) {
                LOGGER.log(Level.SEVERE, "Exception Caught while sync", (Exception) msg);
            } else {
                LOGGER.log(Level.INFO, msg.toString());
            }
        }
    }

    /**
     * Loads the CDC query templates from the conf directory under server.dir and times a call to
     * sync().
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("server.dir","..");
        TemplateAPI.scanAndLoadSQLFiles(new String[]{System.getProperty("server.dir")+"/conf/ZohoDB/CdcQueries.xml"});
        long time = System.currentTimeMillis();
        sync();
        log("The time taken "+(System.currentTimeMillis()-time));
    }

    /**
     * Must be called before syncing: these values feed lock release, cluster-lock cleanup and the
     * materialize decision, and stay null or false until set.
     */
    public void setAdditionalInfo(String clusterIp,Long acquiredBy,boolean isMaterialize,boolean isSyncLockNeeded){
        this.clusterIp = clusterIp;
        this.acquiredBy = acquiredBy;
        this.isMaterialize = isMaterialize;
        this.isSyncLockNeeded = isSyncLockNeeded;
    }

    public long getQueryTableId() {
        return queryTableId;
    }

    public void setQueryTableId(long queryTableId) {
        this.queryTableId = queryTableId;
    }

    public long getZuid() {
        return zuId;
    }

    public long getQueryTableLastDDLModTime() {
        return queryTableLastDDLModTime;
    }

    public void setQueryTableLastDDLModTime(long queryTableLastDDLModTime) {
        this.queryTableLastDDLModTime = queryTableLastDDLModTime;
    }

    public boolean getContinueWhileException() {
        return this.continueWhileException;
    }

    public void setContinueWhileException(boolean continueWhileException) {
        this.continueWhileException = continueWhileException;
    }

    public void setDMLForcedSyncBool(boolean isDMLForcedSync) {
        this.isDMLForcedSync = isDMLForcedSync;
    }

    /**
     * In continue mode the failure is logged and, when isExceptionCaught is true, the database
     * sync is marked as failed so syncDB writes status 0; otherwise the exception is rethrown.
     */
    public void logOrThrowException(Exception ex, String logMsg, boolean isExceptionCaught) throws Exception {
        if (continueWhileException) {
            log("Exception caught while doing sync for Scheduler for " + logMsg);
            log(ex);
            if(isExceptionCaught){
                isExceptionCaughtWhileDBSync = isExceptionCaught;
            }
        }else{
            throw ex;
        }
    }

    /**
     * colDBInsertMode 0, 1 or 2 selects DEFAULT, ROW or BULK; it is set on both adapters since
     * they use separate connections.
     */
    public void setColDBInsertMode() throws Exception {
        String[] insertModeTypes = new String[]{"DEFAULT", "ROW", "BULK"};
        String query = "SET INSERTMODE " + insertModeTypes[ChangeDataController.colDBInsertMode];
        SQLQueryAPI.executeUpdate(query, colStoreTransAdapter);
        SQLQueryAPI.executeUpdate(query, colStoreAdapter);
    }

    public boolean isSyncLockRemoved(){
        return this.isSyncLockRemoved;
    }

    /**
     * Uses the main row-store adapter on the read-write grid and the other grid's adapter
     * elsewhere, so time reads and writes go to the writable copy.
     */
    public ReUseRptSlaveAdapter getRWUserRowStoreAdapter() {
        if(DataGridInstanceFetchUtil.isReadWriteDataGrid()){
            return rowStoreUserAdapter;
        }
        return rowStoreUserAdapterOtherGrid;
    }

    String pregenSyncClusterID = null;

    /**
     * A non-null cluster id marks a pregen sync and is passed with every cache-generation request.
     */
    public void setPregenSyncReq(String clusterID) {
        pregenSyncClusterID = clusterID;
    }

    public boolean isPregenSyncReq(){
        return pregenSyncClusterID != null;
    }

    public void addToCacheGenQueue(Long tableId){
        List<Long> tableIds = new ArrayList<>();
        tableIds.add(tableId);
        addToCacheGenQueue(tableIds);
    }

    /**
     * Queues tables for cache generation in Redis for this database unless
     * coldb.cachegen.queue.add is false.
     */
    public void addToCacheGenQueue(List<Long> tableIds){
        if(Boolean.parseBoolean(System.getProperty("coldb.cachegen.queue.add","true"))) {
            RedisQueryAPI.addToCacheGenQueue(tableIds, pregenSyncClusterID, dbId);
        }
    }

    public boolean canUseColStoreTablesSyncMeta(){
        return Boolean.valueOf(System.getProperty("use.colstore.tables.for.sync.meta", "true"));
    }

    /**
     * Sync metadata lives in column-store tables by default, or in the admin namespace when
     * use.colstore.tables.for.sync.meta is false.
     */
    public Adapter getSyncMetaAdapter(){
        if(canUseColStoreTablesSyncMeta()){
            return colStoreAdapter;
        }
        else{
            return getColDBNameSpaceAdminAdapter();
        }
    }

    /**
     * Builds a new adapter from the admin credential on every call.
     */
    public RptSlaveAdapter getColDBNameSpaceAdminAdapter() {
        return new RptSlaveAdapter(ChangeDataController.adminCredential);
    }}
