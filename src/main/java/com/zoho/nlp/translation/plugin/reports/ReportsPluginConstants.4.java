package com.zoho.nlp.translation.plugin.reports;

import java.util.regex.Pattern;

// Allowed function name lists, default function names, and the regex patterns that identify report and chart types.
public class ReportsPluginConstants
{
	
	/**PERCENTAGE SUPPORTING COLUMN FUNCTIONS*/
	public static final String[] ALLOWED_TOPBOTCRITERIATAGGED_PERCENTCOLUMNFUNCTIONS ={"sum","max","min","average","stddev","variance","count","dc","actual","median","mode","frequency"};
	public static final String[] ALLOWED_TOPBOTCRITERIATAGGED_NUMERICCOLUMNFUNCTIONS = {"sum","max","min","average","stddev","variance","count","dc","actual","median","mode","frequency","absolute","acos","acosh","acot","asin","asinh","atan","atanh"};
	public static final String[] ALLOWED_TOPBOTCRITERIATAGGED_TEXTCOLUMNFUNCTIONS = {"count","dc","frequency"};
	public static final String[] ALLOWED_NUMERICCRITERIATAGGED_PERCENTCOLUMNFUNCTIONS = {"sum","max","min","average","stddev","variance","count","dc","actual","median","mode","frequency","absolute","acos","acosh","acot","asin","asinh","atan","atanh"};
	public static final String[] ALLOWED_CRITERIATAGGED_TEXTCOLUMNFUNCTIONS ={"actual","count","dc","frequency"};
	
	/**LOOKUP COLUMN FUNCTIONS*/
	public static final String[] ALLOWED_DIMENSIONTAGGED_NUMERIC_LOOKUPCOLUMNFUNCTIONS = {"measure","dimension","range"};
	public static final String[] ALLOWED_DIMENSIONTAGGED_TEXT_LOOKUPCOLUMNFUNCTIONS = {"actual"};
	public static final String[] ALLOWED_MEASURETAGGED_NUMERIC_LOOKUPCOLUMNFUNCTIONS = {"max","min","count","dc","frequency"};
	public static final String[] ALLOWED_MEASURETAGGED_TEXT_LOOKUPCOLUMNFUNCTION = {"count", "distinct count"};
	public static final String[] ALLOWED_CRITERIAKEYTAGGED_LOOKUPCOLUMNFUNCTIONS = {"count","max","min","dc","actual","frequency"};
	public static final String[] ALLOWED_MEASURETAGGED_TABLE = {"sum","max","min","average","stddev","variance","median","mode","count","dc","actual"};
	public static final String[] ALLOWED_DIMENSIONTAGGED_TABLE = {"sum","max","min","average","stddev","variance","median","mode","count","dc","actual"};
	public static final String[] ALLOWED_CRITERIAKEYTAGGED_TABLE = {"sum","max","min","average","stddev","variance","median","mode","count","dc","actual"};
	
