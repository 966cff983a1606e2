package com.zoho.nlp.datamodel.data;

/**
 * Distinct values of a text column.
 */
public class StringColumnData extends ColumnData {

    private static final long serialVersionUID = 1L;
}
