/*
 * Holds the settings of one forecast: how far ahead to forecast, how many trailing periods to
 * ignore, a confidence value, an actual range and the date unit those ranges count in. The
 * constructor sets only the first three. The actual range starts at 0 and the date type at null
 * until their setters are called.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;

public class RAZForecast {
	
	long forecastRange;
	int ignoreLastRange;
	int confidence ;
	long actualRange;
	DateIndvCriteria.DateType dateType;

	public RAZForecast(long forecastRange , int ignoreLastRange, int confidence) {
		super();
		this.forecastRange = forecastRange;
		this.ignoreLastRange = ignoreLastRange;
		this.confidence = confidence;
	}

	public long getForecastRange() {
		return forecastRange;
	}

	public void setForecastRange(long forecastRange) {
		this.forecastRange = forecastRange;
	}

	public int getConfidence() {
		return confidence;
	}

	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}

	public int getIgnoreLastRange() {
		return ignoreLastRange;
	}

	public void setIgnoreLastRange(int ignoreLastRange) {
		this.ignoreLastRange = ignoreLastRange;
	}

	public long getActualRange() {
		return actualRange;
	}

	public void setActualRange(long actualRange) {
		this.actualRange = actualRange;
	}

	public DateIndvCriteria.DateType getDateType() {
		return dateType;
	}

	public void setDateType(DateIndvCriteria.DateType dateType) {
		this.dateType = dateType;
	}
	
	
}
