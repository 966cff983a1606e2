package com.zoho.nlp.translation.plugin.util;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Helpers shared by the translation plugins.
 */
public class Utilities {

    /**
     * English name of a month numbered from 1 (1 is January); null outside 1..12.
     */
    public static String getMonthString(Integer month) {
        // Null, 0 and 13 all give null rather than an index error.
        if (month == null || month < 1 || month > 12) {
            return null;
        }
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month - 1];
    }
}
