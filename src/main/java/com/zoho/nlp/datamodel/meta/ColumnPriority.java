package com.zoho.nlp.datamodel.meta;

/**
 * Priority of a column when several columns match.
 */
public enum ColumnPriority {
    /**
     * Declared highest first; anything comparing by ordinal relies on this order.
     */
    HIGH,
    MEDIUM,
    DEFAULT,
    LOW
}
