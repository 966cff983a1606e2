/*
 * Names eight ways data can match, combining the synonym, split and stemmed variants. Each carries
 * a fixed integer code from 0 to 7, returned by getMatchCategory.
 */
package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.MatchCategory;

import java.io.Serializable;

public enum DBDataMatchCategory implements Serializable, MatchCategory {

    DATA(0),
    DATA_STEMMED(1),
    DATA_SYNONYM(2),
    DATA_SYNONYM_STEMMED(3),
    DATA_SPLIT(4),
    DATA_SPLIT_STEMMED(5),
    DATA_SYNONYM_SPLIT(6),
    DATA_SYNONYM_SPLIT_STEMMED(7);

    private int dbDataMatchCategory;

    DBDataMatchCategory(int metaTypeVal) {
        dbDataMatchCategory = metaTypeVal;
    }

    @Override
    public int getMatchCategory() {
        return dbDataMatchCategory;
    }

}
