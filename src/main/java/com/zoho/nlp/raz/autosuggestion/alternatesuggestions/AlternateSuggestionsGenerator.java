/*
 * Builds the JSON list of alternatives for one entity of a user's query, such as other columns,
 * functions, date functions, criteria values, chart types or sort types. The public entry first
 * maps the target index from the original spans onto the refined spans. It then branches on the
 * span type to a private helper that gathers candidates, and hands them with the target's
 * character range to SuggestionToJSON. Helpers fill LinkedHashMaps and LinkedHashSets, so
 * insertion order carries the ranking. Text candidates are ordered by getSortedValues, and no
 * state outlives a call apart from the static logger.
 */
package com.zoho.nlp.raz.autosuggestion.alternatesuggestions;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASQueryDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.matchfinder.fuzzystring.FuzzyStringMatcherUtil;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.EntitiesGrouper;
import com.zoho.nlp.raz.autosuggestion.ASEngineConstants;
import com.zoho.nlp.raz.autosuggestion.ASTemplateGenerator;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.interpretation.ASInterpreter;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON;
import com.zoho.nlp.raz.autosuggestion.ranking.SuggestionRankingEngine;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;
import com.zoho.nlp.raz.autosuggestion.suggester.column.AssociatedColumnDetailsFinderUtil;
import com.zoho.nlp.raz.autosuggestion.suggester.column.ColumnEntityValuesFinder;
import com.zoho.nlp.raz.autosuggestion.suggester.criteria.DateCriteriaSuggester;
import com.zoho.nlp.raz.autosuggestion.suggester.reportstype.ReportsTypeFinder;
import com.zoho.nlp.raz.autosuggestion.suggester.sort.SortTypeFinder;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.trie.dictionary.dbmeta.RAZMetaMatch;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.translation.plugin.reports.ReportsPluginConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Each call builds its own ASInterpreter, SuggestionToJSON and EntitiesGrouper, so an instance
 * carries no state between requests.
 */
public class AlternateSuggestionsGenerator {

	/**
	 * Used only by getSortedValues, to log a failed match before it falls back to the caller's
	 * order.
	 */
	private static final Logger LOGGER = Logger.getLogger(AlternateSuggestionsGenerator.class.getName());

