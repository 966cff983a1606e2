/*
 * Keeps two in-memory LRU caches in static fields, so every instance shares them. The first holds
 * data-model meta: whole databases keyed "dbID" and clusters keyed "dbID_clusterID", with
 * per-audience generated queries attached to the same keys. The second holds column data holders.
 * Each store compares the object's approximate size with a per-object threshold, then asks the
 * canBe...Cached check whether it fits under the count or memory limit that DataModelUtil names,
 * and otherwise evicts the oldest keys through removeLeastUsed... before inserting. Inserts and
 * database or column-data reads write a millisecond timestamp into a key/time map, which eviction
 * sorts, while running byte totals follow every insert, replace and removal.
 */
package com.zoho.nlp.cache;

import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnDataHolder;
import com.zoho.nlp.datamodel.data.ColumnDataUtil;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.querysuggestion.SuggestedQueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NLPDMLRUCache implements NLPDMCache{

    private static final Logger LOGGER = Logger.getLogger(NLPDMLRUCache.class.getName());
    
    /**
     * Holds both NLPDataBase and NLPCluster values in one map, so each reader casts according to
     * the key form it built.
     */
    private static Map<String, Object> dbIDNLPMetaMap = new HashMap();
    /**
     * Maps a key to its last access time; eviction sorts the values and maps each time back to its
     * key.
     */
    private static BidirectionalMap<String, Long> dbIDVSLastMetaAccessMap = new BidirectionalMap();
    /**
     * Maps a meta key to an inner map from audience key ("OWNERORADMIN" or a user ZUID string) to
     * queries; an entry goes away whenever its meta key is dropped or evicted.
     */
    private static Map<String, Map<String, SuggestedQueryWrapper>> dbIDGeneratedQueryMap = new HashMap();
    /**
     * The sum of getApproxMem() over the stored meta objects. Replacing an existing key subtracts
     * the old size before adding the new one.
     */
    private static long approxMemConsumedByMeta = 0;
    
    /**
     * Column data keyed by "dbID" or by the key ColumnDataUtil builds from a database and cluster
     * ID.
     */
    private static Map<String, ColumnDataHolder> dbIDNLPDataMap = new HashMap<>();
    private static BidirectionalMap<String, Long> dbIDVSLastDataAccessSRLMap = new BidirectionalMap();
    /**
     * Running sum of getApproxMem() over the dbIDNLPDataMap values, kept by setColumnDataHolder,
     * dropData and removeLeastUsedData.
     */
    private static long approxMemConsumedBySRLData = 0;
        
    @Override
    public synchronized  NLPDataBase getNLPDataBase(Long dbID) {
        
        String key  = dbID.toString();
        if (dbIDNLPMetaMap.containsKey(key)) {
            NLPDataBase nlpDataBase = (NLPDataBase)dbIDNLPMetaMap.get(key);
            // A hit refreshes the access time, which moves this database to the back of the
            // eviction order; a miss logs and returns null.
            Long curTime = System.currentTimeMillis();
            dbIDVSLastMetaAccessMap.put(dbID.toString(), curTime);
            return nlpDataBase;
        }
        LOGGER.log(Level.WARNING,"Requested data model is not available in LRUCache");
        
        return null;        
    }

    @Override
    public synchronized NLPCluster getNLPCluster(Long dbID, Long clusterID) {
        // Clusters are looked up under "dbID_clusterID", so 42 and 7 give "42_7"; a hit here
        // leaves the access time as it is.
        String key = dbID + "_" + clusterID;
        if (dbIDNLPMetaMap.containsKey(key)) {
            return (NLPCluster)dbIDNLPMetaMap.get(key);
        }
        LOGGER.log(Level.WARNING,"Requested cluster/data model is not available in LRUCache");
        return null;
    }

    
    
    @Override
    public synchronized void drop(Long dbID) {
        // Clears both caches for this database and for all of its clusters.
        dropMeta(dbID);
        dropData(dbID);
    }

    
    public synchronized void dropMeta(Long dbID) {
        String dbIDStr  = dbID.toString();
        // Keys are collected first and removed in a second pass, since removing through the map
        // while iterating its keySet throws ConcurrentModificationException.
        Set<String> removeList = new HashSet<String>();
        for(String key:dbIDNLPMetaMap.keySet()) {
           // A key matches if it is the database itself or starts with "dbID_", so dbID 4 removes
           // "4" and "4_7" but not "42".
           if(key.equals(dbIDStr) || key.startsWith(dbIDStr + "_")) {
               removeList.add(key);
           }
        }
        //actual removal
        for(String key:removeList) {
            // The size is subtracted while the object is still reachable, which keeps
            // approxMemConsumedByMeta equal to the sum over what remains.
            Object metaObj = dbIDNLPMetaMap.get(key);
            subMetaObjMem(metaObj);
            dbIDNLPMetaMap.remove(key);
            dbIDVSLastMetaAccessMap.removeKey(key);
            if(dbIDGeneratedQueryMap.containsKey(key)) {
                dbIDGeneratedQueryMap.remove(key);
            }
        }
    }
    
    
    /**
     * The meta map, its access-time map, the generated queries and the byte total are reset here.
     * The column data cache is left as it is.
     */
    @Override
    public synchronized void dropAll() {
        empty();
        dbIDVSLastMetaAccessMap = new BidirectionalMap();
        dbIDGeneratedQueryMap = new HashMap();
        approxMemConsumedByMeta = 0;
    }
    
    private synchronized void empty() {
       dbIDNLPMetaMap = new HashMap();
    }
    

    @Override
    public synchronized void storeNLPDataBase(NLPDataBase nlpDataBase, Long dbID) {
        String key  = dbID.toString();
        // Objects at or above the per-object threshold are skipped without being cached or logged.
        long approxMemOfNLPDatabase = nlpDataBase.getApproxMem();
        if(approxMemOfNLPDatabase < DataModelUtil.getThresholdMemForMetaLRUCache()) {
            // Eviction runs only for a new key that does not fit; replacing an existing key never
            // evicts. In memory mode with a 1000-byte limit, 900 used and a new 150-byte database,
            // 1050 is not below 1000, so removeLeastUsedMeta runs.
            if(!dbIDNLPMetaMap.containsKey(key) && !canBeMetaCached(approxMemOfNLPDatabase)) {
                if (!removeLeastUsedMeta(approxMemOfNLPDatabase)) {
                    LOGGER.log(Level.SEVERE, "No Space to Store, LRU removal failed!");
                    return;
                }
            }
            //ideally the code can come here only when canBeMetaCached true, or sufficient space made using removeleastused logic above, just safety check
            subMetaObjMem(dbIDNLPMetaMap.get(key));
            updateDBIDNLPMetaDBMap(key, nlpDataBase);
            // The size of any replaced entry was subtracted above, so storing a 100-byte
            // database twice leaves the total at 100.
            addLRUConsumedMetaMem(approxMemOfNLPDatabase);
            // The timestamp is written last, so the entry just stored is the newest in the
            // eviction order.
            updateDBIDLastAccessMetaMap(key, System.currentTimeMillis());
        }
    }

    @Override
    public synchronized void storeNLPCluster(NLPCluster nlpCluster, Long dbID, Long clusterID) {
        long approxMemOfNLPCluster = nlpCluster.getApproxMem();
        if(approxMemOfNLPCluster < DataModelUtil.getThresholdMemForMetaLRUCache()) {
            // The key uses the cluster's own getClusterID(), not the clusterID argument.
            String key = dbID + "_" + nlpCluster.getClusterID();
            if(!dbIDNLPMetaMap.containsKey(key) && !canBeMetaCached(approxMemOfNLPCluster)) {
                if (!removeLeastUsedMeta(approxMemOfNLPCluster)) {
                    LOGGER.log(Level.SEVERE, "No Space to Store, LRU removal failed!");
                    return;
                }
            }
            subMetaObjMem(dbIDNLPMetaMap.get(key));
            updateDBIDNLPMetaClusterMap(key,nlpCluster);
            addLRUConsumedMetaMem(approxMemOfNLPCluster);
            updateDBIDLastAccessMetaMap(key, System.currentTimeMillis());
        }
    }

    private synchronized void updateDBIDLastAccessMetaMap(String key, Long time) {
        dbIDVSLastMetaAccessMap.put(key,time);
    }

    private synchronized void updateDBIDNLPMetaClusterMap(String key, NLPCluster nlpCluster) {
        dbIDNLPMetaMap.put(key,nlpCluster);
    }
    
    private synchronized void updateDBIDNLPMetaDBMap(String key, NLPDataBase nlpDatabase) {
        dbIDNLPMetaMap.put(key,nlpDatabase);
    }

    
    @Override
    public synchronized Boolean containsNLPDataBase(Long dbID) {
        // Checks presence only and does not touch the access time.
        String key = dbID.toString();
        return dbIDNLPMetaMap.containsKey(key);
    }

    @Override
    public synchronized SuggestedQueryWrapper getGeneratedQueries(Long dbID,Boolean isAllViewAccessible) {
        String key = dbID.toString();
        if(dbIDGeneratedQueryMap.containsKey(key)) {
            String newKey;
            // A null flag counts as false, so the lookup falls back to the calling user's ZUID
            // from DataModelUtil.
            if(isAllViewAccessible!=null && isAllViewAccessible)
                newKey = "OWNERORADMIN";
            else
                newKey = DataModelUtil.getUserZUID().toString();
            Map<String, SuggestedQueryWrapper> dbKeysMap = dbIDGeneratedQueryMap.get(key);
            // A missing audience entry ends in the same warning and null as a missing database.
            if(dbKeysMap.containsKey(newKey))
                return dbKeysMap.get(newKey);
            
        }
        LOGGER.log(Level.WARNING, "Requested DB does not have the generated query in LRU!!!");
        return null;
    }
    
    @Override
    public synchronized SuggestedQueryWrapper getGeneratedQueries(Long dbID,Long clusterID,Boolean isAllViewAccessible) {
        // Same lookup as the database overload, keyed by "dbID_clusterID".
        String key = dbID + "_" + clusterID;
        if(dbIDGeneratedQueryMap.containsKey(key)) {
            String newKey;
            if(isAllViewAccessible!=null && isAllViewAccessible)
                newKey = "OWNERORADMIN";
            else
                newKey = DataModelUtil.getUserZUID().toString();
            Map<String, SuggestedQueryWrapper> dbKeysMap = dbIDGeneratedQueryMap.get(key);
            if(dbKeysMap.containsKey(newKey))
                return dbKeysMap.get(newKey);
            
        }
        LOGGER.log(Level.WARNING,"Requested DB_Cluster does not have the generated query in LRU!!!");
        return null;
    }
    

    @Override
    public synchronized Boolean storeGeneratedQueries(Long dbID,SuggestedQueryWrapper generatedQueries,Boolean isAllViewAccessible) {
        String key  = dbID.toString();
        // Queries are attached only to a database whose meta is cached, so dropping or evicting
        // that meta discards them too.
        if(dbIDNLPMetaMap.containsKey(key)) {
            String newKey;
            if(isAllViewAccessible!=null && isAllViewAccessible)
                newKey = "OWNERORADMIN";
            else
                newKey = DataModelUtil.getUserZUID().toString();
            Map<String,SuggestedQueryWrapper> dbKeysMap = new HashMap<String,SuggestedQueryWrapper>();
            // The existing inner map is reused when present, so other audiences' queries survive;
            // a repeat store for the same audience overwrites.
            if(dbIDGeneratedQueryMap.containsKey(key)) 
                dbKeysMap = dbIDGeneratedQueryMap.get(key);
            dbKeysMap.put(newKey, generatedQueries);
            dbIDGeneratedQueryMap.put(key, dbKeysMap);
            return true;
        }
        LOGGER.log(Level.WARNING,"Sorry, queries not stored as the respective mera information is not available in LRU cache");
        return false;
    }
    
    @Override
    public synchronized Boolean storeGeneratedQueries(Long dbID,Long clusterID,SuggestedQueryWrapper generatedQueries,Boolean isAllViewAccessible) {
        // Same as the database overload, but the "dbID_clusterID" key must already hold cached
        // meta.
        String key = dbID + "_" + clusterID;
        if(dbIDNLPMetaMap.containsKey(key)) {
            String newKey;
            if(isAllViewAccessible!=null && isAllViewAccessible)
                newKey = "OWNERORADMIN";
            else
                newKey = DataModelUtil.getUserZUID().toString();
            Map<String,SuggestedQueryWrapper> dbKeysMap = new HashMap<String,SuggestedQueryWrapper>();
            if(dbIDGeneratedQueryMap.containsKey(key)) 
                dbKeysMap = dbIDGeneratedQueryMap.get(key);
            dbKeysMap.put(newKey, generatedQueries);
            dbIDGeneratedQueryMap.put(key, dbKeysMap);
            return true;
        }
        LOGGER.log(Level.WARNING, "Sorry, queries not stored as the respective mera information is not available in LRU cache");
        return false;
    }
    
    public static synchronized String getApproxMemOccupiedByMeta() {
        // Formats the running byte total with DataModelUtil; the total is only as exact as each
        // getApproxMem().
        return DataModelUtil.getMemInString(approxMemConsumedByMeta);
    }

    /**
     * Frees room for an incoming object of currMetaObjMemSize bytes and returns TRUE when the
     * caller may insert.
     */
    private synchronized  Boolean removeLeastUsedMeta(long currMetaObjMemSize) {
        String lruMech = DataModelUtil.getLRUMechanismForMeta();
        // Count mode drops a fixed batch of up to LRU_LIMIT of the oldest entries, whatever their
        // size; any exception ends the attempt with FALSE.
        if(lruMech.equals("count")) {
            try {
                List<Long> timeStampList = new ArrayList(dbIDVSLastMetaAccessMap.getValSet());
                // Ascending order puts the least recently used key first.
                Collections.sort(timeStampList);
                for(int i=0;i<DataModelConstants.LRU_LIMIT.intValue() && i<dbIDNLPMetaMap.size();i++) {
                    // removeVal hands back the key stored with this timestamp and drops that pair
                    // from the access map.
                    String id = dbIDVSLastMetaAccessMap.removeVal(timeStampList.get(i));
                    Object metaObj = dbIDNLPMetaMap.get(id);
                    // The size is subtracted and the generated queries are removed with the meta,
                    // as in dropMeta.
                    subMetaObjMem(metaObj);
                    dbIDNLPMetaMap.remove(id); 
                    if(dbIDGeneratedQueryMap.containsKey(id)) {
                        dbIDGeneratedQueryMap.remove(id);
                    } 
                }
                return Boolean.TRUE;
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to remove least recently used db", e);
                return Boolean.FALSE;
            }
        }
        else if(lruMech.equals("memory")) {//get least recently used meta object, remove it, and check if consumed memory is less than max mem allocated
            List<Long> timeStampList = new ArrayList(dbIDVSLastMetaAccessMap.getValSet());
            Collections.sort(timeStampList);
            for(int i=0;i<timeStampList.size();i++) {
                String id = dbIDVSLastMetaAccessMap.removeVal(timeStampList.get(i));
                Object metaObj = dbIDNLPMetaMap.get(id);
                subMetaObjMem(metaObj);
                dbIDNLPMetaMap.remove(id);
                if(dbIDGeneratedQueryMap.containsKey(id)) {
                    dbIDGeneratedQueryMap.remove(id);
                }
                // Entries are evicted one at a time, and the loop stops once the total plus the
                // incoming size is under the cap: with a limit of 1000, 900 used and 150 incoming,
                // evicting a 100-byte entry gives 800+150=950 and returns TRUE.
                long newMemReq =  approxMemConsumedByMeta + currMetaObjMemSize;
                if(newMemReq < DataModelUtil.getMaxMemForLRUMeta()) 
                    return Boolean.TRUE;
            }
            // Every timed entry is already evicted and the object still does not fit, so the
            // caller logs and skips the store.
            return Boolean.FALSE;
        }
        // An unrecognised mechanism name evicts nothing and refuses the store.
        return Boolean.FALSE;
    }

    /**
     * Count mode compares the number of meta entries with DataModelUtil's limit; memory mode needs
     * the total plus the new size to stay strictly below the byte cap. Any other mechanism string
     * gives FALSE.
     */
    private  Boolean canBeMetaCached(long currMetaObjMem) {
        String lruMech = DataModelUtil.getLRUMechanismForMeta();
        if(lruMech.equals("count")) {
            if(dbIDNLPMetaMap.size() < DataModelUtil.getMetaDataLRULimit().intValue() )
                return Boolean.TRUE;
            else 
                return Boolean.FALSE;
        }
        else if(lruMech.equals("memory")) {
            if((approxMemConsumedByMeta + currMetaObjMem) < DataModelUtil.getMaxMemForLRUMeta() )
                return Boolean.TRUE;
            else 
                return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }
    
    private synchronized void subMetaObjMem(Object metaObj) {
        // Accepts null, as get returns for an absent key, and subtracts only for the two meta
        // types stored here.
        if(metaObj!=null) {
            if(metaObj instanceof NLPDataBase) {
                NLPDataBase tempNLPDatabase  = (NLPDataBase)metaObj;
                long tempApproxMem = tempNLPDatabase.getApproxMem();
                subLRUConsumedMetaMem(tempApproxMem);
            }
            else if(metaObj instanceof NLPCluster) {
                NLPCluster tempNLPCluster = (NLPCluster)metaObj;
                long tempApproxMem = tempNLPCluster.getApproxMem();
                subLRUConsumedMetaMem(tempApproxMem);  
            }
        }
    }
    
    private synchronized void addLRUConsumedMetaMem(long memToBeAdded) {
        approxMemConsumedByMeta += memToBeAdded;
    }

    private synchronized void subLRUConsumedMetaMem(long memToBeSubracted) {
        approxMemConsumedByMeta -= memToBeSubracted;
    }

    @Override
    public synchronized ColumnDataHolder getColumnDataHolder(Long dbID) {
        // Database-level column data uses the plain "dbID" key, while the cluster overloads use
        // ColumnDataUtil.getDBClusterKey.
        String key  = dbID.toString();
        return getColumnDataHolder(key);
    }
    
    
    public synchronized void dropData(Long dbID) {
        String dbIDStr = dbID.toString();
        Set<String> removeList = new HashSet<String>();
        for(String key:dbIDNLPDataMap.keySet()) {
            // Keys are compared by their first "_"-separated token, so for dbID 4 a key "4" or one
            // starting "4_" matches while "42_7" does not.
            String []keyTokens = key.split("_");
            String targetDBID = keyTokens[0];
            if(dbIDStr.equals(targetDBID))
                removeList.add(key);            
        }
        // The second pass removes entries after iteration ends and adjusts the byte total and the
        // access times.
        for(String key:removeList) {
            ColumnDataHolder columnDataHolder = dbIDNLPDataMap.get(key);
            subColumnDataMem(columnDataHolder);
            dbIDNLPDataMap.remove(key);
            dbIDVSLastDataAccessSRLMap.removeKey(key);
        }
    }

 
    @Override
    public synchronized void setColumnDataHolder(ColumnDataHolder columnDataHolder,Long dbID) {
        String key = dbID.toString();
        setColumnDataHolder(key, columnDataHolder);
    }

    
    @Override
    public synchronized  Boolean containsEnumData(Long dbID) {
        String key = dbID.toString();
        // Checks the database-level key only and leaves the access time as it is.
        return (dbIDNLPDataMap.containsKey(key));
    }

    @Override
    public synchronized void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbID,Long clusterID) {
        String key = ColumnDataUtil.getDBClusterKey(dbID, clusterID);
        setColumnDataHolder(key,columnDataHolder);
    }

    @Override
    public synchronized ColumnDataHolder getColumnDataHolder(Long dbID, Long clusterID) {
        String key = ColumnDataUtil.getDBClusterKey(dbID, clusterID);
        return getColumnDataHolder(key);
    }
    
    public static synchronized String getapproxMemConsumedBySRLData() {
        return DataModelUtil.getMemInString(approxMemConsumedBySRLData);
    }

    private synchronized ColumnDataHolder getColumnDataHolder(String key) {
        // A hit refreshes the access time; a miss logs and returns null.
        if(dbIDNLPDataMap.containsKey(key)) {
            ColumnDataHolder columnDataHolder = dbIDNLPDataMap.get(key);            
            Long curTime = System.currentTimeMillis();
            dbIDVSLastDataAccessSRLMap.put(key, curTime);
            return columnDataHolder;
        }
        else {
            LOGGER.log(Level.WARNING,"Requested enum data is not available in LRUCache");
            return null;
        }
    }

    /**
     * Follows the same rules as storeNLPDataBase: oversize objects are ignored, and replacing a
     * key subtracts the old size before adding the new one.
     */
    private synchronized void setColumnDataHolder(String key,ColumnDataHolder columnDataHolder) {
        long approxSizeOfColumnDataHolder = columnDataHolder.getApproxMem();
        if(approxSizeOfColumnDataHolder < DataModelUtil.getThresholdMemForDataLRUCache()) {
            // As with meta, replacing an existing key never triggers eviction.
            if(!dbIDNLPDataMap.containsKey(key) && !canBeDataCached(approxSizeOfColumnDataHolder)) {
                if (!removeLeastUsedData(approxSizeOfColumnDataHolder)) {
                    LOGGER.log(Level.SEVERE, "No Space to Store, LRU removal failed!");
                    return;
                }
            }
            // Subtracts the size of any holder being replaced before the new size is added.
            subColumnDataMem(dbIDNLPDataMap.get(key));
            updateDBIDNLPDataMap(key,columnDataHolder);
            addLRUConsumedDataMem(approxSizeOfColumnDataHolder);
            updateDBIDLastDataAccessMap(key, System.currentTimeMillis());
        }
    }

    
    private synchronized void updateDBIDLastDataAccessMap(String key, Long time) {
        dbIDVSLastDataAccessSRLMap.put(key, time);
    }

    private synchronized void updateDBIDNLPDataMap(String key, ColumnDataHolder columnDataHolder) {
        dbIDNLPDataMap.put(key,columnDataHolder);
    }

    private synchronized void addLRUConsumedDataMem(long memToBeAdded) {
        approxMemConsumedBySRLData += memToBeAdded;
    }

    private synchronized void subLRUConsumedDataMem(long memToBeSubracted) {
        approxMemConsumedBySRLData -= memToBeSubracted;
    }
    
    /**
     * Same decision as canBeMetaCached, but with the SRL mechanism, the enum data count limit and
     * the SRL byte cap.
     */
    private synchronized Boolean canBeDataCached(long columnDataHolderObjMem) {
        String lruMech = DataModelUtil.getLRUMechanismForSRL();
        if(lruMech.equals("count")) {
            if(dbIDNLPDataMap.size() < DataModelUtil.getENUMDataLRULimit().intValue() )
                return Boolean.TRUE;
            else 
                return Boolean.FALSE;
        }
        else if(lruMech.equals("memory")) {
            if((approxMemConsumedBySRLData + columnDataHolderObjMem) < DataModelUtil.getMaxMemForLRUSRLData() )
                return Boolean.TRUE;
            else 
                return Boolean.FALSE;
        }
        return Boolean.FALSE;        
    }
    
    private synchronized Boolean removeLeastUsedData(long currDataSize) {
        String lruMech = DataModelUtil.getLRUMechanismForSRL();
        // Count mode evicts up to LRU_LIMIT of the oldest holders, whatever their size; an
        // exception gives FALSE.
        if(lruMech.equals("count")) {
            try {
                List<Long> timeStampList = new ArrayList(dbIDVSLastDataAccessSRLMap.getValSet());
                Collections.sort(timeStampList);
                for(int i=0;i<DataModelConstants.LRU_LIMIT.intValue() && i<timeStampList.size();i++) {
                    String id = dbIDVSLastDataAccessSRLMap.removeVal(timeStampList.get(i));
                    ColumnDataHolder columnDataHolder= dbIDNLPDataMap.get(id);
                    subColumnDataMem(columnDataHolder);
                    dbIDNLPDataMap.remove(id);             
                }
                return Boolean.TRUE;
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to remove least recently used db", e);
                return Boolean.FALSE;
            }
        }
        else if(lruMech.equals("memory")) {
            // Logs how many entries are tracked before eviction starts.
            LOGGER.log(Level.SEVERE, "LRU Data Map set size : {0}",dbIDVSLastDataAccessSRLMap.getValSet().size());
            List<Long> timeStampList = new ArrayList(dbIDVSLastDataAccessSRLMap.getValSet());
            Collections.sort(timeStampList);
            for(int i=0;i<timeStampList.size();i++) {
                String id = dbIDVSLastDataAccessSRLMap.removeVal(timeStampList.get(i));
                ColumnDataHolder columnDataHolder = dbIDNLPDataMap.get(id);
                subColumnDataMem(columnDataHolder);
                dbIDNLPDataMap.remove(id);
                // Stops as soon as the remaining total plus the incoming size is below the cap;
                // otherwise it evicts every tracked holder and returns FALSE.
                long newMemReq =  approxMemConsumedBySRLData + currDataSize;
                if(newMemReq < DataModelUtil.getMaxMemForLRUSRLData()) 
                    return Boolean.TRUE;                
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    private synchronized void subColumnDataMem(ColumnDataHolder columnDataHolder) {
        // Accepts null so it can be called with the result of get on an absent key.
        if(columnDataHolder!=null) {
           long approxMem = columnDataHolder.getApproxMem();
           subLRUConsumedDataMem(approxMem);
        }
    }


    
}
