/*
 * Abstract ranking contract within the request context: a rank collector factory, a per-column
 * score and a per-combination aggregate score, which DefaultNLPRanker fulfils through
 * DefaultRankingEngine.
 */
package com.zoho.nlp.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPRequestContext;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;

public abstract class NLPRanker extends NLPRequestContext {

    public abstract RankCollector getRankCollector();

    public abstract Double getASColumnDetailScore(MetaDataInfo columnDetails, String nerType,
            Long dbID, Long clusterId);

    public abstract ModuleScoreHolder getAggScore(MapperCombination mapperCombination,
            Integer numberOfEntities, Long dbID, Long clusterID);
}
