package com.zoho.nlp.raz.ranking.history.usageFrequency;

import com.zoho.nlp.ranking.util.RankingUtil;
import com.zoho.nlp.raz.ranking.history.UsageHistoryRankHolderInterface;

/**
 * Rank of a column from how often the user used it, scaled by the highest frequency.
 */
public class UsageFrequencyRankHolder implements UsageHistoryRankHolderInterface<UsageFrequencyRankHolder> {

    private final Integer usageFrequency;
    private final Integer maxFrequency;

    public UsageFrequencyRankHolder(Integer usageFrequency, Integer maxFrequency) {
        // Null counts as 0, so the comparison in updateRank never unboxes null.
        this.usageFrequency = usageFrequency == null ? 0 : usageFrequency;
        // Not defaulted. getRank unboxes it, so it must be non-null by then.
        this.maxFrequency = maxFrequency;
    }

    /**
     * Keeps the holder with the higher usage frequency.
     */
    @Override
    public UsageFrequencyRankHolder updateRank(Object obj) {
        // Ties keep this holder. A holder of another type is ignored.
        if (obj instanceof UsageFrequencyRankHolder && ((UsageFrequencyRankHolder) obj).usageFrequency > usageFrequency) {
            return (UsageFrequencyRankHolder) obj;
        }
        return this;
    }

    @Override
    public Double getRank() {
        // Scaled over the range 0 to maxFrequency.
        return RankingUtil.normalizer(usageFrequency.doubleValue(), 0d, maxFrequency.doubleValue());
    }

    @Override
    public String toString() {
        return "usage=" + usageFrequency;
    }
}
