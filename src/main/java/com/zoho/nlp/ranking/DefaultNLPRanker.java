/*
 * Default NLPRanker that hands out NLPRankCollector instances and passes each scoring request
 * straight to DefaultRankingEngine, adding no logic of its own.
 */
package com.zoho.nlp.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;

public class DefaultNLPRanker extends NLPRanker {

    /**
     * Each call returns a new, empty collector, so stages recorded by one caller never leak into
     * another.
     */
    public RankCollector getRankCollector() {
        return new NLPRankCollector();
    }

    public Double getASColumnDetailScore(MetaDataInfo columnDetails, String nerType,
            Long dbID, Long clusterId) {
        // A new engine per call is harmless because DefaultRankingEngine keeps no instance state,
        // only a static logger.
        RankingEngine rankingEngine = new DefaultRankingEngine();
        return rankingEngine.getASColumnDetailScore(columnDetails, nerType, dbID, clusterId);
    }

    public ModuleScoreHolder getAggScore(MapperCombination mapperCombination,
            Integer numberOfEntities, Long dbID, Long clusterID) {
        RankingEngine rankingEngine = new DefaultRankingEngine();
        return rankingEngine.getAggScore(mapperCombination, numberOfEntities, dbID, clusterID);
    }
}
