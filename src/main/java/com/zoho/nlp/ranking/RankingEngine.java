/*
 * Scoring operations an NLPRanker delegates to: one for a single column's metadata and one
 * aggregate score for a whole mapper combination.
 */
package com.zoho.nlp.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;

public interface RankingEngine {

    Double getASColumnDetailScore(MetaDataInfo columnDetails, String nerType, Long dbID,
            Long clusterId);
    
    ModuleScoreHolder getAggScore(MapperCombination mapperCombination, Integer numberOfEntities, Long dbID,
            Long clusterID);
}
