package com.zoho.nlp.matchfinder.data;

import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;

/**
 * Leaf of a plain data dictionary (English words, constants, keywords).
 */
public class DataLeaf extends Leaf {

    private static final long serialVersionUID = 1L;

    /**
     * Callers pass positions 0 to 127 only, because the count and the position are bytes.
     */
    public DataLeaf(AbstractIDHolder id, byte actualTokensCount, Byte tokenPosition, byte matchCategory, byte[] dictTypes) {
        super(id, actualTokensCount, tokenPosition, matchCategory, dictTypes);
    }
}
