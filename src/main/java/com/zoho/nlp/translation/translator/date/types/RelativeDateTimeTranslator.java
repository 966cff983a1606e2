package com.zoho.nlp.translation.translator.date.types;

import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.translation.translator.date.AbstractDateTimeTranslator;
import com.zoho.nlp.translation.translator.date.handler.DateTimeHandlerConstants;
import com.zoho.nlp.translation.translator.date.helper.CalendarUtil;
import com.zoho.nlp.translation.translator.date.helper.DateTimeHolder;
import com.zoho.nlp.translation.translator.date.util.DayOfWeekUtil;
import com.zoho.nlp.translation.translator.properties.date.DatePropertyAPI;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Translate RELATIVE_DATE span. 
 *
 */

public class RelativeDateTimeTranslator extends AbstractDateTimeTranslator {
	private static final Logger LOGGER = Logger.getLogger(RelativeDateTimeTranslator.class.getName());
	
	/**
	 * Takes NER span of relative date span and basic dateTimeHolders
	 * and translates to standard dateType's holder
	 * 
	 * @param span : Span of relativeDate
	 * @param previousDateTimeHolder : DateTimeHolders
	 * @param tokens : List of Tokens for relativeDateString retrieval
	 * @return : ArrayList of translated relativeDates to standard dateTypes
	 */
	public ArrayList<DateTimeHolder> getRelativeDateTimeHolder(HashMap<String, Span> span
			, DateTimeHolder previousDateTimeHolder, String[] tokens, String implicitType
			, HashMap<String, Span> exactDateNERSpan, @SuppressWarnings("rawtypes") HashMap pluginHashMap) {
		
		ArrayList<DateTimeHolder> dateTimeHolderList = new ArrayList<DateTimeHolder>();
		
		HashMap<String, String> relativeHashMap = new HashMap<String, String>();
		for(Map.Entry<String, Span> entry : span.entrySet()) {
			relativeHashMap.put(entry.getKey(), getRelativeHashMapContents(entry.getValue(), tokens));
		}
		
		translateRelativeDate(previousDateTimeHolder, relativeHashMap, implicitType
				, exactDateNERSpan, dateTimeHolderList, pluginHashMap);
		
		return dateTimeHolderList;
	}

	/**
	 * Takes span and retrieves respective relative date string from tokens
	 * 
	 * @param relativeHashMapContents : Span of relative date
	 * @param tokens : List of tokens for relativeDateString retrieval
	 * @return : relative date string on the span basis
	 */
	
	private String getRelativeHashMapContents(Span relativeHashMapContents, String[] tokens) {
		return getTokensCorrespondingToSpan(relativeHashMapContents, tokens);
	}

	/**
	 * Processes relative date holder's contents to standal date type's holder
	 * by processing extraction from each relative date span
	 * 
	 * @param previousDateTimeHolder : DateTimeHolders
	 * @param relativeHashMap : relative date concepts map for standard format parsing
	 * @param implicitType : implicit date type (today, yesterday, etc..)
	 * @param exactDateNERSpan : exact date span for relative's reference point date
	 * @param dateTimeHolderList : resultant standard date types ArrayList
	 * @param pluginHashMap : For context plugin
	 */

	private void translateRelativeDate(DateTimeHolder previousDateTimeHolder
			, HashMap<String, String> relativeHashMap, String implicitType
			, HashMap<String, Span> exactDateNERSpan, ArrayList<DateTimeHolder> dateTimeHolderList, @SuppressWarnings("rawtypes") HashMap pluginHashMap) {

		Integer relativeNumericValue = getRelativeNumericValue(relativeHashMap, implicitType);
		String relativeFormatType = getRelativeDateFormatType(relativeHashMap);
		String relativeFormat = getRelativeFormat(relativeHashMap, relativeFormatType);
		
		Integer iterationCount = getRelativeIterationCount(relativeHashMap, relativeFormat);
		String valueOfRelativeKey = null;
		if (relativeHashMap.containsKey("relative")) {
			valueOfRelativeKey = relativeHashMap.get("relative");
			if (relativeHashMap.get("relative").equals("before")) {
				// "before" doubles the value so it stays even; translateSimpleGenericCase treats
				// an even non-zero value as this marker and halves it back, e.g. 1 becomes 2, then
				// endValue 2*n/2 = n and the calendar moves n+1 units.
				relativeNumericValue = relativeNumericValue * 2;
				
			}
			else if (relativeHashMap.get("relative").equals("after")) {
				// "after" doubles and flips the sign, e.g. -1 becomes 2, so it hits the same
				// even-value branch; the later check on "after" in translateComplexGenericCase
				// relies on the key text, not on this number.
				relativeNumericValue = relativeNumericValue * -2;
			}
		}
		
		if (relativeFormatType.equalsIgnoreCase("format")) {
			translateGenericCase(previousDateTimeHolder, exactDateNERSpan,relativeNumericValue
					, iterationCount, relativeFormat, dateTimeHolderList, pluginHashMap, valueOfRelativeKey);
		}
		else {
			translateSpeicalCase(previousDateTimeHolder, exactDateNERSpan,relativeNumericValue
					, iterationCount, relativeFormat, relativeFormatType, dateTimeHolderList, pluginHashMap, relativeHashMap);
		}
	}

