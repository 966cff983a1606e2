package com.zoho.nlp.raz.remotedb;

/**
 * Kind of database a remote data model is read from.
 */
public enum DBType {
    /**
     * The only database kind a remote data model can name.
     */
    MYSQL
}
