package com.zoho.nlp.raz.datamodel.meta;

/**
 * Whether a column's type agrees with the NER type an entity was tagged with.
 */
public enum ColumnTypeNERRelation {
    /**
     * Three outcomes, so "no comparison" stays apart from a mismatch.
     */
    MATCH,
    MISMATCH,
    NOT_APPLICABLE
}