	/**DEFAULT COLUMN FUNCTIONS*/
	public static final String DEFAULT_DIMENSIONTAGGED_NUMERICCOLUMNFUNCTION = "dimension";
	public static final String DEFAULT_DIMENSIONTAGGED_TEXTCOLUMNFUNCTION = "actual";
	public static final String DEFAULT_DIMENSIONTAGGED_PERCENTCOLUMNFUNCTION = "dimension";
	public static final String DEFAULT_MEASURETAGGED_NUMERICCOLUMNFUNCTION = "sum";
	public static final String DEFAULT_MEASURETAGGED_TEXTCOLUMNFUNCTION = "count";
	public static final String DEFAULT_MEASURETAGGED_PERCENTCOLUMNFUNCTION = "dimension";
	public static final String DEFAULT_CRITERIATAGGED_NUMERICCOLUMNFUNCTION = "actual";
	public static final String DEFAULT_CRITERIATAGGED_TEXTCOLUMNFUNCTION = "actual";
	public static final String DEFAULT_DIMENSIONFUNCTION = "actual";
	public static final String DEFAULT_DATEFUNCTION = "year";
	public static final String DEFAULT_DIMENSIONTAGGED_LOOKUPCOLUMNFUNCTION = "dimension";
	public static final String DEFAULT_MEASURETAGGED_LOOKUPCOLUMNFUNCTION = "count";
	public static final String DEFAULT_CRITERIAKEYTAGGED_LOOKUPCOLUMNFUNCTION = "actual";
	public static final String DEFAULT_NUMERICCRITERIATAGGED_TEXTCOLUMNFUNCTION="actual";
	public static final String DEFAULT_NUMERICCRITERIATAGGED_PERCENTCOLUMNFUNCTION="actual";
	public static final String DEFAULT_NUMERICCRITERIATAGGED_NUMERICCOLUMNFUNCTION="actual";
	public static final String DEFAULT_TOPBOTCRITERIATAGGED_NUMERICCOLUMNFUNCTION="sum";
	public static final String DEFAULT_TOPBOTCRITERIATAGGED_PERCENTCOLUMNFUNCTION="actual";
	public static final String DEFAULT_TOPBOTCRITERIATAGGED_TEXTCOLUMNFUNCTION="count";
	public static final String DEFAULT_FORMULACOLUMNFUNCTION="actual";
	public static final String DEFAULT_MEASURETAGGED_TABLE="count";
	public static final String DEFAULT_DIMENSIONTAGGED_TABLE="actual";
	public static final String DEFAULT_CRITERIAKEYTAGGED_TABLE="actual";
	
	public static final String IMPLICIT_DIMENSION_DATEFUNCTION="year";

	/**Report Type Pattern*/
	public static final Pattern SUMMARYREPORT_PATTERN_1 = Pattern.compile("^summary");
	public static final Pattern SUMMARYREPORT_PATTERN_2 = Pattern.compile("^summary view");
	public static final Pattern SUMMARYREPORT_PATTERN_3 = Pattern.compile("^view summary");
	public static final Pattern SUMMARYREPORT_PATTERN_4 = Pattern.compile("^summary chart");

	public static final Pattern PIVOTREPORT_PATTERN_1 = Pattern.compile("^pivot$");
	public static final Pattern PIVOTREPORT_PATTERN_2 = Pattern.compile("^pivot view$");
	public static final Pattern PIVOTREPORT_PATTERN_3 = Pattern.compile("^view pivot$");

	public static final Pattern WIDGETREPORT_PATTERN_1 = Pattern.compile("^widget$");
	public static final Pattern WIDGETREPORT_PATTERN_2 = Pattern.compile("^widget view$");
	public static final Pattern WIDGETREPORT_PATTERN_3 = Pattern.compile("^view widget$");
	public static final Pattern WIDGETREPORT_PATTERN_4 = Pattern.compile("^chart widget$");
	public static final Pattern WIDGETREPORT_PATTERN_5 = Pattern.compile("^widget chart$");

	/**CHARTREPORT - TABLE_PATTERN*/
	public static final Pattern CHARTREPORT_TABLE_PATTERN_1 = Pattern.compile("^table$");
	public static final Pattern CHARTREPORT_TABLE_PATTERN_2 = Pattern.compile("^table view$");
	public static final Pattern CHARTREPORT_TABLE_PATTERN_3 = Pattern.compile("^table chart$");
	public static final Pattern CHARTREPORT_TABLE_PATTERN_4 = Pattern.compile("^chart table$");

	/**CHARTREPORT - PIE_PATTERN*/
	public static final Pattern CHARTREPORT_PIE_PATTERN_1 = Pattern.compile("^pie$");
	public static final Pattern CHARTREPORT_PIE_PATTERN_2 = Pattern.compile("^pie chart$");
	public static final Pattern CHARTREPORT_PIE_PATTERN_3 = Pattern.compile("^chart pie$");
	public static final Pattern CHARTREPORT_PIE_PATTERN_4 = Pattern.compile("^piechart$");

	/**CHARTREPORT - RING_PATTERN*/
	public static final Pattern CHARTREPORT_RING_PATTERN_1 = Pattern.compile("^ring$");
	public static final Pattern CHARTREPORT_RING_PATTERN_2 = Pattern.compile("^ring chart$");
	public static final Pattern CHARTREPORT_RING_PATTERN_3 = Pattern.compile("^chart ring$");
	public static final Pattern CHARTREPORT_RING_PATTERN_4 = Pattern.compile("^ringchart$");

