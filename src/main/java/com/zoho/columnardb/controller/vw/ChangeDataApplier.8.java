package com.zoho.columnardb.controller.vw;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exception.ColumnDataTypeMismatchException;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {
	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());
	private SyncFlagType syncFlagType;

	private ReUseRptSlaveAdapter rowStoreUserAdapter;
	private ReUseRptSlaveAdapter colStoreAdapter;
	private long zuId;
	private long dbId;
	private int syncFlagBitPosition;
	private boolean isDMLForcedSync = false;
	private Long acquiredBy;
	private boolean isMaterialize;

	public void syncFlatTables(List<Long> tableIDs, Long dbId, String clusterIp, boolean isSchedulerSync,
			Set<Long> errorWhileSyncList, Long dbSyncStartTime) throws Exception {
		Iterator<Long> it = tableIDs.iterator();
		while (it.hasNext()) {
			long tableId = it.next();
			// Both checks run before each table so a stopped scheduler or a waiting user request
			// interrupts the loop between tables, never in the middle of one.
			SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync,
					"DBSYNC Interrupted in Flat Table Sync Due to Scheduler Stopped By Flag");
			TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId, clusterIp,
					"DBSYNC Interrupted in Flat Table Sync due to User Sync Request Waiting In Queue");

			try {
				SyncTableObject syncTableObject = RelationalUtil.getSyncTableObject(tableId, rowStoreUserAdapter);
				// Sub type 0 marks a table that needs no sync and is skipped without error.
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

	
	public void syncFlatTable(SyncTableObject syncTableObject, boolean isRegen, Long dbSyncStartTime) throws Exception {
		
		long tableId = syncTableObject.tableId;
		try {
			
			Object status = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableStatus",
					new Object[][] { { "TABLEID", tableId } }), rowStoreUserAdapter);

			// A missing status row or status 0 means the table is deleted, so it is skipped and
			// nothing is queued.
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
					// The newest of the three times recorded when the sync object was built is
					// compared with the current last sync time; if all of them predate that sync,
					// the cached sub type is stale and must be recomputed.
					long maxTime = Math.max(Math.max(syncTableObject.tableModDetails.getLastDDLModTime(), syncTableObject.tableModDetails.getLastTruncateAddTime()), syncTableObject.tableModDetails.getLastColumnAddTime()); // modTime <-> tableModDetails.getLastDDLModTime()
					long lastSyncTime = tableModDetails.getLastSyncTime();
					if (maxTime < lastSyncTime) {
						resetSyncType = true;
					} else if (syncTableObject.tableModDetails.getLastDDLModTime() < modTime) {
						resetSyncType = true;
					} else if (syncTableObject.tableModDetails.getLastTruncateAddTime() < truncateAddTime) {
						resetSyncType = true;
					}

					if (resetSyncType) {
						// The fresh details replace the cached ones before resetSyncSubType so the
						// recomputed sub type is based on them.
						syncTableObject.tableModDetails = tableModDetails;
						syncTableObject.resetSyncSubType();
						LOGGER.log(Level.INFO,
								"Time taken for regenerating sync details ( Flat table T_{0}): {1} in millis",
								new Object[] { tableId, (System.currentTimeMillis() - startTime) });

					}
				}
			}
			// Sub type 1 is a first sync, 2 drops the existing sync row and cache entry and then
			// syncs afresh, and 3 applies incremental changes. Any other value syncs nothing but
			// still queues cache generation.
			if (syncTableObject.getSyncSubType() == 1) {
				syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, lastColumnAddTime, tableId), dbSyncStartTime, false, false);
			} else if (syncTableObject.getSyncSubType() == 2) {
				String sql = QueryUtil.getSQLString("DeleteFromSyncTable",
						new Object[][] { { "INSTANCEID", ChangeDataController.instanceID }, { "TABLEID", tableId } });
				SQLQueryAPI.executeUpdate(sql, getSyncMetaAdapter());
				SyncMetaDataCache.getInstance().removeCacheMeta(tableId);

				syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, lastColumnAddTime, tableId), dbSyncStartTime, false, false);
			} else if (syncTableObject.getSyncSubType() == 3) {
				// Incremental apply is used only when there was neither a truncate-add without DDL
				// nor a column-only addition; either of those reloads through syncNew in DML mode.
				if (!syncTableObject.tableModDetails.isTruncateAddedWithoutDDL()
						&& !syncTableObject.tableModDetails.isColumnAdditionOnlyDone()) {
					// The row count is read before the changes are applied so the statistics
					// update can compare old and new sizes.
					long previousRowsCount = (Long) SQLQueryAPI.getFirstValue(
							QueryUtil.getSQLString("GetTableRowCount", new Object[][] { { "TABLENAME", tableName } }),
							colStoreAdapter);
					Object[] combineArgs = syncExisting(tableName, syncTableObject.tableModDetails.getLastSyncTime(),
							syncTableObject.tableModDetails.getLastSyncFlag(), tableId, dbSyncStartTime, 1);
					updateColDBBaseTable(combineArgs, false);
					// The net change is the third element of the sync result minus the fourth, for
					// example 120 and 20 give 100.
					long currentChangesCount = ((Long) combineArgs[2]) - ((Long) combineArgs[3]);
					updateStatsMetaTableForRegeneration(tableId, previousRowsCount, currentChangesCount, colStoreAdapter,
							false, false);
				} else {
					clearRowsInColStoreStagingTables(tableName, 1);
					syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, lastColumnAddTime, tableId), dbSyncStartTime,
							syncTableObject.tableModDetails.isTruncateAddedWithoutDDL(),
							syncTableObject.tableModDetails.isColumnAdditionOnlyDone());
				}
				// The staging tables are cleared again after either path so no leftover rows reach
				// the next sync.
				clearRowsInColStoreStagingTables(tableName, 1);
			}

			addToCacheGenQueue(Long.valueOf(tableId));
		} catch (Exception ex) {
			// On failure the table's sync time may be reset depending on the exception type, then
			// the original exception is rethrown unchanged.
			Set<Long> tableIds = new HashSet<>();
			tableIds.add(tableId);
			updateTableLastSyncTime(tableIds, false, ex);
			throw ex;
		} finally {
			// The depending-table entry is released on every path, including the early return for
			// a deleted table.
			TableLock.removeDependingTable(tableId, acquiredBy, dbId, isMaterialize);
		}
	}

	
	public void updateTableLastSyncTime(Set<Long> tableIds, boolean isQueryTable, Exception ex) {

		try {
			// The reset can be turned off through this system property; it defaults to enabled.
			boolean isPropEnabled = Boolean.parseBoolean(System.getProperty("coldb.table.ddl.reset.onstructuremodified", "true"));
			if (ex != null && tableIds != null && !tableIds.isEmpty() && isPropEnabled) {
				// Only the exception itself, its cause and the cause's cause are inspected; a
				// TableStructureModifiedException wrapped three levels deep is not recognised and
				// no reset happens.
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
					// Messages go through String.valueOf before lowercasing, so a null message
					// becomes the text "null" instead of throwing; a missing cause yields an empty
					// string that matches nothing.
					String exMessage = String.valueOf(ex.getMessage()).toLowerCase(), exCauseMessage = (ex.getCause() != null ? String.valueOf(ex.getCause().getMessage()) : ""), exCauseMessage1 = (ex
							.getCause() != null && ex.getCause().getCause() != null ? String.valueOf(ex.getCause().getCause().getMessage()) : "");
					exCauseMessage = exCauseMessage.toLowerCase();
					exCauseMessage1 = exCauseMessage1.toLowerCase();
					// A SQLException counts as a missing table only when its text pairs "relation"
					// or "table" with the matching "does not exist" wording; any other SQL error
					// leaves all three flags false and nothing is reset.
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

				// When neither structure nor data type flag is set, the label falls back to
				// TableDoesNotExistsException; it is used only for logging, and only when one of
				// the three conditions holds.
				String typeName = isStructureModified ? "TableStructureModifiedException" : (isColumnDataTypeModified ? "ColumnDataTypeMismatchException" : "TableDoesNotExistsException"), queryName;
				if (isStructureModified || isColumnDataTypeModified || isTableDoesNotExists) {
					// With the property set to true the sync rows and cache entries are removed
					// entirely; by default they are reset in place instead.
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
						
							logTableStructures(tableIds);
					}
					for (long tableId : tableIds) {
						if(doDeleteOverUpdate) {
							SyncMetaDataCache.getInstance().removeCacheMeta(tableId);
						}else {
							// On reset the cached meta is set to 1000L rather than removed, so the
							// cache entry stays present but carries that fixed value.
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

	private void logTableStructures(Set<Long> tableIds) {
		if (Boolean.parseBoolean(System.getProperty("coldb.log.table.structure", "true"))) {
			try {
				StringBuilder structure = new StringBuilder();
				for (Long tableId : tableIds) {
					// one log line per table
					structure.setLength(0);
					String sql = QueryUtil.getSQLString("DummySelectWithLimit", new Object[][] { { "TABLENAME", "T_"+tableId } });
					String conv_sql = sql;
					// The column store may need its own dialect of the probe query; the row store
					// always uses the plain form.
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

	private String getCurrentTime() throws Exception {
		String timeQueryStr = QueryUtil.getSQLString("GetCurrentTime", true);
		Long syncStartTime = null;
		syncStartTime = (Long) SQLQueryAPI.getFirstValue(timeQueryStr, getRWUserRowStoreAdapter());
		return syncStartTime.toString();
	}

	private void syncNew(String tableName, long tableId, long dbId, Object[] cdcDetails, Long dbSyncStartTime,
			boolean isTruncateAdded, boolean isColumnAdded) throws Exception {
		LOGGER.log(Level.INFO, "table {0} is new || truncateadd :: {1} || columnAdd  :: {2}", new Object[] { tableName, isTruncateAdded, isColumnAdded});

		Integer extraVarcharSize = SyncMetaDataCache.getInstance().getLoadProp(tableId, "EXTRA_VARCHAR_SIZE");
		extraVarcharSize = (extraVarcharSize != null ? extraVarcharSize : 0);
		
		boolean handleAsDML = isTruncateAdded || isColumnAdded;
		boolean useNumericOverDouble = SyncUtil.useNumericOverDoubleIfConfigured(String.valueOf(zuId), String.valueOf(dbId));
		
		// In DML mode, used for a truncate-add or a column addition, rows load into the _insert
		// staging table and the sync-status row is updated rather than inserted.
		String tableNameToLoad = handleAsDML ? tableName + "_insert" : tableName;
		String metaUpdateQueryName = handleAsDML?"UpdateColTableSyncStatus":"InsertIntoColTableSyncStatus";
		String indexQuery = "";
		if (ChangeDataController.isIndexAllowedOnCdcTable) {
			Object[][] data = {
					{ "ID", tableId } };
			// Flag-based sync indexes mod time and flag together, except on Postgres builds, where
			// no index is created.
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
		// A database-wide start time is used when one is supplied so all tables in a run share it;
		// otherwise the current time is read from the row store.
		String syncStartTime = (dbSyncStartTime == null) ? getCurrentTime() : dbSyncStartTime.toString();
		// The CDC table is stamped before changed rows are read, so changes made during the load
		// fall after the recorded start time and are picked up next time.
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
		// Merging happens before the status row is written, so a failed merge leaves the previous
		// sync time in place.
		mergeChangesIfTruncateAdded(tableName, tableNameToLoad, handleAsDML);
		
		sql = QueryUtil.getSQLString(metaUpdateQueryName,
				new Object[][] { { "START_TIME", syncStartTime }, { "END_TIME", syncUpdateTime },
						{ "LAST_SYNC_FLAG", 1 }, { "DBID", dbId }, { "TABLEID", tableId },
						{ "INSTANCEID", ChangeDataController.instanceID }, });

		SQLQueryAPI.executeUpdate(sql, getSyncMetaAdapter());
		// The table creation time is recorded only on a full new sync, not on DML-mode reloads.
		if (!handleAsDML) {
			SyncMetaDataCache.getInstance().updateTableCreatedTimeMeta(tableId, Long.parseLong(syncStartTime));
		}
		ChangeDataController.putintoFIFOMap(tableId, Long.parseLong(syncStartTime));
		SyncDelayChecker.putintoSyncedMap(zuId, dbId, tableId, Long.parseLong(syncStartTime), isDMLForcedSync);
		RedisQueryAPI.updateTableSyncDataToRedis(tableId, false, new String[] { syncStartTime, "1" });
		generateStatistics(tableId, colStoreAdapter, false);
	}

}
