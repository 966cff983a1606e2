package com.zoho.nlp.raz.remotedb;

import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.meta.RAZDMMeta;

import java.sql.SQLException;
import java.util.Map;

/**
 * A RAZ data model read from a remote database: the meta (clusters, tables, columns, relations)
 * and the column data gathered from it.
 */
public abstract class DBToRAZDataModel extends RAZDMMeta {

    protected final RemoteDBInterface remoteDBInterface;
    protected final String dbName;
    protected final Long dbID;

    public DBToRAZDataModel(RemoteDBInterface remoteDBInterface, String dbName, Long dbID) {
        this.remoteDBInterface = remoteDBInterface;
        this.dbName = dbName;
        this.dbID = dbID;
    }

    /**
     * Column data keyed by IDHolder; declared to throw SQLException because the data is read from
     * the remote database.
     */
    public abstract Map<IDHolder, ColumnData> getColumnDataHolder() throws SQLException;
}
