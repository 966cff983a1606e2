/*
 * Stand-in for the message server's client library (com.adventnet.wms.common): JSON text to and
 * from Hashtable/List values; text that is not a JSON object or array stays as it is.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDataWraper {

	public static String getString(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof WmsEvent) {
			obj = ((WmsEvent) obj).wrap();
		}
		if (obj instanceof Map) {
			return new JSONObject((Map) obj).toString();
		}
		if (obj instanceof List) {
			return new JSONArray((List) obj).toString();
		}
		return obj.toString();
	}

	public static Object getObject(String str) {
		if (str == null) {
			return null;
		}
		String s = str.trim();
		if (s.startsWith("{")) {
			return toJava(new JSONObject(s));
		}
		if (s.startsWith("[")) {
			return toJava(new JSONArray(s));
		}
		return str;
	}

	public static WmsEvent getEvent(String str) {
		return new WmsEvent((Hashtable) getObject(str));
	}

	private static Object toJava(Object value) {
		if (value instanceof JSONObject) {
			JSONObject jo = (JSONObject) value;
			Hashtable ht = new Hashtable();
			for (String key : jo.keySet()) {
				ht.put(key, toJava(jo.get(key)));
			}
			return ht;
		}
		if (value instanceof JSONArray) {
			JSONArray ja = (JSONArray) value;
			List list = new ArrayList();
			for (int i = 0; i < ja.length(); i++) {
				list.add(toJava(ja.get(i)));
			}
			return list;
		}
		return value;
	}
}
