/*
 * Validates OAuth tokens, API keys, ACS tokens and access requests by asking a separate
 * OAuthAPIRestProtoImpl instance and recording each result in the OAUTH memcache namespace. The
 * seven-argument validate and validateApiToken read the cache first through
 * validateOAuthTokenCache or validateAPITokenCache. Only an AGENT_CACHE_MISS_404 from that read
 * sends them to the remote call, whose result then fills the same keys the cache read checks.
 * Those keys are a per-service token object, a set of service entries, a set of token/service/IP
 * entries, a per-user set of tokens and a hash-to-token mapping. A cache hit needs all of them to
 * agree, so a write path that skips one of them leads to misses rather than hits.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenForService;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.OAuthDeprecatedAPI;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.accounts.AccountsConstants.DeviceVerificationMode;
import com.zoho.accounts.cache.AgentAuditUpdater;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam2.rest.OAuthAPIRestProtoImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import static com.zoho.accounts.cache.MemCacheConstants.OAUTH;

/**
 * It is memcache implementation of {@linkplain com.adventnet.iam.api.OAuthDeprecatedAPI}
 *
 */
public class OAuthAPICacheImpl extends OAuthAPIRestProtoImpl implements OAuthDeprecatedAPI {

    /**
     * Remote implementation that every validation here delegates to. The calls go to this separate
     * instance, not to super, so the inherited methods this class overrides are never re-entered
     * through it.
     */
    private OAuthAPIRestProtoImpl oauthAPIRestImpl = new OAuthAPIRestProtoImpl();

    /**
     * Used only by the String variant of validateRequestForAccess, to log a mode that is neither
     * IP_ADDRESS nor AUTHORIZEDDEVICE.
     */
    private static final Logger LOGGER = Logger.getLogger(OAuthAPICacheImpl.class.getName());

    public OAuthAPICacheImpl() {
        super();
    }

    /**
     * Cache-first validation. Any IAMException from the cache read other than AGENT_CACHE_MISS_404
     * (for example Z101 "ACCOUNT_NOT_ACTIVE") is rethrown as is. If the cache read returns null,
     * null is returned as it is, with no remote call.
     */
    @Override
    public OAuthToken validate(String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthTokenManager.OAuthScopeOperation ops, String ipaddress, String userAgent) throws IAMException {
        try {
            return validateOAuthTokenCache(oauthToken, serviceName, userScope, orgScope, ops, ipaddress, userAgent);
        } catch (IAMException e) {
            if (e.getErrorCodeObj() != IAMException.IAMErrorCode.AGENT_CACHE_MISS_404) {
                throw e;
            }
            // Passes null as invokeMethod. If this remote call throws, nothing below it runs, so
            // nothing is cached for a failed validation.
            OAuthToken oauthTokenObj = oauthAPIRestImpl.validate(oauthToken, serviceName, userScope, orgScope, ops, ipaddress, userAgent,null);

            MemCacheKey key = MemCacheInternalUtil.getOAuthServiceTokenKey(oauthToken, serviceName);
            // Stored under the token+service key, which validateOAuthTokenCache reads back with
            // getVOForAgentCache.
            MemCacheInternalUtil.put(OAUTH, key, oauthTokenObj);

            // The service is added in its ticket-entry form, because validateOAuthTokenCache tests
            // membership of getTicketEntry(serviceName) in this set.
            String serentry = MemCacheConstants.getTicketEntry(serviceName);
            MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListKey(oauthToken);
            MemCacheInternalUtil.putStringsIntoSet(OAUTH, serlistKey, serentry);

            // The entry ties token, service and IP address together, so a hit on a later call
            // needs the same token, service and IP; a new IP address gives a miss and a fresh
            // remote validation.
            String entry = MemCacheConstants.getTicketEntry(oauthToken, serviceName, ipaddress);
            MemCacheKey listKey = MemCacheInternalUtil.getOAuthServiceTokenListKey(oauthToken);
            MemCacheInternalUtil.putStringsIntoSet(OAUTH, listKey, entry);
            
            // Records the token in the user's set keyed by ZID. The cache read treats a token
            // missing from this set as a miss, so removing it from the set makes the cached
            // entries unusable without deleting them.
            MemCacheKey hashSetKey = MemCacheConstants.getOAuthServiceHashTokenListKey(oauthTokenObj.getUserZID());
            MemCacheInternalUtil.putStringsIntoSet(OAUTH, hashSetKey, oauthToken);
            // Maps the unsalted-mode hash (second argument false) of the token back to the raw
            // token, so code holding only the hash can find the token.
            String oAuthTokenHash = OAuth2Util.getTokenHash(oauthToken, false);
            MemCacheKey oauthHashkey = MemCacheConstants.getOAuthTokenHashedToOAuthTokenKey(oAuthTokenHash);
            MemCacheInternalUtil.putString(OAUTH, oauthHashkey, oauthToken);
            return oauthTokenObj;

        }
    }

