/*
 * Builds date-criteria suggestions for a partly typed analytics query, mapping each candidate date
 * column to the set of date values it could be filtered by. The public entry point first finds the
 * date columns already used as criteria keys and the date functions already in the query. It
 * checks that those functions allow the requested criteria type, then picks one of three paths:
 * value suggestions for the key columns, value suggestions for next-column candidates when text is
 * being typed, or relative-date suggestions only. Type-specific value sets come from calendar
 * ranges, from fixed lists filtered by the typed prefix, or from relative-date lists chosen by the
 * finest date function present. Values already in the query are removed before each set is stored
 * per column.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.criteria;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Adds date-specific suggestion logic on top of the shared criteria-key lookup it inherits from
 * CriteriaSuggester.
 */
public class DateCriteriaSuggester extends CriteriaSuggester {

	private static final Logger LOGGER = Logger.getLogger(DateCriteriaSuggester.class.getName());
	
	
	/**
	 * Convenience overload with no next-column candidates and no typed text, but writing into the
	 * caller's result map; with no typed text, the next-column map is never read by the delegate.
	 */
	public Map<MetaDataInfo, SuggestionValueHolder> getDeDuplicatedDateCriteria(List<GroupInfo> groupInfoList, MetaDataInfo[] colEntityMetaDataInformation, ASSpan[] asSpans, String targetDateCriteria, String targetDateCriteriaType, Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation,Boolean  areAlternateSuggestions, Map<MetaDataInfo, SuggestionValueHolder> dateCriteriaVsColsDetail,Long zdbid, Long clusterId) throws IllegalAccessException, Exception{
		return getDeDuplicatedDateCriteria(groupInfoList, colEntityMetaDataInformation, null,asSpans, targetDateCriteria, targetDateCriteriaType, spanWiseMetaDataInformation,null,areAlternateSuggestions,dateCriteriaVsColsDetail,zdbid,clusterId);
	}

	public Map<MetaDataInfo, SuggestionValueHolder>   getDeDuplicatedDateCriteria (List<GroupInfo> groupInfoList ,MetaDataInfo[] colEntityMetaDataInformation,Map<String, MetaDataInfo[]> nextColumnEntityMetaDataInformation, ASSpan[] asSpans, String targetDateCriteria, String targetDateCriteriaType, Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation,String partialEnteredQuery,Boolean  areAlternateSuggestions
			,Long zdbid, Long clusterId) throws IllegalAccessException, Exception
	{
		// Convenience overload that passes a null result map, so the delegate starts a fresh
		// LinkedHashMap.
		return getDeDuplicatedDateCriteria(groupInfoList, colEntityMetaDataInformation, nextColumnEntityMetaDataInformation, asSpans, targetDateCriteria, targetDateCriteriaType, spanWiseMetaDataInformation, partialEnteredQuery, areAlternateSuggestions,null,zdbid, clusterId);
	}
	
