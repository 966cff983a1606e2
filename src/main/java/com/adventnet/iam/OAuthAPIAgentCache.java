/*
 * Declares the token-validation operations that OAuthAPI inherits. They check access tokens, API
 * tokens and ACS push tokens, check tokens for a named client, resolve a client's zid, and run
 * checks that return a String for org info or request access. The scope checks take both scopes
 * and operations, together with an OAuthScopeOperation. Every method declares IAMException.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.IAMAPIAccessHandler;

public abstract interface OAuthAPIAgentCache
{
  /**
   * validate and validateApiToken share one signature and return OAuthToken. The ForService
   * variants drop requestUrl, add clientId and return OAuthTokenForService.
   */
  @IAMAPIAccessHandler.IAMAgentAPI
  public abstract OAuthToken validate(String accessToken, String serviceName, String[] scopes, String[] operations, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent, String requestUrl)
    throws IAMException;
  
  @IAMAPIAccessHandler.IAMAgentAPI
  public abstract OAuthToken validateApiToken(String accessToken, String serviceName, String[] scopes, String[] operations, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent, String requestUrl)
    throws IAMException;
  
  /**
   * The only method marked IAMProxy.ProxyThreadLocalStore.
   */
  @IAMProxy.ProxyThreadLocalStore
  public abstract String getClientZid(String clientId)
    throws IAMException;
  
  /**
   * Takes no serviceName, scopes or userAgent; besides the token and IP it takes only the client,
   * push device type and device id.
   */
  public abstract OAuthToken validateAcsToken(String acsToken, String clientId, AccountsConstants.PushDeviceType deviceType, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * Carries IAMAgentAPI, while validateApiTokenForService below, with the same parameters, does
   * not.
   */
  @IAMAPIAccessHandler.IAMAgentAPI
  public abstract OAuthTokenForService validateOAuthTokenForService(String accessToken, String serviceName, String clientId, String[] scopes, String[] operations, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent)
    throws IAMException;
  
  public abstract String validateTokenForOrgInfo(String accessToken, String remoteIp)
    throws IAMException;
  
  public abstract OAuthTokenForService validateApiTokenForService(String accessToken, String serviceName, String clientId, String[] scopes, String[] operations, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent)
    throws IAMException;
  
  /**
   * Returns a String rather than a token object, as validateTokenForOrgInfo does.
   */
  public abstract String validateRequestForAccess(String accessToken, String serviceName, String requestUrl, String remoteIp)
    throws IAMException;
}
