/*
 * A read-only holder for one device a user signed in from, giving its id, device, browser, OS,
 * location and last access time. All values are fixed in the constructor and exposed only through
 * getters.
 */
package com.zoho.accounts.internal.signin;

public class UserSigninDevice{
	
	private long deviceId=-1;
	private String device=null;
	private String browser=null;
	private String location=null;
	private long lastAccessedTime=-1;
	private String os=null;
	/**
	 * The argument order puts os before location, which differs from the order of the fields.
	 */
	public UserSigninDevice(long deviceId, String device, String browser, String os,  String location,
			long lastAccessedTime) {
		super();
		this.deviceId = deviceId;
		this.device = device;
		this.browser = browser;
		this.location = location;
		this.lastAccessedTime = lastAccessedTime;
		this.os = os;
	}

	public long getDeviceId() {
		return deviceId;
	}
	
	public String getLocation() {
		return location;
	}

	
	public String getDevice() {
		return device;
	}

	
	public String getBrowser() {
		return browser;
	}



	public long getLastAccessedTime() {
		return lastAccessedTime;
	}



	public String getOs() {
		return os;
	}
	
}
