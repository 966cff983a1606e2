/*
 * Reads OAuth data only from the agent cache's OAUTH namespace, which is the read side of what
 * OAuthInternalAPICacheImpl writes after REST fetches. Refresh tokens are found by token hash, and
 * the four-argument form first checks a per-client set of hashes. Clients are found by client id,
 * resolving a client-zid to client-id string first when asked. Invalid input gives null, except in
 * isImplicitGranted. A miss in the refresh-token-by-client and implicit-grant lookups throws
 * AGENT_CACHE_MISS_404.
 */
package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.google.protobuf.Message;
import com.zoho.resource.CodecUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OAuthInternalAPIAgentCacheImpl implements OAuthInternalAPIAgentCache {

    private static final Logger LOGGER = Logger.getLogger(OAuthInternalAPIAgentCacheImpl.class.getName());

    @Override
    public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getRefreshToken(String refreshTokenHash, boolean isRefrereshTokenEncrypted) throws IAMException {

        if (Util.isValid(refreshTokenHash)) {
            if (!isRefrereshTokenEncrypted) {
                // A raw token is hashed with getTokenHash(token, true) so the key matches the
                // hashed form the cache impl stored. Passing an already hashed value with false
                // would hash it twice and miss.
                refreshTokenHash = OAuth2Util.getTokenHash(refreshTokenHash, true);
            }
            MemCacheKey key = MemCacheConstants.getOAuthRefreshTokenKey(refreshTokenHash);
            Message refToken = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.OAUTH, key);
            return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken) refToken;
        }
        return null;
    }

    @Override
    public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getRefreshToken(String appgroupId, String clientId, String refreshToken, boolean isEncrypted) throws IAMException {

        // appgroupId is validated but is not part of any key below.
        if (Util.isValid(refreshToken) && Util.isValid(clientId) && Util.isValid(appgroupId)) {

            if (!isEncrypted) {
                refreshToken = OAuth2Util.getTokenHash(refreshToken, true);
            }

            MemCacheKey clientKey = MemCacheConstants.getOAuthClientIdToRefreshTokenKey(clientId);
            // The per-client set holds hashes written by the cache impl, and membership is checked
            // before the token message is read. The delegate call passes true because the value is
            // already hashed.
            if (MemCacheUtil.isInSet(MemCacheConstants.OAUTH, clientKey, refreshToken)) {
                return getRefreshToken(refreshToken, true);
            }
            // A hash missing from the client's set is reported by exception, unlike invalid input,
            // which returns null.
            throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
        }

        return null;
    }

    @Override
    public OAuthResourceProto.OAuthAppGroup.OAuthClient getOAuthClient(String appgroupId, String clientId, boolean isclientzid) throws IAMException {
        if (Util.isValid(appgroupId) && Util.isValid(clientId)) {

            Message oauthclient = null;

            // For a client zid, the cached zid-to-client-id string is resolved first, because the
            // client message is keyed only by client id. If that string is absent, the lookup
            // returns null.
            if (isclientzid) {
                MemCacheKey clientzidKey = MemCacheConstants.getOAuthClientZidKey(clientId);
                String actualclientId = MemCacheUtil.getStringForAgentCache(MemCacheConstants.OAUTH, clientzidKey);
                if (actualclientId == null) {
                    return null;
                }
                clientId = actualclientId;
            }
            MemCacheKey clientKey = MemCacheInternalUtil.getOAuthClientKey(clientId);

            oauthclient = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.OAUTH, clientKey);

            return (OAuthResourceProto.OAuthAppGroup.OAuthClient) oauthclient;
        }
        return null;
    }

    @Override
    public String getOAuthOpenIdClaim(String appgroupId, String clientZid, String userZuid) throws IAMException {

        if (Util.isValid(appgroupId) && Util.isValid(clientZid) && Util.isValid(userZuid)) {
            // The key uses clientZid and userZuid only; appgroupId just has to be valid.
            MemCacheKey clientZidKey = MemCacheInternalUtil.getOAuthOpenIdClaim(clientZid, userZuid);
            return MemCacheUtil.getStringForAgentCache(MemCacheConstants.OAUTH, clientZidKey);
        }
        return null;
    }

    @Override
    public String isImplicitGranted(User user, String clientapikey, String appgroupZid) throws IAMException {

        // Invalid input returns the JSON string {"status":false}, not null or an exception.
        if (!Util.isValid(user) || !Util.isValid(clientapikey) || !Util.isValid(appgroupZid)) {
            JSONObject sessionGrantDetails = new JSONObject();
            sessionGrantDetails.put("status", false);
            return sessionGrantDetails.toString();
        }
        try {
            // The key is hashed to SHA-512 hex because the cache impl builds the map key from the
            // same hash. A hashing failure is logged and rethrown as Z101.
            clientapikey = CodecUtil.sha512Hex(clientapikey);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting implicit grant details ", e);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
        MemCacheKey key = MemCacheConstants.getOAuthImplicitGrantedKeys(clientapikey);
        // Grant details sit in a map under the hashed key, with one field per appgroupZid. An
        // invalid or missing value falls through to the cache-miss exception.
        String value = MemCacheUtil.getStringFromMap(MemCacheConstants.OAUTH, key, appgroupZid);
        if (Util.isValid(value)) {
            return value;
        }
        throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
    }
}
