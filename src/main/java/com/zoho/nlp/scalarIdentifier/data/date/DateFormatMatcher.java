package com.zoho.nlp.scalarIdentifier.data.date;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the date formats a value is written in.
 */
public class DateFormatMatcher {

    /**
     * Formats tried, day-first before month-first where both read a value.
     */
    static final String[] DATE_FORMATS = {
        "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
        "dd-MM-yyyy", "dd/MM/yyyy", "dd.MM.yyyy", "MM-dd-yyyy", "MM/dd/yyyy",
        "dd/MM/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm:ss", "dd-MMM-yyyy", "dd MMM yyyy", "MMM dd, yyyy",
        "MMMM dd, yyyy", "dd MMMM yyyy", "MMM yyyy", "MMMM yyyy"
    };

    /**
     * Every format of the list that reads the whole value as a valid date; empty if none does.
     */
    public static Set<String> identifyFormat(String value) {
        // Insertion-ordered, so formats come back in DATE_FORMATS order; "01/02/2020" yields
        // dd/MM/yyyy before MM/dd/yyyy.
        Set<String> formats = new LinkedHashSet<>();
        // Every format is tried, so an ambiguous value returns several.
        for (String format : DATE_FORMATS) {
            if (DateFormatMatcherUtil.parses(value, format)) {
                formats.add(format);
            }
        }
        return formats;
    }
}
