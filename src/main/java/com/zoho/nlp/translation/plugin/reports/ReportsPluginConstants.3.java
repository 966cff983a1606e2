package com.zoho.nlp.translation.plugin.reports;

import java.util.regex.Pattern;

public class ReportsPluginConstants {

	/** date subfunction constants **/
	public static final String DATEFUNCTION_ACTUAL_DATEANDTIME = "datetime";
	public static final String DATEFUNCTION_SEASONAL_QUARTER = "quarter";
	public static final String DATEFUNCTION_SEASONAL_MONTH = "month";
	public static final String DATEFUNCTION_SEASONAL_WEEK = "week";
	public static final String DATEFUNCTION_SEASONAL_WEEKDAY = "weekday";
	public static final String DATEFUNCTION_SEASONAL_DAY = "day";
	public static final String DATEFUNCTION_SEASONAL_HOUR = "hour";
	public static final String DATEFUNCTION_SEASONAL_MINUTE = "minute";
	/** columnfunction constants **/
	public static final Pattern MAX_PATTERN_1 = Pattern.compile("max");
	public static final Pattern MAX_PATTERN_2 = Pattern.compile("maximum");
	public static final Pattern MAX_PATTERN_3 = Pattern.compile("highest");
	public static final Pattern MAX_PATTERN_4 = Pattern.compile("high");
	public static final Pattern MAX_PATTERN_5 = Pattern.compile("top");
	public static final Pattern MAX_PATTERN_6 = Pattern.compile("best");
	public static final Pattern MIN_PATTERN_1 = Pattern.compile("min");
	public static final Pattern MIN_PATTERN_2 = Pattern.compile("minimum");
	public static final Pattern MIN_PATTERN_3 = Pattern.compile("lowest");
	public static final Pattern MIN_PATTERN_4 = Pattern.compile("least");
	public static final Pattern MIN_PATTERN_5 = Pattern.compile("bottom");
	public static final Pattern MIN_PATTERN_6 = Pattern.compile("worst");
	public static final Pattern SUM_PATTERN_1 = Pattern.compile("sum");
	public static final Pattern SUM_PATTERN_2 = Pattern.compile("tot");
	public static final Pattern SUM_PATTERN_3 = Pattern.compile("total");
	public static final Pattern AVG_PATTERN_1 = Pattern.compile("avg");
	public static final Pattern AVG_PATTERN_2 = Pattern.compile("average");
	public static final Pattern AVG_PATTERN_3 = Pattern.compile("avg.");
	public static final Pattern AVG_PATTERN_4 = Pattern.compile("mean");
	public static final Pattern MEDIAN_PATTERN_1 = Pattern.compile("median");
	public static final Pattern MEDIAN_PATTERN_2 = Pattern.compile("med");
	public static final Pattern MEDIAN_PATTERN_3 = Pattern.compile("med.");
	public static final Pattern MODE_PATTERN_1 = Pattern.compile("mode");
	public static final Pattern MODE_PATTERN_2 = Pattern.compile("stats_mode");
	public static final Pattern MODE_PATTERN_3 = Pattern.compile("stats mode");
	public static final Pattern FREQUENCY_PATTERN_1 = Pattern.compile("frequency");
	public static final Pattern FREQUENCY_PATTERN_2 = Pattern.compile("freq");
	public static final Pattern FREQUENCY_PATTERN_3 = Pattern.compile("freq.");
	public static final Pattern FREQUENCY_PATTERN_4 = Pattern.compile("repetition");
	public static final Pattern FREQUENCY_PATTERN_5 = Pattern.compile("distribution");
	public static final Pattern ABS_PATTERN_1 = Pattern.compile("absolute");
	public static final Pattern ABS_PATTERN_2 = Pattern.compile("abs");
	public static final Pattern ABS_PATTERN_3 = Pattern.compile("abs.");
	public static final Pattern ACOS_PATTERN_1 = Pattern.compile("acos");
	public static final Pattern ACOS_PATTERN_2 = Pattern.compile("arccosine");
	public static final Pattern ACOSH_PATTERN_1 = Pattern.compile("acosh");
	public static final Pattern ACOSH_PATTERN_2 = Pattern.compile("inverse hyperbolic cosine");
	public static final Pattern ACOT_PATTERN_1 = Pattern.compile("acot");
	public static final Pattern ACOT_PATTERN_2 = Pattern.compile("inverse trigonometric cotangent");
	public static final Pattern ASIN_PATTERN_1 = Pattern.compile("asin");
	public static final Pattern ASIN_PATTERN_2 = Pattern.compile("inverse trigonometric sine");
	public static final Pattern ASINH_PATTERN_1 = Pattern.compile("asinh");
	public static final Pattern ASINH_PATTERN_2 = Pattern.compile("inverse hyperbolic sine");
	public static final Pattern ATAN_PATTERN_1 = Pattern.compile("atan");
	public static final Pattern ATAN_PATTERN_2 = Pattern.compile("inverse trigonometric tangent");
	public static final Pattern ATANH_PATTERN_1 = Pattern.compile("atanh");
	public static final Pattern ATANH_PATTERN_2 = Pattern.compile("inverse hyperbolic tangent");
	public static final Pattern PERCENTAGE_PATTERN_1 = Pattern.compile("percentage");
	public static final Pattern PERCENTAGE_PATTERN_2 = Pattern.compile("percent.");
	public static final Pattern PERCENTAGE_PATTERN_3 = Pattern.compile("%");
	public static final Pattern PERCENTAGE_PATTERN_4 = Pattern.compile("percentages");
	public static final Pattern PERCENTAGE_PATTERN_5 = Pattern.compile("percent");
	public static final Pattern COUNT_PATTERN_1 = Pattern.compile("count");
	public static final Pattern COUNT_PATTERN_2 = Pattern.compile("number");
	public static final Pattern COUNT_PATTERN_3 = Pattern.compile("no(\\.)?");
	public static final Pattern COUNT_PATTERN_4 = Pattern.compile("total");
	public static final Pattern COUNT_PATTERN_5 = Pattern.compile("total count");
	public static final Pattern DC_PATTERN_1 = Pattern.compile("distinct count");
	public static final Pattern DC_PATTERN_2 = Pattern.compile("dc");
	public static final Pattern DC_PATTERN_3 = Pattern.compile("distinctcount");
	public static final Pattern DC_PATTERN_4 = Pattern.compile("count distinct");
	public static final Pattern DC_PATTERN_5 = Pattern.compile("countdistinct");
	public static final Pattern DIMENSION_PATTERN_1 = Pattern.compile("dimension");
	public static final Pattern DIMENSION_PATTERN_2 = Pattern.compile("actual");
	public static final Pattern DIMENSION_PATTERN_3 = Pattern.compile("unique");
	public static final Pattern MEASURE_PATTERN_1 = Pattern.compile("measure");
	public static final Pattern RANGE_PATTERN_1 = Pattern.compile("range");
	public static final Pattern ACTUAL_PATTERN_1 = Pattern.compile("actual");
	public static final Pattern ACTUAL_PATTERN_2 = Pattern.compile("distinct");
	public static final Pattern ACTUAL_PATTERN_3 = Pattern.compile("unique");
	public static final Pattern STDDEV_PATTERN_1 = Pattern.compile("standard deviation");
	public static final Pattern STDDEV_PATTERN_2 = Pattern.compile("std deviation");
	public static final Pattern STDDEV_PATTERN_3 = Pattern.compile("std dev");
	public static final Pattern STDDEV_PATTERN_4 = Pattern.compile("std. dev.");
	public static final Pattern STDDEV_PATTERN_5 = Pattern.compile("std . dev .");
	public static final Pattern STDDEV_PATTERN_6 = Pattern.compile("stddev");
	public static final Pattern VARIANCE_PATTERN_1 = Pattern.compile("variance");
	public static final Pattern VARIANCE_PATTERN_2 = Pattern.compile("var");
	public static final Pattern GEO_CONTINENT_PATTERN_1 = Pattern.compile("continent");
	public static final Pattern GEO_COUNTRY_PATTERN_1 = Pattern.compile("country");
	public static final Pattern GEO_STATE_PATTERN_1 = Pattern.compile("country");
	public static final Pattern GEO_PROVINCE_PATTERN_1 = Pattern.compile("country");
	public static final Pattern GEO_COUNTY_PATTERN_1 = Pattern.compile("country");
	public static final Pattern GEO_CITY_PATTERN_1 = Pattern.compile("country");
	public static final Pattern GEO_ZIPCODE_PATTERN_1 = Pattern.compile("country");
	public static final Pattern GEO_PATTERN_1 = Pattern.compile("geo");

