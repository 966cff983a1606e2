/*
 * Pairs a meta-dictionary match stage with a probability, and merges with another holder by
 * keeping the one whose probability is higher.
 */
package com.zoho.nlp.matchfinder.ranking.dbmeta;

import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.ranking.FinderRankHolderInterface;

/**
 * Rank of a meta dictionary match: the stage it matched at and its probability.
 */
public class DBMetaMatchRankHolder implements FinderRankHolderInterface<DBMetaMatchRankHolder> {

    private final DBMetaMatchStage metaMatchStage;
    private final Double probability;

    public DBMetaMatchRankHolder(DBMetaMatchStage metaMatchStage, Double probability) {
        this.metaMatchStage = metaMatchStage;
        this.probability = probability;
    }

    public DBMetaMatchStage getMetaMatchStage() {
        return metaMatchStage;
    }

    /**
     * Keeps the holder with the higher probability.
     */
    @Override
    public DBMetaMatchRankHolder updateRank(Object obj) {
        // This holder stays unless obj is a DBMetaMatchRankHolder with a strictly greater
        // probability: an incoming 0.5 replaces 0.4, while a tie keeps this one. Any other or null
        // obj is ignored, and a null probability on either side throws NullPointerException on
        // unboxing.
        if (obj instanceof DBMetaMatchRankHolder && ((DBMetaMatchRankHolder) obj).probability > probability) {
            return (DBMetaMatchRankHolder) obj;
        }
        return this;
    }

    @Override
    public Double getRank() {
        return probability;
    }

    @Override
    public String toString() {
        return metaMatchStage + ":" + probability;
    }
}
