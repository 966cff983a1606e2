package com.zoho.nlp.translation.plugin.reports;

import java.util.regex.Pattern;

// Regex patterns for measure, dimension, date, and sort functions, along with the sort type
// strings and the pattern arrays built from them.
public class ReportsPluginConstants
{
	/********** Pattern Constants for Structure Entities Begin **********/
	public static final Pattern MEASUREFUNCTION_TOTAL_1 = Pattern.compile("total");
	public static final Pattern MEASUREFUNCTION_TOTAL_2 = Pattern.compile("tot");

	public static final Pattern MEASUREFUNCTION_SUM_1 = Pattern.compile("sum");

	public static final Pattern MEASUREFUNCTION_MAXIMUM_1 = Pattern.compile("maximum");
	public static final Pattern MEASUREFUNCTION_MAXIMUM_2 = Pattern.compile("max");

	public static final Pattern MEASUREFUNCTION_MINIMUM_1 = Pattern.compile("minimum");
	public static final Pattern MEASUREFUNCTION_MINIMUM_2 = Pattern.compile("min");

	public static final Pattern MEASUREFUNCTION_AVERAGE_1 = Pattern.compile("average");
	public static final Pattern MEASUREFUNCTION_AVERAGE_2 = Pattern.compile("avg");

	public static final Pattern MEASUREFUNCTION_STANDARDVARIANCE_1 = Pattern.compile("standard variance");
	public static final Pattern MEASUREFUNCTION_STANDARDVARIANCE_2 = Pattern.compile("std variance");

	public static final Pattern MEASUREFUNCTION_COUNT_1 = Pattern.compile("^count$");
	public static final Pattern MEASUREFUNCTION_NUMBER_1 = Pattern.compile("^number$");
	public static final Pattern MEASUREFUNCTION_NUMBER_2 = Pattern.compile("^no$");
	public static final Pattern MEASUREFUNCTION_NUMBER_3 = Pattern.compile("^no.$");
	public static final Pattern MEASUREFUNCTION_COUNT_2 = Pattern.compile("^ct$");

	public static final Pattern MEASUREFUNCTION_DISTINCTCOUNT_1 = Pattern.compile("^distinct count$");
	public static final Pattern MEASUREFUNCTION_DISTINCTCOUNT_2 = Pattern.compile("^dt count$");

	public static final Pattern MEASUREFUNCTION_MEDIAN_1 = Pattern.compile("^median$");

	public static final Pattern MEASUREFUNCTION_MODE_1 = Pattern.compile("^mode$");
	public static final Pattern MEASUREFUNCTION_MODE_2 = Pattern.compile("^stats_mode$");
	public static final Pattern MEASUREFUNCTION_MODE_3 = Pattern.compile("^stats mode$");

	public static final Pattern DIMENSIONFUNCTION_ACUTAL_1 = Pattern.compile("^actual$");

	public static final Pattern DIMENSIONFUNCTION_RANGE_1 = Pattern.compile("^range$");

	public static final Pattern DIMENSIONFUNCTION_DIMENSION_1 = Pattern.compile("^dimension$");

	public static final Pattern DIMENSIONFUNCTION_MEASURE_1 = Pattern.compile("^measure$");

	public static final Pattern DIMENSIONFUNCTION_QUARTER_1 = Pattern.compile("^quarter$");
	public static final Pattern DIMENSIONFUNCTION_QUARTER_2 = Pattern.compile("^quat$");

	public static final Pattern DIMENSIONFUNCTION_MONTH_1 = Pattern.compile("^month$");

	public static final Pattern DIMENSIONFUNCTION_WEEK_1 = Pattern.compile("^week$");

	public static final Pattern DIMENSIONFUNCTION_WEEKDAY_1 = Pattern.compile("^weekday$");
	public static final Pattern DIMENSIONFUNCTION_WEEKDAY_2 = Pattern.compile("^weekname$");

	public static final Pattern DIMENSIONFUNCTION_DAY_1 = Pattern.compile("^day$");

	public static final Pattern DIMENSIONFUNCTION_HOUR_1 = Pattern.compile("^hour$");

	public static final Pattern DATEFUNCTION_HOURLY = Pattern.compile("^hourly$");

	public static final Pattern DATEFUNCTION_DAILY = Pattern.compile("^daily$");

	public static final Pattern DATEFUNCTION_WEEKLY = Pattern.compile("^weekly$");

	public static final Pattern DATEFUNCTION_MONTHLY = Pattern.compile("^monthly$");

	public static final Pattern DATEFUNCTION_QUARTERLY = Pattern.compile("^quarterly$");

	public static final Pattern DATEFUNCTION_YEARLY = Pattern.compile("^yearly$");

