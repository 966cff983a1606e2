/*
 * Keeps an in-memory cache, keyed by table id, of last sync times, table created times and three
 * load properties (SED type, extra varchar size, batch count), behind one eagerly built instance.
 * Building it bulk-loads sync times for flat and query tables and load properties for all tables,
 * and it sets the initialized flag only if every load succeeds. Sync-time readers are gated by
 * canUseCacheMeta and return null when it fails, while load-property and created-time getters read
 * their maps directly. updateCacheMeta, removeCacheMeta and updateProp keep the maps current.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncMetaDataCache {

    private static final Logger LOGGER = Logger.getLogger(SyncMetaDataCache.class.getName());
    /**
     * Built during class initialization, so the first use of this class runs the database loads in
     * the constructor.
     */
    private static final SyncMetaDataCache INSTANCE = new SyncMetaDataCache();
    //Stores All syncTime of FT and QT
    private ConcurrentHashMap<Long, Long> syncTimeMetaDataCacheMap = new ConcurrentHashMap<Long, Long>();

    //Stores the created time of table
    private ConcurrentHashMap<Long, Long> tableCreatedTimeMap = new ConcurrentHashMap<Long, Long>();
    
    /**
     * The load-property maps hold only non-null values, so a missing key means no value is known
     * for that table.
     */
    private ConcurrentHashMap<Long,Integer> tableIdVsExtraVarCharSize = new ConcurrentHashMap<Long,Integer>();
    
    private ConcurrentHashMap<Long,Integer> tableIdVsSEDType = new ConcurrentHashMap<Long,Integer>();
    
    private ConcurrentHashMap<Long,Integer> tableIdVsBatchCount = new ConcurrentHashMap<Long,Integer>();

    /**
     * Stays false if any startup load throws, and initialization runs only from the constructor,
     * so the gate then stays closed for the life of the instance.
     */
    private boolean isCacheInitialized;
    
    public static SyncMetaDataCache getInstance()
    {
        return INSTANCE;
    }

    private SyncMetaDataCache()
    {
        initializeSyncMetaDataCacheMap();
    }

    private void initializeSyncMetaDataCacheMap()
    {
        synchronized(this)
        {
            if(!isCacheInitialized)
            {
                try
                {
                    List<Object[]> tableSyncTimeList = RelationalUtil.getAllFlatTablesSyncTime();
                    List<Object[]> queryTableSyncTimeList = RelationalUtil.getAllQueryTablesSyncTime();
                    loadIntoCacheMap(tableSyncTimeList);
                    loadIntoCacheMap(queryTableSyncTimeList);
                    getLoadPropForAllTables().forEach(this :: updateLoadPropInCache);
                    // Set only after all three loads finish. Rows loaded before a failure stay in
                    // the maps and are still reachable through the ungated getters and
                    // getTableSyncTime with checkForFullSync.
                    this.isCacheInitialized = true;
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception while initializing sync time cache map",e);
                }
            }
        }
    }

    /**
     * Each row is [tableId, syncTime], parsed through toString, so numeric or string columns both
     * work. A null or empty list is ignored and null rows are skipped. A later row for the same id
     * overwrites an earlier one, so query-table times win over flat-table times on a clash.
     */
    private void loadIntoCacheMap(List<Object[]> syncTimeList)
    {
        if(syncTimeList != null && !syncTimeList.isEmpty())
        {
            for(Object[] syncTime : syncTimeList)
            {
                if(syncTime != null)
                {
                    long tableId = Long.parseLong(syncTime[0].toString());
                    long lastSyncTime = Long.parseLong(syncTime[1].toString());
                    syncTimeMetaDataCacheMap.put(tableId, lastSyncTime);
                }
            }
        }
    }
    
    /**
     * Values are cast, not parsed, so the id must be a Long and the rest Integer or null. A null
     * property leaves any existing entry unchanged.
     */
    private void updateLoadPropInCache(Object[] loadProps)
    {
        if(loadProps != null)
        {
            long tableId = (Long) loadProps[0];
            if(loadProps[1] != null)
            {
                tableIdVsSEDType.put(tableId, (Integer) loadProps[1]);
            }
            if(loadProps[2] != null)
            {
                tableIdVsExtraVarCharSize.put(tableId, (Integer) loadProps[2]);
            }
            if(loadProps[3] != null)
            {
                tableIdVsBatchCount.put(tableId, (Integer) loadProps[3]);
            }
        }
    }

    /**
     * The created-time map is filled only here, not at startup, and removeCacheMeta does not clear
     * it.
     */
    public void updateTableCreatedTimeMeta(long tableId,long syncTime)
    {
        tableCreatedTimeMap.put(tableId, syncTime);
    }

    //get the table created time by table id
    public Long getTableCreatedTime(long tableId)
    {
        return tableCreatedTimeMap.get(tableId);
    }

    public void updateCacheMeta(long tableId,long syncTime)
    {
        syncTimeMetaDataCacheMap.put(tableId, syncTime);
    }
    
    public void removeCacheMeta(long tableId) 
    {
        syncTimeMetaDataCacheMap.remove(tableId);
        tableIdVsExtraVarCharSize.remove(tableId);
        tableIdVsSEDType.remove(tableId);
        tableIdVsBatchCount.remove(tableId);
    }
    
    /**
     * All four conditions are checked on each call, so changing either system property at runtime
     * takes effect at once. An unset property counts as true.
     */
    private boolean canUseCacheMeta()
    {
        return Boolean.valueOf(System.getProperty("can.use.syncmeta.cache.map","true")) && 
            Boolean.valueOf(System.getProperty("use.colstore.tables.for.sync.meta","true")) && 
            this.isCacheInitialized && ChangeDataController.isCloudBuild;
    }

    /**
     * Returns null, not an empty map, when the gate is closed or the ids are null or empty, and
     * also when an element is not a Long, since that cast failure is caught and logged. Ids with
     * no cached time are left out: for ids {5, 9} with only 5→1000 cached, the result is {5=1000}.
     */
    public Map<Long,Long> getTableSyncTimeMap(Collection tableIds)
    {
        if(canUseCacheMeta() && tableIds != null && !tableIds.isEmpty())
        {
            try
            {
                Map<Long, Long> resultMap = new HashMap<Long, Long>();

                for (Object tableID : tableIds)
                {
                    Long tableId = (Long) tableID;
                    if (syncTimeMetaDataCacheMap.containsKey(tableId))
                    {
                        resultMap.put(tableId, syncTimeMetaDataCacheMap.get(tableId));
                    }
                }
                return resultMap;
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception while retrieving sync time meta map", e);
            }
        }
        return null;
    }

    /**
     * Same gate, null cases and omissions as getTableSyncTimeMap, but each hit becomes a row
     * [tableId, syncTime, 1], in the iteration order of tableIds.
     */
    public List<Object[]> getTableSyncTimeList(Collection tableIds)
    {
        if(canUseCacheMeta() && tableIds != null && !tableIds.isEmpty())
        {
            try
            {
                List<Object[]> resultList = new ArrayList<Object[]>();

                for(Object tableID : tableIds)
                {
                    Long tableId = (Long) tableID;
                    if(syncTimeMetaDataCacheMap.containsKey(tableId))
                    {
                        resultList.add(new Object[]{tableId, syncTimeMetaDataCacheMap.get(tableId), 1});
                    }
                }
                return resultList;
            } 
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception while retrieving sync meta list", e);
            }
        }
        return null;
    }

    public Long getTableSyncTime(long tableId)
    {
        return getTableSyncTime(tableId,false);
    }
    
    /**
     * Passing checkForFullSync true skips the gate, so a cached time is returned even when the
     * properties disable the cache or startup failed.
     */
    public Long getTableSyncTime(long tableId,boolean checkForFullSync)
    {
        if(canUseCacheMeta() || checkForFullSync)
        {
            if(syncTimeMetaDataCacheMap.containsKey(tableId))
            {
                return  syncTimeMetaDataCacheMap.get(tableId);
            }
        }
        return null;
    }

    public Object[] getTableSyncTimeArray(long tableId)
    {
        if(canUseCacheMeta())
        {
            if(syncTimeMetaDataCacheMap.containsKey(tableId))
            {
                return new Object[]{syncTimeMetaDataCacheMap.get(tableId),1};
            }
        }

        return null;
    }
    
    /**
     * The query text is looked up by key and run against the sync meta adapter, and each row feeds
     * updateLoadPropInCache.
     */
    private ArrayList<Object[]> getLoadPropForAllTables() throws Exception
    {
        String sql = QueryUtil.getSQLString("GetLoadPropForAllTables");
        return SQLQueryAPI.getAsListOfArray(sql, ChangeDataController.getSyncMetaAdapter());
    }

    /**
     * The column store is written first, so if that throws, the cache is left unchanged. Only the
     * three known column names update a map, with SED_DATE going to the SED type map. Any other
     * name is still written to the store but not cached.
     */
    public void updateProp(long tableId, String columnName, int columnValue) throws Exception
    {
        Object[][] args = {{"COLUMN_NAME", columnName}, {"TABLE_ID", tableId}, {"COLUMN_VALUE", columnValue}};
        ChangeDataController.updateColStoreMeta("LoadPropForTable", new RptSlaveAdapter(ChangeDataController.colDBServerIpCred), args);
        switch(columnName)
        {
            case "SED_DATE":
                tableIdVsSEDType.put(tableId, columnValue);
                break;
            case "EXTRA_VARCHAR_SIZE":
                tableIdVsExtraVarCharSize.put(tableId, columnValue);
                break;
            case "BATCH_COUNT":
                tableIdVsBatchCount.put(tableId, columnValue);
                break;
        }
    }
    
    /**
     * Uses the same name-to-map mapping as updateProp, so an unknown name and an uncached table
     * both give null.
     */
    public Integer getLoadProp(long tableId, String columnName)
    {
        switch(columnName)
        {
            case "SED_DATE":
                return tableIdVsSEDType.get(tableId);
            case "EXTRA_VARCHAR_SIZE":
                return tableIdVsExtraVarCharSize.get(tableId);
            case "BATCH_COUNT":
                return tableIdVsBatchCount.get(tableId);
        }
        return null;
    }
    
}
