/*
 * Carries the result of comparing two measures: a Numeric total for each, the number of group-by
 * values involved and the SQL function used for the comparison. The values are fixed in the
 * constructor and read through getters.
 */
package com.zoho.nlp.raz.insights.group.multimeasure;

import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;

public class MultiMeasureCompareInsight {

	private Numeric firstMeasureTotVal;
	private Numeric secondMeasureTotVal;
	private int totalGroupByValues;
	private  SQLFunction compareSQLFunction;
	
	/**
	 * The firstMeasure and secondMeasure arguments are stored as the totals that
	 * getFirstMeasureVal and getSecondMeasureVal return.
	 */
	public MultiMeasureCompareInsight( Numeric firstMeasure,  Numeric secondMeasure,int totalGroupByValues, SQLFunction compareSQLFunction)
	{
		this.firstMeasureTotVal = firstMeasure;
		this.secondMeasureTotVal = secondMeasure;
		this.totalGroupByValues = totalGroupByValues;
		this.compareSQLFunction = compareSQLFunction;
	}
	
	public Numeric getFirstMeasureVal()
	{
		return firstMeasureTotVal;
	}
	public Numeric getSecondMeasureVal()
	{
		return secondMeasureTotVal;
	}
	public int getTotalGroupByValues()
	{
		return totalGroupByValues;
	}
	public SQLFunction getCompareFunction()
	{
		return compareSQLFunction;
	}
}
