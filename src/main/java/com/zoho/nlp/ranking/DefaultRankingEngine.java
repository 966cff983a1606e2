/*
 * Scores query-suggestion candidates. A column's score is its metadata rank. A mapper
 * combination's score blends its entities' ranks, how many matched directly or by stem, their
 * finder match probability, relational distance and table count. getAggScore calls getEntitiesRank
 * and getNoOfEntitiesScore and wraps their sum in a ModuleScoreHolder; the class holds no instance
 * state.
 */
package com.zoho.nlp.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.ranking.FinderRankCollector;
import com.zoho.nlp.matchfinder.ranking.FinderRankStage;
import com.zoho.nlp.matchfinder.ranking.NLPRankStage;
import com.zoho.nlp.matchfinder.ranking.dbmeta.DBMetaMatchRankHolder;
import com.zoho.nlp.ranking.datamodel.MapperCombinationMatchStage;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * DefaultRankingEngine for ranking query suggestion.
 * <ul>
 *  <li> getAggScore() for ranking the MapperCombination objects.
 *  <li> getASColumnDetailScore() for scoring column details
 *  <li> getEntitiesRank() for scoring the entity by how it matched an entity(direct, stemmed or partial match)
 *  <li> getRefinedEntiesScore() and getNoOfEntitiesScore() are custom ranking logics.
 * </ul>
 * </p>
 */

public class DefaultRankingEngine implements RankingEngine {

    private final static Logger LOGGER = Logger.getLogger(DefaultRankingEngine.class.getName());
    
    public Double getASColumnDetailScore(MetaDataInfo columnDetails, String nerType, Long dbID,
            Long clusterId) {
        // The result is simply the column's own metadata rank added to zero.
        Double score = 0d;
        score += columnDetails.getRank();
        return score;
    }
    
    /**
     * Total = entity rank score plus 0.1 per entity; any exception is logged as a warning and
     * yields null instead of a holder, so callers must handle null.
     */
    public ModuleScoreHolder getAggScore(MapperCombination mapperCombination,
            Integer numberOfEntities, Long dbID, Long clusterID) {
        try {
            ModuleScoreHolder moduleScoreHolder = new ModuleScoreHolder();
            double relationalDistance = mapperCombination.getDistance();
            double involvedTblsCount = mapperCombination.getInvolvedTblsCount();
            double aggEntitiesScore = getEntitiesRank(mapperCombination.getEntityInfoArr(),
                    relationalDistance, involvedTblsCount, numberOfEntities);
            double noOfEntitiesScore = getNoOfEntitiesScore(mapperCombination.getEntityInfoArr());
            double totalScore = aggEntitiesScore + noOfEntitiesScore;
            moduleScoreHolder.setTotalScore(totalScore);
            return moduleScoreHolder;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Expection occuring while ranking mapper combination");
            return null;
        }
    }
    
    /**
     * Linear bonus for combination size, e.g. three entities give 0.3; a null array throws, which
     * getAggScore catches.
     */
    private double getNoOfEntitiesScore (EntityInfo[] entityInfoArr) {
        int noOfEntities = entityInfoArr.length;
        return noOfEntities*0.1d;
    }

