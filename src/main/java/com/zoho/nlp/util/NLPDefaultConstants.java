package com.zoho.nlp.util;

/**
 * Default values used when a setting gives none.
 */
public class NLPDefaultConstants {

    /**
     * Values a boolean column holds for true, tried in this order.
     */
    public static final String[] BOOLEAN_POSITIVE_VALUES = {"true", "yes", "y", "1"};
}
