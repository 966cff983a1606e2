/*
 * Enumerates the function kinds, from SUM through DIFFERENCE_PERCENTAGE.
 */
package com.zoho.nlp.raz.insights;

public enum InsightFunction {
    SUM,
    MAXIMUM,
    MINIMUM,
    AVERAGE,
    COUNT,
    DISTINCT_COUNT,
    LATEST,
    PREVIOUS,
    DIFFERENCE,
    DIFFERENCE_PERCENTAGE,
}
