/*
 * Pairs arrays of dimension and measure columns with a two-level map of InsightData; the map
 * starts empty and is filled through the reference its getter returns.
 */
package com.zoho.nlp.raz.insights;

import java.util.HashMap;
import java.util.Map;

public class Insight2 {

	private InsightColumn2[] dimensionCols;
	private InsightColumn2[] measureCols;

	/**
	 * The outer key is a measure index and the inner key a dimension index, both integers into the
	 * arrays above.
	 */
	private Map<Integer, Map<Integer, InsightData>> meaIndVSDimIndVSInsight;

	public Insight2(InsightColumn2[] dimensionCols,
			InsightColumn2[] measureCols) {
		this.dimensionCols = dimensionCols;
		this.measureCols = measureCols;
		this.meaIndVSDimIndVSInsight = new HashMap<>();
	}

	public InsightColumn2[] getDimensionCols() {
		return dimensionCols;
	}

	public InsightColumn2[] getMeasureCols() {
		return measureCols;
	}

	public Map<Integer, Map<Integer, InsightData>> getMeasureIndexVSLevelVSInsight() {
		return meaIndVSDimIndVSInsight;
	}

}
