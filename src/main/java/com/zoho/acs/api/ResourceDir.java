/*
 * Loads the message bundle for a locale, prefixing the base name with a rebrand code and an
 * underscore when one is given, e.g. code "r" gives "r_acsresources/MessageResources". getInstance
 * makes a new wrapper on each call, and ResourceBundle.getBundle throws if no bundle matches.
 * isKeyExist answers false for a null key.
 */
package com.zoho.acs.api;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

class ResourceDir
{
	private static Logger logger = Logger.getLogger(ResourceDir.class.getName());
	
	private ResourceBundle resource = null;
	

	private ResourceDir(Locale loc, String rebrand) throws java.lang.Exception
	{
		String path = "acsresources/MessageResources"; //NO i18n
		if(rebrand!=null)
		{
			path = rebrand.concat("_").concat(path);  //NO i18n
		}
		this.resource = ResourceBundle.getBundle(path, loc);
	}
	
	public static ResourceDir getInstance(Locale loc, String rebrandcode) throws java.lang.Exception
	{
		return new ResourceDir(loc, rebrandcode);
	}
	
	public boolean isKeyExist(String key)
	{
		if(key==null)
		{
			return false;
		}
		
		return resource.containsKey(key);
	}
	
	public String getValue(String key)
	{
		return resource.getString(key);
	}
	
	public Enumeration getKeys()
	{
		return resource.getKeys();
	}
}
