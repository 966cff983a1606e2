/*
 * Enumerates five group kinds by their mix of measures and dimensions, plus UNKNOWN.
 */
package com.zoho.nlp.raz.insights;

public enum InsightGroupType {
    ONLY_MEASURES,
    ONLY_DIMENSIONS,
    SINGLE_MEASURE_SINGLE_DIMENSION,
    MULTI_MEASURES_MULTI_DIMENSIONS,
    UNKNOWN
}