	/**CHARTREPORT - BAR_PATTERN*/
	public static final Pattern CHARTREPORT_BAR_PATTERN_1 = Pattern.compile("^bar$");
	public static final Pattern CHARTREPORT_BAR_PATTERN_2 = Pattern.compile("^bar chart$");
	public static final Pattern CHARTREPORT_BAR_PATTERN_3 = Pattern.compile("^chart bar$");

	/**CHARTREPORT - STACKEDBAR_PATTERN*/
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_1 = Pattern.compile("^stacked$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_2 = Pattern.compile("^stacked bar$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_3 = Pattern.compile("^stacked chart$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_4 = Pattern.compile("^stacked bar chart$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_5= Pattern.compile("^chart stacked$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_6= Pattern.compile("^chart stacked bar$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_7= Pattern.compile("^chart bar stacked$");

	/**CHARTREPORT - STACKEDAREA_PATTERN*/
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_1 = Pattern.compile("^stacked area$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_2 = Pattern.compile("^stacked area chart$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_3 = Pattern.compile("^chart stacked area$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_4 = Pattern.compile("^area stacked$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_5 = Pattern.compile("^area stacked chart$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_6 = Pattern.compile("^chart area stacked$");

	/**CHARTREPORT - STACKED_AREA_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_1= Pattern.compile("^stacked area with points$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_2=  Pattern.compile("^stacked area with points chart$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_3=  Pattern.compile("^stacked area points chart$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_4=  Pattern.compile("^chart stacked area with points$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_5=  Pattern.compile("^chart stacked area points$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_6=  Pattern.compile("^stacked area with points$");

	/**CHARTREPORT - STACKED_SMOOTH_AREA_PATTERN*/
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_1 = Pattern.compile("^stacked smooth area$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_2 = Pattern.compile("^stacked smooth area chart$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_3 = Pattern.compile("^chart stacked smooth area$");

	/**CHARTREPORT - STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_1 =  Pattern.compile("^stacked smooth area with points$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_2 =  Pattern.compile("^stacked smooth area with points chart$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_3 =  Pattern.compile("^chart stacked smooth area with points$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_4 =  Pattern.compile("^stacked smooth area points chart$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_5 =  Pattern.compile("^chart stacked smooth area points$");

	/**CHARTREPORT - LINE_PATTERN*/
	public static final Pattern CHARTREPORT_LINE_PATTERN_1 = Pattern.compile("^line$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_2 = Pattern.compile("^trend$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_3 = Pattern.compile("^line chart$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_4 = Pattern.compile("^chart line$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_5 = Pattern.compile("^trend chart$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_6 = Pattern.compile("^chart trend$");

	/**CHARTREPORT - LINE_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_1= Pattern.compile("^line with points$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_2=  Pattern.compile("^line chart with points$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_3 =  Pattern.compile("^line points chart$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_4 =  Pattern.compile("^line point chart$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_5 =  Pattern.compile("^chart line point$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_6 =  Pattern.compile("^chart point line$");

	/**CHARTREPORT - SMOOTH_LINE_PATTERN*/
	public static final Pattern CHARTREPORT_SMOOTH_LINE_PATTERN_1 =  Pattern.compile("^smooth line$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_PATTERN_2 =  Pattern.compile("^line smooth$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_PATTERN_3 =  Pattern.compile("^smooth line chart$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_PATTERN_4 =  Pattern.compile("^line smooth chart$");

	/**CHARTREPORT - SMOOTH_LINE_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_1 =  Pattern.compile("^smooth line with points$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_2 =  Pattern.compile("^smooth line points$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_3 =  Pattern.compile("^smooth line point$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_4 =  Pattern.compile("^smooth line with points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_5 =  Pattern.compile("^smooth line points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_6 =  Pattern.compile("^smooth line point chart$");

	/**CHARTREPORT - STEP_PATTERN*/
	public static final Pattern CHARTREPORT_STEP_PATTERN_1 =  Pattern.compile("^step$");
	public static final Pattern CHARTREPORT_STEP_PATTERN_2 =  Pattern.compile("^chart step$");
	public static final Pattern CHARTREPORT_STEP_PATTERN_3 =  Pattern.compile("^step chart$");

	/**CHARTREPORT - SCATTER_PATTERN*/
	public static final Pattern CHARTREPORT_SCATTER_PATTERN_1 =  Pattern.compile("^scatter$");
	public static final Pattern CHARTREPORT_SCATTER_PATTERN_2 =  Pattern.compile("^chart scatter$");
	public static final Pattern CHARTREPORT_SCATTER_PATTERN_3 =  Pattern.compile("^scatter chart$");

	/**CHARTREPORT - PIVOT_PATTERN*/
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_1 =  Pattern.compile("^pivot chart$");
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_2 =  Pattern.compile("^pivot view$");
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_3 =  Pattern.compile("^pivot$");
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_4 =  Pattern.compile("^chart pivot$");
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_5 =  Pattern.compile("^view pivot$");

	/**CHARTREPORT - AREA_PATTERN*/
	public static final Pattern CHARTREPORT_AREA_PATTERN_1 =  Pattern.compile("^area$");
	public static final Pattern CHARTREPORT_AREA_PATTERN_2 =  Pattern.compile("^area chart$");
	public static final Pattern CHARTREPORT_AREA_PATTERN_3 =  Pattern.compile("^chart area$");

	/**CHARTREPORT - AREA_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_1 =  Pattern.compile("^area with points$");
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_2 =  Pattern.compile("^area with points chart$");
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_3 =  Pattern.compile("^chart area with points$");
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_4 =  Pattern.compile("^area points chart$");
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_5 =  Pattern.compile("^chart area points$");

	/**CHARTREPORT - SMOOTH_AREA_PATTERN*/
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_1 =  Pattern.compile("^smooth area$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_2 =  Pattern.compile("^smooth area chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_3 =  Pattern.compile("^chart smooth area$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_4 =  Pattern.compile("^area smooth chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_5 =  Pattern.compile("^chart area smooth$");

	/**CHARTREPORT - SMOOTH_AREA_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_1 =  Pattern.compile("^smooth area with points$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_2 =  Pattern.compile("^smooth area with points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_3 =  Pattern.compile("^chart smooth area with points$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_4 =  Pattern.compile("^smooth area points$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_5 =  Pattern.compile("^smooth area points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_6 =  Pattern.compile("^smooth area points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_7 =  Pattern.compile("^chart smooth area points$");

	/**CHARTREPORT - FUNNEL_PATTERN*/
	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_1 =  Pattern.compile("^funnel$");
	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_2 =  Pattern.compile("^funnel chart$");
	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_3 =  Pattern.compile("^chart funnel$");

	/**CHARTREPORT - WEB_PATTERN*/
	public static final Pattern CHARTREPORT_WEB_PATTERN_1 =  Pattern.compile("^web$");
	public static final Pattern CHARTREPORT_WEB_PATTERN_2 =  Pattern.compile("^web chart$");
	public static final Pattern CHARTREPORT_WEB_PATTERN_3 =  Pattern.compile("^chart web$");

	/**CHARTREPORT - WEB_WITHOUT_FILL_PATTERN*/
	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_1=  Pattern.compile("^web without fill$");
	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_2=  Pattern.compile("^web without fill chart$");
	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_3=  Pattern.compile("^chart web without fill$");

	/**CHARTREPORT - COMBO_PATTERN*/
	public static final Pattern CHARTREPORT_COMBO_PATTERN_1= Pattern.compile("^combo$");
	public static final Pattern CHARTREPORT_COMBO_PATTERN_2=  Pattern.compile("^combo chart$");
	public static final Pattern CHARTREPORT_COMBO_PATTERN_3= Pattern.compile("^chart combo$");

	/**CHARTREPORT - COMBO_STACKED_BAR_PATTERN*/
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_1 = Pattern.compile("^combo stacked bar$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_2 = Pattern.compile("^combo stacked bar chart$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_3 = Pattern.compile("^chart combo stacked bar$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_4 = Pattern.compile("^combo stacked chart$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_5 = Pattern.compile("^chart combo stacked$");

	/**CHARTREPORT - COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN*/
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_1 = Pattern.compile("^combo stacked bar with smooth line$");

}
