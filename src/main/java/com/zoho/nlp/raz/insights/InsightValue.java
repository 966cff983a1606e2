/*
 * Holds one insight result: the function that produced it, fixed at construction, plus the raw
 * numeric value, its formatted text and a label. The three data fields stay null until
 * setInsightData sets them together.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.Numeric;

public class InsightValue {
	
	private InsightFunction insightFunction;
	
	private String insightDataWithFormat;

	private String insightDataLabel;
	
	private Numeric insightDataWithoutFormat;
	
	public InsightValue(InsightFunction insightFunction) {
		
		this.insightFunction	=	insightFunction;
	}
	
	/**
	 * Replaces all three data fields at once, so a later call overwrites an earlier result
	 * completely.
	 */
	public void setInsightData(Numeric insightDataWithoutFormat, String insightDataWithFormat, String insightDataLabel)
	{
		this.insightDataWithoutFormat = insightDataWithoutFormat;
		this.insightDataWithFormat = insightDataWithFormat;
		this.insightDataLabel = insightDataLabel;
	}
	
	public InsightFunction getInsightFunction()
	{
		return this.insightFunction;
	}
	
	public String getInsightDataWithFormat()
	{
		return this.insightDataWithFormat;
	}
	
	public Numeric getInsightDataWithoutFormat() {
		return insightDataWithoutFormat;
	}

	public String getInsightDataLabel() {
		return insightDataLabel;
	}
}
