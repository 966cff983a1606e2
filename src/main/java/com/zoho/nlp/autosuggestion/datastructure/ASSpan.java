/*
 * Holds one token span of an auto-suggest query: its fixed position and text, plus a type and
 * flags that the suggester can change after creation. Every flag starts as FALSE, the column index
 * and chunk type start as null, and the span index starts at 0 until a setter changes them.
 */
package com.zoho.nlp.autosuggestion.datastructure;

import com.zoho.nlp.MetaDataInfo;

/**
 * A token span of an auto-suggest query: its position, type ("column", "other", ...), text, the
 * columns it stands for, and the flags the suggester sets on it.
 */
public class ASSpan {

    /**
     * Start and end bound the span half-open, as toString shows: start is included and end is not.
     */
    private final int start;
    private final int end;
    private String spanType;
    private final String spanValue;
    /**
     * Holds the columns this span stands for; it stays null until setMetaDataInfo is called.
     */
    private MetaDataInfo[] metaInfo;
    private Boolean validToken = Boolean.FALSE;
    private Boolean synonym = Boolean.FALSE;
    private Boolean tokenSelectedByAlternateSuggestions = Boolean.FALSE;
    private Boolean inValidCriteria = Boolean.FALSE;
    private String chunkSpanType;
    /**
     * Boxed so that null can mean no parent criteria column has been set.
     */
    private Integer parentCriteriaColumnIndex;
    /**
     * Defaults to 0 when never set, which cannot be told apart from a span really at index 0.
     */
    private int asSpanIndex;

    public ASSpan(int start, int end, String spanType, String spanValue) {
        this.start = start;
        this.end = end;
        this.spanType = spanType;
        this.spanValue = spanValue;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getSpanType() {
        return spanType;
    }

    public void setSpanType(String spanType) {
        this.spanType = spanType;
    }

    public String getSpanValue() {
        return spanValue;
    }

    public MetaDataInfo[] getMetaInfo() {
        return metaInfo;
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it show through
     * getMetaInfo.
     */
    public void setMetaDataInfo(MetaDataInfo[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    public Boolean isValidToken() {
        return validToken;
    }

    public void setValidToken(Boolean validToken) {
        this.validToken = validToken;
    }

    public Boolean isSynonym() {
        return synonym;
    }

    public void setIsSynonym(Boolean synonym) {
        this.synonym = synonym;
    }

    public Boolean isTokenSelectedByAlternateSuggestions() {
        return tokenSelectedByAlternateSuggestions;
    }

    public void setTokenSelectedByAlternateSuggestions(Boolean tokenSelectedByAlternateSuggestions) {
        this.tokenSelectedByAlternateSuggestions = tokenSelectedByAlternateSuggestions;
    }

    public Boolean isInValidCriteria() {
        return inValidCriteria;
    }

    public void setInValidCriteria(Boolean inValidCriteria) {
        this.inValidCriteria = inValidCriteria;
    }

    public String getChunkSpanType() {
        return chunkSpanType;
    }

    public void setChunkSpanType(String chunkSpanType) {
        this.chunkSpanType = chunkSpanType;
    }

    public Integer getParentCriteriaColumnIndex() {
        return parentCriteriaColumnIndex;
    }

    public void setParentCriteriaColumnIndex(Integer parentCriteriaColumnIndex) {
        this.parentCriteriaColumnIndex = parentCriteriaColumnIndex;
    }

    public int getASSpanIndex() {
        return asSpanIndex;
    }

    public void setASSpanIndex(int asSpanIndex) {
        this.asSpanIndex = asSpanIndex;
    }

    @Override
    public String toString() {
        // For example, start 0, end 3, type "column" and value "sales" print as "[0..3)
        // column:sales".
        return "[" + start + ".." + end + ") " + spanType + ":" + spanValue;
    }
}