	/**
	 * Separates relative value from the relativeDateSpanContents
	 * @param relativeHashMap : relativeDateSpanContents (Map)
	 * @param implicitType : implicitType (today, yesterday, tomorrow , etc..)
	 * @return : Signed numeric integer corresponding to relative date concept
	 */
	private Integer getRelativeNumericValue(HashMap<String, String> relativeHashMap, String implicitType) {
		Integer relativeNumericValue = DateTimeHandlerConstants.RELATIVE_DATE_RELATIVE_DEFAULT_VALUE;
		//If relative word is present
		if (relativeHashMap.containsKey("relative")) {
			//retrieve relative numeric value of relative(before, after, upcoming, etc..)
			relativeNumericValue = TranslatorsUtil.getNumericValueOfRelativeType(getRelativeString(relativeHashMap));
		}
		//If implicit type is available
		else if (implicitType != null) {
			//retrieve relative numeric value of implicitType(today, yesterday, tomorrow, etc..)
			relativeNumericValue = TranslatorsUtil.getNumericValueOfRelativeType(implicitType);
		}
		return relativeNumericValue;
	}

	/**
	 * Retrieves respective format type from the relative date string
	 * @param relativeGroupSpanContents : relative date span contents
	 * @return : first known format type present in the span contents, else "format"
	 */
	private String getRelativeDateFormatType(HashMap<String, String> relativeGroupSpanContents) {
		String formatType = "format";
		for (String indvRelativeFormatType : DateTimeHandlerConstants.RELATIVE_DATE_FORMATS_TYPES) {
			if (relativeGroupSpanContents.containsKey(indvRelativeFormatType)) {
				return indvRelativeFormatType;
			}
		}
		
		return formatType;
	}

	/**
	 * Retrieves respective format which is available in the relative date string
	 * 
	 * @param spanContents : relative date contents
	 * @param formatType : respective format type for finding date format label
	 * @return : format label
	 */
	private String getRelativeFormat(HashMap<String, String> spanContents, String formatType) {
		String relativeFormat = null;
		
		//relative month name
		if (formatType.equalsIgnoreCase("relativemonth")) {
			relativeFormat = spanContents.get(formatType);
		}
		//implicit type or weekname are taken as they are
		else if (formatType.equalsIgnoreCase("implicit") || formatType.equalsIgnoreCase("weekname")) {
			relativeFormat = spanContents.get(formatType);
		}
		else {
			relativeFormat = TranslatorsUtil.getStandardizedFormat(spanContents.get(formatType));
		}
		return relativeFormat;
	}

	/**
	 * Retrieves relative date iteration count
	 * @param relativeGroupSpanContents : relative dates span contents (ex- next 4 weeks)
	 * @param relativeFormat : relative date format type (day, week, month, etc..)
	 * @return : number to be iterated for resultant relative date iteration counts
	 */
	private Integer getRelativeIterationCount(HashMap<String, String> relativeGroupSpanContents, String relativeFormat) {
		
		Integer numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_RELATIVE_DEFUALT_TIMESTOPROCESS_VALUE;
		
		if (relativeGroupSpanContents.containsKey("number")) {
			Double tempValue = TranslatorsUtil.convertWordToInteger(relativeGroupSpanContents.get("number"));
			// When "number" is present but not a readable number, a per-unit default count is used
			// instead.
			if (tempValue == null) {
				switch(relativeFormat){
				//Day
				case "day" :
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_DAY_DEFAULT;
					break;
				//Month
				case "month":
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_MONTH_DEFAULT;
					break;
				//Year
				case "year":
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_YEAR_DEFAULT;
					break;
				//hour
				case "hour":
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_HOUR_DEFAULT;
					break;
				//minutes
				case "minutes":
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_MINUTE_DEFAULT;
					break;
				//seconds
				case "seconds":
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_SEC_DEFAULT;
					break;
				//week
				case "week":
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_WEEK_DEFAULT;
					break;
				case "quarter":
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_QUARTER_DEFAULT;
					break;
				// default
				default:
					numberOfDateLoopOperations = DateTimeHandlerConstants.RELATIVE_DATE_DEFAULT;
				}
			}
			else {
				numberOfDateLoopOperations = tempValue.intValue();
			}
		}
		
		// Caps the count at 1000 so a large spoken number cannot generate an unbounded loop of
		// holders.
		if (numberOfDateLoopOperations > 1000) {
			numberOfDateLoopOperations = 1000;
			LOGGER.log(Level.SEVERE, "relative number value exceeds 1000 so it's limited to 1000");
		}
		return numberOfDateLoopOperations;
	}

	/**
	 * Processes relative date type (Not specials like implicit, weekname, etc..)
	 * 
	 * @param previousDateTimeHolder : Entity Holder
	 * @param relativeNumericValue :  Relative numeric value
	 * @param iterationCount : iterations count
	 * @param relativeFormat : date type (WEEK, MONTH, etc..)
	 * @param dateTimeHolderList : resultant DateTimeHolder ArrayList
 	 * @param pluginHashMap : For context plugin
	 */
	private void translateGenericCase(DateTimeHolder previousDateTimeHolder, HashMap<String, Span> exactDateNERSpan
			, int relativeNumericValue, int iterationCount, String relativeFormat
			, ArrayList<DateTimeHolder> dateTimeHolderList, @SuppressWarnings("rawtypes") HashMap pluginHashMap, String valueOfRelativeKey) {
		
		Calendar calStart = DatePropertyAPI.getCalendar();
		Calendar calEnd = DatePropertyAPI.getCalendar();
		addRelativePluginFormat(relativeNumericValue, iterationCount,relativeFormat,pluginHashMap, valueOfRelativeKey);
		//If it's simple relative
		if (isRealtiveSimple(relativeFormat)) {
			translateSimpleGenericCase(previousDateTimeHolder, exactDateNERSpan, relativeNumericValue
					, iterationCount, relativeFormat, calStart, calEnd, dateTimeHolderList, pluginHashMap);
		}
		//It's complex relative week, quarter, etc..
		else {
			translateComplexGenericCase(previousDateTimeHolder, exactDateNERSpan, relativeNumericValue
					, iterationCount, relativeFormat, calStart, calEnd, dateTimeHolderList, pluginHashMap, valueOfRelativeKey);	
		}
	}
	
