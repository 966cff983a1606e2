package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.matchfinder.DictType;

/**
 * Dictionary types of column data entries; the position of each is its byte code.
 */
public enum DBDataDictType implements DictType {
    /**
     * Inserting a constant before DATA changes DATA's byte code.
     */
    DATA
}
