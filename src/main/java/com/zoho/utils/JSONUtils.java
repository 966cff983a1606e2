/*
 * Static helpers that read values out of org.json objects and arrays; no call depends on another
 * or on shared state. Key lookups either fall back to an empty string or an empty array, or let
 * the exception propagate. The file loaders read a whole file through FileUtils and parse it as
 * one object or array.
 */
package com.zoho.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import com.zoho.framework.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	
	public static String getJSONValueforKey(JSONObject jsonObj, String key) throws Exception{
		try{
			return jsonObj.getString(key);
		}catch(JSONException e){
			String cause = e.getLocalizedMessage();
			// Relies on the wording of the JSONException message; if the library changes that
			// text, objects fall through to "". A non-object value here also yields "".
			if(cause.indexOf("not a string") > 0 && jsonObj.get(key) instanceof JSONObject){
				JSONObject tmpJSON = (JSONObject) jsonObj.get(key);
				return tmpJSON.toString();
			}
			return "";
		}
	}
	public static Object getJSONObjectforKey(JSONObject jsonObj, String key) throws Exception{
		return jsonObj.get(key);
	}
	
	public static JSONArray getJSONArrayFromKey(JSONObject jsonObj,String key){
		try {
			// A missing key and a non-array value both end in the empty array below, so callers
			// cannot tell them apart.
			return (JSONArray)jsonObj.get(key);
		} catch (Exception e) {
			
		}
		return new JSONArray();
	}
	
	public static Collection<String> jsonArrayToStringCollection(JSONArray jsonArr) throws Exception{
		// A TreeSet sorts and drops duplicates, so ["b","a","b"] yields [a, b].
		Collection<String> strings=new TreeSet<String>();
		for(int i=0;i<jsonArr.length();i++){
			strings.add(jsonArr.getString(i));
		}
		return strings;
	}
	
	public static List<Integer> jsonIntegerArrayToIntegerCollection(JSONArray jsonArr) throws Exception{
		List<Integer> list=new ArrayList<Integer>();
		for(int i=0;i<jsonArr.length();i++){
			jsonArr.getString(i);
			// An element whose text is not an integer, such as "1.5", makes parseInt throw
			// NumberFormatException.
			list.add(Integer.parseInt(jsonArr.getString(i)));
		}
		return list;
	}
	
	public static JSONObject fileToJSONObject(String fileName) throws Exception{
		String JSONString = FileUtils.getFileContentsAsString(fileName);
		// The file must hold exactly one JSON object, or the constructor throws JSONException.
		return new JSONObject(JSONString);
	}
	
	public static JSONArray fileToJSONArray(String fileName) throws Exception{
		String JSONString = FileUtils.getFileContentsAsString(fileName);
		return new JSONArray(JSONString);
	}
}
