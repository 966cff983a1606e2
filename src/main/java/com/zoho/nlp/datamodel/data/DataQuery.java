package com.zoho.nlp.datamodel.data;

/**
 * Selection of column data to read through NLPDMData; the data models here take none and read
 * whole columns.
 */
public class DataQuery {
}
