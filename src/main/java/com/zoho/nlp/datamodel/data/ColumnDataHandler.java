/*
 * Supplies the database-wide or per-cluster ColumnDataHolder used for matching column values. It
 * checks four places in order: a per-thread attribute, the primary LRU store, the secondary store,
 * and finally the NLPDMData service, which rebuilds and seals a new holder. A holder found in the
 * secondary store is copied into the LRU store, and a freshly built one is written to both stores.
 * Before a cached holder is used, its creation time is checked against the service, and changed
 * data causes the database to be dropped from both stores and the holder rebuilt. The result is
 * kept in the thread-local so later calls on the same thread skip every store, and the fetch
 * source, sizes and timings go to NLPTracer.
 */
package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.cache.NLPDMCache;
import com.zoho.nlp.cache.NLPDMLRUCache;
import com.zoho.nlp.cache.NLPDMLRUCacheHandler;
import com.zoho.nlp.cache.NLPDMSecondaryCache;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchFinderModel;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.stats.StringStats;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.Map;

public class ColumnDataHandler {
	/**
	 * Prefix of the thread-local attribute key; the database id, or the database-and-cluster key,
	 * is appended so each scope gets its own slot in the current thread.
	 */
	private static final String NLPENUMDATAKEY = "NLPENUMDATAKEY";

	/**
	 * Chooses between the database-wide and cluster-scoped loaders. A null cluster id always means
	 * database-wide. Otherwise the thread-local flag decides: when it holds Boolean true, the
	 * database-wide holder, which merges all clusters, is returned even though a cluster was
	 * given; when it is absent or false, the cluster's own holder is loaded. The flag is cast to
	 * Boolean, so a non-Boolean value there throws ClassCastException.
	 */
	public static ColumnDataHolder getColumnDataHolder(Long dbID, Long clusterID) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (clusterID == null)
			return getColumnData(dbID);

