/*
 * Accumulates insight data per measure and per dimension level from rows of dimension strings and
 * numeric measure values. Each row is routed by how many dimension values are filled. Exactly one
 * filled value updates the primary insight of that level: the aggregate total, the value per key,
 * and the peak and dip. Any other count updates, for each adjacent pair of levels, a sub-group of
 * the parent level. InsightData objects are created on first use and stored in the nested map from
 * Insight2, keyed by measure index and then by dimension level.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.Numeric;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InsightFinder2 {
    private Insight2 insight;

    public InsightFinder2(InsightColumn2[] dimensionCols, InsightColumn2[] measureCols) {
        this.insight = new Insight2(dimensionCols, measureCols);
    }

    /**
     * Each varargs value is processed with its position as the measure index, so the values must
     * come in the order of the measureCols given to the constructor. For example, (sales, profit)
     * updates measure 0 with sales and measure 1 with profit.
     */
    public void updateInsight(String[] dimensionColsData, Numeric... measureColsData) throws Exception {
        if (dimensionColsData.length != insight.getDimensionCols().length)
            throw new Exception("Data Headers and data are not of same length");
        for (int j = 0; j < measureColsData.length; j++) {
            updateInsight(dimensionColsData, measureColsData[j], j);
        }
    }

    public void updateInsight(String[] dimensionColsData, Numeric measureColsData, int measureIndex) throws Exception {
        if (dimensionColsData.length != insight.getDimensionCols().length)
            throw new Exception("Data Headers and data are not of same length");
        // A row with exactly one filled dimension is treated as an aggregate row for that level.
        // Rows with none or with several filled take the sub-level branch.
        Integer aggDimIndex = getAggDimIndex(dimensionColsData);
        if (aggDimIndex == null) {
            // no single filled dimension: update each dimension level with its sub-level
            for (int i = 0; i < dimensionColsData.length; i++) {
                // The last level has no child, so only pairs (i, i+1) are visited. For
                // ["A","x","p"], level 0 gets (A, x) and level 1 gets (x, p).
                if (i < dimensionColsData.length - 1) {
                    updateSubLevelsInsight(dimensionColsData, i + 1, measureColsData, measureIndex);
                }
            }
        } else {
            InsightData insightData = getInsight(insight.getMeasureIndexVSLevelVSInsight(), measureIndex, aggDimIndex);
            updatePrimaryLevelInsight(dimensionColsData, measureColsData, aggDimIndex, insightData);
        }
    }

    private void updatePrimaryLevelInsight(String[] dimensionColsData, Numeric measureColsData, int dimensionIndex, InsightData insightData) {
        String dimensionData = dimensionColsData[dimensionIndex];
        if (insightData != null) {
            Insight primaryInsight = insightData.getPrimaryInsight();
            primaryInsight.updateAggTotVal(measureColsData);
            primaryInsight.updateKeyVal(dimensionData, measureColsData);
            primaryInsight.udpatePeakDipVal(dimensionData, measureColsData);
        }
    }

    /**
     * j is the child level and j - 1 is the parent level whose InsightData records the pair.
     */
    private void updateSubLevelsInsight(String[] dimensionColsData, int j, Numeric measureColsData, int measureIndex) {
        InsightData insightData = getInsight(insight.getMeasureIndexVSLevelVSInsight(), measureIndex, j - 1);
        String primaryDimVal = dimensionColsData[j - 1];
        String subDimVal = dimensionColsData[j];
        insightData.updateInsightSubGrp(primaryDimVal, subDimVal,measureColsData,measureIndex);
    }

    /**
     * Returns the InsightData for a measure and level, creating it and any missing inner map on
     * first request. The sub-dimension column is the next level's column, or null at the deepest
     * level. For example, with three dimensions, level 2 gets null. A measureIndex or
     * dimensionLevel outside the column arrays throws ArrayIndexOutOfBoundsException.
     */
    private InsightData getInsight(Map<Integer, Map<Integer, InsightData>> measureIndexVSLevelVSInsights, Integer measureIndex, Integer dimensionLevel) {
        if (measureIndexVSLevelVSInsights.containsKey(measureIndex)) {
            Map<Integer, InsightData> dimLevelVSInsight = measureIndexVSLevelVSInsights.get(measureIndex);
            if (dimLevelVSInsight.containsKey(dimensionLevel)) {
                return dimLevelVSInsight.get(dimensionLevel);
            } else {
                InsightColumn2[] dimCol = insight.getDimensionCols();
                InsightColumn2 subDimCol = null;
                if (dimCol != null && dimensionLevel + 1 < dimCol.length) {
                    subDimCol = dimCol[dimensionLevel + 1];
                }
                // The local named insight shadows the field, so the field is reached through
                // this.insight here.
                InsightData insight = new InsightData(this.insight.getMeasureCols()[measureIndex], this.insight.getDimensionCols()[dimensionLevel], subDimCol);
                dimLevelVSInsight.put(dimensionLevel, insight);
                return insight;
            }
        } else {
            Map<Integer, InsightData> tempLevelVSInsight = new HashMap<>();
            InsightColumn2[] dimCol = insight.getDimensionCols();
            InsightColumn2 subDimCol = null;
            if (dimCol != null && dimensionLevel + 1 < dimCol.length) {
                subDimCol = dimCol[dimensionLevel + 1];
            }
            InsightData insight = new InsightData(this.insight.getMeasureCols()[measureIndex], this.insight.getDimensionCols()[dimensionLevel], subDimCol);
            tempLevelVSInsight.put(dimensionLevel, insight);
            measureIndexVSLevelVSInsights.put(measureIndex, tempLevelVSInsight);
            return insight;
        }
    }

    public Insight2 getInsight() {
        return insight;
    }

    // returns the index of the only non-empty dimension value, or null if there is not exactly one
    private Integer getAggDimIndex(String[] dimValues) {
        Set<Integer> targetIndeces = new HashSet<>();
        for (int i = 0; i < dimValues.length; i++) {
            if ((dimValues[i] != null) && (!dimValues[i].isEmpty())) {
                targetIndeces.add(i);
            }
        }
        // Only a set of size one yields an index. For ["", "East", null] the set is {1} and 1 is
        // returned; for ["North", "East", ""] it is {0, 1}, so the result is null.
        if (targetIndeces.size() == 1) {
            return targetIndeces.toArray(new Integer[targetIndeces.size()])[0];
        } else
            return null;
    }

}
