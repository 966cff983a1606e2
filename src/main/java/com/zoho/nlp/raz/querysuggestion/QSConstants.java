package com.zoho.nlp.raz.querysuggestion;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.autosuggestion.ASEngineConstants;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;

import java.util.Arrays;
import java.util.List;

public class QSConstants {

	/**
	 * These keys are part of the JSON format and must match what readers of the suggestion JSON
	 * expect.
	 */
	public static final String QUERYSUGGESTION_LIST_JSON_KEY = "qsug";
	public static final String JSON_QUERYSUGGESTION = "querysuggestion";
	public static final String QUERYSUGGESTION_QUERY = "query";
	public static final String QUERYSUGGESTION_QUERY_JSON = "queryjson";

	/**
	 * The arrays below are shared with the autosuggestion constants, so any change there also
	 * changes query suggestion.
	 */
	public static final String[] BEST_TOPBOTTOM_CRITERIA = ASEngineConstants.INITIAL_TOPBOTTOM_CRITERIA;
	
	// Aggregate functions which can be applied on dimension values
	public static final String[] BEST_DIMENSION_AGGREGATE_FUNCTIONS = ASEngineConstants.POSSIBLE_DIMENSION_AGGREGATE_FUNCTIONS;
	public static final String[] BEST_MEASURE_COLUMN_DIMENSION_FUNCTIONS = ASEngineConstants.POSSIBLE_DIMENSION_FUNCTIONS;
	public static final String[] BEST_POSSIBLE_INITIAL_DATE_FUNCTIONS = ASEngineConstants.BEST_DATE_FUNCTIONS;

	/**
	 * Both thresholds are boxed Integer, so compare them with equals or unbox them; == on Integer
	 * compares references.
	 */
	public static final Integer RECENTQUERY_MAX_THRESHOLD = 4;
	public static final Integer QUERYSUGGESTION_INITIALCOLUMNS_MINIMUM_THRESHOLD = 10;

	public static final String[] BEST_POSSIBLE_DATE_FUNCTION_TYPE2 = ASEngineConstants.BEST_DATETYPE2_FUNCTIONS;

	// Measure columns with these aggregate functions won't be considered in query suggestion
	public static final String[] RESTRICTED_MEASURE_FUNCTIONS = ASEngineConstants.RESTRICTED_MEASURE_FUNCTIONS;
	
	// These aggregate functions will be used as measure functions
	public static final String MEASURE_FUNCTION_TOTAL = "total";
	public static final String MEASURE_FUNCTION_SUM = "sum";
	public static final String MEASURE_FUNCTION_MAXIMUM_TYPE1 = "maximum";
	public static final String MEASURE_FUNCTION_MINIMUM_TYPE1 = "minimum";
	public static final String MEASURE_FUNCTION_AVERAGE_TYPE1 = "average";
	public static final String MEASURE_FUNCTION_STANDARDDEVIATION = "standard deviation";
	public static final String MEASURE_FUNCTION_VARIANCE = "variance";
	public static final String MEASURE_FUNCTION_COUNT = "count";
	public static final String MEASURE_FUNCTION_DISTINCTCOUNT = "distinct count";
	
	// These dimension functions will be used as dimension functions
	public static final String DIMENSION_FUNCTION_RANGE = "range";
	public static final String DIMENSION_FUNCTION_DIMENSION = "dimension";
	public static final String DIMENSION_FUNCTION_MEASURE = "measure";
	public static final String DIMENSION_FUNCTION_ACTUAL = "actual";
	
	// These date functions can be type1 only
	public static final String DATE_FUNCTION_WEEKLY = "weekly";
	public static final String DATE_FUNCTION_HOURLY = "hourly";
	public static final String DATE_FUNCTION_DAILY = "daily";
	public static final String DATE_FUNCTION_MONTHLY = "monthly";
	public static final String DATE_FUNCTION_QUARTERLY = "quarterly";
	public static final String DATE_FUNCTION_YEARLY = "yearly";
	
