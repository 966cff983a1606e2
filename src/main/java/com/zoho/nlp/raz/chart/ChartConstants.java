package com.zoho.nlp.raz.chart;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * AQL date functions by how a chart shows them: on a time axis (absolute) or as repeating labels
 * (seasonal).
 */
public class ChartConstants {

	/**
	 * YEAR is absolute, while QUARTER, MONTH and WEEK without the ABS prefix are seasonal; a
	 * function belongs in only one set.
	 */
	public static final Set<String> ABS_DATE_FUN_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"YEAR", "ABSQUARTER", "ABSMONTH", "ABSWEEK", "DATE", "TIMESTAMP")));

	public static final Set<String> SEASONAL_DATE_FUN_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"QUARTER", "MONTH", "WEEK", "DAY", "WEEKDAY", "HOUR", "MINUTE", "SECOND")));
}
