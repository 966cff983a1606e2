/*
 * Summarises a trend between a start and an end time. It keeps the value at each end, plus the
 * highest and lowest change percentages, each with an array of string values. Everything is set in
 * the constructor and read through getters.
 */
package com.zoho.nlp.raz.insights.group.trend;

public class StartEndTimeInsight {
	
	private Long startTime;
	private Long endTime;
	private String startValue;
	private String endValue;
	/**
	 * Each percentage below is paired with an array of values; both the percentages and the arrays
	 * may be null.
	 */
	private Double highestChgPCT;
	private String[] highectChgVals;
	private Double lowestChgPCT;
	private String[] lowestChgVals; 
	
	/**
	 * Both times are Long and both values are String, so swapped arguments still compile; callers
	 * must follow this order.
	 */
	public StartEndTimeInsight(Long startTime, Long endTime, String startValue, String endValue, Double highestChgPCT, String[] highectChgVals, Double lowestChgPCT, String[] lowestChgVals)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.startValue = startValue;
		this.endValue = endValue;
		this.highestChgPCT = highestChgPCT;
		this.highectChgVals = highectChgVals;
		this.lowestChgPCT = lowestChgPCT;
		this.lowestChgVals = lowestChgVals;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public String getStartValue() {
		return startValue;
	}

	public String getEndValue() {
		return endValue;
	}

	public Double getHighestChgPCT() {
		return highestChgPCT;
	}

	public String[] getHighectChgVals() {
		// Returns the stored array itself, so changes made through it show up here;
		// getLowestChgVals behaves the same way.
		return highectChgVals;
	}

	public Double getLowestChgPCT() {
		return lowestChgPCT;
	}

	public String[] getLowestChgVals() {
		return lowestChgVals;
	}
	
	
}