    /**
     * Remote-first validation with no cache read. On success it caches the token object, its
     * scope/org info per service, the service name and the user's token set.
     */
    @Override
    public OAuthToken validate(String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthTokenManager.OAuthScopeOperation ops, String ipaddress, String userAgent, String invokeMethod) throws IAMException {
        MemCacheKey oauthtokenKey = MemCacheConstants.getOAuthTokenKey(oauthToken);
        OAuthToken oauthTokenObj;
        try {
            oauthTokenObj = oauthAPIRestImpl.validate(oauthToken, serviceName, userScope, orgScope, ops, ipaddress, userAgent, invokeMethod);
        } catch (IAMException e) {
            // Caches a marker OAuthToken built from the error description under the token key, so
            // the rejected token is recorded as well. Other descriptions cache nothing, and every
            // error is rethrown.
            if (e.getErrorDescription().equals("INVALID_OAUTHTOKEN")) {
                OAuthToken obj = new OAuthToken(e.getErrorDescription());
                MemCacheInternalUtil.put(OAUTH, oauthtokenKey, obj);
            }
            throw e;
        }
        // Overwrites any earlier marker for this token with the valid object.
        MemCacheInternalUtil.put(OAUTH, oauthtokenKey, oauthTokenObj);
        OAuthTokenForService scopObj = oauthTokenObj.getOAuthScopeAndOrgInfo();
        MemCacheKey scopeKey = MemCacheConstants.getOAuthTokenScopesKey(oauthToken, serviceName);
        MemCacheInternalUtil.put(OAUTH, scopeKey, scopObj);
        MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListKey(oauthToken);
        // Adds the raw serviceName here, whereas the seven-argument validate adds
        // getTicketEntry(serviceName) to the same set; the cache read looks only for the
        // ticket-entry form.
        MemCacheInternalUtil.putStringsIntoSet(OAUTH, serlistKey, serviceName);
        MemCacheKey hashSetKey = MemCacheConstants.getOAuthServiceHashTokenListKey(oauthTokenObj.getUserZID());
        MemCacheInternalUtil.putStringsIntoSet(OAUTH, hashSetKey, oauthToken);
        String oAuthTokenHash = OAuth2Util.getTokenHash(oauthToken, false);
        MemCacheKey oauthHashkey = MemCacheConstants.getOAuthTokenHashedToOAuthTokenKey(oAuthTokenHash);
        MemCacheInternalUtil.putString(OAUTH, oauthHashkey, oauthToken);
        return oauthTokenObj;
    }


    /**
     * Remote validation for a client ZID. The returned OAuthTokenForService is stored under the
     * same token+service scope key that the eight-argument validate fills, replacing whatever was
     * there.
     */
    @Override
    public OAuthTokenForService validateOAuthTokenForService(String clientZid, String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthTokenManager.OAuthScopeOperation ops, String ipAddress, String userAgent) throws IAMException {

        OAuthTokenForService serviceToken = oauthAPIRestImpl.validateOAuthTokenForService(clientZid, oauthToken, serviceName, userScope, orgScope, ops, ipAddress, userAgent);

        MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListKey(oauthToken);
        MemCacheInternalUtil.putStringsIntoSet(OAUTH, serlistKey, serviceName);
        MemCacheKey scopeKey = MemCacheConstants.getOAuthTokenScopesKey(oauthToken, serviceName);
        MemCacheInternalUtil.put(OAUTH, scopeKey, serviceToken);
        return serviceToken;
    }

