package com.zoho.nlp.aql.dataholder;

/**
 * Part of an AQL query a column goes to.
 */
public enum AQLColumnCategory {
    DIMENSION,
    MEASURE,
    FILTER
}
