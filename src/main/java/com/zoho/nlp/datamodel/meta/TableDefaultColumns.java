package com.zoho.nlp.datamodel.meta;

/**
 * The column IDs a table uses by default as its dimension, measure and date.
 */
public class TableDefaultColumns {

    /**
     * Boxed, so a table without a default of one kind can hold null there.
     */
    private final Long defaultDimension;
    private final Long defaultMeasure;
    private final Long defaultDate;

    public TableDefaultColumns(Long defaultDimension, Long defaultMeasure, Long defaultDate) {
        this.defaultDimension = defaultDimension;
        this.defaultMeasure = defaultMeasure;
        this.defaultDate = defaultDate;
    }
}
