/*
 * Wraps a single getAggScore call on a given ranking engine so a mapper combination can be scored
 * as a Callable, for example on an executor; the class is marked deprecated.
 */
package com.zoho.nlp.raz.ranking;

import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.ranking.RankingEngine;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

@Deprecated
public class RankingEngineCallable implements Callable{

    private final MapperCombination mapperCombination;
    private final RankingEngine rankingEngine;
    private ModuleScoreHolder moduleScoreHolder;
    private final Integer numberOfEntities;
    String scoreLog;
    private final Long dbID;
    private final Long clusterID;
    private static final Logger LOGGER = Logger.getLogger(RankingEngineCallable.class.getName());

    public RankingEngineCallable(MapperCombination mapperCombination, RankingEngine rankingEngine, Integer numberOfEntities, Long dbID, Long clusterID) {
        this.mapperCombination = mapperCombination;
        this.moduleScoreHolder = new ModuleScoreHolder();
        this.numberOfEntities = numberOfEntities;
        this.rankingEngine = rankingEngine;
        scoreLog = "";
        this.dbID = dbID;
        this.clusterID = clusterID;
    }

    @Override
    public Object call() throws Exception {
        return rankingEngine.getAggScore(mapperCombination, numberOfEntities, dbID, clusterID);
    }

}