	/*Function to Get Alternate Suggestions for the span at the target position, based on its span type
	 * dimension|measure:suggest the other possible columns by the entity values finding mechanism
	 * function:given the normal function , suggest other normal functions ex:sum,average function
	 * windowfunction:given the window function , suggest the other window functions
	 * datefunction|datecriteria:suggest the other date functions/date criteria with their columns
	 * criteria:suggest the other possible string data by using the data match mechanism
	 * reporttype|sort:suggest the other chart types/sort types
	 * any other type gets an empty suggestion
	*/
	public String getAlternateSuggestions(ASSpan[] orgASSpans,int orginalTargetPosition,ASQueryDetails  asQueryDetails,String queryJSON,
		ASSpan[] refinedOrgASSpans,QueryDetails nlpQueryDetails,Span[] nerSpans,String[] stdTokens,String[] stemmedTokens,String partialEnteredQuery,Integer startIndex,Integer endIndex,String requestID,Long zdbid,Long clusterID,Long tableID)throws ClassNotFoundException, Exception{				
		
		// The caller's index points into orgASSpans, while every later step reads
		// refinedOrgASSpans, so the index is moved onto the refined array first; -1 means the
		// target could not be located there.
		int refinedTargetPosition =  getRefinedTargetPosition(orgASSpans,refinedOrgASSpans,orginalTargetPosition);		
		ASInterpreter asInterpreter = new ASInterpreter();
		SuggestionToJSON suggestionToJSON = new SuggestionToJSON();
		String suggestionCategory = new String("");
		String suggestionHeader = new String("");
		
		// With no located target, an empty "other" suggestion is returned with start and end 0,
		// and no span is read, so a bad index never reaches the array access below.
		if(refinedTargetPosition == -1){
			String[] otherValues = new String[0];
			suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("other");
			return suggestionToJSON.getAlternateSuggestionJSON(otherValues,"other",suggestionCategory,refinedOrgASSpans,refinedTargetPosition,0,0,requestID,zdbid,clusterID);
		}
		
		ASSpan targetASSpan = refinedOrgASSpans[refinedTargetPosition];
		String targetType =  targetASSpan.getSpanType();
		String targetValue = targetASSpan.getSpanValue();
		MetaDataInfo[] targetMetaDataInformation = targetASSpan.getMetaInfo();		
		// The start offset is the summed length of the refined span values before the target, and
		// the end is inclusive: a target "region" starting at 11 gives 11 + 6 - 1 = 16.
		int suggestionStartIndex = getSuggestionStartIndex(refinedOrgASSpans,refinedTargetPosition);
		int suggestionEndIndex = suggestionStartIndex + targetValue.length() -1;		
	
		// Interpretations are built with the target left out, so candidates are chosen to fit the
		// rest of the query rather than the entity being replaced.
		NLPDetails[] razDetailsArr = asInterpreter.getASMapperCombinationsBySkippingTargetEntity(refinedOrgASSpans,refinedTargetPosition,zdbid,clusterID,tableID);
		
		switch(targetType){
			case "measure" :
			case "dimension": 						
							String[] nextTemplates = new String[]{targetType};
							// Asks for columns under the single template named by the target type,
							// capped at RAZConstants.MAX_COLUMNS_FOR_ALTERNATE_SUGGESTIONS; the
							// original spans are passed here, not the refined ones.
							Map<String,MetaDataInfo[]> alternateMetaDataInformationMap = ColumnEntityValuesFinder.getColumnEntityValues(razDetailsArr,nextTemplates,orgASSpans,null,null,Boolean.TRUE,RAZConstants.MAX_COLUMNS_FOR_ALTERNATE_SUGGESTIONS,zdbid,clusterID,tableID);
							// A LinkedHashSet drops repeated column entries while keeping the
							// order the finder returned.
							Set<MetaDataInfo> alternateMetaDataInformation = new LinkedHashSet<>();
							
							if(targetType.equals("criteriaKey")) {
								Set<String> granularCriteriaKeys  = ASUtil.getGranularCriteriaKey(targetMetaDataInformation);
								for(String criteriaKey : granularCriteriaKeys) {
									alternateMetaDataInformation.addAll(Arrays.asList(alternateMetaDataInformationMap.get(criteriaKey)));
								}
							} else {
								alternateMetaDataInformation.addAll(Arrays.asList(alternateMetaDataInformationMap.get(targetType)));	
							}		
							
							// The result is null unless the span type is "criteriaKey" and its
							// meta info yields at least one column type; null is passed on
							// unchanged to the refinement step.
							Set<ColumnType> whiteListedColumnTypes = getWhiteListedColumnTypesForAltSuggestions(targetType,targetASSpan);
							// Reorders the candidate columns so that columns of tables named like
							// the target come first, followed by the rest sorted by closeness to
							// the target text.
							Map<String,List<MetaDataInfo>> refinedLocationMap = getRefinedAlternateMetaDataInformation(new ArrayList<>(alternateMetaDataInformation), targetValue,whiteListedColumnTypes,zdbid,clusterID);
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory(targetType);
								
							return suggestionToJSON.getAlternateColumnsSuggestionJSON(refinedOrgASSpans,targetType,suggestionCategory,refinedTargetPosition,refinedLocationMap,suggestionStartIndex,suggestionEndIndex,zdbid,requestID);
							
			case "datefunction":
							// Date functions use columns found for the "datecriteriakey" template
							// as the fallback when no date column is found near or on the target.
							MetaDataInfo[] dateFnMetaDataInformation = getMetaDataInformationForAlternateSuggestions("datecriteriakey",asInterpreter,refinedOrgASSpans,refinedTargetPosition,stemmedTokens,orgASSpans,null,zdbid,clusterID,tableID);
							Map<String,Set<IDHolder>> otherDateFunctions = getAlternateDateFunctions(targetValue,refinedOrgASSpans,refinedTargetPosition,nerSpans,stdTokens,stemmedTokens,dateFnMetaDataInformation);
							
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("datefunction");
							return suggestionToJSON.getAlternateSuggestionJSON(otherDateFunctions,"datefunction",suggestionCategory,refinedOrgASSpans,refinedTargetPosition,suggestionStartIndex,suggestionEndIndex,requestID,zdbid,clusterID);

			case "function":	    					
							String[] possibleFunctions = getAlternateFunctions(targetValue,refinedOrgASSpans,refinedTargetPosition,nerSpans,stdTokens,stemmedTokens);  	    	 
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("function");
							
							return suggestionToJSON.getAlternateSuggestionJSON(possibleFunctions,targetType,suggestionCategory,refinedOrgASSpans,refinedTargetPosition,suggestionStartIndex,suggestionEndIndex,requestID,zdbid,clusterID);
 					
			case "windowfunction":	
							String[] possibleWindowFunctions = getAlternateWindowFunctions(targetValue,refinedOrgASSpans,refinedTargetPosition,nerSpans,stdTokens,stemmedTokens);  		    	 
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("windowfunction");
							
							return suggestionToJSON.getAlternateSuggestionJSON(possibleWindowFunctions,targetType,suggestionCategory,refinedOrgASSpans,refinedTargetPosition,suggestionStartIndex,suggestionEndIndex,requestID,zdbid,clusterID);
 					
			case "criteria" :
							// Criteria values take both span arrays: the refined spans locate the
							// target, and the original spans drive the fallback column search.
							Map<String,Set<IDHolder>> otherStringDataVSIDHolders = getAlternateStringCriteria(orgASSpans,refinedOrgASSpans,targetValue,refinedTargetPosition,razDetailsArr,nerSpans,stdTokens,stemmedTokens,zdbid,clusterID,tableID);												
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("criteria");
							
							return suggestionToJSON.getAlternateSuggestionJSON(otherStringDataVSIDHolders,"criteria",suggestionCategory,refinedOrgASSpans,refinedTargetPosition,suggestionStartIndex,suggestionEndIndex,requestID,zdbid,clusterID);
							
			case "datecriteria" :					
							// Same "datecriteriakey" column search as for date functions, used
							// only when the target span carries no column of its own.
							MetaDataInfo[] dateCrMetaDataInformation = getMetaDataInformationForAlternateSuggestions("datecriteriakey",asInterpreter,refinedOrgASSpans,refinedTargetPosition,stemmedTokens,orgASSpans,null,zdbid,clusterID,tableID);
							Map<String,Set<IDHolder>> otherDateCriteria = getAlternateDateCriteria(refinedOrgASSpans,refinedTargetPosition,nerSpans,stdTokens,stemmedTokens,dateCrMetaDataInformation,zdbid,clusterID);
							
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("datecriteria");
							return suggestionToJSON.getAlternateSuggestionJSON(otherDateCriteria,"datecriteria",suggestionCategory,refinedOrgASSpans,refinedTargetPosition,suggestionStartIndex,suggestionEndIndex,requestID,zdbid,clusterID);
							
			case "reporttype" :
							// Chart types are worked out from the original spans, while sort types
							// below use the refined spans and the target index.
							String[] reportsTypes = ReportsTypeFinder.getChartType(orgASSpans);
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("reporttype");
							return suggestionToJSON.getAlternateSuggestionJSON(reportsTypes,"reporttype",suggestionCategory,refinedOrgASSpans,refinedTargetPosition,suggestionStartIndex,suggestionEndIndex,requestID,zdbid,clusterID);
							
			case "sort" :
							String[] sortTypes = SortTypeFinder.getSortTypes(refinedOrgASSpans,refinedTargetPosition);
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("sort");
							return suggestionToJSON.getAlternateSuggestionJSON(sortTypes,"sort",suggestionCategory,refinedOrgASSpans,refinedTargetPosition,suggestionStartIndex,suggestionEndIndex,requestID,zdbid,clusterID);
							
			default :
							// Unknown span types still produce a well-formed "other" suggestion,
							// but with the target's real start and end offsets.
							String[] otherValues = new String[0];
							suggestionCategory = SuggestionRankingEngine.getSuggestionCategory("other");
							return suggestionToJSON.getAlternateSuggestionJSON(otherValues,"other",suggestionCategory,refinedOrgASSpans,refinedTargetPosition,suggestionStartIndex,suggestionEndIndex,requestID,zdbid,clusterID);
		}
		
	}

