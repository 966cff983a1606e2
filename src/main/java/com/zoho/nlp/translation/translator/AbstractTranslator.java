package com.zoho.nlp.translation.translator;

import opennlp.tools.util.Span;

/**
 * Base of the translators that turn the NER spans of a query into criteria values.
 */
public abstract class AbstractTranslator {

    /**
     * The tokens that the span covers, joined with single spaces.
     */
    protected String getTokensCorrespondingToSpan(Span span, String[] tokens) {
        StringBuilder builder = new StringBuilder();
        for (int i = span.getStart(); i < span.getEnd() && i < tokens.length; i++) {
            builder.append(tokens[i]).append(" ");
        }
        return builder.toString().trim();
    }
}
