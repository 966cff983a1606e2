package com.zoho.nlp.aql.dataholder;

/**
 * Join used between the tables of an AQL query, with its code in the query builder.
 */
public enum AQLJoinType {
    /**
     * These codes must match AQLQBConstants INNER_JOIN and LEFT_JOIN.
     */
    INNER_JOIN(1),
    LEFT_JOIN(2);

    private final int joinType;

    AQLJoinType(int joinType) {
        this.joinType = joinType;
    }

    public int getJoinType() {
        return joinType;
    }
}
