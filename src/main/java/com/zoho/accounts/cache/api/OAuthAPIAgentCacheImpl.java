/*
 * Answers OAuth-token, API-key and ACS-token checks from memcache entries under the OAUTH
 * namespace. validate and validateApiToken follow the same path: load the cached token object,
 * check the user account and IP, fetch per-service scope info through getOAuthAPI(), confirm the
 * token is still listed for its user, then check scopes. An absent or stale entry is reported
 * either as a null result or as an AGENT_CACHE_MISS_404 exception, depending on the method. The
 * zaid given to the superclass is the org that validate confines user tokens to.
 */
package com.zoho.accounts.cache.api;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthAPIAgentCache;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenForService;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.VO;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.DeviceVerificationMode;
import com.zoho.accounts.AccountsConstants.PushDeviceType;
import com.zoho.accounts.cache.AgentAuditUpdater;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthAPIAgentCacheImpl extends AgentCache implements OAuthAPIAgentCache{
	static final Logger LOGGER=Logger.getLogger(OAuthAPIAgentCacheImpl.class.getName());
	 
    public OAuthAPIAgentCacheImpl()
    {
    	// Passes a null zaid, so validate's org check below is skipped for instances built this
    	// way.
    	super(null);
    }
    public OAuthAPIAgentCacheImpl(String zaid)
    {
    	super(zaid);
    }
    
    
	@Override
	public OAuthToken validate(String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops,String ipaddress,String userAgent,String mdmToken) throws IAMException {
		// Unlike validateApiToken and validateAcsToken, a missing entry here is an invalid-token
		// error (Z101), not a null result.
		MemCacheKey key=MemCacheConstants.getOAuthTokenKey(oauthToken);
		VO vo=MemCacheUtil.getVOForAgentCache(MemCacheConstants.OAUTH, key);
		if(vo==null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101,"INVALID_OAUTHTOKEN");
		}
		OAuthToken oauthObj=(OAuthToken)vo;
		
		if(oauthObj.getZIDType() == OAuthToken.ZIDType.USER)
		{
			if(oauthObj.getUser() != null)
			{
				Service service = getServiceAPI().getService(serviceName);
				// Long.parseLong throws NumberFormatException if the cached user ZID is not
				// numeric.
				UserAccount ua = getUserAPI().getAccount(Long.parseLong(oauthObj.getUserZID()), service.getServiceId());
				if(!ua.isEnabled())
				{
					throw new IAMException(IAMException.IAMErrorCode.Z101,"ACCOUNT_NOT_ACTIVE");
				}
						
				// The org match ignores case and runs only when this instance was built with a
				// zaid.
				if(getZaid() != null && !oauthObj.getUser().getZaid().equalsIgnoreCase(getZaid()))
				{
					LOGGER.log(Level.SEVERE, "The user org {0}, zaid from request {1}", new Object[]{oauthObj.getUser().getZaid() ,getZaid()});
					throw new IAMException(IAMException.IAMErrorCode.JR105);
				}
			}
		}
		else
		{
			// Non-user tokens can carry a stored error message, which is rethrown as a Z101 error
			// before any other check.
			if(oauthObj.getOAuthException() != null)
			{
				throw new IAMException(IAMException.IAMErrorCode.Z101,oauthObj.getOAuthException());
			}
		}
		
		// An expiry of -1 means the token never expires. An expiry earlier than now, such as 1000
		// ms after the epoch, is reported as a cache miss rather than as an invalid token.
		if(oauthObj.getExpiryTime() != -1 && oauthObj.getExpiryTime() < System.currentTimeMillis())
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		// A null result means no scope entry exists for this token and service, which is reported
		// as an invalid scope.
		OAuthTokenForService serviceInfo = getOAuthAPI().validateOAuthTokenForService(oauthObj.getClientZID(), oauthToken, serviceName, userScope, orgScope, ops,ipaddress,userAgent);
		
		if(serviceInfo == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101,"INVALID_OAUTHSCOPE");
		}
		
		// Scope and org info must be attached before checkForAllowedScopes runs at the end.
		oauthObj.setOAuthScopeAndOrgInfo(serviceInfo);
		
		//checking for ip
	    	AccountsConstants.OAuthClientCategory clientType = AccountsConstants.OAuthClientCategory.getOAuthClientCategory(oauthObj.getClientType());
		// The IP restriction applies only to client categories that require it, and only when the
		// request IP is not already allowed on the token.
		if(clientType.isIPCheckRequired() && !oauthObj.isAllowedIp(ipaddress))
		{
			// A request MDM token equal to the one stored on the token, ignoring case, skips the
			// access lookup.
			if(mdmToken == null || !mdmToken.equalsIgnoreCase(oauthObj.getMDMToken()))
			{
				// In this class's own validateRequestForAccess, a miss throws AGENT_CACHE_MISS_404
				// instead of returning null.
				String vMode = getOAuthAPI().validateRequestForAccess(oauthToken, oauthObj.getUser().getZuid(), mdmToken, ipaddress);
				
				if(vMode == null) {
					throw new IAMException(IAMException.IAMErrorCode.Z101,"IP_NOT_ALLOWED");
				}
				else {
					// Depending on the mode, either the request's MDM token or its IP is recorded
					// on the returned token object.
					switch(AccountsConstants.DeviceVerificationMode.getMode(vMode)) {
					case IP_ADDRESS: oauthObj.setMDMToken(mdmToken);
							 		 break;
					case AUTHORIZEDDEVICE : oauthObj.setAllowedIps(ipaddress) ;
									 		break;
					default : break;
					}
				}
			}
		}
		
		// A token that is no longer in its user's token set is treated as a cache miss, even when
		// its own entry is present.
		MemCacheKey hashSetKey=MemCacheConstants.getOAuthServiceHashTokenListKey(oauthObj.getUserZID());
		if(!MemCacheUtil.isInSet(MemCacheConstants.OAUTH, hashSetKey, oauthToken))
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		
		OAuthTokenManager.checkForAllowedScopes(oauthObj, userScope, orgScope, ops);
		
		return oauthObj;
	}
	
	@Override
	public OAuthTokenForService validateOAuthTokenForService(String clientZid, String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops,String ipaddress,String userAgent) throws IAMException {
	   // Looks up scopes cached under the token-and-service key. There is no validation logic
	   // here; the cast leaves a null result as null.
	   MemCacheKey serviceScopeKey=MemCacheConstants.getOAuthTokenScopesKey(oauthToken,serviceName);
	   
			
	   return (OAuthTokenForService)MemCacheUtil.getVOForAgentCache(MemCacheConstants.OAUTH, serviceScopeKey);
	}


	@Override
	public OAuthToken validateApiToken(String apiKey, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops,String ipaddress,String userAgent,String invokeMethod) throws IAMException {
		MemCacheKey key=MemCacheConstants.getApiTokenKey(apiKey);
		VO vo=MemCacheUtil.getVOForAgentCache(MemCacheConstants.OAUTH, key);
		if(vo == null)
		{
			// An API key missing from the cache yields null, not an exception.
			return null;
		}
		OAuthToken oauthObj=(OAuthToken)vo;
		
		if(oauthObj.getZIDType() == OAuthToken.ZIDType.USER)
		{
			if(oauthObj.getUser() != null)
			{
				Service service = getServiceAPI().getService(serviceName);
				UserAccount ua = getUserAPI().getAccount(Long.parseLong(oauthObj.getUserZID()), service.getServiceId());
				if(!ua.isEnabled())
				{
					throw new IAMException(IAMException.IAMErrorCode.Z101,"ACCOUNT_NOT_ACTIVE");
				}
				
				// For API keys, IP access is judged by the user's IP rules, not by the client
				// category and MDM path that validate uses.
				boolean isValidIp = IAMUtil.isIPAllowed(oauthObj.getUser(),ipaddress);
				if(!isValidIp)
				{
					throw new IAMException(IAMException.IAMErrorCode.Z101,"IP_NOT_ALLOWED");
				}
			}
		}
		OAuthTokenForService serviceInfo = getOAuthAPI().validateApiTokenForService(oauthObj.getClientZID(), apiKey, serviceName, userScope, orgScope, ops,ipaddress,userAgent);
		
		if(serviceInfo == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101,"INVALID_OAUTHSCOPE");
		}
		
		oauthObj.setOAuthScopeAndOrgInfo(serviceInfo);
		
		// Like validate, this checks set membership, here in the user's API-key list.
		MemCacheKey hashSetKey=MemCacheConstants.getOAuthServiceAPITokenListKey(oauthObj.getUserZID());
		if(!MemCacheUtil.isInSet(MemCacheConstants.OAUTH, hashSetKey, apiKey))
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		
		OAuthTokenManager.checkForAllowedScopes(oauthObj, userScope, orgScope, ops);
		// Only this method queues an audit record of the validation; it happens after all checks
		// pass.
		AgentAuditUpdater.enqOAuthTokenValidate(oauthObj, serviceName, ipaddress, userAgent,false);
		return oauthObj;
	}

	
	
	@Override
	public OAuthTokenForService validateApiTokenForService(String clientZid, String apiToken, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops,String ipaddress,String userAgent) throws IAMException {
	   MemCacheKey serviceScopeKey=MemCacheConstants.getApiTokenScopesKey(apiToken,serviceName);

	   return (OAuthTokenForService)MemCacheUtil.getVOForAgentCache(MemCacheConstants.OAUTH, serviceScopeKey);
	}
	
	@Override
	public String getClientZid(String clientId) throws IAMException {
		MemCacheKey key=MemCacheConstants.getOAuthClientZidKey(clientId);
		return MemCacheUtil.getStringForAgentCache(MemCacheConstants.OAUTH, key);
	}

	@Override
	public OAuthToken validateAcsToken(String acsToken, String serviceName, PushDeviceType pushDeviceType,String ipaddress,String userAgent) throws IAMException {
		MemCacheKey key=MemCacheConstants.getOAuthACSTokenKey(acsToken);
		VO vo=MemCacheUtil.getVOForAgentCache(MemCacheConstants.OAUTH, key);
		if(vo == null)
		{
			return null;
		}
		OAuthToken oauthObj=(OAuthToken)vo;
		// ACS tokens skip expiry and scope checks. A missing or inactive user gives
		// ACCOUNT_NOT_ACTIVE.
		User user = getUserAPI().getUser(Long.parseLong(oauthObj.getUserZID()));
		if(user != null && user.isActive())
		{
			return oauthObj;
		}
		
		throw new IAMException(IAMException.IAMErrorCode.Z101,"ACCOUNT_NOT_ACTIVE");
	}
	@Override
	public String validateTokenForOrgInfo(String oauthToken, String serviceName) throws IAMException {
		// Returns the org id string cached for this token and service.
		MemCacheKey key=MemCacheConstants.getOauthTokenOrgIdForService(oauthToken, serviceName);
		return MemCacheUtil.getStringForAgentCache(MemCacheConstants.OAUTH, key);

	}
	
	@Override
	public String validateRequestForAccess(String oauthToken, String zuid, String mdmToken,String ipAddress) throws IAMException {
		// The IP list is checked first, so a request whose IP is in the list returns "IP_ADDRESS"
		// even when it also carries an MDM token.
		MemCacheKey ipKey=MemCacheConstants.getOAuthTokenIPListKey(oauthToken);
		if(MemCacheUtil.isInSet(MemCacheConstants.OAUTH, ipKey, ipAddress)) {
			return DeviceVerificationMode.IP_ADDRESS.name();
		}
		else if(mdmToken != null) {
			// The authorized-device set is consulted only when an MDM token was supplied.
			MemCacheKey deviceKey=MemCacheConstants.getOAuthTokenAuthorizedDeviceKey(oauthToken);
			if(MemCacheUtil.isInSet(MemCacheConstants.OAUTH, deviceKey, mdmToken)) {
				return DeviceVerificationMode.AUTHORIZEDDEVICE.name();
			}
		}
				
		// Neither match is treated as a cache miss, so this method never returns null.
		throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
	}
	
}
