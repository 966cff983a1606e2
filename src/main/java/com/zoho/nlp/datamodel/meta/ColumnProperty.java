package com.zoho.nlp.datamodel.meta;

/**
 * Key role of a column in its table.
 */
public enum ColumnProperty {
    /**
     * Each code is fixed in its constructor, so reordering the constants leaves the codes
     * unchanged.
     */
    NO_PROPERTY(0),
    PRIMARY(1),
    LOOKUP(2),
    FORMULA_COLUMN(3);

    private final int columnPropValue;

    ColumnProperty(int columnPropValue) {
        this.columnPropValue = columnPropValue;
    }

    public int getColumnPropValue() {
        return columnPropValue;
    }
}
