/*
 * Lists criteria kinds, with general kinds first and date and time granularities after.
 */
package com.zoho.nlp.raz.interpretation;

public enum CriteriaType {
	// Implicit/NA
	INDIVIDUAL_VALUES, RANGE, RANKING, RANKING_PCT,
	// Date
	YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, WEEKDAY, ABS_QUARTER, ABS_WEEK, ABS_MONTH, FULLDATE, DATE, DATE_TIME, DATE_RANGE
}