    /**
     * Fetches the user by ZUID and checks the address with IAMUtil.isIPAllowed. Only an allowed
     * address is added to the token's IP set; a refused address leaves the cache unchanged and
     * returns false.
     */
    @Override
    public boolean validateIpForOAuthToken(String oauthToken, long zuid, String ipAddress) throws IAMException {
		 User user = Util.USERAPI.getUser(zuid);
		        boolean isIpAllowed = IAMUtil.isIPAllowed(user, ipAddress);
		        if(isIpAllowed) {
		            MemCacheKey listKey = MemCacheConstants.getOAuthTokenIPListKey(oauthToken);
		            MemCacheInternalUtil.putStringsIntoSet(OAUTH, listKey, ipAddress);
		        }
		        return isIpAllowed;
    }

    /**
     * The mode decides what is recorded. IP_ADDRESS adds the IP to the token's IP set,
     * AUTHORIZEDDEVICE adds the MDM token to its device set, and any other mode records nothing
     * but is still returned.
     */
    @Override
    public DeviceVerificationMode validateRequestForAccess(String oauthToken, long zuid, String mdmToken, String ipAddress) throws IAMException {
        DeviceVerificationMode vMode = IAMUtil.getUserVerificationMode(Util.USERAPI.getUser(zuid), ipAddress, mdmToken);
		        if(vMode == DeviceVerificationMode.IP_ADDRESS) {
		            MemCacheKey ipKey = MemCacheConstants.getOAuthTokenIPListKey(oauthToken);
		            MemCacheInternalUtil.putStringsIntoSet(OAUTH, ipKey, ipAddress);
		        }else if(vMode == DeviceVerificationMode.AUTHORIZEDDEVICE) {
		            MemCacheKey deviceKey = MemCacheConstants.getOAuthTokenAuthorizedDeviceKey(oauthToken);
		            MemCacheInternalUtil.putStringsIntoSet(OAUTH, deviceKey, mdmToken);
		        }
		        return vMode;
    }

    /**
     * Same recording as the long-ZUID variant, but the user is looked up from a String ZUID. The
     * result is the mode's enum name, or null for any mode other than the two recorded ones.
     */
    @Override
    public String validateRequestForAccess(String oauthToken, String zuid, String mdmToken, String ipAddress) throws IAMException {
        
        DeviceVerificationMode vMode = IAMUtil.getUserVerificationMode(Util.USERAPI.getUserFromZUID(zuid), ipAddress, mdmToken);
		        if(vMode == DeviceVerificationMode.IP_ADDRESS) {
		            MemCacheKey ipKey = MemCacheConstants.getOAuthTokenIPListKey(oauthToken);
		            MemCacheInternalUtil.putStringsIntoSet(OAUTH, ipKey, ipAddress);
		        }else if(vMode == DeviceVerificationMode.AUTHORIZEDDEVICE) {
		            MemCacheKey deviceKey = MemCacheConstants.getOAuthTokenAuthorizedDeviceKey(oauthToken);
		            MemCacheInternalUtil.putStringsIntoSet(OAUTH, deviceKey, mdmToken);
		        }else {
                    // Logs the ZUID, IP and MDM token at INFO before returning null.
                    LOGGER.log(Level.INFO, "Ip restriction enabled for the zuid {0}, ip Address {1}, mdmToken {2}", new Object[]{zuid,ipAddress,mdmToken});
                    return null;
		        }

		        return vMode.name();
    }

