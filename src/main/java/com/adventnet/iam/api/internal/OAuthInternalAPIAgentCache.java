package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.zoho.accounts.OAuthResourceProto;

/**
 * This interface manages OAuth2 Internal APIs with agent cache impl
 */
public interface OAuthInternalAPIAgentCache {
    /**
     * This method is used to get the refresh token by refresh token hsah
     *
     * @param refreshTokenHash refresh token hash
     * @param isRefreshTokenEncrypted true if the given token is already hashed
     * @return RefreshToken
     * @throws IAMException if token is invalid or something goes wrong
     */
    @IAMProxy.ProxyThreadLocalStore
    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getRefreshToken(String refreshTokenHash, boolean isRefreshTokenEncrypted) throws IAMException;


    /**
     * This method will provide the refresh token details related to the specified customer
     *
     * @param appgroupId   appgroup id of the refresh token
     * @param clientId     client id of the refresh token
     * @param refreshToken actual refresh token
     * @param isEncrypted  true if the given token is already hashed
     * @return RefreshToken
     * @throws IAMException if the refresh token cannot be fetched
     */
    @IAMProxy.ProxyThreadLocalStore
    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getRefreshToken(String appgroupId, String clientId, String refreshToken, boolean isEncrypted) throws IAMException;


    /**
     * When isclientzid is true, clientId holds the client zid. The implementations resolve it to
     * the real client id before lookup.
     */
    OAuthResourceProto.OAuthAppGroup.OAuthClient getOAuthClient(String appgroupId, String clientId, boolean isclientzid) throws IAMException;

    /**
     * Returns a JSON string. Invalid input yields {"status":false}.
     */
    String isImplicitGranted(User user, String apikey, String clientZid) throws IAMException;

    String getOAuthOpenIdClaim(String appgroupId, String clientZid, String userZuid) throws IAMException;
}
