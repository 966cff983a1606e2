/*
 * Holds the measure column and the first and second dimension columns of a grouping, along with
 * protected overall, peak and dip values that this class does not compute.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.Numeric;

//Grouping according to primary dim and series
public class Insight1 {

	protected InsightColumn2 firstDimCol;
	protected InsightColumn2 secondDimCol;
	protected InsightColumn2 measureCol;
	protected String secondDimColVal;

	protected Numeric overallVal;
	protected Numeric peakVal;
	protected Numeric dipVal;

	public Insight1(InsightColumn2 measureCol, InsightColumn2 firstDimCol,
			InsightColumn2 secondDimCol) {
		this.measureCol = measureCol;
		this.firstDimCol = firstDimCol;
		this.secondDimCol = secondDimCol;
	}
	
	public InsightColumn2 getFirstDimCol(){
		return firstDimCol;
	}
	
	public InsightColumn2 getSecondDimCol(){
		return secondDimCol;
	}
	
	/**
	 * This class never assigns the field, so the getter returns null unless a subclass or
	 * same-package code sets it.
	 */
	public String getSecondDimColVal(){
		return secondDimColVal;
	}
	
	public InsightColumn2 getMeasureCol(){
		return measureCol;
	}
}
