package com.zoho.nlp.raz.ranking;

import com.zoho.nlp.ranking.datamodel.RankStageInterface;

/**
 * Rank stages collected for a column in RAZ; stage 0 is NLPRankStage.FINDER.
 */
public enum RankStage implements RankStageInterface {
    /**
     * Numbering starts at 1 because stage 0 is NLPRankStage.FINDER. Values must fit in a byte.
     */
    HISTORY(1),
    PROPERTY(2),
    FUNCTION(3),
    RELATIONALRANK(4);

    private final int rankStage;

    RankStage(int rankStage) {
        this.rankStage = rankStage;
    }

    @Override
    public byte getRankStage() {
        return (byte) rankStage;
    }
}
