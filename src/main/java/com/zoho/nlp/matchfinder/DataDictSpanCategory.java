package com.zoho.nlp.matchfinder;

import com.zoho.nlp.treedatastructure.AbstractIDHolder;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import opennlp.tools.util.Span;

/**
 * The entries of a plain data dictionary that a span of the query matched at one match stage.
 * Two categories are equal when their spans have the same bounds and their stage is the same.
 */
public class DataDictSpanCategory extends DictSpanCategory implements Serializable {

    private final DataMatchStage dataMatchStage;
    /**
     * The ids are not part of equals or hashCode, so categories holding different ids can still be
     * equal.
     */
    private final Set<AbstractIDHolder> ids = new LinkedHashSet<>();

    public DataDictSpanCategory(DataMatchStage dataMatchStage, Span span) {
        super(span);
        this.dataMatchStage = dataMatchStage;
    }

    public void addID(AbstractIDHolder id) {
        // A repeated id is ignored; insertion order is kept.
        ids.add(id);
    }

    public DataMatchStage getDataMatchStage() {
        return dataMatchStage;
    }

    public Set<AbstractIDHolder> getIDs() {
        return ids;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataDictSpanCategory)) {
            return false;
        }
        DataDictSpanCategory other = (DataDictSpanCategory) obj;
        // Only the span bounds and the stage are compared; the span's type and probability are
        // not.
        return span.getStart() == other.span.getStart() && span.getEnd() == other.span.getEnd() && dataMatchStage == other.dataMatchStage;
    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares.
        return Objects.hash(span.getStart(), span.getEnd(), dataMatchStage);
    }
}
