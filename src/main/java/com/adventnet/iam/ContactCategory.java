/*
 * Holds a named contact category that belongs to a user id, with an optional list of member
 * contacts and a status of NORMAL or DELETED. initialize reads the owner from ZID and falls back
 * to ZUID, and getData writes the owner under both keys. setContacts and addContact also copy the
 * list into the inherited data map under CONTACTS.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact category information for a user
 *
 */
public class ContactCategory extends VO{

	private long ZUID = -1L;
	private String name;
	private List<UserContact> contacts;
	private long categoryId = -1L;
	
	public static final int NORMAL =0;
	public static final int DELETED =1;
	
	private int status = NORMAL;
    
    public ContactCategory(long ZUID, long categoryID , String name )
    {
        this.categoryId = categoryID;
        this.ZUID = ZUID;
        this.name = name;
    }
    
    public ContactCategory(long ZUID, long categoryID , String name , List<UserContact> cList )
    {
        this.categoryId = categoryID;
        this.ZUID = ZUID;
        this.name = name;
        this.contacts = cList;
    }

	public ContactCategory(Map<String,Object> map)
	{
		super(map);
		initialize(map);
	}
	public ContactCategory(){}
	
	public void initialize(Map<String,Object> map)
	{
	    // Here the superclass is initialized before the category fields are read.
	    super.initialize(map);
		
		// When both keys are present, ZID wins over ZUID.
		if(map.containsKey("ZID"))
		{
		    ZUID = getLong(map.get("ZID"));
		}
		else
		{
		    ZUID = getLong(map.get("ZUID"));
		}
		
		categoryId = getLong(map.get("CATEGORY_ID"));
		name = (String)map.get("CATEGORY_NAME");
		// Contacts are read from the key "com.adventnet.iam.UserContact", while getData writes
		// them under CONTACTS, so a map from getData does not bring its contacts back through
		// initialize.
		contacts = (List)map.get("com.adventnet.iam.UserContact");
	}
	
	public Map<String,Object> getData()
	{
	    Map<String,Object> map = new HashMap<String, Object>();
	    
	    map.put("ZID", ZUID);
	    map.put("ZUID", ZUID);
	    map.put("CATEGORY_ID", categoryId);
	    map.put("CATEGORY_NAME", name);
	    
	    if(contacts != null)
	    {
	    	map.put("CONTACTS", contacts);
	    }
	    // STATUS is written only when it is not NORMAL, and initialize never reads it back.
	    if(status != NORMAL)
	    {
	        map.put("STATUS", status);
	    }
	    return map;

	}
	
	public long getZUID() {
		return ZUID;
	}
	public void setZUID(long zuid) {
		this.ZUID = zuid;
	}

	public String getName() {
		return name;
	}
	public void setName(String categoryName) {
		this.name = categoryName;
	}

	public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean isDeleted()
	{
	    return status==DELETED;
	}

	public List<UserContact> getContacts() {
		return contacts;
	}

	public void setContacts(List<UserContact> ucList) {
		this.contacts = ucList;
		data.put("CONTACTS", contacts);
	}
	
	public void addContact(UserContact uc)
	{
		if(uc != null)
		{
			if(contacts == null)
			{
				contacts = new ArrayList<UserContact>();
			}
			contacts.add(uc);
		}
		// The list is copied into data even when uc is null and nothing was added.
		data.put("CONTACTS", contacts);
	}
	
	/**
	 * Scans the list in order and returns false when no list has been set.
	 */
	public boolean isContactPresent(long contactId)
	{
		if(contacts == null)
		{
			return false;
		}
		for(UserContact uc : contacts)
		{
			if(uc.getContactId() == contactId)
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isContactPresent(String emailId)
	{
		if(contacts == null)
		{
			return false;
		}
		for(UserContact uc : contacts)
		{
			// Compares each contact's primary email with the given address, ignoring case.
			if(uc.getPrimaryEmail().equalsIgnoreCase(emailId))
			{
				return true;
			}
		}
		return false;
	}

}
