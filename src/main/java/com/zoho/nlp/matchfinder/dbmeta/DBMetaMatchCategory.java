package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.matchfinder.MatchCategory;

import java.io.Serializable;

/**
 * What a meta dictionary entry was built from: a table or column name, a synonym, their split
 * words, and the stemmed form of each. A constant's code equals its ordinal.
 */
public enum DBMetaMatchCategory implements Serializable, MatchCategory {

    /**
     * Codes run 0 to 17 in declaration order, and each stemmed constant follows its plain one.
     * getMetaMatchSubStage reads these names, so the prefixes TABLE_COLUMN, TABLE and COLUMN and
     * the parts SYNONYM, _SPLIT and STEMMED carry meaning.
     */
    TABLE_NAME(0),
    TABLE_NAME_STEMMED(1),
    TABLE_SYNONYM(2),
    TABLE_SYNONYM_STEMMED(3),
    TABLE_NAME_SPLIT(4),
    TABLE_NAME_SPLIT_STEMMED(5),
    TABLE_SYNONYM_SPLIT(6),
    TABLE_SYNONYM_SPLIT_STEMMED(7),
    COLUMN_NAME(8),
    COLUMN_NAME_STEMMED(9),
    COLUMN_SYNONYM(10),
    COLUMN_SYNONYM_STEMMED(11),
    COLUMN_NAME_SPLIT(12),
    COLUMN_NAME_SPLIT_STEMMED(13),
    COLUMN_SYNONYM_SPLIT(14),
    COLUMN_SYNONYM_SPLIT_STEMMED(15),
    TABLE_COLUMN_NAME(16),
    TABLE_COLUMN_NAME_STEMMED(17);

    private final int dbMetaMatchCategory;

    DBMetaMatchCategory(int dbMetaMatchCategory) {
        this.dbMetaMatchCategory = dbMetaMatchCategory;
    }

    @Override
    public int getMatchCategory() {
        return dbMetaMatchCategory;
    }
}
