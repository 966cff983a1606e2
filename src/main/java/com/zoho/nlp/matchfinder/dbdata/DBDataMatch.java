package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.io.Serializable;

import opennlp.tools.util.Span;

/**
 * A single data match. Natural order is by descending probability, so sorting puts the best match
 * first.
 */
public class DBDataMatch implements Serializable, Comparable<DBDataMatch> {

    /**
     * Stage of the data match comes under
     */
    private DBDataMatchStage dataMatchStage;

    /**
     * Original data
     */
    private String orgData;

    /**
     * {@link IDHolder} of the data
     */
    private IDHolder idHolder;

    /**
     * Probability of the data
     */
    private Double probability;

    private Span matchSpan;

    /**
     * Constructor of {@link DBDataMatch}
     *
     * @param orgData Original data
     * @param idHolder {@link IDHolder} of data
     * @param dataMatchStage Data match stage under which the data matched
     * @param probability Probability of data match
     * @param matchSpan Span of the match
     */
    public DBDataMatch(String orgData, IDHolder idHolder, DBDataMatchStage dataMatchStage, Double probability, Span matchSpan) {
        this.orgData = orgData;
        this.idHolder = idHolder;
        this.dataMatchStage = dataMatchStage;
        this.probability = probability;
        this.matchSpan = matchSpan;
    }

    /**
     * Used to set data match probability
     *
     * @param probability data match probability
     */
    public void setProbability(Double probability) {
        this.probability = probability;
    }

    /**
     * Used to get original data
     * 
     * @return original data
     */
    public String getOrgData() {
        return orgData;
    }

    /**
     * Used to get IDHolder
     *
     * @return IDHolder
     */
    public IDHolder getIDHolder() {
        return idHolder;
    }

    /**
     * Used to get {@link DBDataMatchStage}
     *
     * @return {@link DBDataMatchStage}
     */
    public DBDataMatchStage getDataMatchStage() {
        return dataMatchStage;
    }

    /**
     * Used to get match probability
     *
     * @return match probability
     */
    public Double getProbability() {
        return probability;
    }

    /**
     * Used to get Match Span
     *
     * @return Match Span
     */
    public Span getMatchSpan() {
        return matchSpan;
    }

    /**
     * Used to compare {@link DBDataMatch}
     *
     * @param o {@link DBDataMatch}
     * @return -1 for higher , 1 for lesser , 0 for equal probability
     */
    @Override
    public int compareTo(DBDataMatch o) {
        // Null probabilities on either side throw NullPointerException when unboxed. For example,
        // 0.9 sorts before 0.8.
        if (this.probability > o.getProbability()) {
            return -1;
        } else if (this.probability < o.getProbability()) {
            return 1;
        } else {
            return 0;
        }
    }

}
