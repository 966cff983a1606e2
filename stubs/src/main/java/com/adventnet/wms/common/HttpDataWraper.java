// Stand-in for the WMS HttpDataWraper (owned by the push part; only the members the reporting
// agent and its server stand-in call): message data as text. Lists are JSON arrays, tables JSON
// objects; getObject gives back ArrayList and Hashtable.
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataWraper {

    public static Object getObject(String data) {
        return fromJson(new JSONTokener(data).nextValue());
    }

    public static String getString(Object data) {
        return toJson(data).toString();
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(fromJson(item));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            Hashtable<String, Object> table = new Hashtable<>();
            JSONObject json = (JSONObject) value;
            for (String key : json.keySet()) {
                if (!json.isNull(key)) {
                    table.put(key, fromJson(json.get(key)));
                }
            }
            return table;
        }
        return value instanceof String ? value : String.valueOf(value);
    }

    private static Object toJson(Object value) {
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        return String.valueOf(value);
    }
}
