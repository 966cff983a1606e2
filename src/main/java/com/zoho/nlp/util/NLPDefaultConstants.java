package com.zoho.nlp.util;

/**
 * Default values used when a setting gives none.
 */
public interface NLPDefaultConstants {

    /**
     * Values a boolean column holds for true, tried in this order.
     */
    String[] BOOLEAN_POSITIVE_VALUES = {"true", "yes", "y", "1"};
}
