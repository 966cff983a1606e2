/*
 * Shared narration constants: hex color strings for spans, the arrow character also written by
 * appendBulletin, a group key string, and a threshold.
 */
package com.zoho.nlp.raz.insights;

public class InsightNarratorConstants {

    public static final String CONTENT_COLOR = "#000000";
    public static final String CONTENT_GREEN_COLOR = "#009933";
    public static final String CONTENT_RED_COLOR = "#ff3300";
    public static final String CONTENT_BLUE_COLOR = "#3333ff";

    public static final String ARROW_SYMBOL = "\u2192";
    public static final String INSIGHTS_NARRATION_COMMON_GROUP = "INSIGHTS_NARRATION_COMMON_GROUP";
    public static final Integer SHOW_VALUE_THRESHOLD = 3;
}
