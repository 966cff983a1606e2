/*
 * Describes the final year of a trend. It keeps a trend type plus a highest and a lowest entry,
 * each a string paired with a Double. All three are set in the constructor and read back through
 * getters.
 */
package com.zoho.nlp.raz.insights.group.trend;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.raz.insights.TrendType;

public class FinalYearTrendInsight {

	private TrendType finalYearTrend;
	/**
	 * Each entry pairs a String with a Double; the lowest entry below has the same shape.
	 */
	private Pair<String, Double> finalYearHighestValue;
	private Pair<String, Double> finalYearLowestValue;
	
	public FinalYearTrendInsight(TrendType finalYearTrend, Pair<String,Double> finalYearHighestValue, Pair<String,Double> finalYearLowestValue)
	{
		this.finalYearTrend = finalYearTrend;
		this.finalYearHighestValue = finalYearHighestValue;
		this.finalYearLowestValue = finalYearLowestValue;
	}
	/**
	 * Returns the finalYearTrend field under a name that adds "Type".
	 */
	public TrendType getFinalYearTrendType()
	{
		return finalYearTrend;
	}
	public Pair<String, Double> getFinalYearHighestValue()
	{
		return finalYearHighestValue;
	}
	public Pair<String, Double> getFinalYearLowestValue()
	{
		return finalYearLowestValue;
	}
}
