/*
 * Builds one TrendOverallSummary for each measure index in a TrendInsightData1. It gives each
 * summary that index's TrendInsight1 list along with the data's shared start and end timestamps.
 * The summaries are kept by index, in the order the data's map yields them.
 */
package com.zoho.nlp.raz.insights;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrendInsightSummary {

	/**
	 * Repeated calls to summarizeTrendInsights add to this one map, and an index seen again
	 * replaces its earlier summary.
	 */
	Map<Integer, TrendOverallSummary> trendOverallSummaryMap = new LinkedHashMap<Integer, TrendOverallSummary>();

	public TrendInsightSummary() {

	}

	public void summarizeTrendInsights(TrendInsightData1 trendAnalysisData, InsightColumn2[] dataColumns) {
		Map<Integer, List<TrendInsight1>> trendInsight = trendAnalysisData.getMeasureIndexVSTrendInsights();
		Long startTimeStamp = trendAnalysisData.getStartTimeStamp();
		Long endTimeStamp = trendAnalysisData.getEndTimeStamp();
		for (Map.Entry<Integer, List<TrendInsight1>> entry : trendInsight.entrySet()) {
			Integer dataColumnIndex = entry.getKey();
			List<TrendInsight1> trendInsights = entry.getValue();
			TrendOverallSummary trendOverallSummary = new TrendOverallSummary();
			trendOverallSummary.analyzeTrendOverallSummary(trendInsights, startTimeStamp, endTimeStamp);
			trendOverallSummaryMap.put(dataColumnIndex, trendOverallSummary);
		}
	}

	public Map<Integer, TrendOverallSummary> getTrendOverallSummaries() {
		return trendOverallSummaryMap;
	}

}
