/*
 * Looks up and checks OAuth records kept in a resource store: refresh tokens, clients, access
 * tokens, API keys, per-user OpenID claims and implicit session grants. Each method first checks
 * its inputs with Util.isValid and returns null (or a false status) when they fail, and turns
 * store errors into IAMException Z101. The two validate methods share one path: hash the presented
 * token, load the client that owns it, require exactly one matching token entry, build an
 * OAuthSuperToken and return it only when it belongs to an existing USER. getOAuthOpenIdClaim goes
 * back through Util.oAuthInternalAPI.getOAuthClient in client-zid mode to find the client before
 * reading or creating the claim.
 */
package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthClientURI;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId;
import com.zoho.accounts.actions.oauth2.OAuthDCHandling;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.UniqueIDGenerator;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthKeyUtil;
import com.zoho.iam2.rest.OAuthSuperToken;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OAuthInternalAPIRestProtoImpl extends Cacheable implements OAuthInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(OAuthInternalAPIRestProtoImpl.class.getName());

    /**
     * Looks up a refresh token by hash alone: a raw token is first hashed with getTokenHash(...,
     * true), the app group is derived from that hash, and the literal "_@DOUBLE_SLASH@" is passed
     * in the client-id position. An invalid or empty input returns null without touching the
     * store.
     */
    @Override
    public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getRefreshToken(String refreshTokenHash, boolean isHashed) throws IAMException {
        if (Util.isValid(refreshTokenHash)) {
            try {
                if (!isHashed) {
                    refreshTokenHash = OAuth2Util.getTokenHash(refreshTokenHash, true);
                }
                OAuthResource.OAuthRefreshTokenURI tokenURI = OAuthResource.getOAuthRefreshTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(refreshTokenHash), "_@DOUBLE_SLASH@", refreshTokenHash);
                // The four sub-resources (scopes, org info, internal token, key) are attached
                // before GET so the one fetched refresh token carries them all.
                tokenURI.addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKENSCOPES.table()).addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKENORGINFO.table()).addSubResource(OAuthResource.RESOURCE.OAUTHINTERNALTOKEN.table()).addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKENKEY.table());
                return tokenURI.GET();
            } catch (ResourceException ex) {
                LOGGER.log(Level.SEVERE, "Exception while getting ref token from db", ex);
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
        }

        return null;
    }    

    /**
     * Same lookup as the hash-only variant, but group and client are given by the caller, and all
     * three of group, client and token must be valid or null is returned.
     */
    @Override
    public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getRefreshToken(String groupId, String clientId, String refreshToken, boolean isHashed) throws IAMException {
        if (Util.isValid(refreshToken) && Util.isValid(clientId) && Util.isValid(groupId)) {
            try {
                if (!isHashed) {
                    refreshToken = OAuth2Util.getTokenHash(refreshToken, true);
                }
                OAuthResource.OAuthRefreshTokenURI tokenURI = OAuthResource.getOAuthRefreshTokenURI(groupId, clientId, refreshToken);
                tokenURI.addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKENSCOPES.table()).addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKENORGINFO.table()).addSubResource(OAuthResource.RESOURCE.OAUTHINTERNALTOKEN.table()).addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKENKEY.table());
                return tokenURI.GET();
            } catch (ResourceException ex) {
                LOGGER.log(Level.SEVERE, "Exception while getting ref token from db", ex);
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
        }

        return null;
    }

    /**
     * Hashes the access token with getTokenHash(..., false), unlike the refresh-token lookups that
     * pass true. A token that cannot be hashed fails at once with U108; every later failure
     * returns null, and the reason is only logged.
     */
    @Override
    public OAuthSuperToken validate(String oauthToken, String serviceName, String ipaddress, String userAgent) throws IAMException {
        String cause = null;
        String oauthTokenHash = OAuth2Util.getTokenHash(oauthToken, false);
        ZIDType zidType = ZIDType.NONE;
        if (!Util.isValid(oauthTokenHash)) {
            throw new IAMException(IAMException.IAMErrorCode.U108);
        }
        OAuthClient client = null;
        OAuthAccessToken oauthTokenObj = null;
        try {
            if (Util.isValid(oauthTokenHash)) {
                client = OAuth2Util.getOAuthClientDetails(oauthTokenHash);
                // The token counts as found only when its client lists exactly one access token
                // and that entry is non-null; a missing client, an empty list or two or more
                // entries all set invalid_code.
                if (client == null || client.getOAuthAccessTokenList() == null || client.getOAuthAccessTokenList().isEmpty() || client.getOAuthAccessTokenList().size() > 1 || (oauthTokenObj = client.getOAuthAccessTokenList().get(0)) == null) {
                    cause = OAuthException.OAuthErrorCode.invalid_code.name();
                }
            }
            // An unresolved token has nothing further to check
            if (cause == null) {
                Long zid = IAMUtil.getLong(oauthTokenObj.getUserZid());
                zidType = ZIDType.getzidType(oauthTokenObj.getZidType());
                OAuthSuperToken validatedToken = new OAuthSuperToken(zidType, oauthTokenObj.getUserZid(), client.getClientZid(), client.getClientName(), oauthToken, oauthTokenObj.getExpiryTime(), client.getClientType(), oauthTokenObj.getRefreshToken(), client.getCreatedTime());
                // An expiry of -1 means the token never expires. For an expiry of 1000 checked at
                // time 2000, the stored token is deleted and invalid_code is set. A failed delete
                // is only logged, so the token is still rejected.
                if (validatedToken != null && validatedToken.getExpiryTime() != -1 && validatedToken.getExpiryTime() < System.currentTimeMillis()) {
                    try {
                        OAuthResource.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), client.getOAuthAccessToken(0).getAccessToken()).DELETE();
                    } catch (Exception ex) {
                        LOGGER.log(Level.WARNING, "Exception while deleting auth token ", ex);
                    }
                    cause = OAuthException.OAuthErrorCode.invalid_code.name();
                }
                // Only USER-type tokens are returned, and only when the user record exists; other
                // zid types, or a missing user, fall through to the final null.
                if (cause == null && zidType == ZIDType.USER) {
                    User usr = Util.USERAPI.getUser(zid);
                    if (usr != null) {
                        validatedToken.setUser(usr);
                        return validatedToken;
                    }
                }
            }

        } catch (IAMSecurityException sqe) {
            cause = sqe.getErrorCode();
        } catch (IAMException sqe) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1}, IP_ADDRESS is {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oauthTokenHash), ipaddress});
            LOGGER.log(Level.WARNING, null, sqe);
            cause = Util.encode(sqe.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1}, IP_ADDRESS is {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oauthTokenHash), ipaddress});
            LOGGER.log(Level.WARNING, null, e);
            cause = Util.encode(e.getErrorCode().name());
        }
        LOGGER.log(Level.WARNING, "CAUSE is {0}, iscTicket is {1}, serviceName is {2}, IP_ADDRESS is {3}", new Object[]{cause, OAuthTokenManager.maskOAuthToken(oauthTokenHash), ipaddress});
        return null;
    }

	/**
	 * With isclientzid true, clientId holds a client ZID: the app group is derived from that ZID,
	 * and appgroupId is only checked for validity. The query is filtered on CLIENT_ZID. Otherwise
	 * the client is read directly by group and client id. Both paths expand the URI to include all
	 * sub-resources.
	 */
	@Override
	public OAuthClient getOAuthClient(String appgroupId, String clientId, boolean isclientzid) throws IAMException
	{
		if(Util.isValid(clientId) && Util.isValid(appgroupId))
		{
			try
			{
				if(isclientzid){
					OAuthClientURI clienturi = OAuthResource.getOAuthClientURI(OAuth2Util.getAppGroupIDFromClientZID(clientId));
					clienturi.getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_ZID, clientId));
					clienturi = (OAuthClientURI) OAuthDCHandling.toOAuthWithAllSubResources(clienturi);
					if(clienturi.GET() != null){
						return clienturi.GET();
					}
					return null;
				}else{
					URI clienturi = OAuthResource.getOAuthClientURI(appgroupId, clientId);
					clienturi = OAuthDCHandling.toOAuthWithAllSubResources(clienturi);
					return (OAuthClient) clienturi.GET();
				}
			} 
			catch (ResourceException ex) {
                            LOGGER.log(Level.SEVERE, "Exception while getting client {0} from db", clientId);
                            // A ResourceException that is also an IAMException is rethrown as it
                            // is, keeping its own error code; every other one becomes Z101.
                            if(ex instanceof IAMException) throw (IAMException) ex;
                            throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
		}
		return null;
	}
	
	/**
	 * Follows the same path as validate, but reads API-key entries through OAuthKeyUtil. API keys
	 * get no expiry check and are built with expiry -1 and no refresh token. The result is
	 * non-null only for a USER-type key whose user exists.
	 */
	@Override
    public OAuthSuperToken validateOAuthAPIKey(String apiKey, String serviceName, String ipAddress, String userAgent) throws IAMException
	{
        String cause = null;
        String oauthTokenHash = OAuth2Util.getTokenHash(apiKey, false);
        ZIDType zidType = ZIDType.NONE;
        if (!Util.isValid(oauthTokenHash)) {
            throw new IAMException(IAMException.IAMErrorCode.U108);
        }
        OAuthClient client = null;
        OAuthApiToken oauthTokenObj = null;
        try {
            if (Util.isValid(oauthTokenHash)){
                client = OAuthKeyUtil.getOAuthApiClientDetails(oauthTokenHash);
                if (client == null || client.getOAuthApiTokenList() == null || client.getOAuthApiTokenList().isEmpty() || client.getOAuthApiTokenList().size() > 1 || (oauthTokenObj = client.getOAuthApiTokenList().get(0)) == null) {
                    cause = OAuthException.OAuthErrorCode.invalid_code.name();
                }
            }
            // An unresolved key returns here, so the fields of oauthTokenObj below are read only
            // after a single entry was found.
            if (cause != null) {
                return null;
            }
            Long zid = IAMUtil.getLong(oauthTokenObj.getZid());
            zidType = ZIDType.getzidType(oauthTokenObj.getZidType());
            OAuthSuperToken validatedToken = new OAuthSuperToken(zidType, client.getOAuthApiToken(0).getZid(), client.getClientZid(), client.getClientName(), apiKey, -1, client.getClientType(), null, client.getCreatedTime());
            if (cause == null && zidType == ZIDType.USER) {
                User usr = Util.USERAPI.getUser(zid);
                if (usr != null) {
                    validatedToken.setUser(usr);
                    return validatedToken;
                }
            }

        } catch (IAMSecurityException sqe) {
            cause = sqe.getErrorCode();
        } catch (IAMException sqe) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1}, IP_ADDRESS is {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oauthTokenHash), ipAddress});
            LOGGER.log(Level.WARNING, null, sqe);
            cause = Util.encode(sqe.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1}, IP_ADDRESS is {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oauthTokenHash), ipAddress});
            LOGGER.log(Level.WARNING, null, e);
            cause = Util.encode(e.getErrorCode().name());
        }
        return null;
	}

	/**
	 * Reads the OpenID claim for this user and client, or creates one if none exists. The client
	 * is found by ZID, so its client id can key the OpenID resource. An unknown client is logged
	 * and yields null.
	 */
	@Override
	public String getOAuthOpenIdClaim(String appgroupId, String clientZid, String userZuid) throws IAMException 
	{
		if(Util.isValid(appgroupId) && Util.isValid(clientZid) && Util.isValid(userZuid))
		{
			try
			{
				OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(appgroupId, clientZid, true);
				if(client != null)
				{
					OAuthOpenId openId = OAuthResource.getOAuthOpenIdURI(appgroupId, client.getClientId(), userZuid).GET();
					if(openId != null)
					{
						return openId.getOpenId();
					}
					else
					{
						// The new claim id joins the user ZUID and a fresh unique long: ZUID "123"
						// with next id 456 gives "123.456". It is POSTed before being returned, so
						// later calls read the same value back.
						String openIdClaimID = userZuid + "." + UniqueIDGenerator.getNextLongID();
						openId = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId.newBuilder().setOpenId(openIdClaimID).setZid(userZuid).build();
						OAuthResource.getOAuthOpenIdURI(appgroupId, client.getClientId(), userZuid).POST(openId);
						return openIdClaimID;
					}
				}
				else
				{
					LOGGER.log(Level.INFO, "Invalid client Zid {0}", clientZid);
				}				
			} 
			catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting the openId ", e);
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
		}
		return null;
	}

	/**
	 * Returns a JSON string rather than a boolean. The ticket is resolved to a token-pair auth
	 * token under the user's zaid and zuid. The token of that entry's parent is then used with
	 * clientZid to find a session grant. Store errors raise Z101.
	 */
	@Override
	public String isImplicitGranted(User user, String ticket, String clientZid) throws IAMException 
	{
		JSONObject sessiongrantdetails = new JSONObject();
		if(Util.isValid(user) && Util.isValid(ticket) && Util.isValid(clientZid))
		{
			try
			{
				TokenPairAuthToken tokenPairAuthToken = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZuid(), "_@DOUBLE_SLASH@", ticket).GET();
				if(tokenPairAuthToken != null)
				{
					OAuthSessionGrant sessiongrant = Accounts.getOAuthSessionGrantURI(user.getZaid(), user.getZuid(), tokenPairAuthToken.getParent().getToken(), clientZid).GET();
					if(sessiongrant != null)
					{
						// A grant gives {"status":true}, with "orgInfo" added only when the grant
						// holds a valid org info value.
						sessiongrantdetails.put("status", true);
						if(Util.isValid(sessiongrant.getOrgInfo()))
						{
							sessiongrantdetails.put("orgInfo", sessiongrant.getOrgInfo());
						}
						return sessiongrantdetails.toString();
					}
				}
			} 
			catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting implicit grant details ", e);
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
		}
		// Reached on invalid input, a missing token pair or a missing grant; each of these gives
		// {"status":false}.
		sessiongrantdetails.put("status", false);
		return sessiongrantdetails.toString();
	}

}
