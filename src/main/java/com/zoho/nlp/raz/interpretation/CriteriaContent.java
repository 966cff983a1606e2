package com.zoho.nlp.raz.interpretation;

import com.zoho.nlp.translation.TranslationEngine.TranslationType;

import java.util.Objects;

import opennlp.tools.util.Span;

/**
 * A criteria value of the query as it is sent for translation: the text, the kind of criteria
 * and where it stands in the query.
 */
public class CriteriaContent {

    private final String content;
    private final TranslationType translationType;
    private final Span span;

    public CriteriaContent(String content, TranslationType translationType, Span span) {
        this.content = content;
        this.translationType = translationType;
        this.span = span;
    }

    public String getContent() {
        return content;
    }

    public TranslationType getTranslationType() {
        return translationType;
    }

    public Span getSpan() {
        return span;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CriteriaContent)) {
            return false;
        }
        CriteriaContent other = (CriteriaContent) obj;
        // All three fields count, so the same text at another span is a different criteria.
        return Objects.equals(content, other.content) && translationType == other.translationType && Objects.equals(span, other.span);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so instances work as hash keys and set
        // members.
        return Objects.hash(content, translationType, span);
    }
}
