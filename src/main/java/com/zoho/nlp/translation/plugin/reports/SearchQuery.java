package com.zoho.nlp.translation.plugin.reports;

import com.zoho.nlp.translation.plugin.PluginFilter;

/**
 * A date criteria turned into the query strings of a search.
 */
public class SearchQuery extends PluginFilter {

    private final String[] transformedQueries;

    public SearchQuery(String[] transformedQueries) {
        this.transformedQueries = transformedQueries;
    }

    public String[] getTransformedQueries() {
        return transformedQueries;
    }

    @Override
    public String toString() {
        // The queries joined with single spaces, e.g. "[1 TO 2] [3 TO *]".
        return String.join(" ", transformedQueries);
    }
}
