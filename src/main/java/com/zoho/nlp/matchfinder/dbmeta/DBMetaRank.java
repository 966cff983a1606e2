/*
 * Holds a meta-dictionary match stage with its probability as a RankHolder whose rank is that
 * probability, so merging two holders keeps the more probable one through higherOf.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.matchfinder.idholder.RankHolder;

/**
 * How a column was matched against the data model meta, with the probability of the match.
 */
public class DBMetaRank extends RankHolder {

    private final DBMetaMatchStage metaMatchStage;
    private final Double probability;

    public DBMetaRank(DBMetaMatchStage metaMatchStage, Double probability) {
        this.metaMatchStage = metaMatchStage;
        this.probability = probability;
    }

    public DBMetaMatchStage getMetaMatchStage() {
        return metaMatchStage;
    }

    public Double getProbability() {
        return probability;
    }

    @Override
    public Double getRank() {
        return probability;
    }

    @Override
    public RankHolder updateRank(RankHolder existingRankHolder) {
        // higherOf returns this holder on a tie or when either rank is null: an existing 0.8 beats
        // a new 0.6, but an existing 0.6 gives way to a new 0.6.
        return higherOf(existingRankHolder);
    }

    @Override
    public String toString() {
        return metaMatchStage + ":" + probability;
    }
}
