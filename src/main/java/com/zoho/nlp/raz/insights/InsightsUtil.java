/*
 * Holds small helpers for insight computation. They turn a date function into the word that names
 * its granularity in narration text, parse strings into Long or Double without throwing, and pick
 * the SQLite column type for a column type. The only state is a static map filled once when the
 * class loads.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.sqlite.SQLiteDataType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsightsUtil {

    private static final Logger LOGGER = Logger.getLogger(InsightsUtil.class.getName());

	/**
	 * Several functions share one word: ABS_MONTH and MONTH both give "month", and FULLDATE and
	 * DAY both give "day".
	 */
	private static final Map<Function, String> FUNCTION_VS_INSIGHT_NARRATION = new HashMap<>();
	
	private static final String INSIGHT_YEAR = "year";
	private static final String INSIGHT_MONTH = "month";
	private static final String INSIGHT_WEEK = "week";
	private static final String INSIGHT_DATE = "day";
	private static final String INSIGHT_QUARTER = "quarter";
	private static final String INSIGHT_WEEKDAY = "weekday";
	private static final String INSIGHT_HOUR = "hour";
	private static final String INSIGHT_MINUTE = "minute";
	/**
	 * DATE_TIME maps to this plural word, unlike the singular words used for the other functions.
	 */
	private static final String INSIGHT_DATETIME = "days";
	static {
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.YEAR, INSIGHT_YEAR);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.ABS_QUARTER, INSIGHT_QUARTER);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.ABS_MONTH, INSIGHT_MONTH);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.ABS_WEEK, INSIGHT_WEEK);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.FULLDATE, INSIGHT_DATE);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.QUARTER, INSIGHT_QUARTER);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.MONTH, INSIGHT_MONTH);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.WEEK, INSIGHT_WEEK);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.WEEKDAY, INSIGHT_WEEKDAY);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.DAY, INSIGHT_DATE);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.HOUR, INSIGHT_HOUR);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.MINUTE, INSIGHT_MINUTE);
		FUNCTION_VS_INSIGHT_NARRATION.put(Function.DATE_TIME, INSIGHT_DATETIME);
	}
	
	/**
	 * Returns null for any function not in the map, such as SUM or any other aggregate.
	 */
	public static String getInsightDateFormat(Function dateFunction) {
		return FUNCTION_VS_INSIGHT_NARRATION.get(dateFunction);
		
	}
	
	
	/**
	 * Returns null for null input or for text that Long.parseLong rejects, such as "12.5" or
	 * "abc". The failure is logged at SEVERE instead of being thrown, so callers must check for
	 * null. Example: "42" gives 42L.
	 */
	public static Long getLongVal(String val) {
	    try {
	        if (val != null) {
	            return Long.parseLong(val);
	        }
	    } catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Exception occured", e);
	    }
	    return null;
	}
	
	/**
	 * Works like getLongVal but uses Double.parseDouble, so "12.5" gives 12.5. Double.parseDouble
	 * also trims surrounding whitespace, so " 3 " gives 3.0, where getLongVal would return null.
	 */
	public static Double getDoubleVal(String val) {
	    try {
	        if (val != null) {
	            return Double.parseDouble(val);
	        }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return null;
    }
	

	
    /**
     * Text-like types become VARCHAR_100, whole-number types BIG_INT_20, and fractional, currency
     * and percent types DOUBLE. A null columnType and any unlisted type fall through to TEXT.
     */
    public static SQLiteDataType getSQLiteDataType(ColumnType columnType) {
        if (columnType != null) {
            switch (columnType) {
                case PLAIN:
                case GEO:
                case PERSON:
                case ORG:
                case ENUM:
                    return SQLiteDataType.VARCHAR_100;

                case AUTO:
                case NUMBER:
                case POSITIVE_NUMBER:
                    return SQLiteDataType.BIG_INT_20;

                case DATE:
                    return SQLiteDataType.DATETIME;

                case DECIMAL_NUMBER:
                case CURRENCY:
                case PERCENT:
                    return SQLiteDataType.DOUBLE;

                case BOOLEAN:
                    return SQLiteDataType.TINY_INT_1;

                case MULTI_LINE:
                case URL:
                case EMAIL:
                case NO_TYPE:
                    return SQLiteDataType.TEXT;

                // Covers any ColumnType constant not named above, so new enum values map to TEXT
                // until they are listed.
                default:
                    return SQLiteDataType.TEXT;

            }
        }
        return SQLiteDataType.TEXT;
    }
}
