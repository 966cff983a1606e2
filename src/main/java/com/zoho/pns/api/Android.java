package com.zoho.pns.api;

import com.zoho.pns.api.internal.Device;
import com.zoho.pns.api.internal.UNSAuthentication;

import java.util.Hashtable;

public class Android extends Device {

	/**
	 * Set from the configured default when the object is built; it is null if the conf had no
	 * "defaulttpgcmprovider" or failed to load.
	 */
	private String provider = ConfManager.getDefaultThirdPartyGcmProvider();
	
	public Android(UNSAuthentication unsauth) {
		super("AND",unsauth);
	}

	
	
	/**
	 * Package name of the android apk is provided here
	 * @param name
	 */
	public void setPackageName(String name) {
		setAppID(name);
	}
	
	/**
	 * The Google Cloud Messaging registration key is provided here
	 * @param key
	 */
	public void setRegistrationKey(String key) {
		setNfID(key);
	}
	
	
	/**
	 * GCM Provider details are given here
	 * @param provider
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}
	
	
	
	/**
	 * Returns null when no provider is set, so no "serviceprovider" entry is sent.
	 */
	@Override
	protected Hashtable getSpecificInfo() {
		
		if( provider != null) {
			//payload specific information
			Hashtable andHash = new Hashtable();
			andHash.put("serviceprovider",provider);
			return andHash;
		}
		return null;
	}
}
