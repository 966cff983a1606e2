package com.zoho.nlp.matchfinder;

/**
 * How a query word matched a dictionary word: whole, as its start, or in part.
 */
public enum MatchType {
    EXACT,
    /**
     * Only the last query word of a completion lookup takes STARTS_WITH hits.
     */
    STARTS_WITH,
    /**
     * DataMatchFinder consults PARTIAL hits only when an edit distance above zero is allowed.
     */
    PARTIAL
}
