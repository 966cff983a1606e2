package com.zoho.nlp.matchfinder;

import com.zoho.nlp.matchfinder.dbmeta.DBMetaIDHolder;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

import java.util.HashMap;

import opennlp.tools.util.Span;

/**
 * A column found for a search text in the meta dictionary: the entry matched, the name used for
 * it, which words of the text matched (index and span), and the ranks of the match.
 */
public class ColumnWrapper {

    private final DBMetaIDHolder dbMetaIDHolder;
    private final String dispColName;
    /**
     * A byte, so the index lies between -128 and 127.
     */
    private final byte index;
    private final Span matchSpan;
    private final String query;
    /**
     * Starts with only the DataModel rank. getRank() returns this live map, so callers can add
     * other stages to it.
     */
    private final HashMap<RankStage, RankHolder> rank = new HashMap<>();
    private final RankHolderInterface rankHolder;

    public ColumnWrapper(DBMetaIDHolder dbMetaIDHolder, String dispColName, byte index, Span matchSpan, String query,
            DBMetaRank dataModelRank, RankHolderInterface rankHolder) {
        this.dbMetaIDHolder = dbMetaIDHolder;
        this.dispColName = dispColName;
        this.index = index;
        this.matchSpan = matchSpan;
        this.query = query;
        // The data model rank is stored as a RankHolder; a null rank is stored as null under
        // DataModel.
        this.rank.put(RankStage.DataModel, dataModelRank);
        this.rankHolder = rankHolder;
    }

    public DBMetaIDHolder getDBMetaIDHolder() {
        return dbMetaIDHolder;
    }

    public String getDispColName() {
        return dispColName;
    }

    public byte getIndex() {
        return index;
    }

    public Span getMatchSpan() {
        return matchSpan;
    }

    public String getQuery() {
        return query;
    }

    public HashMap<RankStage, RankHolder> getRank() {
        // Returns the live map, not a copy.
        return rank;
    }

    public RankHolder getRank(RankStage rankStage) {
        return rank.get(rankStage);
    }

    public RankHolderInterface getRankHolder() {
        return rankHolder;
    }

    /**
     * The data model (meta match) rank as a number; 0 when there is none.
     */
    public Double getDoubleValueOfDataModelRank() {
        RankHolder dataModelRank = rank.get(RankStage.DataModel);
        // Example: a missing DataModel rank, or one whose rank is null, gives 0.0.
        return dataModelRank == null || dataModelRank.getRank() == null ? 0d : dataModelRank.getRank();
    }
}
