/*
 * Holds a contact's postal address, which adds a second street line, an address type and an owning
 * contact id to the base Address. It can be built from a map, from separate fields, from a
 * pipe-separated string or from another Address. Each of these constructors passes its values
 * through initialize(map), but only when it has any input to pass. toString writes the same
 * seven-field pipe order that the string constructor reads, and getData builds a new map from the
 * current fields.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class ContactAddress extends Address{
	
	private String streetAddr1 = null;
	private String type = null;
	/**
	 * -1 means no contact id, and getData leaves out CONTACT_ID while it stays -1.
	 */
	private long contactId = -1;
	
	 public static String homeAddress = "home";
	 public static String workAddress = "work";
	 public static String otherAddress = "other";
	
	/**
	 * @param contactId the contactId to set
	 */
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	/**
	 * @return the contactId
	 */
	public long getContactId() {
		return contactId;
	}
	
	public ContactAddress()
	{
	}
	
	public ContactAddress(Map<String,Object> map)
	{
		super(map);
		initialize(map);
	}
	
	@Override
	public void initialize(Map<String, Object> map) 
	{
		// Each key is applied only when it is present, so absent keys leave the field unchanged,
		// while a key that is present with a null value sets the field to null.
		if(map.containsKey("streetAddr"))
		{
			this.setStreetAddr((String) map.get("streetAddr"));
		}
		if(map.containsKey("streetAddr1"))
		{
			this.setStreetAddr1((String) map.get("streetAddr1"));
		}
		if(map.containsKey("state"))
		{
			this.setState((String) map.get("state"));
		}
		if(map.containsKey("postalCode"))
		{
			this.setPostalCode((String) map.get("postalCode"));
		}
		if(map.containsKey("city"))
		{
			this.setCity((String) map.get("city"));
		}
		if(map.containsKey("country"))
		{
			this.setCountry((String) map.get("country"));
		}
		if(map.containsKey("CONTACT_ID"))
		{
			this.setContactId(getLongValue(map, "CONTACT_ID", -1));
		}
		// This uses a null check rather than containsKey, so a missing or null type becomes
		// otherAddress, and any non-null object is stored through toString().
		if(map.get("type") != null )
		{
			type = map.get("type").toString();
		}
		else
		{
			type = otherAddress;
		}
		// The superclass is initialized last, after the subclass fields are set.
		super.initialize(map);
	}
	
	public ContactAddress(String streetAddr, String streetAddr1, String city, String state, String postalCode, String country, String type)
	{
		// If IAMUtil.isValid rejects all six address parts, initialize is never called, so type
		// stays null instead of defaulting to otherAddress.
		if(IAMUtil.isValid(streetAddr) || IAMUtil.isValid(streetAddr1) || IAMUtil.isValid(city) || IAMUtil.isValid(state) || IAMUtil.isValid(postalCode) || IAMUtil.isValid(country))
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("streetAddr", streetAddr);
			map.put("streetAddr1", streetAddr1);
			map.put("state", state);
			map.put("postalCode", postalCode);
			map.put("city", city);
			map.put("country", country);
			map.put("type", type);
			initialize(map);
		}
	}
	
	public ContactAddress(String streetAddr, String streetAddr1, String city, String state, String postalCode, String country, String type, long contId)
	{
		if(IAMUtil.isValid(streetAddr) || IAMUtil.isValid(streetAddr1) || IAMUtil.isValid(city) || IAMUtil.isValid(state) || IAMUtil.isValid(postalCode) || IAMUtil.isValid(country))
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("streetAddr", streetAddr);
			map.put("streetAddr1", streetAddr1);
			map.put("state", state);
			map.put("postalCode", postalCode);
			map.put("city", city);
			map.put("country", country);
			map.put("type", type);
			// A contId of -1 counts as no id, so CONTACT_ID is left out and contactId stays -1.
			if(contId !=-1){
				map.put("CONTACT_ID",contId);
			}
			initialize(map);
		}
	}
	
	/**
	 * Reads fields in the order streetAddr|streetAddr1|city|postalCode|state|country|type, which
	 * matches toString; for example, "1 Main|Apt 2|Springfield" sets the first three fields, and
	 * type falls back to otherAddress.
	 */
	public ContactAddress(String address )
	{
		if(address!=null && !address.equals(""))
		{
			// Reuses the inherited data map if one already exists and writes the parsed values
			// into it.
			data = (data == null)?new HashMap<String,Object>():data;
			String[] values = address.split("\\|");
			if(values.length >0)data.put("streetAddr", values[0]);
			if(values.length >1)data.put("streetAddr1", values[1]);
			if(values.length >2)data.put("city", values[2]);
			if(values.length >3)data.put("postalCode", values[3]);
			if(values.length >4)data.put("state", values[4]);
			if(values.length >5)data.put("country", values[5]);
			if(values.length >6)data.put("type", values[6]);
			initialize(data);
		}
	}
	
	/**
	 * Copies only the five base Address fields, so streetAddr1 stays null and contactId stays -1.
	 */
	public ContactAddress(Address address, String addrType)
	{
		if(address!=null)
		{
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("streetAddr", address.getStreetAddr());
			map.put("city", address.getCity());
			map.put("state", address.getState());
			map.put("country", address.getCountry());
			map.put("postalCode", address.getPostalCode());
			map.put("type", addrType);
			initialize(map);
		}
	}
	
	public String toString()
	{
		return concat("|", getStreetAddr(), getStreetAddr1(), getCity(), getPostalCode(), getState(), getCountry(), type );
		
	}

	public String getStreetAddr1() {
		return streetAddr1;
	}

	public void setStreetAddr1(String streetAddr1) {
		this.streetAddr1 = streetAddr1;
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns the value that was passed in.
	 */
	public String setType(String type)
	{
		this.type = type;
		return type;
	}
	
	@Override
	public Map<String, Object> getData() {
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("streetAddr", getStreetAddr());
		map.put("streetAddr1", getStreetAddr1());
		map.put("state", getState());
		map.put("postalCode", getPostalCode());
		map.put("city", getCity());
		map.put("country", getCountry());
		map.put("type", getType());
		if(getContactId() != -1)
		{
			map.put("CONTACT_ID", getContactId());
		}
		return map;
	}
	
	/**
	 * Looks only at the six address parts, so an address with just a type or a contact id still
	 * counts as empty.
	 */
	public boolean isEmpty()
	{
		return (!IAMUtil.isValid(getStreetAddr()) && !IAMUtil.isValid(getStreetAddr1()) && !IAMUtil.isValid(getCity()) && !IAMUtil.isValid(getState()) && !IAMUtil.isValid(getCountry()) && !IAMUtil.isValid(getPostalCode()) );
	}
}
