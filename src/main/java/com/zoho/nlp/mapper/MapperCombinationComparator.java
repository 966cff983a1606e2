package com.zoho.nlp.mapper;

import java.util.Comparator;

/**
 * Best mapper combination first: the higher score, then more entities, then fewer tables, then the
 * shorter relational distance. A combination without a score comes after the scored ones.
 */
public class MapperCombinationComparator implements Comparator<MapperCombination> {

    @Override
    public int compare(MapperCombination first, MapperCombination second) {
        Double firstScore = first.getScore();
        Double secondScore = second.getScore();
        // Scores decide only when at least one is set. When both are null, the order falls to
        // entities, then tables, then distance.
        if (firstScore != null || secondScore != null) {
            if (firstScore == null) {
                return 1;
            }
            if (secondScore == null) {
                return -1;
            }
            // Arguments are swapped for a descending order. Under Double.compare, NaN counts as
            // the highest score and sorts first.
            int byScore = Double.compare(secondScore, firstScore);
            if (byScore != 0) {
                return byScore;
            }
        }
        // Swapped, so more entities come first.
        int byEntities = Integer.compare(second.getNumberOfEntities(), first.getNumberOfEntities());
        if (byEntities != 0) {
            return byEntities;
        }
        int byTables = Integer.compare(first.getInvolvedTblsCount(), second.getInvolvedTblsCount());
        if (byTables != 0) {
            return byTables;
        }
        // The shorter distance comes first; equal on every key gives 0.
        return Double.compare(first.getDistance(), second.getDistance());
    }
}
