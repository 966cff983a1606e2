/*
 * Ranks a column by a single ranked function; updateRank keeps whichever of two holders has the
 * higher function rank.
 */
package com.zoho.nlp.raz.ranking.function;

import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

/**
 * Rank of a column from the function found for it.
 */
public class FunctionRankHolder implements RankHolderInterface<FunctionRankHolder> {

    private final RankedFunction rankedFunction;

    public FunctionRankHolder(RankedFunction rankedFunction) {
        this.rankedFunction = rankedFunction;
    }

    public RankedFunction getRankedFunction() {
        return rankedFunction;
    }

    /**
     * Keeps the holder whose function has the higher rank.
     */
    @Override
    public FunctionRankHolder updateRank(Object obj) {
        if (obj instanceof FunctionRankHolder) {
            Double other = ((FunctionRankHolder) obj).getRank();
            // A null rank loses to any non-null one, a tie keeps this holder, and an argument of
            // another type is ignored.
            if (other != null && (getRank() == null || other > getRank())) {
                return (FunctionRankHolder) obj;
            }
        }
        return this;
    }

    @Override
    public Double getRank() {
        // No function means no rank at all, not zero.
        return rankedFunction == null ? null : rankedFunction.getFunctionRank();
    }

    @Override
    public String toString() {
        return String.valueOf(rankedFunction);
    }
}
