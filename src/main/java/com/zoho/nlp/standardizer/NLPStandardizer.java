package com.zoho.nlp.standardizer;

import java.util.Locale;

/**
 * The default standardizer of a query: lower case, with runs of white space made one space and
 * the ends trimmed. Each word keeps its length, so the standardized tokens can be laid back on the
 * original sentence.
 */
public class NLPStandardizer {

    public static String standardize(String query) {
        if (query == null) {
            return null;
        }
        // Example: " Sales \t BY  Region " becomes "sales by region". Locale.ENGLISH keeps lower
        // casing the same whatever the default locale is.
        return query.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ENGLISH);
    }
}
