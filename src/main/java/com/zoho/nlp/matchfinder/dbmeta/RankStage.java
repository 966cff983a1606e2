package com.zoho.nlp.matchfinder.dbmeta;

/**
 * Stages at which a rank is kept for a matched column.
 */
public enum RankStage {
    /**
     * Declaration order fixes each stage's ordinal and compareTo order.
     */
    DataModel,
    DataMatch,
    Function,
    RelationalDistance,
    UniqueDataCount,
    UsageFrequency
}
