package com.zoho.accounts;

import com.adventnet.iam.VO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Language entry ordered by display name.
 */
public class LanguageDetails extends VO implements Comparable<LanguageDetails>{
	
	private String name = null;
	private String code= null;

	/**
	 * Default Constructor
	 */
	public LanguageDetails() {}	
	
	/**
	 * Constructor
	 * @param lCode - Language code
	 * @param lName - Language name
	 */
	public LanguageDetails(String lCode, String lName) {
		// Both constructors go through initialize, so CODE and DISPLAY_NAME are the only keys
		// used.
		Map<String, Object> map = new HashMap<String, Object>();  
		map.put("DISPLAY_NAME", lName);  
		map.put("CODE", lCode);
		initialize(map);
	}
	
	/**
	 * Constructor
	 * @param map - Map
	 */
	public LanguageDetails(Map<String, Object> map) {
		initialize(map);
	}	
	
	/**
	 * The superclass is initialized first. The code and name are then read from the same map.
	 */
	@Override
	public void initialize(Map<String, Object> map) {
		super.initialize(map);
		this.code = (String) map.get("CODE");
		this.name = (String) map.get("DISPLAY_NAME");
	}

	/**
	 * This method is used to get DisplayName
	 * @return String
	 */
	public String getDisplayName() {
		return this.name;
	}
	/**
	 * This method is used to get LanguageCode
	 * @return String
	 */
	public String getLanguageCode() {
		return this.code;
	}

	public JSONObject toJSONObject() {
		JSONObject jobj = new JSONObject();
		jobj.put("DISPLAY_NAME", this.name);
		jobj.put("CODE", this.code);
		return jobj;
	}
	
	@Override
	public String toJSONString() {
		return toJSONObject().toString();
	}

	/**
	 * A null own name sorts as the empty string, so it comes before any non-empty name.
	 */
	@Override
	public int compareTo(LanguageDetails o) {
		return name != null ? name.compareTo(o.getDisplayName()) : "".compareTo(o.getDisplayName());
	}
	
}