	public static final Pattern DATEFUNCTION_HOUR_1 = Pattern.compile("^hour$");
	public static final Pattern DATEFUNCTION_HOUR_2 = Pattern.compile("^hourly$");
	public static final Pattern DATEFUNCTION_HOUR_3 = Pattern.compile("^hour of day$");
	public static final Pattern DATEFUNCTION_HOUR_4 = Pattern.compile("^hour of the day$");
	
	public static final Pattern DATEFUNCTION_DATE_1 = Pattern.compile("^date");

	public static final Pattern DATEFUNCTION_DATEANDTIME_1 = Pattern.compile("^date and time$");
	public static final Pattern DATEFUNCTION_DATEANDTIME_2 = Pattern.compile("^date & time$");
	public static final Pattern DATEFUNCTION_DATEANDTIME_3 = Pattern.compile("^date time$");

	public static final Pattern DATEFUNCTION_DAY_1 = Pattern.compile("^day$");
	
	public static final Pattern DATEFUNCTION_DAY_2 = Pattern.compile("^day$");

	public static final Pattern DATEFUNCTION_WEEK = Pattern.compile("^week$");

	public static final Pattern DATEFUNCTION_WEEKANDYEAR_1 = Pattern.compile("^week and year$");
	public static final Pattern DATEFUNCTION_WEEKANDYEAR_2 = Pattern.compile("^week & year$");
	public static final Pattern DATEFUNCTION_WEEKANDYEAR_3 = Pattern.compile("^week year$");

	public static final Pattern DATEFUNCTION_MONTH = Pattern.compile("^month$");

	public static final Pattern DATEFUNCTION_MONTHANDYEAR_1 = Pattern.compile("^month and year$");
	public static final Pattern DATEFUNCTION_MONTHANDYEAR_2 = Pattern.compile("^month & year$");
	public static final Pattern DATEFUNCTION_MONTHANDYEAR_3 = Pattern.compile("^month year$");

	public static final Pattern DATEFUNCTION_QUARTER = Pattern.compile("^quarter");

	public static final Pattern DATEFUNCTION_QUARTERANDYEAR_1 = Pattern.compile("^quarter and year$");
	public static final Pattern DATEFUNCTION_QUARTERANDYEAR_2 = Pattern.compile("^quarter & year$");
	public static final Pattern DATEFUNCTION_QUARTERANDYEAR_3 = Pattern.compile("^quarter year$");

	public static final Pattern DATEFUNCTION_YEAR = Pattern.compile("^year$");
	/********** Pattern Constants for Structure Entities End **********/

	/********** Collections of Pattern for checking condition with contents **********/
	public static final Pattern[] MEASURE_FUNCTION_PATTERNS = {MEASUREFUNCTION_TOTAL_1, MEASUREFUNCTION_TOTAL_2, MEASUREFUNCTION_SUM_1, MEASUREFUNCTION_MAXIMUM_1, MEASUREFUNCTION_MAXIMUM_2, MEASUREFUNCTION_MINIMUM_1, MEASUREFUNCTION_MINIMUM_2, MEASUREFUNCTION_AVERAGE_1, MEASUREFUNCTION_AVERAGE_2, MEASUREFUNCTION_STANDARDVARIANCE_1, MEASUREFUNCTION_STANDARDVARIANCE_2, MEASUREFUNCTION_COUNT_1, MEASUREFUNCTION_COUNT_2, MEASUREFUNCTION_NUMBER_1, MEASUREFUNCTION_NUMBER_2, MEASUREFUNCTION_NUMBER_3, MEASUREFUNCTION_DISTINCTCOUNT_1, MEASUREFUNCTION_DISTINCTCOUNT_2, MEASUREFUNCTION_MEDIAN_1, MEASUREFUNCTION_MODE_1, MEASUREFUNCTION_MODE_2, MEASUREFUNCTION_MODE_3};
	public static final Pattern[] DIMENSION_FUNCTION_PATTERNS = {DIMENSIONFUNCTION_ACUTAL_1, DIMENSIONFUNCTION_RANGE_1, DIMENSIONFUNCTION_DIMENSION_1, DIMENSIONFUNCTION_MEASURE_1};
	public static final Pattern[] DATE_FUNCTION_PATTERNS = {DATEFUNCTION_HOURLY, DATEFUNCTION_DAILY, DATEFUNCTION_WEEKLY, DATEFUNCTION_MONTHLY, DATEFUNCTION_QUARTERLY, DATEFUNCTION_YEARLY};
	public static final Pattern[] DATE_FUNCTION_TYPE2_PATTERNS = {DATEFUNCTION_HOUR_1, DATEFUNCTION_HOUR_2, DATEFUNCTION_HOUR_3, DATEFUNCTION_HOUR_4, DATEFUNCTION_DATE_1, DATEFUNCTION_DATEANDTIME_1, DATEFUNCTION_DATEANDTIME_2, DATEFUNCTION_DATEANDTIME_3, DATEFUNCTION_DAY_1, DATEFUNCTION_DAY_2, DATEFUNCTION_WEEK, DATEFUNCTION_WEEKANDYEAR_1, DATEFUNCTION_WEEKANDYEAR_2, DATEFUNCTION_WEEKANDYEAR_3, DATEFUNCTION_MONTH, DATEFUNCTION_MONTHANDYEAR_1, DATEFUNCTION_MONTHANDYEAR_2, DATEFUNCTION_MONTHANDYEAR_3, DATEFUNCTION_QUARTER, DATEFUNCTION_QUARTERANDYEAR_1, DATEFUNCTION_QUARTERANDYEAR_2, DATEFUNCTION_QUARTERANDYEAR_3, DATEFUNCTION_YEAR};

