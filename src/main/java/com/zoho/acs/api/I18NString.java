package com.zoho.acs.api;

import com.zoho.acs.common.JSONDataWraper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * 
 *An object moving untransformed through ACS. It needs to be translated according to client's / user's locale only by the feed process. </li>
 *
 */
public class I18NString
{
	private String istr = "";
	private List iprops;
	
	/**
	 * All constructors take i18n string as first argument</li>
	 * @param str - i18n string
	 */
	public I18NString(String str)
	{
		istr = str;
	}

	/**
	 * 
	 * <li>ilist - the arguments for the actual message can be passed here <br></li>
	 * 
	 * @param str - i18n string
	 * @param ilist - values to be passed to the i18n string key
	 */
	public I18NString(String str, I18NValue ...ilist)
	{
		// With no values, iprops becomes an empty list, not null.
		List i18nlist = new ArrayList();
		for(I18NValue ivalue:ilist)
		{
			i18nlist.add(ivalue);
		}
		istr = str;
		// Copying the unmodifiable view gives a list the caller cannot change afterwards; the
		// result itself can be modified.
		iprops = new ArrayList(Collections.unmodifiableList(i18nlist));
	}
	
	public I18NString(Hashtable hash)
	{
		setHash(hash);
	}
	
	public I18NString(String str,List ilist)
	{
		istr = str;
		iprops = new ArrayList(Collections.unmodifiableList(ilist));
	}
	
	/**
	 * getString is the used by ACS to translate the string to respective locale
	 * 
	 * @return key for the translated message
	 */
	public String getString()
	{
		return istr;
	}
	
	/**
	 * used by ACS
	 * 
	 * @return List of I18NValue's added
	 */
	public List getValues()
	{
		return iprops;
	}
	
	/**
	 * Same shape as getHash, written as JSON; "iprops" is left out when there are no values.
	 */
	public String toString()
	{
		Hashtable totalhash = new Hashtable();
		totalhash.put("istr", istr);
		ArrayList arr = new ArrayList();
		if(iprops != null && iprops.size()>0)
		{
			Iterator it = iprops.iterator();
			while (it.hasNext())
			{
				I18NValue ivalues = (I18NValue) it.next();
				arr.add(ivalues.getHash());
			}
			totalhash.put("iprops", arr);
		}
		
		return JSONDataWraper.getString(totalhash);
		
	}
	
	public Hashtable getHash() 
	{
		Hashtable totalhash = new Hashtable();
		totalhash.put("istr", istr);
		ArrayList arr = new ArrayList();
		if(iprops != null && iprops.size()>0)
		{
			Iterator it = iprops.iterator();
			while (it.hasNext())
			{
				I18NValue ivalues = (I18NValue) it.next();
				arr.add(ivalues.getHash());
			}
			totalhash.put("iprops", arr);
		}
		return totalhash;
	}
	
	/**
	 * Without "iprops", any values already held are kept unchanged. A null hash throws
	 * NullPointerException.
	 */
	public void setHash(Hashtable totalHash)
	{
		istr = (String)totalHash.get("istr");
		List<Hashtable> ips = (List)totalHash.get("iprops");
		if(ips==null)
		{
			return;
		}
		iprops = new ArrayList();
		for(Hashtable i18vHash:ips)
		{
			iprops.add(new I18NValue(i18vHash));
		}
	}
	

}
