package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.CharacterEncoding;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey;
import com.zoho.accounts.OAuthResourceProto.OAuthKeys;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessGrantType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthInternalScope;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthTokenType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthTokenRevokeReason;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Util {
	
	static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

	private static JSONObject getPayLoad(String zuid, OAuthClient client) throws JSONException, ResourceException {
		String zaid = CSUtil.getZAIDFromZuid(zuid);
        AccountsProto.Account.User user = Accounts.getUserURI(zaid, zuid).addSubResource(
        		Accounts.RESOURCE.USEREMAIL.table(),
                new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true)
        ).GET();
        // The primary-email lookup comes first; when it returns no rows, the user's email resource
        // is fetched instead.
        UserEmail email = user.getUserEmailList() != null && user.getUserEmailList().size() > 0 ? user.getUserEmailList().get(0) : null;
        if(email == null){
            email = Accounts.getUserEmailURI(zaid, zuid).GET();
        }
		JSONObject jobj = new JSONObject();
		jobj.put("iss", "accounts.zoho.com");
		jobj.put("at_hash", "HK6E_P6Dh8Y93mRNtsDB1Q");
		// Without an email, the email, email_verified and sub claims are all left out, and the
		// payload keeps only the fixed and client claims.
		if(email!=null){
			jobj.put("email_verified", email.getIsVerified());
			jobj.put("email", email.getEmailId());
			jobj.put("sub", getUserClaimID(user, client));
		}
		jobj.put("azp", client.getClientId());
		jobj.put("aud", client.getClientId());

		jobj.put("iat", getTimeInSeconds());
		// The expiry is 2880 seconds after issue, which is 48 minutes. getTimeInSeconds is called
		// twice, so iat and exp can differ by one extra second.
		jobj.put("exp", getTimeInSeconds()+2880);
		return jobj;
	}

	private static Long getTimeInSeconds() {
		return System.currentTimeMillis()/1000;
	}


	/**
	 * The open-id parent client property, when set, takes the place of the client's own zid.
	 * Clients sharing a parent then get the same claim value for a user.
	 */
	public static String getUserClaimID(AccountsProto.Account.User user, OAuthClient client) throws ResourceException {
		String clientZid = getClientPropertyValue(client, OAuthClientPropertiesConstants.OAUTH_OPEN_ID_PARENT_CLIENT.getOAuthClientProperty());
		if(clientZid == null) {
			clientZid = client.getClientZid();
		}
		return com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthOpenIdClaim(getAppGroupIDFromClientZID(clientZid), clientZid,  user.getZuid());
	}


	private static String getJWT(String zuid, OAuthClient client) throws ResourceException {
        try{
            JSONObject payLoad = getPayLoad(zuid, client);
            OAuthKeys[] oauthKeys = OAuthResource.getOAuthKeysURI().GETS();
            // nextInt(n) returns 0..n-1, so any stored key may be chosen; the "- 1) + 1" cancels
            // out. An empty key list makes nextInt throw IllegalArgumentException, which is not
            // caught here.
            int randomNum = new SecureRandom().nextInt((oauthKeys.length - 1) + 1);
            OAuthKeys selectedKey = oauthKeys[randomNum];
            // The header is built from the same randomly chosen key that signs the token, so its
            // key_id names the key a verifier must use.
            JSONObject header = getHeader(selectedKey);
            byte[] payLoadBytes = payLoad.toString().getBytes(CharacterEncoding.UTF_8.getValue());
            String payLoadString = CodecUtil.BASE64_ENCODE(payLoadBytes);
            byte[] headerBytes = header.toString().getBytes(CharacterEncoding.UTF_8.getValue());
            String headerString = CodecUtil.BASE64_ENCODE(headerBytes);
            // The signing input is header then payload, joined by a dot, each Base64-encoded from
            // its UTF-8 JSON; the signature is appended after a second dot.
            String dataWithoutSign = headerString + "." + payLoadString;
            String signature = getSignature(selectedKey, dataWithoutSign);
            String dataWithSign = dataWithoutSign + "." +signature;
            return dataWithSign;
        }catch(JSONException e){
            LOGGER.log(Level.WARNING, "Exception while JWT jObj  :::: ", e);
            throw new IAMException(IAMErrorCode.Z101, e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.WARNING, "Exception while JWT jObj  :::: ", e);
            throw new IAMException(IAMErrorCode.Z101, e);
        }
	}

	
	private static String getSignature(OAuthKeys selectedKey, String dataWithoutSign) throws ResourceException {
        try {
            byte[] privateKeyBytes = CodecUtil.BASE64_DECODE(selectedKey.getPrivateKey());
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(privateKey);
            // getBytes() here uses the platform default charset, while the header and payload were
            // encoded as UTF-8 above.
            sig.update(dataWithoutSign.getBytes());
            byte[] signatureBytes = sig.sign();
            return CodecUtil.BASE64_ENCODE(signatureBytes);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while creating signature :::: ", ex);
            throw new IAMException(IAMErrorCode.Z101, ex);
        }
	}

	private static JSONObject getHeader(OAuthKeys selectedKey) throws JSONException, ResourceException {
        JSONObject jobj = new JSONObject();
		jobj.put("alg", "RS256");
		jobj.put("key_id", selectedKey.getKeyId());
		jobj.put("typ", "JWS");
		return jobj;
	}


	private static boolean isEmailRequired(OAuthDeviceToken grnttoken) {
		if (grnttoken.getOAuthDeviceTokenScopesList() != null && !grnttoken.getOAuthDeviceTokenScopesList().isEmpty()) {
			List<OAuthDeviceTokenScopes> scopeList = grnttoken.getOAuthDeviceTokenScopesList();
			for(OAuthDeviceTokenScopes scope : scopeList){
				if(scope.getScopeId().toLowerCase().equals(OAuthInternalScope.EMAIL.name().toLowerCase())){
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isEmailRequired(OAuthGrantToken grnttoken) {
		if (grnttoken.getOAuthGrantTokenScopesList() != null && !grnttoken.getOAuthGrantTokenScopesList().isEmpty()) {
			List<OAuthGrantTokenScopes> scopeList = grnttoken.getOAuthGrantTokenScopesList();
			for(OAuthGrantTokenScopes scope : scopeList){
				if(scope.getScopeId().toLowerCase().equals(OAuthInternalScope.EMAIL.name().toLowerCase())){
					return true;
				}
			}
		}
		return false;
	}

	public static OAuthResponse generateAccessTokenFromRefershToken(OAuthParams oauthParams) throws ResourceException, IAMException, OAuthException{
		OAuthAccessGrantType gtype = oauthParams.getGrantType();
		OAuthResponse response = new OAuthResponse();

		// Only refresh_token and update_scopes_token are handled here; a null or other grant type
		// yields invalid_grant.
		if(gtype != null && (gtype.equals(OAuthAccessGrantType.refresh_token) || gtype.equals(OAuthAccessGrantType.update_scopes_token))){
			String refreshToken = oauthParams.getCode();
			if(!Util.isValid(refreshToken)){
				response.setErrorMessage(OAuthErrorCode.invalid_code);
				return response;
			}
			OAuthClient authClient = oauthParams.getOAuthClientObject();
			OAuthRefreshToken refToken = oauthParams.getOAuthRefreshToken();
			// A refresh token already loaded onto the params is reused; otherwise it is looked up
			// by app group, client id and token string.
			if(refToken == null) {
				refToken = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(authClient.getParent().
						getOauthAppGroupId(),oauthParams.getClientId(),refreshToken,false);
			}

			if(refToken != null){
				
				LogsThreadLocal.encryptAndSetUserInfo(refToken.getRefreshToken(),refToken.getUserZid() , CSUtil.getZAIDFromZuid(refToken.getUserZid()));
				boolean isMobileapp = OAuth2Util.isMobileApp(authClient);
				if(refToken.getIsActive() == 1){
					User u = null;

					// The user is loaded only for USER zid types. A failed lookup is logged and
					// leaves u null, and with u null the active, confirmation and
					// unconfirmed-token checks are skipped.
					try {
						if(refToken.getZidType() == ZIDType.USER.getZidTypeAsInt()) {
							u = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(refToken.getUserZid()));
						}
					} catch (IAMException e1) {
						LOGGER.log(Level.WARNING,null,e1);
					} 
					
					if (u != null) {
						if (!u.isActive()) {
							response.setErrorMessage(OAuthErrorCode.inactive_user);
							return response;
						}
						else if(!com.adventnet.iam.internal.Util.isISCAuthAllowedUser(u, false) && !ClientPortalUtil.isClientAccount(u.getZaid())) {
							// Unconfirmed users of a mobile app that sent x_mobileapp_migrated get
							// an unconfirmed-user token instead of a bare error.
							if(isMobileapp && oauthParams.getParameter("x_mobileapp_migrated") != null) {
								return getUnConfirmedMobileUserToken(response, u.getZaid(), u.getZUID(), refToken, oauthParams);
							}
							response.setErrorMessage(OAuthErrorCode.unconfirmed_user);
							return response;
						}
						// With the unconfirmed-token header set, this branch always returns. A
						// confirmed user gets already_verified, and a client with neither a mobile
						// app nor the announcement property gets nonconfigured_client.
						if(oauthParams.getHeader("X-MOBILE-UNCONFIRMED-TOKEN") != null) {
							
							boolean isConfigurationEnabled = isMobileapp || "true".equalsIgnoreCase(getClientPropertyValue(authClient, OAuthClientPropertiesConstants.OAUTH_UNCONFIRMED_ANNOUNCEMENT.getOAuthClientProperty()));
							if(isConfigurationEnabled) {
								if(u.isConfirmed()) {
									response.setErrorMessage(OAuthErrorCode.already_verified);
									return response;
								}
								return getUnConfirmedMobileUserToken(response, u.getZaid(), u.getZUID(), refToken, oauthParams);
							}
							response.setErrorMessage(OAuthErrorCode.nonconfigured_client);
							return response;
						}
					}
					try {
						
						// isMDMCheckNeeded returns false for a null user, so u is only
						// dereferenced here when it is set.
						if(isMobileapp && isMDMCheckNeeded(u)) {
							int status = getUserDeviceStatus(u.getZaid(), oauthParams.getHeader("X-MDM-Token"));
							if(status != AccountsConstants.DeviceTokenStatus.ACTIVE.getStatus()) {
								// Only a permanently blocked device revokes the refresh token; any
								// other non-active status, including -1 for a missing token, just
								// refuses this request.
								if(status == AccountsConstants.DeviceTokenStatus.PERMANENT_BLOCKED.getStatus()) {
									deleteRefreshToken(oauthParams.getOAuthClientObject(), refToken ,
											OAuthTokenRevokeReason.device_token_blocked, oauthParams.isClientPortal());
								}
								response.setErrorMessage(OAuthErrorCode.unauthorized_device);
								return response;
							}
						}
						
						if(gtype.equals(OAuthAccessGrantType.refresh_token)){
							response.setAccessToken(generateAccessToken(oauthParams, refToken));
							if(oauthParams.getAppDeviceId() != null) {
								response.setDeviceId(oauthParams.getAppDeviceId());
							}
							response.setTokenType(OAuthTokenType.Bearer);
							// Expiry is given in milliseconds: 3600*1000 is one hour for access
							// tokens, and 600*1000 below is ten minutes for scope-update tokens.
							response.setExpires(Long.valueOf(3600*1000).intValue());
							return response;
						}else if(gtype.equals(OAuthAccessGrantType.update_scopes_token)){
							response.setAccessToken(generateScopeUpdateToken(oauthParams, refToken));
							response.setTokenType(OAuthTokenType.update_scope);
							response.setExpires(Long.valueOf(600*1000).intValue());
						}
						return response;
					} catch (OAuthException e) {
						LOGGER.log(Level.WARNING, "exception while using access code.. ",e);
						response.setErrorMessage(OAuthErrorCode.general_error);
						return response;
					}
				}else{
					// For an inactive refresh token of a migrated mobile user, a 300-second temp
					// token and a URL carrying it are returned next to the inactive_refreshtoken
					// error.
					if(isMobileapp && refToken.getZidType() == ZIDType.USER.getZidTypeAsInt() && oauthParams.getHeader("x_mobileapp_migrated_s2") != null) {
						User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(refToken.getUserZid()));
						JSONObject jsonUserTempData = new JSONObject();
						jsonUserTempData.put("refresh_token", refToken.getRefreshToken());
						jsonUserTempData.put("client_id", refToken.getParent().getClientId());
						jsonUserTempData.put("zuid", user.getZUID());
						jsonUserTempData.put("APP_CID", oauthParams.getAppOriginalClientID());
						String token = CSPersistenceAPIImpl.generateTempToken(IAMUtil.getCurrentRequest(), user.getZaid(), String.valueOf(user.getZUID()), jsonUserTempData.toString(), true, 300L, AccountsConstants.TokenType.actrefToken.name());
						response.setExtraMessage("inc_token", token);
						response.setExtraMessage("inc_url","/oauth/v2/mobile/inactive/token?inc_token="+token);
					}
					response.setErrorMessage(OAuthErrorCode.inactive_refreshtoken);
				}
			}else{
				response.setErrorMessage(OAuthErrorCode.invalid_code);
			}
		}else{
			response.setErrorMessage(OAuthErrorCode.invalid_grant);
		}
		return response;
	}
	
	private static OAuthResponse getUnConfirmedMobileUserToken(OAuthResponse response, String zaid, long zuid, OAuthRefreshToken refToken, OAuthParams oauthParams) throws ResourceException {
		OAuthRefreshTokenKey key = OAuthResource.getOAuthRefreshTokenKeyURI(refToken.getParent().getOauthAppGroupId(), refToken.getParent().getClientId(), refToken.getRefreshToken(), "confirmation_code_count").GET();
		// The counter is kept per refresh token under confirmation_code_count. The first request
		// counts as 1, and a request that would make it 8 is refused with limit_reached.
		int count = 1;
		if(key != null) {
			count = IAMUtil.getInt(key.getKeyValue());
			count++;
		}
		if(count > 7) {
			response.setErrorMessage(OAuthErrorCode.limit_reached);
			return response;
		}
		try {
			
				JSONObject job = new JSONObject();
				job.put("ZUID", zuid);
				job.put("CID", refToken.getParent().getClientId());
				job.put("APP_CID", oauthParams.getAppOriginalClientID());
				String details = job.toString();
				
				// The temp token lives 5*60*1000 ms and is bound to the caller's user agent, cut
				// to 200, and remote address.
				String token = CSPersistenceAPIImpl.generateTempToken(zaid, String.valueOf(zuid), details, true, 5*60*1000L, AccountsConstants.TokenType.mobile_uncomfirmed.name(), oauthParams.getUserAgent(200), oauthParams.getRemoteAddr());
				response.setExtraMessage("unc_token", token);
				// The counter is stored only after the token was generated, so a failed generation
				// does not use up an attempt.
				OAuthResource.getOAuthRefreshTokenKeyURI(refToken.getParent().getOauthAppGroupId(), refToken.getParent().getClientId(), refToken.getRefreshToken(), "confirmation_code_count").POSTONPUT(OAuthRefreshTokenKey.newBuilder().setKeyName("confirmation_code_count").setKeyValue(String.valueOf(count)).build());
			
		}
		catch(Exception e) {
			
			LOGGER.log(Level.WARNING, null,e);
		}
		response.setErrorMessage(OAuthErrorCode.unconfirmed_user);
		return response;
	}
	
	
	
	
	
	
	/**
	 * The check applies only to org users whose highest-priority RESTRICTED_DEVICE_ACCESS policy
	 * parses to 1.
	 */
	public static boolean isMDMCheckNeeded(User u) {
		if(u == null || !u.isOrgUser()) {
			return false;
		}
		String policyValue = com.adventnet.iam.internal.Util.getHighPriorityAuthPolicy(u.getZuid(), "RESTRICTED_DEVICE_ACCESS");
		return policyValue != null && 1 == IAMUtil.getInt(policyValue);
	}
	
	public static IAMStatusCode.StatusCode validateMDMTokenDigest(HttpServletRequest requset, String mdmTokenDigest, User user) {
		try {
			mdmTokenDigest = CryptoUtil.EARDecrypt("accounts.ear.secret.label", mdmTokenDigest, false);
			// The decrypted digest must be "token:millis" with exactly two parts, which matches
			// what getMDMTokenDigest encrypts after its "mdm-" prefix.
			String[] data = mdmTokenDigest.split(":");
			if(data.length == 2 && !SigninUtil.isDigestExpired(IAMUtil.getLong(data[1]))) {
				// An unexpired digest returns MDM_TOKEN_EXCLUDE_IP_RESTRICTION when a verification
				// mode exists for this IP and token, and MDM_TOKEN_BLOCKED otherwise.
				return (IAMUtil.getUserVerificationMode(user, requset.getRemoteAddr(), data[0]) != null) ? IAMStatusCode.StatusCode.MDM_TOKEN_EXCLUDE_IP_RESTRICTION : IAMStatusCode.StatusCode.MDM_TOKEN_BLOCKED;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while decrypting MDM token digest ", e);
		}
		// A wrong format, an expired digest or a decryption failure all end as INVALID_DIGEST.
		return IAMStatusCode.StatusCode.INVALID_DIGEST;
	}
	
	public static String getMDMTokenDigest(String apiToken) throws Exception {
		// A token that is not valid yields null rather than a digest.
		return Util.isValid(apiToken) ? "mdm-"+CryptoUtil.EAREncrypt("accounts.ear.secret.label", apiToken+":"+System.currentTimeMillis(), false) : null;
	}
	
	
	public static int getUserDeviceStatus(String zaid, String deviceToken) {
		if(Util.isValid(zaid) && Util.isValid(deviceToken)) {
			try {
				return com.adventnet.iam.internal.Util.authDomainAPI.getUserDeviceStatus(zaid, deviceToken);
			} catch (IAMException e) {
				LOGGER.log(Level.SEVERE, "Exception whiile validating user device", e);
			}
		}
		// -1 stands for a missing zaid or token, or a lookup failure, and callers treat it as not
		// active.
		return -1;
	}
	
	
	
}
