package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.matchfinder.idholder.RankHolder;

/**
 * Rank of a column from how often it was used: its usage count scaled into 0..1 between the
 * lowest and highest count.
 */
public class UsageFrequencyRank extends RankHolder {

    private final Integer usageCount;
    private final Integer maxUsageCount;

    public UsageFrequencyRank(Integer usageCount, Integer maxUsageCount) {
        this.usageCount = usageCount;
        this.maxUsageCount = maxUsageCount;
    }

    /**
     * A missing or non-positive count or maximum ranks 0, which avoids dividing by zero.
     */
    @Override
    public Double getRank() {
        if (maxUsageCount == null || maxUsageCount <= 0 || usageCount == null || usageCount <= 0) {
            return 0d;
        }
        // Plain ratio to the maximum: usage 3 of maximum 12 gives 0.25.
        return usageCount.doubleValue() / maxUsageCount.doubleValue();
    }

    @Override
    public RankHolder updateRank(RankHolder existingRankHolder) {
        return higherOf(existingRankHolder);
    }

    @Override
    public String toString() {
        return "usage=" + usageCount;
    }
}
