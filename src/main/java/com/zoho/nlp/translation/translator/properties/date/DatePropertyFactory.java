/*
 * Each of the five getters walks its arguments in the order given and returns the first non-null
 * value of its own setting. Settings are therefore resolved one by one, and the result may mix
 * them: a locale from one property and a time zone from another.
 */
package com.zoho.nlp.translation.translator.properties.date;

import com.zoho.nlp.translation.translator.properties.date.constants.RelativeConstants;
import com.zoho.nlp.translation.translator.util.Country;

import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Picks each date setting from the first of the given properties (most specific first) that sets
 * it; null when none does.
 */
public class DatePropertyFactory {

    public static Locale getLocale(DateProperty... dateProperties) {
        for (DateProperty dateProperty : dateProperties) {
            // A null property is skipped the same as one whose setting is null. Example:
            // getTimezone(user, defaults) with a user time zone of null returns the defaults' time
            // zone.
            if (dateProperty != null && dateProperty.getLocale() != null) {
                return dateProperty.getLocale();
            }
        }
        // Also null when called with no properties at all.
        return null;
    }

    public static TimeZone getTimezone(DateProperty... dateProperties) {
        for (DateProperty dateProperty : dateProperties) {
            if (dateProperty != null && dateProperty.getTimezone() != null) {
                return dateProperty.getTimezone();
            }
        }
        return null;
    }

    public static WeekFields getWeekFields(DateProperty... dateProperties) {
        for (DateProperty dateProperty : dateProperties) {
            if (dateProperty != null && dateProperty.getWeekFields() != null) {
                return dateProperty.getWeekFields();
            }
        }
        return null;
    }

    public static Country getCountry(DateProperty... dateProperties) {
        for (DateProperty dateProperty : dateProperties) {
            if (dateProperty != null && dateProperty.getCountry() != null) {
                return dateProperty.getCountry();
            }
        }
        return null;
    }

    public static RelativeConstants getRelativeConstants(DateProperty... dateProperties) {
        for (DateProperty dateProperty : dateProperties) {
            if (dateProperty != null && dateProperty.getRelativeConstants() != null) {
                return dateProperty.getRelativeConstants();
            }
        }
        return null;
    }
}
