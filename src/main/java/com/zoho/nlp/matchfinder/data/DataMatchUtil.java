package com.zoho.nlp.matchfinder.data;

/**
 * Codes of the plain data dictionary categories.
 */
public class DataMatchUtil {

    /**
     * The byte a category is kept as in the tree leaves.
     */
    public static byte getDBMetaMatchCategory(DataMatchCategory dataMatchCategory) {
        return (byte) dataMatchCategory.getMatchCategory();
    }
}