	public static final Pattern[] TEXT_COLUMN_MEASURE_FUNCTIONS = {MEASUREFUNCTION_COUNT_1, MEASUREFUNCTION_NUMBER_1,  MEASUREFUNCTION_NUMBER_2, MEASUREFUNCTION_NUMBER_3, MEASUREFUNCTION_COUNT_2, MEASUREFUNCTION_DISTINCTCOUNT_1, MEASUREFUNCTION_DISTINCTCOUNT_2};

	public static final Pattern[] NUMERIC_COLUMN_MEASURE_FUNCTIONS = {MEASUREFUNCTION_TOTAL_1, MEASUREFUNCTION_TOTAL_2, MEASUREFUNCTION_SUM_1, MEASUREFUNCTION_MAXIMUM_1, MEASUREFUNCTION_MAXIMUM_2, MEASUREFUNCTION_MINIMUM_1, MEASUREFUNCTION_MINIMUM_2, MEASUREFUNCTION_AVERAGE_1, MEASUREFUNCTION_AVERAGE_2, MEASUREFUNCTION_STANDARDVARIANCE_1, MEASUREFUNCTION_STANDARDVARIANCE_2, MEASUREFUNCTION_MEDIAN_1, MEASUREFUNCTION_MODE_1, MEASUREFUNCTION_MODE_2, MEASUREFUNCTION_MODE_3};

	public static final Pattern[] TOTAL_FUNCTION_PATTERNS = {MEASUREFUNCTION_TOTAL_1, MEASUREFUNCTION_TOTAL_2};

	public static final Pattern[] MEASUREFUNCTION_TYPE1_PATTERNS = {MEASUREFUNCTION_TOTAL_1, MEASUREFUNCTION_TOTAL_2, MEASUREFUNCTION_MAXIMUM_1, MEASUREFUNCTION_MAXIMUM_2, MEASUREFUNCTION_MINIMUM_1, MEASUREFUNCTION_MINIMUM_2, MEASUREFUNCTION_AVERAGE_1, MEASUREFUNCTION_AVERAGE_2};
	/********** Collections of Pattern for checking condition with contents **********/

	/********** Pattern Constants for Sort Entities Begin **********/

	public static final String SORTTYPE_ASCENDING = "ascending";
	public static final String SORTTYPE_DESCENDING = "descending";
	
	public static final String SUB_SORTTYPE1 = "subSortType1";
	public static final String SUB_SORTTYPE2 = "subSortType2";
	public static final String SUB_SORTTYPE3 = "subSortType3";

	public static final Pattern ASCENDINGSORT_PATTERN_1 = Pattern.compile("^ascending.*");
	public static final Pattern ASCENDINGSORT_PATTERN_2 = Pattern.compile("^asc.*");
	public static final Pattern ASCENDINGSORT_PATTERN_3 = Pattern.compile("^increasing.*");
	public static final Pattern ASCENDINGSORT_PATTERN_4 = Pattern.compile("^inc.*");
	public static final Pattern ASCENDINGSORT_PATTERN_5 = Pattern.compile("^alphabetical order \\(a-z\\)$");
	public static final Pattern ASCENDINGSORT_PATTERN_6 = Pattern.compile("^\\(a-z\\)$");
	public static final Pattern ASCENDINGSORT_PATTERN_7 = Pattern.compile("^alphabetical order\\(a-z\\)$");
	public static final Pattern ASCENDINGSORT_PATTERN_8 = Pattern.compile("^new last$");
	public static final Pattern ASCENDINGSORT_PATTERN_9 = Pattern.compile("^old first$");