	/**
	 * Ranks candidate columns in two tiers. First come columns belonging to tables the target
	 * value names, taken in stage order: actual direct, actual stemmed, synonym direct, synonym
	 * stemmed. Then come the remaining candidates, grouped and sorted by how closely their keys
	 * match the target text.
	 */
	private static Map<String, List<MetaDataInfo>> getRefinedAlternateMetaDataInformation(
			List<MetaDataInfo> metaDataInfoList, String targetValue, Set<ColumnType> whiteListedColumnTypes,
			Long zdbid, Long clusterId) throws Exception {

		// Matches the target text against table metadata; only the four TABLE_* stages read below
		// affect ranking.
		RAZMetaMatch metaMatch =RAZDataModelAPI.getMetaCandidatesByEntity(targetValue, Boolean.TRUE, zdbid, clusterId);
		Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfoMap = metaMatch.getStageWiseMatches();
		// This map is both the candidate pool and a working copy: table-stage matching removes
		// entries from it, so what is left afterwards is exactly the unranked remainder.
		Map<IDHolder, MetaDataInfo> idHolderVSMetaDataInfo = getIDHolderVSMetaDataInfo(metaDataInfoList);
		Map<IDHolder,MetaDataInfo> rankedIDHolderVSMetaDataInformation = new LinkedHashMap<>();

		if (metaMatchStageVSMetaDataInfoMap.containsKey(DBMetaMatchSubStage.TABLE_ACTUAL_DIRECT)) {
			List<MetaDataInfo> directTableList = metaMatchStageVSMetaDataInfoMap
					.get(DBMetaMatchSubStage.TABLE_ACTUAL_DIRECT);
			updateIDHolderMetaDataInfoForTable(directTableList, idHolderVSMetaDataInfo,
					rankedIDHolderVSMetaDataInformation,zdbid);
		}

		if (metaMatchStageVSMetaDataInfoMap.containsKey(DBMetaMatchSubStage.TABLE_ACTUAL_STEMMED)) {
			List<MetaDataInfo> directTableList = metaMatchStageVSMetaDataInfoMap
					.get(DBMetaMatchSubStage.TABLE_ACTUAL_STEMMED);
			updateIDHolderMetaDataInfoForTable(directTableList, idHolderVSMetaDataInfo,
					rankedIDHolderVSMetaDataInformation,zdbid);
		}

		if (metaMatchStageVSMetaDataInfoMap.containsKey(DBMetaMatchSubStage.TABLE_SYNONYM_DIRECT)) {
			List<MetaDataInfo> directTableList = metaMatchStageVSMetaDataInfoMap
					.get(DBMetaMatchSubStage.TABLE_SYNONYM_DIRECT);
			updateIDHolderMetaDataInfoForTable(directTableList, idHolderVSMetaDataInfo,
					rankedIDHolderVSMetaDataInformation,zdbid );
		}

		if (metaMatchStageVSMetaDataInfoMap.containsKey(DBMetaMatchSubStage.TABLE_SYNONYM_STEMMED)) {
			List<MetaDataInfo> directTableList = metaMatchStageVSMetaDataInfoMap
					.get(DBMetaMatchSubStage.TABLE_SYNONYM_STEMMED);
			updateIDHolderMetaDataInfoForTable(directTableList, idHolderVSMetaDataInfo,
					rankedIDHolderVSMetaDataInformation,zdbid);
		}
		// Holds the table-matched candidates in the order the stages added them; the
		// closeness-sorted remainder is appended after them.
		List<MetaDataInfo> rankedMetaDataInfoList = new ArrayList<>(rankedIDHolderVSMetaDataInformation.values());
		List<MetaDataInfo> remainingMetaDataInfoList = new ArrayList<>(idHolderVSMetaDataInfo.values());
		// Groups the unranked remainder by string key so that those keys can be sorted against the
		// target text.
		Map<String,  List<MetaDataInfo>> deDuplicatedMetaDataInformationMap = AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation(remainingMetaDataInfoList.toArray(new MetaDataInfo[remainingMetaDataInfoList.size()]),whiteListedColumnTypes,zdbid);
		
		Set<String> remainingValues = deDuplicatedMetaDataInformationMap.keySet();

		// When targetValue is null, no remainder is appended and only table-matched candidates
		// survive.
		if (targetValue != null) {
			String lowerCasedTargetTokenValue = targetValue.toLowerCase();
			// Keys are sorted by exact, token, fuzzy and other matches; each key's group is then
			// appended in that order.
			String[] rankedColumnValues = getSortedValues(lowerCasedTargetTokenValue,
					remainingValues.toArray(new String[remainingValues.size()]));
			for (String columnValue : rankedColumnValues) {				
				if(deDuplicatedMetaDataInformationMap.containsKey(columnValue)){
					rankedMetaDataInfoList.addAll(deDuplicatedMetaDataInformationMap.get(columnValue));
				}
			}
		}

		// The combined ranked list is grouped again, so the returned map is built from the ranked
		// order, with the same column-type filter applied.
		deDuplicatedMetaDataInformationMap = AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation(rankedMetaDataInfoList.toArray(new MetaDataInfo[rankedMetaDataInfoList.size()]),whiteListedColumnTypes,zdbid);
				
		return deDuplicatedMetaDataInformationMap;

	}

	/**
	 * Keys candidates by IDHolder in list order; a repeated IDHolder keeps its first position but
	 * takes the later MetaDataInfo as its value.
	 */
	private static Map<IDHolder, MetaDataInfo> getIDHolderVSMetaDataInfo(List<MetaDataInfo> metaDataInfoList) {
		Map<IDHolder, MetaDataInfo> idHolderVSMetaDataInfo = new LinkedHashMap<>();
		for (MetaDataInfo metaDataInfo : metaDataInfoList) {
			idHolderVSMetaDataInfo.put(metaDataInfo.getIDHolder(), metaDataInfo);
		}
		return idHolderVSMetaDataInfo;

	}

