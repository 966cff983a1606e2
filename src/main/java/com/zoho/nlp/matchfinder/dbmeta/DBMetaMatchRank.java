package com.zoho.nlp.matchfinder.dbmeta;

/**
 * Stage and rank of a match of query words against a table or column name.
 */
public class DBMetaMatchRank {

    private final DBMetaMatchStage metaMatchStage;
    private final Double rank;

    /**
     * In DBMetaMatcher the rank is always computed for the stage it is stored with.
     */
    public DBMetaMatchRank(DBMetaMatchStage metaMatchStage, Double rank) {
        this.metaMatchStage = metaMatchStage;
        this.rank = rank;
    }

    public DBMetaMatchStage getMetaMatchStage() {
        return metaMatchStage;
    }

    public Double getRank() {
        return rank;
    }

    @Override
    public String toString() {
        return metaMatchStage + ":" + rank;
    }
}
