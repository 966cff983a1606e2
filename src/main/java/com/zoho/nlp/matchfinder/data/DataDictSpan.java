package com.zoho.nlp.matchfinder.data;

import com.zoho.nlp.matchfinder.DataDictSpanCategory;
import com.zoho.nlp.matchfinder.DictSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

/**
 * The spans of a query that name entries of a plain data dictionary, each with its match
 * categories.
 */
public class DataDictSpan extends DictSpan implements Serializable {

    private final Map<Span, List<DataDictSpanCategory>> dictSpanCategoryMap = new LinkedHashMap<>();

    /**
     * A category equal to one stored under the span takes its ids and keeps the higher
     * probability.
     */
    public void addDictSpanCategory(Span span, DataDictSpanCategory dictSpanCategory) {
        // Spans keep the order in which they were first added, and so do the categories under each
        // span.
        List<DataDictSpanCategory> categories = dictSpanCategoryMap.computeIfAbsent(span, k -> new ArrayList<>());
        for (DataDictSpanCategory existing : categories) {
            // On a match the stored category is changed in place and the new one is dropped. Its
            // ids move over.
            if (existing.equals(dictSpanCategory)) {
                existing.getIDs().addAll(dictSpanCategory.getIDs());
                // Probability only rises; a lower one never replaces the stored value.
                if (dictSpanCategory.getProbability() > existing.getProbability()) {
                    existing.setProbability(dictSpanCategory.getProbability());
                }
                return;
            }
        }
        categories.add(dictSpanCategory);
    }

    public Map<Span, List<DataDictSpanCategory>> getSpanVSDataDictSpanCategoryMap() {
        return dictSpanCategoryMap;
    }
}
