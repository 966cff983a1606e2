package com.zoho.nlp.matchfinder.idholder;

/**
 * Rank kept for one rank stage of a match.
 */
public abstract class RankHolder implements Cloneable {

    public abstract Double getRank();

    /**
     * Merges this new rank with the one already kept for the stage and returns the rank to keep.
     */
    public abstract RankHolder updateRank(RankHolder existingRankHolder);

    /**
     * The holder with the higher rank; this one on a tie or when the other is missing.
     */
    protected RankHolder higherOf(RankHolder existingRankHolder) {
        if (existingRankHolder != null && existingRankHolder.getRank() != null && getRank() != null
                && existingRankHolder.getRank() > getRank()) {
            return existingRankHolder;
        }
        return this;
    }

    /**
     * A copy of the holder (its fields are values, so a shallow copy).
     */
    @Override
    public RankHolder clone() {
        try {
            return (RankHolder) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
