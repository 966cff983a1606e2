/*
 * Holds the email id and user name of a KYC contact, read from the EMAIL_ID and USERNAME keys in
 * initialize and written back under the same keys by getData. Both stay null when their keys are
 * absent, and ServiceOrgKYC.getKYCContact obtains instances through the service org API.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class ServiceOrgKYCContact extends VO
{
	private String emailId = null;
	private String userName = null;
	
	public ServiceOrgKYCContact()
	{
	    super();
	}
	  
    public ServiceOrgKYCContact(Map<String, Object> map) 
    {
        super(map);
        initialize(map);
    }
    
    @Override
    public void initialize(Map<String, Object> map)
    {
        this.setEmailId((String)map.get("EMAIL_ID"));
        this.setUserName((String)map.get("USERNAME"));
        super.initialize(map);
    }
    
    public ServiceOrgKYCContact setEmailId( String emailId )
    {
    	this.emailId = emailId; return this;
    }
    
    public String getEmailId()
    {
    	return this.emailId;
    }
    
    public ServiceOrgKYCContact setUserName( String userName )
    {
    	this.userName = userName; return this;
    }
    
    public String getUserName()
    {
    	return this.userName;
    }
    
    @Override
    public Map<String, Object> getData()
    {
    	Map<String, Object> map = new HashMap<>();
    	map.put("EMAIL_ID", this.emailId);
    	map.put("USERNAME", this.userName);
    	
    	return map;
    }
    
}
