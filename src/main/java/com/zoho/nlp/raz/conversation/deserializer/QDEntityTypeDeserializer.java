/*
 * Reads a numeric index from the token's text and returns the entity type at that position in
 * RAZQDEntityType.getAllValues().
 */
package com.zoho.nlp.raz.conversation.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

import java.io.IOException;

public class QDEntityTypeDeserializer extends StdDeserializer<QDEntityType>
{
    public QDEntityTypeDeserializer()
    {
        this(null);
    }

    public QDEntityTypeDeserializer(Class<?> vc)
    {
        super(vc);
    }
    
    @Override
    public QDEntityType deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException
    {
        String s = jp.getText();
        QDEntityType[] types = RAZQDEntityType.getAllValues();
        // Text "2" gives the third entry. Non-numeric text throws NumberFormatException, and an
        // out-of-range index throws ArrayIndexOutOfBoundsException. The stored index is only
        // meaningful while getAllValues keeps the same order.
        return types[Integer.parseInt(s)];
    }
}
