/*
 * Mutable result for one search text, holding the matched columns as a best-first array and as
 * lists grouped by match sub-stage.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.matchfinder.ColumnWrapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Columns found for a search text, best first, and the same columns by match stage.
 */
public class MetaMatch {

    /**
     * Starts as an empty array rather than null, so callers can iterate before setRankedMatches is
     * ever called.
     */
    private ColumnWrapper[] rankedMatches = new ColumnWrapper[0];
    /**
     * LinkedHashMap iterates stages in insertion order; setStageWiseMatches replaces the map, and
     * the order then comes from the caller's map.
     */
    private Map<DBMetaMatchSubStage, List<ColumnWrapper>> stageWiseMatches = new LinkedHashMap<>();

    public ColumnWrapper[] getRankedMatches() {
        return rankedMatches;
    }

    public void setRankedMatches(ColumnWrapper[] rankedMatches) {
        this.rankedMatches = rankedMatches;
    }

    public Map<DBMetaMatchSubStage, List<ColumnWrapper>> getStageWiseMatches() {
        return stageWiseMatches;
    }

    public void setStageWiseMatches(Map<DBMetaMatchSubStage, List<ColumnWrapper>> stageWiseMatches) {
        this.stageWiseMatches = stageWiseMatches;
    }
}
