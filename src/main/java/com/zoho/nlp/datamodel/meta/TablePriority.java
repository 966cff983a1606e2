package com.zoho.nlp.datamodel.meta;

/**
 * Priority of a table when several tables match.
 */
public enum TablePriority {
    /**
     * Declared highest first; anything comparing by ordinal relies on this order.
     */
    HIGH,
    MEDIUM,
    DEFAULT,
    LOW
}
