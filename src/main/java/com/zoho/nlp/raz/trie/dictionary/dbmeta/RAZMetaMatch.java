/*
 * Carries the result of a meta search in RAZ. It holds the permitted columns as a ranked array and
 * the same columns grouped by match stage. Both start empty, and the setters store the given array
 * or map as they are.
 */
package com.zoho.nlp.raz.trie.dictionary.dbmeta;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Permitted columns found for a search text in RAZ, best first, and the same columns by match
 * stage.
 */
public class RAZMetaMatch {

    /**
     * Starts as an empty array, not null, so callers can loop over it before any setter runs.
     */
    private MetaDataInfo[] rankedMatches = new MetaDataInfo[0];
    /**
     * A LinkedHashMap keeps the stages in the order they were first put in.
     */
    private Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaStageVSMetaDataInformationList = new LinkedHashMap<>();

    public MetaDataInfo[] getRankedMatches() {
        return rankedMatches;
    }

    public void setRankedMatches(MetaDataInfo[] rankedMatches) {
        this.rankedMatches = rankedMatches;
    }

    /**
     * Returns the held map itself, so entries a caller adds or removes change this match.
     */
    public Map<DBMetaMatchSubStage, List<MetaDataInfo>> getStageWiseMatches() {
        return metaStageVSMetaDataInformationList;
    }

    public void setMetaStageVSMetaDataInformationList(Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaStageVSMetaDataInformationList) {
        this.metaStageVSMetaDataInformationList = metaStageVSMetaDataInformationList;
    }
}
