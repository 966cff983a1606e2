package com.zoho.nlp.matchfinder;

/**
 * Whether a word was found in a dictionary tree.
 */
public enum LookupStatus {
    MATCH,
    MIS_MATCH
}
