package com.zoho.nlp.matchfinder.fuzzystring;

/**
 * A word of a text and the index of the word of the reference text it was aligned with (null
 * when none).
 */
public class StringMatcher {

    private final Integer orgIndex;
    /**
     * Null when the word was left unaligned. The text index is always set.
     */
    private final Integer referenceIndex;

    public StringMatcher(Integer orgIndex, Integer referenceIndex) {
        this.orgIndex = orgIndex;
        this.referenceIndex = referenceIndex;
    }

    public Integer getOrgIndex() {
        return orgIndex;
    }

    public Integer getReferenceIndex() {
        return referenceIndex;
    }

    /**
     * Prints as text index -> reference index, for example "1->null".
     */
    @Override
    public String toString() {
        return orgIndex + "->" + referenceIndex;
    }
}
