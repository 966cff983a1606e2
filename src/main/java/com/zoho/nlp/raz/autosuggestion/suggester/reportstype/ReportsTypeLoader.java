/*
 * Keeps a static map from lowercase report type names to VisualizationType values, built on first
 * use by getReportsTypes; ReportsTypeFinder looks a typed name up in it after lowercasing and
 * trimming.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.reportstype;

import com.zoho.nlp.raz.interpretation.VisualizationType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the report types that can be suggested, each under the name a user types for it.
 */
public class ReportsTypeLoader {

	/**
	 * Null until loaded; loadReportsType only replaces it with a finished map.
	 */
	static Map<String, VisualizationType> reportsTypes = null;

	public static synchronized void loadReportsType() {
		// Filled in a local map and assigned only when complete; the LinkedHashMap keeps this
		// insertion order for anyone iterating it.
		Map<String, VisualizationType> types = new LinkedHashMap<String, VisualizationType>();
		types.put("bar chart", VisualizationType.CHART__BAR);
		types.put("line chart", VisualizationType.CHART__LINE);
		types.put("area chart", VisualizationType.CHART__AREA);
		types.put("pie chart", VisualizationType.CHART__PIE);
		types.put("ring chart", VisualizationType.CHART__RING);
		types.put("stacked bar chart", VisualizationType.CHART__STACKED_BAR);
		types.put("combo chart", VisualizationType.CHART__COMBO);
		types.put("scatter chart", VisualizationType.CHART__SCATTER);
		types.put("bubble chart", VisualizationType.CHART__BUBBLE);
		types.put("funnel chart", VisualizationType.CHART__FUNNEL);
		types.put("web chart", VisualizationType.CHART__WEB);
		types.put("table", VisualizationType.CHART__TABLE);
		types.put("pivot", VisualizationType.PIVOT);
		types.put("summary", VisualizationType.SUMMARY);
		types.put("widget", VisualizationType.WIDGET);
		reportsTypes = types;
	}

	static Map<String, VisualizationType> getReportsTypes() {
		// The null check runs outside the lock, so two first callers may both load; each load
		// builds identical contents, so either map serves.
		if (reportsTypes == null) {
			loadReportsType();
		}
		return reportsTypes;
	}
}
