package com.zoho.nlp.ranking.datamodel;

/**
 * How the entities of a mapper combination matched: all directly, through stems, or partly.
 */
public enum MapperCombinationMatchStage {
    /**
     * Declaration order fixes ordinals: DIRECT 0, STEMMED 1, PARTIAL 2.
     */
    DIRECT,
    STEMMED,
    PARTIAL
}
