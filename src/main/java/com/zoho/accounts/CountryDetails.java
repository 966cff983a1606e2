/*
 * Value object for one country, holding a display name, ISO two- and three-letter codes and a
 * dialing code, read from and written back to a map or JSON with the same four keys and ordered by
 * display name.
 */
package com.zoho.accounts;

import com.adventnet.iam.VO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CountryDetails extends VO implements Comparable<CountryDetails> //NO I18N
{
	private String name = null;
	private String iso2 = null;
	private String iso3 = null;
	private int dialingCode = -1;
	
	public CountryDetails() 
	{
		
	}
	
	/**
	 * Builds the same map the map constructor takes, so both paths go through initialize.
	 */
	public CountryDetails(String cCode,String iso3Code, String cName ,int dCode) 
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ISO2_CODE",cCode);
		map.put("DISPLAY_NAME",cName);
		map.put("DIALING_CODE",dCode);
		map.put("ISO3_CODE",iso3Code);
		initialize(map);
	}
	
	public CountryDetails(Map<String, Object> map) 
	{
		initialize(map);
	}
	
	@Override
	public void initialize(Map<String, Object> map) 
	{
		super.initialize(map);
		this.iso2     = (String)map.get("ISO2_CODE");
		this.name     = (String)map.get("DISPLAY_NAME");
		// Converted with VO's getIntValue; the no-argument constructor skips initialize and leaves
		// it at -1.
		this.dialingCode     = getIntValue(map.get("DIALING_CODE"));
		this.iso3     = (String)map.get("ISO3_CODE");
	}
	
	public String getDisplayName() 
	{
		return this.name;
	}
	
	public String getISO2CountryCode()
	{
		return this.iso2;
	}
	public String getISO3CountryCode()
	{
		return this.iso3;
	}
	public int  getDialingCode()
	{
		return this.dialingCode;
	}

	public JSONObject toJSONObject() 
	{
		JSONObject jobj = new JSONObject();
		jobj.put("ISO2_CODE",this.iso2);
		jobj.put("DISPLAY_NAME",this.name);
		jobj.put("DIALING_CODE",this.dialingCode);
		jobj.put("ISO3_CODE",this.iso3);
		return jobj;
	}

	@Override
	public String toJSONString() 
	{
		return toJSONObject().toString();
	}

	@Override
	public int compareTo(CountryDetails o) 
	{
		// A null name on this side compares as the empty string, so it sorts before any non-empty
		// name.
		return  (this.name != null) ?  this.name.compareTo(o.getDisplayName()) : "".compareTo(o.getDisplayName());
	}

}
