package com.zoho.nlp.datamodel.data.string;

/**
 * Prepositions that introduce a string criteria value ("sales in east", "orders for john").
 */
public enum CriteriaPreposition {
    IN("in"),
    ON("on"),
    AT("at"),
    BY("by"),
    FOR("for");

    private final String value;

    CriteriaPreposition(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Returns the lower-case word, so string concatenation writes "in". Use name() for the
        // constant name "IN".
        return value;
    }
}
