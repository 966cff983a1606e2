package com.zoho.nlp.matchfinder.dbdata;

/**
 * Byte codes of the data match categories (a category's code is its getMatchCategory value) and
 * the stemmed form of each.
 */
public class DBDataMatchUtil {

    /**
     * Linear search over the constants; an unknown code gives null, which callers skip.
     */
    public static DBDataMatchCategory getDBDataMatchCategory(byte matchCategory) {
        for (DBDataMatchCategory category : DBDataMatchCategory.values()) {
            if (category.getMatchCategory() == matchCategory) {
                return category;
            }
        }
        return null;
    }

    public static byte getDBDataMatchCategory(DBDataMatchCategory matchCategory) {
        return (byte) matchCategory.getMatchCategory();
    }

    /**
     * The stemmed category of a category; a stemmed one maps to itself.
     */
    public static DBDataMatchCategory getStemmedType(DBDataMatchCategory matchCategory) {
        if (matchCategory == null) {
            return null;
        }
        switch (matchCategory) {
            case DATA:
                return DBDataMatchCategory.DATA_STEMMED;
            case DATA_SYNONYM:
                return DBDataMatchCategory.DATA_SYNONYM_STEMMED;
            case DATA_SPLIT:
                return DBDataMatchCategory.DATA_SPLIT_STEMMED;
            case DATA_SYNONYM_SPLIT:
                return DBDataMatchCategory.DATA_SYNONYM_SPLIT_STEMMED;
            // Stemmed categories, and any without a stemmed form, map to themselves.
            default:
                return matchCategory;
        }
    }

    public static boolean isStemmed(DBDataMatchCategory matchCategory) {
        // Depends on constant names, so renaming a constant changes what counts as stemmed.
        return matchCategory != null && matchCategory.name().endsWith("_STEMMED");
    }

    public static boolean isSynonym(DBDataMatchCategory matchCategory) {
        // Depends on constant names; DATA_SYNONYM and every longer synonym name qualify.
        return matchCategory != null && matchCategory.name().startsWith("DATA_SYNONYM");
    }
}
