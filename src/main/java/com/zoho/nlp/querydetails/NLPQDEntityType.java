package com.zoho.nlp.querydetails;

/**
 * Entity kinds common to every engine; codes follow the engine's own kinds.
 */
public enum NLPQDEntityType implements QDEntityType {
    WH_TYPE(100);

    private final int qdEntityType;

    NLPQDEntityType(int qdEntityType) {
        this.qdEntityType = qdEntityType;
    }

    /**
     * WH_TYPE reports code 100.
     */
    @Override
    public int getQDEntityType() {
        return qdEntityType;
    }
}
