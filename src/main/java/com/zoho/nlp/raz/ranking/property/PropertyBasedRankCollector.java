/*
 * Holds property-based rank holders keyed by stage byte and turns them into one score. Adding and
 * merging work as in the usage-history collector: setRankHolder folds a holder into any holder
 * stored for the same stage, and updateRank builds a new collector from both maps. getRank differs
 * by blending only the meta-property and data-property stages with fixed weights.
 */
package com.zoho.nlp.raz.ranking.property;

import com.zoho.nlp.ranking.datamodel.AbstractRankCollector;
import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

import java.util.HashMap;
import java.util.Map;

public class PropertyBasedRankCollector extends AbstractRankCollector<PropertyBasedRankHolderInterface>
        implements RankHolderInterface<PropertyBasedRankCollector> {

    public PropertyBasedRankCollector() {
        // The inherited rankMap must exist before any other method runs.
        rankMap = new HashMap<>();
    }

    @Override
    public PropertyBasedRankHolderInterface getRankHolder(Byte rankStage) {
        // Only stored holders are returned. Stages 0 and 1 fall through the empty cases, so no
        // default holder is made and absent stages give null.
        if (rankMap.containsKey(rankStage)) {
            return rankMap.get(rankStage);
        } else {
            switch (rankStage) {
                case 0:
                case 1:
            }
        }
        return null;
    }

    @Override
    public void setRankHolder(PropertyBasedRankHolderInterface rankHolder, Byte rankStage) {
        PropertyBasedRankHolderInterface finalRankHolder = rankHolder;
        if (rankMap.containsKey(rankStage)) {
            // A repeated stage merges the stored holder with the new one and keeps the merged
            // result.
            finalRankHolder = (PropertyBasedRankHolderInterface) rankMap.get(rankStage)
                    .updateRank(rankHolder);
        }
        rankMap.put(rankStage, finalRankHolder);
    }

    @Override
    public PropertyBasedRankCollector updateRank(Object obj) {
        PropertyBasedRankCollector tempPropertyBasedRankCollector = new PropertyBasedRankCollector();
        try {
            if (obj instanceof PropertyBasedRankCollector) {
                PropertyBasedRankCollector propertyBasedRankCollector = (PropertyBasedRankCollector) obj;
                // Merges each stage of this collector with the other collector's same stage, which
                // is null if absent there; the next loop adds stages that only the other collector
                // has.
                for (Map.Entry<Byte, PropertyBasedRankHolderInterface> rankHolderMap : rankMap.entrySet()) {
                    PropertyBasedRankHolderInterface rankHolder = rankHolderMap.getValue();
                    byte rankStage = rankHolderMap.getKey();
                    rankHolder = (PropertyBasedRankHolderInterface) rankHolder
                            .updateRank(propertyBasedRankCollector.rankMap.get(rankStage));
                    tempPropertyBasedRankCollector.setRankHolder(rankHolder, rankStage);
                }
                for (Map.Entry<Byte, PropertyBasedRankHolderInterface> rankHolderMap : propertyBasedRankCollector.rankMap.entrySet()) {
                    PropertyBasedRankHolderInterface rankHolder = rankHolderMap.getValue();
                    byte rankStage = rankHolderMap.getKey();
                    if (!tempPropertyBasedRankCollector.rankMap.containsKey(rankStage)) {
                        tempPropertyBasedRankCollector.setRankHolder(rankHolder, rankStage);
                    }
                }
            } else {
                tempPropertyBasedRankCollector = this;
            }
        } catch (Exception e) {
            // A failed merge leaves this collector as the result instead of a partial copy.
            return this;
        }
        return tempPropertyBasedRankCollector;
    }

    @Override
    public Double getRank() {
        double rank = 0;
        int count = 0;
        PropertyBasedRankHolderInterface rankHolder;

        // A missing meta-property holder counts as 0.0.
        rankHolder = this.getRankHolder(PropertyBasedRankStage.META_PROPERTY.getRankStage());
        double metaPropertyRank = 0.0;
        if (rankHolder != null) {
            metaPropertyRank = rankHolder.getRank();
        }

        rankHolder = this.getRankHolder(PropertyBasedRankStage.DATA_PROPERTY.getRankStage());
        double dataPropertyRank = 0.0;
        if (rankHolder != null) {
            dataPropertyRank = rankHolder.getRank();
        }

        // The weights are 90/10: for example, meta 0.5 and data 1.0 give 0.45 + 0.1 = 0.55.
        // Holders at any other stage do not affect the score.
        rank = (0.9* metaPropertyRank) + (0.1 * dataPropertyRank) ;
        return rank;
    }

    @Override
    public Map<Byte, PropertyBasedRankHolderInterface> getRankMap() {
        // Returns the live map, not a copy.
        return rankMap;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        for (Map.Entry<Byte, PropertyBasedRankHolderInterface> rankStageVsHolder : rankMap.entrySet()) {
            string.append("PropertyBasedRankCollectorRankStage ").append(rankStageVsHolder.getKey()).append("\n");
            string.append("______________________________________").append("\n");
            // A null holder prints only its stage header and separators.
            if (rankStageVsHolder.getValue() != null) {
                string.append(rankStageVsHolder.getValue().toString());
            }
            string.append("______________________________________").append("\n");
        }
        return string.toString();
    }
}
