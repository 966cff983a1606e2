package com.zoho.nlp.datamodel.data;

/**
 * Hands out the DBDataInterface the data match finders read column values through.
 */
public class DBDataFactory {

    /**
     * One instance, created at class load and shared by every caller.
     */
    private static final DBDataInterface DB_DATA_IMPL = new NLPDBData();

    public static DBDataInterface getDBDataImpl() {
        return DB_DATA_IMPL;
    }
}
