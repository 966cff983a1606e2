package com.zoho.nlp.datamodel.meta;

/**
 * Mean relational distance between the tables of a combination and how many tables it involves.
 */
public class RelationalInformation {

    /**
     * Both values are set only in the constructor, so an instance never changes once built.
     */
    private final double meanRelScore;
    private final int numberOfTablesInvolved;

    public RelationalInformation(double meanRelScore, int numberOfTablesInvolved) {
        this.meanRelScore = meanRelScore;
        this.numberOfTablesInvolved = numberOfTablesInvolved;
    }

    public double getMeanRelScore() {
        return meanRelScore;
    }

    public int getNumberOfTablesInvolved() {
        return numberOfTablesInvolved;
    }
}
