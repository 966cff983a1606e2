package com.zoho.accounts.internal.oauth2;

import static com.zoho.accounts.Accounts.getOAuthAccessGrantScopesURI;
import static com.zoho.accounts.Accounts.getOAuthAccessGrantURI;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAccessGrant;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthDeviceTokenURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthInternalScope;
import com.zoho.accounts.mail.MailUtil.Generator.RandomCode;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OAuth2Util {

  static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

  private static OAuthResponse generateDeviceCode( String clientID, List<OAuthScopeDetails> scopes,
                          OAuthConstants.OAuthAccessGrantType grantType, OAuthConstants.OAuthAccessType accType, OAuthResponse response , final OAuthParams oauthParams) throws ResourceException
  {
    OAuthDeviceToken.Builder oauthBuild = OAuthDeviceToken.newBuilder();
    oauthBuild.setGrantType(grantType.name());
    oauthBuild.setAccessType(accType.getValue());
    for(OAuthScopeDetails scope : scopes ){
      OAuthDeviceTokenScopes.Builder tokenScope =  OAuthDeviceTokenScopes.newBuilder();
      tokenScope.setScopeId(scope.getGroupID());
      // A scope that carries NONE is stored without allowed operations; ALL and WRITE are widened
      // to the full sets, and ALL is checked first.
      if(!scope.getOperationsAsBitSet().get(OAuthScopeOperation.NONE.getValue()))
      {
        if(scope.getOperationsAsBitSet().get(OAuthScopeOperation.ALL.getValue()))
        {
          tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
        }
        else if(scope.getOperationsAsBitSet().get(OAuthScopeOperation.WRITE.getValue()))
        {
          tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
        }
        else
        {
          tokenScope.setAllowedOperations(scope.getOperationsAsInt());
        }
      }
      oauthBuild.addOAuthDeviceTokenScopes(tokenScope);
    }

    String spaceID = getOAuthGroupForClientID(clientID);
    OAuthDeviceTokenURI accessURI = OAuthResource.getOAuthDeviceTokenURI(spaceID, clientID);
    OAuthDeviceTokenURI resp = accessURI.POST(oauthBuild.build());
    // The device code and verification code are read back from the URI attributes after the POST,
    // so they exist only once the POST has completed.
    response.setCode((String)accessURI.getAttribute("Token"));
    response.setVerificationCode((String)accessURI.getAttribute("VCode"));

      // Audit failures are logged and ignored, so the device code is still returned.
      try
      {
        auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), "DEVICE", null, oauthParams.getRemoteAddr(), resp.getResourceInstance(), null, oauthParams.getUserAgent(240), OAuthAuditOpeation.GENERATE_GRANT_TOKEN, System.currentTimeMillis(), null);
      }
      catch (Exception e)
      {
        LOGGER.log(Level.WARNING, "Exception while pushing OAuthaudit", e);
      }


    return response;
  }

  public static String getVerificationURL()
  {
    return (String) AccountsConfiguration.DEVICE_VERIFY_URL.getValue();
  }

  public static long getResponseInterval()
  {
    return (long) AccountsConfiguration.DEVICE_RETRY_INTERVAL.getValue();
  }

  public static void updateApproveForDevice(OAuthParams oauthParams,OAuthDeviceToken devTok, String zuid, String zaid, int status) throws ResourceException
  {
    OAuthResource.getOAuthDeviceTokenURI(devTok.getParent().getOauthAppGroupId(), devTok.getParent().getClientId(), devTok.getDeviceToken())
      .PUT(OAuthDeviceToken.newBuilder().setVerificationStatus(status).setUserZid(zuid)
                                        .setUserLocation(DCLUtil.getLocation()).build());


    try
    {
      auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), zuid, zaid, oauthParams.getRemoteAddr(), devTok.getDeviceToken(), null, oauthParams.getUserAgent(240), OAuthAuditOpeation.UPDATE_VERIFY, System.currentTimeMillis(), null);
    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Exception while pushing OAuthaudit", e);
    }


  }
  public  static  void updateApprovedOrgsForDevice(OAuthParams oauthParams,OAuthDeviceToken devTok, long zuid) throws  ResourceException
  {

    try
    {
      Map<String, RequestOAuthOrgInfo> orgs = oauthParams.getOrgInfoDetail(zuid);
      List<OAuthDeviceTokenOrgInfo> grntTokenorgInfo = new ArrayList<>();
      // One builder is reused; each build() takes a snapshot, and every setter is called again
      // before each add.
      OAuthDeviceTokenOrgInfo.Builder approvedOrgInfo = OAuthDeviceTokenOrgInfo.newBuilder();
      String[] approvedOrgsFromParams = oauthParams.getParameterArray("approvedOrgs");
      String applicationSelected = oauthParams.getParameter("applicationSelected");
      if(approvedOrgsFromParams != null)
      {
        for (String aorgs :approvedOrgsFromParams) {
          // Each approved entry has the form "service.orgZid"; entries without exactly two parts,
          // or with an unknown service, are skipped.
          String serviceToOrgZid[] = aorgs.split("\\.");
          if (serviceToOrgZid.length == 2)
          {
            RequestOAuthOrgInfo requestorgsInfo = orgs.containsKey(serviceToOrgZid[0]) ? orgs.get(serviceToOrgZid[0]) : null;
            if(requestorgsInfo != null)
            {
              List<OAuthTokenOrgInfo> orgInfo = requestorgsInfo.getOrgInfo();
              for(OAuthTokenOrgInfo info : orgInfo)
              {
                if (info.getZid().equalsIgnoreCase(serviceToOrgZid[1])) {
                  approvedOrgInfo.setServiceName(info.getServiceName()).setZid(info.getZid()).setZidtype(info.getZidType());
                  grntTokenorgInfo.add(approvedOrgInfo.build());

                }
              }
            }
          }
        }
      }

      if(applicationSelected != null)
      {
        JSONObject applicationZids = new JSONObject(applicationSelected);
        for(String serv : orgs.keySet())
        {
          RequestOAuthOrgInfo thisApplication = orgs.get(serv);
          if(thisApplication.isApplicationBased())
          {
            // Every application-based service must have a key in applicationSelected, or getString
            // throws and the catch below drops all org info.
            approvedOrgInfo.setServiceName(serv).setZid(applicationZids.getString(serv)).setZidtype(OAuthToken.ZIDType.APPLICATION_BASED.getZidTypeAsInt());
            grntTokenorgInfo.add(approvedOrgInfo.build());
          }
        }
      }
      if (!grntTokenorgInfo.isEmpty())
      {
        OAuthDeviceTokenOrgInfo[] grantInfo = grntTokenorgInfo.toArray(new OAuthDeviceTokenOrgInfo[grntTokenorgInfo.size()]);
        RestProtoUtil.POST(OAuthResource.getOAuthDeviceTokenOrgInfoURI(devTok.getParent().getOauthAppGroupId(), devTok.getParent().getClientId(), devTok.getDeviceToken()), grantInfo);
      }

    } catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Exception while adding orginfo tokens", e);
    }
  }

  public static String getOAuthGroupForAccessTokenHash(String oauthTokenHash)
  {
    // A null hash throws NullPointerException here, unlike getOAuthGroupForClientID.
    String[] splited = oauthTokenHash.split("\\.");
    // A hash of the form "group.hash" names its group; any other shape falls back to the default
    // OAuth space.
    if(splited.length == 2)
    {
      return splited[0];
    }
    return OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
  }

  public static String getOAuthGroupForClientID(String clientID)
  {
    // A null client id or one without exactly one '.' maps to the default OAuth space.
    if( clientID != null)
    {
      String[] splited = clientID.split("\\.");
      if(splited.length == 2)
      {
        return splited[0];
      }
    }
    return OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
  }
  public static String getOAuthGroupForRefreshToken(String token)
  {
    String[] splited = token.split("\\.");
    // Refresh tokens carry their group as the first of three '.'-separated parts; other shapes use
    // the default OAuth space.
    if(splited.length == 3)
    {
      return splited[0];
    }
    return OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
  }

  public static String getDeviceSpaceID()
  {
    return OAuthAppGroup.OAUTH_DEVICE.getOAuthAppGroupID();
  }

  public static void addApprovedScopeToUser(User user, String clientZid, List<ScopeDetails> scopeDetails, String ipAddress, String userAgent) throws ResourceException{

    OAuthAccessGrant grnt =  getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid).GET();
    if(grnt == null)
    {
      OAuthAccessGrant.Builder oAuthGrntBuild = OAuthAccessGrant.newBuilder().setClientZid(clientZid).setIpAddress(ipAddress).setUserAgent(userAgent);
      if(scopeDetails != null) {
        for (ScopeDetails sd :scopeDetails) {
          OAuthAccessGrantScopes.Builder scope = OAuthAccessGrantScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(sd.getOperationsAsInt());
          oAuthGrntBuild.addOAuthAccessGrantScopes(scope);
        }
      }
      else
      {
        OAuthAccessGrantScopes.Builder scope = OAuthAccessGrantScopes.newBuilder().setScopeId(OAuthInternalScope.INTERNALTOKEN.name()).setAllowedOperations(OAuthScopeOperation.NONE.getValue());
        oAuthGrntBuild.addOAuthAccessGrantScopes(scope);
      }
      getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid).POST(oAuthGrntBuild.build());
    }
    else if (scopeDetails != null) {


      OAuthAccessGrantScopes allGrntScope[] = getOAuthAccessGrantScopesURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid).GETS();
      Map<String , OAuthAccessGrantScopes> grntScopeMap = new HashMap();
      if(allGrntScope != null)
      {
        for(OAuthAccessGrantScopes grn : allGrntScope)
        {
          grntScopeMap.put(grn.getScopeId(), grn);
        }
      }

      for (ScopeDetails sd : scopeDetails) {
        int allowedScopes = sd.getOperationsAsInt();
        boolean isneeded = true;
        OAuthAccessGrantScopes grntScope =   grntScopeMap.containsKey(sd.getScopeID()) ? grntScopeMap.get(sd.getScopeID()) : null;
        if(grntScope != null)
        {
          BitSet allowedScopesBitset = AccountsUtil.toBitSet(allowedScopes);
          BitSet alreadyApproved = AccountsUtil.toBitSet(grntScope.getAllowedOperations());
          // Operations are only ever added: the stored bits are ORed in, so an approval never
          // narrows an earlier one. With stored 0b0101 and requested 0b0011 the result is 0b0111.
          allowedScopesBitset.or(alreadyApproved);
          allowedScopes=AccountsUtil.toInt(allowedScopesBitset);
          // When the union adds nothing new, the write is skipped.
          if(allowedScopes == grntScope.getAllowedOperations())
          {
            isneeded = false;
          }
        }
        if(isneeded)
        {
          OAuthAccessGrantScopes.Builder scope = OAuthAccessGrantScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(allowedScopes);
          getOAuthAccessGrantScopesURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid, sd.getScopeID()).POSTONPUT(scope.build());
        }
      }
    }
  }

  public static String generateACSToken(String accessTokenHash ,OAuthClient client, String existingAcsKey, AccountsConstants.PushDeviceType pushDeviceType) throws IAMException
  {
    String zuid = null;
    try {

      // An access token already loaded on the client is preferred over a lookup by hash, so entry
      // 0 must belong to the same token as accessTokenHash.
      OAuthAccessToken tok = client.getOAuthAccessTokenCount() > 0 ? client.getOAuthAccessToken(0) : OAuthResource.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), accessTokenHash).GET();
      zuid = tok.getUserZid();
      String refreshToken = tok.getRefreshToken();
      // Without a refresh token there is no parent to store the key under, so the request fails as
      // invalid_client.
      if(refreshToken == null)
      {
        throw new IAMException(IAMErrorCode.Z101, OAuthErrorCode.invalid_client.getDescription());
      }
      String acsKey = pushDeviceType.getKeyName();
      OAuthInternalToken alreadyCreatedToken = OAuthResource.getOAuthInternalTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshToken).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHINTERNALTOKEN.TOKEN_NAME ,acsKey)).build().GET();
      // For SSO_MOBILEAPP clients an existing key is always reused, whatever existingAcsKey holds.
      if( alreadyCreatedToken != null && client.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType())
      {
        return alreadyCreatedToken.getTokenValue();
      }
      if(existingAcsKey != null)
      {
        // If the caller's key matches the stored one it is returned unchanged, so no new key is
        // issued or stored.
        if(alreadyCreatedToken != null && existingAcsKey.equals(alreadyCreatedToken.getTokenValue())) {
          return existingAcsKey;
        }
        else if (getAcsRefreshTokenKey(pushDeviceType, existingAcsKey) != null)
        {
          throw new IAMException(IAMErrorCode.OA112);
        }
      }
      // The key starts with the client zid and a '-', which getAcsRefreshTokenKey and
      // deleteAcsToken split on to find the client again; the zid must therefore contain no '-'.
      String acsKeyValue = client.getClientZid() + "-" + CodecUtil.md5(accessTokenHash, client.getClientZid(), String.valueOf(System.currentTimeMillis()), RandomCode.generate());
      OAuthInternalToken key = OAuthInternalToken.newBuilder().setTokenName(acsKey).setTokenValue(acsKeyValue).build();
      // An existing key for this device type is replaced in place, so each refresh token keeps at
      // most one key per device type created here.
      if (alreadyCreatedToken != null)
      {
        OAuthResource.getOAuthInternalTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshToken, alreadyCreatedToken.getTokenValue()).PUT(key);
      }
      else
      {
        OAuthResource.getOAuthInternalTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshToken).POST(key);
      }

      return acsKeyValue;

    }
    catch (ResourceException e)
    {
      LOGGER.log(Level.WARNING, "Exception while generating acs token user zuid "+zuid+" accesstokenhash "+accessTokenHash+" existingAcsKey "+existingAcsKey, e);
      throw new IAMException(IAMErrorCode.Z101, e.getErrorCodeObj().getDescription());
    }
    catch (Exception e)
    {
      // IAMExceptions raised inside the try, such as OA112, are rethrown with their own code and
      // logged only at FINE; other failures become Z101.
      if(e instanceof IAMException)
      {
        LOGGER.log(Level.FINE, "Exception while generating acs token user zuid "+zuid+" accesstokenhash "+accessTokenHash+" existingAcsKey "+existingAcsKey, e);
        throw new IAMException(((IAMException)e).getErrorCodeObj().getErrorCode(), ((IAMException)e).getMessage());
      }
      else {
        LOGGER.log(Level.WARNING, "Exception while generating acs token user zuid "+zuid+" accesstokenhash "+accessTokenHash+" existingAcsKey "+existingAcsKey, e);
        throw new IAMException(IAMErrorCode.Z101, e.getMessage());
      }
    }
  }

  public static OAuthInternalToken getAcsRefreshTokenKey(AccountsConstants.PushDeviceType pushDeviceType, String acsToken) throws IAMException
  {


    if(acsToken == null)
    {
      return null;
    }
    String acsParts [] = acsToken.split("-");
    String cID = acsParts[0];
    try {

      // The key is looked up by value alone under the client's group; the type check below stops a
      // key of another device type from being accepted.
      OAuthInternalToken acstok = OAuthResource.getOAuthInternalTokenURI(getAppGroupIDFromClientZID(cID), getClientfromClientZID(cID).getClientId(), "_@DOUBLE_SLASH@", acsToken).GET();
      if(acstok != null && pushDeviceType.getKeyName().equals(acstok.getTokenName()))
      {
        return acstok;
      }
      else
      {

        // When the key's client zid has a configured migration client id, the lookup is repeated
        // under that client; with no such entry the result is null.
        String newClientId = AccountsConfiguration.getConfiguration("oauth.acs.migration.client.id." + cID, null);
        if(newClientId == null)
        {
          return null;
        }
        acstok = OAuthResource.getOAuthInternalTokenURI(getOAuthGroupForClientID(newClientId), newClientId, "_@DOUBLE_SLASH@", acsToken).GET();
        if(acstok != null && pushDeviceType.getKeyName().equals(acstok.getTokenName()))
        {
          return acstok;
        }
      }
    }
    catch (ResourceException e)
    {
      throw new IAMException(IAMErrorCode.Z101, e.getErrorCodeObj().getDescription());
    }
    return null;

  }

  public static boolean deleteAcsToken(String acsToken) throws IAMException
  {
    if(acsToken == null)
    {
      return false;
    }
    String acsParts [] = acsToken.split("-");
    String cID = acsParts[0];
    try {
      OAuthClient client = getClientfromClientZID(cID);
      // SSO_MOBILEAPP keys are never deleted here, yet true is reported, matching generateACSToken
      // which always reuses them.
      if( client.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType())
      {
        return true;
      }
      OAuthInternalToken acstok = OAuthResource.getOAuthInternalTokenURI(getAppGroupIDFromClientZID(cID), getClientfromClientZID(cID).getClientId(), "_@DOUBLE_SLASH@", acsToken).GET();
      if(acstok == null)
      {
        return false;
      }
      // The delete uses the parent refresh token from the found record, since the lookup above did
      // not know it.
      return OAuthResource.getOAuthInternalTokenURI(acstok.getParent().getOauthAppGroupId(), acstok.getParent().getClientId(), acstok.getParent().getRefreshToken(), acsToken).DELETE();
    }
    catch (ResourceException e)
    {
      LOGGER.log(Level.WARNING, "Exception while generating acs token ", e);
      throw new IAMException(IAMErrorCode.Z101, e.getErrorCodeObj().getDescription());
    }
  }

}
