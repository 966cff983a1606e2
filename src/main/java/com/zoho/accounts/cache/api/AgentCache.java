/*
 * Hands out IAM API objects from the IAMProxy singleton, scoped to the stored zaid when
 * IAMUtil.isValid accepts it and otherwise falling back to the unscoped variant. The zaid is fixed
 * by the constructor, so each getter picks the same variant on every call, and subclasses inherit
 * this choice by passing their zaid up.
 */
package com.zoho.accounts.cache.api;

import com.adventnet.iam.AppAccountAPI;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthAPI;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.ServiceAPI;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.UserAPI;

public class AgentCache{

	/**
	 * Set only by the constructor; null or any value IAMUtil.isValid rejects selects the unscoped
	 * APIs in the getters below.
	 */
	private String zaid = null;
	
	public AgentCache(String zAid) {
		zaid = zAid;
	}
	
	public String getZaid() {
		return zaid;
	}
	
   
	/**
	 * Unlike the other getters, this one ignores zaid and always returns the unscoped service API.
	 */
	public ServiceAPI getServiceAPI()
	{
		return IAMProxy.getInstance().getServiceAPI();
	}

    public ServiceOrgAPI getServiceOrgAPI()
    {
    	if(IAMUtil.isValid(zaid)) {
    		return IAMProxy.getInstance().getServiceOrgAPI(zaid);
    	}
    	return IAMProxy.getInstance().getServiceOrgAPI();
    }

    public AppAccountAPI getAppAccountAPI()
    {
    	if(IAMUtil.isValid(zaid)) {
    		return IAMProxy.getInstance().getAppAccountAPI(zaid);
    	}
    	return IAMProxy.getInstance().getAppAccountAPI();
    }

    public UserAPI getUserAPI()
    {
    	if(IAMUtil.isValid(zaid)) {
    		return IAMProxy.getInstance().getUserAPI(zaid);
    	}
        return IAMProxy.getInstance().getUserAPI();
    }

    public OAuthAPI getOAuthAPI()
    {
    	if(IAMUtil.isValid(zaid)) {
        	return IAMProxy.getInstance().getOAuthAPI(zaid);
    	}
    	return IAMProxy.getInstance().getOAuthAPI();
    }

    public AppAccountVOAPI getAppAccountVOAPI()
    {
    	if(IAMUtil.isValid(zaid)) {
    		return IAMProxy.getInstance().getAppAccountVOAPI(zaid);
    	}
        return IAMProxy.getInstance().getAppAccountVOAPI();
    }
    
    public OrgAPI getOrgAPI()
    {
    	if(IAMUtil.isValid(zaid)) {
    		return IAMProxy.getInstance().getOrgAPI(zaid);
    	}
        return IAMProxy.getInstance().getOrgAPI();
    }
    
   
	
}
