/*
 * Carries per-measure-index lists of TrendInsight1 results, which it passes to the InsightData3
 * constructor, together with a start and an end timestamp; the no-argument constructor leaves both
 * timestamps null.
 */
package com.zoho.nlp.raz.insights;

import java.util.List;
import java.util.Map;

public class TrendInsightData1 extends InsightData3{
	
	private Long startTimeStamp = null;
	private Long endTimeStamp = null;

	public TrendInsightData1() {
		
		super();
	}

	public TrendInsightData1(Map<Integer, List<TrendInsight1>> measureIndexVSTrendInsights, Long startTimeStamp, Long endTimeStamp) {

		super(measureIndexVSTrendInsights);
		this.startTimeStamp = startTimeStamp;
		this.endTimeStamp = endTimeStamp;
	}

	public Long getStartTimeStamp() {
		return startTimeStamp;
	}

	public Long getEndTimeStamp() {
		return endTimeStamp;
	}
	
	
	

}
