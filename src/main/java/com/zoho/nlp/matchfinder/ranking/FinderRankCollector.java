/*
 * Collects rank holders per ranking stage in the inherited rankMap, keyed by stage byte, and
 * combines them into one score. updateRank merges two collectors into a new one: each stage this
 * collector has is merged with the other's holder for that stage, and stages only the other has
 * are copied over. setRankHolder merges into an existing holder instead of replacing it. getRank
 * averages all stored holders equally, and getRankHolder supplies a zero-rank MISC holder for
 * stages 0 and 1 when none is stored.
 */
package com.zoho.nlp.matchfinder.ranking;

import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.ranking.dbdata.DBDataMatchRankHolder;
import com.zoho.nlp.matchfinder.ranking.dbmeta.DBMetaMatchRankHolder;
import com.zoho.nlp.ranking.datamodel.AbstractRankCollector;
import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class FinderRankCollector extends AbstractRankCollector<FinderRankHolderInterface> implements RankHolderInterface<FinderRankCollector> {

    public FinderRankCollector() {
        super();
        // Each collector gets its own HashMap here, so holders set on one collector do not show up
        // in another.
        this.rankMap = new HashMap<Byte, FinderRankHolderInterface>();
    }

    /**
     * Returns a new collector only when given another FinderRankCollector; for any other argument,
     * or when an exception is thrown, this collector is returned unchanged.
     */
    public FinderRankCollector updateRank(Object obj) {
        FinderRankCollector tempFinderRankCollector = new FinderRankCollector();

        try {
	        if (obj instanceof FinderRankCollector) {
	            FinderRankCollector finderRankCollector = (FinderRankCollector) obj;

	            for (Entry<Byte, FinderRankHolderInterface> rankHolderMap : this.rankMap.entrySet()) {
	                FinderRankHolderInterface rankHolder = rankHolderMap.getValue();
	                byte rankStage = rankHolderMap.getKey().byteValue();

	                @SuppressWarnings("unchecked")
					FinderRankHolderInterface dummy = (FinderRankHolderInterface) rankHolder.updateRank(finderRankCollector.rankMap.get(rankStage));
	                rankHolder = dummy;

	                // The result collector starts empty and each stage key appears once in this
	                // map, so this call only stores and never merges.
	                tempFinderRankCollector.setRankHolder(rankHolder, Byte.valueOf(rankStage));
	            }

	            for (Entry<Byte, FinderRankHolderInterface> rankHolderMap : finderRankCollector.rankMap.entrySet()) {
	                FinderRankHolderInterface rankHolder = rankHolderMap.getValue();
	                byte rankStage = rankHolderMap.getKey().byteValue();

	                // Only stages missing from this collector are copied, so stages merged in the
	                // first loop are not combined a second time.
	                if (!tempFinderRankCollector.rankMap.containsKey(rankStage)) {
	                    tempFinderRankCollector.setRankHolder(rankHolder, Byte.valueOf(rankStage));
	                }
	            }

	        } else {
	            tempFinderRankCollector = this;
	        }
        }
        catch(Exception e) {
			// Any partly built result is dropped and this collector is returned instead.
			tempFinderRankCollector = this;
			return tempFinderRankCollector;
		}

        return tempFinderRankCollector;
    }

    /**
     * An unweighted mean over stages: ranks 0.8 for stage 0 and 0.4 for stage 1 give 0.6, and an
     * empty map gives 0.0 instead of dividing by zero.
     */
    public Double getRank() {
        double rank = 0.0d;
        int count = 0;
        for (Entry<Byte, FinderRankHolderInterface> rankStageVSHolder : this.rankMap.entrySet()) {
            rank += rankStageVSHolder.getValue().getRank();
            count++;
        }
        if(count == 0) {
            return 0.0d;
        }
        return rank / count;
    }

    public FinderRankHolderInterface getRankHolder(Byte rankStage) {
        if (this.rankMap.containsKey(rankStage)) {
            return this.rankMap.get(rankStage);
        } else {
            // A missing stage 0 yields a metadata MISC holder and stage 1 a data MISC holder, both
            // ranked 0.0 and not stored in the map; any other missing stage yields null.
            switch (rankStage.byteValue()) {
            case 0:
                return new DBMetaMatchRankHolder(DBMetaMatchStage.MISC, 0.0d);
            case 1:
                return new DBDataMatchRankHolder(DBDataMatchStage.MISC, 0.0d);
            }
        }
        return null;
    }

    public void setRankHolder(FinderRankHolderInterface rankHolder, Byte rankStage) {
        FinderRankHolderInterface finalRankHolder = rankHolder;
        // Setting a stage twice combines the two holders through the stored holder's updateRank.
        if (this.rankMap.containsKey(rankStage)) {
            @SuppressWarnings("unchecked")
			FinderRankHolderInterface dummy = (FinderRankHolderInterface) this.rankMap.get(rankStage).updateRank(rankHolder);
            finalRankHolder = dummy;
        }
        // Unboxing the stage here throws a NullPointerException if it is null.
        this.rankMap.put((byte) rankStage, finalRankHolder);

    }

    /**
     * Returns the live map, so changes made through it change this collector.
     */
    public Map<Byte, FinderRankHolderInterface> getRankMap() {
        return rankMap;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        // Each stage is printed between two separator lines; a null holder prints only the
        // separators.
        for(Entry<Byte, FinderRankHolderInterface> rankStageVsHolder : rankMap.entrySet()) {
            string.append("FinderRankCollectorRankStage ").append(rankStageVsHolder.getKey()).append("\n");
            string.append("______________________________________").append("\n");
            if (rankStageVsHolder.getValue() != null) {
                string.append(rankStageVsHolder.getValue().toString());
            }
            string.append("______________________________________").append("\n");
        }
        return string.toString();
    }
}
