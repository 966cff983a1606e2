package com.zoho.columnardb.controller.vw;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.admin.QueryTableSyncLogger;
import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.ResultSetMetaDataHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());
	private ColStoreTransAdapter colStoreTransAdapter;

	public static void checkAndUpdateColumnDataTypesForPGUnionQueries(SelectQueryStatement sqs, Adapter colStoreAdapter, Map<Integer, List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns) throws Exception {
		// Appending LIMIT 0 runs the statement only for its column metadata, so no rows are
		// fetched.
		String query = sqs.toString() + " LIMIT 0";
		HashMap<Integer, Integer> resultMeta = (HashMap)SQLQueryAPI.executeQuery(query, new ResultSetMetaDataHandler(), null, colStoreAdapter);
		int colCount = resultMeta.size();
		int index = 0;
		// The metadata map is keyed by 1-based column position, while the select item list and the
		// three collections passed in use the 0-based index.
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
				if(dataType == Types.OTHER) {
					castForNULLColumns.add(index);
				}
			}
			// This is called once per union branch against the same maps. The first branch to
			// reach an index records the allowed type group for it. A later branch whose type
			// falls outside that group marks the column for a cast to text. A column already
			// marked for text is not checked again.
			if(!castToTextColumns.contains(index)) {
				if(resultSetMetaMap.containsKey(index)) {
					List<Integer> dataTypeGroups = resultSetMetaMap.get(index);
					if (!dataTypeGroups.contains(dataType)) {
						castToTextColumns.add(index);
						// With the select-column NULL handling turned off, a column that becomes a
						// text cast is taken out of the NULL cast set, so it is cast only one way.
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

	public static void  dropQueryTableView(long tableId, Adapter colStoreAdapter, boolean isDDL) {
		// In new query table mode the existing table is kept and refilled, so a drop happens only
		// for DDL or in the old mode.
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
				// In new query table mode, Postgres stores query tables as foreign tables, so they
				// need the foreign-table drop.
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
		
	public static void executeQueryInTransIfEnabled (final String query, final Adapter colStoreAdapter) throws Exception {		
		// coldb.drop.table.use.trx selects where drops run in their own transaction. 0 means all
		// engines, 1 means Vectorwise only, and 2 means the others. Any other value runs the drop
		// directly on the given adapter.
		int value = ChangeDataController.isVectorwiseEngine ? 1 : 2;
		int propValue = Integer.parseInt(System.getProperty("coldb.drop.table.use.trx", "0"));
		if(propValue == 0 || propValue == value ) {
			ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
				public Object execute(Object callBackData) throws Exception {
					// The cast assumes colStoreAdapter is a RptSlaveAdapter, since its credentials
					// are reused to open the transactional adapter.
					SQLQueryAPI.executeUpdate(query, new ColStoreTransAdapter (((RptSlaveAdapter)colStoreAdapter).credForGetConn,TransactionOption.EXISTING_OR_CREATE_TXN));
					return null;
				}
			}, null);
		} else {
			SQLQueryAPI.executeUpdate(query, colStoreAdapter);
		}		
	}
		
	public static String removeBackTickForCStore(String createTableString ) {
		if(ChangeDataController.isBackTickRemoveAllowedForCStore && ChangeDataController.isPostgresEngine) {
			createTableString = createTableString.replaceAll("`","");
		}
		return createTableString;
	}

	public boolean createViewAsTable(boolean isDDL, boolean isLimitClauseQueryTable, long tableId, int queryKillTime, Set<Long> dependentList, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, Long dbId, QueryTableSyncLogger queryTableSyncLogger) throws Exception {
        boolean isOptimized = false;
        boolean removeOrderByAndLimitClause = false;
        boolean useCitext = ChangeDataController.isCitextEnabled(dbId, rowStoreUserAdapter);
		// The old table and view are removed before the new statement is built, so the CREATE
		// below does not clash with an existing name.
		dropQueryTableView(tableId, colStoreAdapter, isDDL);
		String foreign = "";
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
        // ORDER BY and LIMIT are kept only for a limit-clause query table that fills through a
        // plain CREATE AS. Insert-into-select mode and PII encryption both need them removed.
        if((!isLimitClauseQueryTable) || ( ChangeDataController.isNewQueryTableMode && (ChangeDataController.isInsertIntoSelectModeForVW || hasPIIColumns))){
			removeOrderByAndLimitClause = true;
		}
		String tableNameStr = "T_"+tableId;
		createTableString = removeBackTickForCStore(createTableString);
		createTableString = getConvertedQuery(createTableString, removeOrderByAndLimitClause, colStoreAdapter, useCitext);
		dummyCreateTableString=createTableString;
		boolean isHandledPGQuery = ChangeDataController.isPostgresEngine;
		// Backticks become double quotes, which is the identifier quoting the column store
		// accepts.
		String convQuery = createTableString.replaceAll("`","\"");
		viewString.append(tableId);
		if(ChangeDataController.isNewQueryTableMode && !isDDL) {
			viewString.append("_temp_insert");
			if (ChangeDataController.isVectorwiseEngine  ) {
				// On Vectorwise the data lands in the _temp_insert table and is combined
				// afterwards. On Postgres the insert target stays T_<id>.
				tableNameStr=tableNameStr+"_temp_insert";
			}
		}
		viewString.append(" AS ");
		viewString.append(convQuery);
		viewString.append(dbengine);
		// This may replace the CREATE ... AS statement with an INSERT INTO into a table created
		// beforehand.
		viewString = createTableIfInsertIntoSelectOperation(dummyCreateTableString, tableNameStr, viewString, convQuery, colStoreAdapter, isDDL, hasPIIColumns, isHandledPGQuery, piiColList, useCitext, queryTableSyncLogger);
		// The property lists are #-delimited, so "#12#" matches id 12 but not 112.
		boolean isCodegenDisabled = ChangeDataController.isPostgresEngine && ((System.getProperty("coldb.cstore.codegen.disabled.dbs", "").contains("#"+dbId+"#")) || (System.getProperty("coldb.cstore.codegen.disabled.tables", "").contains("#"+tableId+"#")));
		boolean killed = handleMaterializationOperation(tableId, viewString, convQuery, colStoreAdapter, isDDL, hasPIIColumns, queryKillTime, isCodegenDisabled, queryTableSyncLogger);
		queryTableSyncLogger.setMaterializationSuccessful(killed);
		if (!killed) {
			// Statistics are generated only when the materialization was not killed.
			generateStatistics(tableId, colStoreAdapter, true);
		}
		return killed;
	}

	public StringBuffer createTableIfInsertIntoSelectOperation(String dummyCreateTableString, String tableNameStr, StringBuffer viewString, String convQuery, Adapter colStoreAdapter, boolean isDDL, boolean hasPIIColumns, boolean isHandledPGQuery, ArrayList piiColList, boolean useCitext, QueryTableSyncLogger queryTableSyncLogger) throws Exception {
		if (( ChangeDataController.isNewQueryTableMode && ChangeDataController.isPostgresEngine) || hasPIIColumns) {
			// The empty target table is created here only for DDL or on Vectorwise. Otherwise the
			// table from an earlier run is reused and only the INSERT is built.
			if (isDDL || ChangeDataController.isVectorwiseEngine) {
				dummyCreateTableString = removeLimit(dummyCreateTableString);
				dummyCreateTableString = removeBackTickForCStore(dummyCreateTableString);
				dummyCreateTableString = isHandledPGQuery ? dummyCreateTableString : getConvertedSQLQuery(dummyCreateTableString, useCitext);
				dummyCreateTableString = removeOrderBy(dummyCreateTableString);
				dummyCreateTableString = dummyCreateTableString.replaceAll("`","\"");
				String limitString = " LIMIT 0";
				if(ChangeDataController.isVectorwiseEngine) {
					// Vectorwise takes FETCH FIRST in place of LIMIT. The statement is used only
					// so the table definition can be derived from the query.
					limitString = " FETCH FIRST 1 ROWS ONLY";
				}
				long time = System.currentTimeMillis();
				ResultSetMetaData resultSetMetaData = null;
				dummyCreateTableString = dummyCreateTableString + " " + limitString;
				String queryTableCreateString = SyncMetaDataCreator.createColStoreDBSyncTempTable(tableNameStr, dummyCreateTableString, colStoreAdapter, resultSetMetaData, piiColList, useCitext);
				// Encrypted columns need the algorithm and passphrase clause appended to the
				// CREATE statement.
				if(hasPIIColumns) queryTableCreateString += " " + SyncMetaDataCreator.getEncryptionAlgorithmAndPassphrase();
				if (!isDDL) {
					try {
						// A leftover temp table from an earlier run would make the CREATE fail.
						// Its absence is expected, so that error is ignored.
						SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tableNameStr}}), colStoreAdapter);
					} catch (Exception e) {
					}
				} 
				SQLQueryAPI.executeUpdate(queryTableCreateString, colStoreAdapter);
				time = System.currentTimeMillis() - time;
				LOGGER.log(Level.FINE, "Query Table : Time taken for creating a query table alone (table creation without data) for query tale {0} is {1}",new Object[]{tableNameStr, (time/1000)});
				queryTableSyncLogger.setTableCreationTime(time);
			}
			// From here on the table already exists, so the data is loaded with INSERT INTO ...
			// SELECT.
			viewString = new StringBuffer("INSERT INTO " + tableNameStr + " ");
			viewString.append(convQuery);
		}
		log(getMaskedSQLForLogging(viewString.toString()));
		return viewString;
	}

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
					// On a refresh, the old rows are removed by truncate or delete, depending on
					// the flag, together with the insert in the same call.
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
						// In insert-into-select mode the rows go straight into T_<id> after a
						// delete-all, and the temp table and combine are skipped.
						viewString = new StringBuffer("INSERT INTO T_" + tableId + " ");
						viewString.append(convQuery);
					} else {
						deleteQuery = QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tempTableName}});
						combineOpQuery = QueryUtil.getSQLString("ZDBQTCombine", new Object[][]{{"TABLENAME", tableName}, {"TEMPTABLENAME", tempTableName}});
						// With PII columns the temp table was created beforehand with its
						// encryption clause, so it must not be dropped before the insert.
						if (hasPIIColumns) {
							deleteQuery = "";
						}
					}
				}
				killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, combineOpQuery, queryKillTime, colStoreAdapter, colStoreTransAdapter, isCodegenDisabled);
				handleCombineOperation(tableId, tableName, tempTableName, colStoreAdapter, killed, isDDL);
			}
		} else {
			// In the old mode no delete or transactional adapter is used, because the table was
			// dropped and is recreated by the CREATE AS.
			killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, "", queryKillTime, colStoreAdapter, null, isCodegenDisabled);
		}
		long endTime = System.currentTimeMillis();
		double durationInSec = (endTime - startTime) / 1000L;
		LOGGER.log(Level.INFO, "Query Table : Time taken for materialization of T_{0} is {1} in sec", new Object[]{tableId, durationInSec});
		queryTableSyncLogger.setMaterializationTime(endTime - startTime);
		return killed;
	}
	
	public void handleCombineOperation(final long tableId, final String tableName, final String tempTableName, Adapter colStoreAdapter, boolean killed, boolean isDDL) throws Exception {
		// The combine runs only after an insert that finished, was not killed, and went into the
		// temp table. It is skipped when combining is scheduled within an interval.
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

	public void handleCombineFailureAndMergeViaInsertIntoSelect(ZDBSQLException e, Object[][] nameArray) throws Exception {
		Throwable throwable = e.getCause();
		if(throwable != null && throwable instanceof SQLException) {
			SQLException sqlEx = (SQLException)throwable;
			// Only this exact state and message shape counts as a structure mismatch. Every other
			// failure propagates unchanged.
			if(sqlEx.getSQLState() != null && sqlEx.getSQLState().equals("5000B") && sqlEx.getMessage() != null && sqlEx.getMessage().startsWith("Table") && sqlEx.getMessage().endsWith("not equal in structure.")) {
				LOGGER.log(Level.INFO, "handling cast as char to varchar - combine error - not equal structure - insert into  select {0}", nameArray[0][1].toString());
				ColStoreTransHandler.INST.invokeInTransaction(new Task() {
					@Override
					public Object execute(Object callBackData) throws Exception {
						// The delete and the insert share one transaction, so readers never see
						// the table emptied without its new rows.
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

	public void handleMergeFailureAndRenameTable(ZDBSQLException ex, Object[][] nameArray) throws Exception {
		Throwable thr = ex.getCause();
		if (thr != null && thr instanceof SQLException) {
			SQLException sqlExc = (SQLException)thr;
			if(thr instanceof SQLSyntaxErrorException || (sqlExc.getSQLState() != null && sqlExc.getSQLState().equals("5000A"))) {
				LOGGER.log(Level.INFO, " insert into  select - not working - so dropping the existing table & rename the temp table {0}", nameArray[0][1].toString());
				ColStoreTransHandler.INST.invokeInTransaction(new Task() {
					@Override
					public Object execute(Object callBackData) throws Exception {
						// The drop and the rename share one transaction, so T_<id> is replaced in
						// one step.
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
}
