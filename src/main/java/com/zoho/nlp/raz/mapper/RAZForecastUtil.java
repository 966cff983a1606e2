/*
 * Static helpers for forecasts measured in date periods. A date function name maps to a period
 * type, and that type picks a default number of periods, a "last N ..." filter phrase split into
 * words, a length in seconds, or how an end calendar is moved back to the start of its period. A
 * null type falls back to the general default range, returns null for the filter and -1 for
 * seconds, and leaves the calendar unchanged.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;

import java.util.Calendar;

public class RAZForecastUtil {
	
	public static final Integer DEFAULT_FORECAST_RANGE = 5;
	public static final Integer DEFAULT_FORECAST_RANGE_FOR_YEAR = 5;
	public static final Integer DEFAULT_FORECAST_RANGE_FOR_QUARTER = 4;
	public static final Integer DEFAULT_FORECAST_RANGE_FOR_MONTH = 12;
	public static final Integer DEFAULT_FORECAST_RANGE_FOR_WEEK = 8;
	public static final Integer DEFAULT_FORECAST_RANGE_FOR_DAY = 30;
	public static final Integer DEFAULT_FORECAST_RANGE_FOR_HOUR = 48;
	
	public static final Integer DEFAULT_IGNORE_RANGE = 1;
	public static final Integer DEFAULT_CONFIDENCE_PERCENTAGE = 100;
	
	private static final int DAYS_IN_QUARTER = 90;
	private static final int DAYS_IN_MONTH = 30;
	private static final int DAYS_IN_WEEK = 7;
	
	private static final int SECONDS_IN_MINUTE = 60;
	private static final int MINUTES_IN_HOUR = 60;
	private static final int HOURS_IN_DAY = 24;
	private static final int DAYS_IN_YEAR = 365;
	
	/**
	 * The result is the per-unit default minus the periods to ignore: MONTH with ignore 1 gives 12
	 * - 1 = 11. A null or unlisted type, such as MINUTE, uses the general default of 5. An ignore
	 * count equal to or above the default gives zero or less.
	 */
	public static int getDefaultForecastRange(DateIndvCriteria.DateType dateType, int ignoreLastRange){
		
		if(dateType != null) {		
			switch (dateType) {
			case YEAR:
				return DEFAULT_FORECAST_RANGE_FOR_YEAR - ignoreLastRange;
				
			case QUARTER:
				return DEFAULT_FORECAST_RANGE_FOR_QUARTER - ignoreLastRange;
				
			case MONTH:
				return DEFAULT_FORECAST_RANGE_FOR_MONTH - ignoreLastRange;
				
			case WEEK:
				return DEFAULT_FORECAST_RANGE_FOR_WEEK - ignoreLastRange;
				
			case DAY:
				return DEFAULT_FORECAST_RANGE_FOR_DAY - ignoreLastRange;
				
			case HOUR:
				return DEFAULT_FORECAST_RANGE_FOR_HOUR - ignoreLastRange;
			}
		}

		return DEFAULT_FORECAST_RANGE - ignoreLastRange;
	}
	
	/**
	 * Matching ignores case. No name maps to HOUR, and any unlisted name gives null, which the
	 * other helpers treat as the general case.
	 */
	public static DateIndvCriteria.DateType getDateType(String dateFunction){
		
		if(dateFunction != null){
			
			if(dateFunction.equalsIgnoreCase("year")){
				return DateIndvCriteria.DateType.YEAR;
			} else if(dateFunction.equalsIgnoreCase("absmonth")){
				return DateIndvCriteria.DateType.MONTH;
			} else if(dateFunction.equalsIgnoreCase("absweek")){
				return DateIndvCriteria.DateType.WEEK;
			} else if(dateFunction.equalsIgnoreCase("absquarter")){
				return DateIndvCriteria.DateType.QUARTER;
			} else if(dateFunction.equalsIgnoreCase("fulldate")){
				return DateIndvCriteria.DateType.DAY;
			} 
		} 
		
		return null;
	}
	
	/**
	 * Moves the end calendar back to the start of its period for the given date type.
	 * For years, the month and day are taken from the current calendar, one day earlier.
	 * 
	 * @param columnDateEndCalendar calendar to update
	 * @param currentCalender current date, used for the year date type
	 * @param dateType date type of the period
	 */
	public static void updateDateColumnValue(Calendar columnDateEndCalendar, Calendar currentCalender, DateIndvCriteria.DateType dateType){
		
		if(dateType != null) {		
				switch (dateType) {
			
				case YEAR:
					// With a current date of 15 March, the day becomes 14 and the end calendar is
					// set to March 14 in its own year. On 1 March, the end calendar moves to
					// February and takes February's last day for that calendar's year, 28 or 29.
					int currentMonth = currentCalender.get(Calendar.MONTH);
					int currentDay = currentCalender.get(Calendar.DAY_OF_MONTH);
	
					// Steps one day back; on the first day, it moves to the last day of the
					// previous month.
					if( (currentDay - 1) > 0)
						currentDay -= 1;
					else
					{
						// Calendar months start at 0, so a January result of -1 wraps to the year
						// before.
						columnDateEndCalendar.set(Calendar.DAY_OF_MONTH, 1);
						columnDateEndCalendar.set(Calendar.MONTH, currentMonth - 1);
						// Reading the month back after the set gives the normalized value, e.g. 11
						// after a January wrap, which is then written again below.
						currentMonth = columnDateEndCalendar.get(Calendar.MONTH);
						// getActualMaximum uses the end calendar's own year and month, not the
						// current calendar's.
						currentDay = columnDateEndCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					}
					columnDateEndCalendar.set(Calendar.MONTH,currentMonth);
					columnDateEndCalendar.set(Calendar.DAY_OF_MONTH,currentDay);
					break;
				
				case QUARTER:
					// Integer division floors to the quarter's first month: August (7) gives 7 / 3
					// * 3 = 6, which is July.
					columnDateEndCalendar.set(Calendar.MONTH, (columnDateEndCalendar.get(Calendar.MONTH) / 3) * 3);
					columnDateEndCalendar.set(Calendar.DAY_OF_MONTH,1);
					break;
				
				case MONTH:
					columnDateEndCalendar.set(Calendar.DAY_OF_MONTH,1);
					break;
				
				case WEEK:
					// Goes back one week first, then to day 1 of that week, which Calendar treats
					// as Sunday, so the result depends on how the calendar's locale counts weeks.
					columnDateEndCalendar.add(Calendar.WEEK_OF_YEAR, -1);
					columnDateEndCalendar.set(Calendar.DAY_OF_WEEK,1);
					break;
				
				case DAY: 
					
					// DAY and HOUR clear only the listed fields; milliseconds are left as they
					// are.
					columnDateEndCalendar.set(Calendar.HOUR_OF_DAY,0);
					columnDateEndCalendar.set(Calendar.MINUTE,0);
					columnDateEndCalendar.set(Calendar.SECOND,0);
					break;
					
				case HOUR:
					
					columnDateEndCalendar.set(Calendar.MINUTE,0);
					columnDateEndCalendar.set(Calendar.SECOND,0);
					break; 
				}
		} 		
	}
	
	public static String[] getDateFilterStringArr(DateIndvCriteria.DateType dateType, int variableRangeVal){
		
		String dateString = null;
		
		// The default is taken with zero ignored, so the phrase covers twice the full default plus
		// the extra value. For example, MONTH with variableRangeVal 3 gives 12 * 2 + 3 = 27,
		// returned as ["last", "27", "months"].
		int defaultVal = getDefaultForecastRange(dateType, 0);
		int dateFilterVal = (defaultVal * 2 )+ variableRangeVal;
		
		// MINUTE and SECOND have no phrase and, like a null type, make the method return null.
		if(dateType != null) {		
				switch (dateType) {
			
				case YEAR:	
					dateString = "last "+ dateFilterVal +" years";
					break;
				
				case QUARTER:
					dateString = "last "+ dateFilterVal +" quarters";
					break;
				
				case MONTH:
					dateString = "last "+ dateFilterVal +" months";
					break;
				
				case WEEK:
					dateString = "last "+ dateFilterVal +" weeks";
					break;
				
				case DAY: 
					dateString = "last "+ dateFilterVal +" days";
					break;
					
				case HOUR:
					dateString = "last "+ dateFilterVal +" hours";
					break; 
				}
		} 
		
		if(dateString != null){
			return dateString.split("\\s+");
		}
		
		return null;
	}

	public static long getSeconds(long value, DateIndvCriteria.DateType dateType) {

		if(dateType != null) {		
				switch (dateType) {
			
				case YEAR:	
					// Uses fixed lengths of 365-day years, 90-day quarters and 30-day months, so 2
					// months is 2 * 30 * 24 * 60 * 60 = 5,184,000 seconds. Because value is a
					// long, the products are computed in long.
					return value * DAYS_IN_YEAR * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
				
				case QUARTER:
					return value * DAYS_IN_QUARTER * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
				
				case MONTH:
					return value * DAYS_IN_MONTH * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
				
				case WEEK:
					return value * DAYS_IN_WEEK * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
					
				case DAY:	
					return value * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
				
				case HOUR: 
					return value * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
					
				case MINUTE:
					return value * SECONDS_IN_MINUTE;
				
				case SECOND: 
					return value;
				}
		} 
		
		// Returned for a null type or any type not listed above.
		return -1;
	}
}
