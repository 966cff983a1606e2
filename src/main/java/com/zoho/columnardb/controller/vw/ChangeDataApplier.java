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

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {

	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

	private ReUseRptSlaveAdapter rowStoreUserAdapter;
	private ReUseRptSlaveAdapter colStoreAdapter;

	private ColStoreTransAdapter colStoreTransAdapter;
	private RowStoreTransAdapter rowStoreUserTransAdapter;

	private long zuId;
	private long dbId;
	private int syncFlagBitPosition;

	private boolean isMaterialize;
	private boolean isSyncLockNeeded;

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
     * Builds "insert into T values (  ? , ? )" with one placeholder per column. colCount 0 or less
     * yields "insert into T values ( " with no closing bracket.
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
	 * Syncs flat, then cyclic, then relational tables, releases the sync lock, and only then syncs
	 * query tables, which read from the others. Failed table ids collect in one set across all
	 * steps.
	 */
	public void synchronize(boolean allowToIncreaseCoreThread, boolean isSchedulerSync, List[] dependingTablesList, Long dbSyncStartTime, boolean isDefaultCustomerSchedulerSync) throws Exception {

		// Constraint checking is switched off for bulk inserts before any load on the Vectorwise
		// engine.
		if (ChangeDataController.isVectorwiseEngine) {
			SQLQueryAPI.execute("call vectorwise (setconf 'system, bulk_insert_constraint_checking , ''false''')", colStoreAdapter);
			setColDBInsertMode();
		}
		DBObject dbo = RelationalAPI.getDBObject(dbId, rowStoreUserAdapter);
		Set<Long> errorWhileSyncList = new HashSet<Long>();
		// 1. sync flatTables
		LOGGER.log(Level.INFO, "flat table execution start");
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
		
        // The sync lock is released before query tables so they do not hold it; the result is kept
        // in isSyncLockRemoved.
        isSyncLockRemoved = SyncLockTable.removeFromSyncLockTable(dbId, dependingTablesList[0], dependingTablesList[1], isMaterialize, (isSyncLockNeeded || isDefaultCustomerSchedulerSync), this.syncFlagType.isSyncWithFlag());

		// Default customer scheduler syncs stop after the base tables.
		if (!isDefaultCustomerSchedulerSync) {
        // 4.sync query table objects
			List<Long> queryTableIDs = dbo.getQryTableList();
			if (queryTableIDs != null) {
				syncQueryTables(queryTableIDs, null, true, allowToIncreaseCoreThread, isSchedulerSync, dbId,
						dbo.getQueryTableLevelMap(), dependingTablesList[1], errorWhileSyncList, dbSyncStartTime);
			}
		}
	}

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
			if (isMaterialize) {
				ClusterLock.removeClusterIpFromMap(clusterIp, acquiredBy, dbId, dependingTablesList, isMaterialize, false, isSyncLockNeeded);
				if (allowToIncreaseCoreThread) {
					isThreadCountIncreased = ThreadCountLock.increaseMaximumAllowedCoreThreadCount();
				}
			}
			// The time map and mod details are built only for a DB sync with no caller-supplied
			// map; otherwise tableModDetailsMap stays null.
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
                // DB sync checks before each table whether the scheduler stopped or a user request
                // is queued, so long runs can be interrupted between tables.
                if (isDBSync) {
                    SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync, "DBSYNC Interrupted in Query Table Sync Due to Scheduler Stopped By Flag");
                    TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId, clusterIp, "DBSYNC Interrupted in Query Table Sync due to User Sync Request Waiting In Queue");
                }
				try {
					SyncTableObject syncQryObject = RelationalUtil.getSyncQueryTableObject(tableId, rowStoreUserAdapter);
                    DBObject dbo = DBObjectCache.getDBObject(dbId, rowStoreUserAdapter);
                    RelationalQueryObject rqo = dbo.getRelQueryObject(tableId, rowStoreUserAdapter);
					depSet = rqo.getCompleteDepList();
                    int syncSubType = syncQryObject.getSyncSubType();
                    // A nonzero status from the time map replaces the stored sub type; 0 keeps the
                    // stored one.
                    if(qryIdsLastSyncTimeMap != null){
                        // With parallel refresh on (the default), each query table gets its own
                        // start time instead of the DB sync start time.
                        if(Boolean.parseBoolean(System.getProperty("coldb.qt.refresh.parallel.sync", "true"))){
                            dbSyncStartTime = new Long(getCurrentTime());
                        }
                        int syncStatus = this.getSyncStatusForQryTbl(tableId, syncQryObject, rqo,qryIdsLastSyncTimeMap, isMaterialize);
                        LOGGER.log(Level.FINE,"syncstatus = {0}", syncStatus);
                        if (syncStatus != 0) {
                            syncSubType = syncStatus;
                        }
                    }
					if (isDBSync) {
                        String queryTableIds = rqo.getQueryTableList().toString();
                        // Strips the brackets from the list's toString, so [3, 4] becomes "3, 4".
                        queryTableIds = queryTableIds.substring(1,queryTableIds.length()-1);
                        Object[] resultArray = QueryTableIssueChecker.hasNoErrorsOrDDLModified(queryTableIds, tableModDetailsMap, isMaterialize);
                        hasNoErrorsOrDDLModified = (Boolean) resultArray[0];
                        exceptionId = (Integer) resultArray[1];
					}
					// Sub type 0 skips, 3 refreshes data only or just records the sync, and any
					// other value does a full rebuild.
					if (hasNoErrorsOrDDLModified) {
						if(syncSubType == 0) {
							LOGGER.log(Level.FINE, "No changes : {0}", tableId);
						} else if(syncSubType == 3){
							LOGGER.log(Level.INFO, "No DDL chanmges only dml changes {0}", tableId);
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
							LOGGER.log(Level.INFO, "DDL changes or Parent table ddl/dml modified {0}", tableId);
							lastUpdatedTime = getCurrentTime();
                            syncQueryTable(syncQryObject, true, isMaterialize, qryIdsLastSyncTimeMap, queryTableLevelMap, rqo.getCompleteDepList(), errorWhileSyncList, dbSyncStartTime, dbId);
						}
						// Only tables that passed the error and DDL check are added here, as
						// comma-terminated ids.
						queryTableCompletedIdsList = queryTableCompletedIdsList + tableId + ",";
					}else{
						String errorTypeValue = SyncConfigurationUtil.getQueryTableExceptionTypeString(exceptionId);
						log(new SQLException(errorTypeValue));
						if (errorWhileSyncList != null) {
							errorWhileSyncList.add(tableId);
						}
					}
				} catch (Exception e) {
                    // A failing query table does not stop the loop unless logOrThrowException
                    // rethrows; its sync time is updated first.
                    boolean isExceptionCaught = true;
                    Set<Long> tableIds = null;
					// By default every dependency of the failed table gets its sync time updated.
					// depSet may still hold the previous table's set if the failure happened
					// before it was reassigned.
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
					// The depending-table lock is released per table whether it synced, was
					// skipped or failed.
					TableLock.removeDependingTable(tableId, acquiredBy, dbId, isMaterialize);
				}
			}
            if (isDBSync && errorWhileSyncList != null) {
                LOGGER.log(Level.INFO, "On DBSYNC : Found Errors in QueryTables for query table ids {0}", errorWhileSyncList.toString());
            }
		} finally {
			// Undoes the core thread increase even when the loop throws, so the shared limit stays
			// balanced.
			if (isThreadCountIncreased) {
				ThreadCountLock.decreaseMaximumAllowedCoreThreadCount();
			}
		}
	}

    /**
     * Returns 1 when the table has no recorded sync time, 2 when any dependency synced later than
     * it, else 0. Dependencies missing from the map are skipped. Example: table 5 at 1000 with
     * dependency 7 at 1200 gives 2.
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
					// A dependency counts as unchanged only if this table's last sync is no older
					// than the dependency's last DDL change and, when materializing, the
					// dependency is itself a materialized query table or this table synced after
					// the dependency's failed materialized-view sync time; otherwise status 2 is
					// returned at once.
					if (syncTableObject.tableModDetails.getLastSyncTime() >= tableModDetailsMap.get(dependentTableId).getLastDDLModTime() &&
							(!isMaterialize || SyncUtil.isQueryTableAsMaterializedView(dependentTableId)
									|| syncTableObject.tableModDetails.getLastSyncTime() >= SyncUtil.getFailedMaterializedViewSyncTime(dependentTableId))) {
						// Status 3 (data-only refresh) is set when a dependency needs current-date
						// refresh or, when materializing, changed data, truncate, column add or
						// sync time after this table's last sync. It never overrides an earlier
						// return of 2.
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
				// With the query check enabled, a table judged unchanged (-1) or data-only (3) is
				// raised to 2 when its "t_<id>" table cannot be found. For table 42 the checked
				// name is 't_42' with the quotes included.
				if (Boolean.parseBoolean(System.getProperty("coldb.query.check.needed", "false"))) {
					if ((syncSubType == -1) || (syncSubType == 3)) {
						String tableName = "'t_" + tableId + "'";
						if (!SyncUtil.isQueryTableExists(tableName, 1)) {
							syncSubType = 2;
						}
					}
				}
				// -1 means no dependency asked for any work, so it is reported as 0 (no changes).
				return syncSubType!=-1?syncSubType:0;
			}
		} else {
			return getSyncStatusForQryTbl(tableId, qryIdsLastSyncTimeMap, rqo.getCompleteDepList());
		}
	}

	/**
	 * True when the two sets share any id; null or empty sets give false. The smaller set is
	 * iterated and looked up in the larger one.
	 */
	public static boolean isErrorListContainsDependingTablesList(Set<Long> obj1, Set<Long> obj2) {
		if (obj1 == null || obj1.isEmpty() || obj2 == null || obj2.isEmpty()) {
			return false;
		}

		Set<Long> source = null;
		Set<Long> destination = null;
		if (obj1.size() > obj2.size()) {
			source = obj2;
			destination = obj1;
		} else {
			source = obj1;
			destination = obj2;
		}
		Iterator<Long> itr = source.iterator();
		while (itr.hasNext()) {
			if (destination.contains(itr.next())) {
				return true;
			}
		}
		return false;
	}

	private String userRowStoreIPAddress;
	private SyncFlagType syncFlagType;
	private static Map<Long, RunImpl> runImplMap = new HashMap<>();
	private static Map<String, String> convQueryMap = new HashMap<>();
	private static long queryCacheBuildTime = System.currentTimeMillis();
	private ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid;
	private long queryTableId;
	private long queryTableLastDDLModTime;
    private boolean continueWhileException=false;
	private boolean isSyncLockRemoved = false;
	private boolean isDMLForcedSync = false;
	private boolean isExceptionCaughtWhileDBSync = false;
	private String clusterIp;
	private Long acquiredBy;
}