	/**
	 * For each matched table, every column of that table that is still in the candidate pool is
	 * moved into the ranked map. The entry is removed from the pool so that a later stage or the
	 * remainder pass cannot add it again.
	 */
	private static void updateIDHolderMetaDataInfoForTable(List<MetaDataInfo> tableMetaInfoList,
			Map<IDHolder, MetaDataInfo> idHolderVSMetaDataInfo,
			Map<IDHolder, MetaDataInfo> rankedIDHolderVSMetaDataInformation,Long dbID) throws Exception {
		for (MetaDataInfo tableMetaInfo : tableMetaInfoList) {
			// All columns of the matched table are loaded using the table's own cluster ID, with
			// the caller's database ID.
			MetaDataInfo[] columns = DataModelAPI.getAllColumnsFromTable(dbID, tableMetaInfo.getClusterID(), tableMetaInfo.getTableID());

			for (MetaDataInfo column : columns) {
				IDHolder idHolder = column.getIDHolder();
				if (idHolderVSMetaDataInfo.containsKey(idHolder)) {
					MetaDataInfo tempMetaDataInfo = idHolderVSMetaDataInfo.get(idHolder);
					// The first stage to claim a column fixes its rank; later matches leave its
					// position unchanged.
					if (!rankedIDHolderVSMetaDataInformation.containsKey(idHolder)) {
						rankedIDHolderVSMetaDataInformation.put(idHolder, tempMetaDataInfo);

					}
					idHolderVSMetaDataInfo.remove(idHolder);
				}
			}
		}

	}

	
	/**
	 * Convenience form that passes null candidates, so no candidate filter is supplied to
	 * ASUtil.getValidMetaDataInformation.
	 */
	private MetaDataInfo[] getMetaDataInformationForAlternateSuggestions(String entity,ASInterpreter asInterpreter,ASSpan[] refinedOrgASSpans,Integer refinedTargetPosition,String[] stemmedTokens,ASSpan[] orgASSpans,String partialEnteredQuery,Long zdbid,Long clusterID,Long tabledID) throws Exception{
		return getMetaDataInformationForAlternateSuggestions(entity,asInterpreter,refinedOrgASSpans,refinedTargetPosition,stemmedTokens,orgASSpans,partialEnteredQuery,null,zdbid,clusterID,tabledID);
	}
	
	/**
	 * Recomputes interpretations with the target skipped, asks ColumnEntityValuesFinder for
	 * columns under the one given template, then passes the result with the candidates through
	 * ASUtil.getValidMetaDataInformation.
	 */
	private MetaDataInfo[] getMetaDataInformationForAlternateSuggestions(String entity,ASInterpreter asInterpreter,ASSpan[] refinedOrgASSpans,Integer refinedTargetPosition,String[] stemmedTokens,ASSpan[] orgASSpans,String partialEnteredQuery,MetaDataInfo[] candidateMetaDataInformation,Long zdbid,Long clusterID,Long tabledID) throws Exception{
		
		NLPDetails[] razDetailsArr = asInterpreter.getASMapperCombinationsBySkippingTargetEntity(refinedOrgASSpans,refinedTargetPosition,zdbid,clusterID,tabledID);
		String[] nextTemplates = new String[]{entity};
		Map<String,MetaDataInfo[]> alternateMetaDataInformationMap = ColumnEntityValuesFinder.getColumnEntityValues(razDetailsArr,nextTemplates,orgASSpans,null,partialEnteredQuery,Boolean.TRUE,RAZConstants.MAX_COLUMNS_FOR_ALTERNATE_SUGGESTIONS,zdbid,clusterID,tabledID);
		// Reads only the entry for the requested entity; other templates in the finder's map are
		// ignored.
		MetaDataInfo[] possibleMetaDataInformation =  alternateMetaDataInformationMap.get(entity);
		return ASUtil.getValidMetaDataInformation(possibleMetaDataInformation, candidateMetaDataInformation);
		
	}
	
	
	/**
	 * Collects the column types of the target span's meta info, but only for the "criteriaKey"
	 * span type. Null rather than an empty set is returned when nothing is collected, for example
	 * for any other type or for null meta info.
	 */
	private Set<ColumnType> getWhiteListedColumnTypesForAltSuggestions(String targetType, ASSpan targetASSpan){
		Set<ColumnType> whiteListedColumnTypes = new HashSet<>();
		if(targetType.equals("criteriaKey")) {
			MetaDataInfo[] columnDetails = targetASSpan.getMetaInfo();
			
			if(columnDetails != null) {
			
					for(int i=0; i < columnDetails.length ; i++ ) {					
						whiteListedColumnTypes.add(columnDetails[i].getColumnType());
					}
				}
		}
		
		if(whiteListedColumnTypes.size() > 0) {
			return whiteListedColumnTypes;
		}else{
			return null;
		}
		
		
	}
	
	/**
	 * Sums the lengths of the span values before targetPosition; a targetPosition of 0 gives 0.
	 * Spans "show " and "sales " before the target give 5 + 6 = 11.
	 */
	private static int getSuggestionStartIndex(ASSpan[] asSpans,int targetPosition){
		StringBuilder stringBuilder = new StringBuilder();
		
		for(int i=0; i < targetPosition; i++){
		stringBuilder.append(asSpans[i].getSpanValue());	
		}
		
		return stringBuilder.toString().length();
		
	}

