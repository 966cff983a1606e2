package com.zoho.nlp.matchfinder;

import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;

import java.util.ArrayList;

/**
 * How the query words hit one dictionary entry under one match category: the leaf first hit, the
 * query form (as typed or stemmed), the positions of the query words that hit it, the positions
 * of the entry's words they hit, and how many distinct entry words were hit.
 */
public class MatchDetails {

    private final Leaf trieLeaf;
    private final QueryCategory queryCategory;
    /**
     * Holds distinct query word positions in first-hit order; a repeated position is ignored.
     */
    private final ArrayList<Byte> userTokenPosList = new ArrayList<>();
    /**
     * Holds distinct entry word positions, kept as bytes, so only positions 0 to 127 fit.
     */
    private ArrayList<Byte> metaTokenPosList = new ArrayList<>();
    private int occurenceCount;

    public MatchDetails(Leaf trieLeaf, QueryCategory queryCategory) {
        this.trieLeaf = trieLeaf;
        this.queryCategory = queryCategory;
    }

    public void addUserTokenPos(byte userTokenPos) {
        if (!userTokenPosList.contains(userTokenPos)) {
            userTokenPosList.add(userTokenPos);
        }
        // Recomputed on every add, so it always equals the number of distinct query words and
        // overwrites any earlier setOccurenceCount value.
        occurenceCount = userTokenPosList.size();
    }

    public void addMetaTokenPos(byte metaTokenPos) {
        if (!metaTokenPosList.contains(metaTokenPos)) {
            metaTokenPosList.add(metaTokenPos);
        }
    }

    public Leaf getTrieLeaf() {
        return trieLeaf;
    }

    public AbstractIDHolder getIDHolder() {
        return trieLeaf.getID();
    }

    public byte getMatchCategory() {
        return trieLeaf.getMatchCategory();
    }

    public QueryCategory getQueryCategory() {
        return queryCategory;
    }

    /**
     * Number of words of the whole entry.
     */
    public int getActualTokensCount() {
        return trieLeaf.getActualTokensCount();
    }

    public int getOccurenceCount() {
        return occurenceCount;
    }

    public void setOccurenceCount(int occurenceCount) {
        this.occurenceCount = occurenceCount;
    }

    public ArrayList<Byte> getUserTokenPosList() {
        return userTokenPosList;
    }

    public ArrayList<Byte> getMetaTokenPosList() {
        return metaTokenPosList;
    }

    /**
     * Replaces the list outright; later addMetaTokenPos calls go into the list passed here.
     */
    public void setMetaTokenPosList(ArrayList<Byte> metaTokenPosList) {
        this.metaTokenPosList = metaTokenPosList;
    }

    @Override
    public String toString() {
        return trieLeaf + " user" + userTokenPosList + " meta" + metaTokenPosList + " x" + occurenceCount;
    }
}