    /**
     * API-key counterpart of the seven-argument validate. It uses the API-key variants of the
     * per-service, service-list, token-list and per-user keys, so API-key and OAuth-token entries
     * do not share those keys.
     */
    @Override
    public OAuthToken validateApiToken(String apiKey, String serviceName, String[] userScope, String[] orgScope, OAuthTokenManager.OAuthScopeOperation ops, String ipaddress, String userAgent) throws IAMException {
        try {
            return validateAPITokenCache(apiKey, serviceName, userScope, orgScope, ops, ipaddress, userAgent);
        } catch (IAMException e) {
            if (e.getErrorCodeObj() != IAMException.IAMErrorCode.AGENT_CACHE_MISS_404) {
                throw e;
            }
            OAuthToken oauthTokenObj = oauthAPIRestImpl.validateApiToken(apiKey, serviceName, userScope, orgScope, ops, ipaddress, userAgent,null);

            // Read back by validateAPITokenCache through the same getOAuthServiceApiTokenKey.
            MemCacheKey key = MemCacheInternalUtil.getOAuthServiceApiTokenKey(apiKey, serviceName);
            MemCacheInternalUtil.put(OAUTH, key, oauthTokenObj);

            String serentry = MemCacheConstants.getTicketEntry(serviceName);
            MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListApiKey(apiKey);
            MemCacheInternalUtil.putStringsIntoSet(OAUTH, serlistKey, serentry);

            // Key/service/IP entry; a later cache hit needs the same IP address as this call.
            String entry = MemCacheConstants.getTicketEntry(apiKey, serviceName, ipaddress);
            MemCacheKey listKey = MemCacheInternalUtil.getOAuthServiceTokenListApiKey(apiKey);
            MemCacheInternalUtil.putStringsIntoSet(OAUTH, listKey, entry);
            
            MemCacheKey hashSetKey = MemCacheConstants.getOAuthServiceAPITokenListKey(oauthTokenObj.getUserZID());
            MemCacheInternalUtil.putStringsIntoSet(OAUTH, hashSetKey, apiKey);
            // The hash mapping uses the same key builder as OAuth tokens, so API keys and OAuth
            // tokens share one hash-to-token key space.
            String apiKeyHash = OAuth2Util.getTokenHash(apiKey, false);
            MemCacheKey oauthHashkey = MemCacheConstants.getOAuthTokenHashedToOAuthTokenKey(apiKeyHash);
            MemCacheInternalUtil.putString(OAUTH, oauthHashkey, apiKey);

            return oauthTokenObj;

        }
    }

    /**
     * Remote-first API-key validation. It passes null to the remote call instead of its
     * invokeMethod argument, and on "INVALID_OAUTHTOKEN" caches a marker under the API-token key
     * before rethrowing.
     */
    @Override
    public OAuthToken validateApiToken(String apiKey, String serviceName, String[] userScope, String[] orgScope, OAuthTokenManager.OAuthScopeOperation ops, String ipaddress, String userAgent, String invokeMethod) throws IAMException {
        MemCacheKey oauthtokenKey = MemCacheConstants.getApiTokenKey(apiKey);
        OAuthToken oauthTokenObj;
        try {
            oauthTokenObj = oauthAPIRestImpl.validateApiToken(apiKey, serviceName, userScope, orgScope, ops, ipaddress, userAgent, null);
        } catch (IAMException e) {
            if (e.getErrorDescription().equals("INVALID_OAUTHTOKEN")) {
                OAuthToken obj = new OAuthToken(e.getErrorDescription());
                MemCacheInternalUtil.put(OAUTH, oauthtokenKey, obj);
            }
            throw e;
        }
        MemCacheInternalUtil.put(OAUTH, oauthtokenKey, oauthTokenObj);
        OAuthTokenForService scopObj = oauthTokenObj.getOAuthScopeAndOrgInfo();
        // API-specific scope key, kept apart from the OAuth-token scope entries.
        MemCacheKey scopeKey = MemCacheConstants.getApiTokenScopesKey(apiKey, serviceName);
        MemCacheInternalUtil.put(OAUTH, scopeKey, scopObj);
        MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListApiKey(apiKey);
        MemCacheInternalUtil.putStringsIntoSet(OAUTH, serlistKey, serviceName);
        MemCacheKey hashSetKey = MemCacheConstants.getOAuthServiceAPITokenListKey(oauthTokenObj.getUserZID());
        MemCacheInternalUtil.putStringsIntoSet(OAUTH, hashSetKey, apiKey);
        String oAuthTokenHash = OAuth2Util.getTokenHash(apiKey, false);
        MemCacheKey oauthHashkey = MemCacheConstants.getOAuthTokenHashedToOAuthTokenKey(oAuthTokenHash);
        MemCacheInternalUtil.putString(OAUTH, oauthHashkey, apiKey);
        return oauthTokenObj;
    }


    /**
     * Remote validation of an API key for a client ZID. The parameter is named oauthToken but is
     * used with the API-key service-list and scope keys.
     */
    @Override
    public OAuthTokenForService validateApiTokenForService(String clientZid, String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthTokenManager.OAuthScopeOperation ops, String ipAddress, String userAgent) throws IAMException {

        OAuthTokenForService serviceToken = oauthAPIRestImpl.validateApiTokenForService(clientZid, oauthToken, serviceName, userScope, orgScope, ops, ipAddress, userAgent);

        MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListApiKey(oauthToken);
        MemCacheInternalUtil.putStringsIntoSet(OAUTH, serlistKey, serviceName);
        MemCacheKey scopeKey = MemCacheConstants.getApiTokenScopesKey(oauthToken, serviceName);
        MemCacheInternalUtil.put(OAUTH, scopeKey, serviceToken);
        return serviceToken;
    }