    /**
     * Sums entity ranks, scales them by the direct-match multiplier, averages over
     * numberOfEntities, then subtracts a penalty that grows with distance and table count and
     * shrinks as the average finder probability nears 1.
     */
    private double getEntitiesRank(EntityInfo[] allEntityInformationArrList,
            double relationalDistance, double involvedTblsCount, Integer numberOfEntities) {

        try {
            double allEntitiesScore = 0d;

            double totalLocColumnMatchProb = 0d;
            Integer userSelectedEntities = 0;
            // Starts at 1 so a combination with no direct or stemmed matches keeps its raw score;
            // each DIRECT or STEMMED entity adds 1, e.g. one direct and one partial gives a
            // multiplier of 2.
            int directMatchCount = 1;
            Integer criteriaEntitiesCount = 0;
            Integer criteriaDuplicates = 0;
            MapperCombinationMatchStage matchStage = MapperCombinationMatchStage.DIRECT;
            for (EntityInfo entityInformation : allEntityInformationArrList) {
                double entitiesScore = 0d;
                entitiesScore += entityInformation.getMetaDataInformation().getRank();

                allEntitiesScore += entitiesScore;
                // A missing finder stage leaves the stage at MISC and adds nothing to the
                // probability total, yet the entity still counts in the numberOfEntities divisor.
                FinderRankCollector finderRankCollector = (FinderRankCollector) entityInformation
                        .getMetaDataInformation()
                        .getRankHolder(NLPRankStage.FINDER);
                DBMetaMatchStage dbMetaMatchStage = DBMetaMatchStage.MISC;
                if (finderRankCollector != null) {
                    totalLocColumnMatchProb += finderRankCollector.getRank();
                    // Assumes the finder collector holds a DBMETARANK holder; if it does not, the
                    // resulting exception is caught below and the whole rank becomes 0.
                    DBMetaMatchRankHolder dbMetaMatchRankHolder = (DBMetaMatchRankHolder) finderRankCollector
                            .getRankHolder(FinderRankStage.DBMETARANK.getRankStage());
                    dbMetaMatchStage = dbMetaMatchRankHolder.getMetaMatchStage();
                }
                if (dbMetaMatchStage.equals(DBMetaMatchStage.DIRECT)
                        || dbMetaMatchStage.equals(DBMetaMatchStage.STEMMED)) {
                    directMatchCount++;
                }
               
                // The combination stage only moves downward: DIRECT to STEMMED or PARTIAL, STEMMED
                // to PARTIAL; MISC entities leave it unchanged.
                if (matchStage.equals(MapperCombinationMatchStage.DIRECT)) {
                    if (!dbMetaMatchStage.equals(DBMetaMatchStage.DIRECT)) {
                        if (dbMetaMatchStage.equals(DBMetaMatchStage.STEMMED)) {
                            matchStage = MapperCombinationMatchStage.STEMMED;
                        } else if (dbMetaMatchStage.equals(DBMetaMatchStage.PARTIAL)) {
                            matchStage = MapperCombinationMatchStage.PARTIAL;
                        }
                    }
                } else if (matchStage.equals(MapperCombinationMatchStage.STEMMED)) {
                    if (!dbMetaMatchStage.equals(DBMetaMatchStage.DIRECT)
                            && !dbMetaMatchStage.equals(DBMetaMatchStage.STEMMED)) {
                        if (dbMetaMatchStage.equals(DBMetaMatchStage.PARTIAL)) {
                            matchStage = MapperCombinationMatchStage.PARTIAL;
                        }
                    }
                }
            }
            Double criteriaScore = 0d;
            if(criteriaEntitiesCount.intValue() != 0){
                criteriaScore =criteriaDuplicates.doubleValue()/criteriaEntitiesCount.doubleValue();
            }
            // Multiplies the summed ranks by directMatchCount.
            allEntitiesScore = getRefinedEntiesScore(allEntitiesScore, directMatchCount);
            // Floating-point division: a zero numberOfEntities gives Infinity or NaN rather than
            // an exception, while a null one throws on unboxing and is caught.
            Double avgLocColumnMatchProb = totalLocColumnMatchProb / numberOfEntities;
            // Example: summed ranks 1.5 times multiplier 2 is 3.0; over 2 entities that is 1.5.
            // Average probability 0.8 gives (0.2 + 0.01) = 0.21; distance 1 plus 2 tables gives 3;
            // penalty 0.21 * 3 * 0.2 = 0.126, so the score is 1.374.
            allEntitiesScore = ((allEntitiesScore  / numberOfEntities)
                    - (((1 - avgLocColumnMatchProb) + 0.01d) * (relationalDistance + involvedTblsCount) * 0.2d));
            allEntitiesScore = (userSelectedEntities * 100) + allEntitiesScore;
            allEntitiesScore = allEntitiesScore + criteriaScore;
            return allEntitiesScore;
        } catch (Exception e) {
            // Failures log the exception and score 0, so getAggScore still returns a holder
            // carrying only the entity-count bonus.
            LOGGER.log(Level.SEVERE, e.toString());
            return 0d;
        }
    }

    private double getRefinedEntiesScore(double entitiesScore, int directMatchCount) {
        double totalScore = entitiesScore * directMatchCount;
        return totalScore;
    }

    
}
