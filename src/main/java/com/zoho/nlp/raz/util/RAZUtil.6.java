package com.zoho.nlp.raz.util;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.trie.dictionary.dbmeta.RAZMetaMatch;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class RAZUtil {

	private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());

	/**
	 * Only valid spans with exactly one MetaDataInfo count; ambiguous spans are skipped. Date
	 * functions are grouped under "dimension", date criteria under "datecriteriakey", criteria
	 * under "stringcriteriakey" and numeric criteria under "numericcriteriakey". Other types keep
	 * their own name. Spans of any unlisted type add nothing.
	 */
	public static Map<String, HashSet<Long>> getEntityWiseTableIDS(ASSpan[] asSpanArr) {

		Map<String, HashSet<Long>> entityWiseTableIDS = new HashMap<String, HashSet<Long>>();
		for(ASSpan asSpan : asSpanArr){

			String asSpanType = asSpan.getSpanType();
			if(asSpan.isValidToken()) {

				MetaDataInfo[] metaDataInformation = asSpan.getMetaInfo();
				if(metaDataInformation.length == 1) {

					Long tableID = metaDataInformation[0].getTableID();
					if(asSpanType.equals("dimension") || asSpanType.equals("measure") || asSpanType.equals("stringcriteriakey") || asSpanType.equals("datecriteriakey") || asSpanType.equals("numericcriteriakey")) {

						updateEntityTableIDMap(asSpanType, tableID, entityWiseTableIDS);
					}
					else if(asSpanType.equals("datefunction") || asSpanType.equals("datefunctiontype2")) {

						updateEntityTableIDMap("dimension", tableID, entityWiseTableIDS);
					}
					else if(asSpanType.equals("datecriteria")) {

						updateEntityTableIDMap("datecriteriakey", tableID, entityWiseTableIDS);
					}
					else if(asSpanType.equals("criteria")) {

						updateEntityTableIDMap("stringcriteriakey", tableID, entityWiseTableIDS);
					}
					else if(asSpanType.equals("numericcriteria")) {

						updateEntityTableIDMap("numericcriteriakey", tableID, entityWiseTableIDS);
					}
				}
			}
		}
		return entityWiseTableIDS;
	}

	/**
	 * Adds tableID to the set for template, creating the set on first use. Duplicate IDs collapse
	 * in the set.
	 */
	private static void updateEntityTableIDMap(String template, Long tableID, Map<String, HashSet<Long>> entityWiseTableIDS) {

		if(entityWiseTableIDS.containsKey(template)) {

			entityWiseTableIDS.get(template).add(tableID);
		}
		else {

			HashSet<Long> tableIDSet = new HashSet<Long>();
			tableIDSet.add(tableID);
			entityWiseTableIDS.put(template, tableIDSet);
		}
	}

	/**
	 * Builds every way of choosing one table per span that could be resolved to tables. If
	 * anything throws, the failure is logged and an empty list is returned, because combinations
	 * is only reassigned on success. The trace end action runs either way.
	 */
	public static ArrayList<HashMap<String, HashSet<Long>>> getExactlyMatchedCombinations(ASSpan[] asSpans, Long dbID, Long clusterId) throws Exception {
        
        NLPTracer.startMethodAction(RAZUtil.class.getSimpleName()+"."+"getExactlyMatchedCombinations", new StringTrace(""), Boolean.TRUE);
		ArrayList<HashMap<String, HashSet<Long>>> combinations = new ArrayList<HashMap<String, HashSet<Long>>>();

        Long startTime = System.currentTimeMillis();
		try {

			List<Set<Long>> dimensionTableIDs = new LinkedList<Set<Long>>();
			List<Set<Long>> measureTableIDs = new LinkedList<Set<Long>>();
			List<Set<Long>> dimensionFilterTableIDs = new LinkedList<Set<Long>>();
			List<Set<Long>> measureFilterTableIDs = new LinkedList<Set<Long>>();

			for(ASSpan asSpan : asSpans) {

				String spanType = asSpan.getSpanType();
				String asSpanValue = asSpan.getSpanValue();
				Boolean isValidToken = asSpan.isValidToken();
	
				if(spanType.equals("dimension")) {
	
					Set<Long> tempTableIDS = getTableIDS(asSpan, dbID, clusterId);
					if(tempTableIDS .size() > 0) {
	
						dimensionTableIDs.add(tempTableIDS);
					}
				}
				else if(spanType.equals("measure")) {
	
					Set<Long> tempTableIDS = getTableIDS(asSpan, dbID, clusterId);
					if(tempTableIDS .size() > 0) {
	
						measureTableIDs.add(tempTableIDS);
					}
				}
				else if(spanType.equals("criteriaKey")) {

					MetaDataInfo[] existingMetaDataInfo = new MetaDataInfo[0];
					Pair<Set<Long>, Set<Long>> filterTableIDS = null;
					
					// Valid tokens use their own metadata. Otherwise the span text is looked up
					// again in the data model, keeping only exact-stage matches.
					if(isValidToken) {
	
						existingMetaDataInfo = asSpan.getMetaInfo();
						filterTableIDS = getFilterTableIDS(existingMetaDataInfo);
					}
					else {
	
						RAZMetaMatch metaMatches = RAZDataModelAPI.getMetaCandidatesByEntity(asSpanValue, Boolean.TRUE, dbID, clusterId);
						filterTableIDS = getFilterTableIDS(metaMatches.getStageWiseMatches());
					}
					// Each side of the pair is added only when non-empty, so no empty set reaches
					// the combination step.
					if(filterTableIDS != null) {

						if(filterTableIDS.getFirst().size() > 0) {
	
							dimensionFilterTableIDs.add(filterTableIDS.getFirst());
						}
						if(filterTableIDS.getSecond().size() > 0) {
	
							measureFilterTableIDs.add(filterTableIDS.getSecond());
						}
					}
				}
				else if(spanType.equals("datefunction")) {
	
					if(isValidToken) {

						MetaDataInfo[] existingMetaDataInfo = asSpan.getMetaInfo();
						Set<Long> dateFunTableIDS = getUniqueTableIDS(existingMetaDataInfo);
						if(dateFunTableIDS.size() > 0) {
	
							dimensionTableIDs.add(dateFunTableIDS);
						}
					}
				}
				else if(spanType.equals("datecriteria") || spanType.equals("criteria")) {
	
					if(isValidToken) {
	
						MetaDataInfo[] existingMetaDataInfo = asSpan.getMetaInfo();
						Set<Long> criteriaTableIDS = getUniqueTableIDS(existingMetaDataInfo);
						if(criteriaTableIDS.size() > 0) {
	
							dimensionFilterTableIDs.add(criteriaTableIDS);
						}
					}
				}
				else if(spanType.equals("numericcriteria")) {
	
					if(isValidToken) {
	
						MetaDataInfo[] existingMetaDataInfo = asSpan.getMetaInfo();
						Set<Long> criteriaTableIDS = getUniqueTableIDS(existingMetaDataInfo);
						if(criteriaTableIDS.size() > 0) {
	
							measureFilterTableIDs.add(criteriaTableIDS);
						}
					}
				}
			}
			combinations = getExactlyMatchedCombinations(dimensionTableIDs, measureTableIDs, dimensionFilterTableIDs, measureFilterTableIDs);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while doing combinations for column suggestion",e);
		}
		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction(RAZUtil.class.getSimpleName()+"."+"getExactlyMatchedCombinations", new StringTrace(""),  startTime, endTime,TimeNotation.MILLI_SECOND, Boolean.TRUE);
		return combinations;
	}

	/**
	 * Prefers the token's own metadata tables. It falls back to a data model lookup when the token
	 * is invalid or carries no tables, and that lookup may also return an empty set.
	 */
	private static Set<Long> getTableIDS(ASSpan asSpan, Long dbID, Long clusterID) throws Exception{

		Set<Long> uniqueTableIDS = new HashSet<Long>();
		Boolean isValidToken = asSpan.isValidToken();
		String spanValue = asSpan.getSpanValue();

		if(isValidToken) {

			uniqueTableIDS.addAll(getUniqueTableIDS(asSpan.getMetaInfo()));
		}

		if(uniqueTableIDS.isEmpty()) {

			RAZMetaMatch metaMatches = RAZDataModelAPI.getMetaCandidatesByEntity(spanValue, Boolean.TRUE, dbID, clusterID);
			uniqueTableIDS = getViewTableIDS(metaMatches.getStageWiseMatches());
		}

		return uniqueTableIDS;
	}

	private static Set<Long> getUniqueTableIDS(MetaDataInfo[] metaDataInformationArr) {

		Set<Long> uniqueTableIDS = new HashSet<Long>();
		if(metaDataInformationArr != null) {

			for(MetaDataInfo metaDataInformation : metaDataInformationArr) {
	
				uniqueTableIDS.add(metaDataInformation.getTableID());
			}
		}
		return uniqueTableIDS;
	}

	/**
	 * Folds the four groups into combinations in a fixed order: dimensions, then measures, then
	 * dimension filters, then measure filters. The callers only add non-empty sets, so no step
	 * collapses the product to empty. Each set multiplies the number of combinations, so many
	 * ambiguous spans grow the result quickly.
	 */
	private static ArrayList<HashMap<String, HashSet<Long>>> getExactlyMatchedCombinations(List<Set<Long>> dimensionTableIDs, List<Set<Long>> measureTableIDs, 
																			List<Set<Long>> dimensionFilterTableIDs, List<Set<Long>> measureFilterTableIDs) {

		ArrayList<HashMap<String, HashSet<Long>>> combinations = new ArrayList<HashMap<String, HashSet<Long>>>();

		for(int i = 0; i < dimensionTableIDs.size(); i++) {

			Set<Long> indvDimTableIDS = dimensionTableIDs.get(i);
			ArrayList<HashMap<String, HashSet<Long>>> tempCombiations = getCombinations(indvDimTableIDS, "dimension", combinations);
			combinations = tempCombiations;
		}
		for(int i = 0; i < measureTableIDs.size(); i++) {

			Set<Long> indvMeaTableIDs = measureTableIDs.get(i);
			ArrayList<HashMap<String, HashSet<Long>>> tempCombiations = getCombinations(indvMeaTableIDs, "measure", combinations);
			combinations = tempCombiations;
		}
		for(int i = 0; i < dimensionFilterTableIDs.size(); i++) {

			Set<Long> indvDimFilterTableIDS = dimensionFilterTableIDs.get(i);
			// Every dimension filter is recorded under "stringcriteriakey", including those that
			// came from date criteria spans.
			ArrayList<HashMap<String, HashSet<Long>>> tempCombiations = getCombinations(indvDimFilterTableIDS, "stringcriteriakey", combinations);
			combinations = tempCombiations;
		}
		for(int i = 0; i < measureFilterTableIDs.size(); i++) {

			Set<Long> indMeaFilterTableIDS =  measureFilterTableIDs.get(i);
			ArrayList<HashMap<String, HashSet<Long>>> tempCombiations = getCombinations(indMeaFilterTableIDS, "numericcriteriakey", combinations);
			combinations = tempCombiations;
		}

		return combinations;
	}
	
	/**
	 * Extends every existing combination with each table ID in tableIDS, giving a cartesian
	 * product. For example, existing [{dimension:{1}}] and tableIDS {2,3} under "measure" give
	 * [{dimension:{1},measure:{2}}, {dimension:{1},measure:{3}}]. Under the same "dimension"
	 * template they give [{dimension:{1,2}}, {dimension:{1,3}}] instead. The result size is
	 * existing size times tableIDS size, so an empty tableIDS returns an empty list and drops
	 * every earlier combination.
	 */
	private static ArrayList<HashMap<String, HashSet<Long>>> getCombinations(Set<Long> tableIDS, String template, ArrayList<HashMap<String, HashSet<Long>>> existingCombinations) {

		ArrayList<HashMap<String, HashSet<Long>>> newCombinations = new ArrayList<HashMap<String, HashSet<Long>>>();
		for(Long tableID : tableIDS) {

			// With nothing to extend yet, each table ID starts its own single-entry combination.
			// This is how the first non-empty group seeds the product.
			if(existingCombinations.size() > 0) {

				for(int i = 0; i < existingCombinations.size(); i++) {

					// Each table ID needs its own copy, because the same existing combination is
					// extended once per ID.
					HashMap<String, HashSet<Long>> clonedExistingComb = (HashMap<String, HashSet<Long>>) existingCombinations.get(i).clone();

					if(clonedExistingComb.containsKey(template)) {

						// the clone is shallow, so the set is copied before it is extended
						HashSet<Long> tempTableIDS = new HashSet<Long>(clonedExistingComb.get(template));
						tempTableIDS.add(tableID);
						clonedExistingComb.put(template, tempTableIDS);
					}
					else {

						HashSet<Long> tempTableIDS = new HashSet<Long>();
						tempTableIDS.add(tableID);
						clonedExistingComb.put(template, tempTableIDS);
					}
					newCombinations.add(clonedExistingComb);
				}
			}
			else {

				HashMap<String, HashSet<Long>> temp = new HashMap<String, HashSet<Long>>();
				HashSet<Long> tempTableIDS = new HashSet<Long>();
				tempTableIDS.add(tableID);
				temp.put(template, tempTableIDS);
				newCombinations.add(temp);
			}
		}
		return newCombinations;
	}

	// get the table IDs of the exact match stages

	private static Set<Long> getViewTableIDS (Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfo) {

		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		Set<Long> tableIDS = new HashSet<Long>();
		if(metaMatchStageVSMetaDataInfo != null) {

			for(DBMetaMatchSubStage metaMatchStage : RAZConstants.EXACT_MATCH_STAGES) {
	
				if(metaMatchStageVSMetaDataInfo.containsKey(metaMatchStage)) {
	
					metaDataInfoList.addAll(metaMatchStageVSMetaDataInfo.get(metaMatchStage));
				}
			}
	
			for(MetaDataInfo metaDataInfo : metaDataInfoList) {
	
				tableIDS.add(metaDataInfo.getTableID());
			}
		}
		return tableIDS;
	}

	/**
	 * A null array yields a pair of two empty sets, never null.
	 */
	private static Pair<Set<Long>, Set<Long>> getFilterTableIDS(MetaDataInfo[] metaDataInformationArr) {

		Set<Long> dimensionFilterTableIDS = new HashSet<Long>();
		Set<Long> measureFilterTableIDS = new HashSet<Long>();
		if(metaDataInformationArr != null) {

			updateDimMeaFilters(metaDataInformationArr, dimensionFilterTableIDS, measureFilterTableIDS);
		}
		Pair<Set<Long>, Set<Long>> dimFilterTableIDS = new Pair<Set<Long>, Set<Long>>(dimensionFilterTableIDS, measureFilterTableIDS);
		return dimFilterTableIDS;
	}

	private static Pair<Set<Long>, Set<Long>> getFilterTableIDS(Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfo) {

		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		Set<Long> filterDimensiontableIDS = new HashSet<Long>();
		Set<Long> filterMeasuretableIDS = new HashSet<Long>();
		if(metaMatchStageVSMetaDataInfo != null) {

			for(DBMetaMatchSubStage metaMatchStage : RAZConstants.EXACT_MATCH_STAGES) {

				if(metaMatchStageVSMetaDataInfo.containsKey(metaMatchStage)) {

					metaDataInfoList.addAll(metaMatchStageVSMetaDataInfo.get(metaMatchStage));
				}
			}
			updateDimMeaFilters(metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]), filterDimensiontableIDS, filterMeasuretableIDS);
		}
		Pair<Set<Long>, Set<Long>> filterTableIDS = new Pair<Set<Long>, Set<Long>>(filterDimensiontableIDS, filterMeasuretableIDS);
		return filterTableIDS;
	}

	/**
	 * Numeric and percent columns count as measure filters. Every other column, including one with
	 * no column type, counts as a dimension filter.
	 */
	private static void updateDimMeaFilters(MetaDataInfo[] metaDataInfoArr, Set<Long> filterDimensiontableIDS, Set<Long> filterMeasuretableIDS) {

		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {

			ColumnType columnType = metaDataInfo.getColumnType();
			if(columnType != null) {

				if(DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {

					filterMeasuretableIDS.add(metaDataInfo.getTableID());
				}
				else {

					filterDimensiontableIDS.add(metaDataInfo.getTableID());
				}
			}
			else {

				filterDimensiontableIDS.add(metaDataInfo.getTableID());
			}
		}
	}

	/**
	 * Orders spans by ascending start offset. Spans sharing a start offset keep only the last one
	 * seen, so the result can be shorter than the input.
	 */
	public static Span[] getSortedSpans(Span[] nerSpans) {

		Map<Integer, Span> startIndexVSSpan = new TreeMap<Integer, Span>();
		for(int i = 0; i < nerSpans.length; i++){

			startIndexVSSpan.put(nerSpans[i].getStart(), nerSpans[i]);
		}
		List<Span> sortedSpanList = new ArrayList<Span>();
		for (Map.Entry<Integer, Span> entry : startIndexVSSpan.entrySet()) {

			sortedSpanList.add(entry.getValue());
		}

		Span[] sortedSpanArr = sortedSpanList.toArray(new Span[sortedSpanList.size()]);
		return sortedSpanArr;
	}

	public static SuggestionValueHolder getStringCriteriaHolder(String[] distinctData) {

		SuggestionValueHolder stringCriteriaHolder = new SuggestionValueHolder(distinctData);
		return stringCriteriaHolder;
	}

	public static Set<DBDataMatchStage> getExactMetaDataStages(){

		Set<DBDataMatchStage> dataMatchStages = new HashSet<DBDataMatchStage>();
		dataMatchStages.add(DBDataMatchStage.DATA_ACTUAL_DIRECT);
		dataMatchStages.add(DBDataMatchStage.DATA_ACTUAL_STEMMED);
		return dataMatchStages;
	}
	
	/**
	 * Keeps only matches from the direct and stemmed actual-data stages, the same two stages that
	 * getExactMetaDataStages returns.
	 */
	public static DBDataMatch[] getExactlyMatchedDataMatches(DBDataMatch[] dataMatches) {

		List<DBDataMatch> exactDataMatchList = new ArrayList<DBDataMatch>();
		for(DBDataMatch dataMatch : dataMatches) {

			if(dataMatch.getDataMatchStage() == DBDataMatchStage.DATA_ACTUAL_DIRECT || dataMatch.getDataMatchStage() == DBDataMatchStage.DATA_ACTUAL_STEMMED) {

				exactDataMatchList.add(dataMatch);
			}
		}
		DBDataMatch[] exactDataMatches = exactDataMatchList.toArray(new DBDataMatch[exactDataMatchList.size()]);
		return exactDataMatches;
	}

	public static DBDataMatch[] getPartialMatchedDataMatches(DBDataMatch[] dataMatches) {

		List<DBDataMatch> partialDataMatchList = new ArrayList<DBDataMatch>();
		for(DBDataMatch dataMatch : dataMatches) {

			// The threshold is inclusive and is read again for every match, so a property change
			// takes effect between elements.
			if(dataMatch.getProbability() >= getDataThresholdMatchProb()) {

				partialDataMatchList.add(dataMatch);
			}
		}
		DBDataMatch[] partialDataMatches = partialDataMatchList.toArray(new DBDataMatch[partialDataMatchList.size()]);
		return partialDataMatches;
	}

	/**
	 * Reads the threshold from the THRESHOLD_DATA_MATCH_PROB property on every call. It falls back
	 * to RAZConstants.THRESHOLD_DATA_MATCH_PROB when the property is absent or not a number.
	 */
	public static Double getDataThresholdMatchProb() {

		String dataThresholdValue = NLPUtil.getPropertyValue("THRESHOLD_DATA_MATCH_PROB");
		Double dataThresholdProb = RAZConstants.THRESHOLD_DATA_MATCH_PROB;

		if(dataThresholdValue != null) {

			try{

				dataThresholdProb = Double.valueOf(dataThresholdValue);
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception occured while reading the THRESHOLD_DATA_MATCH_PROB_KEY");
			}
		}
		return dataThresholdProb;
	}

	public static Set<IDHolder> getIDHolders(DBDataMatch[] dataMatches){

		// Keeps first-seen order and drops repeated ID holders.
		Set<IDHolder> idHolderList = new LinkedHashSet<IDHolder>();
		for(DBDataMatch dataMatch : dataMatches) {

			idHolderList.add(dataMatch.getIDHolder());
		}
		return idHolderList;
	}

	public static Set<String> getData(DBDataMatch[] dataMatches){

		// Keeps first-seen order and drops repeated original data strings.
		Set<String> dataMatchSet = new LinkedHashSet<String>();
		for(DBDataMatch dataMatch : dataMatches) {

			dataMatchSet.add(dataMatch.getOrgData());
		}
		return dataMatchSet;
	}

	/**
	 * MetaDataInfo entries whose ID holder has no entry in the map are left unchanged.
	 */
	public static void setDataInMetaDataInfo(Map<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> idHolderVSDataSet, MetaDataInfo... metaDataInforamtionArr) {

		for(MetaDataInfo metaDataInfo : metaDataInforamtionArr) {

			IDHolder idHolder = metaDataInfo.getIDHolder();
			if(idHolderVSDataSet.containsKey(idHolder)) {

				Map<DBDataMatchStage, TreeMap<Double, Set<String>>> dbDataMatchStageVSDataSet = idHolderVSDataSet.get(idHolder);
				setDataInMetaDataInfo(metaDataInfo, dbDataMatchStageVSDataSet);
			}
		}
	}

	/**
	 * Applies each stage map in list order to the same MetaDataInfo.
	 */
	public static void setDataInMetaDataInfo(MetaDataInfo metaDataInfo, List<Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> dbDataMatchStageVSDataSetMap) {

		for(Map<DBDataMatchStage, TreeMap<Double, Set<String>>> dbDataMatchStageVSDataSetIndvMap : dbDataMatchStageVSDataSetMap) {

			setDataInMetaDataInfo(metaDataInfo, dbDataMatchStageVSDataSetIndvMap);
		}
	}
}
