/*
 * Groups a measure column with its per-function results and its most common value.
 */
package com.zoho.nlp.raz.insights.group.singlemeasure;

import com.zoho.nlp.sql.Column;

public class SingleMeasureInsight {

	private Column measureCol;
	private MeasureFunctionInsight singleMeasureFunctionInsight;
	private MostCommonValInsight mostCommonValInsight;
	
	
}
