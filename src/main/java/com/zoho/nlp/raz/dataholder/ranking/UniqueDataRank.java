package com.zoho.nlp.raz.dataholder.ranking;

import com.zoho.nlp.matchfinder.idholder.RankHolder;

/**
 * Rank of a column from how many distinct values it has, against the most any column has.
 */
public class UniqueDataRank extends RankHolder {

    private final Integer uniqueDataCount;
    private final Integer maxUniqueDataCount;

    public UniqueDataRank(Integer uniqueDataCount, Integer maxUniqueDataCount) {
        this.uniqueDataCount = uniqueDataCount;
        this.maxUniqueDataCount = maxUniqueDataCount;
    }

    @Override
    public Double getRank() {
        // A missing count, or a maximum that is not positive, ranks 0 rather than dividing by zero
        // or unboxing null.
        if (maxUniqueDataCount == null || maxUniqueDataCount <= 0 || uniqueDataCount == null) {
            return 0d;
        }
        // For example, 30 distinct values against a maximum of 120 ranks 0.25.
        return uniqueDataCount.doubleValue() / maxUniqueDataCount.doubleValue();
    }

    @Override
    public RankHolder updateRank(RankHolder existingRankHolder) {
        return higherOf(existingRankHolder);
    }
}
