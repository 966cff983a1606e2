package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.zoho.iam2.rest.OAuthSuperToken;

/**
 * This interface manages OAuth2 APIs
 */
public interface OAuthInternalAPI extends OAuthInternalAPIAgentCache {

    /**
     * Validate the ticket
     *
     * @param oauthToken
     * @param serviceName
     * @param ipaddress
     * @param userAgent
     * @return OAuthSuperToken
     * @throws IAMException
     */
    OAuthSuperToken validate(String oauthToken, String serviceName, String ipaddress, String userAgent) throws IAMException;

    /**
     * This method validate api key with scopes
     *
     * @param apiKey    oauth api key
     * @param operation eg: ZohoSheet.api.GET
     * @param ipAddress eg: 10.12.52.63
     * @param ua        user agent
     * @return OAuthSuperToken
     * @throws IAMException
     */
    public OAuthSuperToken validateOAuthAPIKey(String apiKey, String operation, String ipAddress, String ua) throws IAMException;

}
