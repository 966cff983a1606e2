/*
 * Holds the string constants used to build narrated query text: HTML colour codes for each kind of
 * entity, connecting words, sort, date, range and window-function phrases, and display names for
 * report and chart types. Several constants share the same value, so a string alone cannot always
 * be traced back to one constant.
 */
package com.zoho.nlp.raz.narration;

public class QueryInterpreterConstants {
	
	
	/**
	 * Hex colour codes, one per kind of narrated entity. Date function, function and window
	 * function share one value, and criteria, date criteria, top/bottom, numeric criteria, range,
	 * greater and lesser share another.
	 */
	public static final String COLOR_DIMENSION= "#a37272";
	public static final String COLOR_DATEFUNCTION= "#34a850";
	public static final String COLOR_MEASURE= "#6688cf";
	public static final String COLOR_FUNCTION= "#34a850";
	public static final String COLOR_WINDOWFUNCTION= "#34a850";
	public static final String COLOR_CRITERIAKEY= "#b6833c";
	public static final String COLOR_CRITERIA= "#65acc1";
	public static final String COLOR_NEGATION= "#df7987";
	public static final String COLOR_DATECRITERIA= "#65acc1";
	public static final String COLOR_TOPBOT= "#65acc1";
	public static final String COLOR_NUMERICCRITERIA= "#65acc1";
	public static final String COLOR_RANGE= "#65acc1";
	public static final String COLOR_GREATER= "#65acc1";
	public static final String COLOR_LESSER= "#65acc1";
	public static final String COLOR_SORT= "#c380ba";
	public static final String COLOR_REPORTSTYPE= "#f29981";
	public static final String COLOR_DEFAULT= "#757575";
	/**
	 * Same value as COLOR_REPORTSTYPE, so trashed entities and report types are coloured alike.
	 */
	public static final String COLOR_THRASHEDENTITY= "#f29981";
	
	/**
	 * Prepositions used between narrated parts; the value is the text that appears in the
	 * sentence.
	 */
	public static final String PREPOSITION_IS = "is";
	public static final String PREPOSITION_WAS = "was";
	public static final String PREPOSITION_ISFOR = "is for";
	public static final String PREPOSITION_ISIN = "is in";
	public static final String PREPOSITION_ISON = "is on";
	public static final String PREPOSITION_FOR = "for";
	
	/**
	 * Connectors and further prepositions; CONNECTOR_COMMA is the bare comma with no spaces around
	 * it.
	 */
	public static final String CONNECTOR_OR = "or";
	public static final String CONNECTOR_COMMA = ",";
	public static final String CONNECTOR_AND = "and";
	public static final String CONNECTOR_SHOWING = "showing";
	public static final String PREPOSITION_OF = "of";
	public static final String PREPOSITION_IN = "in";
	public static final String PREPOSITION_IN_TERMS_OF = "in terms of";
	public static final String PREPOSITION_AS = "as";
	public static final String PREPOSITION_WHERE = "where";
	public static final String PREPOSITION_BY = "by";
	public static final String PREPOSITION_ISFROM = "is from";
	public static final String PREPOSITION_ON = "on";
	public static final String PREPOSITION_DURING = "during";
	public static final String CONJUNCTION_WITH = "with";
	public static final String POSSESSIVE_PRONOUN_THEIR = "their";
	public static final String WORD_BASED = "based";
	public static final String WORD_EACH = "each";
	public static final String WORD_EVERY = "every";
	/**
	 * Unlike its neighbours, this value is a camelCase token rather than a phrase.
	 */
	public static final String RELATIVE_DATE = "relativeDate";
	
	public static final String GROUPED_STRING = "grouped";
	public static final String SORTED_STRING = "sorted";
	public static final String INDIVIDUAL_VALUES = "individual values";
	/**
	 * Same value as RANGE_TO, so an equality test on the string cannot tell the two apart.
	 */
	public static final String PREPOSITION_TO = "to";
	
	/**
	 * Sort phrases differ by entity kind: numeric order for measures, alphabetical order for
	 * dimensions.
	 */
	public static final String SORTTYPE_ASCENDING_MEASURE = "increasing order";
	public static final String SORTTYPE_DESCENDING_MEASURE = "decreasing order";
	public static final String SORTTYPE_ASCENDING_DIMENSION = "alphabetical order (A-Z)";
	public static final String SORTTYPE_DESCENDING_DIMENSION = "alphabetical order (Z-A)";

	
	public static final String QUARTER_FIRST = "first quarter";
	public static final String QUARTER_SECOND = "second quarter";
	public static final String QUARTER_THIRD = "third quarter";
	public static final String QUARTER_FOURTH = "fourth quarter";
	
