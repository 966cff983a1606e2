package com.zoho.nlp.aql.query.queryBuilder.expressionBuilder;

/**
 * Filter modes of a criteria (AQLQueryExtractorUtil.getFilterMode) and filter types of an
 * AQLFilterColumn.
 */
public interface AQLFilterConstants {

	/**
	 * Filter modes and filter types below are separate sets that reuse the same numbers.
	 */
	int DIMENSION_FILTER = 1;
	int DIMENSION_TOPBY_CRITERIA = 2;
	int MEASURETOPBY_ON_DIMENSION = 3;
	int DIMENSION_TOPBY_MEASURE_CRITERIA = 4;
	int MEASURE_FILTER = 5;
	int MEASUREMENT_TOP_CRITERIA = 6;

	/**
	 * getFilterCol handles only 1, 2 and 5.
	 */
	int FILTER_INDIVIDUAL_VALUES = 1;
	int FILTER_RANGE = 2;
	int FILTER_RANKING = 3;
	int FILTER_RANKING_PCT = 4;
	int FILTER_RELATIVE = 5;
}
