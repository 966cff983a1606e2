package com.zoho.nlp.aql.dataholder;

/**
 * Sort direction of an AQL order column.
 */
public enum AQLOrderType {
    ASCENDING,
    DESCENDING
}