	/**
	 * Lowercase three-letter month abbreviations; MONTH_MAY is the only constant for May.
	 */
	public static final String MONTH_JAN = "jan";
	public static final String MONTH_FEB = "feb";
	public static final String MONTH_MAR = "mar";
	public static final String MONTH_APR = "apr";
	public static final String MONTH_MAY = "may";
	public static final String MONTH_JUN = "jun";
	public static final String MONTH_JUL = "jul";
	public static final String MONTH_AUG = "aug";
	public static final String MONTH_SEP = "sep";
	public static final String MONTH_OCT = "oct";
	public static final String MONTH_NOV = "nov";
	public static final String MONTH_DEC = "dec";
	/**
	 * Capitalized full month names; this list has no separate constant for May.
	 */
	public static final String MONTH_JANUARY = "January";
	public static final String MONTH_FEBRUARY = "February";
	public static final String MONTH_MARCH = "March";
	public static final String MONTH_APRIL = "April";
	public static final String MONTH_JUNE = "June";
	public static final String MONTH_JULY = "July";
	public static final String MONTH_AUGUST = "August";
	public static final String MONTH_SEPTEMBER = "September";
	public static final String MONTH_OCTOBER = "October";
	public static final String MONTH_NOVEMBER = "November";
	public static final String MONTH_DECEMBER = "December";
	
	/**
	 * Lowercase short quarter labels, alongside the longer quarter phrases above.
	 */
	public static final String QUARTER_Q1 = "q1";
	public static final String QUARTER_Q2 = "q2";
	public static final String QUARTER_Q3 = "q3";
	public static final String QUARTER_Q4 = "q4";
	
	/**
	 * Lowercase three-letter weekday abbreviations, followed below by capitalized full names.
	 */
	public static final String WEEKNAME_SUN = "sun";
	public static final String WEEKNAME_MON = "mon";
	public static final String WEEKNAME_TUE = "tue";
	public static final String WEEKNAME_WED = "wed";
	public static final String WEEKNAME_THU = "thu";
	public static final String WEEKNAME_FRI = "fri";
	public static final String WEEKNAME_SAT = "sat";
	public static final String WEEKNAME_SUNDAY = "Sunday";
	public static final String WEEKNAME_MONDAY = "Monday";
	public static final String WEEKNAME_TUESDAY = "Tuesday";
	public static final String WEEKNAME_WEDNESDAY = "Wednesday";
	public static final String WEEKNAME_THURSDAY = "Thursday";
	public static final String WEEKNAME_FRIDAY = "Friday";
	public static final String WEEKNAME_SATURDAY = "Saturday";
	
	/**
	 * Range words; RANGE_AND has the same value as CONNECTOR_AND, and RANGE_TO the same as
	 * PREPOSITION_TO.
	 */
	public static final String RANGE_BETWEEN = "between";
	public static final String RANGE_TO = "to";
	public static final String RANGE_BELOW = "below";
	public static final String RANGE_ABOVE = "above";
	public static final String RANGE_UPTO = "upto";
	public static final String RANGE_FROM = "from";
	public static final String RANGE_AND = "and";

	public static final String FUNCTION_EQUAL = "equal";

	/**
	 * Comparison phrases written out in full, next to the short RANGE_ABOVE and RANGE_BELOW words.
	 */
	public static final String QUERY_RANGE_ABOVE = "greater than";
	public static final String QUERY_RANGE_BELOW = "less than";

	/**
	 * Phrases for inclusion and exclusion; the two LIMITED phrases differ only by the word "not".
	 */
	public static final String LIMITED_PHRASE = "are limited to";
	public static final String NOT_LIMITED_PHRASE = "are not limited to";
	public static final String PERCENTAGE_PHRASE = "percentage";
	public static final String NOT_PHRASE = "not";
	public static final String EXCLUDE_PHRASE = "excluding";
	public static final String EXCEPT_PHRASE = "except";

	/**
	 * Values in camelCase or single words, unlike the display phrases around them.
	 */
	public static final String THRASHED_ENTITY ="thrashedEntity"; 
	public static final String TABLE_ENTITY ="table";

	/**
	 * A single space character.
	 */
	public static final String EMPTY_SPACE = " ";

