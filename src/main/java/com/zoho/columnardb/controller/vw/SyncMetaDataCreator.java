/*
 * Creates the schema that lets a row-store table be synced into a column store. On the row-store
 * side it drops and recreates the CDC table and its triggers, optionally on a watchdog thread that
 * kills the session on timeout. On the column-store side it reads the row-store JDBC metadata and
 * builds DDL for the main, _temp, _insert, _delete and _delete_alone tables, or issues ALTERs for
 * newly added columns. getColStoreDataType turns each column's JDBC type into an engine-specific
 * type, and handleDataTypes and tabCreateUtil append one column at a time into a shared
 * StringBuilder. Engine choices come from static ChangeDataController flags and system properties,
 * and per-table text sizes come from a static map that constructMap fills.
 */
package com.zoho.columnardb.controller.vw;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.sync.exception.ColumnDataTypeMismatchException;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.columnardb.sync.exception.UnsupportedCDCCreationExceptionInDR;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncMetaDataCreator
{
	private static final Logger LOGGER = Logger.getLogger(SyncMetaDataCreator.class.getName());
	
	/**
	 * Returns three DDL fragments: [0] goes between "create" and "Table", [1] follows the closing
	 * parenthesis, and [2] is the key clause for the _temp table's __ROWID. By default the prefix
	 * is empty, the suffix is the min/max option and the key is " PRIMARY KEY ". When
	 * isPostgresEngine is set, tables become foreign tables on cstore_server, optionally with pglz
	 * compression, and the key clause is empty.
	 */
	public static String[] getDBInfo() {		
		String[] arr = { "", getMinMaxIndexOption(), " PRIMARY KEY " };
		if(ChangeDataController.isPostgresEngine) {
			String dbengine = ChangeDataController.isCstoreTableCompressionNeeded ? " SERVER cstore_server OPTIONS(compression 'pglz') " : " SERVER cstore_server ";
			arr = new String[]{ " foreign ", dbengine , "" };
		}
		return arr;
	}

	/**
	 * Text column size per table id. It is null until constructMap runs; getTextColumnDataSize
	 * treats null, or a missing id, as TEXTCOLUMNDEFAULTSIZE.
	 */
	private static HashMap<Long, Integer> tableTextColSizeMap = null;
	/**
	 * Serves two purposes: it is the fallback text size, and it is the width above which
	 * getColStoreDataType turns a VARCHAR into text or resizes it.
	 */
	public static final int TEXTCOLUMNDEFAULTSIZE = 5000;
	
	/**
	 * Example: if constructMap has not run, or table 42 has no row in the map, the result is 5000.
	 */
	public static int getTextColumnDataSize(long tableId) {
		if(tableTextColSizeMap != null && tableTextColSizeMap.containsKey(tableId)) {			
			return tableTextColSizeMap.get(tableId);
		}
		return TEXTCOLUMNDEFAULTSIZE;
	}

	/**
	 * A new empty map is assigned before the query runs, so lookups made during a rebuild, or
	 * after a failed query, fall back to 5000 for any table not yet loaded. Each row must hold a
	 * Long id and an Integer size, or the casts throw ClassCastException.
	 */
	public static synchronized void constructMap() throws Exception {
		tableTextColSizeMap = new HashMap<>();
		String sql = QueryUtil.getSQLString("GetColTableTextColSize");
		List<Object[]> textColDetail = SQLQueryAPI.getAsListOfArray(sql, new RptSlaveAdapter(ChangeDataController.adminCredential));
		if(textColDetail != null) {
			for(int i = 0; i<textColDetail.size(); i++) {
				Object[] temp = textColDetail.get(i);
				Long tableId = (Long)temp[0];
				Integer colSize = (Integer)temp[1];
				tableTextColSizeMap.put(tableId, colSize);
			}
		}
	}

	/**
	 * cdcDetails[0] is a Boolean that says whether CDC creation goes ahead, and cdcDetails[1] is
	 * the Long mod time that the private overload uses. When the flag is false, the method only
	 * logs and returns. Otherwise the work runs on a watchdog thread (not isPostgresBuild and
	 * use.killable.query.for.trigger.creation, default true) or directly on the caller's thread.
	 */
	public static void dropAndCreateTriggersInRowStoreDB(String tableName, Adapter rowStoreUserAdapter,
			long tableId, Adapter adminAdapter, Object[] cdcDetails, String indexQuery, int queryKillTime) throws Exception {
		if(!(boolean)cdcDetails[0]){
			LOGGER.log(Level.INFO,"Cdc Table is not created : ");
			return;
		}
		// A read-only data grid and the coldb.disable.trigger.creation.while.switching property
		// both lead to the same UnsupportedCDCCreationExceptionInDR.
		if (!DataGridInstanceFetchUtil.isReadOnlyDataGrid() && !Boolean.parseBoolean(System.getProperty("coldb.disable.trigger.creation.while.switching", "false"))) {
			if (!ChangeDataController.isPostgresBuild && Boolean.parseBoolean(System.getProperty("use.killable.query.for.trigger.creation", "true"))) {				
				RunImpl rImpl = new RunImpl(tableName, rowStoreUserAdapter, tableId, adminAdapter, cdcDetails, indexQuery);
				executeQueryWithThreadKillOpt(rImpl, queryKillTime);
			} else {
				dropAndCreateTriggersInRowStoreDB(tableName, rowStoreUserAdapter, tableId, adminAdapter, cdcDetails, indexQuery);				
			}
		} else {
			throw new UnsupportedCDCCreationExceptionInDR("CDC creation is not allowed in Read Only Grid Controller (DR)", "Write Operations are not allowed in Read Only Controller");
		}
	}

	
	/**
	 * The worker starts while the caller holds rImpl's monitor, and the monitor is released only
	 * inside wait. The worker's notify in its finally block therefore cannot happen before the
	 * wait begins. The timeout is in seconds: 300 waits 300000 ms, and 0 becomes wait(0), which
	 * waits until notified with no time limit.
	 */
	private static void executeQueryWithThreadKillOpt(RunImpl rImpl, int queryKillTime) throws Exception {
		synchronized (rImpl) {
			Thread t = new Thread(rImpl);
			t.start();
			rImpl.wait(queryKillTime*1000);
		}
		// state 0 means the worker had not finished when the wait ended. The database session
		// named by connectionId is killed, but the worker thread itself is not stopped.
		// rowStoreUserAdapter must be an RptSlaveAdapter for the credential cast to work.
		if (rImpl.state == 0) {
			KillSession(rImpl.connectionId, ((RptSlaveAdapter)rImpl.rowStoreUserAdapter).credForGetConn);
			throw new QueryKilledException("Trigger Recreation Query Killed", "Exceeds the execution time (Timed Out : " + queryKillTime + ")");
		} else if (rImpl.state == 2) {
			if (rImpl.thrownEx instanceof Exception) {
				throw (Exception) rImpl.thrownEx;
			} else if (rImpl.thrownEx instanceof Error) {
				throw (Error)rImpl.thrownEx;
			} else {
				throw new RuntimeException(rImpl.thrownEx);
			}
		}
	}

	/**
	 * Runs the trigger rebuild off the caller's thread and records the outcome in state and
	 * thrownEx for executeQueryWithThreadKillOpt to read after it wakes.
	 */
	private static class RunImpl implements Runnable {
		private volatile int state = 0; // 0-> Execution Timed Out , 1-> Query Executed Successfully, 2-> Exception not Related to threadKill
		/**
		 * Not volatile, but it is written before the volatile write to state. A reader that sees
		 * state == 2 therefore also sees this value.
		 */
		private Throwable thrownEx = null;
		private String tableName = null;
		private long tableId;
		private Adapter rowStoreUserAdapter = null;
		private Adapter adminAdapter = null;
		private Object[] cdcDetails = null;
		private String indexQuery = null;
		/**
		 * Volatile so that the waiting thread can read it after a timeout while this thread is
		 * still running the trigger statements.
		 */
		public volatile String connectionId = null;
		
		RunImpl(String tableName, Adapter rowStoreUserAdapter, long tableId, Adapter adminAdapter, Object[] cdcDetails, String indexQuery) {
			this.tableName = tableName;
			this.rowStoreUserAdapter = rowStoreUserAdapter;
			this.tableId = tableId;
			this.adminAdapter = adminAdapter;
			this.cdcDetails = cdcDetails;
			this.indexQuery = indexQuery;
		}
		
		@Override
		public void run() {
			try {
				// The id is fetched through the same adapter that the trigger statements use, and
				// it is what KillSession receives on timeout. A null first value makes toString
				// throw, which is caught below and reported as state 2.
				String connectionIdQuery = QueryUtil.getSQLString("MySQL_Connection");
				connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, rowStoreUserAdapter).toString();
				dropAndCreateTriggersInRowStoreDB(tableName, rowStoreUserAdapter, tableId, adminAdapter, cdcDetails, indexQuery);
				state = 1;
			} catch (Throwable exp) {
				thrownEx = exp;
				state = 2;
			} finally {
				// Notifying in finally wakes the waiter on both success and failure. If the waiter
				// has already timed out, nobody is waiting and the notify has no effect.
				synchronized (this) {
					this.notify();
				}
			}
		}
	}
	
	/**
	 * Builds the MySQL_Kill query with CONN_ID and runs it on a fresh connection from cred. It
	 * returns 1 on success and 0 on any exception; exceptions are logged, not thrown. The
	 * statement and the connection are closed separately, so a failure closing one still lets the
	 * other close.
	 */
	public static int KillSession(String connectionId, DBServerIpCred cred){
		int res = 0;
		Connection con = null;
		Statement ps = null;
		try{
			String killQuery = QueryUtil.getSQLString("MySQL_Kill", new Object[][]{ 
				{ "CONN_ID", connectionId },		 
			});
			con = cred.getConnection();
			ps = con.createStatement();
			ps.execute(killQuery);
			res =1;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while killing data cache query", ex);
		}finally{
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE, "Exception while closing preparedstatement", ex);
				}
			}
			if(con != null){
				try {
					con.close();
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE, "Exception while closing connection", ex);
				}
			}
		}
		return res;
	}
	
	/**
	 * cdcDetails[1] must be a Long. A value of -1 only drops and recreates the CDC table: no
	 * triggers, no index and no tracking row. Any other value drops the three triggers, recreates
	 * the CDC table and the triggers, optionally adds an index, and records the mod time through
	 * adminAdapter.
	 */
	private static void dropAndCreateTriggersInRowStoreDB(String tableName, Adapter rowStoreUserAdapter,
			long tableId, Adapter adminAdapter, Object[] cdcDetails, String indexQuery) throws Exception {
		long latestCDCModTime = (Long)cdcDetails[1];
		// coldb.trigger.definer.root fills the DEFINER placeholder with a root definer clause;
		// otherwise the placeholder gets an empty string.
		boolean isTriggerWithRootUserDefiner = Boolean.parseBoolean(System.getProperty("coldb.trigger.definer.root", "false"));
		String definerText = "";
		if(isTriggerWithRootUserDefiner) {			
			definerText = " DEFINER='root'@'%' ";	
		}
		Object[][] data = new String[][]{ {"TABLENAME", tableName},{"DEFINER", definerText} };
		// When zdb.use.drop.trigger.if.exists is true, the base drop query names are used.
		// Otherwise the names get the suffix "New", for example "ZDBDropTriggerAftInsNew".
		String suffixString = Boolean.parseBoolean(System.getProperty("zdb.use.drop.trigger.if.exists", "false")) ? "":"New";
		String[] dropTriggerQueryNames = {"ZDBDropTriggerAftIns"+suffixString,"ZDBDropTriggerAftUpdate"+suffixString,"ZDBDropTriggerAftDelete"+suffixString}; 
		String[] qnames = { "ZDBDropCDCTable","ZDBCreateCDCTable","ZDBTriggerAftIns","ZDBTriggerAftUpdate","ZDBTriggerAftDelete"}; 
		if(latestCDCModTime == -1){
			log("cyclic case handling (CDC_Creation)");
			String sqlQueryString =  QueryUtil.getSQLString(qnames[0],data,true);
			SQLQueryAPI.executeUpdate(sqlQueryString, rowStoreUserAdapter);
			sqlQueryString =  QueryUtil.getSQLString(qnames[1],data,true);
			SQLQueryAPI.executeUpdate(sqlQueryString, rowStoreUserAdapter);
			return;
		}
		// Only SQLException is swallowed, so a trigger that does not exist does not stop the
		// rebuild. Any other exception type propagates.
		for(String qname:dropTriggerQueryNames) {
			log("Executing "+qname);
			String sqlQueryString =  QueryUtil.getSQLString(qname,data,true);
			try {				
				SQLQueryAPI.executeUpdate(sqlQueryString, rowStoreUserAdapter);
			} catch(SQLException e) {
				// failures while dropping triggers are ignored
			}
		}
		// Runs in array order: drop the CDC table, create it, then create the insert, update and
		// delete triggers. The first failure stops the sequence, so the later triggers are not
		// created.
		for(String qname:qnames) {
			log("Executing "+qname);
			String sqlQueryString =  QueryUtil.getSQLString(qname,data,true);
			SQLQueryAPI.executeUpdate(sqlQueryString, rowStoreUserAdapter);
		}
		log("Cdc Table is created : ");
		// A null or empty indexQuery skips index creation.
		if (indexQuery != null && !indexQuery.isEmpty()) {
			SQLQueryAPI.executeUpdate(indexQuery, rowStoreUserAdapter);
			log("index created on cdc table :: " + indexQuery);
		}
		// The tracking row is written last and through adminAdapter, so it is recorded only after
		// every row-store step above has succeeded.
		String cdcInsertStr = QueryUtil.getSQLString("InsertIntoCDCTracking",new Object[][]{ {"TABLEID", tableId},{  "MODTIME", latestCDCModTime}},true);
		SQLQueryAPI.executeUpdate(cdcInsertStr, adminAdapter);
	}

	/**
	 * Returns a type with a leading space, for use after a column name. colSize is the display
	 * size plus extraVarColSize, and precision is capped at 38. For example, VARCHAR with display
	 * size 255 and extra size 10 gives " varchar(265)", and DECIMAL(65,4) gives " DECIMAL(38,4)"
	 * on non-Postgres engines. A type that is not handled throws, which aborts the whole DDL
	 * build.
	 */
	private static String getColStoreDataType(int colPos, ResultSetMetaData resultMeta, int textColumnSize, int extraVarColSize, boolean useNumericOverDouble, boolean useCitext) throws Exception {
		// From here on, citext can apply only when isPostgresEngine is set.
		useCitext = ChangeDataController.isPostgresEngine && useCitext;		
		int dataType = resultMeta.getColumnType(colPos);
		int colSize = resultMeta.getColumnDisplaySize(colPos) + extraVarColSize;
		int precision = resultMeta.getPrecision(colPos);
		int scale = resultMeta.getScale(colPos);
		precision = Math.min(precision, 38);
		String colStoreDataType;
		switch (dataType) {
			// Long and unknown-object types become varchar of the per-table text size when
			// isVectorwiseEngine is set, and text or citext otherwise.
			case Types.LONGNVARCHAR:
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR:
			case Types.OTHER:
				if (ChangeDataController.isVectorwiseEngine) {
					colStoreDataType = " varchar(" + textColumnSize +")";
				} else {
					colStoreDataType = useCitext ? " citext" : " text";
				}
				break;
			case Types.NCHAR:
			case Types.BINARY:
			case Types.CHAR:
				colStoreDataType = " char(" + colSize + ")";
				if(useCitext && ChangeDataController.isPostgresEngine){
					colStoreDataType = " citext";
				}
				break;
			case Types.NVARCHAR:
			case Types.VARBINARY:
			case Types.VARCHAR:
				// The threshold is the constant 5000, not the per-table textColumnSize. On
				// Postgres, a VARCHAR wider than 5000 becomes text or citext whatever size was
				// configured.
				if(ChangeDataController.isPostgresEngine && colSize > TEXTCOLUMNDEFAULTSIZE) {
					// on Postgres, columns wider than the default size are stored as text
					colStoreDataType = useCitext ? " citext" : " text";
					break;
				}
				// On other engines, a width over 5000 is replaced by textColumnSize, which can be
				// smaller or larger. For example, width 8000 with a table size of 3000 gives "
				// varchar(3000)".
				if (colSize > TEXTCOLUMNDEFAULTSIZE) {
					colSize = textColumnSize;
				}
				colStoreDataType = useCitext ? " citext" : " varchar(" + colSize + ")";
				break;
			// BIT becomes BOOLEAN only when both Postgres flags are set. Otherwise non-Vectorwise
			// engines get SMALLINT. Vectorwise gets TINYINT, or BOOLEAN when isPostgresBuild is
			// set.
			case Types.BIT:
			case Types.TINYINT:
				if ((dataType == Types.BIT) && ChangeDataController.isPostgresEngine && ChangeDataController.isPostgresBuild) {
					colStoreDataType = " BOOLEAN";			
				} else if(!ChangeDataController.isVectorwiseEngine) {
					colStoreDataType = " SMALLINT";			
				} else {
					colStoreDataType = " TINYINT";
					
					if (ChangeDataController.isPostgresBuild) {
						colStoreDataType = " BOOLEAN";					
					}
				} 
				break;
			case Types.BIGINT:
				colStoreDataType = " bigint";
				break;
			// Vectorwise stores NUMERIC as FLOAT8. Elsewhere precision and scale are kept, unless
			// the precision is 0 or the data cache engine is asked to use numeric over double;
			// then an unbounded NUMERIC is used.
			case Types.NUMERIC:
				if (ChangeDataController.isVectorwiseEngine) {
					colStoreDataType = " FLOAT8 ";
				} else if ((precision != 0) && (!ChangeDataController.isDataCacheEngine || !useNumericOverDouble)) {
					colStoreDataType = " NUMERIC(" + precision + "," + scale + ")"; 
				} else {
					colStoreDataType = " NUMERIC ";	
				}
				break;
			// Postgres writes NUMERIC(p,s), or an unbounded NUMERIC for the data cache engine with
			// useNumericOverDouble. Other engines write DECIMAL(p,s) with the capped precision.
			case Types.DECIMAL:
				if(ChangeDataController.isPostgresEngine){
					if(ChangeDataController.isDataCacheEngine && useNumericOverDouble) {
						colStoreDataType = " NUMERIC ";
					} else {
						colStoreDataType = " NUMERIC(" + precision + "," + scale + ")"; 
					}
				} else {
					colStoreDataType = " DECIMAL(" + precision + "," + scale + ")"; 
				}
				break;
			case Types.INTEGER:
				colStoreDataType = " int";
				break;
			case Types.SMALLINT:
				colStoreDataType = " SMALLINT";
				break;
			case Types.REAL:
			case Types.DOUBLE:
				if(ChangeDataController.isPostgresEngine && useNumericOverDouble) {
					colStoreDataType = " NUMERIC ";
				} else {
					colStoreDataType = " FLOAT8";
				}
				break;
			// DATE and TIMESTAMP both map to TIMESTAMP, so a date-only column gains a time part in
			// the column store.
			case Types.DATE:
			case Types.TIMESTAMP:
				colStoreDataType = " TIMESTAMP";
                break;
			case Types.TIMESTAMP_WITH_TIMEZONE:
				colStoreDataType = " TIMESTAMP WITH TIME ZONE";
				break;
			// TIME values are stored as varchar of the display size plus the extra size, not as a
			// time type.
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
				colStoreDataType = " varchar(" + colSize + ")";
				break;
			default:
				log("Data Type not handled:" + dataType);
				throw new Exception("This data Type is not handled in VW" + dataType);
		}
		return colStoreDataType;
	}

	/**
	 * Appends "name type", an optional PRIMARY KEY, an optional encryption marker and a separator
	 * to commTableStr. It returns the same set it was given, with this column's name added. The
	 * PII lookup upper-cases the column name, so only upper-case entries in piiColList can match.
	 */
	private static HashSet handleDataTypes(int colPos, int colCount, ResultSetMetaData resultMeta
		, StringBuilder commTableStr, int textColumnSize, HashSet colNames, int extraVarColSize, ArrayList piiColList, boolean useNumericOverDouble, boolean useCitext) throws Exception {
		String colName = resultMeta.getColumnName(colPos);
		colNames.add(colName);

		boolean isPiiCol = piiColList != null && piiColList.contains(colName.toUpperCase());
		commTableStr.append(colName).append(" ").append(getColStoreDataType(colPos, resultMeta, textColumnSize, extraVarColSize, useNumericOverDouble, useCitext));
		// __ZDBID is matched case-insensitively and gets an inline key only when
		// isVectorwiseEngine is set. The _temp and sync-temp callers later strip every "PRIMARY
		// KEY" text from their copies.
		if(ChangeDataController.isVectorwiseEngine && colName.equalsIgnoreCase("__ZDBID")) {
			// PK is declared inline with the column definition
			commTableStr.append(" PRIMARY KEY");  
		}
		tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);

		return colNames;
	}

	/**
	 * Builds a select list that casts REAL, DOUBLE, NUMERIC and DECIMAL columns to DECIMAL and
	 * aliases them back to their own names. With the default "38,6", a non-last DOUBLE column AMT
	 * becomes "CAST(AMT AS DECIMAL(38,6)) AS AMT,". The property value is inserted verbatim.
	 */
	private static void handleColumnNamesForDecimalConversion(int colPos, int colCount, ResultSetMetaData resultMeta, StringBuilder colNames) throws Exception {
		int dataType = resultMeta.getColumnType(colPos);
		String colName = resultMeta.getColumnName(colPos);
		String separatorChar = (colPos == colCount) ? "" : ",";
		String precisionScale = System.getProperty("coldb.dc.query.decimal.conversion.precision.scales", "38,6");		
		switch (dataType) {
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				colNames.append("CAST(").append(colName).append(" AS DECIMAL(").append(precisionScale).append(")) AS ").append(colName).append(separatorChar);
				break;
			default:
				colNames.append(colName).append(separatorChar);
				break;
			}
	}

	/**
	 * The encryption marker goes before the separator so that it belongs to this column. With 3
	 * columns, " , " follows columns 1 and 2 and " )" follows column 3, which closes the list the
	 * caller opened.
	 */
	private static void tabCreateUtil(StringBuilder commTableStr, int colCount, int curCol, boolean isPiiCol) {
		if(isPiiCol) {			
			commTableStr.append(getColumnEncryptMode());
		}
		if (curCol == colCount) {
			commTableStr.append(" )");
		} else {
			commTableStr.append(" , ");
		}
	}

	/**
	 * Returns " ENCRYPT NOSALT " only when isVectorwiseEngine and encryptionAtRestEnabled are both
	 * set, and an empty string otherwise.
	 */
	public static String getColumnEncryptMode() {
		String columnEncrypt = "";
		if (ChangeDataController.isVectorwiseEngine && ChangeDataController.encryptionAtRestEnabled) {
			columnEncrypt = " ENCRYPT NOSALT ";
		}
		return columnEncrypt;
	}

	public static String getPassphrase() {
		return "PASSPHRASE_PLACEHOLDER";
	}
	
	/**
	 * Uses the same two flags as getColumnEncryptMode. The caller appends this only to the main
	 * table, and only when PII columns exist.
	 */
	public static String getEncryptionAlgorithmAndPassphrase() {
		String encryptionAlgAndPassphrase = "";
		if (ChangeDataController.isVectorwiseEngine && ChangeDataController.encryptionAtRestEnabled) {
			encryptionAlgAndPassphrase = " WITH ENCRYPTION=AES128, PASSPHRASE='" + getPassphrase() + "'";
		}
		return encryptionAlgAndPassphrase;
	}

	/**
	 * Returns null when encryption at rest is off, and otherwise the first column of every row of
	 * the PiiColList query. Callers treat null and an empty list the same way.
	 */
	public static ArrayList getPIIColumnList(long tableId, Adapter adapter) throws Exception {
		if (ChangeDataController.encryptionAtRestEnabled) {
			String sql = QueryUtil.getSQLString("PiiColList", new Object[][] { { "TABLEID", tableId } });			
			return (ArrayList)SQLQueryAPI.getAsList(sql, 1, adapter);
		}
		return null;
	}

	public static void clearVWTables(String tableName, Adapter colStoreAdapter) throws Exception {
		// coldb.drop.table.use.trx chooses whether the drops run in a new transaction: 0 (the
		// default) always, 1 only on Vectorwise, 2 only on other engines, and any other number
		// never. For example, 1 on Postgres gives value 2, which does not match, so dropTables
		// runs directly. A non-numeric value throws NumberFormatException.
		int value = ChangeDataController.isVectorwiseEngine ? 1 : 2;		
		int propValue = Integer.parseInt(System.getProperty("coldb.drop.table.use.trx", "0"));
		if(propValue == 0 || propValue == value) {
			ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
				@Override	
				public Object execute(Object callBackData) throws Exception {
					dropTables(tableName, new ColStoreTransAdapter(((RptSlaveAdapter) colStoreAdapter).credForGetConn, TransactionOption.EXISTING_OR_CREATE_TXN));
					return true;
				}
			}, null);
		} else {
			dropTables(tableName, colStoreAdapter);			
		}
	}

	/**
	 * Drops seven tables, main first, with the query chosen for the engine. The first failure
	 * stops the loop and leaves the remaining tables in place.
	 */
	public static void dropTables(String tableName, Adapter colStoreAdapter) throws Exception {
		String queryName = ChangeDataController.isPostgresEngine ? "DropForeignTable" : "DropTable";
		String[] tableNamesArray = { tableName, tableName + "_insert", tableName + "_delete", tableName + "_delete_alone", tableName + "_temp", tableName + "_temp_insert", tableName + "_insert_delete"};
		for(String TableName:tableNamesArray){
			SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][] { { "TABLENAME", TableName } }), colStoreAdapter);
		}
	}
	
	public static void createTriggersAndSyncStagingTables(String tableName, Adapter rowStoreUserAdapter,
			Adapter colStoreAdapter, long tableId, Adapter adminAdapter, Object[] cdcDetails, int extraVarcharSize, boolean isTruncateAdded, String indexQuery, boolean isANSICheck, boolean useNumericOverDouble, boolean isColumnAdded, boolean useCitext)
			throws Exception {
		// The kill timeout comes from the integer property db.cluster.max.query.exec.time, in
		// seconds, defaulting to 300. The trigger rebuild always runs first.
		dropAndCreateTriggersInRowStoreDB(tableName, rowStoreUserAdapter, tableId, adminAdapter, cdcDetails, indexQuery, Integer.getInteger("db.cluster.max.query.exec.time", 300));	
		// An added column switches to ALTER-based handling. A truncate with no added column leaves
		// the column-store tables untouched. Any other case drops and rebuilds them all.
		if(isColumnAdded) {
			handleColumnAdditionForFlatTable(tableName, rowStoreUserAdapter, colStoreAdapter, useNumericOverDouble, tableId, extraVarcharSize);
		} else if (!isTruncateAdded) {
			dropAndCreateSyncTableAndStagingTablesInColStoreDB(tableName, rowStoreUserAdapter, colStoreAdapter,
					tableId, adminAdapter, cdcDetails, extraVarcharSize, isANSICheck, useNumericOverDouble, useCitext);			
		}
	}

	/**
	 * Drops every column-store table, then reads the row-store metadata. It builds the column list
	 * once and reuses it for the main, _temp and _insert tables. The two delete tables hold only a
	 * __ZDBID column.
	 */
	private static void dropAndCreateSyncTableAndStagingTablesInColStoreDB(String tableName,
			Adapter rowStoreUserAdapter, Adapter colStoreAdapter, long tableId, Adapter adminAdapter,
			Object[] cdcDetails, int extraVarcharSize, boolean isANSICheck, boolean useNumericOverDouble, boolean useCitext) throws Exception {
		clearVWTables(tableName, colStoreAdapter);
		HashSet<String> colNames = new HashSet<String>();
		ResultSetMetaData resultMeta = null;
		int colCount = 0;
		// Only the metadata of this query is used; "limit 1" keeps the fetch small.
		String dummyQuery = "select * from " + tableName + " limit 1";
		resultMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(dummyQuery, new MetaDataResultSetHandler(), null, rowStoreUserAdapter);
		ArrayList piiColList = getPIIColumnList(tableId, rowStoreUserAdapter);
		boolean hasPIIColumns = piiColList != null && piiColList.size() > 0;
		colCount = resultMeta.getColumnCount();
		String[] dbInfoArray = getDBInfo();
		String foreign = dbInfoArray[0], dbengine = dbInfoArray[1], primaryKey = dbInfoArray[2];
		StringBuilder createTableStr = new StringBuilder("create "+foreign+"Table "+tableName+" (");
		StringBuilder tempTableStr = new StringBuilder("create "+foreign+"Table "+tableName+"_temp ( __ROWID BIGINT NOT NULL "+primaryKey+", ");
		StringBuilder insTableStr = new StringBuilder("create "+foreign+"Table "+tableName+"_insert (");
		StringBuilder commTableStr = new StringBuilder();
		StringBuilder delTableStr = new StringBuilder("create "+foreign+"Table "+tableName+"_delete (__ZDBID BIGINT NOT NULL)"+dbengine);
		StringBuilder delTableAloneStr = new StringBuilder("create "+foreign+"Table "+tableName+"_delete_alone (__ZDBID BIGINT NOT NULL)"+dbengine);
		int textColumnSize = getTextColumnDataSize(tableId);
		// Columns are 1-based in ResultSetMetaData, and the last index closes the parenthesis in
		// tabCreateUtil.
		for (int i = 1; i <= colCount; i++) {
			colNames = handleDataTypes(i, colCount, resultMeta, commTableStr, textColumnSize, colNames, extraVarcharSize, piiColList, useNumericOverDouble, useCitext);
		}
		log(commTableStr);
		String commTableString = commTableStr.toString();
		createTableStr.append(commTableString);
		// The encryption markers are removed from the copy used for the _temp and _insert tables,
		// so only the main table declares encrypted columns. The non-empty marker contains no
		// regex metacharacters, so replaceAll removes it literally.
		commTableString = commTableString.replaceAll(getColumnEncryptMode(), "");
		// The inline __ZDBID key is removed for _temp, whose key is the __ROWID column declared in
		// its prefix.
		tempTableStr.append(commTableString.replaceAll("PRIMARY KEY", ""));
		insTableStr.append(commTableString);
		// The partition clause must come after the column list and before the encryption clause
		// and the engine suffix.
		setPartitioningInfo(createTableStr, tableName, colNames);
		if(hasPIIColumns) {			
			createTableStr.append(getEncryptionAlgorithmAndPassphrase());
		}
		// On Vectorwise the main table drops "NOMINMAX," from the suffix, turning " WITH NOMINMAX,
		// NOMINMAX_SAMPLES " into " WITH  NOMINMAX_SAMPLES ". The staging tables keep both
		// options.
		createTableStr.append(ChangeDataController.isVectorwiseEngine? dbengine.replaceAll("NOMINMAX,", "") :dbengine);
		tempTableStr.append(dbengine);
		insTableStr.append(dbengine);
		createAllTables(isANSICheck, tableId, tableName, createTableStr.toString(), tempTableStr.toString(), insTableStr.toString(), delTableStr.toString(), delTableAloneStr.toString(), colStoreAdapter);
	}

	public static void createAllTables(boolean isANSICheck, long tableId, String tableName, String createTableQuery, String tempTableQuery, String insertTableQuery, String deleteTableQuery, String deleteTableAloneQuery, Adapter colStoreAdapter) throws Exception {
		// Uses the same 0/1/2 transaction scheme as clearVWTables, read from
		// coldb.create.table.use.trx.
		int value = ChangeDataController.isVectorwiseEngine ? 1 : 2;		
		int propValue = Integer.parseInt(System.getProperty("coldb.create.table.use.trx", "0"));
		if(propValue == 0 || propValue == value) {
			ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
				@Override	
				public Object execute(Object callBackData) throws Exception {
					createTables(isANSICheck, tableId, tableName, createTableQuery, tempTableQuery, insertTableQuery, deleteTableQuery, deleteTableAloneQuery, new ColStoreTransAdapter(((RptSlaveAdapter) colStoreAdapter).credForGetConn, TransactionOption.EXISTING_OR_CREATE_TXN));
					return true;
				}
			}, null);
		} else {
			createTables(isANSICheck, tableId, tableName, createTableQuery, tempTableQuery, insertTableQuery, deleteTableQuery, deleteTableAloneQuery, colStoreAdapter);			
		}
	}

	/**
	 * isANSICheck creates only the main table. Vectorwise routes each statement through
	 * ChangeDataApplier.createTable with the table id as a string; other engines run plain
	 * updates. The first failure stops the remaining creations.
	 */
	public static void createTables(boolean isANSICheck, long tableId, String tableName, String createTableQuery, String tempTableQuery, String insertTableQuery, String deleteTableQuery, String deleteTableAloneQuery, Adapter colStoreAdapter) throws Exception {
		if (ChangeDataController.isVectorwiseEngine) {
			ChangeDataApplier.createTable(String.valueOf(tableId), createTableQuery, colStoreAdapter);
			if(!isANSICheck){
				ChangeDataApplier.createTable(String.valueOf(tableId), tempTableQuery, colStoreAdapter);
				ChangeDataApplier.createTable(String.valueOf(tableId), insertTableQuery, colStoreAdapter);
				ChangeDataApplier.createTable(String.valueOf(tableId), deleteTableQuery, colStoreAdapter);
				ChangeDataApplier.createTable(String.valueOf(tableId), deleteTableAloneQuery, colStoreAdapter);
			}
		} else {
			SQLQueryAPI.executeUpdate(createTableQuery, colStoreAdapter);
			if(!isANSICheck){
			SQLQueryAPI.executeUpdate(tempTableQuery, colStoreAdapter);
			SQLQueryAPI.executeUpdate(insertTableQuery, colStoreAdapter);
			SQLQueryAPI.executeUpdate(deleteTableQuery, colStoreAdapter);
			SQLQueryAPI.executeUpdate(deleteTableAloneQuery, colStoreAdapter);
			}
		}
		LOGGER.log(Level.INFO, "All four table created [{0},_temp,_insert,_delete,_delete_alone]", tableName);
	}

	/**
	 * Appends a HASH partition clause only when all of these hold: isVectorwiseEngine is set, the
	 * table is in both configuration maps, its node id is -1 or this node, and every configured
	 * column appears in colNames. The split on "," does not trim, and matching is exact and
	 * case-sensitive. For example, "ID,REGION" with 8 partitions gives " with PARTITION = (HASH on
	 * ID,REGION 8 partitions) ". zdb.partition.number must be set and numeric, or parseLong
	 * throws.
	 */
	public static void setPartitioningInfo(StringBuilder createTableStr , String tableName , HashSet<String> colNames) {
		
		if (ChangeDataController.isVectorwiseEngine && SyncConfigurationUtil.partitioningTableNodeIdMap.containsKey(tableName) && SyncConfigurationUtil.partitioningTableConfigurationMap.containsKey(tableName)) {
			if (SyncConfigurationUtil.partitioningTableNodeIdMap.get(tableName) == -1L || SyncConfigurationUtil.partitioningTableNodeIdMap.get(tableName) == ChangeDataController.nodeID) {
				String cols[] = SyncConfigurationUtil.partitioningTableConfigurationMap.get(tableName).split(",");
				Set<String> colSet = new HashSet<String>(Arrays.asList(cols));
				boolean isPartition = true;
				for (String s: colSet) {
					if (!colNames.contains(s)) {
						isPartition = false;				
						break;
					}
				}
				if (isPartition) {
					long noOfPartitions = Long.parseLong(System.getProperty("zdb.partition.number"));	
					createTableStr.append(" with PARTITION = (HASH on "+SyncConfigurationUtil.partitioningTableConfigurationMap.get(tableName)+" "+ noOfPartitions +" partitions) ");
				}
			}
		}
	}
	
	/**
	 * Same as the overload below, with no PII columns.
	 */
	public static String createColStoreDBSyncTempTable(String tableName, String queryString, Adapter colStoreAdapter, ResultSetMetaData resultMeta, boolean useCitext) throws Exception {
		return createColStoreDBSyncTempTable(tableName, queryString, colStoreAdapter, resultMeta, null, useCitext);
	}
	
	/**
	 * Derives the table id from the name. "T_123_TEMP" becomes "123_TEMP" after removing "T_",
	 * then "123", and gains a leading __ROWID column. "T_123_TEMP_INSERT" becomes "123" with no
	 * extra column. What remains must parse as a long. Types use extra size 0 and no
	 * numeric-over-double, and every PRIMARY KEY text is stripped.
	 */
	public static String createColStoreDBSyncTempTable(String tableName, String queryString, Adapter colStoreAdapter, ResultSetMetaData resultMeta, ArrayList piiColList, boolean useCitext) throws Exception {
		int colCount = 0;
		HashSet<String> colNames = new HashSet<String>();
		PreparedStatement ps = null;
		String createTableString= null;
		try {
			// The metadata is read from a prepared statement only when the caller passed none, so
			// the statement is closed only in that case.
			if(resultMeta == null) {			
				ps = colStoreAdapter.getConnection().prepareStatement(queryString);
				resultMeta = ps.getMetaData();
			}
			colCount = resultMeta.getColumnCount();
			String[] dbInfoArray = getDBInfo();
			String foreign = dbInfoArray[0], dbengine = dbInfoArray[1];
        	String column = "", tableId = tableName.toUpperCase().replaceAll("T_",""); 
			if(tableName.toUpperCase().contains("_TEMP_INSERT")) {	
			    tableId = tableId.toUpperCase().replaceAll("_TEMP_INSERT",""); 
			} else if (tableName.toUpperCase().contains("_TEMP")) {
			    tableId = tableId.toUpperCase().replaceAll("_TEMP",""); 
				column = "__ROWID BIGINT NOT NULL,";
			}
			int textColumnSize = getTextColumnDataSize(Long.parseLong(tableId));
			StringBuilder commTableStr = new StringBuilder();
			StringBuilder createTableStr = new StringBuilder("create "+foreign+"Table "+tableName+" ("+column);
			for (int i = 1; i <= colCount; i++) {
				colNames = handleDataTypes(i, colCount, resultMeta, commTableStr, textColumnSize, colNames, 0, piiColList, false, useCitext);
			}
			createTableStr.append(commTableStr);
			createTableStr.append(dbengine);
			createTableString = createTableStr.toString().replaceAll("PRIMARY KEY", "") ;
			log(createTableString);
		} finally {
			if(ps != null) {
				ps.close();
			}
		}		
		return createTableString;
	}

	/**
	 * Returns {create DDL, select list}, where the select list comes from
	 * handleColumnNamesForDecimalConversion. It uses the default text size, no PII columns and no
	 * extra width. isPrepareStmtAllowed chooses prepared-statement metadata over running the query
	 * through SQLQueryAPI.
	 */
	public static String[] getColStoreCacheCreateTableStr(String tableName, String queryString, Adapter dataAdapter, boolean isPrepareStmtAllowed, boolean useNumericOverDouble, boolean useCitext) throws Exception {
		long millis = System.currentTimeMillis();
		ResultSetMetaData resultMeta = null;
		int colCount = 0;
		HashSet<String> colNames = new HashSet<String>();
		PreparedStatement ps = null;
		String createTableString= null, columnNames = null;
		try {
			if(isPrepareStmtAllowed) {			
				ps = dataAdapter.getConnection().prepareStatement(queryString);
				resultMeta = ps.getMetaData();
			} else {
				resultMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(queryString, new MetaDataResultSetHandler(), null, dataAdapter);
			}			
			colCount = resultMeta.getColumnCount();
			String[] dbInfoArray = getDBInfo();
			String foreign = dbInfoArray[0], dbengine = dbInfoArray[1];
			String column = "";
			StringBuilder commTableStr = new StringBuilder();
			StringBuilder colNamesStr = new StringBuilder();
			// column is always empty here, so the table has no leading __ROWID.
			StringBuilder createTableStr = new StringBuilder("create "+foreign+"Table "+tableName+" ("+column);
			for (int i = 1; i <= colCount; i++) {
				colNames = handleDataTypes(i, colCount, resultMeta, commTableStr, TEXTCOLUMNDEFAULTSIZE, colNames, 0, null, useNumericOverDouble, useCitext);
				handleColumnNamesForDecimalConversion(i, colCount, resultMeta, colNamesStr);
			}
			columnNames = colNamesStr.toString();
			createTableStr.append(commTableStr);
			createTableStr.append(dbengine);
			createTableString = createTableStr.toString().replaceAll("PRIMARY KEY", "") ;
			millis = System.currentTimeMillis() - millis;
			LOGGER.log(Level.INFO, "getColStoreCacheTable :: {0} :: Time Taken is {1}", new Object[]{createTableString, millis});
		} finally {
			if(ps != null) {
				ps.close();
			}
		}	
		return new String[]{createTableString, columnNames};
	}
	
	/**
	 * Uses a new adapter on colDBServerIpCred. On Vectorwise the table id passed to createTable is
	 * the lower-cased name with "t_" removed, so "T_55" becomes "55".
	 */
	public static void createColStoreCacheTable(String tableName, String createTableString) throws Exception {
		long millis = System.currentTimeMillis();
		Adapter colStoreAdapter = new RptSlaveAdapter(ChangeDataController.colDBServerIpCred);
		if (ChangeDataController.isVectorwiseEngine) {
			ChangeDataApplier.createTable((tableName.toLowerCase()).replaceAll("t_",""), createTableString, colStoreAdapter);
		} else {
			SQLQueryAPI.executeUpdate(createTableString, colStoreAdapter);
		}
		millis = System.currentTimeMillis() - millis;
		LOGGER.log(Level.INFO, "createColStoreCacheTable query :: {0} :: Time Taken is {1}", new Object[]{createTableString, millis});
	}
	
	/**
	 * On Vectorwise, the data cache engine reads coldb.create.cachetable.minmax.index.disable
	 * (default true) and other engines read coldb.create.table.minmax.index.disable (default
	 * false). When the chosen property is true, " WITH NOMINMAX, NOMINMAX_SAMPLES " is returned.
	 * By default only data-cache tables get the clause, and non-Vectorwise engines always get an
	 * empty string.
	 */
	public static String getMinMaxIndexOption() {
		String minMaxOption = " WITH NOMINMAX, NOMINMAX_SAMPLES ";
		if(ChangeDataController.isVectorwiseEngine) {			
			if(ChangeDataController.isDataCacheEngine) {
				if(Boolean.valueOf(System.getProperty("coldb.create.cachetable.minmax.index.disable", "true"))) {			
					return minMaxOption;
				}
			} else if(Boolean.valueOf(System.getProperty("coldb.create.table.minmax.index.disable", "false"))) {			
				return minMaxOption;
			}
		}
		return "";
	}
	
	/**
	 * Joins the result column names with commas, then trims the trailing comma. With zero columns,
	 * substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	public static String getColumnNames(String query, Adapter colStoreAdapter) throws Exception {
		ResultSetMetaData resultMeta = null;
		int colCount = 0;
		resultMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(query, new MetaDataResultSetHandler(), null, colStoreAdapter);
		colCount = resultMeta.getColumnCount();
		String columnNames = "";
		for(int i=1; i<= colCount; i++){
			columnNames = columnNames + resultMeta.getColumnName(i) +",";
		}
		columnNames = columnNames.substring(0, columnNames.length()-1);
		return columnNames;
	}	

	/**
	 * Compares the row-store metadata with the column-store metadata to find the new columns. On
	 * Vectorwise it first runs ZDBCombineForTableAlone in a transaction. It then adds the new
	 * columns to the main, _insert and _temp tables. The delete tables hold only __ZDBID and are
	 * not altered. Any failure is logged and rethrown.
	 */
	private static void handleColumnAdditionForFlatTable(String tableName, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, boolean useNumericOverDouble, long tableId, int extraVarcharSize) throws Exception {
		boolean useCitext = ChangeDataController.isCitextEnabled(tableId, rowStoreUserAdapter);
		String sql = "select * from " + tableName + " limit 1 ";
		int colSize = getTextColumnDataSize(tableId);;
		try {
			String[] tableNamesArray = { tableName, tableName + "_insert", tableName + "_temp"};
			String queryName = ChangeDataController.isVectorwiseEngine ? "DummySelectWithLimit_VW" : "DummySelectWithLimit";
			String conv_sql = QueryUtil.getSQLString(queryName, new Object[][] { { "TABLENAME", tableName } });
			ResultSetMetaData rowStoreMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(sql, new MetaDataResultSetHandler(), null, rowStoreUserAdapter);
			ResultSetMetaData colStoreMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(conv_sql, new MetaDataResultSetHandler(), null, colStoreAdapter);
			Map<String, Integer> newlyAddedColumns = getNewlyAddedColumns(rowStoreMeta, colStoreMeta, colSize, extraVarcharSize, useNumericOverDouble, useCitext);
			if (ChangeDataController.isVectorwiseEngine) {
				final String pushExistingChanges = QueryUtil.getSQLString("ZDBCombineForTableAlone", new Object[][] { { "TABLENAME", tableName } });
				ColStoreTransHandler.INST.invokeInTransaction(callBackData -> {
					SQLQueryAPI.executeUpdate(pushExistingChanges, new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN));
					return true;
				}, null);
			}
			// Insertion order is the row-store column order, so all three tables receive the new
			// columns in the same sequence.
			LinkedHashMap<String, String> newColumnsVsDataType = new LinkedHashMap<>();
			for (Map.Entry<String, Integer> entry : newlyAddedColumns.entrySet()) {
				String colName = rowStoreMeta.getColumnName(entry.getValue());
				String columnDataType = getColStoreDataType(entry.getValue(), rowStoreMeta, colSize, extraVarcharSize, useNumericOverDouble, useCitext);
				newColumnsVsDataType.put(colName, columnDataType);
			}				
			// Each table is altered in its own new transaction, so a failure on a later table
			// leaves the earlier tables already altered.
			for(final String table_name: tableNamesArray){
				ColStoreTransHandler.INST.invokeInNewTransaction(callBackData -> {
					addNewColumns(newColumnsVsDataType, new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN), table_name);
					return true;
				}, null);
			}
			LOGGER.log(Level.INFO, "Add column via Alter Table is completed successfully for table {0}", tableName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while doing Add column via Alter Table :", e);
			throw e;
		}
	}
	
	/**
	 * Columns are added one per transaction, in row-store order. A failed column is logged and
	 * its error is thrown, so the remaining columns are not tried.
	 */
	private static void addNewColumns(Map<String, String> newColumnsVsDataType, Adapter colStoreAdapter, String tableName) {
		String columnWithDataType = "";
		for (Map.Entry<String, String> entry : newColumnsVsDataType.entrySet()) {
			columnWithDataType = entry.getKey() + " " + entry.getValue();
			try { 		
				// COLUMN_WITH_DATATYPE receives the name and type joined by a space. Because the
				// type already starts with a space, "REGION" with " varchar(50)" becomes "REGION
				// varchar(50)".
				String queryName = ChangeDataController.isVectorwiseEngine ? "ADDCOLUMN" : "ADDCOLUMN_pgsql";
				String sql = QueryUtil.getSQLString(queryName, new Object[][] { { "TABLENAME", tableName }, { "COLUMN_WITH_DATATYPE", columnWithDataType } });
				LOGGER.log(Level.INFO, "Altering table:{0} :: Query:{1}", new Object[] { tableName, sql });
				ColStoreTransHandler.INST.invokeInTransaction(callBackData -> {
					SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
					return true;
				}, null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while altering table", e);
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Maps each lower-cased row-store name to its 1-based position. Each column-store column must
	 * be in that map, at the same position and with the same mapped type, and is then removed;
	 * what is left are the new columns, in order. For example, row store (id, name, region) and
	 * column store (id, name) give {region=3}. Column-store names are looked up as returned, so
	 * they must already be lower-case to match.
	 */
	private static Map<String, Integer> getNewlyAddedColumns(ResultSetMetaData rowStoreMeta, ResultSetMetaData colStoreMeta, int textColumnSize, int extraVarColSize, boolean useNumericOverDouble, boolean useCitext) throws Exception {
		LinkedHashMap<String, Integer> newColumnMap = new LinkedHashMap<String, Integer>();
		String tableName = rowStoreMeta.getTableName(1);
		try {
			// Fewer row-store columns than column-store columns means a column was dropped, which
			// this path rejects before any comparison.
			if (rowStoreMeta.getColumnCount() < colStoreMeta.getColumnCount()) {
				LOGGER.log(Level.SEVERE, "No of columns in both rowstore and colstore differs. Hence, not syncing the table {0} now.", tableName);
				throw new ColumnDataTypeMismatchException("ColumnSizeMismatch", "No of Columns in both colstore and rowstore differs");
			}
			for (int i = 1; i <= rowStoreMeta.getColumnCount(); i++) {
				newColumnMap.put(rowStoreMeta.getColumnName(i).toLowerCase(), i);
			}
			for (int j = 1; j <= colStoreMeta.getColumnCount(); j++) {
				String columnName = (colStoreMeta.getColumnName(j));
				if (newColumnMap.get(columnName) == null) {
					throw new ColumnDataTypeMismatchException("InvalidColumn", "Column present in colstore is not present in row store");
				} else if (j != newColumnMap.get(columnName)) {
					throw new ColumnDataTypeMismatchException("ColumnIndexMismatch", "Column indexes mismatched while comparing old and new table structures");
				} else {
					// The old type is computed with extra size 0 and no numeric-over-double, and
					// the new type with the real settings. For example, a stored varchar(265)
					// matches row-store VARCHAR(255) with extra size 10, because 255 + 10 = 265.
					String oldColumnType = getColStoreDataType(j, colStoreMeta, textColumnSize, 0, false, useCitext);
					String newColumnType = getColStoreDataType(j, rowStoreMeta, textColumnSize, extraVarColSize, useNumericOverDouble, useCitext);
					if(!oldColumnType.trim().equals(newColumnType.trim())) {
						LOGGER.log(Level.SEVERE, "Column data types mismatch tableName : {4} :: columnName : {3} :: index : {0} :: oldType : {1} :: newType : {2}", new Object[] { j, oldColumnType, newColumnType, columnName, tableName });
						throw new ColumnDataTypeMismatchException("ColumnDataTypeMismatch", "Column data types do not match while comparing old and new table structures");
					}
					newColumnMap.remove(columnName);
				}
			}
		} catch (SQLException e) {
			LOGGER.log(Level.INFO, "SQLException ::", e);
			throw e;
		} catch (Exception e1) {
			log(e1);
			throw e1;
		}
		return newColumnMap;
	}

	/**
	 * Logs at INFO through toString, so a null message throws NullPointerException.
	 */
	private static void log(Object msg) {		
		LOGGER.log(Level.INFO, msg.toString());
	}
}
