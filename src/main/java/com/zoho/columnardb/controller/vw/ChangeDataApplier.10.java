package com.zoho.columnardb.controller.vw;

import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.FrequentlyUpdatedTablesRewriteScheduler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.load.OnPremiseRowStoreFetcherAndLoader;
import com.zoho.columnardb.controller.vw.load.ParallelFastLoader;
import com.zoho.columnardb.controller.vw.load.ParallelLoader;
import com.zoho.columnardb.controller.vw.load.ParallelScpData;
import com.zoho.columnardb.controller.vw.load.RowStoreFetcher;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves changed rows from the row store into columnar tables and applies them through staging
 * tables. It also acts as the result-set handler for the JDBC batch path, where the callback data
 * is the target table name.
 */
public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {

    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

    private String userRowStoreIPAddress;
    private ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid;
    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    private ReUseRptSlaveAdapter colStoreAdapter;
    private ColStoreTransAdapter colStoreTransAdapter;
    private long zuId;
    private long dbId;
    private long queryTableId;
    private long queryTableLastDDLModTime;
    private boolean continueWhileException = false;
    private boolean isSyncLockRemoved = false;
    private boolean isDMLForcedSync = false;
    private boolean isExceptionCaughtWhileDBSync = false;
    private String clusterIp;
    private Long acquiredBy;
    private boolean isMaterialize;
    private boolean isSyncLockNeeded;
    
    private long loaderUpdate(long tableId, String tableName, String queryStr, String idQueryStr) throws Exception {
        long updateCount=0;
        String currentThreadId = ""+Thread.currentThread().getId();
        ParallelFastLoader loader = new ParallelFastLoader();
        loader.setTableDetails(tableName, tableId);
        loader.setThreadId(currentThreadId);

        RowStoreFetcher rsf = null;

        ParallelScpData scp = null;

        // The SCP stage runs only on cloud builds that have SCP enabled. On-premise and dev builds
        // hand rows straight to the loader instead of shipping files to the row store host.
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
            // Files written by a failed fetch are removed before rethrowing, so a retry does not
            // pick up partial data. The SCP channel is closed on both the success and the failure
            // path.
            rsf.removeFailedSyncFiles();
            throw e;
        }finally{
            if(scp!=null){
                scp.close();
            }
        }
        return updateCount;
    }


    private long populateRowsToColumnarTables(long tableId, String tableName, String selectQuery, String idQuery) throws Exception{

        try{
            return populateRowsToColumnarTables(tableName, selectQuery, idQuery, tableId);

        }catch(RuntimeException e){

            // Only a timeout while queueing read batches halves the stored BATCH_COUNT, so the
            // next attempt fetches smaller batches. The current attempt still fails because the
            // exception is rethrown.
            if (e.getMessage() != null && e.getMessage().contains("The offer timed out for readBatchCount")){
                Integer oldBatchCount = SyncMetaDataCache.getInstance().getLoadProp(tableId,"BATCH_COUNT");
                // With no stored value the fallback is the zdb.sync.rowstore.fetchsize property,
                // default 100000, so the first timeout stores 50000. Repeated timeouts keep
                // halving it through integer division, e.g. 1 becomes 0.
                oldBatchCount = oldBatchCount != null ? oldBatchCount : Integer.getInteger("zdb.sync.rowstore.fetchsize",100000);

                //Decreasing the batch count by half
                int newBatchCount = oldBatchCount / 2;
                SyncMetaDataCache.getInstance().updateProp(tableId,"BATCH_COUNT",newBatchCount);
            }

            throw e;
        }
    }

    /**
     * The route depends on build flags, checked in this order: on-premise without batch loading
     * (Postgres insert-select, or a file copy-out and load script), then JDBC batching, and
     * otherwise the parallel fast loader. The argument order differs from the overload above, and
     * that order is what separates the two methods.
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

    private long populateRowsBySelectIntoOutCSVAndLoad(String tableName, String selectQuery) throws Exception{

        String fileNamePrefix  = ChangeDataController.sourceFileDir + tableName;

        // Any earlier export files for this table are cleared first, so the load script only ever
        // sees the file written in this run. The timestamp in the new file name keeps runs from
        // overwriting each other.
        String removeOldFileCommand = ScriptUtil.getOSScript().getFindAndDeleteWithPrefixCommand(tableName);

        ScriptUtil.executeCommandTask(removeOldFileCommand,false,true);

        String fileName = fileNamePrefix+"_"+System.currentTimeMillis()+".txt";
        String query = QueryUtil.getSQLString("SelectIntoOutFile",new Object[][]{{"QUERYSTRING",selectQuery},{"FILENAME",fileName}}, true);

        // The row count comes from the copy-out, not the load, and is narrowed through intValue().
        // Counts above Integer.MAX_VALUE would wrap.
        long rowsRead = Long.valueOf(OnPremiseRowStoreFetcherAndLoader.copyOut(rowStoreUserAdapter.getConnection().createStatement().getConnection(), fileName, query)).intValue();

        log("executing loadscript.sh");

        String loadScriptCommand = ScriptUtil.getOSScript().getLoadScriptCommand(tableName,fileName,false);
        ScriptUtil.executeCommandTask(loadScriptCommand);

        // The export file is deleted only after the load script returns without throwing. If the
        // load fails, the file is left in place until the prefix cleanup at the start of the next
        // run.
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

    private void updateTableWithStaging(String tableName, long insertCount,Adapter adapter) throws Exception{

        Object[][] data = new Object[][]{ {"TABLENAME",tableName}, {"PKCOLNAME", "__ZDBID"}};
        long startTime = System.currentTimeMillis();

        // On Postgres the three staging tables are analyzed before the deletes run. The timer is
        // restarted afterwards so the analyze time is not counted in the delete time.
        if(ChangeDataController.isPostgresEngine){
            String[] tableNames = {tableName+"_delete",tableName+"_delete_alone",tableName+"_insert"};
            Statistics.analyzeCStoreTable(tableNames, adapter);
            startTime = System.currentTimeMillis();
        }

        // Order matters here. Rows are removed by primary key using the _delete staging table,
        // then the _delete_alone rows, and only then are new rows inserted. Inserting first would
        // let the deletes remove freshly inserted rows that share a key.
        int delAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDelete", data).trim(), adapter);
        long diff = (System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();

        int delAffected2 = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteAlone", data).trim(), adapter);
        long diff2 = (System.currentTimeMillis() - startTime);
        int insAffected=0;
        long diff3=0;
        // With no inserted rows, both the insert step and the optional pre-insert delete are
        // skipped.
        if(insertCount > 0) {

            // When this option is enabled, delAffected is overwritten by the count from the
            // _insert delete. The vacuum threshold below then judges that count instead of the
            // first delete.
            if (SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId)) {
                startTime = System.currentTimeMillis();
                log("_insert_delete query : "+SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim());
                delAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim(), adapter);
            }

            startTime = System.currentTimeMillis();
            insAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncInsert", data).trim(), adapter);
            diff3 = (System.currentTimeMillis() - startTime);
        }

        // Tables whose delete count exceeds coldb.min.deleterows.size.for.vacuum (default 50000)
        // are queued for a rewrite, so repeated updates do not keep piling up deleted rows.
        if(delAffected > Integer.getInteger("coldb.min.deleterows.size.for.vacuum",50000)){
            FrequentlyUpdatedTablesRewriteScheduler.addToRewriteTablesList(tableName);
            LOGGER.log(Level.INFO, "Adding {0} for vacuum operation ",new Object[]{tableName});
        }

        // The first placeholder receives the table name, even though the text describes it as an
        // analyze time.
        LOGGER.log(Level.INFO, "Time taken to analyze all staging table is {0}, Delete Rows {1}, Delete Time {2}, Delete Alone Rows {3}, Delete Alone Time {4}, Insert Rows {5}, Insert Time {6}",
                new Object[]{tableName,delAffected,diff,delAffected2,diff2,insAffected,diff3});
    }


    private void useDMLForSync(String tableName, long insertCount, boolean executeInSameTransaction) throws Exception {
        Object[][] data = new Object[][]{ {"TABLENAME",tableName}, {"PKCOLNAME", "__ZDBID"}};
        // On Vectorwise the caller picks whether the staging merge joins the current transaction.
        // The other engines always run it either through shell scripts or in a new transaction.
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
        // The merge runs in a transaction of its own, so its deletes and inserts commit or roll
        // back as a unit, separately from the caller's transaction.
        ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
            public Object execute(Object callBackData) throws Exception {
                updateTableWithStaging( tableName,  insertCount, colStoreTransAdapter);
                LOGGER.log(Level.FINE, "dml update finished for tablename :{0}", tableName);
                return null;
            }
        }, null);
    }

    private void updateInsertDeleteTableForCombine(String tableName) throws Exception{

        // The temp table is dropped and then rebuilt, so the combine always reads a fresh copy of
        // the current staging rows.
        String query = QueryUtil.getSQLString("ZDBDropInsertDeleteTempTable", new Object[][]{{"TABLENAME",tableName}});
        SQLQueryAPI.executeUpdate(query, colStoreAdapter);

        query = QueryUtil.getSQLString("ZDBCreateInsertDeleteTempTable", new Object[][]{{"TABLENAME",tableName}});
        LOGGER.log(Level.INFO, "rows inserted into _insert_delete : {0}",SQLQueryAPI.executeUpdate(query, colStoreAdapter));
    }

    private int batchUpdate(String tableName, String queryString) throws Exception {
        Integer rowCount =  (Integer)SQLQueryAPI.executeQuery(queryString,this,tableName, rowStoreUserAdapter) ;
        // A null result means the handler saw an empty result set, so this returns 0.
        return rowCount == null ? 0 : rowCount;
    }

    public Object handleResult(ResultSet rs, Object callBackData) throws Exception{
        final String tableName = (String)callBackData;
        ResultSetMetaData resultMeta = null;
        // An empty result set returns the still-null metadata, which batchUpdate turns into a
        // count of 0. Because rs.next() has already advanced to the first row, ParallelLoader
        // receives a cursor positioned on that row.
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
                        // The insert statement is opened on a connection that joins the
                        // surrounding transaction, or creates one if none exists. That way the
                        // whole batch commits with the task's transaction.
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

    public void syncDB(boolean allowToIncreaseCoreThread, boolean isSchedulerSync, List[] dependingTablesList, boolean isDefaultCustomerSchedulerSync) throws Exception{

        long syncStartTime = Long.parseLong( getCurrentTime());
        Long dbSyncStartTime = null;

        // Only read-only data grids pass the start time down. Elsewhere synchronize receives null.
        if( DataGridInstanceFetchUtil.isReadOnlyDataGrid() ) { //Handling in read only datagrid
            dbSyncStartTime = new Long(syncStartTime);
        }

        int status  = 0;
        try {
            synchronize(allowToIncreaseCoreThread, isSchedulerSync, dependingTablesList, dbSyncStartTime, isDefaultCustomerSchedulerSync);

            // Status 1 is recorded only when no exception was swallowed and this is not a default
            // customer scheduler sync. The finally block writes the metadata row even when
            // synchronize throws, and in that case status stays 0.
            if(!isExceptionCaughtWhileDBSync && !isDefaultCustomerSchedulerSync){
                status  = 1;
            }
        } finally
        {
            long curTime = Long.parseLong( getCurrentTime());
            insertOrUpdateSyncTableMeta( new Object[][]{ {"ZUID",zuId},{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID},{"STATUS",status},{"STARTTIME",syncStartTime},{"ENDTIME",curTime}}, 4);

        }

    }

    private static void log(Object msg) {
        if(msg != null) {
            if (msg instanceof Exception) {
                LOGGER.log(Level.SEVERE, "Exception Caught while sync", (Exception) msg);
            } else {
                LOGGER.log(Level.INFO, msg.toString());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("server.dir","..");
        TemplateAPI.scanAndLoadSQLFiles(new String[]{System.getProperty("server.dir")+"/conf/ZohoDB/CdcQueries.xml"});
        long time = System.currentTimeMillis();
        sync();
        log("The time taken "+(System.currentTimeMillis()-time));
    }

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
     * With continueWhileException set, the error is logged and the sync goes on. If
     * isExceptionCaught is also set, the whole DB sync is marked as failed; a false value never
     * clears an earlier mark. Otherwise the exception is rethrown.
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

    public void setColDBInsertMode() throws Exception {
        String[] insertModeTypes = new String[]{"DEFAULT", "ROW", "BULK"};
        // colDBInsertMode indexes this array, so it must be 0, 1 or 2. Both the transactional and
        // the plain column-store adapters get the same mode.
        String query = "SET INSERTMODE " + insertModeTypes[ChangeDataController.colDBInsertMode];
        SQLQueryAPI.executeUpdate(query, colStoreTransAdapter);
        SQLQueryAPI.executeUpdate(query, colStoreAdapter);
    }

    public boolean isSyncLockRemoved(){
        return this.isSyncLockRemoved;
    }

    /**
     * On a read-write grid the local row-store adapter is returned. On any other grid the adapter
     * for the other grid is returned.
     */
    public ReUseRptSlaveAdapter getRWUserRowStoreAdapter() {
        if(DataGridInstanceFetchUtil.isReadWriteDataGrid()){
            return rowStoreUserAdapter;
        }
        return rowStoreUserAdapterOtherGrid;
    }

    String pregenSyncClusterID = null;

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

    public void addToCacheGenQueue(List<Long> tableIds){
        // Queueing is on unless coldb.cachegen.queue.add is set to something other than "true". A
        // null pregenSyncClusterID is passed through unchanged.
        if(Boolean.parseBoolean(System.getProperty("coldb.cachegen.queue.add","true"))) {
            RedisQueryAPI.addToCacheGenQueue(tableIds, pregenSyncClusterID, dbId);
        }
    }

    public boolean canUseColStoreTablesSyncMeta(){
        return Boolean.valueOf(System.getProperty("use.colstore.tables.for.sync.meta", "true"));
    }

    /**
     * By default sync metadata is kept in column-store tables. When that is switched off, a new
     * namespace admin adapter is built on every call.
     */
    public Adapter getSyncMetaAdapter(){
        if(canUseColStoreTablesSyncMeta()){
            return colStoreAdapter;
        }
        else{
            return getColDBNameSpaceAdminAdapter();
        }
    }

    public RptSlaveAdapter getColDBNameSpaceAdminAdapter() {
        return new RptSlaveAdapter(ChangeDataController.adminCredential);
    }


}
