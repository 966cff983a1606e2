/*
 * Parses a date properties XML and converts it into a DateProperty made of a time zone, locale,
 * week fields, country and relative constants. The first parsed file is kept in a static field,
 * and getCountry searches only that file from then on.
 */
package com.zoho.nlp.translation.translator.properties.date;

import com.zoho.nlp.translation.translator.properties.date.constants.DefaultLocale;
import com.zoho.nlp.translation.translator.util.Country;
import com.zoho.nlp.util.XMLUtil;

import java.io.IOException;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public class DatePropertiesHelper {
		
	private static DateProperties loadedDateProperties;

	public static DateProperty getDateProperties(String propsFilePath)
		throws JAXBException, SAXException, IOException {
		
		DateProperties dateProperties;
		Object obj = XMLUtil.parseXMLToObject(DateProperties.class, propsFilePath);
		
		if(obj != null) {
			dateProperties = (DateProperties) obj;
			return loadDateProperty(dateProperties);
		} 
		
		return null;
	}
	
	
	private static DateProperty loadDateProperty(DateProperties dateProperties) {
		setLoadedDateProperties(dateProperties);
		
		CalendarConstants calConsts = dateProperties.getCalendarConstants();
		
		// set TimeZone
		DefaultLocale defLocale = calConsts.getDefaultLocale();
		// For an unknown id, TimeZone.getTimeZone returns GMT instead of throwing.
		TimeZone timeZone = TimeZone.getTimeZone(calConsts.getDefaultTimeZone().getId());
		
		//set Locale from language and country code.
		Locale locale = new Locale(defLocale.getLang(), defLocale.getCountryCode());
		//define WeekFields
		WeekFields weekFields = WeekFields.of(locale);
		
		// The lookup searches the first-loaded country list, which may belong to a different file.
		// If nothing matches, the "US" entry is tried, and the result can still be null.
		Country country = getCountry(locale.getCountry());
		country = country == null ? getCountry(Locale.US.getCountry()) : country;
		return new DateProperty(timeZone, locale, weekFields, country, calConsts.getRelativeConstants());
	}
	
	
	/**
	 * Only the first call stores a value; later ones leave it unchanged.
	 */
	private static synchronized void setLoadedDateProperties(DateProperties dateProperties) {
		if(DatePropertiesHelper.loadedDateProperties == null) {
			DatePropertiesHelper.loadedDateProperties = dateProperties;
		}
	}
	
	
	public static synchronized Country getCountry(String countryCode) {
		if(loadedDateProperties != null) {
			// Codes are compared case-sensitively, and when codes are duplicated the first match
			// wins.
			return Arrays.stream(loadedDateProperties.getCountries())
					.filter(c -> c.getCode().equals(countryCode))
					.findFirst()
					.orElse(null);
		}
		return null;
	}
}
