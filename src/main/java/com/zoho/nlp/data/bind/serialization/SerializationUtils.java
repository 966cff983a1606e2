/*
 * Jackson-based conversion helpers: objects go to org.json values or strings, and JSON strings go
 * back to objects of a given Class or TypeReference. Failures are logged and become fallback
 * results, null or an empty string, instead of exceptions.
 */
package com.zoho.nlp.data.bind.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SerializationUtils {

    public static final Logger LOGGER = Logger.getLogger(SerializationUtils.class.getName());

    public static <T, U> U toJSON(T obj) {
        return toJSON(obj, new ObjectMapper());
    }

    /**
     * Tries the serialized text as a JSON object, then an array, then returns it raw; e.g. a list
     * [1,2] becomes a JSONArray, and a String "abc" fails both parses and comes back as quoted
     * text. If Jackson itself fails, the empty text fails both parses and "" is returned. U is
     * chosen by the caller unchecked.
     */
    public static <T, U> U toJSON(T obj, ObjectMapper mapper) {
        String jsonString = "";
        try {
            jsonString = mapper.writeValueAsString(obj);
            return (U) new JSONObject(jsonString);
        } catch (Exception e) {
            try {
                LOGGER.log(Level.WARNING, "Failed To Convert as JSON Array", e);
                return (U) new JSONArray(jsonString);
            } catch (Exception ex) {
                try {
                    LOGGER.log(Level.WARNING, "Failed To Convert as JSON String", ex);
                    return (U) jsonString;
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING, "Failed To Convert as JSON", exception);
                }
            }
        }
        return null;
    }

    public static <T> String toString(T obj, ObjectMapper mapper) {

        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        // An empty string means serialization failed.
        return "";
    }

    public static <T> T toPOJO(String jsonStr, Object valueType) {
        return toPOJO(jsonStr, valueType, new ObjectMapper());
    }

    public static <T> T toPOJO(String jsonStr, Object valueType, ObjectMapper mapper) {
        try {
            // Any valueType that is neither a TypeReference nor a Class yields null, as do read
            // errors.
            if (valueType instanceof TypeReference) {
                return (T) mapper.readValue(jsonStr, (TypeReference) valueType);
            } else if (valueType instanceof Class) {
                return (T) mapper.readValue(jsonStr, (Class) valueType);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to Deserialize", e);
        }
        return null;
    }
}
