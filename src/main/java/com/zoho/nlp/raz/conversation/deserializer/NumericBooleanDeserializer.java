/*
 * Reads a JSON integer as a Boolean. Only the value 1 gives true; 0, 2 or -1 give false.
 */
package com.zoho.nlp.raz.conversation.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class NumericBooleanDeserializer extends StdDeserializer<Boolean> {

	public NumericBooleanDeserializer() {
		this(null);
	}

	public NumericBooleanDeserializer(Class<?> vc) {
		super(vc);
	}

	@Override
	public Boolean deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
		// Jackson's getIntValue throws if the current token is not a number, so a JSON true or "1"
		// is rejected.
		return 1 == jp.getIntValue();
	}

}
