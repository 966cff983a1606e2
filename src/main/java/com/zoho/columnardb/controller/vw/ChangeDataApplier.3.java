package com.zoho.columnardb.controller.vw;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.util.PSQLException;

@SuppressWarnings("unchecked")
public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {
    
    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());
    private static Map<Long, RunImpl> runImplMap = new HashMap();
    
    private static Object executeQueryWithThreadKillOpt(RunImpl rImpl, boolean isResultSetMetaDataQuery, int queryKillTime) throws Exception {
        long id = addRunImplObj(rImpl);
        Object resultObject = null;
        try {
            synchronized(rImpl) {
                Thread t = new Thread(rImpl);
                t.start();
                // The worker is started while this monitor is held, so its notify in run's finally
                // cannot fire before wait releases the monitor. The wait ends on that notify, on
                // timeout, or on cleanAllRunImplObj's notifyAll. queryKillTime is in minutes: 5
                // gives 5 * 60 * 1000 = 300000 ms. A value of 0 waits with no limit.
                rImpl.wait(queryKillTime * 60 * 1000);
            }
            // State 0 means the worker neither finished nor failed. That happens on timeout or
            // when cleanAllRunImplObj wakes the caller. The session is killed using the
            // connectionId the worker recorded, which is still null if the worker had not fetched
            // it yet.
            if (rImpl.state == 0) {
                KillSession(rImpl.connectionId, ChangeDataController.colDBServerIpCred.ipAddr);
                throw new QueryKilledException("Materialization Query Killed ( Timed Out : " + queryKillTime + ")", "Killed Query is " + getMaskedSQLForLogging(rImpl.sql));
            }
            else if (rImpl.state == 2) {
                // The worker's Throwable is rethrown with its own type, so callers see the
                // original exception or error.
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
                    // An update returns false on success. A metadata query returns the
                    // ResultSetMetaData, which is null only if the handler produced none.
                    resultObject = false; // false when the update has succeeded.
                }
            }
        }
        finally {
            // Removal is in finally, so runImplMap holds only runs whose caller is still waiting.
            runImplMap.remove(id);
        }
        return resultObject;
    }
    
    /**
     * Wakes every waiting caller at once. A run that has not finished then still has state 0, so
     * its caller kills the session and throws QueryKilledException.
     */
    public static void cleanAllRunImplObj() {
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
    
    private static class RunImpl implements Runnable {
        
        /**
         * 0 means running or timed out, 1 means success and 2 means failure. It is volatile so the
         * waiting thread sees the final value written by the worker.
         */
        private volatile int state = 0;
        private Throwable thrownEx = null;
        private long tableId;
        private String sql;
        private String deleteSql; // this is used in create new query table method
        private String combineSql;
        private Adapter adapter;
        private Adapter transAdapter;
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
                // The session id is read before any work, so a timed-out caller has a session to
                // kill. On Postgres it is read from transAdapter, the connection the transactional
                // loads use. Other engines read it from adapter.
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
                    if (ChangeDataController.isNewQueryTableMode) {
                        if(ChangeDataController.isVectorwiseEngine) {
                            // deleteSql must not be null on this path. A null throws here, and the
                            // catch reports it as state 2.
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
                        SQLQueryAPI.executeUpdate(sql, adapter);
                    }
                    LOGGER.log(Level.INFO, "loading data into query table is finished for {0} ", tableId);
                }
                // Success is recorded only after every step returned. Any throw leaves state for
                // the catch to set to 2.
                this.state = 1;
            }
            catch(Throwable exp) {
                this.thrownEx = exp;
                this.state = 2;
            }
            finally {
                // notify must be called holding this monitor. It pairs with the caller's wait in
                // executeQueryWithThreadKillOpt.
                synchronized(this) {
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
                // Codegen is switched off only for this load and switched back on in finally, so
                // the session does not keep it off after a failure.
                String disableCodeGenSql = "SET cstore_fdw.enable_codegen=0";
                String enableCodeGenSql = "SET cstore_fdw.enable_codegen=1";
                boolean isCodeGenDisabled = false;
                try {
                    if (impl != null) {
                        // connectionId is replaced with the transaction's connection, so a timeout
                        // kills the session that is actually running the delete and insert.
                        impl.connectionId = getConnectionId(transColDBAdapter);
                        isCodeGenDisabled = impl.isCodeGenDisabled();
                    }
                    if(ChangeDataController.isPostgresEngine && isCodeGenDisabled) {
                        SQLQueryAPI.execute(disableCodeGenSql, transColDBAdapter);
                        LOGGER.log(Level.INFO, "Codegen Disabled for this query table {0}", String.valueOf(impl.tableId));
                    }
                    if(ChangeDataController.isGPUEngine || Boolean.parseBoolean(System.getProperty("coldb.gpu.engine", "false"))) { // No I18N
                        SQLQueryAPI.execute("SET vr.general.force_vr_exec=1", transColDBAdapter);
                        LOGGER.log(Level.INFO, "GPU mode enabled for this query table {0}", String.valueOf(impl.tableId));
                    }
                    // Delete and insert run in one transaction, so the old rows go away only if
                    // the new rows are inserted. An empty deleteSql skips the delete, and a null
                    // one throws.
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
     * The temp table is built and loaded first, and only then combined into the query table.
     */
    public static void loadQueryTableDataUsingCombine(long tableId, String deleteSql, String createSql, String combineSql, Adapter colDBAdapter, Adapter transColDBAdapter, RunImpl impl) throws Exception {
        createQueryTableAndLoadData(String.valueOf(tableId), createSql, deleteSql, colDBAdapter, impl);
        mergeQueryTableWithTempTable(combineSql, deleteSql, colDBAdapter, transColDBAdapter, impl);
    }

    
    public static void mergeQueryTableWithTempTable(String combineSql, String deleteSql, Adapter colDBAdapter, Adapter transColDBAdapter, RunImpl impl) throws Exception {
        // Nothing runs when the interval flag is off or combineSql is null or empty. In that case
        // the temp data loaded earlier is left in place.
        if (ChangeDataController.isQTVWCombineWithinInterval && combineSql != null && !combineSql.isEmpty()) {
            ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                @Override
                public Object execute(Object callBackData) throws Exception {
                    if (impl != null) {
                        impl.connectionId = getConnectionId(transColDBAdapter);
                    }
                    LOGGER.log(Level.FINE, "query table combineQuery : {0}",combineSql);
                    // The combine runs inside the transaction, so a failure here leaves the query
                    // table unchanged.
                    SQLQueryAPI.executeUpdate(combineSql, transColDBAdapter);
                    return null;
                }
            } , null);
            // deleteSql runs on the non-transactional adapter, and only after the combine
            // transaction has returned.
            SQLQueryAPI.executeUpdate(deleteSql, colDBAdapter);
        }
    }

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
    
    public static void createQueryTableAndLoadData(String tableId, String createSQL, String deleteSQL, Adapter adapter, RunImpl impl) throws Exception {
        if(impl != null) {
            impl.connectionId = getConnectionId(adapter);
        }
        // The delete runs before the create, so a create statement that recreates the table starts
        // from a cleared state.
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
     * The X100 storage is dropped and the create retried only when all of these hold: the cause is
     * an SQLException, the SQL state is 42000, the message starts with "Table" and ends with
     * "already exists.", and SyncUtil reports no such table. Any other case rethrows the original
     * exception unchanged.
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
     * Builds the catalog name and the quoted X100 name from the id and the suffix found in
     * createSQL. An id starting with two digits gets "5F" inserted: "12345" gives "T_12345" and
     * "'_sasSt_5F12345'", while "abc" gives "'_sasSt_abc'". With no matching suffix, the plain
     * names are returned.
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
        // Longer suffixes are checked before their prefixes: _temp_insert before _temp, and
        // _delete_alone before _delete. Otherwise the shorter one would match first.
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
        /**
         * thrownEx is set only when state is 2.
         */
        int state = 0; // state '1' is for success, '2' is for failure and '0' is for timeout
        Exception thrownEx = null;
        private String queryStringToConvert;
        boolean removeOrderByAndLimitClauses;
        String covertedSQLString;
        Object[] convSQSArr;
        int dialectToConvert;

        /**
         * The option comes from a system property, default 0. Requesting removal of ORDER BY and
         * LIMIT overrides it with 3.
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
                // Dialect 13 converts to VectorWise SQL. Every other value converts to PostgreSQL.
                if (dialectToConvert == 13) {
                    convSQS = sqs.toVectorWiseSelect();
                    covertedSQLString = convSQS.toString();
                } else {
                    convSQS = sqs.toPostgreSQLSelect();
                    covertedSQLString = convSQS.toString();
                }
                // Array order is converted SQL string, converted statement, then parsed source
                // statement. Readers index into it by position.
                convSQSArr = new Object[] { covertedSQLString, convSQS, sqs };
                setState(1);
            } catch (Exception exp) {
                // Only NullPointerException is logged here. Every exception is stored for the
                // waiting caller.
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

    

    public static boolean hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, Adapter colStoreAdapter) {
        boolean hasTypeMismatch = false;
        ResultSetMetaData data = null;
        try {
            new SwisSQLAPI();
            // This flag is static and process-wide. It is reset in finally so later conversions
            // are not affected.
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
            // LIMIT 0 makes the database plan the query and return column metadata without
            // fetching rows. A CASE or COALESCE type conflict therefore surfaces as an error.
            String convQueryWithLimitZero = convSqs.toString() + " LIMIT 0";
            data = (ResultSetMetaData) SQLQueryAPI.executeQuery(convQueryWithLimitZero, new MetaDataResultSetHandler(), null, colStoreAdapter);
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while fetching meta for case when and coalesce queries");
            if (e instanceof ZDBSQLException) {
                if(e.getCause() != null && e.getCause() instanceof PSQLException) {
                    PSQLException ex = (PSQLException) e.getCause();
                    // Only a PostgreSQL datatype-mismatch error (42804) whose message names CASE
                    // or COALESCE types that "cannot be matched" counts as a mismatch. Any other
                    // failure returns false.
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
    

}