	//Get the target position by comparing whether the values of original entities mapped until target matches with the spans values mapped until the target position
	private static int getRefinedTargetPosition(ASSpan[] orgASSpans, ASSpan[] refinedASSpans,
			int originalTargetPosition) throws UnsupportedEncodingException {
		// An index past the end of the original spans returns -1 at once. Index 0 always maps to
		// 0, since nothing precedes it.
		if (originalTargetPosition < orgASSpans.length) {
			String targetValue = orgASSpans[originalTargetPosition].getSpanValue();
			String lowerCasedTargetValue = ASUtil.convertToLowerCase(targetValue);
			String trimmedLowerCasedTargetValue = RAZUtil.getSpaceTrimmedValue(lowerCasedTargetValue);
			if (originalTargetPosition == 0) {
				return 0;
			} else if ((orgASSpans.length == refinedASSpans.length) && 
					 refinedASSpans[originalTargetPosition].getSpanValue().equals(targetValue)) {					
				return originalTargetPosition;
			}
			// Otherwise the text before the target is rebuilt from the original spans, and the
			// refined spans are concatenated until their prefix equals it exactly.
			StringBuilder orgASSpansValueBuilder = new StringBuilder("");
			for (int i = 0; i < originalTargetPosition; i++) {
				orgASSpansValueBuilder.append(orgASSpans[i].getSpanValue());
			}
			
			String orgASSpanValue = orgASSpansValueBuilder.toString();
			StringBuilder refinedASSpanValueBuilder = new StringBuilder();
			for (int i = 0; i < refinedASSpans.length; i++) {

				String refinedASSpanValue = refinedASSpans[i].getSpanValue();
				refinedASSpanValueBuilder.append(refinedASSpanValue);
				String tempRefinedASSpanValue = refinedASSpanValueBuilder.toString();

				// Example: original ["top ", "5 ", "regions"] with target 2 gives the prefix "top
				// 5 ". Refined ["top 5 ", "regions"] matches that prefix at i = 0, so refined span
				// 1 is checked and, matching after lower-casing and space trimming, 1 is returned.
				if (tempRefinedASSpanValue.equals(orgASSpanValue)) {
					int tempTargetPos = i + 1;
					if (tempTargetPos < refinedASSpans.length) {
						String tempTargetValue = refinedASSpans[i+1].getSpanValue();
						String lowerCasedTempTargetValue = ASUtil.convertToLowerCase(tempTargetValue);
						String trimmedLowerCasedTempTargetValue = RAZUtil.getSpaceTrimmedValue(lowerCasedTempTargetValue);
						if (trimmedLowerCasedTempTargetValue.equals(trimmedLowerCasedTargetValue)) {
							return tempTargetPos;
						}
						// The first prefix match decides the result: if the following refined span
						// differs from the target, -1 is returned without trying later spans. A
						// prefix that never matches also ends in -1.
						return -1;
					}

				}
			}
		}else{
		return -1;
		}
		return -1;
	}	
	
	
//Get the best  possible date functions for the given query 
	private Map<String,Set<IDHolder>> getAlternateDateFunctions(String currentFunction, ASSpan[] asSpans, int refinedTargetPosition,
			Span[] nerSpans, String[] standardizedTokens, String[] stemmedTokens,MetaDataInfo[] dateFnMetaDataInformation) throws Exception {
		// The result maps each date function name to the date columns it should apply to, with the
		// current function first.
		EntitiesGrouper entitiesGrouper = new EntitiesGrouper();
		ArrayList<GroupInfo> groupInfoList = entitiesGrouper.getEntititesGroupInfo(asSpans, nerSpans, standardizedTokens,
				stemmedTokens, refinedTargetPosition);
		
		Set<IDHolder> targetIDHolders = new LinkedHashSet<>();
		ASSpan targetASSpan = asSpans[refinedTargetPosition];
		if(groupInfoList != null){
			
			// Scans grouped entities in order and stops at the first one that contributes any
			// DATE-typed column; columns of other types are skipped.
			for (int i = 0; i < groupInfoList.size(); i++) {
				 
				GroupInfo groupInfo = groupInfoList.get(i);
				Integer asSpanIndex = groupInfo.getASSpanIndex();
				ASSpan asSpan = asSpans[asSpanIndex];
				MetaDataInfo[] columnDetails = asSpan.getMetaInfo();
	
				if (columnDetails.length > 0) {
					for (MetaDataInfo metaDataInformation : columnDetails) {
						if (metaDataInformation.getColumnType() == ColumnType.DATE) {
							targetIDHolders.add(metaDataInformation.getIDHolder());
						}
					}
					if (targetIDHolders.size() > 0) {
						break;
					}
				}
			}
			
		}
		
		 Map<String,Set<IDHolder>> dateFunctionWiseMetaDataInformation = new LinkedHashMap<>();
		// The target span's own columns are added regardless of type, after the grouped date
		// columns.
		if(targetASSpan.getMetaInfo().length>0){
			MetaDataInfo[] metaDataInformation = targetASSpan.getMetaInfo();
			
			 IDHolder[] idHolderArr = RAZUtil.getIDHolders(metaDataInformation);
			 targetIDHolders.addAll(Arrays.asList(idHolderArr));
		}
		 if(targetIDHolders.size() > 0){
			 // The function type chooses which family of alternatives is offered; a null type or
			 // any other type leaves the set empty, so only the current function is returned.
			 String functionType = EntityFunction.getFunctionType(currentFunction);
				Set<String> dateFunctions = new LinkedHashSet<>();
				if(functionType != null){
					switch (functionType) {
					case "datefunction":
						dateFunctions = ASUtil.getPossibleDateFunctions(); 
						break;

					case "datefunctiontype2":
						 dateFunctions = ASUtil.getPossibleDateType2Functions(); 
						break;
					}
				}
					
				 // The current function is inserted first and removed from the alternatives so
				 // that it appears once, at the head of the map.
				 dateFunctionWiseMetaDataInformation.put(currentFunction, targetIDHolders);
				 if(dateFunctions.contains(currentFunction)){
					 dateFunctions.remove(currentFunction);
				 }
			
				 // Every alternative is mapped to the very same Set instance as the current
				 // function, so a later change to one entry's set shows in all of them.
				 for(String dateFunction:dateFunctions){
					 dateFunctionWiseMetaDataInformation.put(dateFunction,targetIDHolders);
				 }
			 
		 }else if(targetIDHolders.isEmpty()){
			 
			 // With no columns found near or on the target, only the current function is returned,
			 // mapped to the columns found for the "datecriteriakey" template.
			 IDHolder[] idHolderArr =RAZUtil.getIDHolders(dateFnMetaDataInformation);
			 targetIDHolders.addAll(Arrays.asList(idHolderArr));
			 dateFunctionWiseMetaDataInformation.put(currentFunction, targetIDHolders);
		 }
		 return dateFunctionWiseMetaDataInformation;
	}
	
