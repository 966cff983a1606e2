/*
 * Rebuilds a Span from map key text in the same way as SpanDeserializer. The key is parsed as a
 * JSON array [start, end, tokenType], the token type goes through ASUtil.getTemplate, and the
 * probability is fixed at 1.0.
 */
package com.zoho.nlp.raz.conversation.deserializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.zoho.nlp.raz.autosuggestion.ASUtil;

import java.io.IOException;
import java.util.Iterator;

import opennlp.tools.util.Span;

import org.json.JSONArray;

public class SpanKeyDeserializer extends KeyDeserializer
{
    @Override
    public Object deserializeKey(String string, DeserializationContext dc) throws IOException, JsonProcessingException
    {
        JSONArray array = new JSONArray(string);
        Iterator<Object> iterator = array.iterator();
        // Each element is cast to String, so the key must hold quoted values such as
        // ["0","2","5"]. An unquoted number is parsed by org.json as a number and fails the cast
        // with ClassCastException.
        int start = Integer.parseInt((String)iterator.next());
        int end = Integer.parseInt((String)iterator.next());
        Double prob = 1.0;
        int tokenType = Integer.parseInt((String)iterator.next());
        String type = ASUtil.getTemplate(tokenType);
        return new Span(start, end, type, prob);
    }
}
