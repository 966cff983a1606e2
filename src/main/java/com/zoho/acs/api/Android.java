/*
 * Describes an Android target for Device, tagged "AND". The package name becomes the app ID and
 * the registration key becomes the notification ID.
 */
package com.zoho.acs.api;

import com.zoho.acs.api.internal.Device;
import com.zoho.acs.api.internal.UNSAuthentication;

import java.util.Hashtable;

public class Android extends Device
{

	private String provider = ConfManager.getDefaultThirdPartyGcmProvider();

	public Android(UNSAuthentication unsauth){
		super("AND",unsauth);
	}
	
	public void setPackageName(String name)
	{
		setAppID(name);
	}
	
	public void setRegistrationKey(String key){
		setNfID(key);
	}

	public void setProvider(String provider)
	{
		this.provider = provider;
	}

	@Override
	protected Hashtable getSpecificInfo()
	{
		// Without a provider from conf or the setter, null is returned instead of an empty table.
		if(provider != null){
			java.util.Hashtable andHash = new java.util.Hashtable();
			andHash.put("serviceprovider",provider);
			return andHash;
		}
		return null;
	}
}
