/*
 * Static JWT helpers that split a compact token into its three dot-separated parts and convert
 * org.json claim values into plain Java lists, maps and strings. getCliam picks the conversion
 * from the type of the default it is given, and getObjectAsListOrMap does the recursive conversion
 * that PayLoad uses for audience and custom claims.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JWTUtil {
	
	public static final Logger LOGGER = Logger.getLogger(JWTUtil.class.getName());

	public static Map<String, Map<String, PublicKey>> keyMappings = null;
	
	public static final String OPENIDCONFIGURATION = "/.well-known/openid-configuration";
	
	public static final String JWKS_URI = "jwks_uri";
	
	/**
	 * String.split drops trailing empty strings, so an unsigned token "h.p." gives two parts and
	 * is padded with an empty signature. "h.p" gives two parts without the trailing dot and throws
	 * JWT101, as does any count other than three.
	 */
	public static String[] splitJWT(String token) throws IAMException {
		String[] parts = token.split("\\.");
		if(parts.length == 2 && token.endsWith(".")){
			return new String[] {parts[0], parts[1], ""}; 
		}
		else if (parts.length != 3) {
			LOGGER.log(Level.INFO, "Invalid JWT Passed {0}", token);
			throw new IAMException(IAMException.IAMErrorCode.JWT101);
		}
		return parts;
	}
	
	public static PublicKey fetchPublicKey(String issuer, String kid) {
		String fetchViaUrl = AccountsConfiguration.getConfiguration("public.key.fetch.via.url" + issuer, null);
		if(IAMUtil.isValid(fetchViaUrl)) {
			issuer = issuer + OPENIDCONFIGURATION;
		}
		else {
			issuer = fetchViaUrl;
		}
		// TODO: WRITE A METHOD TO GEt THE JWKS OF ISSUER
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getCliam(Object obj, T defaultValue) {
		
		if(obj == null) {
			return defaultValue;
		}
		
		// With a List default, a JSONArray is converted element by element, and any other value
		// becomes a one-element list of its string form, so an audience of "abc" yields ["abc"].
		if(defaultValue instanceof List) {
			List<String> list = new ArrayList<String>();
			Object allValues = getObjectAsListOrMap(obj);
			if (obj instanceof JSONArray) {
				list.addAll((List<String>)allValues);
			}
			else {
				list.add((String)allValues);
			}
			return (T)list;
		}
		else if(defaultValue instanceof Map) {
			Map<String, Object> map = new HashMap<String, Object>();
			if(obj instanceof JSONObject) {
				JSONObject jobj = (JSONObject) obj;
				Set<String> iter = jobj.keySet();
				for (String key : iter) {
					map.put(key, getObjectAsListOrMap(jobj.get(key)));
				}
				return (T)map;
			}
			return null;
		}
		// Any other default gets the raw value through an unchecked cast, so a type mismatch
		// surfaces as a ClassCastException at the caller.
		return (T)obj;
	}

	/**
	 * Array elements become their toString form, so arrays or objects nested inside an array stay
	 * as JSON text. Object members are converted recursively.
	 */
	public static Object getObjectAsListOrMap(Object obj) {
		if(obj instanceof JSONArray) {
			JSONArray arr = (JSONArray) obj;
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < arr.length(); i++) {
				list.add(arr.get(i).toString());
			}
			return list;
		}
		else if(obj instanceof JSONObject) {
			JSONObject jobj = (JSONObject) obj;
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> iter = jobj.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				map.put(key, getObjectAsListOrMap(jobj.get(key)));
			}
			return map;
		}
		return obj.toString();
	}
}
