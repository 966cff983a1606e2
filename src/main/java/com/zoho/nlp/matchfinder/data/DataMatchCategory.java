package com.zoho.nlp.matchfinder.data;

import com.zoho.nlp.matchfinder.MatchCategory;

import java.io.Serializable;

/**
 * What a plain data dictionary entry was made from; a constant's code equals its ordinal.
 */
public enum DataMatchCategory implements Serializable, MatchCategory {
    /**
     * Codes are compared as bytes against leaf categories, so they must stay unique and within
     * byte range.
     */
    DATA(0),
    DATA_STEMMED(1),
    DATA_SPLIT(2),
    DATA_SPLIT_STEMMED(3);

    private final int dataMatchCategory;

    DataMatchCategory(int dataMatchCategory) {
        this.dataMatchCategory = dataMatchCategory;
    }

    @Override
    public int getMatchCategory() {
        return dataMatchCategory;
    }
}
