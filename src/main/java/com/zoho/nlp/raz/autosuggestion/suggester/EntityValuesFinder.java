package com.zoho.nlp.raz.autosuggestion.suggester;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorUtil;
import com.zoho.nlp.raz.autosuggestion.suggester.criteria.DateCriteriaSuggester;
import com.zoho.nlp.raz.autosuggestion.suggester.criteria.NumericCriteriaSuggester;
import com.zoho.nlp.raz.autosuggestion.suggester.criteria.StringCriteriaSuggester;
import com.zoho.nlp.raz.autosuggestion.suggester.criteria.TopBottomCriteriaSuggester;
import com.zoho.nlp.raz.autosuggestion.suggester.function.FunctionSuggester;
import com.zoho.nlp.raz.autosuggestion.suggester.reportstype.ReportsTypeFinder;
import com.zoho.nlp.raz.autosuggestion.suggester.sort.SortTypeFinder;
import com.zoho.nlp.raz.autosuggestion.suggester.starters.StartersSuggester;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Class to find the criteria & measure values, sorting type, reports type suggestions
 */
public class EntityValuesFinder {

	public static final Logger LOGGER = Logger.getLogger(EntityValuesFinder.class.getName());

	/**
	 * Method to get the suggestions of each entity in the next location 
	 * @param colEntityMetaDataInformation Entity - its corresponding column meta data obtained from reports via API
	 * @param nextColumnEntityMetaDataInformation
	 * @param userQueryTokens The tokens of the template
	 * @param existingFunctions The list of functions used by the user in the text obtained from the user
	 * @param templateWiseGroupInfoList The matched spans information from all the suggestions activators
	 * @param asSpans Span indexes information obtained from user query
	 * @param spanWiseMetaDataInformation
	 * @param partialEnteredQuery Partial text that needed to search
	 * @return Map having template id as key and its corresponding suggestions as value
	 * @throws Exception
	 */
	public Map<String, TemplateSuggestions> getValuesForEachEntity(MetaDataInfo[] colEntityMetaDataInformation, Map<String, MetaDataInfo[]> nextColumnEntityMetaDataInformation, String[] userQueryTokens, Set<String> existingFunctions, Map<String, List<GroupInfo>> 
	templateWiseGroupInfoList, ASSpan[] asSpans, Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation, String partialEnteredQuery, NLPDetails[] razDetailsArr, Integer startIndex, Integer endIndex, Long dbID, Long clusterID) throws Exception {
		
		// Insertion order follows the template's token order. Entries are keyed by their position
		// and the token after rewriting, so each token of the template keeps its own entry.
		LinkedHashMap<String, TemplateSuggestions> templateWiseValues = new LinkedHashMap<String, TemplateSuggestions>();
		// An illegal template yields an empty map, which drops the whole template from the
		// suggestions.
		boolean illegalTemplate = false;

		MetaDataInfo topMostMetaDataInformation = null;
		// The top entry is read but not used further in this method.
		if(colEntityMetaDataInformation.length > 0) {
			topMostMetaDataInformation = colEntityMetaDataInformation[0];
		}
		
		try {
			int otherEntities = 0; //To hold the number of entities that are not any of the known entity types
			for(String userQueryToken : userQueryTokens){
				Object values = null;
				String templateID = null;
				
				if(userQueryToken.equals("column") ) 
				{
					values = colEntityMetaDataInformation;
					templateID = userQueryToken;
					/*If the entity is column and the building column list (the columns which is associated with the last entity) is empty, 
					 * then the template is considered as invalid and will not be included in the suggestion tree*/ 
					if(colEntityMetaDataInformation.length == 0) { 
						illegalTemplate = true;
						break;
					}
				}
				else if( (userQueryToken.equals("measure") || userQueryToken.equals("dimension"))) {
					
					values = colEntityMetaDataInformation;
					templateID = "column";
					// Measure and dimension tokens are rewritten to "column" and share the column
					// metadata.
					userQueryToken = "column";
					
					if(colEntityMetaDataInformation.length == 0) { 
						illegalTemplate = true;
						break;
					}
				}
				else if (userQueryToken.equals("stringcriteriakey") || userQueryToken.equals("datecriteriakey") || userQueryToken.equals("numericcriteriakey")) {
					
					values = colEntityMetaDataInformation;
					templateID = "column";
					userQueryToken = "column";
					
					// A criteria key alone in a template is rejected, so a key is only valid when
					// followed by more tokens.
					if(colEntityMetaDataInformation.length == 0 || userQueryTokens.length == 1) { 
						illegalTemplate = true;
						break;
					}
				}
				else if(userQueryToken.equals("measurefunction")) {
					String[] functionValues = FunctionSuggester.getDeDuplicatedMeasureFunctions(templateWiseGroupInfoList.get(userQueryToken), asSpans, existingFunctions, partialEnteredQuery);

					if(functionValues != null && functionValues.length > 0) {
						values = functionValues;
					} 
					// The template id is set even when no values were found. A null value still
					// marks the template illegal below.
					templateID = "function"; 
				} 
				else if(userQueryToken.equals("dimensionfunction")) {
					String[] dimensionFunctionValues = FunctionSuggester.getDeDuplicatedDimensionFunctions(templateWiseGroupInfoList.get(userQueryToken), asSpans, existingFunctions);

					if(dimensionFunctionValues != null && dimensionFunctionValues.length > 0) {
						values = dimensionFunctionValues;
					}
					templateID = "function"; 
				} 
				else if(userQueryToken.equals("datefunction")) {
					Map<MetaDataInfo, SuggestionValueHolder> dateTypeFunctionValues = FunctionSuggester.getDeDuplicatedDateFunctionType(templateWiseGroupInfoList.get(userQueryToken), asSpans, existingFunctions, nextColumnEntityMetaDataInformation, ASUtil.getBestDateFunctions(), partialEnteredQuery);

					if(dateTypeFunctionValues != null && dateTypeFunctionValues.size() > 0) {
						values = dateTypeFunctionValues;	
					}
					templateID = "datefunction"; 
				} 
				else if(userQueryToken.equals("datefunctiontype2")) {
					Map<MetaDataInfo, SuggestionValueHolder> dateType2FunctionValues = FunctionSuggester.getDeDuplicatedDateFunctionType(templateWiseGroupInfoList.get(userQueryToken), asSpans, existingFunctions, nextColumnEntityMetaDataInformation, ASUtil.getBestDateType2Functions(), partialEnteredQuery);

					if(dateType2FunctionValues != null && dateType2FunctionValues.size() > 0) {
						values = dateType2FunctionValues;	
					}
					templateID = "datefunction";
				} 
				else if (userQueryToken.equals("windowfunction")) {
					String[] windowFunctionValues = FunctionSuggester.getDeDuplicatedWindowFunctions(templateWiseGroupInfoList.get(userQueryToken), asSpans, existingFunctions, partialEnteredQuery);
				
					if(windowFunctionValues != null && windowFunctionValues.length > 0) {
						values = windowFunctionValues;
					}
					templateID = "windowfunction"; 
				}
				else if(PhrasePredictorUtil.isEntityPresentInDateCriteriaSet(userQueryToken)) {
					
					DateCriteriaSuggester dateCriteriaSuggester = new DateCriteriaSuggester();
					List<GroupInfo> groupInfoList = new ArrayList<GroupInfo>();
					groupInfoList = templateWiseGroupInfoList.get(userQueryToken);
					
					// If there is no group info for the exact token, the generic "datecriteria"
					// group info is used.
					if(groupInfoList == null || groupInfoList.isEmpty()) {
						groupInfoList = templateWiseGroupInfoList.get("datecriteria");
					}
					Map<MetaDataInfo, SuggestionValueHolder> dateCriteriaValues = dateCriteriaSuggester.getDeDuplicatedDateCriteria(groupInfoList, colEntityMetaDataInformation, nextColumnEntityMetaDataInformation, asSpans, null, userQueryToken, spanWiseMetaDataInformation, partialEnteredQuery, Boolean.FALSE, dbID, clusterID);

					if(dateCriteriaValues != null && dateCriteriaValues.size() > 0) {
						values = dateCriteriaValues;
					}
					templateID = "datecriteria"; 
				} 
				else if(PhrasePredictorUtil.isEntityPresentInNumericCriteriaSet(userQueryToken)) {
					
					NumericCriteriaSuggester numericCriteriaSuggester = new NumericCriteriaSuggester();
					List<GroupInfo> groupInfoList = new ArrayList<GroupInfo>();
					groupInfoList = templateWiseGroupInfoList.get(userQueryToken);
					
					if(groupInfoList == null || groupInfoList.isEmpty()) {
						groupInfoList = templateWiseGroupInfoList.get("numericcriteria");
					}
					Map<MetaDataInfo, SuggestionValueHolder> numericCriteriaValues = numericCriteriaSuggester.getDeDuplicatedNumericCriteria(groupInfoList, colEntityMetaDataInformation, asSpans, userQueryToken, spanWiseMetaDataInformation, dbID, clusterID);

					if(numericCriteriaValues != null && numericCriteriaValues.size() > 0) {
						values = numericCriteriaValues;
					}
					templateID = "numericcriteria"; 
				}
				else if(PhrasePredictorUtil.isEntityPresentInStringCriteriaSet(userQueryToken)) {
					StringCriteriaSuggester stringCriteriaSuggester = new StringCriteriaSuggester();
					List<GroupInfo> groupInfoList = new ArrayList<GroupInfo>();
					
					groupInfoList = templateWiseGroupInfoList.get(userQueryToken);
					if(groupInfoList == null || groupInfoList.isEmpty()) {
						groupInfoList = templateWiseGroupInfoList.get("criteria");
					}
					Map<MetaDataInfo, SuggestionValueHolder> stringCriteriaValues = stringCriteriaSuggester.getDeDuplicatedStringCriteria(groupInfoList, colEntityMetaDataInformation, asSpans, userQueryToken, spanWiseMetaDataInformation, partialEnteredQuery, razDetailsArr, startIndex, endIndex, dbID, clusterID);

					if(stringCriteriaValues != null && stringCriteriaValues.size() > 0) {
						values = stringCriteriaValues;
					}
					templateID = "criteria"; 
				} 
				else if(userQueryToken.equals("topbottom")) {
					String[] topBotCriteria = TopBottomCriteriaSuggester.getTopBotCriteria();

					if(topBotCriteria != null && topBotCriteria.length > 0) {
						values = topBotCriteria;
					}
					templateID = "topbottom"; 
				}
				else if(userQueryToken.equals("reporttype")) {

					String[] chartTypes = ReportsTypeFinder.getChartType(asSpans);//Pass the span details, then find matching chart details
					
					if(chartTypes != null && chartTypes.length > 0) {
						values = chartTypes;
					}
					templateID = "reporttype"; 
				} 
				else if(userQueryToken.equals("measuresort") || userQueryToken.equals("dimensionsort")) {
					String[] sortTypes = SortTypeFinder.getSortyTypes(templateWiseGroupInfoList.get(userQueryToken), asSpans);

					if(sortTypes != null && sortTypes.length > 0) {
						values = sortTypes;
					}
					templateID = "sort"; 
				} 
				else if(userQueryToken.equals("initialStarters")) {
					String[] initialStarters = StartersSuggester.getInitialStarters(partialEnteredQuery);

					if(initialStarters != null && initialStarters.length > 0) {
						values = initialStarters;
					}
					templateID = "initialStarters"; 
				} 
				else {
					// Unknown tokens keep the token text itself as their value, so they never make
					// the template illegal on their own.
					otherEntities++;
					values = userQueryToken;
					templateID = "other";
				}
				
				TemplateSuggestions entityValuesCallableResult = new TemplateSuggestions(templateID, values);
				if(values != null) {
					templateWiseValues.put(templateWiseValues.size() + userQueryToken, entityValuesCallableResult);
				}
				else {
					// Any known entity that returns no values invalidates the whole template, but
					// scanning goes on.
					illegalTemplate = true;
				}
			}
			
			// A template made only of unknown tokens, e.g. two literal words, has nothing to
			// suggest and is rejected.
			if(otherEntities == userQueryTokens.length) {
				illegalTemplate = true;
			}
		} 
		catch (Exception e) {
			// The exception is not logged, and any failure returns an empty map, as for an illegal
			// template.
			LOGGER.log(Level.WARNING, "Some unexpected error occured while finding values for each entity");
			return new LinkedHashMap<String, TemplateSuggestions>();
		}
		if(illegalTemplate) {
			templateWiseValues = new LinkedHashMap<String, TemplateSuggestions>();
		}
		return templateWiseValues;
	}
}
