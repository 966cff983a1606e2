package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.matchfinder.idholder.RankHolder;

/**
 * Rank of a column from the relational distance of its table to the other tables of the query:
 * 1 for distance 0, falling towards 0 as the distance grows.
 */
public class RelationalDistanceRank extends RankHolder {

    private final Double relationalDistance;

    public RelationalDistanceRank(Double relationalDistance) {
        this.relationalDistance = relationalDistance;
    }

    public Double getRelationalDistance() {
        return relationalDistance;
    }

    /**
     * Computes 1 / (1 + distance): 0 gives 1, 1 gives 0.5, 3 gives 0.25.
     */
    @Override
    public Double getRank() {
        return 1d / (1d + relationalDistance);
    }

    /**
     * A nearer table gives a higher rank, so keeping the higher rank keeps the shortest distance.
     */
    @Override
    public RankHolder updateRank(RankHolder existingRankHolder) {
        return higherOf(existingRankHolder);
    }

    @Override
    public String toString() {
        return "distance=" + relationalDistance;
    }
}
