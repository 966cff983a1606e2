/*
 * Builds an OpenNLP Span from a JSON array [start, end, tokenType]. tokenType is turned into the
 * span's type string with ASUtil.getTemplate, and the probability is always 1.0.
 */
package com.zoho.nlp.raz.conversation.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.zoho.nlp.raz.autosuggestion.ASUtil;

import java.io.IOException;
import java.util.Iterator;

import opennlp.tools.util.Span;

public class SpanDeserializer extends StdDeserializer<Span>
{
    public SpanDeserializer()
    {
        this(null);
    }

    public SpanDeserializer(Class<?> vc)
    {
        super(vc);
    }
    
    @Override
    public Span deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException
    {
        JsonNode node = jp.getCodec().readTree(jp);
        Iterator<JsonNode> iterator = node.iterator();
        // Elements are read by position; [0, 2, 5] gives a span from 0 to 2 typed with the
        // template for 5, and a shorter array throws NoSuchElementException.
        int start = iterator.next().asInt();
        int end = iterator.next().asInt();
        // The JSON carries no probability, so every span read here gets 1.0.
        Double prob = 1.0;
        int tokenType = iterator.next().asInt();
        String type = ASUtil.getTemplate(tokenType);
        return new Span(start, end, type, prob);
    }
}
