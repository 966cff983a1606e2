package com.zoho.nlp.raz.ranking.property.metaproperty;

import com.zoho.nlp.ranking.datamodel.RankStageInterface;

/**
 * Stages of a meta property rank collector: properties set for the database and for the service.
 */
public enum MetaPropertyBasedRankStage implements RankStageInterface {
    /**
     * Stages come from the constructor values, not ordinals, so reordering the constants keeps
     * each stage number.
     */
    DB_LEVEL_PROPERTY(0),
    SERVICE_LEVEL_PROPERTY(1);

    private final int rankStage;

    MetaPropertyBasedRankStage(int rankStage) {
        this.rankStage = rankStage;
    }

    @Override
    public byte getRankStage() {
        return (byte) rankStage;
    }
}
