package com.zoho.nlp.datamodel.meta;

/**
 * Helpers for the meta dictionary.
 */
public class DBMetaUtil {

    /**
     * The byte code of a meta type, as kept in the meta id holders.
     */
    public static byte getDBMetaType(DBMetaType dbMetaType) {
        return (byte) dbMetaType.ordinal();
    }

    public static DBMetaType getDBMetaType(byte dbMetaType) {
        // A code outside the ordinals, negative ones included, throws
        // ArrayIndexOutOfBoundsException.
        return DBMetaType.values()[dbMetaType];
    }
}
