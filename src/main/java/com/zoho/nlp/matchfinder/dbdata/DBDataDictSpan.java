/*
 * Collects matched categories for each token span, mapping every span to a list of categories.
 * Adding a category that equals one already listed for that span does not create a duplicate; it
 * only raises the stored probability when the new one is higher. Equality comes from
 * DBDataDictSpanCategory.equals, which means the same start and end and the same non-null match
 * stage.
 */
package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.DictSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import opennlp.tools.util.Span;

public class DBDataDictSpan extends DictSpan implements Serializable {

    /**
     * Span VS DataDictSpanCategory map
     */
    private Map<Span, List<DBDataDictSpanCategory>> dictSpanCategoryMap;

    /**
     * Constructor of {@link DBDataDictSpan}
     */
    public DBDataDictSpan() {
        super();
        dictSpanCategoryMap=new HashMap<>();
    }

    /**
     * Used to add {@link DBDataDictSpanCategory}
     *
     * @param span Matched Span
     * @param dictSpanCategory Matched {@link DBDataDictSpanCategory}
     */
    public void addDictSpanCategory(Span span, DBDataDictSpanCategory dictSpanCategory) {
        Double newProb = dictSpanCategory.getProbability();
        if (dictSpanCategoryMap.containsKey(span)) {
            List<DBDataDictSpanCategory> existingDictSpanCategoryList = dictSpanCategoryMap.get(span);
            Boolean visited = Boolean.FALSE;
            for (DBDataDictSpanCategory existingDictSpanCategory : existingDictSpanCategoryList) {
                // For an equal entry, the higher probability wins: stored 0.8 with new 0.9 leaves
                // 0.9, while new 0.7 leaves 0.8. The new category object itself, including its
                // IDs, is not stored.
                if (existingDictSpanCategory.equals(dictSpanCategory)) {
                    visited = Boolean.TRUE;
                    Double existingProb = existingDictSpanCategory.getProbability();
                    if (newProb > existingProb) {
                        existingDictSpanCategory.setProbability(newProb);
                    }
                }
            }
            // The category is appended only when no equal entry was found, so each list keeps one
            // entry per span bounds and stage.
            if (Objects.equals(visited, Boolean.FALSE)) {
                dictSpanCategoryMap.get(span).add(dictSpanCategory);
            }
        } else {
            // The first category for a span starts a new list.
            List<DBDataDictSpanCategory> tempDictSpanCategories = new ArrayList<>();
            tempDictSpanCategories.add(dictSpanCategory);
            dictSpanCategoryMap.put(span, tempDictSpanCategories);
        }
    }

    /**
     * Used to get spanVSDataDictSpanCategory map
     *
     * @return spanVSDataDictSpanCategory map
     */
    public Map<Span, List<DBDataDictSpanCategory>> getSpanVSDataDictSpanCategoryMap() {
        // Returns the live map, so changes made by callers show up in this object.
        return dictSpanCategoryMap;
    }


}
