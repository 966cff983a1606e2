/*
 * Writes each Boolean as the JSON number 1 for true or 0 for false instead of a JSON boolean.
 */
package com.zoho.nlp.raz.conversation.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class NumericBooleanSerializer extends JsonSerializer<Boolean> {
    @Override
    public void serialize(Boolean t, JsonGenerator jg, SerializerProvider sp) throws IOException {
        jg.writeNumber(t.booleanValue() ? 1 : 0);
    }
}
