/*
 * Holds one member's org preference (org id, org type, user id, default domain and timestamps) and
 * converts it to and from a key-value map. initialize reads each field, using -1 as the default
 * for missing numbers and null for the domain, then passes the same map to the VO superclass.
 * getData builds a new six-key map from the fields alone, so keys that are not among these six are
 * not written back. Most setters return this for chaining; setZSOID does not.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class ServiceOrgMemberPreference extends VO {
	
    /**
     * -1 marks a value that was never set, for the ids, the org type and both timestamps.
     */
    private long zsoid = -1;
    private int orgType = -1;
    private long zuid = -1;
    private String defaultDomain = null;
    private long modifiedTime = -1;
    private long createdTime = -1;

	public ServiceOrgMemberPreference() {
	}

	public ServiceOrgMemberPreference(Map<String, Object> data) {
		super(data);
		initialize(data);
	}

	/**
	 * Only ZUID and DEFAULT_DOMAIN are supplied, so every other field takes its -1 default. This
	 * constructor calls initialize directly and does not use the superclass map constructor.
	 */
	public ServiceOrgMemberPreference(long ZUID, String defaultDomain) {
		Map<String, Object> data = new HashMap<>(2);
		data.put("ZUID", ZUID);
		data.put("DEFAULT_DOMAIN", defaultDomain);
		initialize(data);
	}

    @Override
    public void initialize(Map<String, Object> data) {
        // The fields are set before super.initialize runs, so the superclass sees the map only
        // after this class has read it.
        setZSOID(getLongValue(data, "ZSOID", -1));
		setOrgType(getInteger(data, "ORG_TYPE", -1));
		setZUID(getLongValue(data, "ZUID", -1));
		// A DEFAULT_DOMAIN value that is not a String throws ClassCastException here.
		setDefaultDomain((String) data.get("DEFAULT_DOMAIN"));
		setModifiedTime(getLongValue(data, "MODIFIED_TIME", -1));
		setCreatedTime(getLongValue(data, "CREATED_TIME", -1));
        super.initialize(data);
    }
    
    public long getZSOID() {
    	return zsoid;
    }
    
    public void setZSOID(long zsoid) {
    	this.zsoid = zsoid;
	}
	
	public int getOrgType() {
		return orgType;
	}

	public ServiceOrgMemberPreference setOrgType(int orgType) {
		this.orgType = orgType;
		return this;
	}
	
	public long getZUID() {
		return zuid;
	}

	public ServiceOrgMemberPreference setZUID(long zuid) {
		this.zuid = zuid;
		return this;
	}

	public String getDefaultDomain() {
		return defaultDomain;
	}

	public ServiceOrgMemberPreference setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
		return this;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public ServiceOrgMemberPreference setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
		return this;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public ServiceOrgMemberPreference setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
		return this;
	}

    @Override
    public Map<String, Object> getData() {
        // A fresh map on each call means that changes a caller makes to it do not reach this
        // object.
        Map<String, Object> map = new HashMap<>(6);
        map.put("ZSOID", zsoid);
		map.put("ORG_TYPE", orgType);
		map.put("ZUID", zuid);
		map.put("DEFAULT_DOMAIN", defaultDomain);
		map.put("MODIFIED_TIME", modifiedTime);
		map.put("CREATED_TIME", createdTime);
        return map;
    }
}
