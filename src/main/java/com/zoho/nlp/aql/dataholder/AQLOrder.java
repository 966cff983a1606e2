package com.zoho.nlp.aql.dataholder;

/**
 * Sort on a display column of an AQL query, by the column's position (from 1).
 */
public class AQLOrder {

    /**
     * Positions start at 1. Zero and negative values are not rejected.
     */
    private final int dispColIndex;
    private final AQLOrderType aqlOrderType;

    public AQLOrder(int dispColIndex, AQLOrderType aqlOrderType) {
        this.dispColIndex = dispColIndex;
        this.aqlOrderType = aqlOrderType;
    }

    public int getDispColIndex() {
        return dispColIndex;
    }

    public AQLOrderType getAqlOrderType() {
        return aqlOrderType;
    }
}
