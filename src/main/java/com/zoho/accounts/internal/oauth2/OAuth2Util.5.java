package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthAccessTokenURI;
import com.zoho.accounts.OAuthResource.OAuthRefreshTokenURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthInternalScope;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.ResourceException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import org.json.JSONObject;

// Private helpers that build refresh tokens and scope-update tokens for OAuth clients
// and record them in the audit log.
public class OAuth2Util {

  /**
   * Issues a short-lived access token carrying only the internal SCOPEUPDATE scope, bound to the
   * given refresh token's user and refresh token. It records the issue as
   * UPDATE_REFRESH_TOKEN_SCOPES and returns the token string.
   */
  private static String generateScopeUpdateToken(OAuthParams oAuthParams,
      OAuthRefreshToken refreshToken) throws ResourceException, OAuthException {
    OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder()
        .setUserZid(refreshToken.getUserZid()).setZidType(refreshToken.getZidType());
    accBuilder.setRefreshToken(refreshToken.getRefreshToken());
    // Only the first scope detail is used. The lookup is for a single scope name, so exactly one
    // entry is expected.
    ScopeDetails scopeDetail = (ScopeDetails) OAuthScope
        .getasScopeDetails(OAuthScope.getScopesDetail(
            new String[] { OAuthInternalScope.SCOPEUPDATE.name() }, false)).get(0);
    OAuthAccessToken.OAuthAccessTokenScopes.Builder authScope = OAuthAccessToken.OAuthAccessTokenScopes.newBuilder()
        .setScopeId(scopeDetail.getScopeID());
    authScope.setAllowedOperations(scopeDetail.getOperationsAsInt());
    accBuilder.addOAuthAccessTokenScopes(authScope);
    // The scope-update token is valid for ten minutes
    accBuilder.setExpiryTime(System.currentTimeMillis() + (1000 * 60 * 10));
    // The access token is stored under the app group and client that own the refresh token, not
    // under the requesting client.
    OAuthAccessTokenURI accessTokenURI = OAuthResource.getOAuthAccessTokenURI(
        refreshToken.getParent().getOauthAppGroupId(),
        refreshToken.getParent().getClientId());
    OAuthAccessTokenURI resp = accessTokenURI.POST(accBuilder.build());
    String zaid = CSUtil.getZAIDFromZuid(refreshToken.getUserZid());
    String apporiginalclientid = oAuthParams.getAppOriginalClientID();
    // The audit entry names the app's original client, looked up by its own group. The requesting
    // client from oAuthParams is recorded separately.
    OAuthClient apporiginalclient = com.adventnet.iam.internal.Util.oAuthInternalAPI
        .getOAuthClient(getOAuthGroupForClientID(apporiginalclientid), apporiginalclientid,
            false);
    auditOAuth("AaaServer", oAuthParams.getOAuthClientObject().getClientZid(),
        oAuthParams.getOAuthClientObject().getClientType(), refreshToken.getUserZid(), zaid,
        oAuthParams.getRemoteAddr(), resp.getResourceInstance(),
        refreshToken.getRefreshToken(), oAuthParams.getUserAgent(240),
        OAuthAuditOpeation.UPDATE_REFRESH_TOKEN_SCOPES, System.currentTimeMillis(),
        apporiginalclient.getClientZid(),
        oAuthParams.isClientPortal());
    // The token is read back from the URI object after the POST, not from the response object.
    return (String) accessTokenURI.getAttribute("Token");
  }

