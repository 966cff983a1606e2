package com.zoho.nlp.scalarIdentifier.SRL;

/**
 * The role a column can play in a question, from its default functions: a key or lookup
 * column, a measure, a dimension, either, or none.
 */
public enum ColumnSRLFunctionType {
    PRIMARY_OR_LOOKUP,
    MEASURE,
    DIMENSION,
    /**
     * The column has both a default dimension function and a default measure function.
     */
    MEASURE_AND_DIMENSION,
    NONE
}
