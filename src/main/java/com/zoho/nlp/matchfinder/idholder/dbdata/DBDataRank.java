package com.zoho.nlp.matchfinder.idholder.dbdata;

import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;

/**
 * Stage and rank of a match of the query against column data.
 */
public class DBDataRank {

    private final DBDataMatchStage dbDataMatchStage;
    private final Double rank;

    /**
     * Holds the stage and rank exactly as given, null included.
     */
    public DBDataRank(DBDataMatchStage dbDataMatchStage, Double rank) {
        this.dbDataMatchStage = dbDataMatchStage;
        this.rank = rank;
    }

    public DBDataMatchStage getDBDataMatchStage() {
        return dbDataMatchStage;
    }

    public Double getRank() {
        return rank;
    }
}