	/**
	 * Processes basic relative date(minutes, hour, day, month, year)
	 * 
	 * @param previousDateTimeHolder : Entity Holder
	 * @param relativeNumericValue : numeric value
	 * @param iterationsCount : iterations count
	 * @param relativeFormat : date type(DAY, MONTH, etc..)
	 * @param calStart : resultant relative date's calendar for start
	 * @param calEnd  : resultant relative date's calendar for end
	 * @param dateTimeHolderList : resultant DateTimeHolder ArrayList
	 * @param pluginHashMap : For context plugin
	 */
	@SuppressWarnings("rawtypes")
	private void translateSimpleGenericCase(DateTimeHolder previousDateTimeHolder, HashMap<String, Span> exactDateNERSpan
			, int relativeNumericValue, int iterationsCount, String relativeFormat
			, Calendar calStart, Calendar calEnd, ArrayList<DateTimeHolder> dateTimeHolderList, HashMap pluginHashMap) {
		
		LOGGER.log(Level.FINE,
				"relativeNumericValue= " + relativeNumericValue + " iterationsCount=" + iterationsCount + " relativeFormat=" + relativeFormat);

		int startValueConstant = 1;
		
		// For "last" with more than one iteration, the span is shortened by one and starts at the
		// current unit (startValueConstant 0), e.g. "last 3 days" covers offsets 0..2 rather than
		// 1..3; pluginHashMap must hold "relative" here or equals throws.
		if (pluginHashMap != null && pluginHashMap.get("relative").equals("last") && iterationsCount !=1) {
			iterationsCount = iterationsCount - 1;
			startValueConstant = 0;
			HashMap<String, ArrayList<Integer>> startMap = previousDateTimeHolder.getFullStartHashMap();
			if (!startMap.isEmpty() ) {
				//If it's simple relative, then assign the start hashmap with respective start values
				int day = relativeFormat.equals("day")? calStart.get(Calendar.DAY_OF_MONTH): -1;
				int month = startMap.get("month") != null? -1 : calStart.get(Calendar.MONTH) + 1;
				int year = calStart.get(Calendar.YEAR);
				DateTimeHolder hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);
				addDateTimeHolder(hashMap, -1, -1, -1, day, month, year, "start");

				dateTimeHolderList.add(hashMap);
			}
		}
		//If previous end and start hashmap is empty
		if (previousDateTimeHolder.getFullEndHashMap().isEmpty() && previousDateTimeHolder.getFullStartHashMap().isEmpty() && exactDateNERSpan == null) {
			//create a new hashmap
			DateTimeHolder dateTimeHolderMap = getRefinedDateTimeHolder(previousDateTimeHolder);
			// startValueConstant 1 starts the span one unit away from now; endValue reaches
			// iterationsCount units, e.g. value -1 and 3 iterations gives start -1, end -3.
			int startValue = relativeNumericValue * startValueConstant;
			int endValue = relativeNumericValue * iterationsCount;
			
			// Only values doubled for "before"/"after" reach here; halving restores the original
			// magnitude, and the extra +1/-1 moves one unit past the counted span, e.g. endValue 3
			// shifts both calendars 4 units.
			if (relativeNumericValue %2 == 0 && relativeNumericValue != 0) {
				startValue = startValue/2;
				endValue = endValue/2;
				if (endValue > 0) {
					calStart = modifyCalendar(calStart, endValue+1, relativeFormat);
					calEnd = modifyCalendar(calEnd, endValue+1, relativeFormat);
				}
				else {
					calStart = modifyCalendar(calStart, endValue-1, relativeFormat);
					calEnd = modifyCalendar(calEnd, endValue-1, relativeFormat);
				}
			}
			else {
				// The smaller offset always goes to calStart so a past span still runs forward,
				// e.g. start -1, end -3 puts calStart at -3 and calEnd at -1.
				if (startValue < endValue ) {
					calStart = modifyCalendar(calStart, startValue, relativeFormat);
					calEnd = modifyCalendar(calEnd, endValue, relativeFormat);
				}
				else {
					calStart = modifyCalendar(calStart, endValue, relativeFormat);
					calEnd = modifyCalendar(calEnd, startValue, relativeFormat);
				}
			}
			
			int startSecond = calStart.get(Calendar.SECOND);
			int startMinute = calStart.get(Calendar.MINUTE);
			int startHour = calStart.get(Calendar.HOUR_OF_DAY);
			int startDay = calStart.get(Calendar.DAY_OF_MONTH);
			int startMonth = calStart.get(Calendar.MONTH) + 1;
			int startYear = calStart.get(Calendar.YEAR);
			
			int endSecond = calEnd.get(Calendar.SECOND);
			int endMinute = calEnd.get(Calendar.MINUTE);
			int endHour = calEnd.get(Calendar.HOUR_OF_DAY);
			int endDay = calEnd.get(Calendar.DAY_OF_MONTH);
			int endMonth = calEnd.get(Calendar.MONTH) + 1;
			int endYear = calEnd.get(Calendar.YEAR);
			
			StringBuilder loggerBuilder = new StringBuilder();
			loggerBuilder.append("startSec=").append(startSecond).append(" startMin=").append(startMinute)
			.append(" startHr=").append(startHour).append(" startDay=").append(startDay)
			.append(" startMonth=").append(startMonth).append(" startYear").append(startYear);
			
			LOGGER.log(Level.FINER, "StartValues {" + loggerBuilder.toString() + "}");
			loggerBuilder.setLength(0);
			loggerBuilder.append("endSec=").append(endSecond).append(" endMin=").append(endMinute)
			.append(" endHr=").append(endHour).append(" endDay=").append(endDay)
			.append(" endMonth=").append(endMonth).append(" endYear").append(endYear);
			LOGGER.log(Level.FINER, "EndValues {" + loggerBuilder.toString() + "}");
			
			// Fields finer than the unit are widened to cover the whole unit: start at its first
			// second, end at its last.
			if(relativeFormat.equalsIgnoreCase("minutes")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("processing relative minute with previous dateTimeHolders are null"));
				startSecond = 0;
				endSecond = 59;
			}
			else if(relativeFormat.equalsIgnoreCase("hour")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("processing relative hour with previous dateTimeHolders are null"));
				startSecond = 0;
				startMinute = 0;
				endSecond = 59;
				endMinute = 59;
			}	
			else if(relativeFormat.equalsIgnoreCase("day")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("processing relative day with previous dateTimeHolders are null"));
				startSecond = 0;
				startMinute = 0;
				startHour = 0;
				endSecond = 59;
				endMinute = 59;
				endHour = 23;
			}
			else if(relativeFormat.equalsIgnoreCase("month")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("processing relative month with previous dateTimeHolders are null"));
				startSecond = 0;
				startMinute = 0;
				startHour = 0;
				// The end day is taken from endMonth/endYear so February and short months end on
				// their real last day.
				startDay = CalendarUtil.getFirstDayOfMonth();
				endSecond = 59;
				endMinute = 59;
				endHour = 23;
				endDay = CalendarUtil.getLastDayOfMonth(endMonth, endYear);
			}
			else if(relativeFormat.equalsIgnoreCase("year")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("processing relative year with previous dateTimeHolders are null"));
				startSecond = 0;
				startMinute = 0;
				startHour = 0;
				startDay = 1;
				startMonth = 1;
				endSecond = 59;
				endMinute = 59;
				endHour = 23;
				// A year always ends on 31 December, so no month-length lookup is needed.
				endDay = 31;
				endMonth = 12;
			}
			
			addDateTimeHolder(dateTimeHolderMap, startSecond, startMinute, startHour, startDay, startMonth, startYear, "start");
			NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("relative date is range values"));
			addDateTimeHolder(dateTimeHolderMap, endSecond, endMinute, endHour, endDay, endMonth, endYear, "end");
		
			dateTimeHolderList.add(dateTimeHolderMap);
		}
		//Previous dateTimeHolders
		else {
			// With prior holder data, each iteration adds one more step to calStart, producing one
			// holder per step, e.g. value 1 and 3 iterations gives today+1, +2, +3; calStart is
			// cumulative, so the loop order matters.
			if(relativeFormat.equalsIgnoreCase("day")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("processing relative day with previous data"));
				for(int i = 1; i <= iterationsCount; i++) {
						DateTimeHolder hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);
							
						calStart.add(Calendar.DAY_OF_YEAR, relativeNumericValue);
				
						addDateTimeHolder(hashMap, -1, -1, -1, calStart.get(Calendar.DAY_OF_MONTH), calStart.get(Calendar.MONTH)+1, calStart.get(Calendar.YEAR), "start");
					
						dateTimeHolderList.add(hashMap);
				}
			}
			else if(relativeFormat.equalsIgnoreCase("month")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("processing relative month with previous data"));
				for(int i = 1; i <= iterationsCount; i++) {
						DateTimeHolder hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);
						calStart.add(Calendar.MONTH, relativeNumericValue);
						addDateTimeHolder(hashMap, -1, -1, -1, -1, calStart.get(Calendar.MONTH) + 1, calStart.get(Calendar.YEAR), "start");
						dateTimeHolderList.add(hashMap);
				}
			}
			else if(relativeFormat.equalsIgnoreCase("year")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSimpleGenericCase", new StringTrace("processing relative year with previous data"));
				for(int i = 1; i <= iterationsCount; i++) {
					DateTimeHolder hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);
					calStart.add(Calendar.YEAR, relativeNumericValue);
					addDateTimeHolder(hashMap, -1, -1, -1, -1, -1, calStart.get(Calendar.YEAR), "start");
					dateTimeHolderList.add(hashMap);
				}
			}
		}
	}
	
	private Boolean isDateRelativeRange(int iterationsCount, String relativeFormat) {
		if (iterationsCount > 1)
			return Boolean.TRUE;
		else {
			if (relativeFormat.equals("hour") || relativeFormat.equals("minutes"))
				return Boolean.TRUE;
			else {
				return Boolean.FALSE;
			}
		}
	}

	/**
	 * Processes complex relative dates like next 4 weeks, last quarter, this decade, etc..
	 * 
	 * @param previousDateTimeHolder : basic date holders
	 * @param relativeNumericValue : Relative signed numeric value
	 * @param iterationsCount
	 * @param relativeFormat
	 * @param calStart : resultant relative date's calendar for start
	 * @param calEnd : resultant relative date's calendar for end
	 * @param dateTimeHolderList : resultant standard date holders array list
	 * @param pluginHashMap : For context plugin
	 */
		
	private void translateComplexGenericCase(DateTimeHolder previousDateTimeHolder, HashMap<String, Span> exactDateNERSpan, int relativeNumericValue
			, int iterationsCount, String relativeFormat, Calendar calStart, Calendar calEnd, ArrayList<DateTimeHolder> dateTimeHolderList, @SuppressWarnings("rawtypes") HashMap pluginHashMap, String valueOfRelativeKey) {
		
		if(previousDateTimeHolder.getFullEndHashMap().isEmpty() && previousDateTimeHolder.getFullStartHashMap().isEmpty() && exactDateNERSpan == null) {	
			int startDateRange;
			int endDateRange;
			
			//WEEK
			if(relativeFormat.equalsIgnoreCase("week")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateComplexGenericCase", new StringTrace("processing relative week without previous data"));
				DateTimeHolder dateTimeHolderMap = getRefinedDateTimeHolder(previousDateTimeHolder);
				
				switch(relativeNumericValue){
				
					case 0: 
						// For "this week", both offsets are from today back to the calendar's
						// first day of week, then six days on.
						startDateRange = calStart.getFirstDayOfWeek() - calStart.get(Calendar.DAY_OF_WEEK);
						endDateRange = startDateRange + 6;
						break;
					case 1: 
						// For "next", the span starts at the next first day of week and covers 7*n
						// days, e.g. n 2 gives offsets start..start+13.
						startDateRange = 7 - (calStart.get(Calendar.DAY_OF_WEEK) - calStart.getFirstDayOfWeek());
						endDateRange = startDateRange + (7 * iterationsCount - 1);
						break;
					default:
						// For past weeks, the end is the day before this week began and the start
						// reaches back 7*n-1 days further.
						endDateRange = calStart.getFirstDayOfWeek() - calStart.get(Calendar.DAY_OF_WEEK) - 1;
						startDateRange = endDateRange - (7 * iterationsCount - 1);
						
				}
				// valueOfRelativeKey is null when no relative word is present.
				if ("before".equals(valueOfRelativeKey)) {
					endDateRange = startDateRange - 1;
					startDateRange = endDateRange - 6;
				}
				else if ("after".equals(valueOfRelativeKey)) {
					startDateRange = 7 - (calStart.get(Calendar.DAY_OF_WEEK) - calStart.getFirstDayOfWeek());
					endDateRange = startDateRange + (7 * iterationsCount - 1);
					
					startDateRange = endDateRange + 1;
					endDateRange = startDateRange + 6;
				}
				
				calStart.add(Calendar.DAY_OF_YEAR, startDateRange);
				calEnd.add(Calendar.DAY_OF_YEAR, endDateRange);
				
				//add to start hashmap
				addDateTimeHolder(dateTimeHolderMap, 0, 0, 0, calStart.get(Calendar.DAY_OF_MONTH), calStart.get(Calendar.MONTH) + 1, calStart.get(Calendar.YEAR), "start");
				//add to end hashmap
				addDateTimeHolder(dateTimeHolderMap, 59, 59, 23, calEnd.get(Calendar.DAY_OF_MONTH), calEnd.get(Calendar.MONTH) + 1, calEnd.get(Calendar.YEAR), "end");
				dateTimeHolderList.add(dateTimeHolderMap);
			}
			//QUARTER
			else if(relativeFormat.equalsIgnoreCase("quarter")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateComplexGenericCase", new StringTrace("processing relative quarter without previous data"));
				DateTimeHolder hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);

				// Month position inside its quarter as 1, 2 or 0, e.g. May (month 5) gives 2; 0
				// means the quarter's last month.
				startDateRange = (calStart.get(Calendar.MONTH) + 1) % 3;
				endDateRange = 0;
				switch(relativeNumericValue){
					case 0:
						if(startDateRange == 0)
							startDateRange = 3;
						// For "this quarter", the start steps back to the quarter's first month,
						// e.g. May gives -1 and end +1.
						startDateRange = -(startDateRange - 1);
						endDateRange = startDateRange + 2;
						break;
					case 1:
						// For "next", position 1 needs 3 months and position 2 needs 2, so 1 and
						// the zero case (a quarter's last month, 1 month) are swapped to give
						// months until the next quarter.
						if(startDateRange == 1)
							startDateRange = 3;
						else if(startDateRange == 0)
							startDateRange = 1;
						endDateRange = startDateRange + (3 * iterationsCount - 1);
						break;
					default:
						if (startDateRange == 0)
							startDateRange = 3;
						// For past quarters, end lands on the previous quarter's last month and
						// the start reaches back 3*n-1 more months.
						endDateRange = -startDateRange;
						startDateRange = endDateRange + (-3 * iterationsCount + 1);
				}
				
				if ("before".equals(valueOfRelativeKey)) {
					endDateRange = startDateRange - 1;
					startDateRange = endDateRange - 2;
				}
				else if ("after".equals(valueOfRelativeKey)) {
					// Quarter number 1..4 from the zero-based month, e.g. May (4) gives 2.
					int currQuarter = (calStart.get(Calendar.MONTH)  / 3) + 1; 
					endDateRange = (currQuarter + iterationsCount + 1) * 3;
					//absolute month number of the quarter's last month, turned into an offset from the current month
					endDateRange = endDateRange - (calStart.get(Calendar.MONTH) + 1);
					startDateRange = endDateRange - 2;
				}
				
				calStart.add(Calendar.MONTH, startDateRange);
				calEnd.add(Calendar.MONTH, endDateRange);
				// Quarter start always uses day 1; the end day comes from the real month length.
				addDateTimeHolder(hashMap, 0, 0, 0, 1, calStart.get(Calendar.MONTH) + 1, calStart.get(Calendar.YEAR), "start");
				Integer endMonth = calEnd.get(Calendar.MONTH) + 1;
				Integer endYear = calEnd.get(Calendar.YEAR);
				Integer endDay = CalendarUtil.getLastDayOfMonth(endMonth, endYear);
				addDateTimeHolder(hashMap, 59, 59, 23, endDay, endMonth, endYear, "end");
				dateTimeHolderList.add(hashMap);
			}
			//DECADE
			else if(relativeFormat.equalsIgnoreCase("decade")) {
				NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateComplexGenericCase", new StringTrace("processing relative decade without previous data"));
				DateTimeHolder hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);
				
				int startDecadeYear;
				int endDecadeYear;
				int currentYear = calStart.get(Calendar.YEAR);
				
				if(relativeNumericValue == -1) {
					// Past decades step back whole decades from the current one, e.g. 2024 with 2
					// iterations starts at 2000.
					startDecadeYear = (currentYear/10 + relativeNumericValue * iterationsCount) * 10;
				}
				else if(relativeNumericValue == 0) {
					startDecadeYear = (currentYear/10) * 10;
				}
				else {		//Handles future too
					// Any other value starts at the next decade, e.g. 2024 gives 2030.
					startDecadeYear = (currentYear/10) * 10 + 10;
				}
				
				// The end is the last year of the final decade, e.g. start 2000 with 2 iterations
				// ends in 2019.
				endDecadeYear = startDecadeYear + (iterationsCount * 10) - 1;
			
				addDateTimeHolder(hashMap, 0, 0, 0, 1, 1, startDecadeYear, "start");
				addDateTimeHolder(hashMap, 59, 59, 23, 31, 12, endDecadeYear, "end");
				dateTimeHolderList.add(hashMap);
			}
			// Weekday
			else if(relativeFormat.equalsIgnoreCase("weekday")) {
				// Weekdays share calStart unchanged between calls, unlike the weekend branch.
				for(int i=0; i < DateTimeHandlerConstants.WEEKDAYS.length; i++) {
					handleDaysOfTheWeek(previousDateTimeHolder, DateTimeHandlerConstants.WEEKDAYS[i], calStart, relativeNumericValue, iterationsCount, dateTimeHolderList, pluginHashMap);
				}
			}
			// Weekend
			else if(relativeFormat.equalsIgnoreCase("weekend")) {
				for(int i=0; i < DateTimeHandlerConstants.WEEKENDS.length; i++) {
					// Each weekend day gets its own copy because handleDaysOfTheWeek may move the
					// calendar it gets.
					Calendar clonedCalendar = (Calendar) calStart.clone();
					handleDaysOfTheWeek(previousDateTimeHolder, DateTimeHandlerConstants.WEEKENDS[i], clonedCalendar, relativeNumericValue, iterationsCount, dateTimeHolderList, pluginHashMap);
				}
			}
		}
			//Previous Data
			else {
				Boolean.valueOf(true);
			}
	}
	
	/**
	 * Processes standard calendar instance according to the format 
	 * 
	 * @param calendar : instance with current time
	 * @param calendarValue : relative numeric value
	 * @param relativeFormat : respective relative format
	 * @return : Calendar instance modified according to the format
	 */	
	private Calendar modifyCalendar(Calendar calendar, int calendarValue, String relativeFormat) {
		int calendarKey = TranslatorsUtil.getSimpleRelativeValue(relativeFormat);
		calendar.add(calendarKey, calendarValue);
		return calendar;
	}
	
	/**
	 * Checks for the format type and tells whether it's simple relative or not
	 * 
	 * @param relativeFormat : format type to be checked
	 * 
	 * @return : true if it's a simple relative (day, month, etc..) or else false
	 */
	private Boolean isRealtiveSimple(String relativeFormat) {
		for (int i = 0; i < DateTimeHandlerConstants.SIMPLE_RELATIVE.length; i++) {
			if (relativeFormat.equalsIgnoreCase(DateTimeHandlerConstants.SIMPLE_RELATIVE[i])) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Processes special relative date types (implicit, weekname, relativemonth)
	 * 
	 * @param previousDateTimeHolder : Entity Holder
	 * @param relativeNumericValue : relative numeric value
	 * @param numberOfDateLoopOperations : date loop operations count(iteration counts)
	 * @param relativeFormat : relative format value (implicit word, weekname, month name)
	 * @param formatType : special relative type (implicit, weekname, relativemonth)
	 * @param dateTimeHolderList : resultant standard date holders arrayList
	 * @param pluginHashMap : For context plugin
	 */
	@SuppressWarnings("unchecked")
	private void translateSpeicalCase(DateTimeHolder previousDateTimeHolder, HashMap<String, Span> exactDateNERSpan,int relativeNumericValue,
			int numberOfDateLoopOperations, String relativeFormat, String formatType, ArrayList<DateTimeHolder> dateTimeHolderList, @SuppressWarnings("rawtypes") HashMap pluginHashMap, HashMap<String, String> relativeHashMap) {
		Calendar cal = DatePropertyAPI.getCalendar();
		cal.getTime();

				if (formatType.equalsIgnoreCase("implicit")) {
					NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSpeicalCase", new StringTrace("processing relative implicit without previous data"));
					int implcitNo = TranslatorsUtil.getNumericValueOfImplicit(relativeFormat);
					cal.add(Calendar.DATE, implcitNo);
					DateTimeHolder hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);
					addDateTimeHolder(hashMap, -1, -1, -1, cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), "start");
					// pluginHashMap must not be null for special cases; it is written to without a
					// check.
					pluginHashMap.put("implicit", relativeFormat);
					dateTimeHolderList.add(hashMap);
				}
				else if (formatType.equalsIgnoreCase("weekname")) {
					NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSpeicalCase", new StringTrace("processing relative weekday without previous data"));
					if (relativeHashMap.containsKey("relative")) {
						String relativeStandardFormat = TranslatorsUtil.getRelativeStandardFormat(relativeNumericValue, relativeHashMap.get("relative"));
						pluginHashMap.put("relative", relativeStandardFormat);
						if (!relativeHashMap.containsKey("format")) {
							pluginHashMap.put("format", "week");
						}
						else {
							pluginHashMap.put("format", relativeHashMap.get("format"));
						}
					
						pluginHashMap.put("number", numberOfDateLoopOperations);
					}				
					handleDaysOfTheWeek(previousDateTimeHolder, relativeFormat, cal, relativeNumericValue, numberOfDateLoopOperations, dateTimeHolderList, pluginHashMap);
				}
				else if (formatType.equalsIgnoreCase("relativemonth")) {
					NLPTracer.addMessageAction("RelativeDateTimeTranslator.translateSpeicalCase", new StringTrace("processing relative month without previous data"));
					if (relativeHashMap.containsKey("relative")) {
						String relativeStandardFormat = TranslatorsUtil.getRelativeStandardFormat(relativeNumericValue, relativeHashMap.get("relative"));
						pluginHashMap.put("relative", relativeStandardFormat);
						pluginHashMap.put("format", "year");
						pluginHashMap.put("number", numberOfDateLoopOperations);
					}	
					handleRelativeMonth(previousDateTimeHolder, cal, relativeNumericValue, relativeFormat, numberOfDateLoopOperations, dateTimeHolderList, pluginHashMap);
				}
	}
	
	private void handleDaysOfTheWeek(DateTimeHolder previousDateTimeHolder, String dayOfWeek, Calendar calendar, int relativeNumericValue
			, int numberOfDateLoopOperations, ArrayList<DateTimeHolder> dateTimeHolderList, @SuppressWarnings("rawtypes") HashMap pluginHashMap) {
		
		int dayOfWeekValue = TranslatorsUtil.getNumericValueOfWeek(dayOfWeek);
		List<Calendar> dates = new ArrayList<Calendar>();
		pluginHashMap.put("weekname", dayOfWeek);
		//If a day of the week is given along with year
		ArrayList<Integer> years = previousDateTimeHolder.getFullStartHashMap().get("year");
		ArrayList<Integer> months = previousDateTimeHolder.getFullStartHashMap().get("month");
		//If year is given
		if (years != null && !years.isEmpty()) {
			
			// Explicit years and months from the prior holder take priority over relative
			// stepping; each given year is searched, by month if months are also given.
			for (Integer year  : years) {
				//if month is given
				if (months != null && !months.isEmpty()) { 
					for (Integer month  : months) {
						// Months are stored 1-based but the helper gets them 0-based, as Calendar
						// expects.
						dates.addAll(DayOfWeekUtil.getMonthWiseDayOfWeek(year, month - 1, dayOfWeekValue));
					}
				}
				else {
					dates.addAll(DayOfWeekUtil.getYearWiseDayOfWeek(year, dayOfWeekValue));
				}
			}
		}
		else if (months != null && !months.isEmpty()) {
			for (Integer month  : months) {
				dates.addAll(DayOfWeekUtil.getMonthWiseDayOfWeek(calendar.get(Calendar.YEAR), month - 1, dayOfWeekValue));
			}
		}
		else {
			// containsValue checks any entry's value, so a "format" of "year" or "month" set
			// earlier picks the year or month scan.
			if (pluginHashMap.containsValue("year")) {
				dates = DayOfWeekUtil.getYearWiseDayOfWeek(calendar, dayOfWeekValue, relativeNumericValue, numberOfDateLoopOperations);
			}
			else if (pluginHashMap.containsValue("month")) {
				dates = DayOfWeekUtil.getMonthWiseDayOfWeek(calendar, dayOfWeekValue, relativeNumericValue, numberOfDateLoopOperations);
			}
			else {
				dates = DayOfWeekUtil.getWeekWiseDayOfWeek(calendar, dayOfWeekValue, relativeNumericValue, numberOfDateLoopOperations);
			}
		}
		for (Calendar date : dates) {
			// Results start from a fresh holder, so nothing from the previous holder is carried
			// over here.
			DateTimeHolder hashMap = new DateTimeHolder();
			addDateTimeHolder(hashMap, -1, -1, -1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR), "start");
			dateTimeHolderList.add(hashMap);
			
		}
	}
	
	private void handleRelativeMonth(DateTimeHolder previousDateTimeHolder, Calendar calendar, int relativeNumericValue
			, String relativeFormat, int numberOfDateLoopOperations, ArrayList<DateTimeHolder> dateTimeHolderList,@SuppressWarnings("rawtypes") HashMap pluginHashMap) {
		
		
		List<Integer> months = new ArrayList<Integer>();
		months.add(TranslatorsUtil.getMonthInNo(relativeFormat));
		pluginHashMap.put("month", months);
		
		if (previousDateTimeHolder.getFullStartHashMap().isEmpty() && previousDateTimeHolder.getFullEndHashMap().isEmpty() ) {
			for(int i = 0; i < numberOfDateLoopOperations; i++) {
				// Each iteration moves one more year, e.g. value 1 gives next year, then the year
				// after.
				int year = calendar.get(Calendar.YEAR) + ((i+1) * relativeNumericValue);
				int month = TranslatorsUtil.getMonthInNo(relativeFormat);
				int startDay = 1;
				int endDay = CalendarUtil.getLastDayOfMonth(month, year); 
				DateTimeHolder hashMap = null;
				hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);

				addDateTimeHolder(hashMap, -1, -1, -1, startDay, month, year, "start");
				addDateTimeHolder(hashMap, -1, -1, -1, endDay, month, year, "end");
				dateTimeHolderList.add(hashMap);
			}
		}
		else {
			DateTimeHolder hashMap = null;
			hashMap = getRefinedDateTimeHolder(previousDateTimeHolder);

			ArrayList<Integer> daysToBeAdded = new ArrayList<Integer>();
			// Copies the "day" entry of the prior start map when it is present.
			if (previousDateTimeHolder.getFullStartHashMap().get("day") != null) {
				daysToBeAdded = (ArrayList<Integer>) previousDateTimeHolder.getFullStartHashMap().get("day").clone();
			}
			for(int i = 0; i < numberOfDateLoopOperations; i++) {
				int year = calendar.get(Calendar.YEAR) + ((i+1) * relativeNumericValue);
				int month = TranslatorsUtil.getMonthInNo(relativeFormat);
				
				// The same holder is reused and re-added each iteration, so all list entries point
				// to one object collecting every year.
				addDateTimeHolder(hashMap, -1, -1, -1, -1, month, year, "start");

				dateTimeHolderList.add(hashMap);
			}
		}
	}
	
	
	/**
	 * Takes DateTimeHolder as holder and adds seperate contents into start (or) end hashmap(date intervals)
	 * 
	 * @param hashmap : DateTimeHolder
	 * @param seconds : seconds to be added 
	 * @param minutes : minutes to be added 
	 * @param hours : hours to be added 
	 * @param day : day to be added
	 * @param month : month to be added
	 * @param year : year to be added
	 * @param hashMapType : start or end hashmap
	 */
	private void addDateTimeHolder(DateTimeHolder hashmap, int seconds, int minutes, int hours, int day, int month, int year, String hashMapType) {
		addToStartOrEndHashMap(hashmap, seconds, "second", hashMapType);
		addToStartOrEndHashMap(hashmap, minutes, "minute", hashMapType);
		addToStartOrEndHashMap(hashmap, hours, "hour", hashMapType);
		addToStartOrEndHashMap(hashmap, day, "day", hashMapType);
		addToStartOrEndHashMap(hashmap, month, "month", hashMapType);
		addToStartOrEndHashMap(hashmap, year, "year", hashMapType);
	}
	
	private void addToStartOrEndHashMap(DateTimeHolder hashmap, Integer contents, String type, String hashMapType) {
		// if hour for ex - 5, then it adds to the dateHolder
		if (contents > -1) {
			if (hashMapType.equalsIgnoreCase("start"))
				hashmap.setStartDate(type, contents);
			else if (hashMapType.equalsIgnoreCase("end"))
				hashmap.setEndDate(type, contents);
		}
	}
	
	/**
	 * Retrieves "relative" tag contents from the relative span contents hashmap
	 * @param relativeGroupSpanContents : relative span concepts like relative (relative word), 
	 * format type(month, week, etc..), number(numeric value for iteration count) etc..
	 * 
	 * @return : "relative" (before, after, current,upcoming , etc.) word if available else return null
	 */
	private String getRelativeString(HashMap<String, String> relativeGroupSpanContents) {
		
		if (relativeGroupSpanContents.containsKey("relative")) {
			return relativeGroupSpanContents.get("relative");
		}
		return null;
	}

	
	/**
	 * Creates a new DateTimeHolder holding copies of the previous holder's
	 * start and end hashmap entries
	 * 
	 * @param previousDateTimeHolder : Entity holder
	 * @return : New DateTimeHolder with the copied contents
	 */
	private DateTimeHolder getRefinedDateTimeHolder(DateTimeHolder previousDateTimeHolder) {
		DateTimeHolder hashMapDateHolders = new DateTimeHolder();
		
		// Copies only the map entries; the list values stay shared with the previous holder.
		hashMapDateHolders.getFullStartHashMap().putAll(previousDateTimeHolder.getFullStartHashMap());
		hashMapDateHolders.getFullEndHashMap().putAll(previousDateTimeHolder.getFullEndHashMap());
		
		return hashMapDateHolders;
	}
	
	/**
	 * For context plugin, add respective values to extract relative standard format to generate
	 * context profile
	 * 
	 * @param relativeNumericValue
	 * @param numberOfDateLoopOperations
	 * @param relativeFormat
	 * @param pluginHashMap
	 * @param valueOfRelativeKey
	 */
	@SuppressWarnings("unchecked")
	private void addRelativePluginFormat(Integer relativeNumericValue, Integer numberOfDateLoopOperations,String relativeFormat, @SuppressWarnings("rawtypes") HashMap pluginHashMap, String valueOfRelativeKey) {
		// Called before either generic branch so the plugin map is filled even when no holder is
		// produced.
		pluginHashMap.put("relative", TranslatorsUtil.getRelativeStandardFormat(relativeNumericValue, valueOfRelativeKey));
		pluginHashMap.put("number", numberOfDateLoopOperations);
		pluginHashMap.put("format", relativeFormat);
	}
		
}
