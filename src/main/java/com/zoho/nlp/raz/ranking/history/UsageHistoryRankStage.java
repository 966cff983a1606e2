/*
 * Defines the single usage-history rank stage, USAGE_FREQUENCY, whose id 0 keys its holder in
 * UserHistoryBasedRankCollector.
 */
package com.zoho.nlp.raz.ranking.history;

import com.zoho.nlp.ranking.datamodel.RankStageInterface;

/**
 * 1. Usage Frequency
 *
 *
 */
public enum UsageHistoryRankStage implements RankStageInterface {
    USAGE_FREQUENCY(0);

    private int usageHistoryRankStage = 0;

    UsageHistoryRankStage(int usageHistoryRankStage) {
        this.usageHistoryRankStage = usageHistoryRankStage;
    }

    @Override
    public byte getRankStage() {
        // This is a narrowing cast, so stage ids must stay within the byte range.
        return (byte) usageHistoryRankStage;
    }

}
