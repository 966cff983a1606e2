/*
 * Builds the lists of function names offered as auto-suggestions for dimension, measure, window
 * and date functions while a query is being typed. The dimension and measure paths collect column
 * metadata from the grouped spans through ASUtil, pick function-name arrays by column type, narrow
 * them by a typed prefix, then keep only functions the service configuration supports when one is
 * present. The window path ignores columns, and it and the measure path remove functions the query
 * already uses. The date path reads the grouped spans for dimension columns, date criteria and
 * used date functions, drops restricted names and keys what is left by date column. All methods
 * are static and share no state.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.function;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.autosuggestion.ASEngineConstants;
import com.zoho.nlp.raz.autosuggestion.ASTemplateGenerator;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.function.WindowFunctionType;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.service.ServiceConf;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.translation.plugin.reports.ReportsPluginConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FunctionSuggester
{
	/**
	 * Overload with no partial function name, so no prefix narrowing is applied.
	 */
	public static String[] getDeDuplicatedDimensionFunctions(List<GroupInfo> groupInfoList,ASSpan[] asSpans,Set<String> existingFunctions){

		return getDeDuplicatedDimensionFunctions(groupInfoList, asSpans, existingFunctions, null);
	}

	/**
	 * Keeps only DATE-typed columns, in input order; an empty array gives an empty list.
	 */
	private static List<MetaDataInfo> getAllDateColumns(MetaDataInfo[] columnDetails){
		List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
		for(MetaDataInfo columnDetail : columnDetails){
			if(columnDetail.getColumnType()==ColumnType.DATE){
				columnDetailsList.add(columnDetail);
			}
		}
		return columnDetailsList;
	}

	/**
	 * Returns a map from date column to suggested date functions, or null in two cases: a
	 * dimension span carries no metadata, or dimension spans exist but none of their columns is a
	 * DATE column. When no dimension span is found, or the group list is null or empty, the
	 * columns stored under "datecriteriakey" are used instead.
	 */
	public static Map<MetaDataInfo,SuggestionValueHolder> getDeDuplicatedDateFunctionType(List<GroupInfo> groupInfoList,
			ASSpan[] asSpans,Set<String> existingFunctions,Map<String, MetaDataInfo[]> nextColumnEntityMetaDataInformation,
			Set<String> possibleDateFunctions,String partialEnteredQuery)throws Exception{

		Set<String> refinedExistingFunctions = new HashSet<String>();

		List<MetaDataInfo> dateMetaDataInformationList = new ArrayList<MetaDataInfo>();

		Set<String> existingDateCriteria = new HashSet<String>();

		if(groupInfoList!=null && !groupInfoList.isEmpty()){
			Boolean associatedColumnsArePresent = false;

			for(GroupInfo groupInfo : groupInfoList){
				Integer asSpanIndex = groupInfo.getASSpanIndex();
				if(asSpanIndex!=null){
					// Null span indices and indices past the end of asSpans are skipped without
					// error.
					if(asSpanIndex<asSpans.length){
						ASSpan asSpan = asSpans[asSpanIndex];
						String asSpanType = asSpan.getSpanType();
						String asSpanValue = asSpan.getSpanValue();

						if(asSpanType.equals("dimension")){

							MetaDataInfo[] columnDetails = asSpan.getMetaInfo();
							if(columnDetails.length>0){
								associatedColumnsArePresent = true;
								// Assignment replaces the list, so when several dimension spans
								// are grouped only the date columns of the last one are kept.
								dateMetaDataInformationList = getAllDateColumns(columnDetails);
							}
							else{
								// One dimension span without metadata ends the whole call with
								// null, even if other spans were already read.
								return null;
							}

						}
						else if(asSpanType.equals("datecriteria")){
							String lowerCasedASSpanValue = asSpanValue.toLowerCase();
							existingDateCriteria.add(lowerCasedASSpanValue);
						}
						else if(asSpanType.equals("datefunction")){
							String lowerCasedASSpanValue  = asSpanValue.toLowerCase();
							refinedExistingFunctions.add(lowerCasedASSpanValue);
						}
					}
				}
			}
			// No dimension span was seen, so this takes the same fallback as the empty-group
			// branch.
			if(Objects.equals(associatedColumnsArePresent, Boolean.FALSE)){
				MetaDataInfo[] columnDetails = nextColumnEntityMetaDataInformation.get("datecriteriakey");
				// refinedExistingFunctions is passed on as the restricted set and is extended
				// further inside getValuesAfterRemovingExistingValues.
				refinedExistingFunctions.addAll(existingFunctions);
				LinkedHashSet<String> refinedDateFunctions = getValuesAfterRemovingExistingValues(possibleDateFunctions, refinedExistingFunctions, partialEnteredQuery,existingDateCriteria);
				return getColumnWiseDateFunctionsMap(columnDetails,refinedDateFunctions); 
			}
			// Reached only after a dimension span was seen; if none of its columns is DATE,
			// control falls through to the final null.
			if(dateMetaDataInformationList.size()>0){
				refinedExistingFunctions.addAll(existingFunctions);
				LinkedHashSet<String> refinedDateFunctions = getValuesAfterRemovingExistingValues(possibleDateFunctions, refinedExistingFunctions, partialEnteredQuery,existingDateCriteria);
				return getColumnWiseDateFunctionsMap(dateMetaDataInformationList.toArray(new MetaDataInfo[dateMetaDataInformationList.size()]),refinedDateFunctions);
			}
		}
		else{
			MetaDataInfo[] columnDetails = nextColumnEntityMetaDataInformation.get("datecriteriakey");
			refinedExistingFunctions.addAll(existingFunctions);
			LinkedHashSet<String> refinedDateFunctions = getValuesAfterRemovingExistingValues(possibleDateFunctions, refinedExistingFunctions, partialEnteredQuery,existingDateCriteria);
			return getColumnWiseDateFunctionsMap(columnDetails,refinedDateFunctions); 
		}
		return null;

	}

	/**
	 * Each column gets its own holder, but every holder is given the same dateFunctions set
	 * instance. With no columns or no functions, a single entry keyed by null is returned, holding
	 * dateFunctions even when that is null or empty. LinkedHashMap keeps column order and accepts
	 * the null key.
	 */
	private static Map<MetaDataInfo,SuggestionValueHolder> getColumnWiseDateFunctionsMap(MetaDataInfo[] columnDetails, LinkedHashSet<String> dateFunctions) {
		Map<MetaDataInfo,SuggestionValueHolder> columnDetailsWiseDateFunctionsMap = new LinkedHashMap<>();
		if(columnDetails!=null && columnDetails.length>0 && dateFunctions!=null && dateFunctions.size()>0){
			for(MetaDataInfo columnDetail:columnDetails)
			{
				SuggestionValueHolder suggestionValueHolder = new SuggestionValueHolder();
				suggestionValueHolder.setValues(dateFunctions);
				columnDetailsWiseDateFunctionsMap.put(columnDetail, suggestionValueHolder);
			}
		}
		else{
			SuggestionValueHolder suggestionValueHolder = new SuggestionValueHolder();
			suggestionValueHolder.setValues(dateFunctions);
			columnDetailsWiseDateFunctionsMap.put(null, suggestionValueHolder);
		}
		return columnDetailsWiseDateFunctionsMap;
	}

	/**
	 * Unions the functions each date criterion forbids. For a "relativedate" template, the
	 * criterion text is first turned into a relative-date format and the restrictions are looked
	 * up for that format; any other template is looked up directly. A criterion whose format or
	 * restriction lookup returns null adds nothing.
	 */
	private static Set<String> getRestrictedFunctionsUsingDateCriteria(Map<String, String> dateCriteriaTemplateMap)
			throws Exception {
		Set<String> restrictedFunctions = new HashSet<String>();
		for (Iterator iterator = dateCriteriaTemplateMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
			String dateCriteria = entry.getKey();
			String dateCriteriaTemplate = entry.getValue();
			Set<String> tempRestrictedFunctions = null;
			if (dateCriteriaTemplate.equals("relativedate")) {
				String relativeDateFormat = ASTemplateGenerator.getFormatTypeForRelativeDate(dateCriteria);
				if (relativeDateFormat != null) {
					tempRestrictedFunctions = ASUtil.getRestictedDateFunctionsForDateCriteriaTemplate(relativeDateFormat);
					if (tempRestrictedFunctions != null)
						restrictedFunctions.addAll(tempRestrictedFunctions);
				}
			} else {
				tempRestrictedFunctions = ASUtil.getRestictedDateFunctionsForDateCriteriaTemplate(dateCriteriaTemplate);
				if (tempRestrictedFunctions != null)
					restrictedFunctions.addAll(tempRestrictedFunctions);
			}

		}
		return restrictedFunctions;
	}

	/**
	 * Adds the date-criteria restrictions into the caller's restrictedFunctions set, then keeps
	 * each unrestricted value from allValues whose lower-cased form starts with the lower-cased
	 * prefix. The restricted check compares the value exactly as given. A null or empty prefix
	 * keeps every unrestricted value. Example: values [Month, Year, Week], prefix "mo", nothing
	 * restricted gives [Month]. Iteration order of allValues is preserved.
	 */
	private static LinkedHashSet<String> getValuesAfterRemovingExistingValues(Set<String> allValues,
			Set<String> restrictedFunctions, String partialEnteredQuery, Set<String> existingDateCriteria)
					throws Exception {

		Map<String, String> dateCriteriaTemplateMap = getDateCriteriaTemplate(existingDateCriteria);

		restrictedFunctions.addAll(getRestrictedFunctionsUsingDateCriteria(dateCriteriaTemplateMap));

		String lowerCasedPartialEnteredQuery = null;
		if (partialEnteredQuery != null && partialEnteredQuery.length() > 0)
			lowerCasedPartialEnteredQuery = partialEnteredQuery.toLowerCase();

		LinkedHashSet<String> deDuplicatedValues = new LinkedHashSet<String>();

		for (String value : allValues) {
			String lowerCasedValue = value.toLowerCase();
			if (!restrictedFunctions.contains(value)) {
				if (lowerCasedPartialEnteredQuery == null) {
					deDuplicatedValues.add(value);
					continue;
				}
				if (lowerCasedValue.startsWith(lowerCasedPartialEnteredQuery)) {
					deDuplicatedValues.add(value);
				}
			}
		}

		return deDuplicatedValues;
	}

	/**
	 * Maps each lower-cased criterion to its template name; as a HashMap, its iteration order is
	 * not the insertion order.
	 */
	private static Map<String, String> getDateCriteriaTemplate(Set<String> existingDateCriteria) throws Exception {
		Map<String, String> dateCriteriaTemplateMap = new HashMap<String, String>();
		for (String dateCriteria : existingDateCriteria) {
			dateCriteriaTemplateMap.put(dateCriteria, ASTemplateGenerator.getDateCriteriaTemplate(dateCriteria));
		}
		return dateCriteriaTemplateMap;
	}

	/**
	 * Looks up column metadata for the grouped spans and collects the dimension functions for
	 * their types. The result is then narrowed by the partial name and filtered against service
	 * support. With no columns the set stays empty, so an empty array is returned.
	 */
	public static String[] getDeDuplicatedDimensionFunctions(List<GroupInfo> groupInfoList,ASSpan[] asSpans
			,Set<String> existingFunctions,String partialFunctionName){

		Set<String> dimensionFunctions = new LinkedHashSet<String>();

		MetaDataInfo[] columnsDetail = ASUtil.getExistingMetaDataInformation(groupInfoList,asSpans,existingFunctions);

		if(columnsDetail.length>0){
			dimensionFunctions = getDimensionFunctions(columnsDetail);
		}

		String[] functionsToBeSuggested = null;

		if(partialFunctionName==null){
			functionsToBeSuggested = dimensionFunctions.toArray(new String[dimensionFunctions.size()]);
		}
		else{
			functionsToBeSuggested = ASUtil.getRefinedFunctionsUsingPartialValue(partialFunctionName, dimensionFunctions);
		}

		return getSupportedFunctions(functionsToBeSuggested);
	}

	/**
	 * Overload with no partial function name, so the full measure list is returned before service
	 * filtering.
	 */
	public static String[] getDeDuplicatedMeasureFunctions(List<GroupInfo> groupInfoList,ASSpan[] asSpans,Set<String> existingFunctions){

		return getDeDuplicatedMeasureFunctions(groupInfoList, asSpans, existingFunctions, null);
	}

	/**
	 * Same flow as the dimension path, except that an empty column lookup falls back to the full
	 * numeric measure list rather than to nothing.
	 */
	public static String[] getDeDuplicatedMeasureFunctions(List<GroupInfo> groupInfoList,ASSpan[] asSpans
			,Set<String> existingFunctions,String partialFunctionName){

		Set<String> measureFunctions = new LinkedHashSet<String>();

		MetaDataInfo[] columnsDetail = ASUtil.getExistingMetaDataInformation(groupInfoList,asSpans,existingFunctions);

		if(columnsDetail.length>0){
			measureFunctions = getMeasureFunctions(columnsDetail);
		}
		else{
			measureFunctions = new LinkedHashSet<String>(Arrays.asList(ASEngineConstants.NUMERICCOLUMN_MEASURE_FUNCTIONS));
		}

		// Each used function is translated to its suggestion name before removal; names that do
		// not translate are ignored. Removal happens before prefix narrowing, so a used function
		// never reappears through a prefix match.
		for(String rawFunction : existingFunctions){
			String translatedFunction = EntityFunction.translateAutoSuggestFunction(rawFunction);
			if(translatedFunction!=null){
				measureFunctions.remove(translatedFunction);
			}
		}

		String[] functionsToBeSuggested = null;

		if(partialFunctionName==null){
			functionsToBeSuggested = measureFunctions.toArray(new String[measureFunctions.size()]);
		}
		else{
			functionsToBeSuggested = ASUtil.getRefinedFunctionsUsingPartialValue(partialFunctionName, measureFunctions);
		}

		return getSupportedFunctions(functionsToBeSuggested);
	}

	/**
	 * Formula columns contribute nothing. Numeric and currency columns add the numeric measure
	 * functions. Text-like types and PERCENT add the NUMERICCOLUMN_DIMENSION_FUNCTIONS array. Any
	 * other type, DATE for instance, adds nothing. The LinkedHashSet gives a duplicate-free union
	 * in first-seen order.
	 */
	private static Set<String> getMeasureFunctions(MetaDataInfo[] columnsDetail){
		Set<String> measureFunctions = new LinkedHashSet<String>();
		for(MetaDataInfo columnDetails : columnsDetail){
			if(columnDetails.getColumnProperty()!=ColumnProperty.FORMULA_COLUMN){
				switch(columnDetails.getColumnType()){
				case NUMBER :
				case POSITIVE_NUMBER :
				case DECIMAL_NUMBER : 
				case CURRENCY : measureFunctions.addAll(Arrays.asList(ASEngineConstants.NUMERICCOLUMN_MEASURE_FUNCTIONS));
				break;
				case PLAIN : 
				case MULTI_LINE :
				case EMAIL :
				case URL :
				case AUTO :
				case PERCENT:measureFunctions.addAll(Arrays.asList(ASEngineConstants.NUMERICCOLUMN_DIMENSION_FUNCTIONS));
				}
			}
		}

		return measureFunctions;
	}

	/**
	 * Unlike the measure path, formula columns are not excluded here. Numeric and currency types
	 * map to the numeric dimension list, text-like types and PERCENT to the text list, and DATE to
	 * the date list. Mixed column types give the union of their lists.
	 */
	private static Set<String> getDimensionFunctions(MetaDataInfo[] columnsDetail){

		Set<String> dimensionFunctions = new LinkedHashSet<String>();

		for(MetaDataInfo columnDetail : columnsDetail){
			switch(columnDetail.getColumnType()){
			case NUMBER :
			case POSITIVE_NUMBER :
			case DECIMAL_NUMBER :
			case CURRENCY : dimensionFunctions.addAll(Arrays.asList(ASEngineConstants.NUMERICCOLUMN_DIMENSION_FUNCTIONS));
			break;
			case PLAIN :
			case MULTI_LINE :
			case EMAIL :
			case URL :
			case AUTO :
			case PERCENT:dimensionFunctions.addAll(Arrays.asList(ASEngineConstants.TEXTCOLUMN_DIMENSION_FUNCTIONS));
			break;
			case DATE : dimensionFunctions.addAll(Arrays.asList(ASEngineConstants.DATECOLUMN_DIMENSION_FUNCTIONS)); 
			}
		}

		return dimensionFunctions;
	}

	/**
	 * Used window functions are translated and removed before prefix narrowing; names that do not
	 * translate stay suggested.
	 */
	public static String[] getDeDuplicatedWindowFunctions(List<GroupInfo> groupInfoList,ASSpan[] asSpans,Set<String> existingWindowFunctions,String partialFunctionName){

		// WindowFunctions functions are not dependent on columns and columnTypes
		Set<String> windowFunctions = getWindowFunctions();
		for(String rawFunction : existingWindowFunctions){

			String translatedFunction = EntityFunction.getTranslatedWindowFunction(rawFunction);

			if(translatedFunction!=null){
				windowFunctions.remove(translatedFunction);
			}
		}

		String[] windowFunctionsToBeSuggested = null;

		if(partialFunctionName==null){
			windowFunctionsToBeSuggested = windowFunctions.toArray(new String[windowFunctions.size()]);
		}
		else{
			windowFunctionsToBeSuggested = ASUtil.getRefinedFunctionsUsingPartialValue(partialFunctionName, windowFunctions);
		}

		return getSupportedWindowFunctions(windowFunctionsToBeSuggested);

	}

	/**
	 * Builds a new set on each call because the caller removes entries from it, which keeps the
	 * constant array unchanged.
	 */
	private static Set<String> getWindowFunctions(){

		return new LinkedHashSet<String>(Arrays.asList(ReportsPluginConstants.WINDOWFUNCTIONS));
	}

	/**
	 * Filtering applies only when a service configuration is present and reports a non-null set of
	 * supported functions; otherwise the input array is returned as is. A suggestion is kept if
	 * any one of its translated names resolves to a Function the service supports, and the inner
	 * loop stops at the first match so each name is added once. Suggestions with no translation
	 * are dropped, and input order is kept.
	 */
	private static String[] getSupportedFunctions(String[] allSuggestedFunctions)
	{
		if(RAZUtil.isServiceConfPresent())
		{

			Set<Function> serviceSupportedFunctions = ServiceConf.getSupportedFunctions();
			if(serviceSupportedFunctions==null)
			{
				return allSuggestedFunctions;
			}

			Set<String> suggestedServiceFunctions = new LinkedHashSet<String>();
			Set<String> translatedFunctionsInString = null;
			for(String uiSuggestedFunction:allSuggestedFunctions)
			{

				translatedFunctionsInString = EntityFunction.getTranslatedFunctions(uiSuggestedFunction);
				if(translatedFunctionsInString==null)
				{
					continue;
				}
				for(String translatedFunction:translatedFunctionsInString)
				{
					Function functionEnum = InterpretationUtil.getFunctionType(translatedFunction);
					if(functionEnum!=null && serviceSupportedFunctions.contains(functionEnum))
					{
						suggestedServiceFunctions.add(uiSuggestedFunction);
						break;

					}
				}

			}

			return suggestedServiceFunctions.toArray(new String[suggestedServiceFunctions.size()]);

		}

		return allSuggestedFunctions;


	}

	/**
	 * Works like getSupportedFunctions, but each window suggestion has a single translated name,
	 * resolved to a WindowFunctionType. Untranslatable or unsupported names are dropped, and
	 * without a service configuration or supported set the input is returned unchanged.
	 */
	private static String[] getSupportedWindowFunctions(String[] windowFunctionsToBeSuggested)
	{
		if(RAZUtil.isServiceConfPresent())
		{
			Set<WindowFunctionType> serviceSupportedWindowFunctions = ServiceConf.getSupportedWindowFunctions();

			if(serviceSupportedWindowFunctions==null)
			{
				return windowFunctionsToBeSuggested;
			}
			Set<String> suggestedServiceWindowFunctions = new LinkedHashSet<String>();
			String translatedWindowFunctionsInString = null;
			for(String uiSuggestedWindowFunction:windowFunctionsToBeSuggested)
			{
				translatedWindowFunctionsInString = EntityFunction.getTranslatedWindowFunction(uiSuggestedWindowFunction);

				if(translatedWindowFunctionsInString==null)
				{
					continue;
				}

				WindowFunctionType windowFunctionEnum = InterpretationUtil.getWindowFunctionType(translatedWindowFunctionsInString);

				if(windowFunctionEnum!=null && serviceSupportedWindowFunctions.contains(windowFunctionEnum))
				{
					suggestedServiceWindowFunctions.add(uiSuggestedWindowFunction);
				}

			}
			return suggestedServiceWindowFunctions.toArray(new String[suggestedServiceWindowFunctions.size()]);

		}

		return windowFunctionsToBeSuggested;


	}

}
