/*
 * Lists the function kinds as plain constants with no fields or behaviour. The groups are
 * aggregation and inverse trigonometric functions, special cases, geography levels, date and time
 * parts with their distinct counts, and derived kinds. values() and ordinal() follow the order of
 * declaration.
 */
package com.zoho.nlp.function;

public enum Function {
	
	/*
	 * Define Scalar aggregation functions 
	 */
	SUM, MAXIMUM, MINIMUM, AVERAGE, STANDARD_DEVIATION, VARIANCE, COUNT, DISTINCT_COUNT, MEDIAN, MODE, FREQUENCY, ABSOLUTE,
	ACOS, ACOSH, ACOT, ASIN, ASINH, ATAN, ATANH,
	
	/*
	 * Define special cases
	 */
	MEASURE, DIMENSION, RANGE, ACTUAL, GEO,
	
	/*
	 * Define Geography functions
	 */
	CONTINENT, COUNTRY, STATE_PROVINCE, COUNTY, CITY, ZIP_CODE,
	
	/*
	 * Define DateTime functions
	 */
	YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, WEEKDAY, ABS_QUARTER, ABS_WEEK, ABS_MONTH,
	FULLDATE, DATE_TIME, YEAR_DISTINCT_COUNT, MONTH_DISTINCT_COUNT, QUARTER_DISCTINCT_COUNT, WEEK_DISTINCT_COUNT, HOUR_DISTINCT_COUNT, WEEKDAY_DISTINCT_COUNT,
	QUARTER_YEAR_DISTINCT_COUNT, WEEK_YEAR_DISTINCT_COUNT,  MONTH_YEAR_DISCTINCT_COUNT, DATE_DISTINCT_COUNNT, DATE_TIME_DISTINCT_COUNT,
	
	/*
	 * Define other derived functions
	 */
	SEASONAL, RELATIVE;
	
	private Function() {
		
	}
	
}
