/*
 * Holds one app-account record as typed fields and moves it to and from a string-keyed map with
 * upper-case keys. The map constructor hands its map to VO, while the two field constructors build
 * a map and call initialize, which reads each key with a default and then passes the map on to VO.
 * getData writes the fields back under the same keys, and toServiceOrg and toAppAccount build
 * those types from that map. Public setters return this so calls can be chained.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;

import java.util.HashMap;
import java.util.Map;

public class AppService extends VO
{	
	/**
	 * Both IDs are held as strings; getZID and getZOID convert them to long on demand through
	 * IAMUtil.getLong.
	 */
	private String zid = null; 
	private String zaid = null;
	private String orgName = null;
	private String screenName = null;
	private String appName = null;
	private String description = null;
	/**
	 * Numeric fields default to -1 until set, and initialize falls back to -1 when their keys are
	 * missing, except accountStatus, isExposed and environment, which default to 1.
	 */
	private int orgType = -1;
	private int accountStatus = 1; 
	private long createdBy = -1;
	private boolean migratedToOrg = false;
	private long parentZaaid = -1;
	private int parentOrgType = -1;
	private long directoryZaaid = -1;
	private int isExposed = 1;
	private int environment = 1;
	private long createdTime = -1;
	private long modifiedTime = -1;
	private boolean isApp = true;

	/**
	 * Neither read by initialize nor written by getData, so only setIsPartnersOrg changes it.
	 */
	private boolean isPartnersOrg = false;
    
    public AppService()
    {
    	super();
    }
    
    public AppService(Map<String, Object> data)
    {
    	super(data);
    }
    
    /**
     * IS_APP is computed from orgType through AccountsConstants.OrgType.isAppAccountType; keys
     * left out, such as CREATED_BY, take initialize's defaults.
     */
    public AppService(String zid, String orgName, int orgType, int accountStatus)
    {
    	Map<String, Object> data = new HashMap<String, Object>(4);
    	data.put("ZID", zid);
    	data.put("ORG_NAME", orgName);
    	data.put("ORG_TYPE", orgType);
    	data.put("IS_APP", AccountsConstants.OrgType.isAppAccountType(orgType));
    	data.put("ACCOUNT_STATUS", accountStatus);
    	initialize(data);
    }
    
    /**
     * The zoid argument is stored under ZAID and the zaaid argument under ZID, so getZaid later
     * returns zoid and getZid returns zaaid.
     */
    public AppService(String zoid, String zaaid, String orgName, String screenName, String description, int orgType, long createdBy)
    {
    	Map<String, Object> data = new HashMap<String, Object>(5);
    	data.put("ZAID", zoid);
    	data.put("ZID", zaaid);
    	data.put("ORG_NAME", orgName);
    	data.put("SCREEN_NAME", screenName);
    	data.put("DESCRIPTION", description);
    	data.put("ORG_TYPE", orgType);
    	data.put("IS_APP", AccountsConstants.OrgType.isAppAccountType(orgType));
    	data.put("CREATED_BY", createdBy);
    	initialize(data);
    }
    
    @Override
	public void initialize(Map<String, Object> data)
	{
		// A non-String ZID value makes this cast throw ClassCastException; the same holds for the
		// other String casts below.
		setZid((String)data.get("ZID")); //NO I18N
		// ZAID wins over ZOID when both are present; with neither, zaid keeps its current value.
		if(data.containsKey("ZAID")) //NO I18N
		{
			setZaid(getString(data.get("ZAID"))); //NO I18N
		}
		else if(data.containsKey("ZOID")) //NO I18N
		{
			setZaid(getString(data.get("ZOID"))); //NO I18N
		}
		// IS_APP must be read first because the MIGRATED_TO_ORG default below uses the isApp just
		// set; a map with IS_APP false and no MIGRATED_TO_ORG yields migratedToOrg false.
		setIsAppAccount(getBooleanValue(data, "IS_APP", true)); //NO I18N
		setOrgName((String)data.get("ORG_NAME"));//NO I18N
		setScreenName((String)data.get("SCREEN_NAME"));//NO I18N
		
		setAppName((String)data.get("APP_NAME")); //NO I18N
		setDescription((String)data.get("DESCRIPTION")); //NO I18N
		setOrgType(getInteger(data, "ORG_TYPE", -1));//NO I18N
		setAccountStatus(getInteger(data, "ACCOUNT_STATUS", 1));//NO I18N
		setCreatedBy(getLongValue(data, "CREATED_BY", -1)); //NO I18N
		setMigratedToOrg(getBooleanValue(data, "MIGRATED_TO_ORG", isApp)); //NO I18N
		setParentZaaid(getLongValue(data, "PARENT_ZAAID", -1)); //NO I18N
		setParentOrgType(getInteger(data, "PARENT_ORG_TYPE", -1)); //NO I18N
		setDirectoryZaaid(getLongValue(data, "DIRECTORY_ZAAID",-1)); //NO I18N
		// These two defaults are the fields' current values, 1 on a new object, so re-initializing
		// from a map lacking the keys keeps the earlier values.
		setExposed(getInteger(data, "IS_EXPOSED", isExposed)); //NO I18N
		setEnvironment(getInteger(data, "ENVIRONMENT", environment)); //NO I18N
		setCreatedTime(getLongValue(data, "CREATED_TIME", -1)); //NO I18N
		setModifiedTime(getLongValue(data, "MODIFIED_TIME", -1)); //NO I18N
		// Runs after every field here is set, passing VO the same map.
		super.initialize(data);
	}
    
    private void setIsAppAccount(boolean isApp)
	{
		this.isApp = isApp;
	}
    
    public String getZid()
	{
		return zid;
	}
    
    public long getZID()
	{
		return IAMUtil.getLong(getZid());
	}
    
    public AppService setZid(String zid)
	{
		this.zid = zid;
		return this;
	}
    
    public AppService setZID(long ZID)
	{
		return setZid(getString(ZID));
	}
    
    public String getZaid() //NO OUTPUT
	{
		return zaid;
	}
    
    public long getZOID()
	{
		return IAMUtil.getLong(getZaid());
	}
    
    public AppService setZaid(String zoid) //NO OUTPUT
	{
		this.zaid = getString(zoid);
		return this;
	}
    
    public AppService setZOID(long ZOID) //NO OUTPUT
    {
	    return setZaid(getString(ZOID));
    }

	public String getOrgName()
	{
		return orgName;
	}

	public AppService setOrgName(String orgName)
	{
		this.orgName = orgName;
		return this;
	}

	public String getScreenName()
	{
		return screenName;
	}

	public AppService setScreenName(String screenName)
	{
		this.screenName = screenName;
		return this;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public AppService setAppName(String appName)
	{
		this.appName = appName;
		return this;
	}
	
	public String getDescription()
	{
		return description;
	}

	public AppService setDescription(String description)
	{
		this.description = description;
		return this;
	}
	
	public int getOrgType()
	{
		return orgType;
	}

	public AppService setOrgType(int orgType)
	{
		this.orgType = orgType;
		return this;
	}
	
	public int getAccountStatus()
	{
		return accountStatus;
	}

	public AppService setAccountStatus(int accountStatus)
	{
		this.accountStatus = accountStatus;
		return this;
	}
	
	/**
	 * Status 1 is enabled and 2 closed; any other value, such as 0, makes both isEnabled and
	 * isClosed false.
	 */
	public boolean isEnabled()
	{
		return getAccountStatus() == 1;
	}
	
	public boolean isClosed()
	{
		return getAccountStatus() == 2;
	}

	public long getCreatedBy()
	{
		return createdBy;
	}

	public AppService setCreatedBy(long createdBy)
	{
		this.createdBy = createdBy;
		return this;
	}

	public boolean isMigratedToOrg()
	{
		return migratedToOrg;
	}

	public AppService setMigratedToOrg(boolean migratedToOrg)
	{
		this.migratedToOrg = migratedToOrg;
		return this;
	}

	public long getParentZaaid()
	{
		return parentZaaid;
	}

	public AppService setParentZaaid(long parentZaaid)
	{
		this.parentZaaid = parentZaaid;
		return this;
	}

	public int getParentOrgType()
	{
		return parentOrgType;
	}

	public AppService setParentOrgType(int parentOrgType)
	{
		this.parentOrgType = parentOrgType;
		return this;
	}

	public long getDirectoryZaaid()
	{
		return directoryZaaid;
	}

	public AppService setDirectoryZaaid(long directoryZaaid)
	{
		this.directoryZaaid = directoryZaaid;
		return this;
	}

	/**
	 * Returns the stored int flag, 1 by default, not a boolean.
	 */
	public int isExposed()
	{
		return isExposed;
	}

	public AppService setExposed(int isExposed)
	{
		this.isExposed = isExposed;
		return this;
	}
	
	public int getEnvironment()
	{
		return environment;
	}

	public AppService setEnvironment(int environment)
	{
		this.environment = environment;
		return this;
	}

	public long getCreatedTime()
	{
		return createdTime;
	}

	public AppService setCreatedTime(long createdTime)
	{
		this.createdTime = createdTime;
		return this;
	}

	public long getModifiedTime()
	{
		return modifiedTime;
	}

	public AppService setModifiedTime(long modifiedTime)
	{
		this.modifiedTime = modifiedTime;
		return this;
	}

    /**
     * Emits every field except isApp and isPartnersOrg; with no IS_APP key, a map from here passed
     * back to initialize sets isApp to true.
     */
    @Override
    public Map<String, Object> getData()
    {
        Map<String,Object> data = new HashMap<String,Object>(6);
		data.put("ZID", zid); //NO I18N
		data.put("ZAID", zaid); //NO I18N
		data.put("ORG_NAME", orgName); //NO I18N
		data.put("SCREEN_NAME", screenName); //NO I18N
		data.put("APP_NAME", appName); //NO I18N
		data.put("DESCRIPTION", description); //NO I18N
		data.put("ORG_TYPE", orgType); //NO I18N
		data.put("ACCOUNT_STATUS", accountStatus); //NO I18N
		data.put("CREATED_BY", createdBy); //NO I18N
		data.put("MIGRATED_TO_ORG", migratedToOrg); //NO I18N
		data.put("PARENT_ZAAID", parentZaaid); //NO I18N
		data.put("DIRECTORY_ZAAID", directoryZaaid); //NO I18N
		data.put("PARENT_ORG_TYPE", parentOrgType); //NO I18N
		data.put("CREATED_TIME", createdTime); //NO I18N
		data.put("MODIFIED_TIME", modifiedTime); //NO I18N
		data.put("IS_EXPOSED", isExposed); //NO I18N		
		data.put("ENVIRONMENT", environment); //NO I18N		
        return data;
    }

	/**
	 * Each call builds a fresh map through getData, so the new object gets the same keys and no
	 * IS_APP.
	 */
	public ServiceOrg toServiceOrg() //NO OUTPUT
	{
		return new ServiceOrg(getData());
	}

	public AppAccount toAppAccount()
	{
		return new AppAccount(getData());
	}

	public boolean getIsPartnersOrg() {
		return isPartnersOrg;
	}

	public AppService setIsPartnersOrg(boolean isPartnersOrg) 
	{
		this.isPartnersOrg = isPartnersOrg;
		return this;
	}
}
