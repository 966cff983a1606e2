package com.zoho.nlp.translation;

import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;

import opennlp.tools.util.Span;

/**
 * A translation sub-engine: names the NER and chunker models of its criteria type and turns the
 * tagged tokens of a query into that criteria.
 */
public abstract class AbstractEngine {

    /**
     * Key of the NER and chunker models of this criteria type (for example date_criteria).
     */
    public abstract String getNLPCriteriaModel();

    /**
     * Text put before the query ahead of tagging; none by default.
     */
    public String getHelperString() {
        // Empty by default, so tagging sees the query unchanged.
        return "";
    }

    /**
     * nerSpans and chunkSpans are token index ranges into tokens, with exclusive ends.
     */
    public abstract TranslationQueryDetails getTranslationQueryDetials(String rawCriteria, String standardizedCriteria, String queryFromTokens,
            String[] tokens, Span[] nerSpans, Span[] chunkSpans) throws Exception;
}
