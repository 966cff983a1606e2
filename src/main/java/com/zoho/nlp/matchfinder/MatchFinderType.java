package com.zoho.nlp.matchfinder;

/**
 * Kind of dictionary a match finder searches.
 */
public enum MatchFinderType {
    DB_META,
    DB_DATA,
    DATA
}
