/*
 * Populates a column-store cache table with the rows of a SELECT run against a source database,
 * where sourceDBType indexes TYPES_ARR. populateDataCache lets one caller per table name do the
 * work. That caller claims the table in static collections guarded by LOCK_OBJECT. Any concurrent
 * caller blocks on a shared AlreadyInQueueNotifyObject until notifyAllWaitingObject releases it
 * with the outcome. The work opens a source adapter and derives a create statement from a zero-row
 * metadata query. It then rebuilds, truncates or creates the cache table based on a SHA1 hash kept
 * in Redis, and streams the rows through RawDataFetcher into ParallelFastLoader, directly or via
 * ParallelScpData. getCreateTableStr must run before loading because it may set the casting query
 * that the load uses.
 */
package com.zoho.columnardb.controller.vw;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.CStoreServerIpCred;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.framework.VWServerIpCred;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.util.TableStatsGenerationScheduler;
import com.zoho.columnardb.controller.vw.load.ParallelFastLoader;
import com.zoho.columnardb.controller.vw.load.ParallelScpData;
import com.zoho.columnardb.controller.vw.load.RawDataFetcher;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.exist.AlreadyInQueueNotifyObject;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableDataCachePopulator {

    public static final Logger LOGGER = Logger.getLogger(TableDataCachePopulator.class.getName());

    /**
     * Names of tables currently being populated; a successful add claims the table, and it is
     * changed only under LOCK_OBJECT together with the two maps below so the three stay
     * consistent.
     */
    private static  Set<String> tables_in_processing = Collections.newSetFromMap(new ConcurrentHashMap()); 
    /**
     * Table name to the populator currently working on it; filled in isTableAlreadyInProcessing
     * and cleared in notifyAllWaitingObject.
     */
    private static  Map<String, TableDataCachePopulator> tablesVsCacheObjectMap = new HashMap();
    /**
     * Table name to the object that waiting callers block on until the owning populator finishes.
     */
    private static  ConcurrentHashMap<String, AlreadyInQueueNotifyObject> tables_already_in_queue_notify_map = new ConcurrentHashMap();
    private static final Object LOCK_OBJECT = new Object();
    /**
     * Indexed by sourceDBType in getDBIDWithHostIp, so a type outside 0..3 throws
     * ArrayIndexOutOfBoundsException there.
     */
    private static final String[] TYPES_ARR = {"MySQL", "VW", "CStore", "Postgres"};
    
    private String zuId;
    private String dbId;
    private String zsoId;
    private String tableName;
    private String tableDataSelectQuery;
    private String hostIp;
    private String tableDataConvSelectQuery;
    private int sourceDBType;
    private long startTime;
    private String requestId;
    /**
     * Stays -1 until fetchTotalRowsPopulated runs after a load.
     */
    private long rowsPopulated = -1;
    private String failureReason = "";
    /**
     * Set when the table already exists with an unchanged structure; passed to the loader so
     * existing rows are replaced rather than the table recreated.
     */
    private boolean isTruncateAndLoad = false;
    /**
     * Set only by getCreateTableStr, and when set it takes precedence over the plain converted
     * query for the data fetch.
     */
    private String tableDataConvSelectQueryWithCasting;

    /**
     * Dialect conversion runs here, so a conversion failure surfaces from the constructor; zuId
     * and dbId default to "-1" until the setters are called.
     */
    public TableDataCachePopulator(String zsoId, String tableName, String tableDataSelectQuery, String hostIp, int sourceDBType, String requestId, boolean isQueryAlreadyConverted) throws Exception {
        this.zsoId = zsoId;
        this.tableName = tableName;
        this.tableDataSelectQuery = tableDataSelectQuery;
        this.hostIp = hostIp;
        this.sourceDBType = sourceDBType;
        if (isQueryAlreadyConverted) {
            this.tableDataConvSelectQuery = tableDataSelectQuery;
        } else {
            this.tableDataConvSelectQuery = getConvertedSQLQuery();
        }
        this.requestId = requestId;
        this.startTime = System.currentTimeMillis();
        this.zuId = "-1";
        this.dbId = "-1";
    }

    /**
     * Returns {Boolean claimed, notify object or null}; Set.add rejects a duplicate name, so for
     * two calls on table T1 the first gets {true, null} and registers itself, the second gets
     * {false, T1's notify object}.
     */
    public Object[] isTableAlreadyInProcessing() {
        boolean isTableAddedInSet = false;
        AlreadyInQueueNotifyObject alreadyInQueueObject = null;
        synchronized (LOCK_OBJECT) {
            isTableAddedInSet = tables_in_processing.add(tableName);	//Added in set so that others will wait
            if (isTableAddedInSet) {
                tables_already_in_queue_notify_map.put(tableName, new AlreadyInQueueNotifyObject());
                tablesVsCacheObjectMap.put(tableName, this);
            }else{
                alreadyInQueueObject = tables_already_in_queue_notify_map.get(tableName);
            }
        }
        return new Object[]{isTableAddedInSet, alreadyInQueueObject};
    }

    public boolean populateDataCache() {
        Object[] resultObject = isTableAlreadyInProcessing();
        boolean isTableAddedForProcessing = (boolean) resultObject[0];
        AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = (AlreadyInQueueNotifyObject) resultObject[1];
        if (isTableAddedForProcessing) {
            ReUseRowStoreAdapter dataAdapter = null;
            int responseStatus = 0;

            LOGGER.log(Level.SEVERE, "DataCache population started for  {0}", tableName);

            try {

                // For types 0 and 3 this also replaces hostIp with the address actually used,
                // which isDCHost and the SCP decision depend on later.
                dataAdapter = getSourceDataAdapter();

                // Kept out of the stats queue while its contents change; re-added only after a
                // successful load.
                removeFromStatsGenerationQueue();

                String createTableStr = getCreateTableStr(dataAdapter);

                // A "GeoData" request forces a rebuild; otherwise the table is rebuilt only when
                // the create statement's hash differs from the stored one.
                if (("GeoData".equals(requestId)) || isStructureModified(tableName, createTableStr)) {
                    dropCacheTable();
                    createCacheTable(createTableStr);
                    // The new hash is stored only after the drop and create succeed, so a failed
                    // rebuild is retried on the next call.
                    RedisQueryAPI.setDCCreateTableKeyForDCKey(dbId, tableName, ChangeDataApplier.makeSHA1Hash(createTableStr));
                } else if (SyncUtil.isTableExists(tableName)) {   	//Truncate and Load scenario
                    isTruncateAndLoad = true;
                } else {				//Table doesnot exists for first time
                    createCacheTable(createTableStr);
                }

                loadTableWithCacheableData(dataAdapter);

                addToStatsGenerationQueue();
                // Reached only when every step succeeded; waiters treat 1 as success and anything
                // else as failure.
                responseStatus = 1;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while populating data to the table ", e);
                failureReason = ChangeDataController.getSyncFailureReason(e);
                // The finally block still runs after this return, so waiters are released with
                // status 0.
                return false;
            } finally {
                // Releases the table claim and wakes waiters before the adapter is closed, even on
                // failure.
                notifyAllWaitingObject(responseStatus);
                if (dataAdapter != null) {
                    dataAdapter.closeReUsedCon();
                }
            }

            LOGGER.log(Level.SEVERE, "DataCache population Ended for  {0}", tableName);

            return true;
        } else {
            // Another caller owns this table; the result is whatever that caller reports, or false
            // on timeout.
            return waitForAlreadyInQueueNotifyObjectResponse(alreadyInQueueNotifyObject);
        }
    }

    /**
     * Loads rows without claiming the table, touching the stats queue or creating the table, so
     * the cache table must already exist; isTruncateAndLoad keeps its current value, false unless
     * populateDataCache set it.
     */
    public boolean populateDataAlone() {
        ReUseRowStoreAdapter dataAdapter = null;
        try {

            dataAdapter = getSourceDataAdapter();

            loadTableWithCacheableData(dataAdapter);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while populating data to the table ", e);
            return false;
        } finally {
            if (dataAdapter != null) {
                dataAdapter.closeReUsedCon();
            }
        }

        return true;
    }

    /**
     * Removes the table from all three collections under LOCK_OBJECT so a new caller can claim it,
     * then notifies while holding only the notify object's monitor. Status and response are set
     * before notifyAll, so a waiter that arrives later sees a status other than Waiting and
     * returns without waiting.
     */
    public void notifyAllWaitingObject(int response) {
        AlreadyInQueueNotifyObject notifyObject = null;
        synchronized (LOCK_OBJECT) {
            notifyObject = tables_already_in_queue_notify_map.get(tableName);
            tables_already_in_queue_notify_map.remove(tableName);
            tablesVsCacheObjectMap.remove(tableName);
            tables_in_processing.remove(tableName);
        }
        if (notifyObject != null) {
            synchronized (notifyObject) {
                notifyObject.setNotifyStatus("NotifyAll");
                notifyObject.setResponse(response);
                notifyObject.notifyAll();
            }
        }
    }

    /**
     * Checking the status and waiting under the same monitor means a notification sent before wait
     * cannot be missed. The timeout property is in seconds, so the default 120 becomes a 120000 ms
     * wait. After a timeout the current response is read, and only 1 gives true. Any exception,
     * including a non-numeric property, is logged and gives false.
     */
    public boolean waitForAlreadyInQueueNotifyObjectResponse(AlreadyInQueueNotifyObject notifyObject) {
        LOGGER.log(Level.INFO, "Waiting in Already In Queue {0}", tableName);
        boolean result = false;
        try {
            int timeout = Integer.parseInt(System.getProperty("zdb.cachetable.populate.wait.timeout", "120"));
            synchronized (notifyObject) {
                if (notifyObject.getNotifyStatus().equalsIgnoreCase("Waiting")) {
                    notifyObject.wait(timeout * 1000);
                }
                result = notifyObject.getResponse() == 1 ? true : false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while waiting for already in queue object", e);
        }
        LOGGER.log(Level.INFO, "Cache Populate Status for table {0} is {1}", new Object[]{tableName, result});
        return result;
    }

    /**
     * Keeps the user, password and database of the zsoId credentials, but connects to hostIp
     * unless it is null or "DUMMY".
     */
    DBServerIpCred getLoadBalancedIPCred() throws Exception {
        DBServerIpCred ipCred = RowStoreUtil.getUserCredentials(zsoId);
        if ((hostIp != null) && (!hostIp.equalsIgnoreCase("DUMMY"))) {
            DBServerIpCred newIpCred = new DBServerIpCred(hostIp, ipCred.userName, ipCred.passWd, ipCred.dbName);
            LOGGER.log(Level.INFO, "Using Load balanced IP {0}", hostIp);
            return newIpCred;
        }
        return ipCred;
    }

    /**
     * Types 0 and 3 use row-store credentials; types 1 and 2 use the grid system account on
     * hostIp; any other value throws.
     */
    private ReUseRowStoreAdapter getSourceDataAdapter() throws Exception {
        // 0 = MySQL, 1 = VW, 2 = CStore, 3 = Postgres (see TYPES_ARR)
        switch (sourceDBType) {
            case 0:
            case 3: {
                    DBServerIpCred ipCred = getLoadBalancedIPCred();
                    // Records the resolved address so later host checks use the real source.
                    this.hostIp = ipCred.ipAddr;
                    return new ReUseRowStoreAdapter(ipCred);
                }
            case 1: {
                    return new ReUseRowStoreAdapter(new VWServerIpCred(hostIp, ChangeDataController.gridSystemUserName, ChangeDataController.colDBGridPasswd, ChangeDataController.colDBDatabase));
                }
            case 2: {
                    return new ReUseRowStoreAdapter(new CStoreServerIpCred(hostIp, ChangeDataController.gridSystemUserName, ChangeDataController.colDBGridPasswd, ChangeDataController.colDBDatabase));
                }
        }
        throw new RuntimeException("Adapter Fetch Failed... Please check the source db type");
    }

    private void dropCacheTable() throws Exception {
        dropCacheTable(tableName);
    }

    /**
     * Postgres engines keep cache tables as foreign tables, hence the different named query.
     */
    public static void dropCacheTable(String cacheTableName) throws Exception {
        String queryName = (ChangeDataController.isPostgresEngine ? "DropForeignTable" : "DropTable");
        SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", cacheTableName}}), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
    }

    private void truncateCacheTable() throws Exception {
        truncateCacheTable(tableName);
    }

    public static void truncateCacheTable(String cacheTableName) throws Exception {
        String queryName = (ChangeDataController.isPostgresEngine ? "TruncateTable" : "VWTruncateTable");
        SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", cacheTableName}}), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
    }

    private void createCacheTable(String createTableStr) throws Exception {
        SyncMetaDataCreator.createColStoreCacheTable(tableName, createTableStr);
    }

    private String getCreateTableStr(ReUseRowStoreAdapter dataAdapter) throws Exception {
        // Numeric columns are used only when the global property is on and zuId is not in the
        // '#'-delimited list; e.g. with list "#101#205#", zuId "205" is excluded.
        boolean useNumericOverDouble = (Boolean.parseBoolean(System.getProperty("datacache.use.numeric.over.double.enable", "false")) && !System.getProperty("datacache.use.numeric.over.double.disabled.users", "").contains("#" + zuId + "#"));
        // Prepared statements are used only for VW (1) and CStore (2) sources.
        boolean isPreparedStatementAllowed = (this.sourceDBType == 1 || this.sourceDBType == 2)? true : false;
        boolean useCitextOverText=false;
        // Runs the metadata form of the query; element 0 is the create statement, element 1 an
        // optional casting select list.
        String[] queryArr = SyncMetaDataCreator.getColStoreCacheCreateTableStr(tableName, getSQLQuery(true), dataAdapter,  isPreparedStatementAllowed, useNumericOverDouble, useCitextOverText);
        if(queryArr[1] != null){
            if(sourceDBType == 1 && !Boolean.valueOf(System.getProperty("use.streamedresults.for.vectorwise.datafetch", "true"))){
                // Wraps the converted query in an outer SELECT that applies the casts; this
                // happens only for VW sources when streamed results are turned off.
                this.tableDataConvSelectQueryWithCasting = "SELECT " + queryArr[1] + " FROM (" +  tableDataConvSelectQuery + " ) AS DCQ_1";
                LOGGER.log(Level.INFO,"Query with decimal casting is {0}", tableDataConvSelectQueryWithCasting);
            }
        }
        
        return queryArr[0];
    }

    private long loadTableWithCacheableData(ReUseRowStoreAdapter dataAdapter) throws Exception {
        long updateCount = 0;
        boolean isVWSource = (sourceDBType == 1);
        // CStore (2) and Postgres (3) sources both produce Postgres-format data files.
        boolean isPostgresSource = (sourceDBType == 2 || sourceDBType == 3);
        String currentThreadId = "" + Thread.currentThread().getId();
        
        ParallelFastLoader loader = new ParallelFastLoader();  
        loader.setTableDetails(tableName, null);
        loader.setTruncateAndLoad(isTruncateAndLoad);
        loader.setTransactionNeeded(true);
        loader.setThreadId(currentThreadId);
        loader.setLoadscriptBoolean(isVWSource && Boolean.valueOf(System.getProperty("use.loadscript.without.slash", "false")));
        loader.setFileGeneratedFromPostgresFlag(isPostgresSource);
        String sourceHostAddr = dataAdapter.credForGetConn.ipAddr;
        
        ParallelScpData scp = null;
        RawDataFetcher rsf = null;
        // SCP is used only off on-premise and dev-without-SCP builds, when the source is not the
        // column-DB host, and not for a VW source with streamed results (on by default); a default
        // VW source therefore loads directly.
        if(!ChangeDataController.isOnPremiseBuild && !isDCHost() && !ChangeDataController.isDevBuildWithoutScp 
                && !(isVWSource && Boolean.valueOf(System.getProperty("use.streamedresults.for.vectorwise.datafetch","true")))){
            
            scp = new ParallelScpData(sourceDBType, sourceHostAddr, ChangeDataController.gridSystemUserName, ChangeDataController.gridSystemPassword, 
                    ChangeDataController.gridSystemPassword, ChangeDataController.scpTimeout, loader, tableName);
            
            rsf = new RawDataFetcher(sourceDBType, getSQLQuery(false), currentThreadId,scp, dataAdapter, tableName);	

            scp.setThreadId(currentThreadId);
        } 
        else {
            rsf = new RawDataFetcher(sourceDBType, getSQLQuery(false), currentThreadId, loader, dataAdapter, tableName);
        }
        long time = System.currentTimeMillis();
        try{
            updateCount = rsf.start();
            LOGGER.log(Level.INFO, "Total Rows Populated to Data Cache Table is {0}", fetchTotalRowsPopulated(updateCount));
        } 
        catch (Exception e){
            // Removes partially fetched files and rethrows so populateDataCache records the
            // failure.
            rsf.removeDataFile();
            LOGGER.log(Level.INFO,"Data files have been removed while error");
            throw e;
        } 
        finally {
            // The SCP helper is closed on both success and failure.
            if(scp != null) {
                scp.close();
            }
        }
        LOGGER.log(Level.INFO,"Total time taken to populate cache data is {0}",(System.currentTimeMillis() - time));
        return updateCount;
    }

    /**
     * By default replaces the fetcher's count with a count query on the cache table; if that query
     * fails, the fetcher's count is kept. Either way, the value is stored in rowsPopulated.
     */
    public long fetchTotalRowsPopulated(long updateCount) {
        long rowsLoaded = updateCount;
        if(Boolean.valueOf(System.getProperty("use.count.query.to.fetch.rows.count","true"))){
            try {
                rowsLoaded =  (Long)SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableCount",new Object[][]{{"TABLE_NAME",tableName}}), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception while fetching populated rows count",e);
            }
        }
        rowsPopulated = rowsLoaded;
        return rowsLoaded;
    }

    private void addToStatsGenerationQueue() {
        TableStatsGenerationScheduler.addToCacheTableStatsGenerationList(tableName);
    }

    private void removeFromStatsGenerationQueue() {
        TableStatsGenerationScheduler.removeCacheTableFromStatsGenerationList(tableName);
    }

    private String getConvertedSQLQuery() throws Exception {
        try {
            String convQuery = tableDataSelectQuery;
            // The dialect code depends only on whether the source is VW; MySQL sources (0) skip
            // conversion entirely.
            int dialectToConvert = sourceDBType == 1 ?  13:  4;
            if(sourceDBType != 0) {
                convQuery = ChangeDataApplier.getConvertedSQLQuery(tableDataSelectQuery, false, dialectToConvert)[0].toString(); 
                LOGGER.log(Level.INFO, "Conv Data Cache Query {0}", ChangeDataApplier.getMaskedSQLForLogging(convQuery));
            }
            return convQuery;
        } catch(StackOverflowError err) {
            LOGGER.log(Level.SEVERE,"Stack overflow error",err);
            throw err;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while converting the cache query", e);
            throw e;
        }
    }

    /**
     * The data query prefers the casting query. The metadata query appends a limit so only column
     * metadata is read; e.g. "SELECT a FROM t" becomes "SELECT a FROM t  LIMIT 0", or uses FETCH
     * FIRST 1 ROWS ONLY for VW.
     */
    private String getSQLQuery(boolean isMetaQuery) throws Exception {
        if(!isMetaQuery){
            return tableDataConvSelectQueryWithCasting!=null? tableDataConvSelectQueryWithCasting: tableDataConvSelectQuery;
        }
        String limitClause = " LIMIT 0";
        if (sourceDBType == 1) {
            limitClause = " FETCH FIRST 1 ROWS ONLY";
        } 
        
        return tableDataConvSelectQuery + " " + limitClause;
    }

    public void setZUID(String zuId){
        // Null becomes "-1" so the user-list check and key building never see null.
        this.zuId = zuId != null ? zuId : "-1";
    }
    
    public void setDBID(String dbId){
        this.dbId = dbId != null ? dbId : "-1";
    }

    /**
     * Returns the shared map itself, so callers see live entries.
     */
    public static  Map<String, TableDataCachePopulator> getTableDataCacheObjectMap(){
        return tablesVsCacheObjectMap;
    }

    public long getStartTime(){
        return this.startTime;
    }

    public String getZOID(){
        return this.zsoId;
    }

    public int getSourceDBType(){
        return this.sourceDBType;
    }

    public String getSourceIp(){
        return this.hostIp;
    }

    public String getRequestID(){
        return this.requestId;
    }

    public String getZUID(){
        return this.zuId;
    }
    
    public String getDBIDWithHostIp(){
        // e.g. dbId "42", hostIp "h1" and type 1 give "42_h1_VW".
        return this.dbId + "_" + this.hostIp + "_" + TYPES_ARR[sourceDBType];
        
    }

    public long getRowsPopulated(){
        return this.rowsPopulated;
    }

    public String getFailureReason() {
        return failureReason;
    }

    /**
     * hostIp must be non-null here; for types 0 and 3 it has already been replaced by the resolved
     * address.
     */
    public boolean isDCHost(){
        return hostIp.equals(ChangeDataController.colDBHost);
    }

	/**
	 * Also returns true when no previous hash is stored, since a null never equals the computed
	 * hash.
	 */
	private boolean isStructureModified(String tableName, String createTableStr) throws Exception {
		// The hash of the generated create statement is stored per dbId and table; the new key is
		// stored by the caller only after the table is actually rebuilt.
		String currentCreateTableKey = ChangeDataApplier.makeSHA1Hash(createTableStr);
        String prevCreateTableKey = RedisQueryAPI.getDCCreateTableKeyForDCKey(dbId, tableName);
        if(currentCreateTableKey.equals(prevCreateTableKey)){
			return false;
		}
		return true;
	}

}
