/*
 * Holds two trend thresholds as whole-number percentages in shared static constants.
 */
package com.zoho.nlp.raz.insights;

public class TrendInsightConstants {
	
	// 10 means 10%
	// 4  means 4%
	public static final Integer THRESHOLD_LONG_TREND_SUDDEN_CHANGE_IN_PERCENT = 10;
	public static final Integer THRESHOLD_MINIMUM_NUMBER_CHANGE_IN_PERCENT = 4;
	

}