	public static final Pattern[] MAX_PATTERNS = { MAX_PATTERN_1, MAX_PATTERN_2, MAX_PATTERN_3, MAX_PATTERN_4,
			MAX_PATTERN_5, MAX_PATTERN_6 };
	public static final Pattern[] MIN_PATTERNS = { MIN_PATTERN_1, MIN_PATTERN_2, MIN_PATTERN_3, MIN_PATTERN_4,
			MIN_PATTERN_5, MIN_PATTERN_6 };
	public static final Pattern[] TOTAL_PATTERNS = { SUM_PATTERN_2, SUM_PATTERN_3 };
	public static final Pattern[] SUM_PATTERNS = { SUM_PATTERN_1, SUM_PATTERN_2, SUM_PATTERN_3 };
	public static final Pattern[] AVG_PATTERNS = { AVG_PATTERN_1, AVG_PATTERN_2, AVG_PATTERN_3, AVG_PATTERN_4 };
	public static final Pattern[] MEDIAN_PATTERNS = { MEDIAN_PATTERN_1, MEDIAN_PATTERN_2, MEDIAN_PATTERN_3 };
	public static final Pattern[] MODE_PATTERNS = { MODE_PATTERN_1, MODE_PATTERN_2, MODE_PATTERN_3 };
	public static final Pattern[] FREQUENCY_PATTERNS = { FREQUENCY_PATTERN_1, FREQUENCY_PATTERN_2,
			FREQUENCY_PATTERN_3, FREQUENCY_PATTERN_4, FREQUENCY_PATTERN_5 };
	public static final Pattern[] ABS_PATTERNS = { ABS_PATTERN_1, ABS_PATTERN_2, ABS_PATTERN_3 };
	public static final Pattern[] ACOS_PATTERNS = { ACOS_PATTERN_1, ACOS_PATTERN_2 };
	public static final Pattern[] ACOSH_PATTERNS = { ACOSH_PATTERN_1, ACOSH_PATTERN_2 };
	public static final Pattern[] ACOT_PATTERNS = { ACOT_PATTERN_1, ACOT_PATTERN_2 };
	public static final Pattern[] ASIN_PATTERNS = { ASIN_PATTERN_1, ASIN_PATTERN_2 };
	public static final Pattern[] ASINH_PATTERNS = { ASINH_PATTERN_1, ASINH_PATTERN_2 };
	public static final Pattern[] ATAN_PATTERNS = { ATAN_PATTERN_1, ATAN_PATTERN_2 };
	public static final Pattern[] ATANH_PATTERNS = { ATANH_PATTERN_1, ATANH_PATTERN_2 };
	public static final Pattern[] PERCENTAGE_PATTERNS = { PERCENTAGE_PATTERN_1, PERCENTAGE_PATTERN_2,
			PERCENTAGE_PATTERN_3, PERCENTAGE_PATTERN_4, PERCENTAGE_PATTERN_5 };
	public static final Pattern[] STD_DEV_PATTERNS = { STDDEV_PATTERN_1, STDDEV_PATTERN_2, STDDEV_PATTERN_3,
			STDDEV_PATTERN_4, STDDEV_PATTERN_5, STDDEV_PATTERN_6 };
	public static final Pattern[] VARIANCE_PATTERNS = { VARIANCE_PATTERN_1, VARIANCE_PATTERN_2 };
	public static final Pattern[] COUNT_PATTERNS = { COUNT_PATTERN_1, COUNT_PATTERN_2, COUNT_PATTERN_3,
			COUNT_PATTERN_4, COUNT_PATTERN_5 };
	public static final Pattern[] DC_PATTERNS = { DC_PATTERN_1, DC_PATTERN_2, DC_PATTERN_3, DC_PATTERN_4,
			DC_PATTERN_5 };
	public static final Pattern[] DIMENSION_PATTERNS = { DIMENSION_PATTERN_1, DIMENSION_PATTERN_2,
			DIMENSION_PATTERN_3 };
	public static final Pattern[] MEASURE_PATTERNS = { MEASURE_PATTERN_1 };
	public static final Pattern[] RANGE_PATTERNS = { RANGE_PATTERN_1 };
	public static final Pattern[] ACTUAL_PATTERNS = { ACTUAL_PATTERN_1, ACTUAL_PATTERN_2, ACTUAL_PATTERN_3 };
	public static final Pattern[] GEO_CONTINENT_PATTERNS = { GEO_CONTINENT_PATTERN_1 };
	public static final Pattern[] GEO_COUNTRY_PATTERNS = { GEO_COUNTRY_PATTERN_1 };
	public static final Pattern[] GEO_STATE_PROVINCE_PATTERNS = { GEO_STATE_PATTERN_1, GEO_PROVINCE_PATTERN_1 };
	public static final Pattern[] GEO_COUNTY_PATTERNS = { GEO_COUNTY_PATTERN_1 };
	public static final Pattern[] GEO_CITY_PATTERNS = { GEO_CITY_PATTERN_1 };
	public static final Pattern[] GEO_ZIPCODE_PATTERNS = { GEO_ZIPCODE_PATTERN_1 };
	public static final Pattern[] GEO_PATTERNS = { GEO_PATTERN_1 };

