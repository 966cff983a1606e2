package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataRank;

import opennlp.tools.util.Span;

/**
 * The best match found for one column value: its sub-stage, the match, its rank, the span of
 * the query words and the query.
 */
public class DBDataMatchDetails {

    private final DBDataMatchSubStage dbDataMatchSubStage;
    private final DBDataMatch dbDataMatch;
    private final DBDataRank dbDataRank;
    private final Span span;
    private final String query;

    /**
     * Every field is final and set only here.
     */
    public DBDataMatchDetails(DBDataMatchSubStage dbDataMatchSubStage, DBDataMatch dbDataMatch, DBDataRank dbDataRank, Span span, String query) {
        this.dbDataMatchSubStage = dbDataMatchSubStage;
        this.dbDataMatch = dbDataMatch;
        this.dbDataRank = dbDataRank;
        this.span = span;
        this.query = query;
    }

    /**
     * Returns the sub-stage; the coarser DBDataMatchStage is inside the rank.
     */
    public DBDataMatchSubStage getDBDataMatchStage() {
        return dbDataMatchSubStage;
    }

    public DBDataMatch getDBDataMatch() {
        return dbDataMatch;
    }

    public DBDataRank getDBDataRank() {
        return dbDataRank;
    }

    public Span getSpan() {
        return span;
    }

    public String getQuery() {
        return query;
    }
}
