package com.zoho.nlp.aql.dbquery;

/**
 * Form of database query to generate for an interpretation.
 */
public enum DBQueryType {
    NONE,
    SQL_QUERY
}
