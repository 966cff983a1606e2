/*
 * Classifies a parsed query as incomplete from the types of its NER spans, and converts NER spans
 * into autosuggestion spans one-to-one by delegating each to ASUtil with the original tokens.
 */
package com.zoho.nlp.raz.incomplete.util;

import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.autosuggestion.ASUtil;

import opennlp.tools.util.Span;

public class IncUtils {

    /**
     * Returns TRUE only when there is at least one NER span and none is typed measure, whType or
     * dimension; an empty span array gives FALSE. Example: types [function, criteria] give TRUE,
     * while [whType] gives FALSE because whType counts as a measure.
     */
    public static Boolean isIncomplete(QueryDetails queryDetails) {

        Span[] nerSpans = queryDetails.getNERTags();

        if (nerSpans.length != 0) {

            //TODO: add isMeasure, isDimension flag in spans generating from ER & remove this iterating 0(n)
            int measureCount = 0;
            int dimensionCount = 0;

            for (Span span : nerSpans) {
                if (span.getType().equals("measure") || span.getType().equals("whType")) {
                    measureCount++;
                } else if (span.getType().equals("dimension")) {
                    dimensionCount++;
                }
            }

            if (measureCount == 0 && dimensionCount == 0) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;

    }

    /**
     * The result has the same length and order as nerSpans; an empty input gives an empty array.
     */
    public static ASSpan[] getASSpansFromNERSpans(Span[] nerSpans, String[] orgTokens) {

        ASSpan[] asSpans = new ASSpan[nerSpans.length];
        for (int i = 0; i < nerSpans.length; i++) {
            asSpans[i] = ASUtil.getASSpanUsingNERSpan(nerSpans[i], orgTokens);
        }

        return asSpans;

    }

}
