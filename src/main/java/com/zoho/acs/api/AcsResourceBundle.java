/*
 * Looks up localized message text in the acsresources/MessageResources bundle. If a locale cannot
 * be loaded it falls back to the base bundle, and if a key cannot be found it returns the key
 * itself. The I18NString overload resolves the pattern key and then fills numbered $ placeholders
 * from the string's values. getJsResource renders every key of a ResourceDir as a JSON-style
 * object string.
 */
package com.zoho.acs.api;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AcsResourceBundle
{
		private static final Logger MAINLOGGER = Logger.getLogger(AcsResourceBundle.class.getName());
	ResourceBundle resource = null;
	private static String path="acsresources/MessageResources";
	/**
	 * Created lazily on the first getDefaultEN call and reused after that.
	 */
	private static AcsResourceBundle defaultEN=null;
	public AcsResourceBundle(Locale loc)
	{
		try
		{
			resource = ResourceBundle.getBundle(path,loc);
		}
		catch(Exception exp)
		{
			// When the locale-specific load throws, the default-locale bundle is loaded instead,
			// and a failure here reaches the caller.
			resource = ResourceBundle.getBundle(path);
		}
	}
	public AcsResourceBundle(String filename)
	{
		// Loads the default-locale bundle for the fixed path.
		resource = ResourceBundle.getBundle(path);
	}
	public static AcsResourceBundle getDefaultEN()
	{
		if(defaultEN == null)
		{
			defaultEN = new AcsResourceBundle(Locale.ENGLISH);
		}
		return defaultEN;
	}
	public String getRealValue(String key)
	{
		try
		{
		if(resource == null)
		throw new Exception("Resource Bundle not intialized.");
		String value = resource.getString(key);
		if(value == null)
			throw new Exception("No such key found : "+key);
		return value;
		}catch(Exception e){
		// Any failure, including a missing key, returns the key with underscores turned to spaces,
		// so "Invalid_Token" becomes "Invalid Token".
		key=key.replace("_"," ");
		return key;
		}
	}
	public String getRealValue(I18NString str)
	{
		try
		{
			System.out.println("getRealValue for I18NString "+ str);
			String realString = getRealValue(str.getString());
			List<I18NValue> values = str.getValues();
			int token = 0;
			for(I18NValue v : values)
			{
				token ++;
				// Placeholders are 1-based: with values [a, b], "$1" becomes a and "$2" becomes b.
				realString = realString.replace("$"+token, v.getDefaultValue());
			}
			return realString;
		}
		catch(Exception e)
		{
			MAINLOGGER.log(Level.INFO,"[ACSAPI] VNR --> exception while getting real value, str="+str.getString()+", error="+e.getMessage(),e);
			// On failure this returns the raw key, without the underscore replacement that the
			// String overload applies.
			return str.getString();
		}
	}
	public static String getJsResource(Locale locale,String rebrand){
		
		StringBuilder buff = new StringBuilder(512);
		try
		{
			ResourceDir rs = ResourceDir.getInstance(locale,rebrand);
			Enumeration keys = rs.getKeys();
			buff.append("{");
			while(keys.hasMoreElements())
			{
				String key=(String)keys.nextElement(); 
				// Keys are written as is; values are quoted and escaped.
				buff.append("\"").append(key).append("\" : ").append(JSONObject.quote(rs.getValue(key)));
				// The comma is written only between entries, so an empty bundle yields "{}".
				if(keys.hasMoreElements())
				buff.append(", ");
			}
			buff.append("}");
		return buff.toString();
		}
		catch(Exception e)
		{
			MAINLOGGER.log(Level.WARNING,"JSMessage Error...{0}",e.getMessage());
		// Any failure returns null rather than a partly built object.
		return null;
		}
	}
}
