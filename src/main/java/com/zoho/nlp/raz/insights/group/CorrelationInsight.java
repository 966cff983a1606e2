/*
 * Records a correlation found between a column of values and a measure column. It keeps the
 * correlation type, a count of values and two values as strings. Everything is fixed at
 * construction and exposed through getters; toString joins the fields into one labelled line.
 */
package com.zoho.nlp.raz.insights.group;

import com.zoho.nlp.raz.insights.CorrelationType;
import com.zoho.nlp.sql.Column;

public class CorrelationInsight {

	private Column correlatedValCol;
	private Column measureCol;
	private CorrelationType correlationType;
	private int totalValues;
	private String firstValue;
	private String secondValue;
	
	/**
	 * totalValues comes before correlationType in the argument list, unlike the field order above,
	 * so callers must follow this parameter order.
	 */
	public CorrelationInsight(Column correlatedValCol,Column measureCol,int totalValues,CorrelationType correlationType,String firstValue,String secondValue)
	{
		this.correlatedValCol = correlatedValCol;
		this.measureCol = measureCol;
		this.totalValues = totalValues;
		this.correlationType = correlationType;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	public Column getCorrelatedValCol() {
		return correlatedValCol;
	}

	public Column getMeasureCol() {
		return measureCol;
	}

	public int getTotalValues() {
		return totalValues;
	}

	public CorrelationType getCorrelationType() {
		return correlationType;
	}

	public String getFirstValue() {
		return firstValue;
	}

	public String getSecondValue() {
		return secondValue;
	}
	
	@Override
	public String toString()
	{
		
		// Both columns are dereferenced explicitly here, so a null column throws
		// NullPointerException, while null strings or type print as "null".
		return "CorrelatedValCol: "+correlatedValCol.toString()+" MeasureCol:"+measureCol.toString()+" CorrelationType:"+correlationType+" TotalValues:"+totalValues+" FirstValue:"+firstValue+" SecondValue:"+secondValue;
	}
}