    /**
     * Looks up the client ZID remotely and caches it under the client id. A failing lookup throws
     * before anything is stored.
     */
    @Override
    public String getClientZid(String clientId) throws IAMException {
        String clientZid = oauthAPIRestImpl.getClientZid(clientId);
        MemCacheKey key = MemCacheConstants.getOAuthClientZidKey(clientId);
        MemCacheInternalUtil.putString(OAUTH, key, clientZid);
        return clientZid;
    }

    /**
     * Validates an ACS token remotely and caches the returned object under the ACS-token key.
     */
    @Override
    public OAuthToken validateAcsToken(String acsToken, String serviceName, String ipaddress, String userAgent) throws IAMException {
        OAuthToken oauthTokenObj = oauthAPIRestImpl.validateAcsToken(acsToken, serviceName, ipaddress, userAgent);
        MemCacheKey key = MemCacheConstants.getOAuthACSTokenKey(acsToken);
        MemCacheInternalUtil.put(OAUTH, key, oauthTokenObj);
        return oauthTokenObj;
    }

    /**
     * Fetches the org id for the token and service remotely, records the service in its
     * ticket-entry form, and caches the org id under a token+service key.
     */
    @Override
    public String validateTokenForOrgInfo(String oauthToken, String serviceName) throws IAMException {

        String orgId = oauthAPIRestImpl.validateTokenForOrgInfo(oauthToken, serviceName);
        String serentry = MemCacheConstants.getTicketEntry(serviceName);
        MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListKey(oauthToken);
        MemCacheInternalUtil.putStringsIntoSet(OAUTH, serlistKey, serentry);
        MemCacheKey key = MemCacheConstants.getOauthTokenOrgIdForService(oauthToken, serviceName);
        MemCacheInternalUtil.putString(OAUTH, key, orgId);
        return orgId;
    }

    /**
     * Answers from cache only. Each check below either returns or throws AGENT_CACHE_MISS_404,
     * which callers treat as a cue to validate remotely. The exception is Z101 for a disabled
     * account, which is a final failure, not a miss.
     */
    public OAuthToken validateOAuthTokenCache(String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthTokenManager.OAuthScopeOperation ops, String ipaddress, String userAgent) throws IAMException {
        String entry = MemCacheConstants.getTicketEntry(oauthToken, serviceName, ipaddress);
        MemCacheKey listKey = MemCacheInternalUtil.getOAuthServiceTokenListKey(oauthToken);
        // First gate: this exact token/service/IP triple must have been validated before;
        // otherwise it falls through to the miss at the end.
        if (MemCacheUtil.isInSet(OAUTH, listKey, entry)) {
            String serentry = MemCacheConstants.getTicketEntry(serviceName);
            MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListKey(oauthToken);
            // Second gate: the service must also be in the token's service set. Both gates must
            // pass before the object is read.
            if (MemCacheUtil.isInSet(OAUTH, serlistKey, serentry)) {
                 MemCacheKey key = MemCacheInternalUtil.getOAuthServiceTokenKey(oauthToken, serviceName);
                VO vo = MemCacheUtil.getVOForAgentCache(OAUTH, key);
                // An absent object returns null rather than a miss, so the seven-argument validate
                // passes null up instead of going remote.
                if (vo == null) {
                    return null;
                }
                OAuthToken oauthObj = (OAuthToken) vo;
                // A token with no user ZID skips both the account check and the per-user set
                // check.
                if (oauthObj.getUserZID() != null) {
                    if (oauthObj.getUser() != null) {
                        Service service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
                        // Parses the ZID as a long, so a non-numeric ZID throws
                        // NumberFormatException instead of an IAMException. The account is looked
                        // up for the service named by the caller.
                        UserAccount ua = IAMProxy.getInstance().getUserAPI().getAccount(Long.parseLong(oauthObj.getUserZID()), service.getServiceId());
                        if (!ua.isEnabled()) {
                            throw new IAMException(IAMException.IAMErrorCode.Z101, "ACCOUNT_NOT_ACTIVE");
                        }
                    }
                    MemCacheKey hashSetKey = MemCacheConstants.getOAuthServiceHashTokenListKey(oauthObj.getUserZID());
                    // Only tokens still in the user's set count, so removing the token from that
                    // set forces the next call to go remote.
                    if (!MemCacheUtil.isInSet(OAUTH, hashSetKey, oauthToken)) {
                        throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
                    }
                }
                // An expiry time of -1 means no expiry. Otherwise, for example, an expiry of 1000
                // with a current time of 2000 gives a miss, and the remote call decides.
                if (oauthObj.getExpiryTime() != -1 && oauthObj.getExpiryTime() < System.currentTimeMillis()) {
                    throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
                }
                // The requested scopes are checked as the remote call checks them; a token that
                // lacks them is a miss, so the remote call decides.
                try {
                    OAuthTokenManager.checkForAllowedScopes(oauthObj, userScope, orgScope, ops);
                } catch (IAMSecurityException e) {
                    throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
                }
                // A hit is queued for audit with the last argument false; the remote path does not
                // queue this audit here.
                AgentAuditUpdater.enqOAuthTokenValidate(oauthObj, serviceName, ipaddress, userAgent, false);
                return oauthObj;
            }
        }
        // Reached when either membership gate fails.
        throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
    }

