package com.zoho.nlp.matchfinder.idholder;

/**
 * Rank kept for one rank stage of a match.
 */
public abstract class RankHolder {

    public abstract Double getRank();
}
