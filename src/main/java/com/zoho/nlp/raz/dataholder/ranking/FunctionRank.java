package com.zoho.nlp.raz.dataholder.ranking;

import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.matchfinder.idholder.RankHolder;

/**
 * Rank of a column from the function found for it.
 */
public class FunctionRank extends RankHolder {

    private final RankedFunction functionRank;

    public FunctionRank(RankedFunction functionRank) {
        this.functionRank = functionRank;
    }

    public RankedFunction getFunctionRank() {
        return functionRank;
    }

    @Override
    public Double getRank() {
        return functionRank == null ? null : functionRank.getFunctionRank();
    }

    @Override
    public String toString() {
        return String.valueOf(functionRank);
    }
}
