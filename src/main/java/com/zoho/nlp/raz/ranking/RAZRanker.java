/*
 * Supplies RAZRankCollector as the rank collector for NLPRanker and passes column-detail and
 * aggregate scoring straight to the ranking engine given by RankingEngineFactory.
 */
package com.zoho.nlp.raz.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.ranking.NLPRanker;
import com.zoho.nlp.ranking.RankCollector;
import com.zoho.nlp.ranking.RankingEngine;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;
import com.zoho.nlp.raz.ranking.factory.RankingEngineFactory;

public class RAZRanker  extends NLPRanker{

    @Override
    public RankCollector getRankCollector() {
        return new RAZRankCollector();
    }

    @Override
    public Double getASColumnDetailScore(MetaDataInfo columnDetails, String nerType, Long dbID, Long clusterId) {
        // The engine is looked up on every call, so scoring uses whichever engine the factory
        // returns at that moment.
        RankingEngine rankingEngine=RankingEngineFactory.getRankingEngine();
        return rankingEngine.getASColumnDetailScore(columnDetails,nerType,dbID,clusterId);
    }

    @Override
    public ModuleScoreHolder getAggScore(MapperCombination mapperCombination, Integer numberOfEntities, Long dbID, Long clusterID) {
        // The arguments are passed unchanged to the engine, which computes the aggregate score.
        RankingEngine rankingEngine=RankingEngineFactory.getRankingEngine();
        return rankingEngine.getAggScore(mapperCombination,numberOfEntities,dbID,clusterID);
    }
}
