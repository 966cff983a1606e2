/*
 * Scores a mapper combination by splitting its entities into dimension, measure and criteria
 * groups and running each entity through history and property ranking. getAggScore drives the
 * flow: getEntitiesRank sums the entity ranks, multiplies them by a direct-match factor and
 * averages them. It then subtracts a penalty scaled by relational distance and table count, adds
 * bonuses for user-selected columns and repeated criteria, and records the weakest match stage
 * seen. getAggScore then adds two points per entity. getASColumnDetailScore ranks one column on
 * its own against the default type implied by an NER tag.
 */
package com.zoho.nlp.raz.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.matchfinder.ranking.FinderRankCollector;
import com.zoho.nlp.matchfinder.ranking.FinderRankHolderInterface;
import com.zoho.nlp.matchfinder.ranking.FinderRankStage;
import com.zoho.nlp.matchfinder.ranking.NLPRankStage;
import com.zoho.nlp.matchfinder.ranking.dbdata.DBDataMatchRankHolder;
import com.zoho.nlp.matchfinder.ranking.dbmeta.DBMetaMatchRankHolder;
import com.zoho.nlp.ranking.RankingEngine;
import com.zoho.nlp.ranking.datamodel.MapperCombinationMatchStage;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.ranking.util.RankingEngineUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class RAZRankingEngine implements RankingEngine {

    private static final Logger LOGGER = Logger.getLogger(RAZRankingEngine.class.getName());

    @Override
    public ModuleScoreHolder getAggScore(MapperCombination mapperCombination, Integer numberOfEntities, Long dbID, Long clusterID) {

        try {
            RAZEntityInfo[] dimensionEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(), RAZQDEntityType.DIMENSION);
            RAZEntityInfo[] measureEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(), RAZQDEntityType.MEASURE);
            RAZEntityInfo[] criteriaEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(), RAZQDEntityType.CRITERIA);

            double relationalDistance = mapperCombination.getDistance();
            double involvedTblsCount = mapperCombination.getInvolvedTblsCount();
            ModuleScoreHolder moduleScoreHolder = getAggEntitiesScore(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr, relationalDistance, involvedTblsCount, numberOfEntities, dbID, clusterID);

            // Two points per entity, so 2 dimensions, 1 measure and 0 criteria add 6.0.
            double noOfEntitiesScore = getNoOfEntitiesScore(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr);
            int illegalEntitiesCount = getIllegalEntitesCount(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr);

            // A null holder means getEntitiesRank caught an exception; the two counts above are
            // computed first but are then discarded.
            if (moduleScoreHolder == null) {
                return null;
            }
            double entitiesAggScore = moduleScoreHolder.getTotalScore();
            // The entity-count bonus and 0.2 per unit of the returned count are layered on top of
            // the averaged entity score from getEntitiesRank.
            double totalScore = entitiesAggScore + noOfEntitiesScore + illegalEntitiesCount * (-0.2);
            moduleScoreHolder.setTotalScore(totalScore);
            StringBuilder scoreLog = new StringBuilder();
            scoreLog.append("Aggregate Score: ").append(entitiesAggScore);
            scoreLog.append("Overall Score: ").append(moduleScoreHolder.getTotalScore());

            LOGGER.log(Level.INFO, scoreLog.toString());
            return moduleScoreHolder;
        } catch (Exception e) {

            LOGGER.log(Level.WARNING, "Expection occuring while ranking mapper combination", e);
            return null;
        }
    }

    /**
     * The group order here only affects the log order, because getEntitiesRank treats all three
     * groups alike.
     */
    private ModuleScoreHolder getAggEntitiesScore(RAZEntityInfo[] dimensionEntityInformationArr, RAZEntityInfo[] measureEntityInformationArr, RAZEntityInfo[] criteriaEntityInformationArr, double relationalDistance, double involvedTblsCount, Integer numberOfEntities, Long dbID, Long clusterID) {
        ArrayList<RAZEntityInfo[]> allMetaDataInformationArrList = new ArrayList<>();
        allMetaDataInformationArrList.add(dimensionEntityInformationArr);
        allMetaDataInformationArrList.add(measureEntityInformationArr);
        allMetaDataInformationArrList.add(criteriaEntityInformationArr);
        return getEntitiesRank(allMetaDataInformationArrList, relationalDistance, involvedTblsCount, numberOfEntities, dbID, clusterID);
    }

    private int getIllegalEntitesCount(EntityInfo[] dimensionEntityInformationArr, EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr) {
        int illegalEntities = 0;
        illegalEntities += getIllegalEntitiesCount(dimensionEntityInformationArr);
        illegalEntities += getIllegalEntitiesCount(criteriaEntityInformationArr);
        illegalEntities += getIllegalEntitiesCount(measureEntityInformationArr);
        return illegalEntities;
    }

    /**
     * Inspects each entity's function rank, column property and data-model match stage; every
     * entity must carry a FunctionRank under RankStage.Function, or the cast or call throws.
     */
    private int getIllegalEntitiesCount(EntityInfo[] entityInformationArr) {

        int illegalEntitiesCount = 0;
        for (EntityInfo entityInformation : entityInformationArr) {
            MetaDataInfo metaDataInformation = entityInformation.getMetaDataInformation();
            Long columnID = metaDataInformation.getColumnID();

            FunctionRank functionRankHolder = (FunctionRank) metaDataInformation.getRank(RankStage.Function);
            List<RankedFunction> rankedFunctionList = functionRankHolder.getFunctionRank();
            Boolean isCountFunctionApplied = false;
            // A null function list is treated as having no count-style function applied.
            if (rankedFunctionList != null) {
                for (int j = 0; j < rankedFunctionList.size(); j++) {
                    RankedFunction rankedFunction = rankedFunctionList.get(j);
                    // Only the function names "count" and "dc" mark the entity as counted; a null
                    // entry in the list is skipped.
                    if (rankedFunction != null && (rankedFunction.getFunction().equals("count") || rankedFunction.getFunction().equals("dc"))) {
                        isCountFunctionApplied = true;
                    }
                }
            }

            // Only uncounted lookup or primary-key columns that have a column ID go on to the
            // match-stage check.
            if (!isCountFunctionApplied && columnID != null && (metaDataInformation.getColumnProperty() == ColumnProperty.LOOKUP || metaDataInformation.getColumnProperty() == ColumnProperty.PRIMARY)) {
                DBMetaMatchStage dataModelStage = ((DBMetaRank) metaDataInformation.getRank(RankStage.DataModel)).getMetaMatchStage();
                // A DIRECT, STEMMED or MISC data-model match leaves the local counter unchanged;
                // any other stage increments it.
                if (!dataModelStage.equals(DBMetaMatchStage.DIRECT) && !dataModelStage.equals(DBMetaMatchStage.STEMMED) && !dataModelStage.equals(DBMetaMatchStage.MISC)) {
                    illegalEntitiesCount++;
                }
            }
        }
        return 0;
    }

    private double getNoOfEntitiesScore(EntityInfo[] dimensionEntityInformationArr, EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr) {
        int noOfEntities = getNofOfEntities(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr);
        return ((double) noOfEntities) * 2.0;
    }

    private int getNofOfEntities(EntityInfo[] dimensionEntityInformationArr, EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr) {
        // Each array must be non-null, or this throws and getAggScore returns null.
        return dimensionEntityInformationArr.length + measureEntityInformationArr.length + criteriaEntityInformationArr.length;
    }

    /*
     Purpose : To get rank of entities
     */
    private ModuleScoreHolder getEntitiesRank(ArrayList<RAZEntityInfo[]> allEntityInformationArrList, double relationalDistance, double involvedTblsCount, Integer numberOfEntities, Long dbID, Long clusterID) {
        try {
            StringBuilder logString = new StringBuilder();
            double allEntitiesScore = 0;
            double totalLocColumnMatchProb = 0;
            // The multiplier starts at 1, so a combination with no direct or stemmed meta match
            // keeps its raw summed score.
            int directMatchCount = 1;
            Integer userSelectedEntities = 0;
            Boolean isDirectMatch = Boolean.TRUE;
            // The combination starts at DIRECT and can only be lowered, to STEMMED or PARTIAL, as
            // entities are examined.
            MapperCombinationMatchStage matchStage = MapperCombinationMatchStage.DIRECT;
            Set<IDHolder> traversedCriteriaIDHSet = new HashSet<>();
            Integer criteriaEntitiesCount = 0;
            Integer criteriaDuplicates = 0;
            for (RAZEntityInfo[] entityInformationArr : allEntityInformationArrList) {
                double entitiesScore = 0.0;
                for (RAZEntityInfo entityInformation : entityInformationArr) {
                    logString.append("\n").append("IDHolder").append(entityInformation.getMetaDataInformation().getIDHolder().toString());
                    logString.append("\t");
                    // History rank is updated before property rank, and both run before getRank so
                    // the entity score includes them.
                    RankingEngineUtil.updateHistoryRank(entityInformation.getMetaDataInformation());
                    RankingEngineUtil.updatePropertyRank(entityInformation.getMetaDataInformation(),true, dbID, clusterID);
                    entitiesScore += entityInformation.getMetaDataInformation().getRank();
                    logString.append(entityInformation.getMetaDataInformation().getRankCollectorString()).append("\n");
                    logString.append("Entity Score :").append(entityInformation.getMetaDataInformation().getRank()).append("\n");
                    if (entityInformation.getMetaDataInformation().isColumnSelectedByUser()) {
                        userSelectedEntities++;
                    }
                    // Without a finder collector, the entity adds nothing to the match probability
                    // and cannot change the match stage or the direct count.
                    FinderRankCollector finderRankCollector = (FinderRankCollector) entityInformation.getMetaDataInformation().getRankHolder(NLPRankStage.FINDER);
                    DBMetaMatchStage dbMetaMatchStage = null;
                    DBDataMatchStage dbDataMatchStage = null;
                    if (finderRankCollector != null) {
                        totalLocColumnMatchProb += finderRankCollector.getRank();
                        FinderRankHolderInterface finderRankHolder = finderRankCollector.getRankHolder(FinderRankStage.DBMETARANK.getRankStage());
                        if (finderRankHolder != null) {
                            DBMetaMatchRankHolder dbMetaMatchRankHolder = (DBMetaMatchRankHolder) finderRankHolder;
                            dbMetaMatchStage = dbMetaMatchRankHolder.getMetaMatchStage();
                        }
                        finderRankHolder = finderRankCollector.getRankHolder(FinderRankStage.DBDATARANK.getRankStage());
                        if (finderRankHolder != null) {
                            DBDataMatchRankHolder dbDataMatchRankHolder = (DBDataMatchRankHolder) finderRankHolder;
                            dbDataMatchStage = dbDataMatchRankHolder.getDataMatchStage();
                        }
                    }
                    RAZDefaultType defaultType = (RAZDefaultType) entityInformation.getMetaDataInformation().getDefaultType();
                    RAZDefaultType requiredDefaultType = entityInformation.getSpan() != null ? RankingEngineUtil.getRequiredDefaultType(entityInformation.getSpan().getType()) : null;
                    // Both DIRECT and STEMMED meta matches raise the multiplier. For example, two
                    // such entities make it 3.
                    if (dbMetaMatchStage != null && (dbMetaMatchStage.equals(DBMetaMatchStage.DIRECT) || dbMetaMatchStage.equals(DBMetaMatchStage.STEMMED))) {
                        directMatchCount++;
                    }
                    Span[] criteriaValueSpan = entityInformation.getCriteriaValueSpans();
                    // Only entities carrying criteria value spans count as criteria. A repeated
                    // IDHolder, found through the HashSet's equals and hashCode, is counted as a
                    // duplicate rather than added again.
                    if (criteriaValueSpan != null && criteriaValueSpan.length > 0) {
                        criteriaEntitiesCount++;
                        if (requiredDefaultType == null) {
                            String spanType = criteriaValueSpan[0].getType();
                            if (spanType.equals("topbottom")) {
                                requiredDefaultType = RAZDefaultType.MEASURE;
                            } else if (spanType.equals("datecriteria")) {
                                requiredDefaultType = RAZDefaultType.DATE;
                            }
                        }
                        IDHolder currentIDH = entityInformation.getMetaDataInformation().getIDHolder();
                        if (traversedCriteriaIDHSet.contains(currentIDH)) {
                            criteriaDuplicates++;
                        } else {
                            traversedCriteriaIDHSet.add(currentIDH);
                        }
                    }
                    // Meta match stages only lower the combination stage. From DIRECT, a STEMMED
                    // match gives STEMMED and a PARTIAL match gives PARTIAL; from STEMMED, only
                    // PARTIAL lowers it. Any other stage, or an already PARTIAL combination,
                    // leaves it unchanged.
                    if (dbMetaMatchStage != null) {
                        if (matchStage.equals(MapperCombinationMatchStage.DIRECT)) {
                            if (!dbMetaMatchStage.equals(DBMetaMatchStage.DIRECT)) {
                                if (dbMetaMatchStage.equals(DBMetaMatchStage.STEMMED)) {
                                    matchStage = MapperCombinationMatchStage.STEMMED;
                                } else if (dbMetaMatchStage.equals(DBMetaMatchStage.PARTIAL)) {
                                    matchStage = MapperCombinationMatchStage.PARTIAL;
                                }
                            }
                        } else if (matchStage.equals(MapperCombinationMatchStage.STEMMED)) {
                            if (!dbMetaMatchStage.equals(DBMetaMatchStage.DIRECT) && !dbMetaMatchStage.equals(DBMetaMatchStage.STEMMED)) {
                                if (dbMetaMatchStage.equals(DBMetaMatchStage.PARTIAL)) {
                                    matchStage = MapperCombinationMatchStage.PARTIAL;
                                }
                            }
                        }
                    }
                    // Data match stages follow the same one-way rule through their DATA_ACTUAL
                    // counterparts. For example, a DIRECT combination that meets
                    // DATA_ACTUAL_STEMMED becomes STEMMED, and a later DATA_ACTUAL_PARTIAL makes
                    // it PARTIAL.
                    if (dbDataMatchStage != null) {
                        if (matchStage.equals(MapperCombinationMatchStage.DIRECT)) {
                            if (!dbDataMatchStage.equals(DBDataMatchStage.DATA_ACTUAL_DIRECT)) {
                                if (dbDataMatchStage.equals(DBDataMatchStage.DATA_ACTUAL_STEMMED)) {
                                    matchStage = MapperCombinationMatchStage.STEMMED;
                                } else if (dbDataMatchStage.equals(DBDataMatchStage.DATA_ACTUAL_PARTIAL)) {
                                    matchStage = MapperCombinationMatchStage.PARTIAL;
                                }
                            }
                        } else if (matchStage.equals(MapperCombinationMatchStage.STEMMED)) {
                            if (!dbDataMatchStage.equals(DBDataMatchStage.DATA_ACTUAL_DIRECT) && !dbDataMatchStage.equals(DBDataMatchStage.DATA_ACTUAL_STEMMED)) {
                                if (dbDataMatchStage.equals(DBDataMatchStage.DATA_ACTUAL_PARTIAL)) {
                                    matchStage = MapperCombinationMatchStage.PARTIAL;
                                }
                            }
                        }
                    }
                }
                allEntitiesScore += entitiesScore;
            }
            logString.append("All Entities Score :").append(allEntitiesScore).append("\n");
            // The share of criteria entities that repeat an earlier IDHolder. For example, 1
            // duplicate among 4 criteria entities gives 0.25, and no criteria entities gives 0.
            Double criteriaScore = criteriaEntitiesCount != 0 ? (criteriaDuplicates / (double) criteriaEntitiesCount) : 0;


            allEntitiesScore = getRefinedEntiesScore(allEntitiesScore, directMatchCount);
            // This division and the one below are floating-point, so a zero numberOfEntities gives
            // Infinity or NaN instead of throwing; a null one throws on unboxing and ends in the
            // catch.
            Double avgLocColumnMatchProb = totalLocColumnMatchProb / numberOfEntities;
            // The score is averaged over numberOfEntities, then the penalty is subtracted. For
            // example, a refined score of 6 over 3 entities gives 2. With an average match
            // probability of 0.8, distance 1 and 2 tables, the penalty is (1 - 0.8 + 0.01) * 3 *
            // 0.2 = 0.126, leaving 1.874.
            allEntitiesScore = (allEntitiesScore / (double) numberOfEntities) - (1 - avgLocColumnMatchProb + 0.01) * (relationalDistance + involvedTblsCount) * 0.2;
            // Each user-selected column adds 100, so explicit choices outweigh the other terms.
            allEntitiesScore += userSelectedEntities * 100;
            allEntitiesScore += criteriaScore;
            ModuleScoreHolder moduleScoreHolder = new ModuleScoreHolder();
            // The holder records the lowest match stage reached, the final score and the number of
            // user-selected entities.
            moduleScoreHolder.setMapperCombinationMatchStage(matchStage);
            moduleScoreHolder.setTotalScore(allEntitiesScore);
            moduleScoreHolder.setTotalExplicitEntities(userSelectedEntities);
            logString.append("MatchStage :").append(matchStage.toString()).append("\t");
            logString.append("Mapper Score :").append(allEntitiesScore).append("\t");
            logString.append("User Selected Entites :").append(userSelectedEntities).append("\n");
            LOGGER.log(Level.INFO, logString.toString());
            return moduleScoreHolder;
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, e.toString());
            return null;
        }

    }

    @Override
    public Double getASColumnDetailScore(MetaDataInfo columnDetails, String nerType, Long dbID, Long clusterId) {
        RAZDefaultType requiredDefaultType = RankingEngineUtil.getRequiredDefaultType(nerType);
        Double score = 0.0;
        // Ranking update failures are only logged, and the column's current rank is still used
        // below.
        try{
            RankingEngineUtil.updateHistoryRank(columnDetails);
            RankingEngineUtil.updatePropertyRank(columnDetails, true, dbID, clusterId);
        }catch (Exception e){
            LOGGER.log(Level.WARNING, "Ranking Properties are not set properly : {0}", e.getMessage());
        }
        score += columnDetails.getRank();

        RAZDefaultType columnDefaultTypeHolder = (RAZDefaultType) columnDetails.getDefaultType();
        // Adds 0.75 when the column's default type equals the required one, or when none is
        // required and the column's type is anything but NIL. A null column type never earns the
        // bonus.
        if (columnDefaultTypeHolder != null && ((requiredDefaultType != null && (columnDefaultTypeHolder.equals(requiredDefaultType)))
                || (requiredDefaultType == null && (!columnDefaultTypeHolder.equals(RAZDefaultType.NIL))))) {
            score += 0.75;
        }
        return score;
    }

    private double getRefinedEntiesScore(double entitiesScore, int directMatchCount) {
        // Scales the summed entity score by the direct-match multiplier. For example, a sum of 2.0
        // with a multiplier of 3 gives 6.0.
        return entitiesScore * directMatchCount;
    }
}
