/*
 * Carries one domain of a service org: the owning zsoid and orgType, the domain name, whether it
 * is primary, and its created and modified times. initialize fills every field from a VO map,
 * using -1, null or false when a key is missing. getData writes the same six keys back, so the two
 * round-trip.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class ServiceOrgDomain extends VO {
	
	private long zsoid = -1L;
	private int orgType = -1;
	private String domain = null;
	private boolean isPrimary = false;
	private long modifiedTime = -1L;
	private long createdTime = -1L;
	
	public ServiceOrgDomain()
	{
	    super();
	}
	  
    public ServiceOrgDomain(Map<String, Object> map) 
    {
        super(map);
        initialize(map);
    }

    /**
     * Builds through initialize with only DOMAIN and IS_PRIMARY set, so zsoid, orgType and both
     * times take their -1 defaults.
     */
    public ServiceOrgDomain(String domain, boolean isPrimary) {
    	Map<String, Object> map = new HashMap<>(2);
    	map.put("DOMAIN", domain);
    	map.put("IS_PRIMARY", isPrimary);
        initialize(map);
    }
    
    @Override
    public void initialize(Map<String, Object> map) {
    	// getLongValue and getInteger supply the -1 fallback for absent keys, while DOMAIN is cast
    	// directly and stays null when missing.
    	setZSOID(getLongValue(map, "ZSOID", -1L));
    	setOrgType(getInteger(map, "ORG_TYPE", -1));
        setDomain((String)map.get("DOMAIN"));
        setPrimary(getBooleanValue(map, "IS_PRIMARY", false));
        setModifiedTime(getLongValue(map, "MODIFIED_TIME", -1L));
        setCreatedTime(getLongValue(map, "CREATED_TIME", -1L));
        super.initialize(map);
    }

	public long getZSOID() {
		return zsoid;
	}

	/**
	 * Unlike the other setters, setZSOID returns void, so it cannot be chained.
	 */
	public void setZSOID(long zsoid) {
		this.zsoid = zsoid;
	}

	public int getOrgType() {
    	return this.orgType;
    }
    
    public ServiceOrgDomain setOrgType(int orgType) {
    	this.orgType = orgType; return this;
    }

	public String getDomain() {
		return domain;
	}

	public ServiceOrgDomain setDomain(String domain) {
		this.domain = domain; return this;
	}

	public boolean isPrimary() {
		return isPrimary;
	}

	public ServiceOrgDomain setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary; return this;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public ServiceOrgDomain setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime; return this;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public ServiceOrgDomain setCreatedTime(long createdTime) {
		this.createdTime = createdTime; return this;
	}

    @Override
    public Map<String, Object> getData() {
    	Map<String, Object> map = new HashMap<>(5);
    	map.put("ZSOID", zsoid);
    	map.put("ORG_TYPE", orgType);
        map.put("DOMAIN", domain);
        map.put("IS_PRIMARY", isPrimary);
        map.put("MODIFIED_TIME", modifiedTime);
        map.put("CREATED_TIME", createdTime);
        return map;
    }
}
