/*
 * Holds fixed values for interpretation: time spans in milliseconds, entity count limits, default
 * function and criteria names, function weights, a default relative date criterion for each date
 * granularity, and fallback date column names.
 */
package com.zoho.nlp.raz.interpretation;

import com.zoho.nlp.translation.plugin.reports.ReportsPluginConstants;

public class InterpretationEngineConstants {
	/**
	 * Each span builds on the one before. A day is 86,400,000 ms and a month is 30 days
	 * (2,592,000,000 ms). A quarter is 3 months and a year is 4 quarters, i.e. 360 days or
	 * 31,104,000,000 ms.
	 */
	public static final Long MINUTE_IN_MS = 1000L * 60;
	public static final Long HOUR_IN_MS = MINUTE_IN_MS * 60;
	public static final Long DAY_IN_MS = HOUR_IN_MS * 24;
	public static final Long WEEK_IN_MS = DAY_IN_MS * 7;
	public static final Long MONTH_IN_MS = DAY_IN_MS * 30;
	public static final Long QUARTER_IN_MS = MONTH_IN_MS * 3;
	public static final Long YEAR_IN_MS = QUARTER_IN_MS * 4;
	public static final Integer LIMITED_ENTITIES_COUNT = 20;
	public static final Integer ENTITY_THRESHOLD_MATCHES = 50;
	public static final String DIMENSION_FUNCTION_DEFAULT = "actual";
	public static final String MEASURE_FUNCTION_DEFAULT = "sum";
	public static final String DEFAULT_CRITERIA_TYPE = "individualvalues";
	public static final Boolean DEFAULT_CRITERIA_INCLUSION = Boolean.TRUE;
	public static final Double COMBINATION_RANK_THRESHOLD = 75D;
	/**
	 * All seven weights lie between 0 and 1.
	 */
	public static final Double EXACT_EXPLICIT_FUNCTION = 1D, CONVERTED_EXPLICIT_FUNCTION = 0.8D,
			NO_EXPLICIT_FUNCTION = 0.9D, DEFAULT_FORMULA_COLUMN_FUNCTION = 0.9D, DEFAULT_USER_FUNCTION = 1D,
			SCALAR_DEFAULT_FUNCTION = 0.8D, NO_DEFAULT_FUNCTION = 0D;
	/**
	 * Each date granularity pairs a criteria function with a default value; month, for example,
	 * uses month with Last 24 Months, while hour and date both use day.
	 */
	public static final String DEFAULT_IMPLICIT_DATEDIMENSION_CRITERIAFUNCTION = "relative",
			DATEDIMENSIONFUNCTION_HOUR_CRITERIAFUNCTION = "day",
			DATEDIMENSIONFUNCTION_HOUR_CRITERIAVALUE = "Today",
			DATEDIMENSIONFUNCTION_DATE_CRITERIAFUNCTION = "day",
			DATEDIMENSIONFUNCTION_DATE_CRITERIAVALUE = "Last 30 Days",
			DATEDIMENSIONFUNCTION_WEEK_CRITERIAFUNCTION = "week",
			DATEDIMENSIONFUNCTION_WEEK_CRITERIAVALUE = "Last 100 Weeks",
			DATEDIMENSIONFUNCTION_MONTH_CRITERIAFUNCTION = "month",
			DATEDIMENSIONFUNCTION_MONTH_CRITERIAVALUE = "Last 24 Months",
			DATEDIMENSIONFUNCTION_QUARTER_CRITERIAFUNCTION = "quarter",
			DATEDIMENSIONFUNCTION_QUARTER_CRITERIAVALUE = "Last 10 Quarters",
			DATEDIMENSIONFUNCTION_YEAR_CRITERIAFUNCTION = "year",
			DATEDIMENSIONFUNCTION_YEAR_CRITERIAVALUE = "Last 10 Years";
	/**
	 * Refers to the same array object as ReportsPluginConstants, so a change made through either
	 * name shows in both.
	 */
	public static final String[] NUMERICCRITERIAKEY_MEASUREFUNCTIONS = ReportsPluginConstants.ALLOWED_MEASURETAGGED_NUMERICCOLUMNFUNCTIONS;
	public static final String NUMERICCRITERIAKEY_DIMENSIONFUNCTION = "measure",
			TEXTCRITERIAKEY_DIMENSIONFUNCTION = "actual";
	public static final Integer BEST_GRAPHS_LIMITCOUNT = 5;
	/**
	 * Twelve names, running from decade to second and ending with weekday and weekend.
	 */
	public static final String[] BACKUP_DATE_COLUMNS = { "decade",
			"year", "quarter",
			"month", "week",
			"day", "night",
			"hour", "minute",
			"second", "weekday",
			"weekend" };
}
