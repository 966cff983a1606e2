package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.DictSpanCategory;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import opennlp.tools.util.Span;

/**
 * Category for one matched span, keyed by span bounds and match stage, carrying the ID holders
 * that matched there.
 */
public class DBDataDictSpanCategory extends DictSpanCategory implements Serializable {

    /**
     * Data match stage of the particular span
     */
    private final DBDataMatchStage dataMatchStage;

    /**
     * abstract id holder set of the particular span
     */
    private Set<AbstractIDHolder> ids;

    /**
     * Constructor of {@link DBDataDictSpanCategory}
     *
     * @param dataMatchStage of {@link DBDataDictSpanCategory}
     * @param span of {@link DBDataDictSpanCategory}
     */
    public DBDataDictSpanCategory(DBDataMatchStage dataMatchStage, Span span) {
        super(span);
        this.dataMatchStage = dataMatchStage;
        // Insertion order of IDs is kept and duplicates are dropped.
        ids = new LinkedHashSet<>();
    }

    /**
     * Used to add an AbstractIDHolder
     *
     * @param id AbstractIDHolder
     */
    public void addID(AbstractIDHolder id) {
        ids.add(id);
    }

    /**
     * Used to get DataMatchStage
     *
     * @return DataMatchStage
     */
    public DBDataMatchStage getDataMatchStage() {
        return dataMatchStage;
    }

    /**
     * Used to get AbstractIDHolder set
     *
     * @return AbstractIDHolder set
     */
    public Set<AbstractIDHolder> getIDs() {
        return ids;
    }

    /**
     * Used to check both DataDictSpanCategory is equal or not
     *
     * @param dictSpanCategory DataDictSpanCategory
     * @return Boolean value whether both DataDictSpanCategory is equal or not
     */
    @Override
    public boolean equals(Object dictSpanCategory) {
        // Assumes the argument is a DBDataDictSpanCategory. Any other type throws
        // ClassCastException and null throws NullPointerException.
        DBDataDictSpanCategory targetDataDictSpaCategory = (DBDataDictSpanCategory) dictSpanCategory;
        int paretnSpanStartIndex = span.getStart();
        int parentSpanEndIndex = span.getEnd();
        int targetSpanStartIndex = targetDataDictSpaCategory.getSpan().getStart();
        int targetSpanEndIndex = targetDataDictSpaCategory.getSpan().getEnd();
        DBDataMatchStage targetDataMatchStage = targetDataDictSpaCategory.getDataMatchStage();
        DBDataMatchStage parentDataMatchStage = this.dataMatchStage;
        // Equality compares only start, end and stage. Span type, probability and IDs are ignored,
        // and a null stage is never equal to anything, not even itself.
        if (paretnSpanStartIndex == targetSpanStartIndex
                && parentSpanEndIndex == targetSpanEndIndex
                && targetDataMatchStage != null
                && parentDataMatchStage != null
                && targetDataMatchStage == parentDataMatchStage) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Used to get Hash code of this object
     *
     * @return Hash code
     */
    @Override
    public int hashCode() {
        int hash = 3;
        // Hashes the whole span, which also covers type, so the hash can differ for objects that
        // equals treats as equal.
        hash = 53 * hash + Objects.hashCode(this.span);
        return hash;
    }

}
