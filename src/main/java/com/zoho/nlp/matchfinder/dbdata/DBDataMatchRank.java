package com.zoho.nlp.matchfinder.dbdata;

/**
 * Stage and rank of a match of query words against a column value.
 */
public class DBDataMatchRank {

    private final DBDataMatchStage dbDataMatchStage;
    private final Double rank;

    public DBDataMatchRank(DBDataMatchStage dbDataMatchStage, Double rank) {
        this.dbDataMatchStage = dbDataMatchStage;
        this.rank = rank;
    }

    public DBDataMatchStage getDBDataMatchStage() {
        return dbDataMatchStage;
    }

    public Double getRank() {
        return rank;
    }

    @Override
    public String toString() {
        return dbDataMatchStage + ":" + rank;
    }
}
