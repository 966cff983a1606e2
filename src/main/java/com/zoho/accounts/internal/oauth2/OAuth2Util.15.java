package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class OAuth2Util
{

	static final  Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

	public static void sendMailForCrossOrg( String refreshToken , String handShakeId , User invitedUser , long userZuid , String serviceName , String description,OAuthToken.ZIDType zidType,int soidType) throws IAMException{
		try {
			User user =  com.adventnet.iam.internal.Util.USERAPI.getUser(userZuid);
			// If no user is found for userZuid, the method returns silently and no mail is sent.
			if(user != null) {
				String userEmail = user.getContactEmail();
				String digestType = AccountsConstants.DigestType.CROSS_ORG_OAUTH_INVITATION.dbValue();
				SendMail.MailType mailType = SendMail.MailType.CROSS_ORG_INVITATION;
				// Defaults to the cross-org invitation. Only a USER zidType switches both the
				// digest type and the mail template to the cross-user variant.
				if(zidType == OAuthToken.ZIDType.USER)
				{
					digestType = AccountsConstants.DigestType.CROSS_USER_OAUTH_INVITATION.dbValue();
					mailType = SendMail.MailType.CROSS_USER_INVITATION;
				}
				JSONObject argsdata = new JSONObject();
				// The argsdata stores a hash of the refresh token rather than the raw token.
				argsdata.put("refreshToken", OAuth2Util.getTokenHash(refreshToken,false));
				argsdata.put("handshakeId", handShakeId);
				argsdata.put("inviteduser", invitedUser.getZUID());
				argsdata.put("clientDescription",description);			
				argsdata.put("zidType",zidType.getZidTypeAsInt());			
				argsdata.put("soidType",soidType);
				
				// If the request has no current service, AaaServer is used as the sender. An
				// unknown target serviceName also falls back to AaaServer (line 69), so service is
				// expected to be non-null from here on.
				Service currentService = com.adventnet.iam.internal.Util.getCurrentService() !=null?com.adventnet.iam.internal.Util.getCurrentService():com.adventnet.iam.internal.Util.SERVICEAPI.getService("AaaServer");
				Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(serviceName);
				service = service != null ? service : com.adventnet.iam.internal.Util.SERVICEAPI.getService("AaaServer");
				argsdata.put("integrationService", service.getServiceName());
				
				AccountsProto.Account.Digest digestBuilder =AccountsProto.Account.Digest.newBuilder()
									.setZidType(mailType.getValue())
									.setZid(String.valueOf(user.getZUID()))
									.setServiceUrl(currentService.getServiceName())
									.setDigestType(digestType)
									.setArgsData(argsdata.toString())
									.setEmailId(handShakeId)
									.setExpiryTime(System.currentTimeMillis() + (30 * 24 * 60 * 60 * 1000L)).build();
									Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(digestBuilder);
									String digest = digestUri.getResourceInstance();
									// The digest resource instance comes back encrypted; it is
									// decrypted with the "iamsecret" key before being URL-encoded
									// into the invitation link, so the link carries the plain
									// digest.
									digest = com.adventnet.iam.CryptoUtil.decrypt("iamsecret", digest);
						
				String url = com.adventnet.iam.internal.Util.getIAMURL()+"/oauth/crossorg/invitation?DIGEST="+Util.encode(digest)+"&zidType="+zidType.getZidTypeAsInt();
				
				JSONObject dataJSON = new JSONObject();
				dataJSON.put("INVITED_DISPLAY_NAME", invitedUser.getDisplayName());
				dataJSON.put("CONTACTED_USER_NAME", user.getDisplayName());
				dataJSON.put("INVITED_CONTACT_EMAIL", invitedUser.getContactEmail());
				dataJSON.put("TO_SER", (Util.isValid(service.getDisplayName()) ? service.getDisplayName() : service.getServiceName()));
				dataJSON.put("FROM_SER", (Util.isValid(currentService.getDisplayName()) ? currentService.getDisplayName() : currentService.getServiceName()));
				dataJSON.put("DIGEST_URL", url);
				dataJSON.put("IMG_PATH", Util.getServerHome() + File.separator + ".." + File.separator + "images");		
				SendMail sendMail = SendMail.getNewInstance(mailType, userEmail, dataJSON);
				sendMail.setLanguage(user.getLanguage());
				sendMail.send();
			}
				
		}
		catch(Exception e) {
			// An IAMException from a called method is rethrown as-is; any other failure is logged
			// and replaced with a generic Z101.
			if(e instanceof IAMException) {
				throw (IAMException)e;
			}
			LOGGER.log(Level.SEVERE,"Exception while generating digest ",e);
			throw new IAMException(IAMException.IAMErrorCode.Z101);
		}
		
	}
	public static String getGrantToken(User user, String[] scopes, long expiryLPeriod, OAuthResourceProto.OAuthAppGroup.OAuthClient client, HttpServletRequest request,String description)  
	{
		try{
			// Access is denied when the org's API_ACCESS_ALLOWED policy value is "true". This
			// check runs before the scopes are checked for null.
			AccountsProto.Account.Policy pol = Accounts.getPolicyURI(user.getZaid(), "API_ACCESS_ALLOWED").GET();
			if(pol!=null && "true".equalsIgnoreCase(pol.getPolicyValue()))
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
			}
			String zuid = String.valueOf(user.getZUID());
			List<ScopeDetails> scopeDetails = null;
			// A null scopes array returns null with no grant created. Because every exception is
			// caught below, callers receive null for all failures, including policy denial and
			// scope mismatch.
			if(scopes == null) {
				return null; 
			}
			
			try {
			scopeDetails = OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(scopes, false));
			}catch(OAuthException e) 
			{
				throw new ICRESTException(ICRESTErrorCode.SCOPE_MISMATCH);
			}
			
			// Approved scopes are recorded for the user before the grant token is posted. If the
			// POST later fails, the approval stays recorded.
			addApprovedScopeToUser(user, client.getClientZid(), scopeDetails,request.getRemoteAddr(), request.getHeader("User-Agent")); 
			
			List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL> redirectUrls = client.getOAuthRedirectURLList();
			
			String redirecturl = "";
			
			if(redirectUrls!=null && !redirectUrls.isEmpty())
			{
				// Only the first registered redirect URL is used. With none registered, an empty
				// string is stored.
				redirecturl = client.getOAuthRedirectURL(0).getRedirectUrl();
			}
			
			description = description!=null?description:"";
			
			OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.Builder oauthBuild = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.
					newBuilder().setUserZid(zuid).setRedirectUrl(redirecturl).
															setGrantType(AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.authorization_code.name()).
															setAccessType(AccountsInternalConst.OAuthConstants.OAuthAccessType.OFFLINE.getValue()).
															setExpiryTime(System.currentTimeMillis()+expiryLPeriod).setGrantTokenInfo(description);
			
			for(ScopeDetails scope : scopeDetails)
			{
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes.Builder tokenScope = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes.newBuilder().setScopeId(scope.getScopeID()); 
		
				// When NONE is set, no allowed operations are set on the scope. Otherwise ALL
				// widens to every operation, WRITE widens to all write operations, and anything
				// else keeps the requested bits.
				if(!scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.NONE.getValue()))  
				{
					//allow only required operation 
					if( scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.ALL.getValue()) ) {
						//if already ALL then allow all operations
						tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
					}else if(scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.WRITE.getValue())){
						//if already WRITE THEN WRITEALL scope is enough 
						tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
					} else {
						tokenScope.setAllowedOperations(scope.getOperationsAsInt());
					}
				}
				oauthBuild.addOAuthGrantTokenScopes(tokenScope);
			}
			String spaceID = client.getParent().getOauthAppGroupId();
			OAuthResource.OAuthGrantTokenURI accessURI = com.zoho.accounts.OAuthResource.getOAuthGrantTokenURI(spaceID, client.getClientId());
			OAuthResource.OAuthGrantTokenURI resp = accessURI.POST(oauthBuild.build());
			
			String zaid = CSUtil.getZAIDFromZuid(zuid);
			auditOAuth("AaaServer", client.getClientZid(), client.getClientType(),
					zuid, zaid, request.getRemoteAddr(), resp.getResourceInstance(), null,request.getHeader("User-Agent"),AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.SELF_GRANT_TOKEN, System.currentTimeMillis(), null );
			// The token is read from the URI object that was posted, not from the response object;
			// the response is used only for the audit.
			return (String)accessURI.getAttribute("Token");
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while generation granttoken in ICREST format ",e);
			return null;
		}
		
		
	}

	public static String generateRefreshTokenForMigration(String clientId, String emailId, String ipAddress, String userAgent) throws ResourceException, OAuthException
	{
		User user = com.adventnet.iam.internal.Util.USERAPI.getUser(emailId);
		if(user != null)
		{
			OAuthResourceProto.OAuthAppGroup.OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientId), clientId, false);
			if(client != null && client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_EXTERNAL_PURPOSE_CLIENT.getType())
			{
				// Migration tokens are issued only to clients of type
				// INTERNAL_EXTERNAL_PURPOSE_CLIENT, with ZIDType.USER and the user's own ZUID and
				// ZOID.
				return generateUserInternalRefreshToken(user, client, String.valueOf(user.getZUID()), -1L, OAuthToken.ZIDType.USER, -1, null, String.valueOf(user.getZOID()), null, ipAddress, userAgent, 1, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.CROSS_DC_USER_MIGRATION_REFRESH_TOKEN);
			}
			else
			{
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
			}
		}
		else
		{
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_user);
		}
	}

	public static OAuthResponse generateTokensforClientCredentials(OAuthParams oauthParams) throws OAuthException,
																													ResourceException {

		List<ScopeDetails> scopedetails;
		try
		{
			List<OAuthScopeDetails> oAuthscopedtails = oauthParams.getScopesDetail();
			scopedetails =OAuthScope.getasScopeDetails(oAuthscopedtails);
		} catch (Exception e) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
		}
		// An empty scope list is rejected the same way as a failed scope lookup.
		if(scopedetails == null || scopedetails.isEmpty()) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
		}
		String zuid = oauthParams.getOAuthClientObject().getZid();
		// The client's own zid acts as the user zuid here and must be numeric, because
		// Long.parseLong throws on anything else. Scopes are approved only after the access token
		// has been created.
		OAuthResponse oauthresp =  generateAccessToken(scopedetails,zuid,oauthParams,oauthParams.getOrgInfoDetail(Long.parseLong(zuid)));
		addApprovedScopeToUser(com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(zuid), oauthParams.getOAuthClientObject().getClientZid()
							,scopedetails,oauthParams.getRemoteAddr(),oauthParams.getUserAgent(240));
		return oauthresp;
	}

	public static String getClientRedirectUrl(OAuthResourceProto.OAuthAppGroup.OAuthClient client,
											  AccountsInternalConst.OAuthConstants.OAuthRedirectType type){
		if(client != null){
			List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL> redirectUrlList = client.getOAuthRedirectURLList();
			// Returns the first URL whose type matches. Returns null for a null client, an empty
			// list or no match.
			if(redirectUrlList != null && redirectUrlList.size() > 0){
				for(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL url : redirectUrlList){
					if(url.getRedirectUrlType() == type.getValue()){
						return url.getRedirectUrl();
					}
				}
			}
		}

		return null;

	}

	public static OAuthResponse generateAccessToken(List<ScopeDetails> scopes,String zuid,
												OAuthParams params,Map<String,RequestOAuthOrgInfo> multipleOrgDetails
												) throws OAuthException, ResourceException, IAMException 
	{
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.Builder accBuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.
				newBuilder().setUserZid(zuid).setZidType(OAuthToken.ZIDType.USER.getZidTypeAsInt());
		for(ScopeDetails scope : scopes)
		{
			// A single scope the user cannot access rejects the whole request, and no token is
			// created.
			if(OAuthScope.isRequestedScopeAccessableToUser(zuid, scope.getScopeID(), scope.getOperationsAsInt(), scope.getScopeExposedType(), AccountsInternalConst.OAuthRequestType.EXTERNAL) )
			{
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes.Builder tokenScope = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes.
						newBuilder().setScopeId(scope.getScopeID()); 

				if(!scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.NONE.getValue()))  
				{
					//allow only required operation 
					if( scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.ALL.getValue()) ) {
						//if already ALL then allow all operations
						tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
					}else if(scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.WRITE.getValue())){
						//if already WRITE THEN WRITEALL scope is enough 
						tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
					} else {
						tokenScope.setAllowedOperations(scope.getOperationsAsInt());
					}
				}
				accBuilder.addOAuthAccessTokenScopes(tokenScope);
			}
			else 
				throw new OAuthException(OAuthException.OAuthErrorCode.restricted_scope);
		}
		if(multipleOrgDetails != null && !multipleOrgDetails.isEmpty())
		{
			
			for(String serviceName : multipleOrgDetails.keySet())
			{
				RequestOAuthOrgInfo requestOAuthOrgInfo = multipleOrgDetails.get(serviceName);
				List<OAuthTokenOrgInfo> orgInfo = requestOAuthOrgInfo.getOrgInfo();
				// Each service may carry at most one org entry. An empty list is allowed and
				// simply adds no org info.
				if(orgInfo.size() > 1)
				{
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
				}
				for(OAuthTokenOrgInfo info : orgInfo)
				{
					// An entry marked as having no configured org is rejected rather than stored.
					if(info.isNoOrgConfigured())
					{
						throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
					}
					OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo.Builder RTObuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo.
							newBuilder().setZidtype(info.getZidType()).setZid(info.getZid()).setServiceName(info.getServiceName());
					accBuilder.addOAuthAccessTokenOrgInfo(RTObuilder);
				}
			}
		}


		OAuthResource.OAuthAccessTokenURI accessURI = com.zoho.accounts.OAuthResource.getOAuthAccessTokenURI(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId());
		OAuthResource.OAuthAccessTokenURI resp = accessURI.POST(accBuilder.build());
		
		String zaid = CSUtil.getZAIDFromZuid(zuid);
        auditOAuth("AaaServer", params.getOAuthClientObject().getClientZid(), params.getOAuthClientObject().getClientType(),
                zuid, zaid, params.getRemoteAddr(), resp.getResourceInstance(), null,params.getUserAgent(240),AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_ACCESS_TOKEN, System.currentTimeMillis(), null, params.isClientPortal());
		
		String accessToken = (String)accessURI.getAttribute("Token");
		OAuthResponse response = new OAuthResponse();
		response.setAccessToken(accessToken);
		response.setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType.Bearer);
		// Expiry is passed in milliseconds: 60*60*1000 = 3,600,000 ms, one hour, narrowed to int
		// by intValue(). This figure is only reported to the caller; the stored token's lifetime
		// is not set here.
		response.setExpires(Long.valueOf(60*60*1000L).intValue()); //1hr
		return response;
	}

	public static void sendMailForThresholdReach(String key,long count,String duration)
	{
		String info = "Hi<br><br>"+key + " has reached throttle limit for duration of "+duration +".<br>"
				+ " A total number of "+ count+"<b> request created were unused by client.";
		Util.sendAlarm("Threshold reached for key "+key, info);
	}

	public static String getJWTForHandshakeId(String key, String handshakeId,User user) throws NoSuchAlgorithmException, InvalidKeyException {
		JSONObject headerjob = new JSONObject();
		headerjob.put("alg","HS256" );
		headerjob.put("typ","JWT");
		String ench = CodecUtil.BASE64_ENCODE(headerjob.toString().getBytes(),false);
		JSONObject body = new JSONObject();
		body.put("email",user.getContactEmail());
		body.put("email_verified",user.isConfirmed());
		body.put("iat",System.currentTimeMillis());
		// "iat" and "exp" are in milliseconds, not the seconds usually used in JWT claims. The
		// token is valid for 120,000 ms, which is two minutes.
		body.put("exp",System.currentTimeMillis()+120000);
		body.put("handshakeId",handshakeId);
		String encb = CodecUtil.BASE64_ENCODE(body.toString().getBytes(),false);
		String signPayLoad = ench+"."+encb;
		SecretKey macKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(macKey);
		// The signature covers header and body exactly as encoded above, joined by a dot. Any
		// change to the encoding of either part must also apply to the returned string, or the
		// signature will not verify.
		byte[] digest = mac.doFinal(signPayLoad.getBytes());
		String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		return ench+"."+encb+"."+sig;
	}


	public static String getReducedhandshakeID(String handshakeId,boolean isverified) throws IAMException {
		// Only three-segment ids are reduced; any other shape is returned unchanged. An unverified
		// id is treated as verified when validateTempToken finds it as an actrefToken, otherwise
		// it is returned as given.
		if(handshakeId.split("\\.").length == 3){
			if(!isverified && CSPersistenceAPIImpl.validateTempToken(handshakeId, AccountsConstants.TokenType.actrefToken.name()) != null) {
				isverified = true;
			}
			if(isverified) {
				try {
					// Only the last dot-separated segment is replaced by its SHA-1 hex; the first
					// two segments and the trailing dot are kept. For "a.b.c" the result is "a.b."
					// followed by sha1Hex("c").
					handshakeId = handshakeId.substring(0,handshakeId.lastIndexOf(".")+1)+CodecUtil.sha1Hex(handshakeId.substring(handshakeId.lastIndexOf(".")+1,handshakeId.length()));
				} catch (Exception e) {
					LOGGER.log(Level.WARNING,"Exception while hashing handshakeid",e);
					throw new IAMException(IAMException.IAMErrorCode.Z101);
				}
			}
		}
		return handshakeId;
	}

	public static boolean isUserConsentRequired( OAuthResourceProto.OAuthAppGroup.OAuthClient client, Map<String,RequestOAuthOrgInfo> orgInfo ) throws ResourceException, OAuthException {

		// Consent is skipped only for CUSTOM_ORG_SPACE clients with the no-prompt property set to
		// true. For these clients every service must have exactly one configured org, otherwise an
		// exception is thrown rather than prompting.
		if(client != null && client.getClientId().startsWith(OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID()) &&
				Boolean.parseBoolean(getClientPropertyValue(client, 
						AccountsInternalConst.OAuthClientPropertiesConstants.NO_PROMPT_FOR_CLIENT.getOAuthClientProperty())))
		{
			// orgInfo must be non-null on this path. An empty map passes every check and returns
			// false.
			for(String serv : orgInfo.keySet())
			{
				RequestOAuthOrgInfo orgDetails = orgInfo.get(serv);
				List<OAuthTokenOrgInfo> info = orgDetails.getOrgInfo();
				if(info.size() != 1)
				{
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
				}
				if(info.get(0).isNoOrgConfigured())
				{
					throw new OAuthException(OAuthException.OAuthErrorCode.no_org);
				}
			}
			return false;
		}
		else {
			return true;
		}
	}
}
