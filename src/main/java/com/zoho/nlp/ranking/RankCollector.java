package com.zoho.nlp.ranking;

import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the rank holders of each rank stage; the stage is the byte of a RankStageInterface.
 */
public abstract class RankCollector<RC extends RankCollector> implements RankHolderInterface<RC> {

    /**
     * A LinkedHashMap keeps the stages in the order they were first set, keyed by the stage's
     * byte.
     */
    protected Map<Byte, RankHolderInterface> rankMap = new LinkedHashMap<>();

    public abstract Map<Byte, RankHolderInterface> getRankMap();

    public abstract RankHolderInterface getRankHolder(Byte rankStage);

    public abstract void setRankHolder(RankHolderInterface rankHolder, Byte rankStage);
}
