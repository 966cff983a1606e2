/*
 * Mutable bean carrying the outcome of ranking one mapper combination: its score, how its entities
 * matched, and a count of explicit entities. Callers set these values and read them back.
 */
package com.zoho.nlp.ranking.datamodel;

/**
 * Score of a mapper combination given by ranking.
 */
public class ModuleScoreHolder {

    /**
     * A primitive double, so it reads 0.0 until set, while the other two fields stay null.
     */
    private double totalScore;
    private MapperCombinationMatchStage mapperCombinationMatchStage;
    /**
     * A boxed Integer, so null means not set, which is distinct from zero.
     */
    private Integer totalExplicitEntities;

    public double getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(double totalScore) {
        this.totalScore = totalScore;
    }

    public MapperCombinationMatchStage getMapperCombinationMatchStage() {
        return mapperCombinationMatchStage;
    }

    public void setMapperCombinationMatchStage(MapperCombinationMatchStage mapperCombinationMatchStage) {
        this.mapperCombinationMatchStage = mapperCombinationMatchStage;
    }

    public Integer getTotalExplicitEntities() {
        return totalExplicitEntities;
    }

    public void setTotalExplicitEntities(Integer totalExplicitEntities) {
        this.totalExplicitEntities = totalExplicitEntities;
    }
}
