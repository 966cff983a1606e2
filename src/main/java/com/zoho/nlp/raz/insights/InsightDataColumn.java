/*
 * A measure column that owns one InsightValue, created in the constructor with the column's
 * function translated to an InsightFunction; setInsightData forwards the raw, formatted and label
 * values into it.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.genericnumber.Numeric;

public class InsightDataColumn extends InsightColumn2
{
	private InsightValue insightValue;

	public InsightDataColumn(MetaDataInfo metaDataInfo, Function function)
	{
		super(metaDataInfo, function);
		insightValue = new InsightValue(getInsightFunction(function));
	}

	public void setInsightData(Numeric insightDataWithoutFormat, String insightDataWithFormat, String insightDataLabel)
	{
		insightValue.setInsightData(insightDataWithoutFormat,insightDataWithFormat,insightDataLabel);
	}

	public InsightValue getInsightValue()
	{
		return insightValue;
	}

	/**
	 * Maps the six supported functions one to one; null or any other function yields null, which
	 * is what the InsightValue then receives.
	 */
	private InsightFunction getInsightFunction(Function function)
	{
		if(function !=null)
		{
			switch(function)
			{
				case SUM :
					return InsightFunction.SUM;
				case MAXIMUM :
					return InsightFunction.MAXIMUM;
				case MINIMUM :
					return InsightFunction.MINIMUM;
				case AVERAGE :
					return InsightFunction.AVERAGE;
				case COUNT :
					return InsightFunction.COUNT;
				case DISTINCT_COUNT :
					return InsightFunction.DISTINCT_COUNT;
			}
		}
		return null;
	}


}
