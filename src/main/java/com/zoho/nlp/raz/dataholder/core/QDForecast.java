/*
 * Holds a forecast entity found in a query, tagged with the FORECAST entity type, together with
 * its tokens, span and id. Related parts arrive in one of two forms: a map from string keys to
 * lists of spans, or three arrays of measure, date-criteria and date-function entities. Each
 * constructor fills one form and leaves the other null. The extracted future dates are attached
 * later through setExtractedFutureDatesArr. Getters and setters pass the same references without
 * copying.
 */
package com.zoho.nlp.raz.dataholder.core;

import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.translation.translator.forecast.ForeCastDateCriteria;

import java.util.ArrayList;
import java.util.HashMap;

import opennlp.tools.util.Span;

public class QDForecast extends QDEntityInfo {

	/**
	 * These fields have package access, so classes in this package can read and replace them
	 * without going through the setters.
	 */
	QDEntityInfo[] measureEntityInfoArr;

	QDEntityInfo[] dateCriteriaEntityInfoArr;

	QDEntityInfo[] dateFunctionEntityInfoArr;

	HashMap<String,ArrayList<Span>> forecastEntitiesMap;

	ArrayList<ForeCastDateCriteria> extractedFutureDatesArr;

	/**
	 * Sets the base state through the inherited setters; every other constructor delegates here.
	 */
	public QDForecast(Integer id, String[] tokensArr, Span nerSpan) {

		super.setTokens(tokensArr);
		super.setSpan(nerSpan);
		super.setId(id);
		super.entityType = RAZQDEntityType.FORECAST;
	}

	public QDForecast(Integer id, String[] tokensArr, Span nerSpan, HashMap<String,ArrayList<Span>> forecastEntitiesMap) {

		this(id, tokensArr, nerSpan);
		this.forecastEntitiesMap = forecastEntitiesMap;
	}

	public QDForecast(Integer id, String[] tokensArr, Span nerSpan, QDEntityInfo[] measureEntityInfoArr, QDEntityInfo[] dateCriteriaEntityInfoArr, QDEntityInfo[] dateFunctionEntityInfoArr) {

		this(id, tokensArr, nerSpan);
		this.measureEntityInfoArr = measureEntityInfoArr;
		this.dateCriteriaEntityInfoArr = dateCriteriaEntityInfoArr;
		this.dateFunctionEntityInfoArr = dateFunctionEntityInfoArr;
	}

	public QDEntityInfo[] getMeasureEntityInfoArr() {
		return measureEntityInfoArr;
	}

	public QDEntityInfo[] getDateCriteriaEntityInfoArr() {
		return dateCriteriaEntityInfoArr;
	}

	public QDEntityInfo[] getDateFunctionEntityInfoArr() {
		return dateFunctionEntityInfoArr;
	}

	public HashMap<String, ArrayList<Span>> getForecastEntitiesMap() {
		return forecastEntitiesMap;
	}

	public void setMeasureEntityInfoArr(QDEntityInfo[] measureEntityInfoArr) {
		this.measureEntityInfoArr = measureEntityInfoArr;
	}

	public void setDateCriteriaEntityInfoArr(QDEntityInfo[] dateCriteriaEntityInfoArr) {
		this.dateCriteriaEntityInfoArr = dateCriteriaEntityInfoArr;
	}

	public void setDateFunctionEntityInfoArr(QDEntityInfo[] dateFunctionEntityInfoArr) {
		this.dateFunctionEntityInfoArr = dateFunctionEntityInfoArr;
	}

	public ArrayList<ForeCastDateCriteria> getExtractedFutureDatesArr() {
		return extractedFutureDatesArr;
	}

	public void setExtractedFutureDatesArr(ArrayList<ForeCastDateCriteria> extractedFutureDatesArr) {
		this.extractedFutureDatesArr = extractedFutureDatesArr;
	}

}
