/*
 * Ranks a column by the functions found for it. Each holder keeps a list of ranked functions,
 * getRank takes the highest non-null rank among them, and updateRank merges two holders' lists
 * into a new holder instead of choosing one.
 */
package com.zoho.nlp.raz.dataholder.ranking;

import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.matchfinder.idholder.RankHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Rank of a column from the functions found for it; the rank is the best of their ranks.
 */
public class FunctionRank extends RankHolder {

    /**
     * Changed only by the constructor and by the fresh copy built in updateRank; getFunctionRank
     * returns this same list, not a copy.
     */
    private final List<RankedFunction> functionRank = new ArrayList<>();

    public FunctionRank(RankedFunction rankedFunction) {
        if (rankedFunction != null) {
            functionRank.add(rankedFunction);
        }
    }

    public List<RankedFunction> getFunctionRank() {
        return functionRank;
    }

    @Override
    public Double getRank() {
        Double rank = null;
        for (RankedFunction rankedFunction : functionRank) {
            Double functionRankValue = rankedFunction.getFunctionRank();
            // Null function ranks are skipped, and with no functions or only null ranks the result
            // stays null; for example ranks 0.4, null and 0.7 give 0.7.
            if (functionRankValue != null && (rank == null || functionRankValue > rank)) {
                rank = functionRankValue;
            }
        }
        return rank;
    }

    /**
     * Keeps the functions found before and adds the new ones.
     */
    @Override
    public RankHolder updateRank(RankHolder existingRankHolder) {
        if (existingRankHolder instanceof FunctionRank) {
            // Passing null starts an empty list, so the merged holder lists the earlier functions
            // first, then this holder's, keeping any duplicates.
            FunctionRank merged = new FunctionRank(null);
            merged.functionRank.addAll(((FunctionRank) existingRankHolder).functionRank);
            merged.functionRank.addAll(functionRank);
            return merged;
        }
        // A holder of another type is dropped and this one replaces it.
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(functionRank);
    }
}
