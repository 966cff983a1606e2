package com.calvodex.eum.agent.commframework;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for monitor messages from the message server.
 */
public class WMSMessageProcessor {

    /**
     * The JSON object as a Hashtable; nested objects become Hashtables, arrays Object arrays, and
     * JSON null values are left out.
     */
    public static Hashtable<String, Object> getUtilMap(JSONObject json) {
        // Hashtable rejects null keys and values, so JSON nulls are dropped rather than put.
        Hashtable<String, Object> map = new Hashtable<>();
        for (String key : json.keySet()) {
            Object value = toUtil(json.get(key));
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static Object toUtil(Object value) {
        if (value instanceof JSONObject) {
            return getUtilMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] values = new Object[array.length()];
            // Inside arrays a JSON null stays as a null element, and arrays of arrays become
            // nested Object arrays.
            for (int i = 0; i < array.length(); i++) {
                values[i] = toUtil(array.get(i));
            }
            return values;
        }
        // JSONObject.NULL is the library's marker for a JSON null. Strings, numbers and booleans
        // pass through unchanged.
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
