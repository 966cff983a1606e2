/*
 * Builds one date criteria per group that the inherited getGroups returns, using the inherited
 * getDateCriteria on each group alone. Groups that yield neither a single date nor a range are
 * left out, and the rest are kept in group order.
 */
package com.zoho.nlp.translation;

import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.multidate.MultiDateCriteria;
import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;

import java.util.Collections;

import opennlp.tools.util.Span;

/**
 * Translates a query that names several dates ("sales of last month and this month") into one
 * date criteria for each date chunk, in query order.
 */
public class MultiDateCriteriaEngine extends TemporalEngine {

    @Override
    public String getNLPCriteriaModel() {
        return TranslationModelConstants.TRANSLATION_MULTIDATECRITERIA;
    }

    @Override
    public TranslationQueryDetails getTranslationQueryDetials(String rawCriteria, String standardizedCriteria, String queryFromTokens,
            String[] tokens, Span[] nerSpans, Span[] chunkSpans) {
        MultiDateCriteria multiDateCriteria = new MultiDateCriteria();
        for (Span group : getGroups(tokens, nerSpans, chunkSpans)) {
            // The group is passed as a one-element list so only its own tags form this date
            // criteria.
            DateCriteria dateCriteria = getDateCriteria(tokens, nerSpans, Collections.singletonList(group));
            // A group with neither single dates nor ranges adds nothing.
            if (dateCriteria.getIndvDateCriteria().length > 0 || dateCriteria.getDateRangeCriteria().length > 0) {
                multiDateCriteria.addMultiDateCriteria(dateCriteria);
            }
        }
        return new TranslationQueryDetails(queryFromTokens, tokens, nerSpans, chunkSpans, multiDateCriteria);
    }
}
