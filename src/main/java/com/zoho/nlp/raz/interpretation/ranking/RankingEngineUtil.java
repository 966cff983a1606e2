/*
 * Static scoring helpers used by RankingEngineCallable. They turn table and column priorities into
 * small weights, average function ranks, weight data-model and data-match ranks, and map NER span
 * types to default types. Each weighting helper returns 0 when its input is missing.
 */
package com.zoho.nlp.raz.interpretation.ranking;

import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.raz.dataholder.ranking.DataMatchRank;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;

import java.util.List;

public class RankingEngineUtil {

    /**
     * HIGH maps to 0.1, MEDIUM to 0.075, DEFAULT to 0.05 and LOW to 0.025. Null or any other
     * constant gives 0.
     */
    public static double getColumnPriorityScore(ColumnPriority columnPriority) {
        double score = 0;
        if (columnPriority != null) {
            switch (columnPriority) {
                case HIGH:
                    score = 0.1;
                    break;
                case MEDIUM:
                    score = 0.075;
                    break;
                case DEFAULT:
                    score = 0.05;
                    break;
                case LOW:
                    score = 0.025;
                    break;

            }
        }
        return score;
    }

    /**
     * Uses the same scale as the column priority, so the two can be averaged.
     */
    public static double getTablePriorityScore(TablePriority tablePriority) {
        double score = 0;
        if (tablePriority != null) {
            switch (tablePriority) {
                case HIGH:
                    score = 0.1;
                    break;
                case MEDIUM:
                    score = 0.075;
                    break;
                case DEFAULT:
                    score = 0.05;
                    break;
                case LOW:
                    score = 0.025;
                    break;

            }
        }
        return score;
    }

    /**
     * Averages the two scores when a column priority exists, and otherwise uses the table score
     * alone. For example, a DEFAULT table with no column priority gives 0.05.
     */
    public static double getPriorityScoreforColumn(TablePriority tablePriority, ColumnPriority columnPriority) {

        double tableScore = getTablePriorityScore(tablePriority);
        double columnScore = getColumnPriorityScore(columnPriority);
        if (columnPriority != null) {
            return (tableScore + columnScore) / 2;
        }
        return tableScore;
    }

    /**
     * Mean function rank × 0.1. Null entries add nothing but still count in the divisor, so ranks
     * [0.8, null] give 0.8 / 2 × 0.1 = 0.04. A missing holder or an empty list gives 0.
     */
    public static double getFunctionScore(EntityInfo entityInformation) {

        double functionScore = 0.0;

        FunctionRank functionRankHolder = (FunctionRank) entityInformation.getMetaDataInformation().getRank(RankStage.Function);
        if (functionRankHolder == null) {
            return 0;
        }
        List<RankedFunction> functionList = functionRankHolder.getFunctionRank();
        Integer functionSize = functionList.size();
        if (functionSize == 0) {
            return 0;
        }
        for (int fun = 0; fun < functionSize; fun++) {

            RankedFunction rankedFunction = functionList.get(fun);
            if (rankedFunction != null) {
                functionScore += rankedFunction.getFunctionRank();
            }

        }

        functionScore = functionScore / functionSize;
        functionScore = functionScore * 0.1;

        return functionScore;
    }

    /**
     * The data-model probability is weighted by 0.2, so a probability of 1.0 contributes 0.2.
     */
    public static double getMetaDataInformationScore(double locProb) {
        return locProb * 0.2;
    }

    /**
     * 0.2 × the data-match rank, or 0 when the entity has no DataMatch rank.
     */
    public static double getDataMatchScore(EntityInfo entityInformation) {

        double dataMatchScore = 0.0;

        DataMatchRank dataMatchRankHolder = (DataMatchRank) entityInformation.getMetaDataInformation().getRank(RankStage.DataMatch);
        if (dataMatchRankHolder == null) {
            return 0;
        }

        dataMatchScore = dataMatchRankHolder.getRank() * 0.2;

        return dataMatchScore;
    }

    /**
     * The match is exact and case-sensitive. A null or unrecognised NER type returns null, which
     * disables the type-match boost in the caller.
     */
    public static RAZDefaultType getRequiredDefaultType(String nerType) {
        
        if(nerType == null)
            return null;
        
        switch(nerType){
            case "measure" :
                return RAZDefaultType.MEASURE;
            case "dimension" :
                return RAZDefaultType.DIMENSION;
            case "datecriteria" :
                return RAZDefaultType.DATE;
            
        }
        return null ;
        
    }

}
