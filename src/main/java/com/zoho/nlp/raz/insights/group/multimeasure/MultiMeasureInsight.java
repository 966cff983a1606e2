/*
 * Mutable wrapper around a single MultiMeasureCompareInsight that is attached later through its
 * setter.
 */
package com.zoho.nlp.raz.insights.group.multimeasure;

public class MultiMeasureInsight {

	
	private MultiMeasureCompareInsight multiMeasureCompareInsight;

	public void setMultiMeasureCompareInsight(MultiMeasureCompareInsight multiMeasureCompareInsight)
	{
		this.multiMeasureCompareInsight = multiMeasureCompareInsight;
	}

	/**
	 * Returns null until the setter has been called.
	 */
	public MultiMeasureCompareInsight getMultiMeasureCompareInsight() {
		return multiMeasureCompareInsight;
	}
}