	public static final Pattern DESCENDINGSORT_PATTERN_1 = Pattern.compile("^descending.*");
	public static final Pattern DESCENDINGSORT_PATTERN_2 = Pattern.compile("^dsc.*");
	public static final Pattern DESCENDINGSORT_PATTERN_3 = Pattern.compile("^decreasing.*");
	public static final Pattern DESCENDINGSORT_PATTERN_4 = Pattern.compile("^alphabetical order \\(z-a\\)$");
	public static final Pattern DESCENDINGSORT_PATTERN_5 = Pattern.compile("^reverse alphabetical order$");
	public static final Pattern DESCENDINGSORT_PATTERN_6 = Pattern.compile("^\\(z-a\\)$");
	public static final Pattern DESCENDINGSORT_PATTERN_7 = Pattern.compile("^alphabetical order\\(z-a\\)$");
	public static final Pattern DESCENDINGSORT_PATTERN_8 = Pattern.compile("^new first$");
	public static final Pattern DESCENDINGSORT_PATTERN_9 = Pattern.compile("^old last$");
	
	public static final Pattern SUB_SORTTYPE1_PATTERN_1 = ASCENDINGSORT_PATTERN_1;
	public static final Pattern SUB_SORTTYPE1_PATTERN_2 = ASCENDINGSORT_PATTERN_2;
	public static final Pattern SUB_SORTTYPE1_PATTERN_3 = DESCENDINGSORT_PATTERN_1;
	public static final Pattern SUB_SORTTYPE1_PATTERN_4 = DESCENDINGSORT_PATTERN_2;
	
	public static final Pattern SUB_SORTTYPE2_PATTERN_1 = ASCENDINGSORT_PATTERN_3;
	public static final Pattern SUB_SORTTYPE2_PATTERN_2 = ASCENDINGSORT_PATTERN_4;
	public static final Pattern SUB_SORTTYPE2_PATTERN_3 = DESCENDINGSORT_PATTERN_3;

	public static final Pattern SUB_SORTTYPE3_PATTERN_1 = ASCENDINGSORT_PATTERN_5;
	public static final Pattern SUB_SORTTYPE3_PATTERN_2 = ASCENDINGSORT_PATTERN_6;
	public static final Pattern SUB_SORTTYPE3_PATTERN_3 = ASCENDINGSORT_PATTERN_7;
	public static final Pattern SUB_SORTTYPE3_PATTERN_4 = DESCENDINGSORT_PATTERN_4;
	public static final Pattern SUB_SORTTYPE3_PATTERN_5 = DESCENDINGSORT_PATTERN_5;
	public static final Pattern SUB_SORTTYPE3_PATTERN_6 = DESCENDINGSORT_PATTERN_6;
	public static final Pattern SUB_SORTTYPE3_PATTERN_7 = DESCENDINGSORT_PATTERN_7;
	/********** Pattern Constants for Sort Entities End **********/

	/********** Collections of Pattern for checking condition with catagories **********/
	public static final Pattern[] ASCENDINGSORT_PATTERNS = {ASCENDINGSORT_PATTERN_1, ASCENDINGSORT_PATTERN_2, ASCENDINGSORT_PATTERN_3, ASCENDINGSORT_PATTERN_4, ASCENDINGSORT_PATTERN_5, ASCENDINGSORT_PATTERN_6, ASCENDINGSORT_PATTERN_7, ASCENDINGSORT_PATTERN_8, ASCENDINGSORT_PATTERN_9};
	public static final Pattern[] DESCENDINGSORT_PATTERNS = {DESCENDINGSORT_PATTERN_1, DESCENDINGSORT_PATTERN_2, DESCENDINGSORT_PATTERN_3, DESCENDINGSORT_PATTERN_4, DESCENDINGSORT_PATTERN_5, DESCENDINGSORT_PATTERN_6, DESCENDINGSORT_PATTERN_7, DESCENDINGSORT_PATTERN_8, DESCENDINGSORT_PATTERN_9};
	/********** Collections of Pattern for checking condition with catagories **********/

	/********** Collections of Pattern with respect to subsort begin **********/
	public static final Pattern[] SUB_SORTTYPE1_PATTERNS = {SUB_SORTTYPE1_PATTERN_1, SUB_SORTTYPE1_PATTERN_2, SUB_SORTTYPE1_PATTERN_3, SUB_SORTTYPE1_PATTERN_4};
	public static final Pattern[] SUB_SORTTYPE2_PATTERNS = {SUB_SORTTYPE2_PATTERN_1, SUB_SORTTYPE2_PATTERN_2, SUB_SORTTYPE2_PATTERN_3};
	public static final Pattern[] SUB_SORTTYPE3_PATTERNS = {SUB_SORTTYPE3_PATTERN_1, SUB_SORTTYPE3_PATTERN_2, SUB_SORTTYPE3_PATTERN_3, SUB_SORTTYPE3_PATTERN_4, SUB_SORTTYPE3_PATTERN_5, SUB_SORTTYPE3_PATTERN_6, SUB_SORTTYPE3_PATTERN_7};
	/********** Collections of Pattern with respect to subsort end **********/
}
