/*
 * Hands a string criteria to a new ExtractStringQueryDetails, which reads the NER spans, chunks,
 * tokens and raw text. Its result is wrapped with the query, tokens and spans.
 */
package com.zoho.nlp.translation;

import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.string.ExtractStringQueryDetails;

import opennlp.tools.util.Span;

/**
 * Translates string criteria ("name starts with a", "city is not chennai") with the string
 * criteria translator.
 */
public class StringEngine extends AbstractEngine {

    @Override
    public String getNLPCriteriaModel() {
        return TranslationModelConstants.TRANSLATION_STRINGCRITERIA;
    }

    @Override
    public TranslationQueryDetails getTranslationQueryDetials(String rawCriteria, String standardizedCriteria, String queryFromTokens,
            String[] tokens, Span[] nerSpans, Span[] chunkSpans) {
        // A new translator is built on each call, and it gets the raw criteria rather than the
        // standardized one.
        ExtractStringQueryDetails stringTranslator = new ExtractStringQueryDetails();
        return new TranslationQueryDetails(queryFromTokens, tokens, nerSpans, chunkSpans,
                stringTranslator.extractStringCriteria(nerSpans, chunkSpans, tokens, rawCriteria));
    }
}
