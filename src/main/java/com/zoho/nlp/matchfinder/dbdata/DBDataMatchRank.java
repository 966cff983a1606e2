package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataRank;

/**
 * Stage and rank of a match of query words against a column value, as the stage finders give it.
 */
public class DBDataMatchRank extends DBDataRank {

    public DBDataMatchRank(DBDataMatchStage dbDataMatchStage, Double rank) {
        super(dbDataMatchStage, rank);
    }

    @Override
    public String toString() {
        // Stage and rank joined by a colon.
        return getDBDataMatchStage() + ":" + getRank();
    }
}