	// These date functions can be type2 only
	public static final String DATE_TYPE2_FUNCTION_WEEK = "week";
	public static final String DATE_TYPE2_FUNCTION_SEASONALWEEK = "seasonal week";
	public static final String DATE_TYPE2_FUNCTION_HOUR = "hour";
	public static final String DATE_TYPE2_FUNCTION_DAY = "day";
	public static final String DATE_TYPE2_FUNCTION_DATEANDTIME = "date and time";
	public static final String DATE_TYPE2_FUNCTION_DATE = "date";
	public static final String DATE_TYPE2_FUNCTION_WEEKDAY = "weekday";
	public static final String DATE_TYPE2_FUNCTION_MONTH = "month";
	public static final String DATE_TYPE2_FUNCTION_SEASONALMONTH = "seasonal month";
	public static final String DATE_TYPE2_FUNCTION_SEASONALDAY = "seasonal day";
	public static final String DATE_TYPE2_FUNCTION_QUARTER = "quarter";
	public static final String DATE_TYPE2_FUNCTION_SEASONALQUARTER= "seasonal quarter";
	public static final String DATE_TYPE2_FUNCTION_YEAR = "year";
	
	// These aggregate functions will be used as measure functions with precedence
	public static final String[] BEST_MEASURE_FUNCTIONS = new String[] {MEASURE_FUNCTION_TOTAL, 
																		MEASURE_FUNCTION_MAXIMUM_TYPE1, 
																		MEASURE_FUNCTION_MINIMUM_TYPE1, 
																		MEASURE_FUNCTION_AVERAGE_TYPE1};

	// These templates can be replaced with independent QueryTokens
	public static final String[] WHITELISTED_REPLACEABLE_INDEPENDENT_TEMPLATES = {	"measure", 
																					"dimension", 
																					"numericcriteriakey", 
																					"stringcriteriakey", 
																					"datecriteriakey"};
	/**
	 * Arrays.asList gives a fixed-size view backed by the array, so add or remove throws, and a
	 * write to the array shows up in the list.
	 */
	public static final List<String> WHITELISTED_REPLACEABLE_INDEPENDENT_TEMPLATES_LIST = Arrays.asList(WHITELISTED_REPLACEABLE_INDEPENDENT_TEMPLATES);

	// These templates can be replaced with dependent QueryTokens
	public static final String[] WHITELISTED_REPLACEABLE_DEPENDENT_TEMPLATES = {	"windowfunction",
																					"function",
																					"measurefunction",
																					"dimensionfunction",
																					"numericcriteria",
																					"criteria",
																					"datecriteria",
																					"datefunction",
																					"topbottom",
																					"datefunctiontype2"};
	public static final List<String> WHITELISTED_REPLACEABLE_DEPENDENT_TEMPLATES_LIST = Arrays.asList(WHITELISTED_REPLACEABLE_DEPENDENT_TEMPLATES);

	// Keywords used as window functions in queries
	public static final String WINDOWFUNCTION_NORMAL = "normal";
	public static final String WINDOWFUNCTION_RUNNING_TOTAL = "running total";
	public static final String WINDOWFUNCTION_PERCENTAGE_OF_TOTAL = "total percentage";
	public static final String WINDOWFUNCTION_DIFFERENCE = "difference";
	public static final String WINDOWFUNCTION_PERCENTAGE_OF_DIFFERENCE = "difference percentage";
	public static final String WINDOWFUNCTION_PERCENTAGE_OF_PREVIOUS_VALUE = "previous value percentage";
	/**
	 * The normal window function is left out of WINDOWFUNCTIONS.
	 */
	public static final String WINDOWFUNCTION_100_PERCENT_GROUP = "100% group";
	public static final String WINDOWFUNCTION_MOVING_SUM = "moving total";
	public static final String WINDOWFUNCTION_MOVING_AVG = "moving average";
	public static final String WINDOWFUNCTION_MOVING_MAX = "moving maximum";
	public static final String WINDOWFUNCTION_MOVING_MIN = "moving minimum";
	
