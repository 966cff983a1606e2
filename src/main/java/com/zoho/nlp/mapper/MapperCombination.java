/*
 * Holds one candidate mapping of query entities to columns. The table distance and table count are
 * fixed when it is built, while the score and index are set later through setters.
 */
package com.zoho.nlp.mapper;

import java.util.Arrays;

/**
 * One way of mapping the query's entities to columns, with the mean relational distance between
 * the tables involved and the score given by ranking.
 */
public class MapperCombination {

    private final EntityInfo[] entityInfoArr;
    private final double distance;
    private final int involvedTblsCount;
    /**
     * Stays null until setScore is called; MapperCombinationComparator puts unscored combinations
     * after the scored ones.
     */
    private Double score;
    private int mapperCombIndex;

    public MapperCombination(EntityInfo[] entityInfoArr, double distance, int involvedTblsCount) {
        this.entityInfoArr = entityInfoArr;
        this.distance = distance;
        this.involvedTblsCount = involvedTblsCount;
    }

    /**
     * Returns the array itself, so changes a caller makes to it show in this combination.
     */
    public EntityInfo[] getEntityInfoArr() {
        return entityInfoArr;
    }

    /**
     * A null array counts as zero entities, so isEmpty is true for both a null and an empty array.
     */
    public int getNumberOfEntities() {
        return entityInfoArr == null ? 0 : entityInfoArr.length;
    }

    public boolean isEmpty() {
        return getNumberOfEntities() == 0;
    }

    public double getDistance() {
        return distance;
    }

    public int getInvolvedTblsCount() {
        return involvedTblsCount;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public int getMapperCombIndex() {
        return mapperCombIndex;
    }

    public void setMapperCombIndex(int mapperCombIndex) {
        this.mapperCombIndex = mapperCombIndex;
    }

    @Override
    public String toString() {
        return Arrays.toString(entityInfoArr) + " distance=" + distance + " tables=" + involvedTblsCount + " score=" + score;
    }
}
