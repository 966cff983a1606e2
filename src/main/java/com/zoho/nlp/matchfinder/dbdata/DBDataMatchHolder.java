/*
 * Holds the result of one data search in two views: a flat array of matches and lists of matches
 * keyed by sub-stage. Both are stored as passed, without copying, so later changes by the caller
 * show through the getters.
 */
package com.zoho.nlp.matchfinder.dbdata;

import java.util.List;
import java.util.Map;

/**
 * Data matches of a search text, all together and by sub-stage.
 */
public class DBDataMatchHolder {

    private final Map<DBDataMatchSubStage, List<DBDataMatch>> subStageWiseMatches;
    private final DBDataMatch[] dataMatches;

    public DBDataMatchHolder(Map<DBDataMatchSubStage, List<DBDataMatch>> subStageWiseMatches, DBDataMatch[] dataMatches) {
        this.subStageWiseMatches = subStageWiseMatches;
        this.dataMatches = dataMatches;
    }

    public Map<DBDataMatchSubStage, List<DBDataMatch>> getSubStageWiseMatches() {
        return subStageWiseMatches;
    }

    public DBDataMatch[] getDataMatches() {
        return dataMatches;
    }
}
