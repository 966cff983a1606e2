package com.zoho.accounts;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.resource.ResourceException;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Abstract class that acts as the core of the call back handler and every service need to extend this in service specific way. 
 */

public abstract class CSHandler {
	
	/**
	 * Both caches hold up to 5000 entries, evict 500 at a time and expire 10 minutes after
	 * insertion. They are static, so all handler subclasses share them.
	 */
	final static int MAX_ENTRIES = 5000;
    final static int EVICTION_BATCH_SIZE = 500;
    /**
     * Not final, but it is read only once, when the static caches are built, so changing it later
     * has no effect on them.
     */
    static int TICKET_CACHE_VALIDITY = 600000;
    /**
     * This logger is named after TicketManager, not CSHandler.
     */
    final static Logger LOGGER = Logger.getLogger(TicketManager.class.getName());
    final static LRUCacheMap<String, ServiceOrg > SORGS = new LRUCacheMap<String,  ServiceOrg >(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    final static LRUCacheMap<String, AppAccount > APPACCS = new LRUCacheMap<String,  AppAccount >(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    
    
    /**
     * isUserSpace() will check whether the incoming request is from user space or unauth space.
     * @param request
     * @return
     */
    public abstract boolean isUserSpace(HttpServletRequest request, String zaapId);
    
    /**
     * Returns the ticket that has to be set as current app account for the incoming request. 
     * @param request
     * @param appAccounts array of all the user's app accounts
     * @param defaultAppAccount account specified as default app account by the user
     * @return
     */
    public abstract String getCurrentAppAccount( HttpServletRequest request, AppAccount[] appAccounts, String ai, String defaultAppAccount );
    
    /**
     *  Get the ServiceOrg for the incoming request.
     * @param request
     * @return
     */
    public ServiceOrg getServiceOrg(HttpServletRequest request){return null;};
    
    /**
     * Provide the AppAccount specific to the applicaions
     * @return
     */
    public AppAccount getAppAccount(){return null;};
    
    /**
     * Sanitized the incoming fields and make sure that the user has given only the fields which he can update and returns the user only fields. 
     * @param fields
     * @return
     * @throws ResourceException
     */
    public abstract JSONObject validateFields( String ai, JSONObject fields ) throws ResourceException;
    
    /**
     *  updates the service specific fields to the user database and returns the updated fields.
     * @param fields
     * @return
     * @throws ResourceException
     */
    public abstract JSONObject updateFields( String ai, JSONObject fields ) throws ResourceException;

     /**
     * Return the sub scope used for OAuth 2.0  
     * @param ai
     * @return
     * @throws IAMException
     */
    public  JSONArray getOAuthSubScope( String ai, HttpServletRequest request,HttpServletResponse response) throws IAMException
    {
    	// Subclasses that support OAuth sub-scopes must override this. The default always throws.
    	throw new UnsupportedOperationException("Need to implement");
    }

    /**
     * Returns the parameter used to convert from orgid or org_name to get srchH,serviceOrg and Appaccount for unauth space
     * @param request
     * @return
     */
    public String getUnAuthIdentificationParam(HttpServletRequest request){return null;}

    /**
     * Decide to fetch ticket for user or not for org
     * @param request
     * @return
     */
    public boolean getIsUserNeededForOrgOAuth(HttpServletRequest request){return false;};

    // Cached lookup of the ServiceOrg, keyed by the identification param
    public final ServiceOrg getInternalServiceOrg( HttpServletRequest request, String identyParam ){
    	// A null result from getServiceOrg is never cached, so that lookup is repeated on every
    	// call. A cached entry is served to any request with the same identyParam for 10 minutes.
    	if(SORGS.get(identyParam) != null ) {
    		return  SORGS.get(identyParam);
    	}
    	ServiceOrg sorg = getServiceOrg(request);
    	// Only non-null results are stored.
    	if( sorg != null ) {
    		SORGS.put(identyParam, sorg );
    	}
    	return sorg;
    }
    
    // Cached lookup of the AppAccount, keyed by the identification param
    public final AppAccount getInternalAppAccount( HttpServletRequest request, String identyParam ){
    	// getAppAccount takes no request, so the cached value depends only on identyParam and on
    	// what the subclass returns first.
    	if(APPACCS.get(identyParam) != null ) {
    		return  APPACCS.get(identyParam);
    	}
    	AppAccount aps = getAppAccount();
    	if( aps != null ) {
    		APPACCS.put(identyParam, aps );
    	}
    	return aps;
    }
    
    /**
     * Callback from the filter after adding the AppAccount object to the current request. 
     * @param appAccount
     * @param request
     * @param response
     */
    public void handleAppAccount( AppAccount appAccount, HttpServletRequest request, HttpServletResponse response )  throws IAMException  {}
}
