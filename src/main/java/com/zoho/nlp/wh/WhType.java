package com.zoho.nlp.wh;

/**
 * Enum for the different wh-words
 */
public enum WhType {
    /**
     * NONE marks a phrase with no wh-word.
     */
    NONE, WHAT, WHEN, HOW_MANY, HOW_MUCH, WHICH, WHERE, WHO
}
