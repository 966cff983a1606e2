package com.zoho.nlp.raz.columnvalueprocessor;

/**
 * Values of a column prepared for validating criteria values against them.
 */
public abstract class ColumnData {
}
