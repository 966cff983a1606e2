package com.zoho.nlp.ranking.datamodel;

/**
 * A rank stage; its byte is the key of the stage in a rank collector.
 */
public interface RankStageInterface {

    /**
     * Must fit a byte. The enums shown cast int codes to byte.
     */
    public byte getRankStage();
}
