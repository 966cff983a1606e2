/*
 * Holds a user's credentials and request context as a Hashtable that Device.getInfo nests under
 * "_auth", with subclass entries merged last.
 */
package com.zoho.acs.api.internal;

import java.util.Hashtable;

public abstract class UNSAuthentication {
	protected String zuid;
	protected String authkey;
	protected String ip;
	protected String useragent;
	protected int authtype;

	protected UNSAuthentication(String zuid, String authkey, int authtype) {
		this.authkey = authkey;
		this.zuid = zuid;
		this.authtype = authtype;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public void setUserAgent(String agent) {
		this.useragent = agent;
	}

	public Hashtable getInfo() {
		Hashtable info = new Hashtable();
		// ip, authkey and useragent must be non-null, since Hashtable rejects null values; zuid is
		// prefixed with "" so a null becomes "null".
		info.put("ip", ip);
		info.put("authkey", authkey);
		info.put("useragent", useragent);
		info.put("authtype", "" + authtype);
		info.put("zuid", "" + zuid);
		if (getSpecificInfo() != null) {
			info.putAll(getSpecificInfo());
		}
		return info;
	}

	protected abstract Hashtable getSpecificInfo();
}
