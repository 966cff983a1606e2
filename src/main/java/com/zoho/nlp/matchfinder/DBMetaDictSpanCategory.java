package com.zoho.nlp.matchfinder;

import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;

import java.util.Objects;

import opennlp.tools.util.Span;

/**
 * A span of the query matched against the meta dictionary: the dictionary type it matched, the
 * match stage, whether its tokens matched in order, and the probability of the match.
 */
public class DBMetaDictSpanCategory extends DictSpanCategory {

    private final String dictMatchType;
    private final DBMetaMatchSubStage metaMatchStage;
    /**
     * A Boolean, so it may be null; a null order equals only a null order.
     */
    private final Boolean ordered;

    public DBMetaDictSpanCategory(Span span, String dictMatchType, DBMetaMatchSubStage metaMatchStage, Boolean ordered, Double probability) {
        super(span);
        this.dictMatchType = dictMatchType;
        this.metaMatchStage = metaMatchStage;
        this.ordered = ordered;
        // Replaces the probability that the superclass took from the span.
        this.probability = probability;
    }

    public String getDictMatchType() {
        return dictMatchType;
    }

    public DBMetaMatchSubStage getMetaMatchStage() {
        return metaMatchStage;
    }

    public Boolean isOrdered() {
        return ordered;
    }

    /**
     * Equal when span, dictionary type, stage and order agree; the probability is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        // Null and other types give false; a subclass instance can still be equal.
        if (!(obj instanceof DBMetaDictSpanCategory)) {
            return false;
        }
        DBMetaDictSpanCategory other = (DBMetaDictSpanCategory) obj;
        return Objects.equals(span, other.span) && Objects.equals(dictMatchType, other.dictMatchType)
                && metaMatchStage == other.metaMatchStage && Objects.equals(ordered, other.ordered);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, without probability, so in a hash set equal categories
        // collapse even when their probabilities differ.
        return Objects.hash(span, dictMatchType, metaMatchStage, ordered);
    }
}
