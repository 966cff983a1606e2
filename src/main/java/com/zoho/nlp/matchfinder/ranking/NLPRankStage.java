package com.zoho.nlp.matchfinder.ranking;

import com.zoho.nlp.ranking.datamodel.RankStageInterface;

/**
 * Rank stages kept by the engine for every matched column.
 */
public enum NLPRankStage implements RankStageInterface {
    /**
     * Byte 0 is the key of the finder rank in the engine's collector.
     */
    FINDER(0);

    private final int rankStage;

    NLPRankStage(int rankStage) {
        this.rankStage = rankStage;
    }

    @Override
    public byte getRankStage() {
        return (byte) rankStage;
    }
}
