/*
 * Works out which report or chart type a phrase names by running a shared OpenNLP RegexNameFinder
 * over the joined tokens and mapping the label of the longest match to a VisualizationType. The
 * finder is built once in the static block from a map of labels to pattern arrays in
 * ReportsPluginConstants, and each label is the type given to the spans its patterns match. The
 * constructor does all the work; getVisualizationType only returns the stored result, which stays
 * UNKNOWN when the tokens are null or empty or when no recognised match is found.
 */
package com.zoho.nlp.raz.interpretation;

import com.zoho.nlp.translation.plugin.reports.ReportsPluginConstants;

import java.util.HashMap;
import java.util.regex.Pattern;

import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.util.Span;

public class RAZVisualization {
	
	/**
	 * Shared by all instances and built once in the static initializer, before any constructor can
	 * use it.
	 */
	private static final RegexNameFinder REPORTS_TYPE_FINDER;
	
	private VisualizationType visualizationType = VisualizationType.UNKNOWN;
	
	static {
		// Each key becomes the type of the spans its patterns match, and getBestSpanType passes
		// that key on to InterpretationUtil.getVisualizationType, so renaming a key changes the
		// string that method receives.
		HashMap<String, Pattern[]> reportTypePatternMap = new HashMap();
		reportTypePatternMap.put("summary_", ReportsPluginConstants.SUMMARY_PATTERNARR);
		reportTypePatternMap.put("pivot_", ReportsPluginConstants.PIVOT_PATTERNARR);
		reportTypePatternMap.put("widget_", ReportsPluginConstants.WIDGET_PATTERNARR);
		
		reportTypePatternMap.put("chart_table chart", ReportsPluginConstants.CHART_TABLE_PATTERNARR);
		
		reportTypePatternMap.put("chart_pie", ReportsPluginConstants.CHART_PIE_PATTERNARR);
		reportTypePatternMap.put("chart_ring", ReportsPluginConstants.CHART_RING_PATTERNARR);
		
		reportTypePatternMap.put("chart_bar", ReportsPluginConstants.CHART_BAR_PATTERNARR);
		reportTypePatternMap.put("chart_stacked bar", ReportsPluginConstants.CHART_STACKEDBAR_PATTERNS);
		
		reportTypePatternMap.put("chart_stacked area", ReportsPluginConstants.CHART_STACKED_AREA_PATTERNS);
		reportTypePatternMap.put("chart_stacked area with points", ReportsPluginConstants.CHART_STACKED_AREA_WITH_POINTS_PATTERNS);
		reportTypePatternMap.put("chart_stacked smooth area", ReportsPluginConstants.CHART_STACKED_SMOOTH_AREA_PATTERNS);
		reportTypePatternMap.put("chart_stacked smooth area with points", ReportsPluginConstants.CHART_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERNS);
		
		reportTypePatternMap.put("chart_line", ReportsPluginConstants.CHART_LINE_PATTERNS);
		reportTypePatternMap.put("chart_line with points", ReportsPluginConstants.CHART_LINE_WITH_POINTS_PATTERNS);
		reportTypePatternMap.put("chart_smooth line", ReportsPluginConstants.CHART_SMOOTH_LINE_PATTERNS);
		reportTypePatternMap.put("chart_smooth line with points", ReportsPluginConstants.CHART_SMOOTH_LINE_WITH_POINTS_PATTERNS);
		reportTypePatternMap.put("chart_step", ReportsPluginConstants.CHART_STEP_PATTERNS);
		reportTypePatternMap.put("chart_scatter", ReportsPluginConstants.CHART_SCATTER_PATTERNS);
		
		reportTypePatternMap.put("chart_area", ReportsPluginConstants.CHART_AREA_PATTERNS);
		reportTypePatternMap.put("chart_area with points", ReportsPluginConstants.CHART_AREA_WITH_POINTS_PATTERNS);
		reportTypePatternMap.put("chart_smooth area", ReportsPluginConstants.CHART_SMOOTH_AREA_PATTERNS);
		reportTypePatternMap.put("chart_smooth area with points", ReportsPluginConstants.CHART_SMOOTH_AREA_WITH_POINTS_PATTERNS);
		
		reportTypePatternMap.put("chart_funnel", ReportsPluginConstants.CHART_FUNNEL_PATTERNARR);
		
		reportTypePatternMap.put("chart_web", ReportsPluginConstants.CHART_WEB_PATTERNARR);
		reportTypePatternMap.put("chart_web without fill", ReportsPluginConstants.CHART_WEB_WITHOUT_FILL_PATTERNS);
		
		reportTypePatternMap.put("chart_combo", ReportsPluginConstants.CHART_COMBO_PATTERNARR);
		reportTypePatternMap.put("chart_combo stacked bar", ReportsPluginConstants.CHART_COMBO_STACKED_BAR_PATTERNS);
		reportTypePatternMap.put("chart_combo bar with smooth line", ReportsPluginConstants.CHART_COMBO_BAR_WITH_SMOOTH_LINE_PATTERNS);
		reportTypePatternMap.put("chart_combo stacked bar with smooth line", ReportsPluginConstants.CHART_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERNS);
		
		reportTypePatternMap.put("chart_map scatter", ReportsPluginConstants.CHART_MAPSCATTER_PATTERNS);
		reportTypePatternMap.put("chart_map bubble", ReportsPluginConstants.CHART_MAPBUBBLE_PATTERNS);
		reportTypePatternMap.put("chart_map filled", ReportsPluginConstants.CHART_MAPFILLED_PATTERNS);
		
		reportTypePatternMap.put("chart_bubble", ReportsPluginConstants.CHART_BUBBLE_PATTERNS);
		reportTypePatternMap.put("chart_packed bubble", ReportsPluginConstants.CHART_PACKED_BUBBLE_PATTERNS);
		
		reportTypePatternMap.put("chart_butterfly", ReportsPluginConstants.CHART_BUTTERFLY_PATTERNS);
		
		REPORTS_TYPE_FINDER = new RegexNameFinder(reportTypePatternMap);
	}
	
