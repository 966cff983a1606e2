package com.zoho.nlp.raz;

/**
 * Category of a query entity: dimension, measure or filter.
 */
public enum EntityCategory {
    /**
     * Declaration order fixes ordinals: DIMENSION 0, MEASURE 1, FILTER 2.
     */
    DIMENSION,
    MEASURE,
    FILTER
}
