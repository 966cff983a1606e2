/*
 * Holds usage-history rank holders keyed by stage byte and turns them into one score. Holders are
 * added through setRankHolder, which merges a holder into any holder already stored for the same
 * stage. updateRank merges two collectors stage by stage into a new collector, and getRank
 * averages the stored holders' ranks.
 */
package com.zoho.nlp.raz.ranking.history;

import com.zoho.nlp.ranking.datamodel.AbstractRankCollector;
import com.zoho.nlp.ranking.datamodel.RankHolderInterface;
import com.zoho.nlp.raz.ranking.history.usageFrequency.UsageFrequencyRankHolder;

import java.util.HashMap;
import java.util.Map;

public class UserHistoryBasedRankCollector extends AbstractRankCollector<UsageHistoryRankHolderInterface>
        implements RankHolderInterface<UserHistoryBasedRankCollector> {

    public UserHistoryBasedRankCollector() {
        super();
        // rankMap comes from AbstractRankCollector and must be created here, because every method
        // reads it directly.
        rankMap = new HashMap<Byte, UsageHistoryRankHolderInterface>();
    }

    @Override
    public UsageHistoryRankHolderInterface getRankHolder(Byte rankStage) {
        // A stored holder is returned first. For an absent stage 0, a fresh
        // UsageFrequencyRankHolder(0, Integer.MAX_VALUE) is returned without being stored, and any
        // other absent stage gives null.
        if (rankMap.containsKey(rankStage)) {
            return rankMap.get(rankStage);
        } else {
            // Unboxing the Byte here means a null stage throws NullPointerException.
            switch (rankStage) {
                case 0:
                    return new UsageFrequencyRankHolder(0, Integer.MAX_VALUE);
            }
        }
        return null;
    }

    @Override
    public void setRankHolder(UsageHistoryRankHolderInterface rankHolder, Byte rankStage) {
        UsageHistoryRankHolderInterface finalRankHolder = rankHolder;
        // For a repeated stage, the stored holder merges with the new one through updateRank and
        // the merged result replaces it; a first holder is stored as given.
        if (rankMap.containsKey(rankStage)) {
            finalRankHolder = (UsageHistoryRankHolderInterface) rankMap.get(rankStage).updateRank(rankHolder);
        }
        rankMap.put(rankStage, finalRankHolder);
    }

    @Override
    public UserHistoryBasedRankCollector updateRank(Object obj) {
        UserHistoryBasedRankCollector tempPropertyBasedRankCollector = new UserHistoryBasedRankCollector();
        try {
            if (obj instanceof UserHistoryBasedRankCollector) {
                UserHistoryBasedRankCollector propertyBasedRankCollector = (UserHistoryBasedRankCollector) obj;
                // First pass: each of this collector's holders merges with the other collector's
                // holder at the same stage, which is null when the other lacks that stage.
                for (Map.Entry<Byte, UsageHistoryRankHolderInterface> rankHolderMap : rankMap.entrySet()) {
                    UsageHistoryRankHolderInterface rankHolder = rankHolderMap.getValue();
                    byte rankStage = rankHolderMap.getKey();
                    rankHolder = (UsageHistoryRankHolderInterface) rankHolder
                            .updateRank(propertyBasedRankCollector.rankMap.get(rankStage));
                    tempPropertyBasedRankCollector.setRankHolder(rankHolder, rankStage);
                }
                // Second pass: stages present only in the other collector are copied over
                // unchanged.
                for (Map.Entry<Byte, UsageHistoryRankHolderInterface> rankHolderMap : propertyBasedRankCollector.rankMap.entrySet()) {
                    UsageHistoryRankHolderInterface rankHolder = rankHolderMap.getValue();
                    byte rankStage = rankHolderMap.getKey();
                    if (!tempPropertyBasedRankCollector.rankMap.containsKey(rankStage)) {
                        tempPropertyBasedRankCollector.setRankHolder(rankHolder, rankStage);
                    }
                }
            } else {
                tempPropertyBasedRankCollector = this;
            }
        } catch (Exception e) {
            // Any failure while merging leaves this collector as the result; a non-collector
            // argument also returns this.
            return this;
        }
        return tempPropertyBasedRankCollector;
    }

    @Override
    public Double getRank() {
        double rank = 0;
        int count = 0;
        // This is a plain mean over the stored holders: for example, ranks 0.8 and 0.4 give 1.2 /
        // 2 = 0.6. An empty map gives 0.
        for (Map.Entry<Byte, UsageHistoryRankHolderInterface> rankStageVSHolder: rankMap.entrySet()) {
            rank += rankStageVSHolder.getValue().getRank();
            count++;
        }
        if(count==0)
            return 0d;

        rank = (rank / count);
        return rank;
    }

    @Override
    public Map<Byte, UsageHistoryRankHolderInterface> getRankMap() {
        // Returns the live map, so edits made by the caller change this collector.
        return rankMap;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        for (Map.Entry<Byte, UsageHistoryRankHolderInterface> rankStageVsHolder : rankMap.entrySet()) {
            string.append("UsageHistoryRankCollectorRankStage ").append(rankStageVsHolder.getKey()).append("\n");
            string.append("______________________________________").append("\n");
            if (rankStageVsHolder.getValue() != null) {
                string.append(rankStageVsHolder.getValue().toString());
            }
            string.append("______________________________________").append("\n");
        }
        return string.toString();
    }
}
