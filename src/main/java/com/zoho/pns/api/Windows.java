/*
 * Device for the "WIN" platform: the package name is stored as the app ID and the channel URI goes
 * through setNfID. getSpecificInfo adds no platform-specific fields.
 */
package com.zoho.pns.api;

import com.zoho.pns.api.internal.Device;
import com.zoho.pns.api.internal.UNSAuthentication;

import java.util.Hashtable;

public class Windows extends Device {

	public Windows(UNSAuthentication unsauth)
	{
		super("WIN", unsauth);
	}

	public void setPackageName(String name)
	{
		setAppID(name);
	}

	public void setChannelURI(String key)
	{
		setNfID(key);
	}

	@Override
	protected Hashtable getSpecificInfo( )
	{
		return null;
	}
}
