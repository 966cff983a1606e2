/*
 * Periodic timer task that takes slow databases recorded in a Redis sorted set for this node and
 * arranges for their view query tables to be materialized. On a read-only data grid it deletes the
 * query-table sync status rows of those databases, so the next database sync materializes them. On
 * a read-write grid it finds each database's view query tables, orders them by level and submits
 * them as jobs to the cluster-wise sync queue. A static request counter names each run for logging
 * and is passed along with the submitted jobs. Free disk space and per-user or per-database
 * opt-outs decide which entries are processed.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.RelationalAPI;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.migration.Migration;
import com.zoho.columnardb.sync.ClusterwiseSyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class QueryTableMaterializer extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(QueryTableMaterializer.class.getName());

    /**
     * Bytes in a gibibyte, used only to print disk sizes in the low-space log message.
     */
    private static final long GB = 1024 * 1024 * 1024L;

    /**
     * Static, so it persists across runs; it is incremented once per enabled run and wrapped using
     * maxCounter below.
     */
    private static int requestIdCounter = 0;

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("Clusterwise Job Scheduler - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());

            /**
             * To update the SyncMetaData for views
             */
            Migration.updateSyncMetaDataForViews();

            // The view sync metadata update above runs on every tick, even when materialization is
            // turned off here.
            if (!ChangeDataController.isQueryTableMaterializerNeeded) {
                return;
            }

            /**
             * Sets the request id for logging
             */
            requestIdCounter++;
            String requestId = "QM_" + requestIdCounter;
            LogClientThreadLocal.setRequestID(requestId);
            LogClientThreadLocal.setUserInfo(requestId, -1l);

            // Number of runs per day: with an interval of 30 minutes this is 1440 / 30 = 48. The
            // run that reaches 49 still logs as QM_49 and then resets the counter to 1, so the
            // next run is QM_2.
            int maxCounter = (24 * 60) / ChangeDataController.queryTableMaterializerInterval;
            if(requestIdCounter > maxCounter) {
                requestIdCounter = 1;
            }

            LOGGER.log(Level.INFO, "-----> Automated query table materialization started <-----");

            // Each entry is a string of the form zuid:zsoid:dbid; maxDBToBeMaterialized is passed
            // to the read to bound how many entries are selected.
            Set<String> entries = RedisQueryAPI.zrevrangeByScore("COLDB_ON_THE_FLY_SLOW_DBS_" + ChangeDataController.nodeID, ChangeDataController.maxDBToBeMaterialized);
            if (entries != null && !entries.isEmpty()) {

                LOGGER.log(Level.INFO, "Entries read from redis are : {0}", entries);

                /**
                 * After submitting the query tables for materialization
                 * the entries are removed from redis.
                 */
                
                List<Long> dbids = new ArrayList<>();
                for (String entry : entries) {
                    // Parsing expects three colon-separated numeric fields; a malformed entry
                    // throws and ends the whole run through the outer catch.
                    String[] value = entry.split(":");
                    long zuid = Long.parseLong(value[0]);
                    long zsoid = Long.parseLong(value[1]);
                    long dbid = Long.parseLong(value[2]);
					
                    // For materializing all the tables of the db in one go
                    
                    /**
                     * making sure enough disk space is available
                     */
                    
                   if(!isDiskSpaceAvailable()) {
                   		LOGGER.log(Level.SEVERE, "Materialization for query tables in DBID : {0} is failed to submit the task because of less disk space", dbid);
                   		// Stops processing all remaining entries. On a read-write grid the
                   		// unprocessed entries stay in Redis for a later run, while on a read-only
                   		// grid the bulk removal below still deletes every entry read.
                   		break;
                   }
                   
                    if (isAutomatedMaterializationAllowed(zuid, dbid)) {

                        // A read-only grid only collects ids here and handles them together after
                        // the loop; a read-write grid submits and removes entries one by one.
                        if (DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
                            dbids.add(dbid);
                        } else if (DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
                            submitMaterializationJobInClusterWiseSyncQueue(zuid, zsoid, dbid);
                            // The entry is removed even when submission failed inside the helper,
                            // because that helper logs its exceptions instead of rethrowing them.
                            // Only a failure while creating the adapter, which happens outside its
                            // try, skips this removal.
                            RedisQueryAPI.zrem("COLDB_ON_THE_FLY_SLOW_DBS_" + ChangeDataController.nodeID, entry);
                        }
                    }
                }

                /**
                 * deletes the sync status entries for the query tables
                 * so that they get materialized in the next dbsync
                 */
                if (DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
                    removeQueryTableSynEntries(dbids);
                    // Removes every entry read this run, including entries skipped by the opt-out
                    // checks or left over after a low-disk break.
                    RedisQueryAPI.zrem("COLDB_ON_THE_FLY_SLOW_DBS_" + ChangeDataController.nodeID, entries.toArray(new String[0]));
                    LOGGER.log(Level.INFO, "Sync entries for all query tables are removed succesfully in the next dbsync they will get materialized");
                }
                return;
            } else {
                LOGGER.log(Level.INFO, "No entries in redis so returning ...");
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem in QueryTableMaterializer", e);
        }
    }

    public static boolean isAutomatedMaterializationAllowed(long zuid, long dbid) {
        // The opt-out sets hold ids as strings, so the numeric ids are converted to text before
        // lookup.
        return !ChangeDataController.autoQTMaterializationDisabledUsers.contains(zuid + "") && !ChangeDataController.autoQTMaterializationDisabledDBs.contains(dbid + "");
    }

    /**
     * Checks whether the usable space of /home is above the safe percentage
     */
    private static boolean isDiskSpaceAvailable() {
    	
    	// Outside cloud builds, or when the check is turned off, space is always reported as
    	// available.
    	if(ChangeDataController.isCloudBuild && ChangeDataController.isDiskSpaceCheckNeededForMaterializer) {
    	
    	//for checking disk space.
        boolean isSpaceAvailable = false;
        
        File f = new File("/home");
        // The long division truncates before conversion to double: 35.9 GB usable of 100 GB gives
        // 35. The check is strict, so a value equal to safeSpacePercentage counts as too little
        // space.
        double availableSpacePercentage = ((f.getUsableSpace() * 100L) / f.getTotalSpace());
        if (availableSpacePercentage > ChangeDataController.safeSpacePercentage) {
            isSpaceAvailable = true;
        } else {
            LOGGER.log(Level.SEVERE, "\nUsable Space : {0} % \nFreeSpace : {1} GB\nTotalSpace : {2} GB\n", new Object[]{availableSpacePercentage, f.getUsableSpace() / GB, f.getTotalSpace() / GB});
        }
        
        return isSpaceAvailable;
    	}
    	return true;
    }
    
    
    /**
     * Submits one database's view query tables to the cluster-wise sync queue in ascending level
     * order. It first records materialization level 0 and the materializer kill time for the
     * database in the shared sync configuration maps. Exceptions after the adapter is created are
     * logged, not rethrown, and the reused connection is closed in every case.
     */
    private static void submitMaterializationJobInClusterWiseSyncQueue(long zuid, long zsoid, long dbid) throws Exception {
        ReUseRowStoreAdapter customerDBAdapter = new ReUseRowStoreAdapter(RowStoreUtil.getUserCredentials(zsoid));
        try {
            // These map entries are written before any checks, so they stay set even when the
            // database turns out to have no query tables or no views.
            SyncConfigurationUtil.materializationLevelConfigurationMap.put(dbid, 0);
            SyncConfigurationUtil.queryKillTimeConfigurationMap.put(dbid, ChangeDataController.queryTableMaterializerKillTime);

            String getQueryTableIDsQry = QueryUtil.getSQLString("GetQueryTableIdsInDB", new Object[][]{{"DBID", dbid}});
            ArrayList allQueryTableIds = SQLQueryAPI.getAsList(getQueryTableIDsQry, 1, customerDBAdapter);

            if (allQueryTableIds == null) {
                LOGGER.log(Level.INFO, "No query tables are present in user db : {0}", dbid);
                return;
            }
            // Only query tables that the columnar store reports as views are submitted.
            ArrayList<Long> qtViewTableIds = getViewQueryTableIds(allQueryTableIds);
            if (qtViewTableIds == null || qtViewTableIds.isEmpty()) {
                LOGGER.log(Level.INFO, "No Views present in DBID : {0}", dbid);
                return;
            }
            DBObject dbo = RelationalAPI.getDBObject(dbid, customerDBAdapter);
            Map<Long, Integer> allQueryTablesLevelMap = dbo.getQueryTableLevelMap();
            Map<Long, Integer> viewQueryTableLevelMap = new HashMap<Long, Integer>();
            for (Long viewQTId : qtViewTableIds) {
                viewQueryTableLevelMap.put(viewQTId, allQueryTablesLevelMap.get(viewQTId));
            }

            // Sorts ascending by level and collects into a LinkedHashMap so that order is kept;
            // levels {7:2, 5:0, 9:1} give key order 5, 9, 7. The keys come from a map and are
            // already unique, so the merge function is never applied.
            viewQueryTableLevelMap = viewQueryTableLevelMap.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByValue())
                    .collect(
                            Collectors.toMap(e -> e.getKey(), e -> e.getValue(),
                                    (e1, e2) -> e2, LinkedHashMap::new));

            // The customer connection's address with a _QT suffix is passed as the cluster address
            // argument for these jobs.
            String clusterIpAddress = customerDBAdapter.credForGetConn.ipAddr + "_QT";

            ClusterwiseSyncQueue clusterWiseSynQueue = ClusterwiseSyncQueue.getClusterwiseSyncQueue();
            // The returned count can be lower than the number of views; the log line reports it as
            // submitted out of total.
            int submittedJobCount = clusterWiseSynQueue.addQueryTablesToCustomerSet(zuid, zsoid, dbid, new ArrayList<>(viewQueryTableLevelMap.keySet()), clusterIpAddress, requestIdCounter);
            LOGGER.log(Level.INFO, "QueryTable materialization no. jobs = {0} out of {1} are submitted\nSorted query table ids based on level : {2}", new Object[]{submittedJobCount, qtViewTableIds.size(), viewQueryTableLevelMap.keySet()});

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while submitting the jobs to cluster wise syncqueue in  QueryTableMaterializer", e);
        } finally {
            customerDBAdapter.closeReUsedCon();
        }
    }

    /**
     * Deletes the query-table sync status rows for all the given databases and this instance id in
     * one statement on the sync metadata store. Errors are logged, not rethrown.
     */
    private static void removeQueryTableSynEntries(List<Long> dbIdsList) {
        try {
            Long[] dbIds = dbIdsList.toArray(new Long[0]);
            String removeQueryTableSyncEntries = QueryUtil.getSQLString("DeleteQueryTableSyncStatusEntries", new Object[][]{{"DBIDS", dbIds}, {"INSTANCE_ID", ChangeDataController.instanceID}});
            SQLQueryAPI.executeUpdate(removeQueryTableSyncEntries, ChangeDataController.getSyncMetaAdapter());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing the entries from CustomerQueryTableSyncStatus", e);
        }

    }

    /**
     * Asks the columnar store which of the given query tables are views and returns their numeric
     * ids. Each id is turned into a quoted table name 't_<id>', and the names are queried in
     * batches of 100. On any error the ids gathered so far are returned.
     */
    public static ArrayList<Long> getViewQueryTableIds(ArrayList queryTableIds) {

        ReUseRowStoreAdapter colStoreAdapter = new ReUseRowStoreAdapter(ChangeDataController.colDBServerIpCred);

        ArrayList viewQueryTableNames = new ArrayList();
        ArrayList<Long> viewQueryTableIds = new ArrayList<Long>();
        ArrayList<String> allQueryTableNames = new ArrayList<String>();
        try {

            for (Object qtId : queryTableIds) {
                allQueryTableNames.add("'t_" + qtId + "'");
            }

            int limit = 100, totalQueryTableCount = queryTableIds.size();
            // For 250 ids, iterCount = 2 and leftOver = 50, giving the batches [0,100), [100,200)
            // and then [200,250).
            int iterCount = totalQueryTableCount / limit, leftOver = totalQueryTableCount % limit;
            
            // The view lookup query used depends on which columnar engine is configured.
            String qryName = ChangeDataController.isVectorwiseEngine ? "GetVWViews" : "GetCSTOREViews";

            for (int i = 0; i < iterCount; i++) {
                String getViewsQry = QueryUtil.getSQLString(qryName, new Object[][]{{"TABLES_NAMES", String.join(",", allQueryTableNames.subList(i * limit, (i + 1) * limit))}});
                viewQueryTableNames.addAll(SQLQueryAPI.getAsList(getViewsQry, 1, colStoreAdapter));
            }
            if (leftOver != 0) {
                String getViewsQry = QueryUtil.getSQLString(qryName, new Object[][]{{"TABLES_NAMES", String.join(",", allQueryTableNames.subList(iterCount * limit, totalQueryTableCount))}});
                viewQueryTableNames.addAll(SQLQueryAPI.getAsList(getViewsQry, 1, colStoreAdapter));
            }

            for (Object viewQTName : viewQueryTableNames) {
                // Drops the leading t_ from each returned table name to recover the id, so t_1234
                // becomes 1234; a name of any other shape makes parsing throw into the catch
                // below.
                viewQueryTableIds.add(Long.parseLong(viewQTName.toString().trim().substring(2)));
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed in getting query tables which are views from coldb ", e);
        } finally {
			colStoreAdapter.closeReUsedCon();
		}

        return viewQueryTableIds;

    }
}
