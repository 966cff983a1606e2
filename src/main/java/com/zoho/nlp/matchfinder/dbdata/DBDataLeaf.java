package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;

/**
 * Leaf of the data dictionary: a word of a value of a column.
 */
public class DBDataLeaf extends Leaf {

    private static final long serialVersionUID = 1L;

    /**
     * Only DBDataIDHolder ids are allowed, which is why stemmed conversion checks the id type
     * before rebuilding a leaf.
     */
    public DBDataLeaf(DBDataIDHolder id, byte actualTokensCount, byte tokenPosition, byte matchCategory, byte[] dictTypes) {
        super(id, actualTokensCount, tokenPosition, matchCategory, dictTypes);
    }
}
