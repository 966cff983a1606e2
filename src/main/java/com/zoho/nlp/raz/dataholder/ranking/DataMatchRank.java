package com.zoho.nlp.raz.dataholder.ranking;

import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;

/**
 * Rank of a column from a match of the query against its data: the stage and the probability.
 */
public class DataMatchRank extends RankHolder {

    private final DBDataMatchStage dbDataMatchStage;
    private final Double probability;

    /**
     * A null probability gives a null rank.
     */
    public DataMatchRank(DBDataMatchStage dbDataMatchStage, Double probability) {
        this.dbDataMatchStage = dbDataMatchStage;
        this.probability = probability;
    }

    public DBDataMatchStage getDBDataMatchStage() {
        return dbDataMatchStage;
    }

    @Override
    public Double getRank() {
        // The rank is the probability alone; the match stage is not part of it.
        return probability;
    }

    @Override
    public RankHolder updateRank(RankHolder existingRankHolder) {
        return higherOf(existingRankHolder);
    }

    @Override
    public String toString() {
        return dbDataMatchStage + ":" + probability;
    }
}
