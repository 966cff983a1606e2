package com.zoho.nlp.matchfinder.ranking;

import com.zoho.nlp.ranking.datamodel.RankStageInterface;

/**
 * Stages of a finder rank collector: the meta dictionary rank and the data dictionary rank.
 */
public enum FinderRankStage implements RankStageInterface {
    /**
     * The byte is the key in a collector's rank map, so stages must keep distinct values within
     * 0..127.
     */
    DBMETARANK(0),
    DBDATARANK(1);

    private final int rankStage;

    FinderRankStage(int rankStage) {
        this.rankStage = rankStage;
    }

    @Override
    public byte getRankStage() {
        return (byte) rankStage;
    }
}
