package com.zoho.nlp.wordprediction;

/**
 * Where the cursor of a partly typed query stands, which decides what is suggested next.
 */
public enum QueryCursorPos {
    /**
     * NDFAWordPredictor compares typed words for equality under this value and by prefix under the
     * others.
     */
    QUERY_ENDS_WITH_SPACE,
    QUERY_SUGGESTIONAFTER_EQUAL,
    QUERY_SUGGESTIONAFTER_NOT_EQUAL
}
