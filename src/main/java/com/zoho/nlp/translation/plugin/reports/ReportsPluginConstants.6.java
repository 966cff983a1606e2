package com.zoho.nlp.translation.plugin.reports;

import java.util.regex.Pattern;

/*
 * Regex patterns and report type strings for chart, measure and dimension matching.
 */
public class ReportsPluginConstants {

	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_1 = Pattern.compile("^smooth area$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_2 = Pattern.compile("^smooth area chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_3 = Pattern.compile("^chart smooth area$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_4 = Pattern.compile("^area smooth chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_5 = Pattern.compile("^chart area smooth$");

	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_1 = Pattern.compile("^smooth area with points$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_2 = Pattern.compile("^smooth area with points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_3 = Pattern.compile("^chart smooth area with points$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_4 = Pattern.compile("^smooth area points$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_5 = Pattern.compile("^smooth area points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_6 = Pattern.compile("^smooth area points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_7 = Pattern.compile("^chart smooth area points$");

	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_1 = Pattern.compile("^funnel$");
	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_2 = Pattern.compile("^funnel chart$");
	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_3 = Pattern.compile("^chart funnel$");

	public static final Pattern CHARTREPORT_WEB_PATTERN_1 = Pattern.compile("^web$");
	public static final Pattern CHARTREPORT_WEB_PATTERN_2 = Pattern.compile("^web chart$");
	public static final Pattern CHARTREPORT_WEB_PATTERN_3 = Pattern.compile("^chart web$");

	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_1 = Pattern.compile("^web without fill$");
	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_2 = Pattern.compile("^web without fill chart$");
	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_3 = Pattern.compile("^chart web without fill$");

	public static final Pattern CHARTREPORT_COMBO_PATTERN_1 = Pattern.compile("^combo$");
	public static final Pattern CHARTREPORT_COMBO_PATTERN_2 = Pattern.compile("^combo chart$");
	public static final Pattern CHARTREPORT_COMBO_PATTERN_3 = Pattern.compile("^chart combo$");

	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_1 = Pattern.compile("^combo stacked bar$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_2 = Pattern.compile("^combo stacked bar chart$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_3 = Pattern.compile("^chart combo stacked bar$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_4 = Pattern.compile("^combo stacked chart$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_5 = Pattern.compile("^chart combo stacked$");

	public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_1 = Pattern.compile("^combo bar with smooth line$");
	public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_2 = Pattern.compile("^combo bar with smooth line chart$");
	public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_3 = Pattern.compile("^chart combo bar with smooth line$");
	public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_4 = Pattern.compile("^combo bar smooth line chart$");
	public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_5 = Pattern.compile("^chart combo bar smooth line$");

	public static final Pattern[] CHART_SMOOTH_AREA_PATTERNS={
		CHARTREPORT_SMOOTH_AREA_PATTERN_1,
		CHARTREPORT_SMOOTH_AREA_PATTERN_2,
		CHARTREPORT_SMOOTH_AREA_PATTERN_3,
		CHARTREPORT_SMOOTH_AREA_PATTERN_4,
		CHARTREPORT_SMOOTH_AREA_PATTERN_5
	};

	public static final Pattern[] CHART_SMOOTH_AREA_WITH_POINTS_PATTERNS={
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_1,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_2,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_3,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_4,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_5,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_6,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_7
	};

	public static final Pattern[] CHART_FUNNEL_PATTERNARR={
		CHARTREPORT_FUNNEL_PATTERN_1,
		CHARTREPORT_FUNNEL_PATTERN_2,
		CHARTREPORT_FUNNEL_PATTERN_3
	};

	public static final Pattern[] CHART_WEB_PATTERNARR={
		CHARTREPORT_WEB_PATTERN_1,
		CHARTREPORT_WEB_PATTERN_2,
		CHARTREPORT_WEB_PATTERN_3
	};

	public static final Pattern[] CHART_WEB_WITHOUT_FILL_PATTERNS={
		CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_1,
		CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_2,
		CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_3
	};

	public static final Pattern[] CHART_COMBO_PATTERNARR={
		CHARTREPORT_COMBO_PATTERN_1,
		CHARTREPORT_COMBO_PATTERN_2,
		CHARTREPORT_COMBO_PATTERN_3
	};

	public static final Pattern[] CHART_COMBO_STACKED_BAR_PATTERNS={
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_1,
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_2,
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_3,
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_4,
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_5
	};

	public static final Pattern[] CHART_COMBO_BAR_WITH_SMOOTH_LINE_PATTERNS={
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_1,
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_2,
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_3,
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_4,
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_5
	};

	public static final Pattern[] CHART_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERNS={
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_1,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_2,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_3,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_4,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_5,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_6
	};

	public static final Pattern[] CHART_MAPSCATTER_PATTERNS={
		CHARTREPORT_MAPSCATTER_PATTERN_1,
		CHARTREPORT_MAPSCATTER_PATTERN_2,
		CHARTREPORT_MAPSCATTER_PATTERN_3,
		CHARTREPORT_MAPSCATTER_PATTERN_4,
		CHARTREPORT_MAPSCATTER_PATTERN_5,
		CHARTREPORT_MAPSCATTER_PATTERN_6
	};
		
	public static final Pattern[] CHART_MAPBUBBLE_PATTERNS={
		CHARTREPORT_MAPBUBBLE_PATTERN_1,
		CHARTREPORT_MAPBUBBLE_PATTERN_2,
		CHARTREPORT_MAPBUBBLE_PATTERN_3,
		CHARTREPORT_MAPBUBBLE_PATTERN_4,
		CHARTREPORT_MAPBUBBLE_PATTERN_5
	};
		
	public static final Pattern[] CHART_MAPFILLED_PATTERNS={
		CHARTREPORT_MAP_FILLED_PATTERN_1,
		CHARTREPORT_MAP_FILLED_PATTERN_2,
		CHARTREPORT_MAP_FILLED_PATTERN_3,
		CHARTREPORT_MAP_FILLED_PATTERN_4,
		CHARTREPORT_MAP_FILLED_PATTERN_5
	};	

	public static final Pattern[] CHART_BUBBLE_PATTERNS={
		CHARTREPORT_BUBBLE_PATTERN_1,
		CHARTREPORT_BUBBLE_PATTERN_2,
		CHARTREPORT_BUBBLE_PATTERN_3
	};	

	public static final Pattern[] CHART_PACKED_BUBBLE_PATTERNS={
		CHARTREPORT_PACKED_BUBBLE_PATTERN_1,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_2,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_3,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_4,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_5,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_6
	};	

	public static final Pattern[] CHART_BUTTERFLY_PATTERNS={
		CHARTREPORT_BUTTERFLY_PATTERN_1,
		CHARTREPORT_BUTTERFLY_PATTERN_2,
		CHARTREPORT_BUTTERFLY_PATTERN_3,
		CHARTREPORT_BUTTERFLY_PATTERN_4,
		CHARTREPORT_BUTTERFLY_PATTERN_5,
		CHARTREPORT_BUTTERFLY_PATTERN_6,
		CHARTREPORT_BUTTERFLY_PATTERN_7
	};	

	public static final String REPORTTYPE_SUMMARY = "summary_";
	public static final String REPORTTYPE_PIVOT = "pivot_";
	public static final String REPORTTYPE_WIDGET = "widget_";
	public static final String REPORTTYPE_CHART_TABLE = "chart_table chart";
	public static final String REPORTTYPE_CHART_PIE = "chart_pie";
	public static final String REPORTTYPE_CHART_RING = "chart_ring";
	public static final String REPORTTYPE_CHART_BAR = "chart_bar";
	public static final String REPORTTYPE_CHART_STACKEDBAR = "chart_stacked bar";
	public static final String REPORTTYPE_CHART_STACKED_AREA = "chart_stacked area";
	public static final String REPORTTYPE_CHART_STACKED_AREA_WITH_POINTS = "chart_stacked area with points";
	public static final String REPORTTYPE_CHART_STACKED_SMOOTH_AREA = "chart_stacked smooth area";
	public static final String REPORTTYPE_CHART_STACKED_SMOOTH_AREA_WITH_POINTS = "chart_stacked smooth area with points";
	public static final String REPORTTYPE_CHART_LINE = "chart_line";
	public static final String REPORTTYPE_CHART_LINE_WITH_POINTS = "chart_line with points";
	public static final String REPORTTYPE_CHART_SMOOTH_LINE = "chart_smooth line";
	public static final String REPORTTYPE_CHART_SMOOTH_LINE_WITH_POINTS = "chart_smooth line with points";
	public static final String REPORTTYPE_CHART_STEP = "chart_step";
	public static final String REPORTTYPE_CHART_SCATTER = "chart_scatter";
	public static final String REPORTTYPE_CHART_AREA = "chart_area";
	public static final String REPORTTYPE_CHART_AREA_WITH_POINTS = "chart_area with points";
	public static final String REPORTTYPE_CHART_SMOOTH_AREA = "chart_smooth area";
	public static final String REPORTTYPE_CHART_SMOOTH_AREA_WITH_POINTS = "chart_smooth area with points";
	public static final String REPORTTYPE_CHART_FUNNEL = "chart_funnel";
	public static final String REPORTTYPE_CHART_WEB = "chart_web";
	public static final String REPORTTYPE_CHART_WEB_WITHOUT_FILL = "chart_web without fill";
	public static final String REPORTTYPE_CHART_COMBO = "chart_combo";
	public static final String REPORTTYPE_CHART_COMBO_STACKED_BAR = "chart_combo stacked bar";
	public static final String REPORTTYPE_CHART_COMBO_BAR_WITH_SMOOTH_LINE = "chart_combo bar with smooth line";
	public static final String REPORTTYPE_CHART_COMBO_STACKED_BAR_WITH_SMOOTH_LINE = "chart_combo stacked bar with smooth line";
	public static final String REPORTTYPE_CHART_MAP_SCATTER = "chart_map scatter";
	public static final String REPORTTYPE_CHART_MAP_BUBBLE = "chart_map bubble";
	public static final String REPORTTYPE_CHART_MAP_FILLED = "chart_map filled";
	public static final String REPORTTYPE_CHART_BUBBLE = "chart_bubble";
	public static final String REPORTTYPE_CHART_PACKED_BUBBLE = "chart_packed bubble";
	public static final String REPORTTYPE_CHART_BUTTERFLY = "chart_butterfly";
	public static final Pattern MEASUREFUNCTION_TOTAL_1 = Pattern.compile("total");
	public static final Pattern MEASUREFUNCTION_TOTAL_2 = Pattern.compile("tot");
	public static final Pattern MEASUREFUNCTION_SUM_1 = Pattern.compile("sum");
	public static final Pattern MEASUREFUNCTION_MAXIMUM_1 = Pattern.compile("maximum");
	public static final Pattern MEASUREFUNCTION_MAXIMUM_2 = Pattern.compile("max");
	public static final Pattern MEASUREFUNCTION_MINIMUM_1 = Pattern.compile("minimum");
	public static final Pattern MEASUREFUNCTION_MINIMUM_2 = Pattern.compile("min");
	public static final Pattern MEASUREFUNCTION_AVERAGE_1 = Pattern.compile("average");
	public static final Pattern MEASUREFUNCTION_AVERAGE_2 = Pattern.compile("avg");
	public static final Pattern MEASUREFUNCTION_STANDARDVARIANCE_1 = Pattern.compile("standard variance");
	public static final Pattern MEASUREFUNCTION_STANDARDVARIANCE_2 = Pattern.compile("std variance");
	public static final Pattern MEASUREFUNCTION_COUNT_1 = Pattern.compile("^count$");
	public static final Pattern MEASUREFUNCTION_NUMBER_1 = Pattern.compile("^number$");
	public static final Pattern MEASUREFUNCTION_NUMBER_2 = Pattern.compile("^no$");
	public static final Pattern MEASUREFUNCTION_NUMBER_3 = Pattern.compile("^no.$");
	public static final Pattern MEASUREFUNCTION_COUNT_2 = Pattern.compile("^ct$");
	public static final Pattern MEASUREFUNCTION_DISTINCTCOUNT_1 = Pattern.compile("^distinct count$");
	public static final Pattern MEASUREFUNCTION_DISTINCTCOUNT_2 = Pattern.compile("^dt count$");
	public static final Pattern MEASUREFUNCTION_MEDIAN_1 = Pattern.compile("^median$");
	public static final Pattern MEASUREFUNCTION_MODE_1 = Pattern.compile("^mode$");
	public static final Pattern MEASUREFUNCTION_MODE_2 = Pattern.compile("^stats_mode$");
	public static final Pattern MEASUREFUNCTION_MODE_3 = Pattern.compile("^stats mode$");
	public static final Pattern DIMENSIONFUNCTION_ACUTAL_1 = Pattern.compile("^actual$");
	public static final Pattern DIMENSIONFUNCTION_RANGE_1 = Pattern.compile("^range$");
	public static final Pattern DIMENSIONFUNCTION_DIMENSION_1 = Pattern.compile("^dimension$");
	public static final Pattern DIMENSIONFUNCTION_MEASURE_1 = Pattern.compile("^measure$");
	public static final Pattern DIMENSIONFUNCTION_YEAR_1 = Pattern.compile("^year$");
	public static final Pattern DIMENSIONFUNCTION_YEAR_2 = Pattern.compile("^yr$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_1 = Pattern.compile("^quarter year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_2 = Pattern.compile("^quarter and year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_3 = Pattern.compile("^quarter & year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_4 = Pattern.compile("^quat year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_5 = Pattern.compile("^quat and year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_6 = Pattern.compile("^quat & year$");
	public static final Pattern DIMENSIONFUNCTION_MONTHYEAR_1 = Pattern.compile("^month & year$");
	public static final Pattern DIMENSIONFUNCTION_MONTHYEAR_2 = Pattern.compile("^month year$");
	public static final Pattern DIMENSIONFUNCTION_WEEKYEAR_1 = Pattern.compile("^week & year$");
	public static final Pattern DIMENSIONFUNCTION_WEEKYEAR_2 = Pattern.compile("^week year$");
	public static final Pattern DIMENSIONFUNCTION_DATE_1 = Pattern.compile("^date$");
	public static final Pattern DIMENSIONFUNCTION_DATE_2 = Pattern.compile("^fulldate$");
	public static final Pattern DIMENSIONFUNCTION_DATE_3 = Pattern.compile("^full date$");
	public static final Pattern DIMENSIONFUNCTION_DATETIME_1 = Pattern.compile("^date and time$");
}
