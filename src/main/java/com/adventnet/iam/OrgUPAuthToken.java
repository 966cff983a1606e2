/*
 * Stores an organization API auth token for a user, with its registration, update and expiry
 * times, loaded from a column map. isValidAPIKey checks the expiry against the system clock in
 * milliseconds.
 */
package com.adventnet.iam;

import java.util.Map;

public class OrgUPAuthToken extends VO
{
	private long ZUID = -1;
	private long ZOID = -1;
	private String authToken=null;
	private long registeredTime = -1;
	private long lastUpdatedTime = -1;
	private long validUpto = -1;

	public OrgUPAuthToken(){}

	public OrgUPAuthToken(Map<String, Object> data) {
		super(data);
		initialize(data);
	}

	@Override
	public void initialize(Map<String,Object> data)
	{
		super.initialize(data);
		this.ZUID=getLong(data,"ZUID",-1L);
		this.ZOID=getLong(data,"ZOID",-1L);
		this.authToken=(String)data.get("AUTH_TOKEN");
		this.registeredTime=getLong(data,"REGISTERED_TIME",-1L);
		// Falls back to registeredTime, so that field must be read first.
		this.lastUpdatedTime=getLong(data,"LAST_UPDATED_TIME",this.registeredTime);
		this.validUpto = getLong(data,"VALID_UPTO",-1L);
	}

	public long getZOID() {return ZOID;}

	/**
	 * -1 means no expiry. The exact instant is still valid: with validUpto 1000, a clock of 1000
	 * passes and 1001 fails; any other negative value counts as expired.
	 */
	public boolean isValidAPIKey ()
	{
		if ( validUpto == -1 ) return true;

		long currentTime = System.currentTimeMillis();
		if ( currentTime > validUpto ) return false;
		return true;
	}

	public void setZOID(long ZOID) {this.ZOID = ZOID;}
	public String getAuthToken() {return authToken;}
	public void setAuthToken(String authToken) {this.authToken =authToken;}
	public long getRegisteredTime() {return registeredTime;}
	public void setRegisteredTime(long registeredTime) {this.registeredTime = registeredTime;}
	public long getLastUpdatedTime() {return lastUpdatedTime;}
	public void setLastUpdatedTime(long lastUpdatedTime) {this.lastUpdatedTime =lastUpdatedTime;}
	public long getValidUpto() {	return validUpto;	}
	public void setValidUpto(long validUpto) {	this.validUpto = validUpto;	}
	public long getZUID() {	return ZUID;}
	public void setZUID(long zUID) {ZUID = zUID;}
 }
