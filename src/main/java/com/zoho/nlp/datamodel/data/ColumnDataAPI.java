/*
 * Serves column values to the NLP layer from the ColumnDataHolder that ColumnDataHandler returns
 * for a database ID and an optional cluster ID. A single-column lookup reads the holder's map
 * first. On a miss it may load the data through NLPDMData, up to a per-thread cap kept as a
 * counter in NLPThreadLocal. Prefix and match searches run a DBDataMatchFinder over the holder's
 * enum match-finder model, then keep only results whose IDHolder passes
 * DataModelUtil.isPermissionAvailable. Dict-span lookups build a DBDataDictionary over the same
 * model and are cached per thread under a key made from all their arguments. setColumnDataModified
 * asks ColumnDataHandler to refresh the data for a cluster or for a whole database.
 */
package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.matchfinder.dbdata.DBDataDictSpan;
import com.zoho.nlp.matchfinder.dbdata.DBDataDictionary;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchFinder;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchFinderModel;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColumnDataAPI {

	public static final Logger LOGGER = Logger.getLogger(ColumnDataAPI.class.getName());
	
	/**
	 * NLPThreadLocal key holding the number of database loads getColumnData has made on the
	 * current thread.
	 */
	public static final String COLUMNDATAAPISQLREQUESTCOUNTKEY = "COLUMNDATAAPI_SQLREQUEST_COUNTKEY";
	
	/**
	 * Passes srlDataAlone as false, so a miss in the holder's map may fall back to a database
	 * load.
	 */
	public static ColumnData getColumnData(IDHolder columnID, Long dbid, Long clusterId) {
		return getColumnData(columnID, false, dbid, clusterId);
	}

	/**
	 * The permission check gets srlDataAlone for both of its flags and returns null before any
	 * lookup when it fails. A database load on a miss happens only when srlDataAlone is exactly
	 * FALSE, so a null flag behaves like true. Any exception is logged and whatever columnData
	 * holds at that point is returned.
	 */
	public static ColumnData getColumnData(IDHolder columnID, Boolean srlDataAlone, Long dbid, Long clusterId) {
		long startTime = System.currentTimeMillis();
		long columnDataApproxMemBytes = -1;
		ColumnData columnData = null;
		int columnDataAPISQLCount = 0;
		if (!DataModelUtil.isPermissionAvailable(columnID, srlDataAlone, srlDataAlone, dbid, clusterId)) {
			return null;
		}
		
		// If the attribute is absent or not an Integer, the count starts at 0.
		Object columnDataAPISQLCountTemp = NLPThreadLocal.getAttribute(COLUMNDATAAPISQLREQUESTCOUNTKEY);
		if(columnDataAPISQLCountTemp != null && columnDataAPISQLCountTemp instanceof Integer) {
			columnDataAPISQLCount = ((Integer) columnDataAPISQLCountTemp);
		}
		
		try {
			ColumnDataHolder columnDataHolder = ColumnDataHandler.getColumnDataHolder(dbid, clusterId);
			if (columnDataHolder != null) {
				Map<IDHolder, ColumnData> idHolderVSColumnData = columnDataHolder.getIDHolderVSColumnData();
				srlDataChecked(columnDataHolder);
				if (idHolderVSColumnData.containsKey(columnID)) {
					columnData = idHolderVSColumnData.get(columnID);
				}
				else if(Objects.equals(srlDataAlone, Boolean.FALSE) && columnDataAPISQLCount < 3) {
					// Fetch from the database at most three times per thread
					NLPTracer.startMethodAction("ColumnDataAPI.getColumnData", new StringTrace(""), true);
					NLPDMData nlpDMData = NLPUtil.getNLPDMDataImpl();
					columnData = nlpDMData.getColumnData(dbid, columnID);
					columnDataAPISQLCount = columnDataAPISQLCount + 1;
					// The counter is written back to NLPThreadLocal so the cap holds across calls
					// on the same thread.
					NLPThreadLocal.setAttribute(COLUMNDATAAPISQLREQUESTCOUNTKEY, columnDataAPISQLCount);
					NLPTracer.endMethodAction("ColumnDataAPI.getColumnData", new StringTrace("ColumnData in bytes="+columnDataApproxMemBytes), startTime, System.currentTimeMillis(),
							TimeNotation.MILLI_SECOND, true);
				}
				if(columnData != null) {
					columnDataApproxMemBytes = columnData.getApproxMemBytes();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while getting column data ", e);
		}

		return columnData;
	}

	/**
	 * Prefix search across all columns, because the allowed-holder set passed to the matcher is
	 * null. On an exception or a missing holder the result is an empty map, and the finally block
	 * still closes the trace action.
	 */
	public static Map<IDHolder, Set<String>> getColumnDataThatStartWith(String dataThatStartsWith, Long dbID,
			Long clusterID) {
		NLPTracer.startMethodAction("ColumnDataAPI.getColumnDataThatStartWith", new StringTrace(""), true);
		long startTime = System.currentTimeMillis();
		Map<IDHolder, Set<String>> idHolderVSDistinctData = new LinkedHashMap<>();
		try {
			ColumnDataHolder columnDataHolder = ColumnDataHandler.getColumnDataHolder(dbID, clusterID);
			srlDataChecked(columnDataHolder);
			if (columnDataHolder != null) {
				DBDataMatchFinderModel columnDataTrie = columnDataHolder.getEnumDBDataMatchFinderModel();
				DBDataInterface dbDataImpl = DBDataFactory.getDBDataImpl();
				DBDataMatchFinder dbDataMatcher = new DBDataMatchFinder(columnDataTrie, dbDataImpl, dbID);
				Map<IDHolder, Set<String>> dataVSMetaDataInformation = dbDataMatcher
						.getDataThatStartWith(dataThatStartsWith, null);
				idHolderVSDistinctData = getPermittedColumnData(dataVSMetaDataInformation, dbID, clusterID);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while getting column data that starts with", e);
		} finally {
			long endtime = System.currentTimeMillis();
			NLPTracer.endMethodAction("ColumnDataAPI.getColumnDataThatStartWith", new StringTrace(""), startTime,
					endtime, TimeNotation.MILLI_SECOND, true);
		}
		return idHolderVSDistinctData;
	}

	/**
	 * An entry is kept only when clusterId is null or equals the holder's own cluster ID, and the
	 * permission check passes with both flags true. For example, with clusterId 5, an entry whose
	 * holder reports cluster 7 is dropped without a permission check. A null input gives an empty
	 * map, and the LinkedHashMap keeps the matcher's order. Exceptions from the permission check
	 * propagate to the caller.
	 */
	private static Map<IDHolder, Set<String>> getPermittedColumnData(
			Map<IDHolder, Set<String>> dataVSMetaDataInformation, Long dbID, Long clusterId) throws Exception {
		Map<IDHolder, Set<String>> idHolderVSPermittedData = new LinkedHashMap<IDHolder, Set<String>>();
		if (dataVSMetaDataInformation != null) {
			for (Iterator<Map.Entry<IDHolder, Set<String>>> iterator = dataVSMetaDataInformation.entrySet()
					.iterator(); iterator.hasNext();) {
				Map.Entry<IDHolder, Set<String>> entry = iterator.next();
				IDHolder idHolder = entry.getKey();
				Set<String> values = entry.getValue();
				Long currentClusterId = idHolder.getClusterID();
				if ((clusterId == null || clusterId.equals(currentClusterId))
						&& DataModelUtil.isPermissionAvailable(idHolder, true, true, dbID, clusterId)) {
					idHolderVSPermittedData.put(idHolder, values);
				}
			}
		}

		return idHolderVSPermittedData;
	}

	/**
	 * Same as the prefix search above, except the matcher is limited to allowedIDHolders.
	 */
	public static Map<IDHolder, Set<String>> getColumnDataThatStartWith(String dataThatStartsWith,
			Set<IDHolder> allowedIDHolders, Long dbID, Long clusterID) {
		NLPTracer.startMethodAction("ColumnDataAPI.getColumnDataThatStartWith", new StringTrace(""), true);
		long startTime = System.currentTimeMillis();
		Map<IDHolder, Set<String>> idHolderVSDistinctData = new LinkedHashMap<>();
		try {
			ColumnDataHolder columnDataHolder = ColumnDataHandler.getColumnDataHolder(dbID, clusterID);
			srlDataChecked(columnDataHolder);
			if (columnDataHolder != null) {
				DBDataMatchFinderModel columnDataTrie = columnDataHolder.getEnumDBDataMatchFinderModel();
				DBDataInterface dbDataImpl = DBDataFactory.getDBDataImpl();
				DBDataMatchFinder dbDataMatcher = new DBDataMatchFinder(columnDataTrie, dbDataImpl, dbID);
				Map<IDHolder, Set<String>> dataVSMetaDataInformation = dbDataMatcher
						.getDataThatStartWith(dataThatStartsWith, allowedIDHolders);
				idHolderVSDistinctData = getPermittedColumnData(dataVSMetaDataInformation, dbID, clusterID);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while getting column data that starts with ", e);
		} finally {
			long endtime = System.currentTimeMillis();
			NLPTracer.endMethodAction("ColumnDataAPI.getColumnDataThatStartWith", new StringTrace(""), startTime,
					endtime, TimeNotation.MILLI_SECOND, true);
		}
		return idHolderVSDistinctData;
	}
	
	/**
	 * The thread cache is checked first. A hit returns early, and the finally block still ends the
	 * trace action. Edit distance stays 0 unless fuzzy matching is requested. A null doFuzzyMatch
	 * fails unboxing inside the try, which leads to the empty span being cached and returned.
	 */
	public static DBDataDictSpan getDictSpans(String[] queryTokens, Boolean doFuzzyMatch, Boolean doStemming,
			Long dbID, Long clusterID) {
		NLPTracer.startMethodAction("ColumnDataAPI.getDictSpans", new StringTrace(""), true);
		String dataDictKey = getDBDataDictKey(queryTokens, doFuzzyMatch, doStemming, dbID, clusterID);
		long startTime = System.currentTimeMillis();
		DBDataDictSpan dataDictSpan = new DBDataDictSpan();
		try {
			Object cachedMetaDict = NLPThreadLocal.getAttribute(dataDictKey);
			if (cachedMetaDict != null && cachedMetaDict instanceof DBDataDictSpan) {
				return (DBDataDictSpan) cachedMetaDict;
			}
			int editDistance = 0;
			if (doFuzzyMatch) {
				editDistance = DataModelUtil.getEditDistanceForFuzzyMatch();
			}
			ColumnDataHolder columnDataHolder = ColumnDataHandler.getColumnDataHolder(dbID, clusterID);
			if (columnDataHolder != null) {
				DBDataMatchFinderModel columnDataTrie = columnDataHolder.getEnumDBDataMatchFinderModel();
				DBDataInterface trieDataImpl = DBDataFactory.getDBDataImpl();
				DBDataDictionary trieDataDictionary = new DBDataDictionary(queryTokens, columnDataTrie, trieDataImpl,
						doStemming, editDistance, dbID);
				dataDictSpan = trieDataDictionary.getDictSpans();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while getting dict spans ", e);
		} finally {
			long endtime = System.currentTimeMillis();
			NLPTracer.endMethodAction("ColumnDataAPI.getDictSpans", new StringTrace(""), startTime, endtime,
					TimeNotation.MILLI_SECOND, true);
		}
		// Also reached after a missing holder or a caught exception. The empty span stored then is
		// what later identical calls on this thread receive.
		NLPThreadLocal.setAttribute(dataDictKey, dataDictSpan);
		return dataDictSpan;
	}

	/**
	 * Every argument is part of the key, so calls that differ only in the stemming flag or the
	 * cluster ID get separate cache entries.
	 */
	private static String getDBDataDictKey(String[] tokens, Boolean doFuzzyMatch, Boolean doStemming, Long dbId,
			Long clusterID) {
		String tokensInStr = DataModelUtil.concatStrValues(tokens);
		return "dataDict token" + tokensInStr + " doFuzzyMatch" + doFuzzyMatch + " doStemming" + doStemming + " dbId"
				+ dbId + " clusterID" + clusterID;
	}

	/**
	 * Fuzzy matching uses the configured edit distance and is restricted to allowedIDHolders,
	 * which is null from the query-only overload. Permission filtering runs inside the try, so an
	 * exception there is logged and an empty array is returned.
	 */
	public static DBDataMatch[] getDataMatches(Set<IDHolder> allowedIDHolders, String query, Long dbID,Long clusterID) {
		NLPTracer.startMethodAction("ColumnDataAPI.getDataMatches", new StringTrace(""), true);
		long startTime = System.currentTimeMillis();
		DBDataMatch[] dataMatches = new DBDataMatch[0];
		try {
			ColumnDataHolder columnDataHolder = ColumnDataHandler.getColumnDataHolder(dbID, clusterID);
			srlDataChecked(columnDataHolder);
			if (columnDataHolder != null) {
				DBDataMatchFinderModel columnDataTrie = columnDataHolder.getEnumDBDataMatchFinderModel();
				DBDataInterface dbDataImpl = DBDataFactory.getDBDataImpl();
				DBDataMatchFinder dbDataMatcher = new DBDataMatchFinder(columnDataTrie, dbDataImpl, dbID);
				dataMatches = dbDataMatcher.getMatches(query, true, null, allowedIDHolders,
						DataModelUtil.getEditDistanceForFuzzyMatch());
			}
			return getPermittedDataMatches(dataMatches, dbID, clusterID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while getting column data using getDataMatches()", e);
		} finally {
			long endtime = System.currentTimeMillis();
			NLPTracer.endMethodAction("ColumnDataAPI.getDataMatches", new StringTrace(""), startTime, endtime,
					TimeNotation.MILLI_SECOND, true);
		}
		return new DBDataMatch[0];
	}

	/**
	 * Keeps the matches that pass the permission check, in their original order. Exceptions from
	 * the check propagate, and an empty input gives an empty array.
	 */
	private static DBDataMatch[] getPermittedDataMatches(DBDataMatch[] dataMatchArr, Long dbID, Long clusterId)
			throws Exception {
		List<DBDataMatch> permittedDataMatches = new ArrayList<DBDataMatch>();
		for (DBDataMatch dataMatch : dataMatchArr) {
			IDHolder idHolder = dataMatch.getIDHolder();
			if (DataModelUtil.isPermissionAvailable(idHolder, true, true, dbID, clusterId)) {
				permittedDataMatches.add(dataMatch);
			}
		}

		return permittedDataMatches.toArray(new DBDataMatch[permittedDataMatches.size()]);
	}

	
	public static DBDataMatch[] getDataMatches(String query, Long dbID, Long clusterID) {
		return getDataMatches(null, query, dbID, clusterID);
	}

	/**
	 * Restricted by match stage rather than by holder. Permission filtering runs after the try, so
	 * an exception from it reaches the caller through the throws clause.
	 */
	public static DBDataMatch[] getDataMatches(String query, Set<DBDataMatchStage> allowedDataMatchStages, Long dbID,
			Long clusterID) throws Exception {
		NLPTracer.startMethodAction("ColumnDataAPI.getDataMatches", new StringTrace(""), true);
		long startTime = System.currentTimeMillis();
		DBDataMatch[] dataMatches = new DBDataMatch[0];
		try {
			ColumnDataHolder columnDataHolder = ColumnDataHandler.getColumnDataHolder(dbID, clusterID);
			srlDataChecked(columnDataHolder);
			if (columnDataHolder != null) {
				DBDataMatchFinderModel columnDataTrie = columnDataHolder.getEnumDBDataMatchFinderModel();
				DBDataInterface dbDataImpl = DBDataFactory.getDBDataImpl();
				DBDataMatchFinder dbDataMatcher = new DBDataMatchFinder(columnDataTrie, dbDataImpl, dbID);
				dataMatches = dbDataMatcher.getMatches(query, true, allowedDataMatchStages, null,
						DataModelUtil.getEditDistanceForFuzzyMatch());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while getting column data using getDataMatches()", e);
		} finally {
			long endtime = System.currentTimeMillis();
			NLPTracer.endMethodAction("ColumnDataAPI.getDataMatches", new StringTrace(""), startTime, endtime,
					TimeNotation.MILLI_SECOND, true);
		}
		return getPermittedDataMatches(dataMatches, dbID, clusterID);
	}

	/**
	 * Applies both the stage and the holder restrictions. srlDataChecked is called only after the
	 * matches are collected, still inside the try.
	 */
	public static DBDataMatch[] getDataMatches(String query, Set<DBDataMatchStage> allowedDataMatchStages,
			Set<IDHolder> allowedIDHolders, Long dbID, Long clusterID) throws Exception {
		NLPTracer.startMethodAction("ColumnDataAPI.getDataMatches", new StringTrace(""), true);
		long startTime = System.currentTimeMillis();
		DBDataMatch[] dataMatches = new DBDataMatch[0];
		try {
			ColumnDataHolder columnDataHolder = ColumnDataHandler.getColumnDataHolder(dbID, clusterID);
			if (columnDataHolder != null) {
				DBDataMatchFinderModel columnDataTrie = columnDataHolder.getEnumDBDataMatchFinderModel();
				DBDataInterface dbDataImpl = DBDataFactory.getDBDataImpl();
				DBDataMatchFinder dbDataMatcher = new DBDataMatchFinder(columnDataTrie, dbDataImpl, dbID);
				dataMatches = dbDataMatcher.getMatches(query, true, allowedDataMatchStages, allowedIDHolders,
						DataModelUtil.getEditDistanceForFuzzyMatch());
			}
			srlDataChecked(columnDataHolder);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while getting column data using getDataMatches()", e);
		} finally {
			long endtime = System.currentTimeMillis();
			NLPTracer.endMethodAction("ColumnDataAPI.getDataMatches", new StringTrace(""), startTime, endtime,
					TimeNotation.MILLI_SECOND, true);
		}
		return getPermittedDataMatches(dataMatches, dbID, clusterID);
	}

	/**
	 * Returns FALSE for a null holder before its map is read, FALSE for an empty map, and TRUE
	 * otherwise.
	 */
	private static Boolean srlDataChecked(ColumnDataHolder columnDataHolder) {
		if (columnDataHolder == null) {
			return Boolean.FALSE;
		}
		Map<IDHolder, ColumnData> idHolderVSColumnData = columnDataHolder.getIDHolderVSColumnData();
		if (idHolderVSColumnData.isEmpty()) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;

	}

	/**
	 * Passes srlDataAlone as true, so counting never triggers a database load and only data
	 * already in the holder's map is counted.
	 */
	public static int getDistinctDataCount(IDHolder columnID, Long dbID, Long clusterID) {
		return getDistinctDataCount(columnID, true, dbID, clusterID);
	}

	/**
	 * Returns 0 when permission is denied, when the column is not held, or when an exception
	 * occurs. Otherwise it returns the length of the distinct-data array.
	 */
	private static int getDistinctDataCount(IDHolder columnID, Boolean srlDataAlone, Long dbID, Long clusterId) {
		try {
			ColumnData columnData = getColumnData(columnID, srlDataAlone, dbID, clusterId);
			if (columnData == null) {
				return 0;
			}
			return columnData.getDistinctData().length;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some exception occured while getting column distinct data count", e);
		}
		return 0;
	}
	
	/**
	 * Returns Integer.MAX_VALUE, not 0, when no holder exists or an exception is logged.
	 */
	public static int getMaximumDistinctDataCountInAColumn(Long dbID, Long clusterID) {
		try {
			ColumnDataHolder columnDataHolder = ColumnDataHandler.getColumnDataHolder(dbID, clusterID);
			if (columnDataHolder == null) {
				return Integer.MAX_VALUE;
			}
			return columnDataHolder.getMaximumDistinctDataInAColumn();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while getting column data max distinct count", e);
		}
		return Integer.MAX_VALUE;
	}
	
	/**
	 * A non-null clusterID refreshes only that cluster's data; a null one refreshes the whole
	 * database. Exceptions propagate to the caller.
	 */
	public static void setColumnDataModified(Long dbId, Long clusterID) throws Exception {
		if (clusterID != null) {
			ColumnDataHandler.refreshNLPClusterColumnData(dbId, clusterID);
		} else {
			ColumnDataHandler.refreshNLPDatabaseColumnData(dbId);
		}

	}
}