	/**
	 * The difference-percentage entry appears twice, so a loop over this array visits it twice;
	 * membership checks through the list are not affected.
	 */
	public static final String[] WINDOWFUNCTIONS = {
		WINDOWFUNCTION_RUNNING_TOTAL,
		WINDOWFUNCTION_PERCENTAGE_OF_TOTAL,
		WINDOWFUNCTION_DIFFERENCE,
		WINDOWFUNCTION_PERCENTAGE_OF_DIFFERENCE,
		WINDOWFUNCTION_PERCENTAGE_OF_DIFFERENCE,
		WINDOWFUNCTION_PERCENTAGE_OF_PREVIOUS_VALUE,
		WINDOWFUNCTION_100_PERCENT_GROUP,
		WINDOWFUNCTION_MOVING_SUM,
		WINDOWFUNCTION_MOVING_AVG,
		WINDOWFUNCTION_MOVING_MAX,
		WINDOWFUNCTION_MOVING_MIN
	};
	public static final List<String> WINDOWFUNCTIONSLIST = Arrays.asList(WINDOWFUNCTIONS);

	// Restricted aggregate functions for using percent of total window function
	public static final String[] PERCENTOFTOTALSUPPORTEDFUNCTIONS = {	MEASURE_FUNCTION_SUM,
																		MEASURE_FUNCTION_MAXIMUM_TYPE1,
																		MEASURE_FUNCTION_MINIMUM_TYPE1,
																		MEASURE_FUNCTION_COUNT 	};
	public static final List<String> PERCENTOFTOTALSUPPORTEDFUNCTIONSLIST = Arrays.asList(PERCENTOFTOTALSUPPORTEDFUNCTIONS);

	// These are the only date columns which can be used as 'year' in query suggestion
	public static final String[] QSTEMPLATE_DATE_YEAR = new String[] {	"month_year",
																		"year"	};
	// These are the only date columns which can be used as 'week' in query suggestion
	public static final String[] QSTEMPLATE_DATE_WEEK = new String[] {	"weekname" 	};
	// These are the only date columns which can be used as 'month' in query suggestion
	public static final String[] QSTEMPLATE_DATE_MONTH = new String[] {	"month_year"	};
	// These are the only date columns which can be used as 'quarter' in query suggestion
	public static final String[] QSTEMPLATE_DATE_QUARTER = new String[] {	"quarter"	};
	// These are the only date columns which can be used as 'day' in query suggestion
	public static final String[] QSTEMPLATE_DATE_DAY = new String[] {	"day_month",
																		"date",
																		"day_month_year"	};
	
	/**
	 * Only these column types are counted as measures.
	 */
	public static final List<ColumnType> MEASURE_TYPES = Arrays.asList(	ColumnType.AUTO,
																		ColumnType.CURRENCY,
																		ColumnType.DECIMAL_NUMBER,
																		ColumnType.NUMBER,
																		ColumnType.PERCENT,
																		ColumnType.POSITIVE_NUMBER);
	
	/**
	 * Columns of these datatypes are kept out of query suggestion.
	 */
	public static final List<Datatype> RESTRICTED_DATATYPES_QUERYSUGGESTION = Arrays.asList(	Datatype.PHONE,
			                                                    								Datatype.BOOLEAN,
			                                                    								Datatype.PINCODE,
			                                                    								Datatype.MULTI_LINE	);

	// Keywords which are not used as measures in query suggestion
	public static final String[] BLACKLISTED_MEASURE_KEYWORDS = {	"Code",
																	"Id",
																	"Key",
																	"Number",
																	"Num",
																	"No",
																	"Year",
																	"Yr",
																	"Day",
																	"Day of Week",
																	"Week",
																	"Wk",
																	"Month",
																	"Quarter"	};
	
}
