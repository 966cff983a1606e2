package com.zoho.nlp.matchfinder;

/**
 * Form of the query word looked up: as typed or stemmed.
 */
public enum QueryCategory {
    ACTUAL,
    STEMMED
}
