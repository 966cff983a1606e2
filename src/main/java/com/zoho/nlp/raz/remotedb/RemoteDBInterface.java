package com.zoho.nlp.raz.remotedb;

/**
 * Connection settings of a database the data model is read from.
 */
public interface RemoteDBInterface {

    public String getDBUrl();

    public String getDBUserName();

    public String getPassword();

    /**
     * Selects how the database is read; MYSQL is the only kind.
     */
    public DBType getDBType();
}
