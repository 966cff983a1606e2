/*
 * Declares the token-issuing side of the OAuth service on top of the validation methods inherited
 * from OAuthAPIAgentCache. It covers user and org refresh tokens, API keys, internal and OEmbed
 * access tokens, ACS push tokens, scope enhancement of internal refresh tokens, and cross-org
 * request updates. Most org-scoped variants add a zid, an OAuthToken.ZIDType and an int orgType to
 * the user variants' arguments. The ...ByOAuthToken variants take an existing access token and
 * return a VOMap<String> instead of a String. Every method except removeACSToken takes the
 * caller's remote IP, and every method except auditValidate declares IAMException.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.IAMAPIAccessHandler;

public abstract interface OAuthAPI
  extends OAuthAPIAgentCache
{
  /**
   * The only method here marked IAMAgentAPI and the only one declaring no exception. It takes an
   * OAuthToken, the type the inherited validate returns.
   */
  @IAMAPIAccessHandler.IAMAgentAPI
  public abstract void auditValidate(OAuthToken oauthToken, String serviceName, String remoteIp, String userAgent);
  
  /**
   * The two overloads differ in that this one also takes zuid and ticket; the next one omits both.
   */
  public abstract String generateOrgOAuthRefreshToken(String clientId, long zuid, long zid, OAuthToken.ZIDType zidType, int orgType, String ticket, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateOrgOAuthRefreshToken(String clientId, long zid, OAuthToken.ZIDType zidType, int orgType, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * This variant takes a ticket argument, while generateUserOAuthRefreshTokenbyTicket below takes
   * none; the two generateUserApiKey methods split the same way.
   */
  public abstract String generateUserOAuthRefreshToken(String clientId, long zuid, String ticket, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateUserOAuthRefreshTokenbyTicket(String clientId, long zuid, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * Takes a single scope String rather than the scope array the other generators take.
   */
  public abstract String generateInternalOAuthAccessToken(String clientId, long zuid, String scope, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateUserApiKey(String clientId, long zuid, String ticket, String apiKeyName, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateUserApiKeybyTicket(String clientId, long zuid, String apiKeyName, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateOrgApiKey(String clientId, long zuid, long zid, OAuthToken.ZIDType zidType, int orgType, String ticket, String[] scopes, String apiKeyName, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateOrgApiKey(String clientId, long zid, OAuthToken.ZIDType zidType, int orgType, String[] scopes, String apiKeyName, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * The two overloads differ only in the PushDeviceType argument, which the second omits.
   */
  public abstract String generateACSToken(String clientId, String ticket, AccountsConstants.PushDeviceType deviceType, String deviceToken, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateACSToken(String clientId, String ticket, String deviceToken, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * Returns a boolean and takes no remote IP, the only method in this interface without one.
   */
  public abstract boolean removeACSToken(String clientId, String ticket, String deviceToken, String deviceId)
    throws IAMException;
  
  /**
   * Overloads of the two user refresh-token methods above that add ZIDType, orgType and zid.
   */
  public abstract String generateUserOAuthRefreshToken(String clientId, long zuid, String ticket, OAuthToken.ZIDType zidType, int orgType, long zid, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateUserOAuthRefreshTokenbyTicket(String clientId, long zuid, OAuthToken.ZIDType zidType, int orgType, long zid, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * Takes an existing access token instead of a ticket and returns a VOMap<String>.
   */
  public abstract VOMap<String> generateUserOAuthRefreshTokenByOAuthToken(String clientId, long zuid, String[] scopes, String accessToken, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract VOMap<String> generateUserApiKeyByOAuthToken(String clientId, long zuid, String apiKeyName, String[] scopes, String accessToken, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract VOMap<String> generateOrgApiKeyByOAuthToken(String clientId, long zid, OAuthToken.ZIDType zidType, int orgType, String apiKeyName, String[] scopes, String accessToken, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract VOMap<String> generateOrgOAuthRefreshTokenByOAuthToken(String clientId, OAuthToken.ZIDType zidType, int orgType, long zid, String[] scopes, String accessToken, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * The cross-org and cross-user variants take a ticket and, like the ByOAuthToken ones, return a
   * VOMap<String>.
   */
  public abstract VOMap<String> generateCrossOrgOAuthRefreshTokenbyTicket(String clientId, long zid, OAuthToken.ZIDType zidType, int orgType, String[] scopes, String ticket, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract boolean enhanceUserInternalRefreshTokenScopes(String clientId, String refreshToken, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * Takes orgType and zid but, unlike the other org-scoped methods, no ZIDType.
   */
  public abstract boolean enhanceOrgInternalRefreshTokenScopes(String clientId, String refreshToken, int orgType, long zid, String[] scopes, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract VOMap<String> generateCrossUserOAuthRefreshTokenbyTicket(String clientId, long zuid, String[] scopes, String ticket, String deviceName, String deviceId, String remoteIp)
    throws IAMException;
  
  public abstract String generateOEmbedAccessToken(String clientId, long zuid, String[] scopes, String deviceId, String remoteIp)
    throws IAMException;
  
  /**
   * Here zid and status are Strings, while every other method that takes a zid takes it as a long.
   */
  public abstract String updateCrossOrgRequest(String clientId, String requestId, String status, int orgType, OAuthToken.ZIDType zidType, String zid, String remoteIp)
    throws IAMException;
}
