package com.zoho.nlp.raz.ner;

import com.zoho.nlp.engine.Annotation;
import com.zoho.nlp.engine.AnnotationType;
import com.zoho.nlp.ner.merge.DefaultMergeSpansImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

/**
 * Combines the spans that the NER models, the dictionaries and the autosuggestion give for a
 * query.
 */
public class RAZNER {

    /**
     * The spans of all NER models together; where spans overlap the most probable one is kept.
     */
    public Span[] getNERSpans(Map<Integer, Span[]> nerSpansMap) {
        List<Span> allSpans = new ArrayList<>();
        if (nerSpansMap != null) {
            for (Span[] spans : nerSpansMap.values()) {
                if (spans != null) {
                    // A model with no spans is skipped. A null map merges an empty array.
                    allSpans.addAll(Arrays.asList(spans));
                }
            }
        }
        return new DefaultMergeSpansImpl().mergeSpans(allSpans.toArray(new Span[allSpans.size()]));
    }

    /**
     * NER, dictionary and preferred (autosuggested) spans with the conflicts between them removed
     * by RAZNERUtil.removeConflicts, in token order.
     */
    public Span[] resolveConflicts(Span[] nerSpans, Span[] dictSpans, Span[] preferredSpans) {
        List<Annotation> annotations = new ArrayList<>();
        if (nerSpans != null) {
            // Each source is tagged with its annotation type, so removeConflicts can tell the
            // sources apart.
            annotations.addAll(RAZNERUtil.spanToAnnotation(nerSpans, AnnotationType.NER));
        }
        if (dictSpans != null) {
            annotations.addAll(RAZNERUtil.spanToAnnotation(dictSpans, AnnotationType.DICTIONARY));
        }
        if (preferredSpans != null) {
            annotations.addAll(RAZNERUtil.spanToAnnotation(preferredSpans, AnnotationType.AUTOSUGGEST));
        }
        // The list is read back afterwards, so the conflicts are removed from it in place.
        RAZNERUtil.removeConflicts(annotations);
        Span[] spans = RAZNERUtil.annotationToSpanArr(annotations);
        // Sorted by Span's natural order, which puts the spans in token order.
        Arrays.sort(spans);
        return spans;
    }
}