	public RAZVisualization(String[] rawTypeTokens) {
		if(rawTypeTokens != null){
			String visulaziationType = null;
			StringBuilder stringBuilder = new StringBuilder();
			// Every token gets a leading space, so ["stacked", "bar"] gives " stacked bar" and the
			// substring(1) below drops the first space. An empty array leaves the builder empty,
			// no search runs and the type stays UNKNOWN.
			for(String rawTypeToken : rawTypeTokens) {
				stringBuilder.append(" ").append(rawTypeToken);
			}
			if(stringBuilder.length() != 0){
				Span visulaziationSpan[] = REPORTS_TYPE_FINDER.find(stringBuilder.toString().substring(1));
				visulaziationType = getBestSpanType(visulaziationSpan);
			}
			 if(visulaziationType != null) {
		   		 this.visualizationType = InterpretationUtil.getVisualizationType(visulaziationType);
		   	 }
		}
	}
	
	/**
	 * Returns the pattern-map key of the longest span, or null when there are no spans to choose
	 * from.
	 */
	public static String getBestSpanType(Span[] spans) {
		Span bestSpan = getBestSpan(spans);
		if(bestSpan !=null) {
			return bestSpan.getType();
		}
		return null;
	}
	
	/**
	 * Picks the span with the greatest end minus start, so a longer phrase wins over a shorter one
	 * inside it; for example, on "stacked bar" a chart_stacked bar span from 0 to 11 (length 11)
	 * beats a chart_bar span from 8 to 11 (length 3). Because the comparison is >=, a tie goes to
	 * the later span in the array, and a zero-length span is still chosen when it is the only one.
	 * A null or empty array gives null.
	 */
	public static Span getBestSpan(Span[] spans) {
		Span bestSpan = null;
		int spanDiff = 0;
		if(spans != null) {
			for(int i=0; i< spans.length; i++) {
				Span tempSpan = spans[i];
				int tempSpanDiff = tempSpan.getEnd() - tempSpan.getStart();
				if(tempSpanDiff >= spanDiff) {
					bestSpan = tempSpan;
					spanDiff = tempSpanDiff;
				}
			}
		}
		return bestSpan;
	}


	public VisualizationType getVisualizationType() {
		return visualizationType;
	}
}
