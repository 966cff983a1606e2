/*
 * Pairs a data-dictionary match stage with a probability. As a finder rank holder, it merges with
 * another holder by keeping whichever has the higher probability.
 */
package com.zoho.nlp.matchfinder.ranking.dbdata;

import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.ranking.FinderRankHolderInterface;

/**
 * Rank of a data dictionary match: the stage it matched at and its probability.
 */
public class DBDataMatchRankHolder implements FinderRankHolderInterface<DBDataMatchRankHolder> {

    private final DBDataMatchStage dataMatchStage;
    private final Double probability;

    public DBDataMatchRankHolder(DBDataMatchStage dataMatchStage, Double probability) {
        this.dataMatchStage = dataMatchStage;
        this.probability = probability;
    }

    public DBDataMatchStage getDataMatchStage() {
        return dataMatchStage;
    }

    /**
     * Keeps the holder with the higher probability.
     */
    @Override
    public DBDataMatchRankHolder updateRank(Object obj) {
        // Keeps this holder unless obj is a DBDataMatchRankHolder with a strictly higher
        // probability: an incoming 0.9 replaces 0.7, but an equal 0.7 does not. A null or foreign
        // obj leaves this one in place, and unboxing throws NullPointerException if either
        // probability is null.
        if (obj instanceof DBDataMatchRankHolder && ((DBDataMatchRankHolder) obj).probability > probability) {
            return (DBDataMatchRankHolder) obj;
        }
        return this;
    }

    @Override
    public Double getRank() {
        return probability;
    }

    @Override
    public String toString() {
        return dataMatchStage + ":" + probability;
    }
}
