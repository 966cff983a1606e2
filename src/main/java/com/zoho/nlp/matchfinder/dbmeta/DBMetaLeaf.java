package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.treedatastructure.Leaf;

/**
 * Leaf of the meta dictionary: a word of a table or column name or synonym.
 */
public class DBMetaLeaf extends Leaf {

    private static final long serialVersionUID = 1L;

    /**
     * actualTokensCount is the number of words in the name, and tokenPosition is this word's place
     * in it, as set by updateTree.
     */
    public DBMetaLeaf(DBMetaIDHolder id, byte actualTokensCount, byte tokenPosition, byte matchCategory, byte[] dictTypes) {
        super(id, actualTokensCount, tokenPosition, matchCategory, dictTypes);
    }
}