	public static final String MEASUREFUNCTION_TYPE1 = "measureFunctionType1";
	public static final String MEASUREFUNCTION_TYPE2 = "measureFunctionType2";

	public static final String COLUMNFUCTION_DIMENSION = "dimension";
	public static final String COLUMNFUCTION_MEASURE = "measure";
	public static final String COLUMNFUCTION_RANGE = "range";
	public static final String COLUMNFUCTION_ACTUAL = "actual";

	public static final String COLUMNFUNCTION_MAX = "max";
	public static final String COLUMNFUNCTION_MIN = "min";
	public static final String COLUMNFUNCTION_SUM = "sum";
	public static final String COLUMNFUNCTION_AVG = "average";
	public static final String COLUMNFUNCTION_COUNT = "count";
	public static final String COLUMNFUNCTION_DC = "dc";
	public static final String COLUMNFUNCTION_ACTUAL = "actual";
	public static final String COLUMNFUNCTION_STDDEV = "stddev";
	public static final String COLUMNFUNCTION_VARIANCE = "variance";
	public static final String COLUMNFUNCTION_MEASURE = "measure";
	public static final String COLUMNFUNCTION_DIMENSION = "dimension";
	public static final String COLUMNFUNCTION_RANGE = "range";
	public static final String COLUMNFUNCTION_MEDIAN = "median";
	public static final String COLUMNFUNCTION_MODE = "mode";
	public static final String COLUMNFUNCTION_FREQUENCY = "frequency";
	public static final String COLUMNFUNCTION_ABSOLUTE = "absolute";
	public static final String COLUMNFUNCTION_ACOS = "acos";
	public static final String COLUMNFUNCTION_ACOSH = "acosh";
	public static final String COLUMNFUNCTION_ACOT = "acot";
	public static final String COLUMNFUNCTION_ASIN = "asin";
	public static final String COLUMNFUNCTION_ASINH = "asinh";
	public static final String COLUMNFUNCTION_ATAN = "atan";
	public static final String COLUMNFUNCTION_ATANH = "atanh";

