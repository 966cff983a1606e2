package com.zoho.nlp.translation.plugin.reports;

import java.util.regex.Pattern;

/**
 * Regex patterns for summary, widget, and chart report names, plus the arrays that group them
 * by chart type.
 */
public class ReportsPluginConstants {
    public static final Pattern SUMMARYREPORT_PATTERN_1 = Pattern.compile("^summary");
    public static final Pattern SUMMARYREPORT_PATTERN_2 = Pattern.compile("^summary view");
    public static final Pattern SUMMARYREPORT_PATTERN_3 = Pattern.compile("^view summary");
    public static final Pattern SUMMARYREPORT_PATTERN_4 = Pattern.compile("^summary chart");
    public static final Pattern WIDGETREPORT_PATTERN_1 = Pattern.compile("^widget$");
    public static final Pattern WIDGETREPORT_PATTERN_2 = Pattern.compile("^widget view$");
    public static final Pattern WIDGETREPORT_PATTERN_3 = Pattern.compile("^view widget$");
    public static final Pattern WIDGETREPORT_PATTERN_4 = Pattern.compile("^chart widget$");
    public static final Pattern WIDGETREPORT_PATTERN_5 = Pattern.compile("^widget chart$");
    public static final Pattern CHARTREPORT_TABLE_PATTERN_1 = Pattern.compile("^table$");
    public static final Pattern CHARTREPORT_TABLE_PATTERN_2 = Pattern.compile("^table view$");
    public static final Pattern CHARTREPORT_TABLE_PATTERN_3 = Pattern.compile("^table chart$");
    public static final Pattern CHARTREPORT_TABLE_PATTERN_4 = Pattern.compile("^chart table$");
    public static final Pattern CHARTREPORT_PIE_PATTERN_1 = Pattern.compile("^pie$");
    public static final Pattern CHARTREPORT_PIE_PATTERN_2 = Pattern.compile("^pie chart$");
    public static final Pattern CHARTREPORT_PIE_PATTERN_3 = Pattern.compile("^chart pie$");
    public static final Pattern CHARTREPORT_PIE_PATTERN_4 = Pattern.compile("^piechart$");
    public static final Pattern CHARTREPORT_RING_PATTERN_1 = Pattern.compile("^ring$");
    public static final Pattern CHARTREPORT_RING_PATTERN_2 = Pattern.compile("^ring chart$");
    public static final Pattern CHARTREPORT_RING_PATTERN_3 = Pattern.compile("^chart ring$");
    public static final Pattern CHARTREPORT_RING_PATTERN_4 = Pattern.compile("^ringchart$");
    public static final Pattern CHARTREPORT_BAR_PATTERN_1 = Pattern.compile("^bar$");
    public static final Pattern CHARTREPORT_BAR_PATTERN_2 = Pattern.compile("^bar chart$");
    public static final Pattern CHARTREPORT_BAR_PATTERN_3 = Pattern.compile("^chart bar$");
    public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_1 = Pattern.compile("^stacked$");
    public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_2 = Pattern.compile("^stacked bar$");
    public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_3 = Pattern.compile("^stacked chart$");
    public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_4 = Pattern.compile("^stacked bar chart$");
    public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_5 = Pattern.compile("^chart stacked$");
    public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_6 = Pattern.compile("^chart stacked bar$");
    public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_7 = Pattern.compile("^chart bar stacked$");
    public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_1 = Pattern.compile("^stacked area$");
    public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_2 = Pattern.compile("^stacked area chart$");
    public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_3 = Pattern.compile("^chart stacked area$");
    public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_4 = Pattern.compile("^area stacked$");
    public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_5 = Pattern.compile("^area stacked chart$");
    public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_6 = Pattern.compile("^chart area stacked$");
    public static final Pattern CHARTREPORT_PIVOT_PATTERN_1 = Pattern.compile("^pivot chart$");
    public static final Pattern CHARTREPORT_PIVOT_PATTERN_2 = Pattern.compile("^pivot view$");
    public static final Pattern CHARTREPORT_PIVOT_PATTERN_3 = Pattern.compile("^pivot$");
    public static final Pattern CHARTREPORT_PIVOT_PATTERN_4 = Pattern.compile("^chart pivot$");
    public static final Pattern CHARTREPORT_PIVOT_PATTERN_5 = Pattern.compile("^view pivot$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_2 = Pattern.compile("^combo stacked bar smooth line$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_3 = Pattern.compile("^combo stacked bar with smooth line chart$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_4 = Pattern.compile("^combo stacked bar smooth line chart$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_5 = Pattern.compile("^chart combo stacked bar with smooth line$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_6 = Pattern.compile("^chart combo stacked bar smooth line$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_1 = Pattern.compile("^combo bar with smooth line$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_2 = Pattern.compile("^combo bar with smooth line chart$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_3 = Pattern.compile("^chart combo bar with smooth line$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_4 = Pattern.compile("^combo bar smooth line chart$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_5 = Pattern.compile("^chart combo bar smooth line$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_1 = Pattern.compile("^map$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_2 = Pattern.compile("^map scatter$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_3 = Pattern.compile("^map chart$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_4 = Pattern.compile("^map scatter chart$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_5 = Pattern.compile("^chart map scatter$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_6 = Pattern.compile("^chart scatter map$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_1 = Pattern.compile("^map bubble$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_2 = Pattern.compile("^map bubble chart$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_3 = Pattern.compile("^chart map bubble$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_4 = Pattern.compile("^chart bubble map$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_5 = Pattern.compile("^bubble map chart$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_1 = Pattern.compile("^map filled$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_2 = Pattern.compile("^map filled chart$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_3 = Pattern.compile("^chart map filled$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_4 = Pattern.compile("^chart filled map$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_5 = Pattern.compile("^filled map chart$");
    public static final Pattern CHARTREPORT_BUBBLE_PATTERN_1 = Pattern.compile("^bubble$");
    public static final Pattern CHARTREPORT_BUBBLE_PATTERN_2 = Pattern.compile("^chart bubble$");
    public static final Pattern CHARTREPORT_BUBBLE_PATTERN_3 = Pattern.compile("^bubble chart$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_1 = Pattern.compile("^packed bubble$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_2 = Pattern.compile("^bubble packed$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_3 = Pattern.compile("^packed bubble chart$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_4 = Pattern.compile("^bubble packed chart$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_5 = Pattern.compile("^chart packed bubble$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_6 = Pattern.compile("^chart bubble packed$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_1 = Pattern.compile("^butterfly$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_2 = Pattern.compile("^butterfly chart$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_3 = Pattern.compile("^chart butterfly$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_4 = Pattern.compile("^butterfly view$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_5 = Pattern.compile("^tornado$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_6 = Pattern.compile("^tornado chart$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_7 = Pattern.compile("^chart tornado$");
    public static final Pattern[] SUMMARY_PATTERNARR = {
            ReportsPluginConstants.SUMMARYREPORT_PATTERN_1,
            ReportsPluginConstants.SUMMARYREPORT_PATTERN_2,
            ReportsPluginConstants.SUMMARYREPORT_PATTERN_3,
            ReportsPluginConstants.SUMMARYREPORT_PATTERN_4
    };
    public static final Pattern[] PIVOT_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_5
    };
    public static final Pattern[] WIDGET_PATTERNARR = {
            ReportsPluginConstants.WIDGETREPORT_PATTERN_1,
            ReportsPluginConstants.WIDGETREPORT_PATTERN_2,
            ReportsPluginConstants.WIDGETREPORT_PATTERN_3,
            ReportsPluginConstants.WIDGETREPORT_PATTERN_4,
            ReportsPluginConstants.WIDGETREPORT_PATTERN_5
    };
    public static final Pattern[] CHART_TABLE_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_TABLE_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_TABLE_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_TABLE_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_TABLE_PATTERN_4
    };
    public static final Pattern[] CHART_PIE_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_PIE_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_PIE_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_PIE_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_PIE_PATTERN_4
    };
    public static final Pattern[] CHART_RING_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_RING_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_RING_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_RING_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_RING_PATTERN_4
    };
    public static final Pattern[] CHART_BAR_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_BAR_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_BAR_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_BAR_PATTERN_3
    };
    public static final Pattern[] CHART_STACKEDBAR_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_6,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_7
    };
    public static final Pattern[] CHART_STACKED_AREA_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_6
    };
    public static final Pattern[] CHART_STACKED_AREA_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_6
    };
    public static final Pattern[] CHART_STACKED_SMOOTH_AREA_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_3
    };
    public static final Pattern[] CHART_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_5
    };
    public static final Pattern[] CHART_LINE_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_6
    };
    public static final Pattern[] CHART_LINE_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_5
    };
    public static final Pattern[] CHART_SMOOTH_LINE_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_PATTERN_4
    };
    public static final Pattern[] CHART_SMOOTH_LINE_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_6
    };
    public static final Pattern[] CHART_STEP_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STEP_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STEP_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STEP_PATTERN_3
    };
    public static final Pattern[] CHART_SCATTER_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_SCATTER_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_SCATTER_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_SCATTER_PATTERN_3
    };
    public static final Pattern[] CHART_PIVOT_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_5
    };
    public static final Pattern[] CHART_AREA_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_AREA_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_AREA_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_AREA_PATTERN_3
    };
    public static final Pattern[] CHART_AREA_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_5
    };
}
