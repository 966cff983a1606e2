/*
 * The JAXB root of a date properties file, bound field by field, holding the country list and the
 * calendar constants.
 */
package com.zoho.nlp.translation.translator.properties.date;

import com.zoho.nlp.translation.translator.util.Country;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DateProperties {
	
	/**
	 * Countries are read from a countries wrapper element holding repeated country elements. If
	 * the wrapper is absent, the array stays null.
	 */
	@XmlElementWrapper(name = "countries")
	@XmlElement(name = "country")
	private Country[] countries;
	
	private CalendarConstants calendarConstants;
	
	
	public Country[] getCountries() {
		return countries;
	}
	
	public void setCountries(Country[] countries) {
		this.countries = countries;
	}

	public CalendarConstants getCalendarConstants() {
		return calendarConstants;
	}
	
	public void setCalendarConstants(CalendarConstants calendarConstants) {
		this.calendarConstants = calendarConstants;
	}
}
