package com.zoho.nlp.scalarIdentifier.datamodel;

/**
 * Storage type of a column before its scalar type is identified.
 */
public enum ColumnBaseType {
    TEXT,
    /**
     * Only NUMERIC keeps a SUM, AVERAGE, MAXIMUM or MINIMUM default measure function.
     */
    NUMERIC,
    DATE
}
