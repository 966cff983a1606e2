/*
 * Converts a Span into a three-element JSON array: start index, end index, then the template code
 * that ASUtil gives for the span's type.
 */
package com.zoho.nlp.raz.conversation.serializer;

import com.fasterxml.jackson.databind.util.StdConverter;
import com.zoho.nlp.raz.autosuggestion.ASUtil;

import opennlp.tools.util.Span;

import org.json.JSONArray;

public class SpanSerializer extends StdConverter<Span, JSONArray> {

    @Override
    public JSONArray convert(Span span) {
        JSONArray arr = new JSONArray();
        arr.put(span.getStart());
        arr.put(span.getEnd());
        arr.put(ASUtil.getTemplateCode(span.getType()));
        return arr;
    }
}
