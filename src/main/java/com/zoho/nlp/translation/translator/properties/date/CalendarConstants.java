/*
 * Holds the calendar settings from the date properties XML: relative constants, the default time
 * zone and locale, and two week-rule numbers. DatePropertiesHelper reads only the time zone id,
 * the locale language and country, and the relative constants to build a DateProperty.
 */
package com.zoho.nlp.translation.translator.properties.date;

import com.zoho.nlp.translation.translator.properties.date.constants.DefaultLocale;
import com.zoho.nlp.translation.translator.properties.date.constants.DefaultTimeZone;
import com.zoho.nlp.translation.translator.properties.date.constants.RelativeConstants;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * With JAXB's default access, the values are bound through these getter and setter pairs.
 */
@XmlRootElement
public class CalendarConstants {
	
	private RelativeConstants relativeConstants;
	private DefaultTimeZone defaultTimeZone;
	private DefaultLocale defaultLocale;
	
	/**
	 * These ints stay 0 when the XML omits them, and the shown loading code does not read them;
	 * week rules come from the locale instead.
	 */
	private int firstDayOfWeek;
	private int minimalDaysInFirstWeek;
	
	public RelativeConstants getRelativeConstants() {
		return relativeConstants;
	}
	
	public void setRelativeConstants(RelativeConstants relativeConstants) {
		this.relativeConstants = relativeConstants;
	}
	
	public DefaultTimeZone getDefaultTimeZone() {
		return defaultTimeZone;
	}
	
	public void setDefaultTimeZone(DefaultTimeZone defaultTimeZone) {
		this.defaultTimeZone = defaultTimeZone;
	}
	
	public DefaultLocale getDefaultLocale() {
		return defaultLocale;
	}
	
	public void setDefaultLocale(DefaultLocale defaultLocale) {
		this.defaultLocale = defaultLocale;
	}
	
	public int getFirstDayOfWeek() {
		return firstDayOfWeek;
	}
	
	public void setFirstDayOfWeek(int firstDayOfWeek) {
		this.firstDayOfWeek = firstDayOfWeek;
	}
	
	public int getMinimalDaysInFirstWeek() {
		return minimalDaysInFirstWeek;
	}
	
	public void setMinimalDaysInFirstWeek(int minimalDaysInFirstWeek) {
		this.minimalDaysInFirstWeek = minimalDaysInFirstWeek;
	}
}
