package com.zoho.nlp.translation.translator.date;

import com.zoho.nlp.translation.translator.util.TranslatorsUtil;

import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.util.Span;

/**
 * Rewrites the synonyms of a criteria dictionary in a query to their default value (for example
 * "yday" to "yesterday"), so that the models see one form of each word.
 */
public class QueryStandardizer {

    /**
     * The finder's patterns are keyed by default value, so each match carries the value that
     * replaces it. Where matches overlap, the longest (then the first) is kept.
     */
    public static String getStandardizedQuery(String query, RegexNameFinder nameFinder) {
        // A null query or finder returns the query unchanged.
        if (query == null || nameFinder == null) {
            return query;
        }
        // Matches are refined against the query and merged before any text is replaced.
        Span[] matches = TranslatorsUtil.mergeSpans(TranslatorsUtil.getRefinedSpans(nameFinder.find(query), query));
        return TranslatorsUtil.getRefinedValueUsingDictionarySpans(matches, query);
    }
}
