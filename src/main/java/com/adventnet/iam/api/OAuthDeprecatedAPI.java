package com.adventnet.iam.api;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.OAuthAPI;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager;
import com.zoho.accounts.AccountsConstants;

/**
 * Older OAuth token generation and validation, kept as internal methods, several with the comment
 * "Internal purpose only". Many overloads differ only by trailing String parameters such as
 * clientIp, so adding a String parameter can make call sites ambiguous or bind them to a different
 * overload.
 */
public interface OAuthDeprecatedAPI extends OAuthAPI
{
	/**Internal purpose only. Shouldn't be called by external. **/
	public String generateOrgOAuthRefreshToken(String scope,long addScope,String addScopes,OAuthToken.ZIDType zidType,int zid,String[] scopes,String orgId,String name,String userAgent) throws IAMException;

	/**Internal purpose only. Shouldn't be called by external. **/
	public String generateUserOAuthRefreshTokenbyTicket(String scope,long ticket,String zid,String[] scopes,String token,String orgId,String userAgent) throws IAMException;


	/**Internal purpose only. Shouldn't be called by external. **/
	public String generateUserApiKeybyTicket(String scope,long ticket,String zid,String host,String[] scopes,String orgId,String userAgent, String clientIp) throws IAMException;

	/**Internal purpose only. Shouldn't be called by external. **/
	public String generateOrgApiKey(String scope,long ticket,String zid,OAuthToken.ZIDType zidType,int type,String[] scopes,String orgId,String name,String userAgent, String clientIp) throws IAMException;


	/**Internal purpose only. Shouldn't be called by external. **/
	public String generateUserOAuthRefreshTokenbyTicket(String scope,long ticket,String zid,OAuthToken.ZIDType zidType,int type,long orgId,String[] scopes,String name,String userAgent,String clientIp) throws IAMException;

	/**Internal purpose only. Shouldn't be called by external. **/
	public String generateOrgOAuthRefreshToken(String scope,long addScope,String addScopes,OAuthToken.ZIDType zidType,int zid,String[] scopes,String orgId,String name,String userAgent, String clientIp) throws IAMException;

	/**Internal purpose only. Shouldn't be called by external. **/

	public OAuthToken validate(String scope,String scopeType,String[] scopes,String[] scopeRequired,OAuthTokenManager.OAuthScopeOperation operation,String host,String token) throws IAMException;
	/**Internal purpose only. Shouldn't be called by external. **/
	public OAuthToken validateApiToken(String scopeName,String scopeType,String[] apiScopes,String[] apiScopesRequired,OAuthTokenManager.OAuthScopeOperation operation,String host,String token) throws IAMException;
	/**
	 * This checks a token against a user and an IP address.
	 */
	public boolean validateIpForOAuthToken(String token,long zuId,String ip) throws IAMException;
	public OAuthToken validateAcsToken(String token,String host,String zid,String type) throws IAMException;
	/**
	 * This has the same name as the older generateOrgOAuthRefreshToken overloads but a different
	 * parameter order, starting with a serviceName string. Overload resolution relies on the
	 * parameter types.
	 */
	public String generateOrgOAuthRefreshToken(String serviceName,long zaid,long roleId,OAuthToken.ZIDType zidType,int zuId,String serviceId,String[] scopes,String orgId,String userAgent, String clientIp,String clientId) throws IAMException;
	public String generateOrgOAuthRefreshToken(String clientId,long customerId,OAuthToken.ZIDType zidType,int zid,String[] scopes,String redirectUri,String userAgent,String ip,String customerIdString) throws IAMException;
	/**
	 * The result is a DeviceVerificationMode, not a boolean.
	 */
	public AccountsConstants.DeviceVerificationMode validateRequestForAccess(String token,long customerId,String host,String clientIdString) throws IAMException;
	
}