	public static final String COLUMNFUNCTION_TOTAL = "total";
	public static final String COLUMNFUNCTION_MAXIMUM = "maximum";
	public static final String COLUMNFUNCTION_MINIMUM = "minimum";
	public static final String COLUMNFUNCTION_AVERAGE = "average";
	public static final String COLUMNFUNCTION_STANDARDDEVIATION = "standard deviation";
	public static final String COLUMNFUNCTION_DISTINCTCOUNT = "distinct count";

	public static final String COLUMNFUNCTION_GEO_CONTINENT = "continent";
	public static final String COLUMNFUNCTION_GEO_COUNTRY = "country";
	public static final String COLUMNFUNCTION_GEO_STATE_PROVINCE = "state_province";
	public static final String COLUMNFUNCTION_GEO_COUNTY = "county";
	public static final String COLUMNFUNCTION_GEO_CITY = "city";
	public static final String COLUMNFUNCTION_GEO_ZIPCODE = "zipcode";
	public static final String COLUMNFUNCTION_GEO = "geo";

	public static final String IMPLICIT_DATE_TOMORROW = "tomorrow";
	public static final String IMPLICIT_DATE_NEXTDAY = "Next day";

	public static final String[] ALLOWED_DIMENSIONTAGGED_NUMERICCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM,
			COLUMNFUNCTION_MAX, COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV,
			COLUMNFUNCTION_VARIANCE, COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUCTION_DIMENSION,
			COLUMNFUCTION_MEASURE, COLUMNFUCTION_RANGE, COLUMNFUNCTION_MEDIAN, COLUMNFUNCTION_MODE,
			COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS, COLUMNFUNCTION_ACOSH,
			COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN,
			COLUMNFUNCTION_ATANH };
	public static final String[] ALLOWED_DIMENSIONTAGGED_PERCENTOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM,
			COLUMNFUNCTION_MAX, COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV,
			COLUMNFUNCTION_VARIANCE, COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUCTION_DIMENSION,
			COLUMNFUCTION_MEASURE, COLUMNFUCTION_RANGE, COLUMNFUNCTION_MEDIAN, COLUMNFUNCTION_MODE,
			COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS, COLUMNFUNCTION_ACOSH,
			COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN,
			COLUMNFUNCTION_ATANH };
	public static final String[] ALLOWED_FORMULACOLUMNFUNCTIONS = {};
	public static final String[] ALLOWED_DIMENSIONTAGGED_TEXTCOLUMNFUNCTIONS = { COLUMNFUNCTION_COUNT,
			COLUMNFUNCTION_DC, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_GEO, COLUMNFUNCTION_GEO_CONTINENT,
			COLUMNFUNCTION_GEO_COUNTRY, COLUMNFUNCTION_GEO_STATE_PROVINCE, COLUMNFUNCTION_GEO_COUNTY,
			COLUMNFUNCTION_GEO_CITY, COLUMNFUNCTION_GEO_ZIPCODE, COLUMNFUNCTION_FREQUENCY };
	public static final String[] ALLOWED_MEASURETAGGED_NUMERICCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM, COLUMNFUNCTION_MAX,
			COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV, COLUMNFUNCTION_VARIANCE,
			COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUCTION_DIMENSION, COLUMNFUCTION_MEASURE,
			COLUMNFUCTION_RANGE, COLUMNFUNCTION_MEDIAN, COLUMNFUNCTION_MODE, COLUMNFUNCTION_FREQUENCY,
			COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS, COLUMNFUNCTION_ACOSH, COLUMNFUNCTION_ACOT,
			COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN, COLUMNFUNCTION_ATANH };
	public static final String[] ALLOWED_MEASURETAGGED_PERCENTCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM,
			COLUMNFUNCTION_MAX, COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV,
			COLUMNFUNCTION_VARIANCE, COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUCTION_DIMENSION,
			COLUMNFUCTION_MEASURE, COLUMNFUCTION_RANGE, COLUMNFUNCTION_MEDIAN, COLUMNFUNCTION_MODE,
			COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS, COLUMNFUNCTION_ACOSH,
			COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN,
			COLUMNFUNCTION_ATANH };
	public static final String[] ALLOWED_MEASURETAGGED_TEXTCOLUMNFUNCTIONS = { COLUMNFUNCTION_COUNT,
			COLUMNFUNCTION_DC, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_FREQUENCY };
	public static final String[] ALLOWED_CRITERIATAGGED_NUMERICCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM, COLUMNFUNCTION_MAX,
			COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV, COLUMNFUNCTION_VARIANCE,
			COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_MEDIAN,
			COLUMNFUNCTION_MODE, COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS,
			COLUMNFUNCTION_ACOSH, COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH,
			COLUMNFUNCTION_ATAN, COLUMNFUNCTION_ATANH };
	public static final String[] ALLOWED_NUMERICCRITERIATAGGED_TEXTCOLUMNFUNCTIONS = { COLUMNFUNCTION_COUNT,
			COLUMNFUNCTION_DISTINCTCOUNT, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_FREQUENCY };
	public static final String[] ALLOWED_NUMERICCRITERIATAGGED_NUMERICCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM,
			COLUMNFUNCTION_MAX, COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV, COLUMNFUNCTION_VARIANCE,
			COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_MEDIAN,
			COLUMNFUNCTION_MODE, COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS,
			COLUMNFUNCTION_ACOSH, COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN,
			COLUMNFUNCTION_ATANH };

}