		Object obj = NLPThreadLocal.getAttribute("is_nlpdbenumdata_accessed");
		if (obj != null && (Boolean)obj) 					// SRL for all clusters merged
			return getColumnData(dbID);
		else 												// SRL for cluster
			return getColumnData(dbID, clusterID);
	}

	private static ColumnDataHolder getColumnData(Long dbID, Long clusterID) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

		// A null database id falls back to DEFAULT_DB_ID, so the thread-local key, both stores and
		// the service are all addressed with the same non-null id.
		dbID = dbID == null ? DataModelConstants.DEFAULT_DB_ID : dbID;
		String columnDataKey = NLPENUMDATAKEY + ColumnDataUtil.getDBClusterKey(dbID, clusterID);

		// Per-thread cache: a holder already stored under this key is returned at once, with no
		// tracing and no staleness check. A null stored earlier does not pass this test, so the
		// full lookup runs again.
		Object cachedColDataHolder = NLPThreadLocal.getAttribute(columnDataKey);
		if (cachedColDataHolder != null && cachedColDataHolder instanceof ColumnDataHolder)
			return (ColumnDataHolder) cachedColDataHolder;

		long startTime =  System.currentTimeMillis();
		NLPTracer.startMethodAction("Column.getColumnDataHolder", new StringTrace(""), true );

		ColumnDataHolder columnDataHolder = null;
		// A new secondary-store handle is made on each call; the primary LRU store is the shared
		// static instance in NLPDMLRUCacheHandler.
		NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();
		NLPDMData nlpDMData = NLPUtil.getNLPDMDataImpl();

		Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();
		Boolean isSecondaryStorageEnabled = DataModelUtil.isSecondaryStorageEnabled();
		// Trace Related
		String dataFetchMode = "SERVICE";

		// Actual Starting Point.
		if(isDefaultLRUEnabled) {
			// The LRU store is tried first. dataFetchMode records which source finally supplied
			// the holder and is reported as the DATA_FETCH_TYPE stat.
			columnDataHolder = NLPDMLRUCacheHandler.defaultLRUStorage.getColumnDataHolder(dbID, clusterID);
			if (columnDataHolder != null)
				dataFetchMode = "LRU";
		}
		// On an LRU miss the secondary store is tried, and a hit there is copied into the LRU
		// store so later lookups on any thread are served by the LRU store.
		if(columnDataHolder == null) {
			if(isSecondaryStorageEnabled && razSecondaryCache != null) {
				columnDataHolder = razSecondaryCache.getColumnDataHolder(dbID, clusterID);
				if (columnDataHolder != null)
					dataFetchMode = "REDIS";
			}

			if (columnDataHolder != null && isDefaultLRUEnabled)
				setColumnDataHolder(NLPDMLRUCacheHandler.defaultLRUStorage, columnDataHolder, dbID, clusterID);
		}

		// Staleness check: the service compares the holder's createdTime with the database's data,
		// even for a holder straight from the LRU store. When the data has changed, the holder is
		// dropped from both stores and discarded so the next block rebuilds it. The drops are
		// keyed by database id only, not by cluster id.
		if(columnDataHolder != null && nlpDMData != null && nlpDMData.isSRLDataModified(columnDataHolder.getCreatedTime(), dbID)) {

			if (isDefaultLRUEnabled)
				dropColumnDataHolder(NLPDMLRUCacheHandler.defaultLRUStorage, dbID);

			if (isSecondaryStorageEnabled && razSecondaryCache != null)
				dropColumnDataHolder(razSecondaryCache, dbID);

			columnDataHolder = null;
		}

		// Rebuild from the service: getSRLData gives this cluster's column-to-values map, the
		// holder is stamped with the current time for later staleness checks, and sealColumnData
		// builds its match trie before the holder is written to both stores. If nlpDMData is null
		// and nothing was cached, the method returns null.
		if(columnDataHolder == null && nlpDMData != null) {
			Map<IDHolder, ColumnData> idVSColData = nlpDMData.getSRLData(dbID, clusterID);
			columnDataHolder = new ColumnDataHolder(idVSColData, System.currentTimeMillis());
			columnDataHolder.sealColumnData(dbID);

			if (columnDataHolder != null) {
				dataFetchMode = "SERVICE";
				if(isDefaultLRUEnabled)
					setColumnDataHolder(NLPDMLRUCacheHandler.defaultLRUStorage, columnDataHolder, dbID, clusterID);
				if (isSecondaryStorageEnabled && razSecondaryCache != null)
					setColumnDataHolder(razSecondaryCache, columnDataHolder, dbID, clusterID);
			}
		}
		// Stored even when null; a non-null holder makes later calls on this thread return at the
		// early check.
		NLPThreadLocal.setAttribute(columnDataKey, columnDataHolder);
		long endTime =  System.currentTimeMillis();

		// Stats are built only when a holder exists: LRU memory used by SRL data, distinct-value
		// and column counts, trie nodes, leaves and size, and the holder's memory estimates, all
		// logged as one trace message with the elapsed time.
		if (columnDataHolder != null) {
			StringBuilder messageBuilder = new StringBuilder();
			//Stats related
			messageBuilder.append("Total memory (LRU Meta cache)").append(NLPDMLRUCache.getapproxMemConsumedBySRLData()).append(" ");
				messageBuilder.append("SRLDistinctDataCount=").append(columnDataHolder.getTotalDistinctData()).append(" ")
						.append("SRLStringColumns=").append(columnDataHolder.getTotalSRLStringColumns()).append(" ")
						.append("SRLDateColumns=").append(columnDataHolder.getTotalSRLDateColumns()).append(" ")
						.append("SRLNumericColumns=").append(columnDataHolder.getTotalSRLNumericColumns()).append(" ")
						.append("MaxDistinctDataInAColumn=").append(columnDataHolder.getMaximumDistinctDataInAColumn()).append(" ");

			DBDataMatchFinderModel dbDataMatchFinderModel = columnDataHolder.getEnumDBDataMatchFinderModel();
			if (dbDataMatchFinderModel != null && dbDataMatchFinderModel.getTree() != null) {
				Long totalBytes = dbDataMatchFinderModel.getTree().getApproxMemBytes();
				String memInString = DataModelUtil.getMemInString(totalBytes);
				messageBuilder.append("total Trie nodes=")
						.append(dbDataMatchFinderModel.getTree().getTotalNodes()).append(" ")
						.append("total Trie leaves=")
						.append(dbDataMatchFinderModel.getTree().getTotalLeaves()).append(" ")
						.append("Trie mem=")
						.append(memInString).append(" ");
				// The trie size in bytes is also sent on its own as the DATA_TRIE_SIZE stat.
				NLPTracer.updateStats("DATA_TRIE_SIZE", new LongStats(totalBytes));
			}

			messageBuilder.append("ColumnDataMap Mem=").append(DataModelUtil.getMemInString(columnDataHolder.getApproxIDHolderColDataMapMem())).append(" ")
					.append("Total Memory=").append(DataModelUtil.getMemInString(columnDataHolder.getApproxMem())).append(" ");
			NLPTracer.timeMethodAction("ColumnDataUtil.getDataTrie",
					new StringTrace(messageBuilder.toString()), startTime, endTime , TimeNotation.MILLI_SECOND);
		}
		NLPTracer.updateStats("DATA_FETCH_TYPE", new StringStats(dataFetchMode));
		NLPTracer.endMethodAction("Column.getColumnDataHolder",
				new StringTrace(""), startTime, endTime,TimeNotation.MILLI_SECOND,true);

		return columnDataHolder;
	}


	/**
	 * Database-wide counterpart of the method above, with the same source order, staleness check
	 * and write-back, but keyed by database id alone and loading all clusters' data through
	 * getSRLData(dbID). Its thread-local check casts without an instanceof test, so a value of
	 * another type under this key would throw ClassCastException.
	 */
	private static ColumnDataHolder getColumnData(Long dbID) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

		dbID = dbID == null ? DataModelConstants.DEFAULT_DB_ID : dbID;
		String columnDataKey = NLPENUMDATAKEY + dbID;
		Object cachedColDataHolder = NLPThreadLocal.getAttribute(columnDataKey);
		if(cachedColDataHolder != null)
			return (ColumnDataHolder) cachedColDataHolder;

    	ColumnDataHolder columnDataHolder = null;
    	NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();
    	NLPDMData nlpDMData = NLPUtil.getNLPDMDataImpl();

    	Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled(); 
    	Boolean isRedisStorageEnabled = DataModelUtil.isSecondaryStorageEnabled();

		long startTime =  System.currentTimeMillis();
		NLPTracer.startMethodAction("Column.getColumnDataHolder", new StringTrace(""), true );

		// Trace Related
		String dataFetchMode = "SERVICE";

		// Actual Starting Point.
    	if(isDefaultLRUEnabled) {
    		columnDataHolder = NLPDMLRUCacheHandler.defaultLRUStorage.getColumnDataHolder(dbID);
			if (columnDataHolder != null)
				dataFetchMode = "LRU";
		}
		if(columnDataHolder == null) {
			if(isRedisStorageEnabled && razSecondaryCache != null) {
				columnDataHolder = razSecondaryCache.getColumnDataHolder(dbID);
				if (columnDataHolder != null)
					dataFetchMode = "REDIS";
			}

			if (columnDataHolder != null && isDefaultLRUEnabled)
				setColumnDataHolder(NLPDMLRUCacheHandler.defaultLRUStorage, columnDataHolder, dbID);
		}
		
		if(columnDataHolder != null && nlpDMData != null && nlpDMData.isSRLDataModified(columnDataHolder.getCreatedTime(), dbID)) {
			
			if(isDefaultLRUEnabled) 
				dropColumnDataHolder(NLPDMLRUCacheHandler.defaultLRUStorage, dbID);
			
			if(isRedisStorageEnabled && razSecondaryCache != null) 
				dropColumnDataHolder(razSecondaryCache, dbID);
			
			columnDataHolder = null;
		}
		
		if(columnDataHolder == null && nlpDMData != null) {
			Map<IDHolder, ColumnData> idVSColData = nlpDMData.getSRLData(dbID);
			columnDataHolder = new ColumnDataHolder(idVSColData, System.currentTimeMillis());
			columnDataHolder.sealColumnData(dbID);

			if (columnDataHolder != null) {
				dataFetchMode = "SERVICE";
				if (isDefaultLRUEnabled)
					setColumnDataHolder(NLPDMLRUCacheHandler.defaultLRUStorage, columnDataHolder, dbID);
				if (isRedisStorageEnabled && razSecondaryCache != null)
					setColumnDataHolder(razSecondaryCache, columnDataHolder, dbID);
			}
		}

		NLPThreadLocal.setAttribute(columnDataKey, columnDataHolder);
		long endTime =  System.currentTimeMillis();

		if (columnDataHolder != null) {
			StringBuilder messageBuilder = new StringBuilder();
			//Stats related
			messageBuilder.append("Total memory (LRU Meta cache)").append(NLPDMLRUCache.getapproxMemConsumedBySRLData()).append(" ");
			messageBuilder.append("SRLStringColumns=").append(columnDataHolder.getTotalSRLStringColumns()).append(" ")
					.append("SRLDateColumns=").append(columnDataHolder.getTotalSRLDateColumns()).append(" ")
					.append("SRLNumericColumns=").append(columnDataHolder.getTotalSRLNumericColumns()).append(" ");

			DBDataMatchFinderModel dbDataMatchFinderModel = columnDataHolder.getEnumDBDataMatchFinderModel();
			if (dbDataMatchFinderModel != null && dbDataMatchFinderModel.getTree() != null) {
				Long totalBytes = dbDataMatchFinderModel.getTree().getApproxMemBytes();
				String memInString = DataModelUtil.getMemInString(totalBytes);
				messageBuilder.append("total Trie nodes=")
						.append(dbDataMatchFinderModel.getTree().getTotalNodes()).append(" ")
						.append("total Trie leaves=")
						.append(dbDataMatchFinderModel.getTree().getTotalLeaves()).append(" ")
						.append("Trie mem=")
						.append(memInString).append(" ");
				NLPTracer.updateStats("DATA_TRIE_SIZE", new LongStats(totalBytes));
			}

			messageBuilder.append("ColumnDataMap Mem=").append(DataModelUtil.getMemInString(columnDataHolder.getApproxIDHolderColDataMapMem())).append(" ")
					.append("Total Memory=").append(DataModelUtil.getMemInString(columnDataHolder.getApproxMem())).append(" ");
			NLPTracer.timeMethodAction("Column.getColumnDataHolder",
					new StringTrace(messageBuilder.toString()), startTime, endTime , TimeNotation.MILLI_SECOND);
		}
		NLPTracer.updateStats("DATA_FETCH_TYPE", new StringStats(dataFetchMode));
		NLPTracer.endMethodAction("Column.getColumnDataHolder",
				new StringTrace(""), startTime, endTime,TimeNotation.MILLI_SECOND,true);

		return columnDataHolder;
    }

	/**
	 * Cache writes and drops go through these class-level synchronized helpers, so only one write
	 * or drop through them runs at a time, across all threads and both stores.
	 */
	private static synchronized void setColumnDataHolder(NLPDMCache columnDataStorageImpl, ColumnDataHolder columnDataHolder, Long dbID) {
		columnDataStorageImpl.setColumnDataHolder(columnDataHolder, dbID);
	}

	private static synchronized void setColumnDataHolder(NLPDMCache columnDataStorageImpl, ColumnDataHolder columnDataHolder, Long dbID, Long clusterID) {
		columnDataStorageImpl.setColumnDataHolder(columnDataHolder, dbID, clusterID);
	}

	/**
	 * Removes the given database id from the store, under the same class lock as the writes.
	 */
	private static synchronized void dropColumnDataHolder(NLPDMCache columnDataStorageImpl,Long dbID) {
		columnDataStorageImpl.drop(dbID);
	}

	/**
	 * Forces a reload of the database-wide holder. The database is dropped from the LRU store when
	 * that store is enabled and present, and from the secondary store whether or not secondary
	 * storage is enabled. getColumnData then reloads the holder and repopulates the enabled
	 * stores. If this thread already holds a holder under the database key, getColumnData returns
	 * it at its first check and nothing is rebuilt.
	 */
	public static void refreshNLPDatabaseColumnData(Long dbID) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {

		Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();

		if(isDefaultLRUEnabled && NLPDMLRUCacheHandler.defaultLRUStorage != null) {
			NLPDMLRUCacheHandler.defaultLRUStorage.drop(dbID);
		}

		NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();

		if(razSecondaryCache != null)
		razSecondaryCache.drop(dbID);

		getColumnData(dbID);
	}

	/**
	 * Same steps as the database refresh: the drops are keyed by database id alone, and then only
	 * the given cluster's holder is reloaded through the cluster-scoped loader.
	 */
	public static void refreshNLPClusterColumnData(Long dbID,Long clusterID) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {

		Boolean isDefaultLRUEnabled = DataModelUtil.isPrimaryLRUStorageEnabled();

		if(isDefaultLRUEnabled && NLPDMLRUCacheHandler.defaultLRUStorage != null) {
			NLPDMLRUCacheHandler.defaultLRUStorage.drop(dbID);
		}
		
		NLPDMCache razSecondaryCache = new NLPDMSecondaryCache();
		
		if(razSecondaryCache != null)
		razSecondaryCache.drop(dbID);

		getColumnData(dbID,clusterID);
	}
}
