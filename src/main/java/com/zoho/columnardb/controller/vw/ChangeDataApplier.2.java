package com.zoho.columnardb.controller.vw;
import com.zoho.columnardb.admin.QueryTableSyncLogger;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exception.QTRefreshSkipException;
import com.zoho.columnardb.sync.exception.QueryConversionException;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.columnardb.sync.exception.QueryParseException;
import com.zoho.columnardb.sync.exception.UnsupportedViewCreationException;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler{
    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());
    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    private ReUseRptSlaveAdapter colStoreAdapter;
    private long zuId;
    private boolean isDMLForcedSync=false;
    
    private static Map<Long,RunImpl> runImplMap = new HashMap<>();
    private static Map<String,String> convQueryMap = new HashMap<>();
    private static long queryCacheBuildTime= System.currentTimeMillis();
   public void syncQueryTable(SyncTableObject qryObj, boolean isDDL, boolean isMaterialize, Map<Long, Long> qryIdsLastSyncTimeMap, Map<Long, Integer> queryTableLevelMap, Set<Long> depList, Set<Long> errorWhileSyncingList, Long dbSyncStartTime, Long dbId) throws Exception {
        SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
        long tableId = qryObj.tableId;
        QueryTableSyncLogger queryTableSyncLogger = new QueryTableSyncLogger(dbId,tableId,queryTableLevelMap.get(tableId));

        Object status = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableStatus", new Object[][]{{"TABLEID", tableId}}), rowStoreUserAdapter);
        // A missing status row counts as deleted, the same as status 0.
        boolean isDeleted = status == null || Integer.parseInt(status.toString()) == 0;
        
        // Both property lists are matched against '#'-delimited ids, so an entry must be written
        // as #id#.
        if (isDeleted || System.getProperty("coldb.querytable.disabled.list", "").contains("#"+tableId+"#")) {
            String cause=(isDeleted) ? "Query Table (" + tableId + ") has been in deleted status" : "Query Table ( " + tableId + ") is not created as the table is disabled for processing";
            throw new QTRefreshSkipException("Query Table Is Not Refreshed", cause);
        }
        // If any parent failed in this run, this table is marked failed too, so that its own
        // dependents are skipped.
        if (isErrorListContainsDependingTablesList(depList, errorWhileSyncingList)) {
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
        
        // A query whose only dependency is itself, or which has no dependency list, reads no
        // source tables and is always materialized.
        isQueryWithoutAnyTablesInvolved = depList == null || (depList.size() == 1 && depList.contains(tableId));
        doMaterialization = (isMaterialize || isQueryWithoutAnyTablesInvolved);
        if (doMaterialization) {
            queryTableSyncLogger.setMaterializationEnabled(true);
            DBObject dbObject = DBObjectCache.getDBObject(dbId, rowStoreUserAdapter);
            // Array layout: [0] materialize, [1] has LIMIT clause, [2] kill time, [3]
            // auto-materialization.
            Object[] resultArray = (isQueryWithoutAnyTablesInvolved) ? new Object[] {true, true, ChangeDataController.autoMaterializationLevelQueryKillTime, true} : (Object[]) SyncUtil.isQueryTableConfiguredForMateriaization(tableId, dbId.longValue(), zuId, queryTableLevelMap, false, dbObject);
            // Old query tables already stored as materialized views stay materialized on DML syncs
            // unless the property disables it.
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
                    queryTableSyncLogger.setMaterializationFailureReason((e instanceof QueryKilledException) ? "Query killed. Time Allotted : " + configuredQueryKillTime : "Query Syntax Error");
                    throw(e);
                }
            }
        }
        // A killed materialization falls back to a plain view, and so does a table not configured
        // for materialization.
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
                // The drop is forced on DDL, or when the failed table must be replaced by the
                // view.
                dropQueryTableView(tableId, colStoreAdapter, (isDDL) ? isDDL : isKilled);
                createView(dbId.longValue(), tableId, rowStoreUserAdapter, colStoreAdapter);
            }
        }
        syncUpdateTime = getCurrentTime();
        // The start time is recorded rather than the end time, so changes made during this sync
        // are picked up by the next one.
        insertOrUpdateSyncTableMeta(new Object[][]{{"DBID", dbId}, {"TABLEID", tableId}, {"INSTANCEID", ChangeDataController.instanceID}, {"START_TIME", syncStartTime}, {"END_TIME", syncUpdateTime}}, 0);

        if (isDDL) {
            SyncMetaDataCache.getInstance().updateTableCreatedTimeMeta(tableId, Long.parseLong(syncStartTime));
        }

        ChangeDataController.putintoFIFOMap(tableId, Long.parseLong(syncStartTime));
        SyncDelayChecker.putintoSyncedMap(zuId, dbId, tableId, Long.parseLong(syncStartTime),isDMLForcedSync);
        RedisQueryAPI.updateTableSyncDataToRedis(tableId, true, new String[]{syncStartTime, "1"});
        queryTableSyncLogger.logInfo();
        if (ChangeDataController.isNewQueryTableMode) {
            // The last sync time is updated only when the table structure was rebuilt.
            if ((isDDL || isKilled) && qryIdsLastSyncTimeMap != null) {
                qryIdsLastSyncTimeMap.put(tableId, Long.parseLong(syncStartTime));
            }

            String type;
            if (doMaterialization) {
                type = "Table";
                if (isKilled) {
                    type = "View";
                    ChangeDataController.materializedViewInfoMap.put("" + tableId + "_created_time", Long.parseLong(syncStartTime));
                }
                ChangeDataController.materializedViewInfoMap.put(tableId, type);
            }
        }

        addToCacheGenQueue(Long.valueOf(tableId));
    }

    public void insertOrUpdateSyncTableMeta(Object[][] data, int index) throws Exception {
        // Each group of four query names starts at index 0 for query tables and at 4 for the DB.
        // Within a group the order is check, update, insert, and then combined upsert.
        String[] queryNameArr = {"CheckColQueryTableSyncStatusEntry", "UpdateColQueryTableSyncStatus", "InsertIntoColQueryTableSyncStatus", "InsertOrUpdateColQueryTableSyncStatus", "CheckDBSyncStatusEntry", "UpdateDBSyncStatus", "InsertIntoDBSyncStatus", "InsertIntoColDBSyncStatus"};
        if(canUseColStoreTablesSyncMeta()) {
            Object result = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString(queryNameArr[index + 0], data), getSyncMetaAdapter());
            if (result != null) {
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryNameArr[index + 1], data), getSyncMetaAdapter());
            } else {
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryNameArr[index + 2], data), getSyncMetaAdapter());
            }
        } else {
            // Without column store sync meta, a single upsert query replaces the check-then-write
            // pair.
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryNameArr[index + 3], data,true), getSyncMetaAdapter());
        }
    }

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
                // Any other option value keeps this form, which cancels the running query and then
                // terminates the backend.
                String query = "select pg_cancel_backend(?), pg_terminate_backend(?)";
                if (System.getProperty("coldb.cstore.query.kill.option", "1").equals("1")) {
                    query = "select ?, pg_terminate_backend(?)";
                } else if (System.getProperty("coldb.cstore.query.kill.option", "2").equals("2")) {
                    query = "select ?, pg_cancel_backend(?)";
                }
                ps = con.prepareStatement(query);
                // The connection id must be a numeric backend id, so a non-numeric id fails here
                // and the method returns 0.
                ps.setInt(1, Integer.parseInt(connectionId.trim()));
                ps.setInt(2, Integer.parseInt(connectionId.trim()));
                ps.executeQuery();
                Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.INFO, "backend id {0} is closed", connectionId);
                // Success is reported whether or not the backend was found, because the result set
                // is never read.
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
     * Registers a RunImpl under a fresh id that is unique within runImplMap. It is synchronized
     * because the static map is shared, and it refuses while a sync queue cleanup is in progress.
     */
    private static synchronized long addRunImplObj(RunImpl obj) throws Exception {
        SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
        long id;
        // pick an id not yet present in the map
        do {
            // A random offset of 0 to 100 ms lowers the chance that calls in the same millisecond
            // collide, and the loop retries until the id is unused.
            id = System.currentTimeMillis() + Math.round(Math.random() * 100.0);
        } while (runImplMap.containsKey(id));
        runImplMap.put(id, obj);
        return id;
    }

    public static String makeSHA1Hash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.reset();
        byte[] buffer = input.getBytes("UTF-8");
        md.update(buffer);
        byte[] digest = md.digest();
        String hexStr = "";
        for (int i = 0; i < digest.length; i++) {
            // Adding 256 and dropping the first hex digit keeps a leading zero, so byte 0x0a
            // becomes "10a" and then "0a", and every byte gives exactly two characters.
            hexStr = hexStr + Integer.toString((digest[i] & 0xff) + 256, 16).substring(1);
        }
        return hexStr;
    }

    /**
     * Converts SQL to the column store dialect and caches the result in a static map keyed by the
     * SHA-1 of dialect, flag and SQL. On Postgres it also fixes CASE type mismatches and UNION
     * queries before caching.
     */
    public static String getConvertedQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, Adapter colStoreAdapter, boolean useCitext) throws Exception {
        // The key includes the conversion dialect and the order-by flag, so the same SQL converted
        // in different ways is cached separately.
        String dialectQuery = ChangeDataController.dbConversionNumber + "_" + removeOrderByAndLimitClauses + "_" + sqlQueryString;
        String sqlKey = null;
        try {
            sqlKey = makeSHA1Hash(dialectQuery);
        } catch (Exception e) {}
        // clear the converted query cache on request or every six hours
        if (queryCacheBuildTime < Long.parseLong(System.getProperty("coldb.query.cache.clear.time", "0")) || System.currentTimeMillis() - queryCacheBuildTime > 21600000L) {
            convQueryMap.clear();
            queryCacheBuildTime = System.currentTimeMillis();
        }
        if (ChangeDataController.isAppServerCacheEnabledForQuery && sqlKey != null && convQueryMap.containsKey(sqlKey)) {
            LOGGER.log(Level.FINE, "Converted Query From Cache {0}", sqlKey);
            return convQueryMap.get(sqlKey);
        }
        Object[] convSQSArr = getConvertedSQLQueryStringAndStatement(sqlQueryString, removeOrderByAndLimitClauses, useCitext);
        String createTableString = convSQSArr[0].toString();
        if (ChangeDataController.isPostgresEngine) {
            convSQSArr = handleCaseDataTypeMismatchForPostgres(convSQSArr, colStoreAdapter);
            createTableString = handleUnionQueriesForPostgres(convSQSArr, colStoreAdapter, useCitext);
        }
        // A null conversion result is never cached, so a later call converts again.
        if (sqlKey != null && createTableString != null) {
            convQueryMap.put(sqlKey, createTableString);
        }
        return createTableString;
    }

    public static Object[] getConvertedSQLQueryStringAndStatement(String sqlQueryString, boolean removeOrderByAndLimitClauses, boolean useCitext) throws Exception {
        // When both build and engine are Postgres no conversion is needed. Slots 1 and 2 of the
        // returned array are null.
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

    public static Object[] getConvertedSQLQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, int dialectToConvert, boolean useCitext) throws Exception {
        ConvertingQuery conversion = new ConvertingQuery(sqlQueryString, removeOrderByAndLimitClauses, dialectToConvert, useCitext);
        Thread t = null;
        // run the conversion on its own thread and wait at most the configured time
        synchronized (conversion) {
            t = new Thread(conversion);
            t.start();
            // wait is called while holding the monitor, so a notify from the converter cannot be
            // missed before the wait begins. The timeout is in milliseconds, for example 30 s
            // gives 30000.
            conversion.wait(ChangeDataController.queryConversionKillTimeInSec * 1000);
        }
        // A state of 0 means the converter never finished. State 2 means it threw, and that
        // exception is passed on as the cause.
        if (conversion.getState() == 0) {
            t.interrupt();
            t.join();
            throw new QueryConversionException("SwisSQLAPI conversion Query Killed (Timeout : " + ChangeDataController.queryConversionKillTimeInSec + ")", "Killed Query is " + conversion.queryStringToConvert);
        }
        if (conversion.getState() == 2) {
            throw new QueryParseException("SwisSQLAPI conversion Query Parsing Failed For query :: " + conversion.queryStringToConvert, conversion.thrownEx);
        }
        Object[] convQueryArr = conversion.convSQSArr;
        return convQueryArr;
    }

    public static String getConvertedSQLQuery(String sqlQueryString, boolean useCitext) throws Exception {
        if (ChangeDataController.isPostgresBuild && ChangeDataController.isPostgresEngine) {
            return sqlQueryString;
        }
        // Unlike the local cache, this Redis key has no order-by flag, because this path always
        // converts with that flag false.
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
        // A Redis read failure is treated as a cache miss, but the write below still runs and
        // sqlKey may be null there.
        if (convQuery == null) {
            convQuery = getConvertedSQLQueryStringAndStatement(sqlQueryString, false, useCitext)[0].toString();
            RedisQueryAPI.updateConvertedSQLQueryToRedis(sqlKey, convQuery);
        }
        return convQuery;
    }

    public static ResultSetMetaData getResultSetMetaData(String queryTableConvertedQuery, int queryKillTime, Adapter adapter) throws Exception {
        // Table id -1 and a metadata-only flag mean that only the result's column metadata is
        // fetched, within the kill time.
        RunImpl rImpl = new RunImpl(-1L, queryTableConvertedQuery, "", "", adapter, null, true, false);
        Object resultMeta = executeQueryWithThreadKillOpt(rImpl, true, queryKillTime);
        return resultMeta == null ? null : (ResultSetMetaData) resultMeta;
    }

    /**
     * Runs sql through the kill-timer wrapper with the given kill time. A null result is reported
     * as false.
     */
    public static boolean executeForSameThreadKillOpt(long tableId, String sql, String deleteSql, String combineSql, int queryKillTime, Adapter adapter, Adapter transAdapter, boolean isCodegenDisabled) throws Exception {
        RunImpl rImpl = new RunImpl(tableId, sql, deleteSql, combineSql, adapter, transAdapter, false, isCodegenDisabled);
        Object booleanResult = executeQueryWithThreadKillOpt(rImpl, false, queryKillTime);
        return booleanResult == null ? false : ((Boolean) booleanResult).booleanValue();
    }

}
