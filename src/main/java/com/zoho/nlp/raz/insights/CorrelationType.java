/*
 * Lists three correlation kinds: positive, negative, and unknown.
 */
package com.zoho.nlp.raz.insights;

public enum CorrelationType {
    POSITIVE,
    NEGATIVE,
    UNKNOWN
}
