/*
 * Combines per-stage rank holders, keyed by a byte stage code, into one weighted rank for a match.
 * setRankHolder and updateRank merge holders stage by stage through each holder's own updateRank,
 * getRankHolder serves stored holders or fresh ones for unfilled stages, and getRank reads five
 * stages and weights them.
 */
package com.zoho.nlp.raz.ranking;

import com.zoho.nlp.matchfinder.ranking.FinderRankCollector;
import com.zoho.nlp.matchfinder.ranking.NLPRankStage;
import com.zoho.nlp.ranking.RankCollector;
import com.zoho.nlp.ranking.datamodel.RankHolderInterface;
import com.zoho.nlp.raz.ranking.history.UserHistoryBasedRankCollector;
import com.zoho.nlp.raz.ranking.property.PropertyBasedRankCollector;

import java.util.Map;

public class RAZRankCollector extends RankCollector<RAZRankCollector>{
    @Override
    public RankHolderInterface getRankHolder(Byte rankStage) {
        if (rankMap.containsKey(rankStage)) {
            return rankMap.get(rankStage);
        }
        // Only codes 0, 1 and 2 have a default holder; every other code, including 3 and 4, yields
        // null, which getRank counts as a rank of 0.
        switch (rankStage) {
            case 0:
                return new FinderRankCollector();
            case 1:
                return new UserHistoryBasedRankCollector();
            case 2:
                return new PropertyBasedRankCollector();
            case 3:
                return null;
            case 4:
                return null;
            default:
                return null;
        }
    }

    @Override
    public void setRankHolder(RankHolderInterface rankHolder, Byte rankStage) {
        RankHolderInterface finalRankHolder=rankHolder;
        if(rankMap.containsKey(rankStage)){
            // A second holder for an occupied stage is merged into the stored one, not replacing
            // it.
            finalRankHolder=(rankMap.get(rankStage)).updateRank(rankHolder);
        }
        this.rankMap.put(rankStage,finalRankHolder);
    }

    @Override
    public RAZRankCollector updateRank(Object obj) {
        RAZRankCollector tempRankCollector=new RAZRankCollector();
        try {
            if (obj instanceof RAZRankCollector) {
                RAZRankCollector rankCollector = (RAZRankCollector) obj;
                for (Map.Entry<Byte, RankHolderInterface> rankHolderMap: this.rankMap.entrySet()) {
                    RankHolderInterface rankHolder = rankHolderMap.getValue();
                    Byte rankStage=rankHolderMap.getKey();
                    // The argument may lack this stage, in which case the holder's updateRank
                    // receives null.
                    rankHolder=rankHolder.updateRank(rankCollector.getRankMap().get(rankStage));
                    tempRankCollector.setRankHolder(rankHolder,rankStage);
                }
                // Stages present only in the argument are copied as they are; stages already
                // filled by the first loop are skipped so they are not merged twice.
                for (Map.Entry<Byte, RankHolderInterface> rankHolderMap: rankCollector.getRankMap().entrySet()) {
                    RankHolderInterface rankHolder = rankHolderMap.getValue();
                    Byte rankStage=rankHolderMap.getKey();
                    if(!tempRankCollector.getRankMap().containsKey(rankStage)) {
                        tempRankCollector.setRankHolder(rankHolder, rankStage);
                    }
                }
            }
        }
        catch (Exception e){
            // Any failure during merging discards the partial result and returns this collector
            // unmerged.
            return this;
        }
        return tempRankCollector;
    }

    @Override
    public Double getRank() {
        double finderRank=0d;
        double historyRank=0d;
        double functionRank=0d;
        double propertyRank=0d;
        double relationalRank=0d;
        RankHolderInterface rankHolder=getRankHolder(NLPRankStage.FINDER.getRankStage());
        if(rankHolder!=null){
            finderRank=rankHolder.getRank();
        }
        rankHolder=getRankHolder(RankStage.HISTORY.getRankStage());
        if(rankHolder!=null){
            historyRank=rankHolder.getRank();
        }
        rankHolder=getRankHolder(RankStage.FUNCTION.getRankStage());
        if(rankHolder!=null){
            functionRank=rankHolder.getRank();
        }
        rankHolder=getRankHolder(RankStage.PROPERTY.getRankStage());
        if(rankHolder!=null){
            propertyRank=rankHolder.getRank();
        }
        rankHolder=getRankHolder(RankStage.RELATIONALRANK.getRankStage());
        if(rankHolder!=null){
            relationalRank=rankHolder.getRank();
        }
        // The weights sum to 1.0. Example: finder 0.8, property 0.5 and the other three stages at
        // 0 gives 0.3*0.8 + 0.2*0.5 = 0.34.
        return 0.3*finderRank+ 0.1*functionRank+ 0.1*historyRank+0.2*propertyRank+0.3*relationalRank;
    }

    @Override
    public Map<Byte, RankHolderInterface> getRankMap() {
        return rankMap;
    }

    @Override
    public String toString() {
        StringBuilder string=new StringBuilder();
        for (Map.Entry<Byte, RankHolderInterface> rankStageVsHolder : rankMap.entrySet()) {
            string.append("RAZRankCollectorRankStage ").append(rankStageVsHolder.getKey()).append("\n");
            string.append("______________________________________").append("\n");
            // A stage stored with a null holder prints only its header and separator lines.
            if(rankStageVsHolder.getValue()!=null) {
                string.append(rankStageVsHolder.getValue().toString());
            }
            string.append("______________________________________").append("\n");
        }
        return string.toString();
    }
}
