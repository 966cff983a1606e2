package com.zoho.nlp.raz.autosuggestion;

import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;

/**
 * Function words and templates that the autosuggestion engine offers. The words are the
 * user-facing forms that the reports translation patterns read back (total, average, monthly,
 * month and year, ...).
 */
public class ASEngineConstants {

	// Aggregates suggested for a measure
	public static final String[] POSSIBLE_MEASURE_FUNCTIONS = new String[] {
			"total", "average", "maximum", "minimum", "count", "distinct count", "standard variance", "median", "mode"
	};

	// Functions applied on a column used as a dimension
	public static final String[] POSSIBLE_DIMENSION_FUNCTIONS = new String[] {
			"actual", "range", "dimension", "measure"
	};

	// Aggregates that can be applied on dimension (text) values
	public static final String[] POSSIBLE_DIMENSION_AGGREGATE_FUNCTIONS = new String[] {
			"count", "distinct count"
	};

	// Date functions of the first kind: "monthly sales"
	public static final String[] POSSIBLE_DATE_FUNCTIONS = new String[] {
			"yearly", "quarterly", "monthly", "weekly", "daily", "hourly"
	};

	// Date functions of the second kind: "sales by month and year"
	public static final String[] POSSIBLE_DATETYPE2_FUNCTIONS = new String[] {
			"year", "quarter and year", "month and year", "week and year", "quarter", "month", "week", "day",
			"date", "date and time", "hour"
	};

	/**
	 * Each entry also appears in POSSIBLE_DATE_FUNCTIONS, and they come first there in this order.
	 */
	public static final String[] BEST_DATE_FUNCTIONS = new String[] { "yearly", "quarterly", "monthly" };

	/**
	 * Each entry also appears in POSSIBLE_DATETYPE2_FUNCTIONS, and they come first there in this
	 * order.
	 */
	public static final String[] BEST_DATETYPE2_FUNCTIONS = new String[] { "year", "quarter and year", "month and year" };

	/**
	 * This is the same array object as POSSIBLE_DATE_FUNCTIONS, so writing an element through
	 * either changes both.
	 */
	public static final String[] INITIAL_DATEFUNCTIONS = POSSIBLE_DATE_FUNCTIONS;

	public static final String[] INITIAL_MEASUREFUNCTIONS = new String[] { "total", "average", "count" };

	/**
	 * These are the measure functions without the two counts.
	 */
	public static final String[] NUMERICCOLUMN_MEASURE_FUNCTIONS = new String[] {
			"total", "average", "maximum", "minimum", "standard variance", "median", "mode"
	};

	/**
	 * Counts only, because only counting applies to a numeric column used as a dimension.
	 */
	public static final String[] NUMERICCOLUMN_DIMENSION_FUNCTIONS = new String[] { "count", "distinct count" };

	public static final String[] TEXTCOLUMN_DIMENSION_FUNCTIONS = new String[] { "actual", "dimension" };

	/**
	 * This is the same array object as POSSIBLE_DATETYPE2_FUNCTIONS, so element writes show in
	 * both.
	 */
	public static final String[] DATECOLUMN_DIMENSION_FUNCTIONS = POSSIBLE_DATETYPE2_FUNCTIONS;

	// Measure functions that query suggestion leaves out
	public static final String[] RESTRICTED_MEASURE_FUNCTIONS = new String[] { "standard variance", "mode", "median" };

	/**
	 * Each entry is a direction followed by a count, as one phrase.
	 */
	public static final String[] INITIAL_TOPBOTTOM_CRITERIA = new String[] { "top 5", "top 10", "bottom 5", "bottom 10" };

	// Templates suggested when nothing has been typed yet
	public static final String[] INITIAL_TEMPLATES = new String[] {
			TemplateConstants.ASTEMPLATE_MEASUREFUNCTION + " " + TemplateConstants.ASTEMPLATE_MEASURE,
			TemplateConstants.ASTEMPLATE_MEASURE,
			TemplateConstants.ASTEMPLATE_DIMENSION,
			TemplateConstants.ASTEMPLATE_TOPBOT + " " + TemplateConstants.ASTEMPLATE_DIMENSION
	};
}