	/**
	 * Offers every entry of ReportsPluginConstants.WINDOWFUNCTIONS in declared order, minus the
	 * translated form of the current function. When translation gives null, nothing is removed.
	 */
	private static String[] getAlternateWindowFunctions(String currentWindowFunction, ASSpan[] asSpans, int refinedTargetPosition,
			Span[] nerSpans, String[] standardizedTokens, String[] stemmedTokens) throws Exception{
		
			Set<String> windowFunctionsSet = new LinkedHashSet<>(Arrays.asList(ReportsPluginConstants.WINDOWFUNCTIONS));
			String translatedWindowFunction = EntityFunction.getTranslatedWindowFunction(currentWindowFunction);
			if(translatedWindowFunction != null){
				windowFunctionsSet.remove(translatedWindowFunction);
			}
			
			return windowFunctionsSet.toArray(new String[windowFunctionsSet.size()]);
			
	}
	
	
	//Get the best  possible normal functions for the given query
		private static String[] getAlternateFunctions(String currentFunction, ASSpan[] asSpans, int refinedTargetPosition,
				Span[] nerSpans, String[] standardizedTokens, String[] stemmedTokens) throws Exception{
			// Picks the function list from the current function's type and the column type of the
			// first grouped entity that has any column.
			EntitiesGrouper entitiesGrouper = new EntitiesGrouper();
			ArrayList<GroupInfo> groupInfoList = entitiesGrouper.getEntititesGroupInfo(asSpans, nerSpans, standardizedTokens,
					stemmedTokens, refinedTargetPosition);
				
			ColumnType existingFunctionColType = null;
			if(groupInfoList != null){
				for (int i = 0; i < groupInfoList.size(); i++) {
					 
					GroupInfo groupInfo = groupInfoList.get(i);
					Integer asSpanIndex = groupInfo.getASSpanIndex();
					ASSpan asSpan = asSpans[asSpanIndex];
					MetaDataInfo[] columnDetails = asSpan.getMetaInfo();
		
					if (columnDetails.length > 0) {
						// Only the first column of the first grouped entity that has columns is
						// used; other columns of that span are not considered.
						existingFunctionColType = columnDetails[0].getColumnType(); 
						break;
					
					}
				}
				
				
			}
			
			String functionType = EntityFunction.getFunctionType(currentFunction);
			// With no related column, the list depends on the function type alone; a null or
			// unrecognised type falls through to the empty array at the end.
			if(existingFunctionColType == null){				
				if(functionType!=null){
				switch (functionType) {
				case "measurefunction":					
					return ASEngineConstants.POSSIBLE_MEASURE_FUNCTIONS;
				case "datefunction":
					return ASEngineConstants.POSSIBLE_DATE_FUNCTIONS;
				case "datefunctiontype2":
					return ASEngineConstants.POSSIBLE_DATETYPE2_FUNCTIONS;
				}
				}
				
			}else if(functionType !=null){
				switch (functionType) {
				case "measurefunction":
					//Only the type text values has to be handled
					 
					if(DataModelUtil.isEntityTypeNumeric(existingFunctionColType) || DataModelUtil.isEntityTypePercent(existingFunctionColType)){						
						return ASEngineConstants.POSSIBLE_MEASURE_FUNCTIONS;
					}else if(DataModelUtil.isEntityTypeText(existingFunctionColType)){						
						return ASEngineConstants.POSSIBLE_DIMENSION_AGGREGATE_FUNCTIONS;
					}else{						
						return ASEngineConstants.POSSIBLE_MEASURE_FUNCTIONS;
					}
					
					
				// Date function families ignore the column type and always return their fixed
				// list.
				case "datefunction":
					return ASEngineConstants.POSSIBLE_DATE_FUNCTIONS;
				case "datefunctiontype2":
					return ASEngineConstants.POSSIBLE_DATETYPE2_FUNCTIONS;
				}
			
			}
			return new String[0];
			
		}
		
	
	/**
	 * Gathers the columns of every grouped span whose type is "criteriaKey", in group order; spans
	 * of other types add nothing.
	 */
	private MetaDataInfo[] getCriteriaMetaDataInformationFromGroupInfo(ArrayList<GroupInfo> groupInfoList,ASSpan[] asSpans){
		List<MetaDataInfo> columnDetailsList = new ArrayList<>();
		for(GroupInfo groupInfo:groupInfoList){
			Integer asSpanIndex = groupInfo.getASSpanIndex();
			ASSpan asSpan = null;
			if(asSpanIndex < asSpans.length){
				asSpan = asSpans[asSpanIndex];
			}
			
			if(asSpan.getSpanType().equals("criteriaKey")) {
				columnDetailsList.addAll(Arrays.asList(asSpan.getMetaInfo()));
			}
		
		}
		return columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]);		
	}
		
	//Get the list of best matching dataValue vs columnDetails for the given string value 
	//First try the distinct data of the single target column, sorted by closeness to the given value
	//If nothing is found, get the data matches from the allowed string criteria columns
	private Map<String,Set<IDHolder>> getAlternateStringCriteria(ASSpan[] orgASSpans, ASSpan[] refinedASSpans,String targetData, int refinedTargetPosition,NLPDetails[] razDetailsArr,Span[] nerSpans, String[] standardizedTokens, String[] stemmedTokens,Long zdbid,Long clusterID,Long tableID) throws Exception {		
		// The returned map is keyed by data value, and each value maps to the columns holding it;
		// insertion order is the suggestion order.
		Map<String,Set<IDHolder>> dataVSIDHolderSet = new LinkedHashMap<>();
		EntitiesGrouper entitiesGrouper = new EntitiesGrouper();
		ArrayList<GroupInfo> groupInfoList = entitiesGrouper.getEntititesGroupInfo(refinedASSpans, nerSpans, standardizedTokens,stemmedTokens, refinedTargetPosition);
		
		ASSpan targetASSpan = refinedASSpans[refinedTargetPosition];	
		MetaDataInfo[] targetColsInfo = targetASSpan.getMetaInfo();		
		// A target span without columns borrows the columns of nearby "criteriaKey" spans, but
		// only when grouping returned at least one entry.
		if(targetColsInfo.length ==0 && groupInfoList != null && groupInfoList.size() > 0){
			
			targetColsInfo = getCriteriaMetaDataInformationFromGroupInfo(groupInfoList,refinedASSpans);
		}	
		
		// The distinct-data path runs only when exactly one column is known; zero or several
		// columns, or a column whose data is not StringColumnData, go on to the data-match search
		// below.
		if(targetColsInfo.length == 1){
			MetaDataInfo targetColInfo = targetColsInfo[0];					
			ColumnData columnData = ColumnDataAPI.getColumnData(targetColInfo.getIDHolder(), zdbid, clusterID);			
			if(columnData  instanceof StringColumnData){				
				StringColumnData stringColumnData  =  (StringColumnData)columnData;
				String[] distinctData = stringColumnData.getDistinctData();
				
				String[] sortedData = getSortedValues(targetData,distinctData);	
				updateAlternateData(targetColInfo,sortedData,dataVSIDHolderSet);				
			}
						
		}	
		
		// This search runs only when the single-column path added nothing, for example when the
		// column has no distinct values.
		if(dataVSIDHolderSet.isEmpty()){
		
			String[] nextTemplates = new String[]{"stringcriteriakey"};		
			Map<String,MetaDataInfo[]> alternateMetaDataInformationMap = ColumnEntityValuesFinder.getColumnEntityValues(razDetailsArr,nextTemplates,orgASSpans,null,null,Boolean.TRUE,RAZConstants.MAX_COLUMNS_FOR_ALTERNATE_SUGGESTIONS,zdbid,clusterID,tableID);
			
			MetaDataInfo[] allowedMetaDataInfo = new MetaDataInfo[0];
			if(alternateMetaDataInformationMap.containsKey("stringcriteriakey"))
						allowedMetaDataInfo = alternateMetaDataInformationMap.get("stringcriteriakey");
			
			Set<IDHolder> allowedIDHolders = RAZUtil.getIDHolderSet(allowedMetaDataInfo);
			// The target text is matched against data of the columns allowed for
			// "stringcriteriakey"; when the finder returns no such entry, the ID set is built from
			// an empty array.
			DBDataMatch[] dataMatches = ColumnDataAPI.getDataMatches(allowedIDHolders, targetData, zdbid, clusterID);	
						
			Map<DBDataMatchStage,List<DBDataMatch>> dataMatchStageVSDataMatches = getStageWiseDataMatches(dataMatches);			
			List<DBDataMatch> exactDataMatches =  new ArrayList<>();
			
			// Direct exact matches are added before stemmed exact matches, so they rank higher,
			// and both are remembered for the column expansion below.
			if(dataMatchStageVSDataMatches.containsKey(DBDataMatchStage.DATA_ACTUAL_DIRECT)){
				List<DBDataMatch> tempDataMatch = dataMatchStageVSDataMatches.get(DBDataMatchStage.DATA_ACTUAL_DIRECT);				
				updateAlternateData(tempDataMatch.toArray(new DBDataMatch[tempDataMatch.size()]),dataVSIDHolderSet);
				exactDataMatches.addAll(tempDataMatch);
			}
			
			if(dataMatchStageVSDataMatches.containsKey(DBDataMatchStage.DATA_ACTUAL_STEMMED)){
				List<DBDataMatch> tempDataMatch = dataMatchStageVSDataMatches.get(DBDataMatchStage.DATA_ACTUAL_STEMMED);
				updateAlternateData(tempDataMatch.toArray(new DBDataMatch[tempDataMatch.size()]),dataVSIDHolderSet);
				exactDataMatches.addAll(tempDataMatch);
			}
			
			if(dataVSIDHolderSet.size() > 0){
				//Get all the first 3 exact matches from the data match
				for(int i = 0;i < exactDataMatches.size() && i<=2;i++){
					IDHolder idHolder = exactDataMatches.get(i).getIDHolder();
					// A match whose column is not found in the data model, or whose data is not
					// string data, adds nothing.
					MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(zdbid, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
					if(metaDataInfo != null){
						ColumnData columnData = ColumnDataAPI.getColumnData(idHolder, zdbid, clusterID);
						
						if(columnData != null && columnData instanceof StringColumnData){
							StringColumnData stringColumnData  =  (StringColumnData)columnData;
							String[] distinctData = stringColumnData.getDistinctData();										
							updateAlternateData(metaDataInfo, distinctData, dataVSIDHolderSet);
						}
						
					}
				}
				
			}else{
				// Partial matches are used only when neither exact stage produced a value, so they
				// never mix with exact results.
				if(dataMatchStageVSDataMatches.containsKey(DBDataMatchStage.DATA_ACTUAL_PARTIAL)){
					List<DBDataMatch> tempDataMatch = dataMatchStageVSDataMatches.get(DBDataMatchStage.DATA_ACTUAL_PARTIAL);
					updateAlternateData(tempDataMatch.toArray(new DBDataMatch[tempDataMatch.size()]),dataVSIDHolderSet);
				}
				

			}
			
		}
				
		return dataVSIDHolderSet;
		
	}
	
	/**
	 * Buckets matches by stage while keeping their input order within each bucket; the map itself
	 * has no defined key order, so callers read stages by name.
	 */
	private static Map<DBDataMatchStage,List<DBDataMatch>> getStageWiseDataMatches(DBDataMatch[] dataMatches){
		Map<DBDataMatchStage,List<DBDataMatch>> dataMatchStageVSDataMatches = new HashMap<>();
		for(DBDataMatch dataMatch:dataMatches){
			
			DBDataMatchStage dataMatchStage = dataMatch.getDataMatchStage();
						
			if(dataMatchStageVSDataMatches.containsKey(dataMatchStage)){
				dataMatchStageVSDataMatches.get(dataMatchStage).add(dataMatch);
			}else{
				List<DBDataMatch> dataMatchList = new ArrayList<>();
				dataMatchList.add(dataMatch);
				dataMatchStageVSDataMatches.put(dataMatchStage,dataMatchList);
			}
			
		}
		return dataMatchStageVSDataMatches;		
	}
	
	/**
	 * Orders candidates by closeness to the target: fuzzy matches first, then exact matches, then
	 * token matches, then the rest, each group in input order. Duplicate strings keep only their
	 * first position.
	 */
	public static String[] getSortedValues(String targetCandidate, String[] testCandidates) {
		Boolean alllowFuzzyMatch = Boolean.TRUE;		
		// More than 1000 candidates turns off fuzzy matching, so those candidates fall into the
		// token or other groups.
		if(testCandidates.length > 1000){
			alllowFuzzyMatch = Boolean.FALSE;
		}
		try {
			String lowerCasedTargetCandidate = ASUtil.convertToLowerCase(targetCandidate);
			// The target is tokenised together with its stemmed form, so "orders" contributes both
			// its own tokens and its stem's tokens for the token test.
			String lowerCasedAndStemmedTargetCandidate = lowerCasedTargetCandidate +" "+ DataModelUtil.getStemmedValue(lowerCasedTargetCandidate);
			String[] targetCandidateTokens = ASUtil.splitByWhilteSpace(lowerCasedAndStemmedTargetCandidate);		
			Set<Integer> exactMatches = new LinkedHashSet<>();
			Set<Integer> partTokenMatches = new LinkedHashSet<>();
			Set<Integer> fuzzyMatches = new LinkedHashSet<>();
			Set<Integer> otherMatches = new LinkedHashSet<>();

			for (int i = 0; i < testCandidates.length; i++) {

				String lowerCasedTestCandidate = ASUtil.convertToLowerCase(testCandidates[i]);
				Set<String> testCandidateTokenSet = new TreeSet<>();
				testCandidateTokenSet = new TreeSet<>(Arrays.asList(ASUtil.splitByWhilteSpace(lowerCasedTestCandidate)));			
				testCandidateTokenSet.addAll(Arrays.asList(ASUtil.getStemmedTokens(RAZUtil.splitByWhiteSpace(lowerCasedTestCandidate))));

				// Each candidate lands in exactly one group, tested in order: exact equality after
				// lower-casing, any shared token, then fuzzy match when the first characters
				// agree.
				if (lowerCasedTargetCandidate.equals(lowerCasedTestCandidate)) {
					exactMatches.add(i);

				} else if (isTokenPresent(targetCandidateTokens, testCandidateTokenSet)) {    //Do the Part Token Match here, if any one token match present in the value 
					partTokenMatches.add(i);

				} else if (alllowFuzzyMatch && lowerCasedTargetCandidate.charAt(0) == lowerCasedTestCandidate.charAt(0)) { // For fuzzy string match in List candidate, both text should be have same first character
					if (FuzzyStringMatcherUtil.isFuzzyMatch(lowerCasedTargetCandidate, lowerCasedTestCandidate,
							DataModelUtil.getEditDistanceForFuzzyMatch())) {
						fuzzyMatches.add(i);
					} else {
						otherMatches.add(i);
					}
				} else {
					otherMatches.add(i);
				}

			}
			Set<Integer> refinedMatchSetIndex = new LinkedHashSet<>();
			refinedMatchSetIndex.addAll(fuzzyMatches);
			refinedMatchSetIndex.addAll(exactMatches);
			refinedMatchSetIndex.addAll(partTokenMatches);
			refinedMatchSetIndex.addAll(otherMatches);

			Set<String> refinedMatchSet = new LinkedHashSet<>();
			for (Integer index : refinedMatchSetIndex) {
				// Indexes come from the loop above, so this bound never drops a candidate; only
				// duplicate strings are removed.
				if (index < testCandidates.length) {
					refinedMatchSet.add(testCandidates[index]);
				}

			}			
			return refinedMatchSet.toArray(new String[refinedMatchSet.size()]);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while doing fuzzy string match", e);			
			// On any failure the input array itself is returned, in its original order.
			return testCandidates;
		}

	}
	
	/**
	 * True as soon as any single target token is in the reference set; an empty token array gives
	 * false.
	 */
	private static Boolean isTokenPresent(String[] targetCandidateTokens, Set<String> referenceTokens) {
		for (String token : targetCandidateTokens) {
			if (referenceTokens.contains(token)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Merges matches into the map keyed by the matched original data; a value seen again gains
	 * another column ID but keeps its first position.
	 */
	private void updateAlternateData(DBDataMatch[]  dataMatches,Map<String,Set<IDHolder>> dataVSIDHolderSet){
		for(DBDataMatch dataMatch:dataMatches){
			IDHolder idHolder = dataMatch.getIDHolder();
			String orgData = dataMatch.getOrgData();
			if(dataVSIDHolderSet.containsKey(orgData)){
				dataVSIDHolderSet.get(orgData).add(idHolder);
			}else{
				Set<IDHolder> idHolderSet = new LinkedHashSet<>();
				idHolderSet.add(idHolder);
				dataVSIDHolderSet.put(orgData, idHolderSet);
			}
		}
	}
	
	/**
	 * Adds every given value under one column's ID; values already present keep their position and
	 * gain this column, while new ones are appended in array order.
	 */
	private void updateAlternateData(MetaDataInfo metaDataInfo,String[] data,Map<String,Set<IDHolder>> dataVSIDHolderSet){
			IDHolder idHolder = metaDataInfo.getIDHolder();
			for(String datum:data){
				if(dataVSIDHolderSet.containsKey(datum)){
					dataVSIDHolderSet.get(datum).add(idHolder);
				}else{
					Set<IDHolder> idHolderSet = new LinkedHashSet<>();
					idHolderSet.add(idHolder);
					dataVSIDHolderSet.put(datum, idHolderSet);
				}
			}
	}

//Get the best  possible date criteria for the given query 
private Map<String,Set<IDHolder>> getAlternateDateCriteria(ASSpan[] asSpans, int refinedTargetPosition, Span[] nerSpans,
		String[] standardizedTokens, String[] stemmedTokens,MetaDataInfo[] dateCrMetaDataInformation,Long zdbid,Long clusterId) throws Exception {
	// The result maps date criteria text to the columns it applies to.
	Map<String,Set<IDHolder>> dateCriteriaWiseMetaDataInformation = new LinkedHashMap<>();

	EntitiesGrouper entitiesGrouper = new EntitiesGrouper();	
	ArrayList<GroupInfo> groupInfoList = entitiesGrouper.getEntititesGroupInfo(asSpans, nerSpans, standardizedTokens,stemmedTokens, refinedTargetPosition);
	ASSpan targetASSpan = asSpans[refinedTargetPosition];
	MetaDataInfo[] targetMetaDataInformation = targetASSpan.getMetaInfo();
	Boolean isValidToken = targetASSpan.isValidToken();
	String targetDateCriteria = targetASSpan.getSpanValue();
	// The criteria template is derived from the target text and passed with it to
	// DateCriteriaSuggester.
	String targetDateCriteriaType = ASTemplateGenerator.getDateCriteriaTemplate(targetDateCriteria);
	Set<IDHolder> possibleMetaDataInformation = new LinkedHashSet<>();
	
	// A target tied to exactly one column is expanded by DateCriteriaSuggester into de-duplicated
	// alternative criteria; any other count returns only the target text, mapped to a set of
	// columns.
	if(targetMetaDataInformation.length == 1){
		DateCriteriaSuggester dateCriteriaSuggester = new DateCriteriaSuggester();
		Map<MetaDataInfo,SuggestionValueHolder> columnDetailsWiseCriteriaHolder =  new LinkedHashMap<>();
		columnDetailsWiseCriteriaHolder = dateCriteriaSuggester.getDeDuplicatedDateCriteria(groupInfoList,targetMetaDataInformation,asSpans,targetDateCriteria,targetDateCriteriaType,null,Boolean.TRUE,columnDetailsWiseCriteriaHolder,zdbid,clusterId);
		dateCriteriaWiseMetaDataInformation = ASUtil.getMultipleMetaDataInformationForCriteriaValue(columnDetailsWiseCriteriaHolder);
	}else{
		
		// Several columns on the target are all kept as the columns for the unchanged criteria
		// text.
		if(targetMetaDataInformation.length > 0){
			 IDHolder[] idHolders = RAZUtil.getIDHolders(targetMetaDataInformation);
					 possibleMetaDataInformation.addAll(Arrays.asList(idHolders));
			
		}
		if(Objects.equals(isValidToken, Boolean.FALSE) && possibleMetaDataInformation.isEmpty()){
			 IDHolder[] idHolders = RAZUtil.getIDHolders(dateCrMetaDataInformation);
			 possibleMetaDataInformation.addAll(Arrays.asList(idHolders));
		}
		
		// When the target has no columns, the columns found for the "datecriteriakey" template are
		// used instead.
		if(possibleMetaDataInformation.isEmpty()){
			 IDHolder[] idHolders = RAZUtil.getIDHolders(dateCrMetaDataInformation);
			 possibleMetaDataInformation.addAll(Arrays.asList(idHolders));
		}
		
		dateCriteriaWiseMetaDataInformation.put(targetDateCriteria, possibleMetaDataInformation);
		
	}	
	return dateCriteriaWiseMetaDataInformation;
}

	

}
