/*
 * Holds the date settings for one scope as plain mutable fields. Any of them may be null, which
 * DatePropertyFactory treats as unset, taking that setting from the next property it is given.
 */
package com.zoho.nlp.translation.translator.properties.date;

import com.zoho.nlp.translation.translator.properties.date.constants.RelativeConstants;
import com.zoho.nlp.translation.translator.util.Country;

import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date settings dates are translated with: time zone, locale, week definition, country and the
 * offsets of relative words.
 */
public class DateProperty {

    private TimeZone timezone;
    private Locale locale;
    /**
     * WeekFields fixes the first day of the week and the minimal days of the first week, as
     * java.time defines them.
     */
    private WeekFields weekFields;
    private Country country;
    private RelativeConstants relativeConstants;

    /**
     * Leaves every setting null, to be filled through the setters.
     */
    public DateProperty() {
    }

    /**
     * A user's time zone and locale; the other settings come from the service and default ones.
     */
    public DateProperty(TimeZone timezone, Locale locale) {
        this.timezone = timezone;
        this.locale = locale;
    }

    /**
     * Sets all five settings at once; passing null for any of them leaves it unset as the factory
     * sees it.
     */
    public DateProperty(TimeZone timezone, Locale locale, WeekFields weekFields, Country country, RelativeConstants relativeConstants) {
        this.timezone = timezone;
        this.locale = locale;
        this.weekFields = weekFields;
        this.country = country;
        this.relativeConstants = relativeConstants;
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    /**
     * Setters change this instance in place, so every holder of the same instance sees the new
     * value.
     */
    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public WeekFields getWeekFields() {
        return weekFields;
    }

    public void setWeekFields(WeekFields weekFields) {
        this.weekFields = weekFields;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public RelativeConstants getRelativeConstants() {
        return relativeConstants;
    }

    public void setRelativeConstants(RelativeConstants relativeConstants) {
        this.relativeConstants = relativeConstants;
    }
}
