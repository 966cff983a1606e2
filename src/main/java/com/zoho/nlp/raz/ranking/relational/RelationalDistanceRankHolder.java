package com.zoho.nlp.raz.ranking.relational;

import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

/**
 * Rank of a column from the relational distance of its table: 1 for distance 0, falling towards
 * 0 as the distance grows.
 */
public class RelationalDistanceRankHolder implements RankHolderInterface<RelationalDistanceRankHolder> {

    private final Double relationalDistance;

    public RelationalDistanceRankHolder(Double relationalDistance) {
        this.relationalDistance = relationalDistance;
    }

    /**
     * Keeps the holder with the shorter distance.
     */
    @Override
    public RelationalDistanceRankHolder updateRank(Object obj) {
        // Only a strictly shorter distance replaces this holder, so on equal distances the current
        // holder is kept.
        if (obj instanceof RelationalDistanceRankHolder && ((RelationalDistanceRankHolder) obj).relationalDistance < relationalDistance) {
            return (RelationalDistanceRankHolder) obj;
        }
        return this;
    }

    @Override
    public Double getRank() {
        // Distance 0 gives 1, distance 1 gives 0.5 and distance 3 gives 0.25.
        return 1d / (1d + relationalDistance);
    }

    @Override
    public String toString() {
        return "distance=" + relationalDistance;
    }
}