	/**
	 * Returns per-column suggestion sets, never null: any exception raised inside is logged and
	 * turned into an empty LinkedHashMap, so callers see an empty result rather than a failure.
	 */
	public Map<MetaDataInfo, SuggestionValueHolder> getDeDuplicatedDateCriteria (List<GroupInfo> groupInfoList ,MetaDataInfo[] colEntityMetaDataInformation,Map<String, MetaDataInfo[]> nextColumnEntityMetaDataInformation, ASSpan[] asSpans, String targetDateCriteria, String targetDateCriteriaType, Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation,String partialEnteredQuery,Boolean  areAlternateSuggestions, Map<MetaDataInfo, SuggestionValueHolder> dateCriteriaVsColsDetail
				,Long zdbid, Long clusterId) throws IllegalAccessException, Exception 
	{
		Map<MetaDataInfo, SuggestionValueHolder> colsVsColSuggestionMap = null;
		try{
			// Handed to the key-column lookup and later used to strip values already present in
			// the query from every suggestion set.
			List<String> existingDateCriteria = new ArrayList<String>();
			MetaDataInfo[] criteriaKeyMetaDataInformation = getCriteriaKeyColumDetails(groupInfoList, colEntityMetaDataInformation, asSpans,spanWiseMetaDataInformation,existingDateCriteria, "datecriteriakey", Boolean.FALSE);
			Set<String> existingDateFunctions = getExistingDateFunctions(groupInfoList, asSpans);
			// A date function in the query can rule out whole criteria types; when it does, only
			// the relative-date path below is tried.
			Boolean isDateCriteriaTemplatePossible = isDateCriteriaTemplatePossible(targetDateCriteriaType, existingDateFunctions);
			// Key date columns already exist in the query, so values are suggested for those
			// columns.
			if(criteriaKeyMetaDataInformation.length > 0 && isDateCriteriaTemplatePossible)
			{
				colsVsColSuggestionMap = getDateCriteria(targetDateCriteria, targetDateCriteriaType, criteriaKeyMetaDataInformation, existingDateCriteria, existingDateFunctions, partialEnteredQuery,areAlternateSuggestions,dateCriteriaVsColsDetail,zdbid,clusterId);
			}
			else {
				// No key column yet, but the user is typing and the type is allowed, so the
				// candidate columns for the next position, stored under "datecriteriakey", are
				// suggested instead.
				if(partialEnteredQuery != null && !partialEnteredQuery.isEmpty() && isDateCriteriaTemplatePossible)
				{
					MetaDataInfo[] dateCriteriaPossibleMetaDataInformation = nextColumnEntityMetaDataInformation.get("datecriteriakey");
					colsVsColSuggestionMap = getDateCriteria(targetDateCriteria, targetDateCriteriaType, dateCriteriaPossibleMetaDataInformation, existingDateCriteria, existingDateFunctions, partialEnteredQuery,areAlternateSuggestions,dateCriteriaVsColsDetail,zdbid,clusterId);
				}
				else 
				{
					// Null-checked here because the first overload passes no next-column map; a
					// null column array just yields an empty or unchanged result.
					MetaDataInfo[] dateCriteriaPossibleMetaDataInformation = nextColumnEntityMetaDataInformation != null ? nextColumnEntityMetaDataInformation.get("datecriteriakey") : null;
					colsVsColSuggestionMap =getRelativeDateCriteria(targetDateCriteria, targetDateCriteriaType, dateCriteriaPossibleMetaDataInformation, existingDateCriteria, existingDateFunctions, partialEnteredQuery,areAlternateSuggestions,dateCriteriaVsColsDetail,zdbid);
				}
			}
			
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Some error occured while trying to find the suggestions for date criteria ", e);
			colsVsColSuggestionMap = new LinkedHashMap<>();
		}

		return colsVsColSuggestionMap;
	}