	/**
	 * Display phrases for window functions.
	 */
	public static final String WINDOWFUNCTION_RUNNINGTOTAL = "running total";
	public static final String WINDOWFUNCTION_PERCENTAGE_OF_TOTAL = "total percentage";
	public static final String WINDOWFUNCTION_DIFFERENCE =  "difference";
	public static final String WINDOWFUNCTION_PERCENTAGE_OF_DIFFERENCE = "percentage of difference";
	public static final String WINDOWFUNCTION_PERCENTAGE_OF_PREVIOUS_VALUE = "previous value percentage";

	/**
	 * Contains a percent sign, the only value here with a symbol other than a comma or
	 * parentheses.
	 */
	public static final String WINDOWFUNCTION_100_PERCENTAGE_GROUP = "100% group";
	public static final String WINDOWFUNCTION_MOVING_TOTAL= "moving total";
	public static final String WINDOWFUNCTION_MOVING_AVERAGE= "moving average";
	public static final String WINDOWFUNCTION_MOVING_MAXIMUM= "moving maximum";
	public static final String WINDOWFUNCTION_MOVING_MINIMUM= "moving minimum";

	/**
	 * FUNCTION_COUNT reads as "number" and FUNCITON_DC as "unique" in narrated text.
	 */
	public static final String FUNCTION_COUNT = "number";
	public static final String FUNCITON_DC = "unique";
	
	/**
	 * Display names for report and chart types; each value is lowercase and names the view or
	 * chart in full.
	 */
	public static final String REPORTTYPE_SUMMARY = "summary view";
	public static final String REPORTTYPE_PIVOT = "pivot view";
	public static final String REPORTTYPE_CHART_TABLE = "table view";
	public static final String REPORTTYPE_CHART_PIE = "pie chart";
	public static final String REPORTTYPE_CHART_RING = "ring chart";
	public static final String REPORTTYPE_CHART_BAR = "bar chart";
	public static final String REPORTTYPE_CHART_STACKEDBAR = "stacked bar chart";
	public static final String REPORTTYPE_CHART_STACKED_AREA = "stacked area chart";
	public static final String REPORTTYPE_CHART_STACKED_AREA_WITH_POINTS = "stacked area chart with points";
	public static final String REPORTTYPE_CHART_STACKED_SMOOTH_AREA = "stacked smooth area chart";
	public static final String REPORTTYPE_CHART_STACKED_SMOOTH_AREA_WITH_POINTS = "stacked smooth area chart with points";
	public static final String REPORTTYPE_CHART_LINE = "line chart";
	public static final String REPORTTYPE_CHART_LINE_WITH_POINTS = "line chart with points";
	public static final String REPORTTYPE_CHART_SMOOTH_LINE = "smoothed line chart";
	public static final String REPORTTYPE_CHART_SMOOTH_LINE_WITH_POINTS = "smoothed line chart with points";
	public static final String REPORTTYPE_CHART_STEP = "step chart";
	public static final String REPORTTYPE_CHART_SCATTER = "scatter chart";
	public static final String REPORTTYPE_CHART_AREA = "area chart";
	public static final String REPORTTYPE_CHART_AREA_WITH_POINTS = "area chart with points";
	public static final String REPORTTYPE_CHART_SMOOTH_AREA = "smoothed area chart";
	public static final String REPORTTYPE_CHART_SMOOTH_AREA_WITH_POINTS = "smoothed area chart with points";
	public static final String REPORTTYPE_CHART_FUNNEL = "funnel chart";
	public static final String REPORTTYPE_CHART_WEB = "web chart";
	public static final String REPORTTYPE_CHART_WEB_WITHOUT_FILL = "web chart without fill";
	public static final String REPORTTYPE_CHART_COMBO = "combo chart";
	public static final String REPORTTYPE_CHART_COMBO_STACKED_BAR = "combo stacked bar chart";
	public static final String REPORTTYPE_CHART_COMBO_BAR_WITH_SMOOTH_LINE = "combo bar chart with smooth line";
	public static final String REPORTTYPE_CHART_COMBO_STACKED_BAR_WITH_SMOOTH_LINE = "combo stacked bar chart with smooth line";
	/**
	 * Map chart names put the variant before "map chart", e.g. "bubble map chart", unlike "bubble
	 * chart" below.
	 */
	public static final String REPORTTYPE_CHART_MAP_SCATTER = "scattered map chart";
	public static final String REPORTTYPE_CHART_MAP_BUBBLE = "bubble map chart";
	public static final String REPORTTYPE_CHART_MAP_FILLED = "filled map chart";
	public static final String REPORTTYPE_CHART_BUBBLE = "bubble chart";
	public static final String REPORTTYPE_CHART_PACKED_BUBBLE = "packed bubble chart";
	public static final String REPORTTYPE_CHART_BUTTERFLY = "butterfly chart";


}
