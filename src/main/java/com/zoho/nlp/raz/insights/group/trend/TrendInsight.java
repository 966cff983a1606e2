/*
 * Gathers the trend results for one measure column grouped by a date column. The constructor fixes
 * the two columns. The start/end summary, final-year trend, longest trend and largest change are
 * attached afterwards through setters, in any order. Each part stays null until its setter is
 * called.
 */
package com.zoho.nlp.raz.insights.group.trend;

import com.zoho.nlp.sql.Column;

public class TrendInsight {

	private Column groupByDateCol;
	private Column measureCol;
	private StartEndTimeInsight startEndTimeInsight;
	private FinalYearTrendInsight finalYearTrendInsight;
	private LongestTrendInsight longestTrendInsight;
	private LargestChangeTrend largestChangeTrend;
	
	/**
	 * Only the columns are set here, so all four sub-insights start out null.
	 */
	public TrendInsight(Column groupByDateCol, Column measureCol)
	{
		this.groupByDateCol = groupByDateCol;
		this.measureCol = measureCol;
	}
	
	public void setStartEndTimeInsight(StartEndTimeInsight startEndTimeInsight)
	{
		this.startEndTimeInsight = startEndTimeInsight;
	}
	
	public void setFinalYearTrendInsight(FinalYearTrendInsight finalYearTrendInsight)
	{
		this.finalYearTrendInsight = finalYearTrendInsight;
	}
	
	public void setLongestTrendInsight(LongestTrendInsight longestTrendInsight)
	{
		this.longestTrendInsight = longestTrendInsight;
	}
	/**
	 * Calling a setter again replaces the earlier value, and passing null clears it.
	 */
	public void setLargestChangeTrend(LargestChangeTrend largestChangeTrend)
	{
		this.largestChangeTrend = largestChangeTrend;
	}
	public Column getGroupByDateCol() {
		return groupByDateCol;
	}

	public Column getMeasureCol() {
		return measureCol;
	}

	/**
	 * Returns null if setStartEndTimeInsight has not been called; the other sub-insight getters
	 * below behave the same way.
	 */
	public StartEndTimeInsight getStartEndTimeInsight() {
		return startEndTimeInsight;
	}

	public FinalYearTrendInsight getFinalYearTrendInsight() {
		return finalYearTrendInsight;
	}

	public LongestTrendInsight getLongestTrendInsight() {
		return longestTrendInsight;
	}

	public LargestChangeTrend getLargestChangeTrend() {
		return largestChangeTrend;
	}

}
