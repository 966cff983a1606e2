package com.zoho.nlp.datamodel.meta;

/**
 * What a meta dictionary entry of a table or column was made from.
 */
public enum DBMetaType {
    /**
     * Stored by ordinal through DBMetaUtil, so reordering or inserting constants changes the
     * meaning of stored codes.
     */
    ACTUAL_META,
    SYNONYM,
    META_SPLIT,
    SYNONYM_SPLIT
}
