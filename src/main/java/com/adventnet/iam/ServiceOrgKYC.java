/*
 * Holds KYC data for a service org: the zsoid and orgType, a zuid, a reference org and its type,
 * an employee count and an industry. initialize and getData map these to and from VO keys, with -1
 * or null as defaults. getKYCContact fetches the contact lazily through IAMProxy, using the zsoid,
 * orgType and zuid held here, so it returns nothing until those are set.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceOrgKYC extends VO
{
	private static final Logger LOGGER = Logger.getLogger(ServiceOrgKYC.class.getName());
	
	/**
	 * A value of -1 marks an unset id or count, and getKYCContact checks zsoid and orgType against
	 * it before any remote call.
	 */
	private long zsoid = -1L;
	private int orgType = -1;
	private long zuid = -1L;
	private long referenceZsoid = -1L;
	private int referenceOrgType = -1;
	private int employeeCount = -1;
	private String industry = null;
	
	public ServiceOrgKYC()
	{
	    super();
	}
	  
    public ServiceOrgKYC(Map<String, Object> map) 
    {
        super(map);
        initialize(map);
    }
    
    @Override
    public void initialize(Map<String, Object> map)
    {
        this.setZSOID(getLongValue(map, "ZSOID", -1L));
        this.setOrgType(getInteger(map, "ORG_TYPE", -1));
        this.setZuid(getLongValue(map, "ZUID", -1L));
        this.setReferenceZsoid(getLongValue(map, "REFERENCE_ZSOID", -1L));
        this.setReferenceOrgType(getInteger(map, "REFERENCE_ORG_TYPE", -1));
        this.setEmployeeCount(getInteger(map, "EMPLOYEE_COUNT", -1));
        this.setIndustry((String)map.get("INDUSTRY"));
        super.initialize(map);
    }
    
    public ServiceOrgKYC setZSOID( long zsoid )
    {
    	this.zsoid = zsoid; return this;
    }
    
    public long getZSOID()
    {
    	return this.zsoid;
    }
    
    public ServiceOrgKYC setOrgType( int orgType )
    {
    	this.orgType = orgType; return this;
    }
    
    public int getOrgType()
    {
    	return this.orgType;
    }
    
    public ServiceOrgKYC setZuid( long zuid )
    {
    	this.zuid = zuid; return this;
    }
    
    public long getZuid()
    {
    	return this.zuid;
    }
    
    public ServiceOrgKYC setReferenceZsoid( long referenceZsoid )
    {
    	this.referenceZsoid = referenceZsoid; return this;
    }
    
    public long getReferenceZsoid()
    {
    	return this.referenceZsoid;
    }
    
    public ServiceOrgKYC setReferenceOrgType( int referenceOrgType )
    {
    	this.referenceOrgType = referenceOrgType; return this;
    }
    
    public int getReferenceOrgType()
    {
    	return this.referenceOrgType;
    }
    
    public ServiceOrgKYC setEmployeeCount( int employeeCount )
    {
    	this.employeeCount = employeeCount; return this;
    }
    
    public int getEmployeeCount()
    {
    	return this.employeeCount;
    }
    
    public ServiceOrgKYC setIndustry( String industry )
    {
    	this.industry = industry; return this;
    }
    
    public String getIndustry()
    {
    	return this.industry;
    }
    
    @Override
    public Map<String, Object> getData()
    {
    	// kycContact is not part of this map, so on an object rebuilt from it, getKYCContact
    	// fetches the contact anew.
    	Map<String, Object> map = new HashMap<>();
    	map.put("ZSOID", this.zsoid);
    	map.put("ORG_TYPE", this.orgType);
    	map.put("ZUID", this.zuid);
    	map.put("REFERENCE_ZSOID", this.referenceZsoid);
    	map.put("REFERENCE_ORG_TYPE", this.referenceOrgType);
    	map.put("EMPLOYEE_COUNT", this.employeeCount);
    	map.put("INDUSTRY", this.industry);
    	
    	return map;
    }
    
    /**
     * Caches the result of getKYCContact; the flag records whether a fetch succeeded, because a
     * successful fetch may itself return null.
     */
    private ServiceOrgKYCContact kycContact = null;
	private boolean isKYCContactInitialised = false;
    public ServiceOrgKYCContact getKYCContact()
    {
    	if(!isKYCContactInitialised)
    	{
    		try
        	{
    			// Returns null without setting the flag, so a later call made after zsoid and
    			// orgType are set still fetches.
    			if(this.zsoid == -1 || this.orgType == -1)
        		{
        			return null;    			
        		}
        		// zuid is not checked against -1 and is passed on as is.
        		kycContact = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrgKYCContact(this.orgType, this.zsoid, this.zuid);
        		// Set only after the call returns, so an exception leaves it false and the next
        		// call tries again.
        		isKYCContactInitialised = true;
    		}
    		catch(Exception e)
    		{
    			// The failure is logged at WARNING and swallowed; the method then returns the
    			// cached value, which is null if nothing has loaded yet.
    			LOGGER.log(Level.WARNING, null, e);	
    		}
    	}
    	return kycContact;
    }
}
