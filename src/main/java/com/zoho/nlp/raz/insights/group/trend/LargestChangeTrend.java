/*
 * Records the largest change in a trend. It keeps a change type plus the largest change as a
 * percentage and as an absolute amount, each with its own Long time. The values are fixed in the
 * constructor and read through getters.
 */
package com.zoho.nlp.raz.insights.group.trend;

import com.zoho.nlp.raz.insights.ChangeType;

public class LargestChangeTrend {
	
	private ChangeType changeType;
	/**
	 * All fields use boxed types, so any of them can be null.
	 */
	private Double largestChgPCT;
	private Long largestChgPCTTime;
	/**
	 * The absolute change is held as a String, while the percentage change above is a Double.
	 */
	private String largetChgABS;
	private Long largestChgABSTime;
	public LargestChangeTrend( ChangeType changeType, Double largestChgPCT, Long largestChgPCTTime, String largetChgABS, Long largestChgABSTime)
	{
		this.changeType = changeType;
		this.largestChgPCT = largestChgPCT;
		this.largestChgPCTTime = largestChgPCTTime;
		this.largetChgABS = largetChgABS;
		this.largestChgABSTime = largestChgABSTime;
	}
	public ChangeType getChangeType() {
		return changeType;
	}
	public Double getLargestChgPCT() {
		return largestChgPCT;
	}
	public Long getLargestChgPCTTime() {
		return largestChgPCTTime;
	}
	public String getLargetChgABS() {
		return largetChgABS;
	}
	public Long getLargestChgABSTime() {
		return largestChgABSTime;
	}

}
