package com.zoho.nlp.datamodel.meta;

/**
 * Hands out the DBMetaInterface the engine reads table and column names through.
 */
public class DBMetaFactory {

    /**
     * One instance, made when the class loads and shared by every caller.
     */
    private static final DBMetaInterface DB_META_IMPL = new NLPDBMeta();

    public static DBMetaInterface getDBMetaImpl() {
        return DB_META_IMPL;
    }
}
