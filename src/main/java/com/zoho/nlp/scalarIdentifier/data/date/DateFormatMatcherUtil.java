/*
 * Checks whether a text is a date in any of several SimpleDateFormat patterns. A pattern matches
 * only if it reads the trimmed text strictly and to its last character.
 */
package com.zoho.nlp.scalarIdentifier.data.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;

public class DateFormatMatcherUtil {

    /**
     * Whether one of the formats reads the whole value as a valid date.
     */
    public static boolean isDate(String value, Set<String> dateFormats) {
        for (String format : dateFormats) {
            if (parses(value, format)) {
                return true;
            }
        }
        return false;
    }

    static boolean parses(String value, String format) {
        // A null or blank value is never a date, whatever the formats.
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        String trimmed = value.trim();
        // Locale.ENGLISH makes month names such as "Jan" or "January" parse the same on any
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Strict parsing rejects "31/02/2020" under dd/MM/yyyy instead of rolling it over to
        // March.
        dateFormat.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        // The parse stops at the first character it cannot read, so "2020-01-01x" fails because
        // the index stops short of the length.
        return dateFormat.parse(trimmed, position) != null && position.getIndex() == trimmed.length();
    }
}