	/**
	 * Returns false as soon as any existing date function type lists the requested template among
	 * its restricted ones; an empty function set allows every template.
	 */
	private Boolean isDateCriteriaTemplatePossible(String template, Set<String> dateFunctions) {
		for (String dateFunction : dateFunctions) {
			Set<String> restrictedDateCriteria = ASUtil.getRestrictedDateCriteriaTemplateForDateFunctions(dateFunction);
			if(restrictedDateCriteria != null && restrictedDateCriteria.contains(template))
			{
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Collects distinct date function types from the groups whose span is a "datefunction"; a null
	 * group list gives an empty set.
	 */
	private Set<String> getExistingDateFunctions(List<GroupInfo> groupInfoList, ASSpan[] asSpans) {
		Set<String> existingDateFunctions= null;
		existingDateFunctions = new HashSet<>();
		if(groupInfoList != null ) {
			for (GroupInfo groupInfo : groupInfoList) {
				Integer asSpanIndex = groupInfo.getASSpanIndex();
				// Groups without a span index, or with one past the end of the span array, are
				// skipped.
				if(asSpanIndex != null && asSpanIndex < asSpans.length ) {
					ASSpan asSpan = asSpans[asSpanIndex];
					if(asSpan.getSpanType().equals("datefunction"))
					{
						String functionValue = asSpan.getSpanValue();
						String functionValueType = ASUtil.getDateFunctionType(functionValue);
						// Function values that ASUtil cannot map to a type are ignored.
						if(functionValueType != null) {
							existingDateFunctions.add(functionValueType);
						}
					}
					
				}
			}
		}
			
		return existingDateFunctions;
	}

	
	/**
	 * Used when only relative dates may be suggested. Each column is handed to the relative-date
	 * updater, which acts only when the type is "relativedate", so any other type leaves the map
	 * as it was. Results accumulate in the caller's map when one is given.
	 */
	public Map<MetaDataInfo, SuggestionValueHolder> getRelativeDateCriteria(String targetDateCriteria, String targetDateCriteriaType, MetaDataInfo[] columnsDetail,List<String> existingCriteriaValues,Set<String> existingDateFunctions, String partialEnteredQuery,Boolean  areAlternateSuggestions,Map<MetaDataInfo, SuggestionValueHolder> dateCriteriaVsColsDetail,Long zdbid) throws InstantiationException, IllegalAccessException, Exception
	{
		if(dateCriteriaVsColsDetail == null) {
			dateCriteriaVsColsDetail = new LinkedHashMap<MetaDataInfo, SuggestionValueHolder>();
		}
		if(columnsDetail != null) {
			for (MetaDataInfo columnDetails : columnsDetail) {
				updateRelativeDateCriteriaValues(targetDateCriteriaType, columnDetails, existingCriteriaValues, existingDateFunctions, partialEnteredQuery,dateCriteriaVsColsDetail);
			}
		}
		return dateCriteriaVsColsDetail;
	}

	/**
	 * Fills the per-column map according to the request kind. areAlternateSuggestions is unboxed,
	 * so it must not be null. Each column gets its own DateCriteriaHolder, built from the column,
	 * type, typed text and the two ids; its start and end calendars bound the year and month
	 * ranges.
	 */
	public Map<MetaDataInfo, SuggestionValueHolder>  getDateCriteria(String targetDateCriteria, String targetDateCriteriaType, MetaDataInfo[] columnsDetail,List<String> existingCriteriaValues,Set<String> existingDateFunctions, String partialEnteredQuery,Boolean  areAlternateSuggestions,Map<MetaDataInfo, SuggestionValueHolder> dateCriteriaVsColsDetail,Long zdbid, Long clusterId) throws InstantiationException, IllegalAccessException, Exception
	{
		if(dateCriteriaVsColsDetail == null) {
			dateCriteriaVsColsDetail = new LinkedHashMap<MetaDataInfo, SuggestionValueHolder>();
		}
		// Alternate suggestions run the full type switch for every column, whatever the typed
		// text.
		if(areAlternateSuggestions)
		{
			if(columnsDetail != null)
			{
				for (MetaDataInfo columnDetails : columnsDetail) {
					DateCriteriaHolder dateCriteriaHolder = new DateCriteriaHolder(columnDetails, targetDateCriteriaType,partialEnteredQuery, zdbid, clusterId);
					Calendar startCalendar = dateCriteriaHolder.getStartCalendar();
					Calendar endCalendar = dateCriteriaHolder.getEndCalendar();
					updateDateCriteriaValues(partialEnteredQuery, targetDateCriteriaType, columnDetails,startCalendar, endCalendar,existingCriteriaValues,existingDateFunctions,dateCriteriaVsColsDetail);
				}
			}
		}
		else if(partialEnteredQuery == null)
		{
			for (MetaDataInfo columnsDetails : columnsDetail) {
				DateCriteriaHolder dateCriteriaHolder = new DateCriteriaHolder(columnsDetails, targetDateCriteriaType,partialEnteredQuery, zdbid, clusterId);
				Calendar startCalendar = dateCriteriaHolder.getStartCalendar();
				Calendar endCalendar = dateCriteriaHolder.getEndCalendar();				
				if(targetDateCriteriaType.equals("year"))
				{
					LinkedHashSet<String> years = getYears(startCalendar,endCalendar);
					years.removeAll(existingCriteriaValues);
					updateDateCriteriaSuggestionMap(years, columnsDetails, dateCriteriaVsColsDetail);
				}
			}
		}
		else if(columnsDetail != null && columnsDetail.length > 0)
		{
			for(MetaDataInfo columnDetails : columnsDetail)
			{
				DateCriteriaHolder dateCriteriaHolder = new DateCriteriaHolder(columnDetails, targetDateCriteriaType,partialEnteredQuery, zdbid, clusterId);
				Calendar startCalendar = dateCriteriaHolder.getStartCalendar();
				Calendar endCalendar = dateCriteriaHolder.getEndCalendar();	
				updateDateCriteriaValues(partialEnteredQuery, targetDateCriteriaType, columnDetails,startCalendar, endCalendar,existingCriteriaValues,existingDateFunctions, dateCriteriaVsColsDetail);
			}
		}
		return dateCriteriaVsColsDetail;
	}

	/**
	 * Dispatches on the criteria type. "year" and "month_year" need both calendars and add nothing
	 * otherwise; the list-based types ignore the calendars. An unlisted type leaves the column out
	 * of the map.
	 */
	private void updateDateCriteriaValues(String partialEnteredQuery,
			String dateCriteriaType, MetaDataInfo columnDetails,
			Calendar startCalendar, Calendar endCalendar,
			List<String> existingCriteriaValues,Set<String> existingDateFunctions,
			Map<MetaDataInfo, SuggestionValueHolder> dateCriteriaVsColsDetail)
					throws IllegalAccessException, Exception {
		switch (dateCriteriaType) { 
			case "year":
				if(startCalendar != null && endCalendar != null )
				{
					LinkedHashSet<String> years = new LinkedHashSet<String>();
					// Lower-cased so the prefix can match the lower-cased month names in
					// getAbsMonths; digits are unaffected for years.
					if(partialEnteredQuery != null) {
						String lowerCasedPartialEnteredQuery = partialEnteredQuery.toLowerCase();
						years =getYears(startCalendar,endCalendar,lowerCasedPartialEnteredQuery);
					} else {
						years =getYears(startCalendar,endCalendar);
					}
					years.removeAll(existingCriteriaValues);
					updateDateCriteriaSuggestionMap(years, columnDetails, dateCriteriaVsColsDetail);
				}
				break;
			case "month_year": 
				if(startCalendar != null && endCalendar != null)
				{
					LinkedHashSet<String> absMonths = new LinkedHashSet<String>();
					if(partialEnteredQuery != null) {
						String lowerCasedPartialEnteredQuery = partialEnteredQuery.toLowerCase();
						absMonths = getAbsMonths(startCalendar,endCalendar,lowerCasedPartialEnteredQuery);
					} else {
						absMonths = getAbsMonths(startCalendar,endCalendar);
					}
					// Existing values are rewritten into standard month spelling first, so an
					// existing entry written another way still matches and is removed from the
					// generated "name year" strings.
					ArrayList<String> stdAbsExistingMonths = getStdAbsMonths(existingCriteriaValues);
					absMonths.removeAll(stdAbsExistingMonths);
					updateDateCriteriaSuggestionMap(absMonths, columnDetails, dateCriteriaVsColsDetail);
				}
				break;
			case "month":
				// Prefix matching is case-insensitive against the constant array; with no typed
				// text the whole predefined set is returned as is.
				LinkedHashSet<String> weekNames = getDateCriteriaValues(partialEnteredQuery,DateCriteriaSuggesterUtil.getSeasonalMonthsSet(),DateCriteriaSuggesterConstants.SEASONAL_MONTHS_SUGGESTIONS);
				weekNames.removeAll(existingCriteriaValues);
				updateDateCriteriaSuggestionMap(weekNames, columnDetails, dateCriteriaVsColsDetail);
				break;
			case "week":
				LinkedHashSet<String> seasonalWeeks = getDateCriteriaValues(partialEnteredQuery,DateCriteriaSuggesterUtil.getSeasonalWeeksSet(),DateCriteriaSuggesterUtil.getSeasonalWeekSuggestions());
				seasonalWeeks.removeAll(existingCriteriaValues);
				updateDateCriteriaSuggestionMap(seasonalWeeks, columnDetails, dateCriteriaVsColsDetail);
				break;
			case "quarter":
				LinkedHashSet<String> weekNamess = getDateCriteriaValues(partialEnteredQuery,DateCriteriaSuggesterUtil.getSeasonalQuartersSet(),DateCriteriaSuggesterConstants.SEASONAL_QUARTERS_SUGGESTIONS);
				weekNamess.removeAll(existingCriteriaValues);
				updateDateCriteriaSuggestionMap(weekNamess, columnDetails, dateCriteriaVsColsDetail);
				break;
			case "implicit":
				LinkedHashSet<String> implicitValues = getDateCriteriaValues(partialEnteredQuery,DateCriteriaSuggesterUtil.getImplicitDatesSet(),DateCriteriaSuggesterConstants.IMPLICITDATE_SUGGESTIONS);
				implicitValues.removeAll(existingCriteriaValues);
				updateDateCriteriaSuggestionMap(implicitValues, columnDetails, dateCriteriaVsColsDetail);
				break;
			case "weekname":
				LinkedHashSet<String> weekNamesss = getDateCriteriaValues(partialEnteredQuery,DateCriteriaSuggesterUtil.getWeeknamesSet(),DateCriteriaSuggesterConstants.WEEKNAMES_SUGGESTIONS);
				weekNamesss.removeAll(existingCriteriaValues);
				updateDateCriteriaSuggestionMap(weekNamesss, columnDetails, dateCriteriaVsColsDetail);
				break;
			// Relative dates use lists chosen by the existing date functions rather than calendar
			// bounds.
			case "relativedate":
				updateRelativeDateCriteriaValues(dateCriteriaType, columnDetails, existingCriteriaValues,existingDateFunctions, partialEnteredQuery, dateCriteriaVsColsDetail);
				break;
			default: 
		}
	}
	
	
	/**
	 * Handles only "relativedate". Its list depends on the query's date functions; for example,
	 * with functions {"day", "month"} the day list is used, because day is checked before month.
	 */
	private void updateRelativeDateCriteriaValues(String targetDateCriteriaType, MetaDataInfo columnDetails,
			List<String> existingCriteriaValues, Set<String> existingDateFunctions, String partialEnteredQuery,
			Map<MetaDataInfo, SuggestionValueHolder> dateCriteriaVsColsDetail)
					throws InstantiationException, IllegalAccessException, Exception {
		switch (targetDateCriteriaType) { 
		case "relativedate":
			String[] relativeDateCriteria =  getDefinedRelativeDateCriteria(existingDateFunctions);
			LinkedHashSet<String> relativeDateCriteriaSet = new LinkedHashSet<String>(Arrays.asList(relativeDateCriteria));
			LinkedHashSet<String> relativeDates = getDateCriteriaValues(partialEnteredQuery,relativeDateCriteriaSet,relativeDateCriteria);
			relativeDates.removeAll(existingCriteriaValues);
			updateDateCriteriaSuggestionMap(relativeDates, columnDetails, dateCriteriaVsColsDetail);
			break;
		}
	}

	// The finest-grained date function already in the query decides which relative dates fit
	private String[] getDefinedRelativeDateCriteria(Set<String> existingDateFunctions) {
		// With no date function in the query, the general relative-date list applies.
		if(existingDateFunctions.isEmpty()) 
		{
			return DateCriteriaSuggesterConstants.RELATIVEDATES_SUGGESTIONS;
		} 
		else if(existingDateFunctions.contains("hour"))
		{
			return DateCriteriaSuggesterConstants.RELATIVEDATES_SUGGESTIONS_HOUR_FUNCTION;
		} 
		else if(existingDateFunctions.contains("day") || existingDateFunctions.contains("fulldate") || existingDateFunctions.contains("datetime") )
		{
			return DateCriteriaSuggesterConstants.RELATIVEDATES_SUGGESTIONS_DAY_FUNCTION;
		} 
		else if(existingDateFunctions.contains("week") || existingDateFunctions.contains("absweek") )
		{
			return DateCriteriaSuggesterConstants.RELATIVEDATES_SUGGESTIONS_WEEK_FUNCTION;
		} 
		else if(existingDateFunctions.contains("month") || existingDateFunctions.contains("absmonth") )
		{
			return DateCriteriaSuggesterConstants.RELATIVEDATES_SUGGESTIONS_MONTH_FUNCTION;
		} 
		else if(existingDateFunctions.contains("quarter") || existingDateFunctions.contains("absquarter") )
		{
			return DateCriteriaSuggesterConstants.RELATIVEDATES_SUGGESTIONS_QUARTER_FUNCTION;
		} 
		else if(existingDateFunctions.contains("year")  )
		{
			return DateCriteriaSuggesterConstants.RELATIVEDATES_SUGGESTIONS_YEAR_FUNCTION;
		} 
		else 
		{
			// Function types exist but none of the listed ones match, so no relative dates are
			// offered and the column gets an empty set.
			return new String[0];
		}
	}

	/**
	 * Stores one holder per column, replacing any earlier entry for the same column, so the last
	 * call for a column wins. An empty set is still stored, which leaves the column in the map
	 * with no values.
	 */
	private void updateDateCriteriaSuggestionMap(LinkedHashSet<String> dateCriteria, MetaDataInfo colDetails,
			Map<MetaDataInfo, SuggestionValueHolder> criteriaSuggestionMap) {
		SuggestionValueHolder criteriaHolder = new SuggestionValueHolder();
		criteriaHolder.setValues(dateCriteria);
		criteriaSuggestionMap.put(colDetails, criteriaHolder);
	}
	
	/**
	 * Normalises each entry token by token: a token that getStdMonth maps is replaced by its
	 * standard form, any other token is kept, and tokens are rejoined with single spaces. For an
	 * entry of two tokens where only the first maps, the result is that standard form, a space,
	 * then the second token unchanged.
	 */
	private ArrayList<String> getStdAbsMonths(List<String> absMonths)
	{
		ArrayList<String> stdAbsMonths = new ArrayList<>();
		for (int i = 0; i < absMonths.size(); i++) 
		{
			String[] monthTokens = absMonths.get(i).split(" ");
			StringBuilder absMonthBuilder = new StringBuilder("");
			for (String monthToken : monthTokens) 
			{
				String value = DateCriteriaSuggesterUtil.getStdMonth(monthToken);
				if(value == null)
				{
					absMonthBuilder.append(monthToken).append(" ");
				}
				else
				{
					absMonthBuilder.append(value).append(" ");
				}
			}
			stdAbsMonths.add(absMonthBuilder.toString().trim());
		}
		return stdAbsMonths;
	}
	
	/**
	 * Lists every year from the start calendar's year to the end calendar's year, both included.
	 */
	private LinkedHashSet<String> getYears(Calendar startCalendar, Calendar endCalendar)
	{
		return getYears(startCalendar, endCalendar, null);
	}
	
	/**
	 * Returns years in ascending order as strings, optionally keeping only those that start with
	 * the typed text. For example, a range 2019–2022 with prefix "202" gives 2020, 2021, 2022. An
	 * empty prefix keeps all years, and a start year after the end year, or a null calendar, gives
	 * an empty set.
	 */
	private LinkedHashSet<String> getYears(Calendar startCalendar, Calendar endCalendar, String partialEnteredQuery)
	{
		LinkedHashSet<String> years = new LinkedHashSet<String>();
		if(startCalendar != null && endCalendar != null)
		{
			int startYear = startCalendar.get(Calendar.YEAR);
			int endYear = endCalendar.get(Calendar.YEAR);
			if(partialEnteredQuery == null)
			{
				for (int i = startYear; i <= endYear; i++) 
				{
					years.add(String.valueOf(i));
				}
			}
			else
			{
				for (int i = startYear; i <= endYear; i++) 
				{
					String yearInString = i+"";
					if(yearInString.startsWith(partialEnteredQuery))
					{
						years.add(String.valueOf(i));
					}
				}
			}
		}
		
		return years;
	}
	
	/**
	 * With null text the predefined set itself is returned; otherwise a new set is built from the
	 * array in array order, keeping entries whose lower-cased form starts with the lower-cased
	 * text. An empty string matches every entry.
	 */
	private LinkedHashSet<String> getDateCriteriaValues(String partialDateCriteria,LinkedHashSet<String> seasonalDateCriteriaSet, String[] seasonalDateCriteria)
	{
		if(partialDateCriteria == null)
		{
			return seasonalDateCriteriaSet;
		}
		String lowerCasedPartialDateCriteria = partialDateCriteria.toLowerCase();
		LinkedHashSet<String> relativeDateSuggestions = new LinkedHashSet<String>();
		for (String seasonalDateCriterion :seasonalDateCriteria)
		{
			if(seasonalDateCriterion.toLowerCase().startsWith(lowerCasedPartialDateCriteria))
			{
				relativeDateSuggestions.add(seasonalDateCriterion);
			}
		} 
		return relativeDateSuggestions;
	}
	
	/**
	 * Unfiltered form of the month-year listing.
	 */
	private LinkedHashSet<String> getAbsMonths(Calendar startCalendar, Calendar endCalendar)
	{
		return  getAbsMonths(startCalendar,endCalendar,null);
	}
	
	/**
	 * Builds "name year" strings across the calendar range, using Calendar.MONTH, which counts
	 * from zero, as an index into MONTH_NAMES. Both calendars must be non-null; the caller checks
	 * this. The text, when given, must already be lower case, since it is compared with
	 * lower-cased month names.
	 */
	private LinkedHashSet<String> getAbsMonths(Calendar startCalendar, Calendar endCalendar, String partialEnteredQuery)
	{
		int startYear = startCalendar.get(Calendar.YEAR);
		int endYear = endCalendar.get(Calendar.YEAR);
		int startMonth = startCalendar.get(Calendar.MONTH);
		int endMonth = endCalendar.get(Calendar.MONTH);
		LinkedHashSet<String> absMonths = new LinkedHashSet<String>();
		for (int i = startYear; i <= endYear; i++)
		{
			// In the start year, months run from the start month to the end of MONTH_NAMES. For
			// example, with a start month index of 2, entries begin at MONTH_NAMES[2].
			if(i == startYear)
			{
				for (int j = startMonth; j < DateCriteriaSuggesterConstants.MONTH_NAMES.length; j++)
				{
					if(partialEnteredQuery == null)
					{
						absMonths.add(DateCriteriaSuggesterConstants.MONTH_NAMES[j]+" "+i);
					}
					else
					{
						if(DateCriteriaSuggesterConstants.MONTH_NAMES[j].toLowerCase().startsWith(partialEnteredQuery))
						{
							absMonths.add(DateCriteriaSuggesterConstants.MONTH_NAMES[j]+" "+i);
						}
					}
				}
			}
			else if(i == endYear)
			{
				for (int j = 0; j < endMonth; j++) {
					if(partialEnteredQuery == null)
					{
						absMonths.add(DateCriteriaSuggesterConstants.MONTH_NAMES[j]+" "+i);
					}
					else
					{
						if(DateCriteriaSuggesterConstants.MONTH_NAMES[j].toLowerCase().startsWith(partialEnteredQuery))
						{
							absMonths.add(DateCriteriaSuggesterConstants.MONTH_NAMES[j]+" "+i);
						}
					}
				}
			}
			else
			{
				for (String monthName : DateCriteriaSuggesterConstants.MONTH_NAMES)
				{
					if(partialEnteredQuery == null)
					{
						absMonths.add(monthName+" "+i);
					}
					else
					{
						if(monthName.toLowerCase().startsWith(partialEnteredQuery))
						{
							absMonths.add(monthName+" "+i);
						}
					}
				}
			}
		} 
		return absMonths;
	}
	
	/**
	 * Gives the fixed default values for a criteria type. Types not listed, such as "year",
	 * "month_year" and "week", get an empty array, and a null type throws NullPointerException
	 * from the string switch.
	 */
	public static String[] getDefaultDateCriteria(String dateCriteriaType)
	{
		switch (dateCriteriaType) 
		{
		case "relativedate":
			return DateCriteriaSuggesterConstants.DEFAULT_RELATIVEDATE;
		case "implicit":
			return DateCriteriaSuggesterConstants.DEFAULT_IMPLICITDATE;
		case "month":
			return DateCriteriaSuggesterConstants.DEFAULT_MONTH;
		case "weekname":
			return DateCriteriaSuggesterConstants.DEFAULT_WEEKNAME;
		case "quarter":
			return DateCriteriaSuggesterConstants.DEFAULT_QUARTER;
		default:
			return new String[0];
		}
	}
}
