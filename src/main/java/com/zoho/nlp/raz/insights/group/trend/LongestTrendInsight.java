/*
 * Describes the longest trend in a series. It keeps the trend's value, type, start and end times
 * and amount. It also keeps a Long and a String amount for a sudden reverse after that trend. All
 * seven fields are set in the constructor and read through getters.
 */
package com.zoho.nlp.raz.insights.group.trend;

import com.zoho.nlp.raz.insights.TrendType;

public class LongestTrendInsight {

	private String longestTrendValue;
	private TrendType longestTrendType;
	private Long longestTrendStartTime;
	private Long longestTrendEndTime;
	private String longestTrendAmount;
	/**
	 * Holds a Long, not a flag, and can be null like the other boxed fields.
	 */
	private Long suddenReverseAfterLongTrend;
	private String suddenReverseAfterLongTrendAmount;
	
	/**
	 * Several neighbouring parameters share a type: the two times are both Long, and the value and
	 * amount are both String. Swapping them still compiles, so arguments must follow this exact
	 * order.
	 */
	public LongestTrendInsight(String longestTrendValue, TrendType longestTrendType, Long longestTrendStartTime,  Long longestTrendEndTime, String longestTrendAmount, Long suddenReverseAfterLongTrend, String suddenReverseAfterLongTrendAmount)
	{
		this.longestTrendValue = longestTrendValue;
		this.longestTrendType = longestTrendType;
		this.longestTrendStartTime = longestTrendStartTime;
		this.longestTrendEndTime = longestTrendEndTime;
		this.longestTrendAmount = longestTrendAmount;
		this.suddenReverseAfterLongTrend = suddenReverseAfterLongTrend;
		this.suddenReverseAfterLongTrendAmount=suddenReverseAfterLongTrendAmount;
	}

	public String getLongestTrendValue() {
		return longestTrendValue;
	}

	public TrendType getLongestTrendType() {
		return longestTrendType;
	}

	public Long getLongestTrendStartTime() {
		return longestTrendStartTime;
	}

	public Long getLongestTrendEndTime() {
		return longestTrendEndTime;
	}

	public String getLongestTrendAmount() {
		return longestTrendAmount;
	}

	public Long getSuddenReverseAfterLongTrend() {
		return suddenReverseAfterLongTrend;
	}

	public String getSuddenReverseAfterLongTrendAmount() {
		return suddenReverseAfterLongTrendAmount;
	}

	
}