  /**
   * Turns an approved device token into refresh-token scopes. If the request carries a
   * refresh_token, that token's scopes are updated in place and the same string is returned.
   * Otherwise a new refresh token is created. Returns null when the device token has no scopes.
   */
  private static String generateRefreshToken(OAuthDeviceToken devttoken,
      OAuthParams oauthParams)
      throws ResourceException, OAuthException, IAMException {
    if (devttoken.getOAuthDeviceTokenScopesList() != null
        && !devttoken.getOAuthDeviceTokenScopesList().isEmpty()) {
      String refreshToken = oauthParams.getParameter("refresh_token");
      if (refreshToken != null) {
        String tokenHash = OAuth2Util.getTokenHash(refreshToken, true);
        OAuthRefreshToken refTok = com.adventnet.iam.internal.Util.oAuthInternalAPI
            .getRefreshToken(devttoken.getParent().getOauthAppGroupId(),
                devttoken.getParent().getClientId(), refreshToken, false);
        // The existing refresh token must belong to the same user as the device token. A missing
        // or foreign token falls through to invalid_code.
        if (refTok != null && ((refTok.getUserZid().equalsIgnoreCase(devttoken.getUserZid())))) {
          Map<String, BitSet> existingScopes = new java.util.HashMap<>();
          if (refTok.getOAuthRefreshTokenScopesList() != null) {
            for (OAuthRefreshToken.OAuthRefreshTokenScopes scop : refTok
                .getOAuthRefreshTokenScopesList()) {
              existingScopes.put(scop.getScopeId(), AccountsUtil.toBitSet(scop.getAllowedOperations()));
            }
          }
          List<OAuthDeviceToken.OAuthDeviceTokenScopes> scopeList = devttoken
              .getOAuthDeviceTokenScopesList();
          // Each device scope expands to the scope ids it covers. Every expanded id gets the
          // device scope's operations, and ids repeated within one expansion have their operation
          // sets unioned.
          for (OAuthDeviceToken.OAuthDeviceTokenScopes scope : scopeList) {
            OAuthScope scopeObj = OAuthScope.getOAuthScope(scope.getScopeId());
            Map<String, BitSet> allScopes = new java.util.HashMap<>();
            for (String sc : scopeObj.getScopeIds()) {
              if (allScopes.containsKey(sc)) {
                BitSet op = AccountsUtil.toBitSet(scope.getAllowedOperations());
                BitSet bs = allScopes.get(sc);
                // Union, not replace. Bits {0,1} already held and {2} incoming leave {0,1,2}, so a
                // repeat never drops an operation.
                op.or(bs);
                allScopes.put(sc, op);
              } else {
                allScopes.put(sc, AccountsUtil.toBitSet(scope.getAllowedOperations()));
              }
            }
            for (Entry<String, BitSet> entry : allScopes.entrySet()) {
              OAuthRefreshToken.OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenScopes
                  .newBuilder().setScopeId(entry.getKey())
                  .setAllowedOperations(AccountsUtil.toInt(entry.getValue()));
              // POSTONPUT writes each scope row keyed by the refresh-token hash. The URI is
              // addressed by the device scope id, while the entry key goes into the body.
              OAuthResource
                  .getOAuthRefreshTokenScopesURI(devttoken.getParent().getOauthAppGroupId(),
                      devttoken.getParent().getClientId(), tokenHash, scope.getScopeId())
                  .POSTONPUT(authScope.build());
            }

          }
          String zaid = CSUtil.getZAIDFromZuid(devttoken.getUserZid());
          auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(),
              oauthParams.getOAuthClientObject().getClientType(), devttoken.getUserZid(), zaid,
              oauthParams.getRemoteAddr(), tokenHash,
              devttoken.getDeviceToken(), oauthParams.getUserAgent(240),
              OAuthAuditOpeation.UPDATE_SCOPE_MOBILEAPP, System.currentTimeMillis(), null);

          // On an update the caller receives the refresh token it sent, not a new one.
          return refreshToken;
        }
        throw new OAuthException(OAuthErrorCode.invalid_code);
      }
      // New refresh token path. It is reached only when no refresh_token parameter was sent.
      OAuthRefreshToken.Builder accBuilder = OAuthRefreshToken.newBuilder().setUserZid(devttoken.getUserZid())
          .setZidType(devttoken.getZidType());
      List<OAuthDeviceToken.OAuthDeviceTokenScopes> scopeList = devttoken
          .getOAuthDeviceTokenScopesList();
      // A single map spans all device scopes here. An id reached from several device scopes ends
      // with the union of all their operations.
      Map<String, BitSet> allScopes = new java.util.HashMap<>();
      for (OAuthDeviceToken.OAuthDeviceTokenScopes scope : scopeList) {
        OAuthScope scopeObj = OAuthScope.getOAuthScope(scope.getScopeId());

        for (String sc : scopeObj.getScopeIds()) {
          if (allScopes.containsKey(sc)) {
            BitSet op = AccountsUtil.toBitSet(scope.getAllowedOperations());
            BitSet bs = allScopes.get(sc);
            op.or(bs);
            allScopes.put(sc, op);
          } else {
            allScopes.put(sc, AccountsUtil.toBitSet(scope.getAllowedOperations()));
          }
        }
      }
      for (Entry<String, BitSet> entry : allScopes.entrySet()) {
        OAuthRefreshToken.OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenScopes
            .newBuilder()
            .setScopeId(entry.getKey())
            .setAllowedOperations(AccountsUtil.toInt(entry.getValue()));
        accBuilder.addOAuthRefreshTokenScopes(authScope);
      }
      List<OAuthDeviceToken.OAuthDeviceTokenOrgInfo> orgInfoList = devttoken
          .getOAuthDeviceTokenOrgInfoList();

      // Org info is copied only when present. A token without orgs is still created.
      if (orgInfoList != null && !orgInfoList.isEmpty()) {
        for (OAuthDeviceToken.OAuthDeviceTokenOrgInfo orgInfo : orgInfoList) {
          OAuthRefreshToken.OAuthRefreshTokenOrgInfo.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenOrgInfo
              .newBuilder()
              .setZid(orgInfo.getZid())
              .setZidtype(orgInfo.getZidtype())
              .setServiceName(orgInfo.getServiceName());
          accBuilder.addOAuthRefreshTokenOrgInfo(authScope);
        }
      }
      OAuthRefreshTokenURI refreshURI = OAuthResource.getOAuthRefreshTokenURI(
          devttoken.getParent().getOauthAppGroupId(),
          devttoken.getParent().getClientId());
      // The new token is audited by its resource instance, with the device token as the source
      // credential.
      OAuthRefreshTokenURI resp = refreshURI.POST(accBuilder.build());
      String zaid = CSUtil.getZAIDFromZuid(devttoken.getUserZid());
      auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(),
          oauthParams.getOAuthClientObject().getClientType(), devttoken.getUserZid(), zaid,
          oauthParams.getRemoteAddr(), resp.getResourceInstance(),
          devttoken.getDeviceToken(), oauthParams.getUserAgent(240),
          OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null);
      // Returns the token string held by the URI object after the POST.
      return (String) refreshURI.getAttribute("Token");
    }
    return null;
  }

  /**
   * Grant-token counterpart of the device path. A supplied refresh_token is widened with the
   * grant's scopes; otherwise a new refresh token is built, carrying org type, accepted orgs and,
   * for internal mobile clients, a key. Returns null when the grant has no scopes.
   */
  private static String generateRefreshToken(OAuthGrantToken grnttoken, OAuthParams oauthParams)
      throws ResourceException, OAuthException, IAMException {
    if (grnttoken.getOAuthGrantTokenScopesList() != null
        && !grnttoken.getOAuthGrantTokenScopesList().isEmpty()) {
      String refreshToken = oauthParams.getParameter("refresh_token");
      // The hash is taken before the null check. Both the lookup and the scope rows below are
      // keyed by this hash.
      String tokenHash = OAuth2Util.getTokenHash(refreshToken, true);
      if (refreshToken != null) {
        OAuthRefreshToken refTok = com.adventnet.iam.internal.Util.oAuthInternalAPI
            .getRefreshToken(grnttoken.getParent().getOauthAppGroupId(),
                grnttoken.getParent().getClientId(), tokenHash, true);
        // Same ownership rule as the device path. Only the same user's refresh token may be
        // widened, otherwise invalid_code.
        if (refTok != null && ((refTok.getUserZid().equalsIgnoreCase(grnttoken.getUserZid())))) {
          Map<String, BitSet> existingScopes = new java.util.HashMap<>();
          if (refTok.getOAuthRefreshTokenScopesList() != null) {
            for (OAuthRefreshToken.OAuthRefreshTokenScopes scop : refTok
                .getOAuthRefreshTokenScopesList()) {
              existingScopes.put(scop.getScopeId(), AccountsUtil.toBitSet(scop.getAllowedOperations()));
            }
          }
          List<OAuthGrantToken.OAuthGrantTokenScopes> scopeList = grnttoken.getOAuthGrantTokenScopesList();
          // Unlike the device path, grant scopes are not expanded. Each scope id is written as it
          // stands.
          for (OAuthGrantToken.OAuthGrantTokenScopes scope : scopeList) {
            BitSet ops = AccountsUtil.toBitSet(scope.getAllowedOperations());
            if (existingScopes.containsKey(scope.getScopeId())) {
              // Operations already granted on the refresh token are kept. Existing {0,2} plus
              // requested {1} is stored as {0,1,2}, so re-consent only widens access.
              ops.or(existingScopes.get(scope.getScopeId()));
            }
            OAuthRefreshToken.OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenScopes
                .newBuilder().setScopeId(scope.getScopeId())
                .setAllowedOperations(AccountsUtil.toInt(ops));
            OAuthResource
                .getOAuthRefreshTokenScopesURI(grnttoken.getParent().getOauthAppGroupId(),
                    grnttoken.getParent().getClientId(), tokenHash, scope.getScopeId())
                .POSTONPUT(authScope.build());
          }
          String zaid = CSUtil.getZAIDFromZuid(grnttoken.getUserZid());
          auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(),
              oauthParams.getOAuthClientObject().getClientType(), grnttoken.getUserZid(), zaid,
              oauthParams.getRemoteAddr(), tokenHash,
              grnttoken.getGrantToken(), oauthParams.getUserAgent(240),
              OAuthAuditOpeation.UPDATE_SCOPE_MOBILEAPP, System.currentTimeMillis(), null,
              oauthParams.isClientPortal());
          return refreshToken;
        }
        throw new OAuthException(OAuthErrorCode.invalid_code);
      }
      OAuthRefreshToken.Builder accBuilder = OAuthRefreshToken.newBuilder()
          .setUserZid(grnttoken.getUserZid()).setZidType(grnttoken.getZidType())
          .setOrgType(grnttoken.getOrgType());
      List<OAuthGrantToken.OAuthGrantTokenScopes> scopeList = grnttoken.getOAuthGrantTokenScopesList();
      for (OAuthGrantToken.OAuthGrantTokenScopes scope : scopeList) {
        // On creation the grant's operations are copied as stored, with no BitSet round trip and
        // no merge.
        OAuthRefreshToken.OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenScopes
            .newBuilder().setScopeId(scope.getScopeId())
            .setAllowedOperations(scope.getAllowedOperations());
        accBuilder.addOAuthRefreshTokenScopes(authScope);
      }
      List<OAuthGrantToken.OAuthGrantTokenOrgInfo> acceptedOrgs = grnttoken.getOAuthGrantTokenOrgInfoList();

      if (acceptedOrgs != null && !acceptedOrgs.isEmpty()) {
        for (OAuthGrantToken.OAuthGrantTokenOrgInfo org : acceptedOrgs) {
          OAuthRefreshToken.OAuthRefreshTokenOrgInfo.Builder acceptedOrg = OAuthRefreshToken.OAuthRefreshTokenOrgInfo
              .newBuilder()
              .setZid(org.getZid())
              .setZidtype(org.getZidtype())
              .setServiceName(org.getServiceName());
          accBuilder.addOAuthRefreshTokenOrgInfo(acceptedOrg);
        }
      }
      JSONObject secretInfo = oauthParams.getSecretInfo();
      // Only internal mobile clients need secret info. Without a client object the check is false
      // and no key is added.
      boolean isMobileClient = oauthParams.getOAuthClientObject() != null
          && OAuthClientType.getClienType(oauthParams.getOAuthClientObject().getClientType())
          .isInternalMobileClient();
      if (isMobileClient) {
        if (secretInfo == null) {
          // A mobile client arriving without secret info is rejected as duplicate_request.
          throw new OAuthException(OAuthException.OAuthErrorCode.duplicate_request);
        }
        // The mobile secret key is stored on the refresh token under the key name M_PRIVATE_KEY.
        // The device name is optional.
        accBuilder.addOAuthRefreshTokenKey(OAuthRefreshToken.OAuthRefreshTokenKey.newBuilder()
            .setKeyName("M_PRIVATE_KEY").setKeyValue(secretInfo.getString("mobile_secret_key")));
        if (secretInfo.has("mobile_device_name")) {
          accBuilder.setDeviceName(secretInfo.getString("mobile_device_name"));
        }
      }
      OAuthRefreshTokenURI refreshURI = OAuthResource.getOAuthRefreshTokenURI(
          grnttoken.getParent().getOauthAppGroupId(),
          grnttoken.getParent().getClientId());
      OAuthRefreshTokenURI resp = refreshURI.POST(accBuilder.build());
      String zaid = CSUtil.getZAIDFromZuid(grnttoken.getUserZid());
      // Audited as GENERATE_REFRESH_TOKEN, with the grant token as source and the client-portal
      // flag passed through.
      auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(),
          oauthParams.getOAuthClientObject().getClientType(), grnttoken.getUserZid(), zaid,
          oauthParams.getRemoteAddr(), resp.getResourceInstance(),
          grnttoken.getGrantToken(), oauthParams.getUserAgent(240),
          OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null,
          oauthParams.isClientPortal());
      return (String) refreshURI.getAttribute("Token");
    }
    return null;
  }

}
