package com.zoho.nlp.raz.insights;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keep all insights of a measure column
 */

public abstract class InsightData3
{

	/* Key -> measure column Index, Value -> Trend insights of a measure column with group by */
	protected Map<Integer,List<TrendInsight1>> measureIndexVSTrendInsights;

	/**
	 * Starts with an empty mutable map. The other constructor keeps the caller's map as given.
	 */
	public InsightData3()
	{
		measureIndexVSTrendInsights = new HashMap<>();
	}

	public InsightData3(Map<Integer,List<TrendInsight1>> measureIndexVSTrendInsights)
	{
		this.measureIndexVSTrendInsights = measureIndexVSTrendInsights;
	}

	public Map<Integer, List<TrendInsight1>> getMeasureIndexVSTrendInsights()
	{
		return measureIndexVSTrendInsights;
	}

}
