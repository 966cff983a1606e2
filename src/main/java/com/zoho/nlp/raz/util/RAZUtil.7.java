package com.zoho.nlp.raz.util;
import com.jalvevia.exception.NLPException;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPCoreEngine;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.engine.unstructured.RefineSentenceUtil;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.matchfinder.ranking.FinderRankCollector;
import com.zoho.nlp.matchfinder.ranking.FinderRankStage;
import com.zoho.nlp.matchfinder.ranking.NLPRankStage;
import com.zoho.nlp.matchfinder.ranking.dbdata.DBDataMatchRankHolder;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.ranking.DataMatchRank;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.plugin.TranslationPlugin;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.util.NLPUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class RAZUtil {
	
	private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());

	public static final Set<Function> MEASURE_FUNCTION_SET = new HashSet<Function>(Arrays.asList(RAZUtil.MEASURE_FUNCTIONS));

	/**
	 * This method will set the value got by DBDataMatch to metaDataInfo
	 *
	 * @param metaDataInfo
	 * @param dbDataMatchStageVSDataSetMap
	 * 
	 */
	public static void setDataInMetaDataInfo(MetaDataInfo metaDataInfo,
			Map<DBDataMatchStage, TreeMap<Double, Set<String>>> dbDataMatchStageVSDataSetMap) {

		Set<String> dataSet = new LinkedHashSet<String>();

		RankHolder rankHolder = null;

		DBDataMatchRankHolder dBDataMatchRankHolder = null;

		// Stage precedence is DATA_ACTUAL_DIRECT first, then DATA_ACTUAL_STEMMED, then
		// DATA_ACTUAL_PARTIAL. Only the first present stage is used; lower stages in the same map
		// are ignored even if they score higher.
		if (dbDataMatchStageVSDataSetMap.containsKey(DBDataMatchStage.DATA_ACTUAL_DIRECT)) {

			TreeMap<Double, Set<String>> probabilityVSDataSet = dbDataMatchStageVSDataSetMap
					.get(DBDataMatchStage.DATA_ACTUAL_DIRECT);

			// lastEntry() of the TreeMap is the highest probability, so only the best-scoring data
			// set of this stage is kept. For example, with keys 0.4 and 0.9, the set under 0.9 is
			// used.
			Map.Entry<Double, Set<String>> temp = probabilityVSDataSet.lastEntry();

			rankHolder = new DataMatchRank(DBDataMatchStage.DATA_ACTUAL_DIRECT, temp.getKey());

			dBDataMatchRankHolder = new DBDataMatchRankHolder(DBDataMatchStage.DATA_ACTUAL_DIRECT, temp.getKey());

			// The set is taken straight from the map, not copied, so later changes through
			// metaDataInfo may show up in the caller's map.
			dataSet = temp.getValue();

		} else if (dbDataMatchStageVSDataSetMap.containsKey(DBDataMatchStage.DATA_ACTUAL_STEMMED)) {

			TreeMap<Double, Set<String>> probabilityVSDataSet = dbDataMatchStageVSDataSetMap
					.get(DBDataMatchStage.DATA_ACTUAL_STEMMED);

			Map.Entry<Double, Set<String>> temp = probabilityVSDataSet.lastEntry();

			rankHolder = new DataMatchRank(DBDataMatchStage.DATA_ACTUAL_STEMMED, temp.getKey());

			dBDataMatchRankHolder = new DBDataMatchRankHolder(DBDataMatchStage.DATA_ACTUAL_STEMMED, temp.getKey());

			dataSet = temp.getValue();

		} else {

			// Any map lacking both DIRECT and STEMMED is assumed to hold PARTIAL. If it does not,
			// get() returns null and lastEntry() throws a NullPointerException, as it does for an
			// empty TreeMap, whose lastEntry() is null.
			TreeMap<Double, Set<String>> probabilityVSDataSet = dbDataMatchStageVSDataSetMap
					.get(DBDataMatchStage.DATA_ACTUAL_PARTIAL);

			Map.Entry<Double, Set<String>> temp = probabilityVSDataSet.lastEntry();

			rankHolder = new DataMatchRank(DBDataMatchStage.DATA_ACTUAL_PARTIAL, temp.getKey());

			dBDataMatchRankHolder = new DBDataMatchRankHolder(DBDataMatchStage.DATA_ACTUAL_PARTIAL, temp.getKey());

			dataSet = temp.getValue();
		}

		metaDataInfo.addColumnDataUsed(dataSet);

		metaDataInfo.updateRank(RankStage.DataMatch, rankHolder);

		// The FINDER holder is reused when present so other finder stage ranks already set on it
		// are kept, and only the DBDATARANK slot is overwritten.
		FinderRankCollector finderRankCollector = (FinderRankCollector) metaDataInfo
				.getRankHolder(NLPRankStage.FINDER);

		if (finderRankCollector == null) {

			finderRankCollector = new FinderRankCollector();
		}

		finderRankCollector.setRankHolder(dBDataMatchRankHolder,
				Byte.valueOf(FinderRankStage.DBDATARANK.getRankStage()));

		// Stored back unconditionally so a newly created collector is attached to metaDataInfo.
		metaDataInfo.setRankHolder(finderRankCollector, NLPRankStage.FINDER);
	}

	/**
	 * This method will return the IDHolder vs match stage vs probability vs dataSet for given dataMatches array
	 *
	 * @param dataMatches
	 * 
	 */
	public static Map<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> getIDHolderVSMatchStageVSProbabilityVSDataSet(
			DBDataMatch[] dataMatches) {

		// Builds IDHolder -> match stage -> probability -> original data values. Equal
		// probabilities for the same holder and stage merge into one set, in arrival order, and
		// duplicate values collapse. An empty input array gives an empty map.
		Map<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> idHolderVSProbabilityVSDataSet = new HashMap<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>>();

		for (DBDataMatch dataMatch : dataMatches) {

			IDHolder idHolder = dataMatch.getIDHolder();

			Map<DBDataMatchStage, TreeMap<Double, Set<String>>> temp;

			if (idHolderVSProbabilityVSDataSet.containsKey(idHolder)) {

				temp = idHolderVSProbabilityVSDataSet.get(idHolder);

			} else {

				temp = new HashMap<DBDataMatchStage, TreeMap<Double, Set<String>>>();
			}

			TreeMap<Double, Set<String>> probabilityVSOrgData;

			if (temp.containsKey(dataMatch.getDataMatchStage())) {

				probabilityVSOrgData = temp.get(dataMatch.getDataMatchStage());

				if (probabilityVSOrgData.containsKey(dataMatch.getProbability())) {

					probabilityVSOrgData.get(dataMatch.getProbability()).add(dataMatch.getOrgData());

				}

				else {

					Set<String> orgDataSet = new LinkedHashSet<String>();

					orgDataSet.add(dataMatch.getOrgData());

					probabilityVSOrgData.put(dataMatch.getProbability(), orgDataSet);

				}

			} else {

				probabilityVSOrgData = new TreeMap<Double, Set<String>>();

				Set<String> orgDataSet = new LinkedHashSet<String>();

				orgDataSet.add(dataMatch.getOrgData());

				probabilityVSOrgData.put(dataMatch.getProbability(), orgDataSet);

			}

			// Re-putting is harmless when the map already held these objects. It is required for
			// the newly created inner maps.
			temp.put(dataMatch.getDataMatchStage(), probabilityVSOrgData);

			idHolderVSProbabilityVSDataSet.put(idHolder, temp);

		}
		return idHolderVSProbabilityVSDataSet;
	}
	
	/**
	 * Groups matches by IDHolder so each column yields one MetaDataInfo that collects all its
	 * matched values. Lookups that fail or return null are skipped and logged. The order of the
	 * result follows HashMap iteration, not input order.
	 */
	public static MetaDataInfo[] getMetaInfoForDataMatches(DBDataMatch[] dataMatches, Long dbID) {
		Map<IDHolder, MetaDataInfo> idHolderVSMetaDataInfo = new HashMap<IDHolder, MetaDataInfo>();
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for(DBDataMatch dataMatch : dataMatches) {
			String orgData = dataMatch.getOrgData();
			IDHolder idHolder = dataMatch.getIDHolder();
			try {
				// Only holders whose lookup succeeded are cached. A holder whose lookup returned
				// null is looked up again on each later match.
				if(idHolderVSMetaDataInfo.containsKey(idHolder)) {
					MetaDataInfo metaDataInformation = idHolderVSMetaDataInfo.get(idHolder);
					metaDataInformation.addColumnDataUsed(orgData);
				} else {
					MetaDataInfo metaDataInformation = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
					if(metaDataInformation != null) {
						metaDataInformation.addColumnDataUsed(orgData);
						idHolderVSMetaDataInfo.put(idHolder, metaDataInformation);
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while getting metadatainformation for idholder", e);
			}
		}
		
		Iterator iterator = idHolderVSMetaDataInfo.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<IDHolder, MetaDataInfo> entry = (Map.Entry<IDHolder, MetaDataInfo>) iterator.next();
			MetaDataInfo metaDataInfo = entry.getValue();
			metaDataInfoList.add(metaDataInfo);
		}
		return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
		
	}
	
	/**
	 * Holders whose lookup throws or returns null are dropped, so the result may be shorter than
	 * idHolders and indexes do not line up.
	 */
	public static MetaDataInfo[] getMetaDataInfoArr(IDHolder[] idHolders, Long dbID) {
		List<MetaDataInfo> metaDataInformationList = new ArrayList<MetaDataInfo>();
		for(IDHolder idHolder : idHolders) {
			MetaDataInfo metaDataInformation = null;
			try {
				metaDataInformation = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured at getMetaDataInfoArr", e);
			}
			if(metaDataInformation != null) {
				metaDataInformationList.add(metaDataInformation);
			}
		}
		return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
	}
	
	/**
	 * One entry per input in input order, so duplicates are kept. Use getIDHolderSet for distinct
	 * holders.
	 */
	public static IDHolder[] getIDHolders(MetaDataInfo[] metaDataInfoArr) {
		List<IDHolder> idHolderList = new ArrayList<IDHolder>();
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			idHolderList.add(metaDataInfo.getIDHolder());
		}
		return idHolderList.toArray(new IDHolder[idHolderList.size()]);
		
	}
	
	/**
	 * Returns the pair of idholder and synonym index of each metadatainfo
	 * @param metaDataInfoArr
	 * @return
	 */
	public static List<Pair<IDHolder, Byte>> getIDHoldersWithSynonymIndex(MetaDataInfo[] metaDataInfoArr) {
		List<Pair<IDHolder, Byte>> idHolderAndSynonymIndexList = new ArrayList<Pair<IDHolder, Byte>>();
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			Pair<IDHolder, Byte> pair = new Pair<IDHolder, Byte>(metaDataInfo.getIDHolder(), metaDataInfo.getIndex());
			idHolderAndSynonymIndexList.add(pair);
		}
		return idHolderAndSynonymIndexList;
	}
	
	/**
	 * LinkedHashSet drops duplicate holders but keeps first-seen order.
	 */
	public static Set<IDHolder> getIDHolderSet(MetaDataInfo[] metaDataInfoArr) {
		Set<IDHolder> idHolderSet = new LinkedHashSet<IDHolder>();
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			idHolderSet.add(metaDataInfo.getIDHolder());
		}
		return idHolderSet;
	}
	
	/**
	 * Scans from the last span backwards. Trailing "other" spans are skipped. The first span of
	 * any other type ends the search, so a criteria span that lies before, say, a dimension span
	 * is not returned.
	 */
	public static ASSpan getLatestCriteriaASSpan(ASSpan[] asSpans) {
		for(int i= asSpans.length -1;i>=0;i--) {
			ASSpan asSpan = asSpans[i];
			String spanType = asSpan.getSpanType();
			if(spanType.equals("other")) {
				continue;
			} else if(spanType.equals("criteria")) {
				return asSpan;
			} else {
				//If it is neither criteria nor other span, break the loop and return null
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * This is to get the approximate arraylist<string> object size
	 * @param size
	 * @return
	 */
	public static int getArrayListStringApproxMemInBytes(int size) {
		// Rough estimate of 80 bytes per element. For example, 1,000 strings come to 80,000 bytes.
		return 80 * size;
	}
	
	/**
	 * Despite the name, numeric criteria are translated too. Each token group of a criterion is
	 * translated on its own, and null translations are skipped. Any failure is logged and yields
	 * whatever was collected before it, possibly an empty array.
	 */
	public static TranslationQueryDetails[] getDateCriteria(String query, TranslationPlugin.ZohoPlugin zohoPlugin) {
		List<TranslationQueryDetails> translationQueryDetailsList = new ArrayList<TranslationQueryDetails>();
		TranslationEngine translationEngine = new TranslationEngine(zohoPlugin);
		NLPCoreEngine nlpCoreEngine = new NLPCoreEngine();
		try {
			RAZQueryDetails queryDetails = (RAZQueryDetails)nlpCoreEngine.processSentence(query, Boolean.FALSE);
			QDCriteria[] qdCriteria = queryDetails.getCriterias();
			for(QDCriteria qdCriterion : qdCriteria) {
				QDCriteria.QDCriteriaType qdCriteriaType = qdCriterion.getCriteriaType();
				if(qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
					String[][] criteriaTokens = qdCriterion.getOrgCriteriaTokens();
					for(String[] criterionTokens : criteriaTokens) {
						TranslationQueryDetails transQueryDetails = translationEngine.translate(mergeStringArrToString(criterionTokens), TranslationEngine.TranslationType.DATE_CRITERIA);
						if(transQueryDetails != null) {
							translationQueryDetailsList.add(transQueryDetails);
						}
						
					}
				} else if(qdCriteriaType == QDCriteria.QDCriteriaType.NUMERIC_CRITERIA){
					String[][] criteriaTokens = qdCriterion.getOrgCriteriaTokens();
					for(String[] criterionTokens : criteriaTokens) {
						TranslationQueryDetails transQueryDetails = translationEngine.translate(mergeStringArrToString(criterionTokens), TranslationEngine.TranslationType.NUMERIC_CRITERIA);
						if(transQueryDetails != null) {
							translationQueryDetailsList.add(transQueryDetails);
						}
					}
				}
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting date criteria from query", e);
		}
		return translationQueryDetailsList.toArray(new TranslationQueryDetails[translationQueryDetailsList.size()]);
	}
	
	public static void logSentence(String sentence) {
		try {
			// Null and empty sentences are not written. Logging is off when SENTENCE_LOG_FILE_PATH
			// is unset.
			if (sentence != null && !sentence.equals("")) {
				String relativePath = NLPUtil.getPropertyValue("SENTENCE_LOG_FILE_PATH");
				if (relativePath != null) {
					NLPResource nlpResource = NLPResourceManager.getNLPResource();
					// The property holds a path relative to the resource base path.
					String pathToLogFile = NLPUtil.getFullPath(relativePath, nlpResource.getBasePath());
					writeToFile(sentence, pathToLogFile);
				}
			}
		} catch (NLPException ex) {
			Logger.getLogger(RAZUtil.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	
	
	/**
	 * Only the exact value "APPROACH1" selects approach 1. Unset, unknown or differently cased
	 * values all give "APPROACH2".
	 */
	public static String getMetaMatcherApproach() {
		String approach =  NLPUtil.getPropertyValue("RAZ_COLUMN_MATCHER_APPROACH");
		if (approach != null) {
			try {
				if (approach.equals("APPROACH1")) {
					return "APPROACH1";
				} else if (approach.equals("APPROACH2")) {
					return "APPROACH2";
				} else {
					return "APPROACH2";
				}
			} catch (Exception e) {
				return "APPROACH2";
			}
		} else {
			return "APPROACH2";
		}
	}
	
	/**
	 * Defaults to enabled. Only a case-insensitive "false" disables it.
	 */
	public static Boolean isPreProcessingEnabled() {
		String preProcessingEnabled =  NLPUtil.getPropertyValue("RAZ_TOKENIZER_PREPROCESSING_ENABLE");
		if (preProcessingEnabled != null) {
			try {
				if (preProcessingEnabled.equalsIgnoreCase("true")) {
					return Boolean.TRUE;
				} else if (preProcessingEnabled.equalsIgnoreCase("false")) {
					return Boolean.FALSE;
				} else {
					return Boolean.TRUE;
				}
			} catch (Exception e) {
				return Boolean.TRUE;
			}
		} else {
			return Boolean.TRUE;
		}
	}
	
	/**
	 * Loads fresh instances by cluster, table and column ID instead of copying the inputs. Entries
	 * that fail or are not found are silently dropped.
	 */
	public static MetaDataInfo[] getClonedMetaDataInfo(Collection<MetaDataInfo> metaDataInfoCollection, Long dbID) {
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for(MetaDataInfo metaDataInfo : metaDataInfoCollection) {
			try {
				MetaDataInfo tempMetaDataInfo = DataModelAPI.getMetaCandidate(dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID(), metaDataInfo.getColumnID());
				if(tempMetaDataInfo != null) {
					metaDataInfoList.add(tempMetaDataInfo);
				}
			} catch (Exception e) {
				
			}
		}
		return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
	}
	
	/**
	 * A non-numeric property value throws NumberFormatException to the caller. Unlike
	 * getTotalCombinationsForHandlingThrashedEntities, it does not fall back to the default.
	 */
	public static Integer getMaxDataForEndsContainsCheck() {
		String propertyVal =  NLPUtil.getPropertyValue("MAX_DATA_FOR_ENDS_CONTAINS_CHECK");
		if(propertyVal != null) {
			return Integer.parseInt(propertyVal);
		} else {
			return RAZConstants.DEFAULT_MAX_DATA_ENDSWITH_CONTAINS_CHECK;
		}
	}
	
	/**
	 * A null function is never a measure function.
	 */
	public static Boolean isMeasureFunction(Function function) {
		if(function!= null) {
			return MEASURE_FUNCTION_SET.contains(function);
		} else {
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Keeps, in input order, only the columns whose type is in the given set.
	 */
	public static MetaDataInfo[] getRestrictedColumns(MetaDataInfo[] metaDataInfoArr, Set<ColumnType> restrictedColumnTypes) {
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			if(restrictedColumnTypes.contains(metaDataInfo.getColumnType())) {
				metaDataInfoList.add(metaDataInfo);
			}
		}
		return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
	}
	
	/**
	 * When set, any value other than a case-insensitive "true" turns handling off. The default
	 * applies only when the property is unset.
	 */
	public static Boolean handleThrashedEntities() {
		Boolean handleThrashedEntities = RAZConstants.DEFAULT_THRASHED_ENTITIES_HANDLING;
		String propertyVal = NLPUtil.getPropertyValue("THRASHED_ENTITIES_HANDLING");
		if(propertyVal != null) {
			if(propertyVal.equalsIgnoreCase("true")) {
				handleThrashedEntities = Boolean.TRUE;
			} else {
				handleThrashedEntities = Boolean.FALSE;
			}
		}
		return handleThrashedEntities;
	}
	
	/**
	 * A value that cannot be parsed is logged and the default is kept.
	 */
	public static Integer getTotalCombinationsForHandlingThrashedEntities() {
		Integer totalCombinationsToHandleThrashedEntities = RAZConstants.DEFAULT_THRASHED_ENTITIES_HANDLING_COUNT;
		String propertyVal = NLPUtil.getPropertyValue("THRASHED_ENTITIES_HANDLING_COUNT");
		if (propertyVal != null) {
			try {
				totalCombinationsToHandleThrashedEntities = Integer.parseInt(propertyVal);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while getting the thrashed entities handling count", e);
			}
		}
		return totalCombinationsToHandleThrashedEntities;
	}
	
	/**
	 * This method will return true if any span is resolved to measure or dimension, otherwise returns false
	 * 
	 * @param spanList
	 * @return
	 */
	public static Boolean isColumnEntity(List<Span> spanList) {
		// The span types are compared case-sensitively, and a span with a null type throws.
		for(Span span : spanList) {
			String spanType = span.getType();
			if(spanType.equals("dimension") || spanType.equals("measure"))  {
				return Boolean.TRUE;
			}     			
 		}
 		return Boolean.FALSE;
	}
		
	/**
	 * This method will return true if any span is resolved to criteria, numericcriteria or datecriteria 
	 * otherwise returns false
	 * 
	 * @param spanList
	 * @return
	 */
	public static Boolean isCriteriaEntity(List<Span> spanList) {
		for(Span span : spanList) {
			String spanType = span.getType();
			if(spanType.equals("criteria") 
					|| spanType.equals("datecriteria")
					|| spanType.equals("numericcriteria")) {
				return Boolean.TRUE;
			}
 		}
 		return Boolean.FALSE;
	}
		
	/**
	 * This method will return true if first span is resolved to criteria, numericcriteria or datecriteria and second span also resolved to criteria, numericcriteria or datecriteria 
	 * otherwise returns false
	 * @param firstSpanList
	 * @param secondSpanList
	 * @return
	 */
	public static Boolean areFirstSecondSpansAreCriteria(List<Span> firstSpanList, List<Span> secondSpanList) {
		Boolean firstSpanCriteriaEntity = isCriteriaEntity(firstSpanList);
		Boolean secondSpanCriteriaEntity = isCriteriaEntity(secondSpanList);
		if(firstSpanCriteriaEntity && secondSpanCriteriaEntity) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * This method will return true if first span is resolved to function and second span also resolved to function 
	 * otherwise returns false
	 * @param firstSpanList
	 * @param secondSpanList
	 * @return
	 */
	public static Boolean areFirstSecondSpansAreFunctions(List<Span> firstSpanList, List<Span> secondSpanList) {
		Boolean firstSpanFunctionEntity = RefineSentenceUtil.isTargetEntityPresent(firstSpanList, "function");
		Boolean secondSpanFunctionEntity = RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "function");
		if(firstSpanFunctionEntity && secondSpanFunctionEntity) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public static Boolean areFirstSecondSpansAreColumnEntities(List<Span> firstSpanList, List<Span> secondSpanList) {
		Boolean firstSpanColumnEntity = isColumnEntity(firstSpanList);
		Boolean secondSpanColumnEntity = isColumnEntity(secondSpanList);
		if(firstSpanColumnEntity && secondSpanColumnEntity) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Returns one span from the smallest start to the end of the last span after sorting, under
	 * the given type. Sorting reorders the caller's array in place. An empty array throws
	 * ArrayIndexOutOfBoundsException. The last span after sorting may not have the largest end.
	 */
	public Span mergeAndGetLongestIndexSpan(Span[] spans, String type) {
		if(spans != null) {
			Arrays.sort( spans );
			Integer startIndex = spans[0].getStart();
			Integer endIndex = spans[spans.length - 1].getEnd();
			
			return new Span(startIndex, endIndex, type);
		}
		return null;
	}
}
