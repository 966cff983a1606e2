/*
 * Fetches OAuth data through the oauthApi REST instance and writes results into the OAUTH cache
 * under the keys OAuthInternalAPIAgentCacheImpl reads. Refresh-token lookups store the token
 * message by hash and add the hash to a per-client set. Client lookups store the client message by
 * client id plus a zid-to-id string, and store null on a miss. validate and validateOAuthAPIKey
 * work the other way round: they read a cached VO first and call REST only when nothing is cached.
 */
package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.User;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam2.rest.OAuthSuperToken;
import com.google.protobuf.Message;
import com.zoho.resource.CodecUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * API implementation for OAuth2 that fetches through the REST API and stores the results in the cache.
 */
public class OAuthInternalAPICacheImpl extends OAuthInternalAPIRestProtoImpl implements OAuthInternalAPI {
    /**
     * Used only by isImplicitGranted to log a failure before rethrowing.
     */
    private static final Logger LOGGER = Logger.getLogger(OAuthInternalAPICacheImpl.class.getName());

    /**
     * the REST implementation the results are fetched from
     */
    OAuthInternalAPIRestProtoImpl oauthApi = new OAuthInternalAPIRestProtoImpl();

    @Override
    public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getRefreshToken(String refreshTokenHash, boolean isRefrereshTokenEncrypted) throws IAMException {
        if (Util.isValid(refreshTokenHash)) {
            if (!isRefrereshTokenEncrypted) {
                // Hashing happens once here. The REST call and both cache keys then use the hashed
                // value, with the encrypted flag set to true.
                refreshTokenHash = OAuth2Util.getTokenHash(refreshTokenHash, true);
            }
            OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken token = oauthApi.getRefreshToken(refreshTokenHash, true);
            if (token != null) {
                // The set key uses the client id from the token's parent, not anything the caller
                // passed.
                MemCacheKey clientKey = MemCacheConstants.getOAuthClientIdToRefreshTokenKey(token.getParent().getClientId());
                // The hash joins the client's set before the message is written. The agent-cache
                // four-argument reader requires set membership before it reads the message.
                MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.OAUTH, clientKey, new String[]{refreshTokenHash});
                MemCacheKey key = MemCacheConstants.getOAuthRefreshTokenKey(refreshTokenHash);
                MemCacheInternalUtil.putMessage(MemCacheConstants.OAUTH, key, token);
                return token;
            }
        }
        return null;
    }

    @Override
    public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getRefreshToken(String appgroupId, String clientId, String refreshToken, boolean isEncrypted) throws IAMException {
        if (Util.isValid(refreshToken) && Util.isValid(clientId) && Util.isValid(appgroupId)) {
            if (!isEncrypted) {
                refreshToken = OAuth2Util.getTokenHash(refreshToken, true);
            }
            // Here the set key uses the caller's clientId rather than the token's parent client
            // id.
            OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken token = oauthApi.getRefreshToken(appgroupId, clientId, refreshToken, true);
            if (token != null) {
                MemCacheKey clientKey = MemCacheConstants.getOAuthClientIdToRefreshTokenKey(clientId);
                MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.OAUTH, clientKey, new String[]{refreshToken});
                MemCacheKey key = MemCacheConstants.getOAuthRefreshTokenKey(refreshToken);
                MemCacheInternalUtil.putMessage(MemCacheConstants.OAUTH, key, token);
                return token;
            }
        }
        return null;
    }

    @Override
    public OAuthSuperToken validate(String authToken, String operationOrServiceName, String apiKey, String userAgent) throws IAMException {
        // Reads through MemCacheUtil.getVO, not the agent-cache variant. A null VO sends the call
        // to REST, and the REST result is not cached here.
        MemCacheKey key = MemCacheConstants.getOAuthTokenKey(authToken);
        VO vo = MemCacheUtil.getVO(MemCacheConstants.OAUTH, key);
        if (vo == null) {
            return oauthApi.validate(authToken, operationOrServiceName, apiKey, userAgent);
        } else if (MemCacheUtil.isNullValue(vo)) {
            return null;
        }
        return new OAuthSuperToken((OAuthToken) vo);
    }

    @Override
    public OAuthResourceProto.OAuthAppGroup.OAuthClient getOAuthClient(String appgroupId, String clientId, boolean isclientzid) throws IAMException {
        if (Util.isValid(appgroupId) && Util.isValid(clientId)) {
            OAuthResourceProto.OAuthAppGroup.OAuthClient oauthclient = oauthApi.getOAuthClient(appgroupId, clientId, isclientzid);
            if (oauthclient != null) {
                // Both entries are keyed from the fetched client, so a lookup by zid still stores
                // the message under the real client id and maps the zid to it.
                MemCacheKey clientKey = MemCacheInternalUtil.getOAuthClientKey(oauthclient.getClientId());
                MemCacheInternalUtil.putMessage(MemCacheConstants.OAUTH, clientKey, oauthclient);
                MemCacheKey clientzidKey = MemCacheConstants.getOAuthClientZidKey(oauthclient.getClientZid());
                MemCacheInternalUtil.putString(MemCacheConstants.OAUTH, clientzidKey, oauthclient.getClientId());
                return oauthclient;
            } else {
                // On a miss, null is stored under the key the caller's form implies, the zid
                // mapping or the client key, and the method returns null.
                if (isclientzid) {
                    MemCacheKey clientzidKey = MemCacheConstants.getOAuthClientZidKey(clientId);
                    MemCacheInternalUtil.putString(MemCacheConstants.OAUTH, clientzidKey, null);
                } else {
                    MemCacheKey clientKey = MemCacheInternalUtil.getOAuthClientKey(clientId);
                    MemCacheInternalUtil.putMessage(MemCacheConstants.OAUTH, clientKey, (Message) null);
                }
            }
        }
        return null;
    }
    
    /**
    * This method validate api key with scopes
    * @param apiKey oauth api key
    * @param operation eg: ZohoSheet.api.GET
    * @param ipAddress eg: 10.12.52.63
    * @param ua  user agent
    * @return OAuthSuperToken
    * @throws IAMException
    */
    @Override
    public OAuthSuperToken validateOAuthAPIKey (String apiKey, String operation, String ipAddress, String ua) throws IAMException{
        MemCacheKey key = MemCacheConstants.getApiTokenKey(apiKey);
        // Unlike validate, this uses getVOForAgentCache. A null VO goes to REST, and that result
        // is not cached here.
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.OAUTH, key);
        if (vo == null) {
            return oauthApi.validateOAuthAPIKey(apiKey, operation, ipAddress, ua);
        } else if (MemCacheUtil.isNullValue(vo)) {
            return null;
        }
        return new OAuthSuperToken((OAuthToken) vo);
    }

    @Override
    public String getOAuthOpenIdClaim(String appgroupId, String clientZid, String userZuid) throws IAMException {
        // Arguments reach REST unchecked. Only a non-null claim is cached, keyed by clientZid and
        // userZuid.
        String openIdClaim = oauthApi.getOAuthOpenIdClaim(appgroupId, clientZid, userZuid);
        if (openIdClaim != null) {
            MemCacheKey clientZidKey = MemCacheInternalUtil.getOAuthOpenIdClaim(clientZid, userZuid);
            MemCacheInternalUtil.putString(MemCacheConstants.OAUTH, clientZidKey, openIdClaim);
        }
        return openIdClaim;
    }

    @Override
    public String isImplicitGranted(User user, String clientapikey, String appgroupzid) throws IAMException {

        String sessiongrantdetails =  "";
        if (!Util.isValid(user) || !Util.isValid(clientapikey) || !Util.isValid(appgroupzid)) {
            JSONObject sessionGrantDetails = new JSONObject();
            sessionGrantDetails.put("status", false);
            return sessionGrantDetails.toString();
        }
        try {
            // REST gets the raw API key, but the cache key uses its SHA-512 hex. That way the
            // agent-cache reader, which hashes before its lookup, finds the entry under
            // appgroupzid.
            sessiongrantdetails = oauthApi.isImplicitGranted(user,clientapikey,appgroupzid);
            MemCacheKey key = MemCacheConstants.getOAuthImplicitGrantedKeys(CodecUtil.sha512Hex(clientapikey));
            MemCacheInternalUtil.putStringInMap(MemCacheConstants.OAUTH, key, appgroupzid, sessiongrantdetails);
            return sessiongrantdetails;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting implicit grant details ", e);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }
}
