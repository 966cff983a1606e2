/*
 * A static entry point for date settings, resolved from three levels: the current thread's user
 * DateProperty, a service-level one and a default one. The combined getters hand all three to
 * DatePropertyFactory, while the level-specific getters hand it one. loadDateProperties must run
 * first; until then the service and default levels are null.
 */
package com.zoho.nlp.translation.translator.properties.date;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.threadlocal.TranslationThreadLocal;
import com.zoho.nlp.translation.model.TranslationModelUtil;
import com.zoho.nlp.translation.translator.properties.date.constants.RelativeConstants;
import com.zoho.nlp.translation.translator.util.Country;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public class DatePropertyAPI {
	
	/**
	 * This stays null if the service file parses to null, because no fallback is built for it.
	 */
	private static DateProperty serviceDateProperty;
	private static DateProperty defaultDateProperty;
	
	public static Locale getLocale() {
		// The levels are passed in user, service, default order.
		return DatePropertyFactory.getLocale(TranslationThreadLocal.getUserDateProperty(), serviceDateProperty, defaultDateProperty);
	}
	
	public static TimeZone getTimezone() {
		return DatePropertyFactory.getTimezone(TranslationThreadLocal.getUserDateProperty(), serviceDateProperty, defaultDateProperty);
	}
	
	public static WeekFields getWeekFields() {
		return DatePropertyFactory.getWeekFields(TranslationThreadLocal.getUserDateProperty(), serviceDateProperty, defaultDateProperty);
	}
	
	//Get Calendar as per the given Timezone,locale and WeekFields
	//Return the default Calendar if any error occurs.
	public static Calendar getCalendar()
	{	
		// This default-zone, default-locale calendar is what gets returned if anything below
		// throws.
		Calendar calendar = Calendar.getInstance();
		
		try
		{
			TimeZone timeZone = getTimezone();
			Locale locale = getLocale();
			WeekFields weekFields = getWeekFields();
			
			//get new calendar instance as per the timezone and locale.
			calendar =  Calendar.getInstance(timeZone, locale);
			
			// With null week fields, the calendar keeps its locale's own week rules.
			if(weekFields != null){		
				
				
				// java.time numbers days from Monday=1 to Sunday=7, while Calendar uses Sunday=1
				// to Saturday=7. So Monday 1 becomes 2 (Calendar.MONDAY) and Sunday 7 becomes 1.
				int firstDayOfWeek = weekFields.getFirstDayOfWeek().getValue();
				firstDayOfWeek = firstDayOfWeek == 7 ? 1 : firstDayOfWeek + 1;
				int min = weekFields.getMinimalDaysInFirstWeek();
				
				//set first day of week as per the Weekfield.
				calendar.setFirstDayOfWeek(firstDayOfWeek);
						
				//set minimal days in first week as per the weekfields.
				calendar.setMinimalDaysInFirstWeek(min);
				
			}
		}
		catch(Exception ex)
		{	
		}
		// Exceptions are swallowed, so this is either the default calendar or the zone and locale
		// calendar without the week settings applied.
		return calendar;	
	}
	
	public static ZonedDateTime getZonedDateTime() {
		
		// Unlike getCalendar, this has no fallback, so any exception from resolving the zone
		// reaches the caller.
		ZoneId zoneId = getTimezone().toZoneId();
		return ZonedDateTime.now(zoneId);
	}
	
	public static Country getCountry() {
		return DatePropertyFactory.getCountry(TranslationThreadLocal.getUserDateProperty(), serviceDateProperty, defaultDateProperty);
	}
	
	public static RelativeConstants getRelativeConstants() {
		return DatePropertyFactory.getRelativeConstants(TranslationThreadLocal.getUserDateProperty(), serviceDateProperty, defaultDateProperty);
	}

	
	/**
	 * These getters and the service and default ones below each pass a single level to the
	 * factory.
	 */
	public static TimeZone getUserSpecficTimezone() {
		return DatePropertyFactory.getTimezone(TranslationThreadLocal.getUserDateProperty());
	}
	
	public static Locale getUserSpecficLocale() {
		return DatePropertyFactory.getLocale(TranslationThreadLocal.getUserDateProperty());
	}
	
	public static Country getUserSpecficCountry() {
		return DatePropertyFactory.getCountry(TranslationThreadLocal.getUserDateProperty());
	}
	
	public static WeekFields getUserSpecificWeekFields()
	{
		return DatePropertyFactory.getWeekFields(TranslationThreadLocal.getUserDateProperty());
	}
	
	public static RelativeConstants getUserSpecificRelativeConstants()
	{
		return DatePropertyFactory.getRelativeConstants(TranslationThreadLocal.getUserDateProperty());
	}
	
	public static TimeZone getServiceSpecficTimezone() {
		return DatePropertyFactory.getTimezone(serviceDateProperty);
	}
	
	public static Locale getServiceSpecficLocale() {
		return DatePropertyFactory.getLocale(serviceDateProperty);
	}
	
	public static Country getServiceSpecficCountry() {
		return DatePropertyFactory.getCountry(serviceDateProperty);
	}
	
	public static WeekFields getServiceSpecificWeekFields()
	{
		return DatePropertyFactory.getWeekFields(serviceDateProperty);
	}
	
	public static RelativeConstants getServiceSpecificRelativeConstants()
	{
		return DatePropertyFactory.getRelativeConstants(serviceDateProperty);
	}
	
	public static TimeZone getDefaultTimezone() {
		return DatePropertyFactory.getTimezone(defaultDateProperty);
	}
	
	public static Locale getDefaultLocale() {
		return DatePropertyFactory.getLocale(defaultDateProperty);
	}
	
	public static Country getDefaultCountry() {
		return DatePropertyFactory.getCountry(defaultDateProperty);
	}
	
	public static WeekFields getDefaultSpecificWeekFields()
	{
		return DatePropertyFactory.getWeekFields(defaultDateProperty);
	}
	
	public static RelativeConstants getDefaultRelativeConstants() {
		return DatePropertyFactory.getRelativeConstants(defaultDateProperty);
	}
	
	
	
	/**
	 * Synchronized so that concurrent first calls load each level once. Because a level is loaded
	 * only while null, later calls do nothing except retry the service file. A parse exception
	 * ends the method before the fallback below is built.
	 */
	public synchronized static void loadDateProperties() throws NLPException, JAXBException, SAXException, IOException {
		
		if(defaultDateProperty == null) {
			String defaultPropsFilePath = TranslationModelUtil.getPathForProperty("TRANSLATION_DATE_DEFAULT_PROPERTIES");
			defaultDateProperty = DatePropertiesHelper.getDateProperties(defaultPropsFilePath);
		}
		
		// The fallback is a US locale with Sunday as the first day, the US minimal days, the JVM
		// default time zone (from Calendar.getInstance), an empty Country and new
		// RelativeConstants.
		if(defaultDateProperty == null){
			Country country = new Country();
			Locale locale = Locale.US;
			Calendar cal = Calendar.getInstance(locale);
			defaultDateProperty = new DateProperty();
			defaultDateProperty.setLocale(locale);
			defaultDateProperty.setWeekFields(WeekFields.of(DayOfWeek.SUNDAY, cal.getMinimalDaysInFirstWeek()));
			defaultDateProperty.setTimezone(cal.getTimeZone());
			defaultDateProperty.setCountry(country);
			defaultDateProperty.setRelativeConstants(new RelativeConstants());			
		}
		
		if(serviceDateProperty == null) {
			String servicePropsFilePath = TranslationModelUtil.getPathForProperty("TRANSLATION_DATE_SERVICE_PROPERTIES");
			serviceDateProperty = DatePropertiesHelper.getDateProperties(servicePropsFilePath);
		}
	}
	
}
