/*
 * Loads the metadata model of a database or of one of its clusters through a tiered lookup: a
 * per-thread slot, the in-process LRU store, the secondary cache, and finally NLPDataModelCreator.
 * A freshly built model is sealed and written back into every enabled tier. Any cached model is
 * thrown away when the metadata service reports that the database changed after the model's
 * created time. getNLPDatabase chooses between the cluster and database paths using a thread-local
 * flag that only the database path sets. Generated query suggestions use the same two tiers and
 * the same staleness check, and permission questions go to the permission implementation.
 */
package com.zoho.nlp.datamodel;

import com.zoho.nlp.cache.NLPDMCache;
import com.zoho.nlp.cache.NLPDMLRUCache;
import com.zoho.nlp.cache.NLPDMLRUCacheHandler;
import com.zoho.nlp.cache.NLPDMSecondaryCache;
import com.zoho.nlp.datamodel.meta.DatabaseInterface;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPDMMeta;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.datamodel.meta.NLPDataModelCreator;
import com.zoho.nlp.datamodel.permissions.NLPDataModelPermission;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinderModel;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querysuggestion.GeneratedQueryInfo;
import com.zoho.nlp.querysuggestion.SuggestedQueryWrapper;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.stats.StringStats;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.threadlocal.NLPThreadLocalUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DataModelHandler {

  /**
   * Prefix for the database's thread-local slot: dbID 42 gives "NLPDBKEY42", which
   * getNLPDataModelThreadLocalKey then turns into the actual key.
   */
  private static final String NLPDBKEY = "NLPDBKEY";

  /**
   * Prefix for a cluster's thread-local slot: dbID 42 and clusterID 7 give "NLPCLUSTERKEY42_7".
   * The slot is distinct from the database slot, so both models can be held in one thread.
   */
  private static final String NLPCLUSTERKEY = "NLPCLUSTERKEY";

  private static final String PERMISSIONS_DB = "P_DB";

  private static final String PERMISSIONS_CLUSTER = "P_CLUSTER";

  /**
   * A null clusterID means the whole database is wanted. The instanceof check guards the unboxing
   * cast, since the flag slot can hold any object or nothing.
   */
  public static DatabaseInterface getNLPDatabase(Long dbID, Long clusterID) throws Exception {

    Object nlpDBAccessed = NLPThreadLocal.getAttribute("NLP_THREADLOCAL_DBACCESSED");

    if (clusterID == null) {
      return (DatabaseInterface) getNLPDataBase(dbID);
    } else if ((nlpDBAccessed != null && nlpDBAccessed instanceof Boolean && (Boolean) nlpDBAccessed)) {
      return (DatabaseInterface) getNLPDataBase(dbID);
    } else {
      return (DatabaseInterface) getNLPCluster(dbID, clusterID);
    }

  }

  /**
   * Lookup order is thread-local slot, LRU by cluster key, secondary cache by cluster key, then a
   * staleness check, then a cluster taken from an LRU-held database, and last the creator service.
   * The result is always put in the thread-local slot, even when it is null.
   */
  private static NLPCluster getNLPCluster(Long dbID, Long clusterID) throws InstantiationException, IllegalAccessException, ClassNotFoundException, Exception {

    String dbClusterName = NLPCLUSTERKEY + (dbID + "_" + clusterID);

    String nlpDataModelKey = NLPThreadLocalUtil.getNLPDataModelThreadLocalKey(dbClusterName);

    // If the cluster is already accessed by the same thread, then just return from threadlocal
    Object dataBase = com.zoho.nlp.threadlocal.NLPThreadLocal.getAttribute(nlpDataModelKey);
    // A thread-local hit returns before any tracing, cache-toggle handling or staleness check, so
    // a thread keeps the first model it saw for this key.
    if (dataBase != null) {
      return (NLPCluster) dataBase;
    }

    NLPTracer.startMethodAction("DataModelHander.getNLPCluster", new StringTrace(""), true);

    NLPCluster nlpCluster = null;
    Long startTime = System.currentTimeMillis();
    Long endtime;

    NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();
    NLPDMMeta nlpDMMeta = NLPUtil.getNLPDMMetaImpl();
    NLPUtil.getNLPInterpreterImpl();

    Boolean isPrimaryLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();
    Boolean isSecondaryEnabled = DataModelUtil.isSecondaryStorageEnabled();
    String metaFetchMode = "SERVICE";


    // While the LRU tier is switched off, it is emptied on every call, so entries stored before it
    // was disabled are not served when it is enabled again.
    if (!isPrimaryLRUEnabled && NLPDMLRUCacheHandler.defaultLRUStorage != null) {
      NLPDMLRUCacheHandler.defaultLRUStorage.dropAll();
    }

    // The secondary cache is likewise emptied on every call while it is disabled.
    if (!isSecondaryEnabled) {
      razSecondaryCache.dropAll();
    }

    if (isPrimaryLRUEnabled) {
      nlpCluster = NLPDMLRUCacheHandler.defaultLRUStorage.getNLPCluster(dbID, clusterID);
      if (nlpCluster != null) {
        metaFetchMode = "LRU";
      }
    }

    if (nlpCluster == null) {

      Long startRedisTime = System.currentTimeMillis();

      // Fetch data from redis
      if (isSecondaryEnabled) {
        nlpCluster = razSecondaryCache.getNLPCluster(dbID, clusterID);
        if (nlpCluster != null) {
          metaFetchMode = "REDIS";
        }
      }
      // A secondary-cache hit is copied into the LRU so the next call in any thread is served from
      // memory. The secondary-cache timing is only traced when this copy happens.
      if (nlpCluster != null && isPrimaryLRUEnabled) {

        Long endRedisTime = System.currentTimeMillis();

        NLPTracer.timeMethodAction("DataModelHander.getNLPCluster", new StringTrace("Loaded from Redis"), startRedisTime, endRedisTime, TimeNotation.MILLI_SECOND);

        NLPTracer.updateStats("DataModelHander.getNLPClusterFromRedis", new LongStats(endRedisTime - startRedisTime, true));

        NLPDMLRUCacheHandler.defaultLRUStorage.storeNLPCluster(nlpCluster, dbID, clusterID);
      }
    }

    // A cached cluster older than the database's last metadata change is discarded. drop(dbID)
    // clears every entry for the database in both tiers, not only this cluster, and the null
    // forces a rebuild below.
    if (nlpCluster != null && nlpDMMeta.isDBMetaModified(nlpCluster.getCreatedTime(), dbID)) {

      if (isPrimaryLRUEnabled && NLPDMLRUCacheHandler.defaultLRUStorage != null) {
        NLPDMLRUCacheHandler.defaultLRUStorage.drop(dbID);
      }

      if (isSecondaryEnabled) {
        razSecondaryCache.drop(dbID);
      }

      nlpCluster = null;

    }

    // The cluster key can miss while the whole database model is still held in the LRU, so the
    // cluster is taken from that database. After a staleness drop above, the database is no longer
    // there and this step finds nothing.
    if (nlpCluster == null) {
      if (isPrimaryLRUEnabled) {
        if (NLPDMLRUCacheHandler.defaultLRUStorage.containsNLPDataBase(dbID)) {
          NLPDataBase nlpDataBase = NLPDMLRUCacheHandler.defaultLRUStorage.getNLPDataBase(dbID);
          nlpCluster = nlpDataBase.getCluster(clusterID);
        }
      }

      if (nlpCluster == null) {

        Long startDataModelDBTime = System.currentTimeMillis();
        nlpCluster = NLPDataModelCreator.getNLPCluster(dbID, clusterID);
        NLPDataModelCreator.setConnectorInfo(dbID, clusterID, nlpCluster);

        if (nlpCluster != null) {
          metaFetchMode = "SERVICE";
        }

        Long endDataModelDBTime = System.currentTimeMillis();

        NLPTracer.timeMethodAction("DataModelHander.getNLPCluster", new StringTrace("Loaded from DB"), startDataModelDBTime, endDataModelDBTime, TimeNotation.MILLI_SECOND);

        NLPTracer.updateStats("DataModelHander.getNLPClusterFromService", new LongStats(endDataModelDBTime - startDataModelDBTime, true));

      }

      // Sealing happens before storing, so every tier receives the sealed instance. A cluster
      // obtained from the LRU-held database is also stored here under its own cluster key.
      if (nlpCluster != null) {
        // set all unmodifiable table or columns
        nlpCluster.sealCluster();

        if (isPrimaryLRUEnabled) {
          NLPDMLRUCacheHandler.defaultLRUStorage.storeNLPCluster(nlpCluster, dbID, clusterID);
        }

        if (isSecondaryEnabled) {
          razSecondaryCache.storeNLPCluster(nlpCluster, dbID, clusterID);
        }
      }

    }

    // A null result is stored too, but the check at the top treats null as a miss, so the next
    // call in this thread searches again.
    NLPThreadLocal.setAttribute(nlpDataModelKey, nlpCluster);

    endtime = System.currentTimeMillis();

    if (nlpCluster != null) {

      StringBuilder messageBuilder = new StringBuilder("");
      messageBuilder.append("Total memory (LRU Meta cache)" + NLPDMLRUCache.getApproxMemOccupiedByMeta() + " ");
      messageBuilder.append("Total tables=" + nlpCluster.getAllTables().size() + " " + "Total columns=" + nlpCluster.getAllColumnIDs().size() + " ");

      // The trie size recorded here is the approximate byte count of the table and column match
      // tree built for the cluster.
      DBMetaMatchFinderModel dbMetaMatchFinderModel = nlpCluster.getTableColumnMatchFinderModel();

      if (dbMetaMatchFinderModel != null) {

        Long totalBytes = dbMetaMatchFinderModel.getTree().getApproxMemBytes();

        String memInString = DataModelUtil.getMemInString(totalBytes);

        messageBuilder.append("total Trie nodes=" + dbMetaMatchFinderModel.getTree().getTotalNodes() + " " + "total Trie leaves=" + dbMetaMatchFinderModel.getTree().getTotalLeaves() + " "
            + "Trie mem of the cluster=" + memInString + " ");
        NLPTracer.updateStats("META_TRIE_SIZE", new LongStats(totalBytes));
      }

      messageBuilder.append("Total Mem=" + DataModelUtil.getMemInString(nlpCluster.getApproxMem()) + " ");
      NLPTracer.timeMethodAction("DataModelHander.getNLPCluster", new StringTrace(""), startTime, endtime, TimeNotation.MICRO_SECOND);
    }

    NLPTracer.endMethodAction("DataModelHander.getNLPCluster", new StringTrace(""), startTime, endtime, TimeNotation.MICRO_SECOND, true);

    // metaFetchMode names the last tier that produced the model. It stays "SERVICE" when nothing
    // was found anywhere.
    NLPTracer.updateStats("META_FETCH_TYPE", new StringStats(metaFetchMode));

    // Elapsed wall-clock milliseconds for the whole lookup, excluding thread-local hits.
    NLPTracer.updateStats("DataModelHander.getNLPCluster", new LongStats(endtime - startTime, true));

    return nlpCluster;

  }

  /**
   * Same tiered flow as getNLPCluster keyed by database only, without the step of taking a model
   * from a larger cached object.
   */
  private static NLPDataBase getNLPDataBase(Long dbID) throws InstantiationException, IllegalAccessException, ClassNotFoundException, Exception {

    String dbName = NLPDBKEY + dbID;

    String nlpDataModelKey = NLPThreadLocalUtil.getNLPDataModelThreadLocalKey(dbName);

    // If the database is already accessed by the same thread, then just return from threadlocal
    Object dataBase = com.zoho.nlp.threadlocal.NLPThreadLocal.getAttribute(nlpDataModelKey);
    // A thread-local hit returns the model already loaded in this thread without the staleness
    // check.
    if (dataBase != null) {
      return (NLPDataBase) dataBase;
    }

    NLPTracer.startMethodAction("DataModelHander.getNLPDataBase", new StringTrace(""), true);

    Long startTime = System.currentTimeMillis();
    Long endtime;

    NLPDataBase nlpDataBase = null;
    NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();
    NLPDMMeta nlpDMMeta = NLPUtil.getNLPDMMetaImpl();

    Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();
    Boolean isDefaultRedisEnabled = DataModelUtil.isSecondaryStorageEnabled();
    String metaFetchMode = "SERVICE";

    if (!isDefaultLRUEnabled && NLPDMLRUCacheHandler.defaultLRUStorage != null) {
      NLPDMLRUCacheHandler.defaultLRUStorage.dropAll();
    }

    if (!isDefaultRedisEnabled) {
      razSecondaryCache.dropAll();
    }

    if (isDefaultLRUEnabled) {
      nlpDataBase = NLPDMLRUCacheHandler.defaultLRUStorage.getNLPDataBase(dbID);
      if (nlpDataBase != null) {
        metaFetchMode = "LRU";
      }

    }

    if (nlpDataBase == null) {

      Long startRedisTime = System.currentTimeMillis();

      // Fetch data from redis
      if (isDefaultRedisEnabled && razSecondaryCache != null) {
        nlpDataBase = razSecondaryCache.getNLPDataBase(dbID);
        if (nlpDataBase != null) {
          metaFetchMode = "REDIS";
        }

      }
      // The secondary hit is promoted into the LRU, and the secondary-cache timing is traced only
      // in that case.
      if (nlpDataBase != null && isDefaultLRUEnabled) {

        Long endRedisTime = System.currentTimeMillis();

        NLPTracer.timeMethodAction("DataModelHander.getNLPDataBase", new StringTrace("Loaded from Redis"), startRedisTime, endRedisTime, TimeNotation.MILLI_SECOND);

        NLPTracer.updateStats("DataModelHander.getNLPDataBaseFromRedis", new LongStats(endRedisTime - startRedisTime, true));

        NLPDMLRUCacheHandler.defaultLRUStorage.storeNLPDataBase(nlpDataBase, dbID);
      }

    }

    // A stale database model is dropped from both tiers and rebuilt below from the creator
    // service.
    if (nlpDataBase != null && nlpDMMeta.isDBMetaModified(nlpDataBase.getCreatedTime(), dbID)) {

      if (isDefaultLRUEnabled && NLPDMLRUCacheHandler.defaultLRUStorage != null) {
        NLPDMLRUCacheHandler.defaultLRUStorage.drop(dbID);
      }

      if (isDefaultRedisEnabled && razSecondaryCache != null) {
        razSecondaryCache.drop(dbID);
      }

      nlpDataBase = null;

    }

    if (nlpDataBase == null) {

      Long startDataModelDBTime = System.currentTimeMillis();
      nlpDataBase = NLPDataModelCreator.getNLPDataBase(dbID);
      NLPDataModelCreator.setConnectorInfo(dbID, null, nlpDataBase);

      if (nlpDataBase != null) {
        metaFetchMode = "SERVICE";
      }

      Long endDataModelDBTime = System.currentTimeMillis();

      NLPTracer.timeMethodAction("DataModelHander.getNLPDataBase", new StringTrace("Loaded from DB"), startDataModelDBTime, endDataModelDBTime, TimeNotation.MILLI_SECOND);

      NLPTracer.updateStats("DataModelHander.getNLPDataBaseFromService", new LongStats(endDataModelDBTime - startDataModelDBTime, true));

      // The model is sealed before it is written to the LRU and the secondary cache, so cached
      // copies are the sealed ones.
      if (nlpDataBase != null) {
        // set all unmodifiable table or columns
        nlpDataBase.sealDataBase();

        if (isDefaultLRUEnabled) {
          NLPDMLRUCacheHandler.defaultLRUStorage.storeNLPDataBase(nlpDataBase, dbID);
        }
        if (isDefaultRedisEnabled && razSecondaryCache != null) {
          razSecondaryCache.storeNLPDataBase(nlpDataBase, dbID);
        }
      }

    }

    // The flag is set even when no database was built, so from now on getNLPDatabase sends this
    // thread's cluster requests down the database path. No shown code clears it.
    NLPThreadLocal.setAttribute("NLP_THREADLOCAL_DBACCESSED", true);
    NLPThreadLocal.setAttribute(nlpDataModelKey, nlpDataBase);

    endtime = System.currentTimeMillis();

    if (nlpDataBase != null) {

      StringBuilder messageBuilder = new StringBuilder("");
      messageBuilder.append("Total memory (LRU Meta cache)" + NLPDMLRUCache.getApproxMemOccupiedByMeta() + " ");
      // The table total sums each cluster's tables through getTotalTablesCount, whereas the column
      // total comes straight from the database.
      messageBuilder.append("Total clusters=" + nlpDataBase.getAllClusters().size() + " " + "Total tables=" + getTotalTablesCount(nlpDataBase.getAllClusters()) + " " + "Total columns="
          + nlpDataBase.getAllColumnIDs().size() + " ");

      DBMetaMatchFinderModel dbMetaMatchFinderModel = nlpDataBase.getTableColumnMatchFinderModel();

      if (dbMetaMatchFinderModel != null) {

        Long totalBytes = dbMetaMatchFinderModel.getTree().getApproxMemBytes();

        String memInString = DataModelUtil.getMemInString(totalBytes);

        messageBuilder.append("total Trie nodes=" + dbMetaMatchFinderModel.getTree().getTotalNodes() + " " + "total Trie leaves=" + dbMetaMatchFinderModel.getTree().getTotalLeaves() + " "
            + "Trie mem=" + memInString + " ");
        NLPTracer.updateStats("META_TRIE_SIZE", new LongStats(totalBytes));

      }

      messageBuilder.append("Total Mem of the Database=" + DataModelUtil.getMemInString(nlpDataBase.getApproxMem()) + " ");
      // Unlike the cluster path, the collected size summary is attached to this timing trace.
      NLPTracer.timeMethodAction("DataModelHander.getNLPDataBase", new StringTrace(messageBuilder.toString()), startTime, endtime, TimeNotation.MICRO_SECOND);

    }

    NLPTracer.updateStats("META_FETCH_TYPE", new StringStats(metaFetchMode));

    NLPTracer.endMethodAction("DataModelHander.getNLPDataBase", new StringTrace(""), true, startTime, endtime, TimeNotation.MICRO_SECOND, true);

    NLPTracer.updateStats("DataModelHander.getNLPDataBase", new LongStats(endtime - startTime, true));

    return nlpDataBase;

  }



  /**
   * Both tiers are cleared for the database before reloading; the secondary cache is dropped
   * whether or not it is enabled. When this thread has not already loaded the database, the reload
   * rebuilds it from the service and fills the enabled tiers again.
   */
  public static void refreshNLPDatabase(Long dbID) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {

    Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();

    if (isDefaultLRUEnabled && NLPDMLRUCacheHandler.defaultLRUStorage != null) {

      NLPDMLRUCacheHandler.defaultLRUStorage.drop(dbID);
    }

    NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();

    razSecondaryCache.drop(dbID);

    // refetch primary and secondary meta
    getNLPDataBase(dbID);

  }

  /**
   * The drop is by database, so every cached cluster of the database is invalidated, but only the
   * requested cluster is reloaded.
   */
  public static void refreshNLPCluster(Long dbID, Long clusterID) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {

    Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();

    if (isDefaultLRUEnabled && NLPDMLRUCacheHandler.defaultLRUStorage != null) {

      NLPDMLRUCacheHandler.defaultLRUStorage.drop(dbID);
    }

    NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();

    razSecondaryCache.drop(dbID);

    // refetch primary and secondary meta
    getNLPCluster(dbID, clusterID);

  }

  /**
   * The suggestions are read from the LRU, then from the secondary cache, and a secondary hit is
   * promoted into the LRU. isAllViewAccessible is part of the lookup, so callers with and without
   * full view access get separate entries.
   */
  public static GeneratedQueryInfo getGeneratedQueries(Long dbID) throws InstantiationException, IllegalAccessException, ClassNotFoundException, Exception {

    Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();

    NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();

    NLPDMMeta nlpDMMeta = NLPUtil.getNLPDMMetaImpl();

    SuggestedQueryWrapper sqw = null;

    Boolean isAllViewAccessible = isAllViewAccessible(dbID);

    if (isDefaultLRUEnabled) {

      sqw = NLPDMLRUCacheHandler.defaultLRUStorage.getGeneratedQueries(dbID, isAllViewAccessible);

    }

    if (sqw == null) {
      if (razSecondaryCache != null) {
        sqw = razSecondaryCache.getGeneratedQueries(dbID, isAllViewAccessible);
      }
      if (sqw != null && isDefaultLRUEnabled) {

        NLPDMLRUCacheHandler.defaultLRUStorage.storeGeneratedQueries(dbID, sqw, isAllViewAccessible);

      }
    }

    if (sqw != null) {

      // Stale suggestions are reported as null but not dropped. The caller is expected to
      // regenerate and store them, which overwrites the entry.
      if (nlpDMMeta.isDBMetaModified(sqw.getCreatedTime(), dbID)) {
        return null;
      } else{
        return sqw.getGeneratedQueryInfo();
      }
    }
    return null;

  }

  /**
   * Cluster-scoped version of the lookup above. Staleness is still judged against the database's
   * metadata change time.
   */
  public static GeneratedQueryInfo getGeneratedQueries(Long dbID, Long clusterID) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {

    Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();

    NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();

    NLPDMMeta nlpDMMeta = NLPUtil.getNLPDMMetaImpl();

    SuggestedQueryWrapper sqw = null;

    Boolean isAllViewAccessible = isAllViewAccessible(dbID);

    if (isDefaultLRUEnabled) {

      sqw = NLPDMLRUCacheHandler.defaultLRUStorage.getGeneratedQueries(dbID, clusterID, isAllViewAccessible);

    }

    if (sqw == null) {

      sqw = razSecondaryCache.getGeneratedQueries(dbID, clusterID, isAllViewAccessible);

      if (sqw != null && isDefaultLRUEnabled) {

        NLPDMLRUCacheHandler.defaultLRUStorage.storeGeneratedQueries(dbID, clusterID, sqw, isAllViewAccessible);

      }
    }

    if (sqw != null) {

      if (nlpDMMeta.isDBMetaModified(sqw.getCreatedTime(), dbID)) {
        return null;
      }
      return sqw.getGeneratedQueryInfo();
    }
    return null;

  }

  /**
   * result starts as true, so with the LRU off only the secondary store decides the outcome. With
   * the LRU on, a false from it short-circuits the &&, so the secondary store is never attempted
   * and false is returned.
   */
  public static Boolean storeGeneratedQueries(Long dbID, GeneratedQueryInfo generatedQueryInfo) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {

    Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();

    NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();

    Boolean result = true;

    SuggestedQueryWrapper sqw = new SuggestedQueryWrapper(generatedQueryInfo);

    Boolean isAllViewAccessible = isAllViewAccessible(dbID);

    if (isDefaultLRUEnabled) {
      result = NLPDMLRUCacheHandler.defaultLRUStorage.storeGeneratedQueries(dbID, sqw, isAllViewAccessible);

    }

    result = result && razSecondaryCache.storeGeneratedQueries(dbID, sqw, isAllViewAccessible);

    return result;

  }

  /**
   * Cluster-scoped store with the same rules: if the LRU store returns false, the secondary store
   * is skipped.
   */
  public static Boolean storeGeneratedQueries(Long dbID, Long clusterID, GeneratedQueryInfo generatedQueryInfo) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {

    Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();

    NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();

    Boolean result = true;

    SuggestedQueryWrapper sqw = new SuggestedQueryWrapper(generatedQueryInfo);

    Boolean isAllViewAccessible = isAllViewAccessible(dbID);

    if (isDefaultLRUEnabled) {
      result = NLPDMLRUCacheHandler.defaultLRUStorage.storeGeneratedQueries(dbID, clusterID, sqw, isAllViewAccessible);

    }

    result = result && razSecondaryCache.storeGeneratedQueries(dbID, clusterID, sqw, isAllViewAccessible);

    return result;

  }

  /**
   * Permission is checked against the database alone; clusterId plays no part in the result.
   */
  public static Boolean isPermitted(IDHolder idh, Long dbID, Long clusterId) throws Exception {
    NLPDataModelPermission nlpDBPermission = NLPUtil.getNLPDataModelPermission();

    return nlpDBPermission.isPermitted(dbID, idh);
  }

  /**
   * Every holder must be permitted, and a null answer counts as denied, so one refusal returns
   * false at once. An empty set returns true.
   */
  public static Boolean isPermitted(Set<IDHolder> idhs, Long dbID) throws Exception {

    NLPDataModelPermission nlpDBPermission = NLPUtil.getNLPDataModelPermission();

    for (IDHolder idh : idhs) {
      Boolean isPermitted = nlpDBPermission.isPermitted(dbID, idh);
      if (isPermitted != null && isPermitted) {
        continue;
      }
      return false;
    }

    return true;

  }

  /**
   * The answer becomes part of the key for generated-query entries.
   */
  private static Boolean isAllViewAccessible(Long dbID) throws Exception {

    NLPDataModelPermission nlpDBPermission = NLPUtil.getNLPDataModelPermission();

    return nlpDBPermission.isAllViewAccessible(dbID);

  }

  /**
   * Sums table counts over all clusters: clusters with 3 and 5 tables give 8, and an empty map
   * gives 0.
   */
  private static int getTotalTablesCount(Map<Long, NLPCluster> nlpClusters) {

    int totalTablesCount = 0;

    Iterator iterator = nlpClusters.entrySet().iterator();

    while (iterator.hasNext()) {

      Map.Entry<Long, NLPCluster> entry = (Map.Entry<Long, NLPCluster>) iterator.next();

      NLPCluster nlpCluster = entry.getValue();

      totalTablesCount = totalTablesCount + nlpCluster.getAllTables().size();

    }

    return totalTablesCount;
  }

  /**
   * A new set is built on each call, so callers may change it without touching
   * DataModelUtil.NUMBER_COLUMNTYPES. LinkedHashSet keeps the array's order and drops repeats.
   */
  public static Set<ColumnType> getNumberMeasureColumnTypes() {

    Set<ColumnType> measureColumnTypes = new LinkedHashSet<>();

    measureColumnTypes.addAll(Arrays.asList(DataModelUtil.NUMBER_COLUMNTYPES));

    return measureColumnTypes;
  }

}
