/*
 * Holds one user's account record for one service, copied from an attribute map keyed ZUID,
 * SERVICE_ID, ACCOUNT_STATUS, ROLE_IDS and CREATED_TIME. Objects are filled from a map through
 * initialize, or built for a new account by the (zuid, serviceId) constructor, which creates that
 * map itself. The setters change only the fields afterward.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class UserAccount extends VO
{
	private long ZUID = -1;
	private int serviceId =-1;
	private String roleIds = "";
	private boolean isEnabled =false; 
	private long createdTime = -1;
  
    public UserAccount()
    {}
    
    /**
     * Builds the map with ACCOUNT_STATUS 1 and CREATED_TIME set to now. ROLE_IDS is never put, so
     * initialize reads null for it and getRoleIds returns "".
     */
    public UserAccount(long zuid,int serviceId)
    {
    	long now = System.currentTimeMillis();
    	Map<String, Object> attrMap = new HashMap<String, Object>();
    	attrMap.put("ZUID", zuid);
    	attrMap.put("SERVICE_ID", serviceId);	
    	attrMap.put("ACCOUNT_STATUS", 1);
    	attrMap.put("CREATED_TIME", now);
        this.data = attrMap;
    	this.initialize(attrMap);
    }
  
    
    public UserAccount(Map<String, Object> attrMap)
    {
        super(attrMap);
        this.initialize(attrMap);
    }

    @Override
    public void initialize(Map<String, Object> attrMap)
    {
        super.initialize(attrMap);
        this.ZUID = getLong(attrMap.get("ZUID"));
    	this.serviceId = getInteger(attrMap.get("SERVICE_ID"));
    	// Enabled only when the status narrows to 1; for example, 0 or 2 leaves the account
    	// disabled.
    	this.isEnabled = getInteger(attrMap.get("ACCOUNT_STATUS")).byteValue() == 1;
    	this.roleIds = (String) attrMap.get("ROLE_IDS");
    	this.createdTime = getLong(attrMap.get("CREATED_TIME"));
    }
    
    
    public long getZUID(){
        return this.ZUID;
    }
    
    public void setZUID(long ZUID){
        this.ZUID = ZUID;
    }
    
    public int getServiceId(){
    	return this.serviceId;
    }
    
    public void setServiceId(int serviceId){
    	this.serviceId = serviceId;
    }
    
    public String getRoleIds()
    {
    	// Maps a null roleIds, such as from a map without ROLE_IDS, to "".
    	return roleIds!=null?roleIds:"";
    }
    
    public void setRoleIds(String roleIds){
    	this.roleIds = roleIds;
    }

    public boolean isEnabled()
    {
    	return isEnabled;
    }
        
    public void setEnabled(boolean enabled)
    {
    	this.isEnabled = enabled;
    		
    }

    public long getCreatedTime()
    {
		return createdTime;
	}
}