    /**
     * API-key counterpart of validateOAuthTokenCache, using the API-key list, service-set, object
     * and per-user keys. It differs in order: expiry is checked before per-user set membership,
     * and there is no separate check for a null ZID.
     */
    public OAuthToken validateAPITokenCache(String apiKey, String serviceName, String[] userScope, String[] orgScope, OAuthTokenManager.OAuthScopeOperation ops, String ipaddress, String userAgent) throws IAMException {
        String entry = MemCacheConstants.getTicketEntry(apiKey, serviceName, ipaddress);
        MemCacheKey listKey = MemCacheInternalUtil.getOAuthServiceTokenListApiKey(apiKey);
        if (MemCacheUtil.isInSet(OAUTH, listKey, entry)) {
            String serentry = MemCacheConstants.getTicketEntry(serviceName);
            MemCacheKey serlistKey = MemCacheConstants.getOAuthServiceListApiKey(apiKey);
            if (MemCacheUtil.isInSet(OAUTH, serlistKey, serentry)) {
                MemCacheKey key = MemCacheInternalUtil.getOAuthServiceApiTokenKey(apiKey, serviceName);
                VO vo = MemCacheUtil.getVOForAgentCache(OAUTH, key);
                if (vo == null) {
                    return null;
                }
                OAuthToken oauthObj = (OAuthToken) vo;
                // When a user is present, the ZID is parsed as a long, so it must be numeric here.
                if (oauthObj.getUser() != null) {
                    Service service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
                    UserAccount ua = IAMProxy.getInstance().getUserAPI().getAccount(Long.parseLong(oauthObj.getUserZID()), service.getServiceId());
                    if (!ua.isEnabled()) {
                        throw new IAMException(IAMException.IAMErrorCode.Z101, "ACCOUNT_NOT_ACTIVE");
                    }
                }
                // Same rule as the OAuth path: -1 never expires, and any earlier expiry time makes
                // this a miss.
                if (oauthObj.getExpiryTime() != -1 && oauthObj.getExpiryTime() < System.currentTimeMillis()) {
                    throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
                }
                MemCacheKey hashSetKey = MemCacheConstants.getOAuthServiceAPITokenListKey(oauthObj.getUserZID());
                // The API key must still be in the user's API-token set, otherwise this is a miss.
                if (!MemCacheUtil.isInSet(OAUTH, hashSetKey, apiKey)) {
                    throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
                }
                try {
                    // A key lacking the requested scopes is a miss, not a rejection, so the remote
                    // call decides.
                    OAuthTokenManager.checkForAllowedScopes(oauthObj, userScope, orgScope, ops);
                } catch (IAMSecurityException e) {
                    throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
                }
                AgentAuditUpdater.enqOAuthTokenValidate(oauthObj, serviceName, ipaddress, userAgent, false);
                return oauthObj;
            }
        }
        throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
    }

}
