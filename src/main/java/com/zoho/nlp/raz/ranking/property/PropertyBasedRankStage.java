package com.zoho.nlp.raz.ranking.property;

import com.zoho.nlp.ranking.datamodel.RankStageInterface;

/**
 * Stages of a property based rank collector: ranks from meta data and from column data.
 */
public enum PropertyBasedRankStage implements RankStageInterface {
    /**
     * Stages come from the constructor values, not ordinals, so reordering the constants changes
     * no stage.
     */
    META_PROPERTY(0),
    DATA_PROPERTY(1);

    private final int rankStage;

    PropertyBasedRankStage(int rankStage) {
        this.rankStage = rankStage;
    }

    @Override
    public byte getRankStage() {
        return (byte) rankStage;
    }
}
