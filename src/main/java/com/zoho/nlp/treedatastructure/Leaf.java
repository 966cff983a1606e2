package com.zoho.nlp.treedatastructure;

import java.io.Serializable;

/**
 * What a word of a dictionary tree points to: the id of the entry it belongs to, what the entry
 * was made from (match category), its dictionary types, and the word's position in the entry.
 */
public abstract class Leaf implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AbstractIDHolder id;
    /**
     * Counts and positions are held as single bytes, so callers pass them already narrowed and
     * values above 127 do not fit.
     */
    private final byte matchCategory;
    private final byte[] dictTypes;
    private final byte actualTokensCount;
    private final byte tokenPosition;

    protected Leaf(AbstractIDHolder id, byte actualTokensCount, byte tokenPosition, byte matchCategory, byte[] dictTypes) {
        this.id = id;
        this.actualTokensCount = actualTokensCount;
        this.tokenPosition = tokenPosition;
        this.matchCategory = matchCategory;
        // The array is stored as passed, so later changes by the caller show through the leaf.
        this.dictTypes = dictTypes;
    }

    public AbstractIDHolder getID() {
        return id;
    }

    public byte getMatchCategory() {
        return matchCategory;
    }

    public byte[] getDictTypes() {
        // Returns the stored array itself, so changing it changes the leaf.
        return dictTypes;
    }

    /**
     * Number of words of the whole entry.
     */
    public Byte getActualTokensCount() {
        return actualTokensCount;
    }

    /**
     * Position of this word in the entry, from 0.
     */
    public byte getTokenPosition() {
        return tokenPosition;
    }

    @Override
    public String toString() {
        return id + "@" + tokenPosition + "/" + actualTokensCount;
    }
}
