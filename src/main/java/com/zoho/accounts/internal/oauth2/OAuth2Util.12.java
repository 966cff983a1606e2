package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IAMUtil.TokenType;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthAccessTokenURI;
import com.zoho.accounts.OAuthResource.OAuthMobileUserDeviceClientsURI;
import com.zoho.accounts.OAuthResource.OAuthRefreshTokenURI;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthTokenRevokeReason;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Util {
	
	static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());
	
	
	

	public static RequestOAuthOrgInfo getOrgInfo(OAuthParams oauthParams, String approvedOrgsFromParams[], long userZuid) throws OAuthException   {

		List<String> servicesWithNoOrgs 	= 	new ArrayList();
		List<OAuthTokenOrgInfo> soInf		= 	new ArrayList();

		try {
			Map<String, RequestOAuthOrgInfo> orgs = oauthParams.getOrgInfoDetail(userZuid);

			if(approvedOrgsFromParams != null && approvedOrgsFromParams.length > 0) {
				for(String aorgs : approvedOrgsFromParams) {

					// Each approved entry is expected as "service.orgZid"; entries that do not
					// split into exactly two parts, such as "crm" or "crm.a.b", go to
					// servicesWithNoOrgs.
					String[] serviceToOrgZid = aorgs.split("\\.");

					if(serviceToOrgZid.length == 2) {

						RequestOAuthOrgInfo requestOAuthOrgInfo = null;
						if(orgs.containsKey(serviceToOrgZid[0])) {
							requestOAuthOrgInfo = orgs.get(serviceToOrgZid[0]);
						}

						if(requestOAuthOrgInfo != null) {
							List<OAuthTokenOrgInfo> orgInfo = requestOAuthOrgInfo.getOrgInfo();
							for(OAuthTokenOrgInfo info : orgInfo) {
								// Org ids match case-insensitively and only the first match per
								// entry is kept; entries naming an unknown service or org are
								// dropped silently.
								if(info.getZid().equalsIgnoreCase(serviceToOrgZid[1])) {									
									soInf.add(info);
									break;
								}
							}
						}
					}
					else {
						servicesWithNoOrgs.add(aorgs);
					}
				}
			}

			RequestOAuthOrgInfo reqInf 		= 	new RequestOAuthOrgInfo(soInf,servicesWithNoOrgs);
			return reqInf;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting multiple orgs in database", e);
			throw new OAuthException(OAuthErrorCode.general_error);
		}
	}
	
	
	
	

	public static boolean deleteAccessToken(String accessToken, boolean isHashed, OAuthTokenRevokeReason reason) throws ResourceException {

		// Returns false for an invalid token or one not found; a raw token is hashed first so
		// lookup is always by hash.
		if(Util.isValid(accessToken)) 
		{
			if(!isHashed) 
			{
				accessToken = OAuth2Util.getTokenHash(accessToken, false);
			}

			// The client is resolved from the stored token's parent, so the caller need not know
			// the app group or client id.
			OAuthAccessToken tok = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(accessToken),"_@DOUBLE_SLASH@",accessToken).GET();
			if(tok != null) 
			{					
				OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(tok.getParent().getOauthAppGroupId(), tok.getParent().getClientId(), false);
				return deleteAccessToken(tok, client, reason);
			}
		}

		return false;
	}

	public static boolean deleteAccessToken(OAuthAccessToken tok, OAuthClient oauthclient, OAuthTokenRevokeReason reason) throws ResourceException {
		boolean result = false;
		if(tok != null && oauthclient != null) 
		{		
			OAuthAccessTokenURI resultUri = 	OAuthResource.getOAuthAccessTokenURI(tok.getParent().getOauthAppGroupId(), tok.getParent().getClientId(), tok.getAccessToken());

			// Auditing happens only when the DELETE reports success.
			result = resultUri.DELETE();
			if(result) {
				// Outside a request context the audit records "local" and "UNKNOWN" instead of
				// client address and agent.
				String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getRemoteAddr() : "local";
				String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
				String zaid = CSUtil.getZAIDFromZuid(tok.getUserZid());
				// The audit reason is always user_accesstoken_revoked; the reason parameter is not
				// used here.
				OAuth2Util.auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), tok.getUserZid(), zaid, ipAddress, tok.getAccessToken(),OAuthTokenRevokeReason.user_accesstoken_revoked.getReason(), uAgent, OAuthAuditOpeation.DELETE_ACCESS, System.currentTimeMillis(), null);
			}
		}
		return result;
	}
	
	public static OAuthRefreshToken getRefreshTokenObject(String refToken) throws IAMException {
		OAuthRefreshToken redf = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(refToken, true);
		return redf;
	}

	public static boolean isActiveToken(UserDevice device) {
		try {
			OAuthRefreshToken redf = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(device.getRefreshToken(), true);
			return OAuth2Util.isActiveToken(redf);
		} catch (IAMException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting current access token", e);
		}
		return false;
	}

	public static boolean isActiveToken(OAuthRefreshToken refToken) {
		if(refToken != null) {
			// Only the value 1 counts as active; a null token is inactive.
			return refToken.getIsActive() == 1;
		}
		return false;
	}

	public static String cloneRefreshToken(OAuthClient newClient,OAuthRefreshToken refToken,boolean deleteExistingRefreshToken,String ipAddress, String userAgent){
		// The copy keeps every field of the old token, including user and device name; only the
		// parent client differs, through the URI it is posted under.
		OAuthRefreshToken newRefreshToken = OAuthRefreshToken.newBuilder().mergeFrom(refToken).build();
		OAuthRefreshTokenURI newTokenURI = OAuthResource.getOAuthRefreshTokenURI(newClient.getParent().getOauthAppGroupId(), newClient.getClientId());
		try {
			OAuthRefreshTokenURI resp = newTokenURI.POST(newRefreshToken);
			OAuth2Util.auditOAuth("AaaServer", newClient.getClientZid(), newClient.getClientType(),refToken.getUserZid(),IAMUtil.getCurrentUser().getZaid(), ipAddress, resp.getResourceInstance(), OAuthTokenRevokeReason.user_accesstoken_revoked.getReason(),userAgent, OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null);
			
			OAuthClient oldclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(refToken.getParent().getOauthAppGroupId(), refToken.getParent().getClientId(), false);
			
			if(Util.isValid(refToken.getDeviceName())) 
			{
				try 
				{
					// A device name that parses as JSON throws nothing, so only plain-text names
					// reach the catch block and have their device client entry repointed.
					new JSONObject(refToken.getDeviceName()); // only non-JSON device names get their device client entry moved
				} 
				catch (JSONException e) 
				{
					OAuthMobileUserDeviceClientsURI deviceclienturi = OAuthDBUtil.getMobileUserDeviceClientsUri(refToken.getDeviceName(),IAMUtil.getCurrentUser().getZuid(),oldclient.getClientZid(),true);
					deviceclienturi.PUT(OAuthMobileUserDeviceClients.newBuilder().setClientZid(newClient.getClientZid()).setRefreshToken(resp.getResourceInstance()).build());
				}
			}
			// The old token is deleted only after the new one is stored and the device entry
			// repointed; if POST fails, the ResourceException skips this and the old token stays
			// valid.
			deleteRefreshToken(oldclient, refToken, OAuthTokenRevokeReason.mobile_client_migration, false);
			OAuthDBUtil.addMobileAccessGrant(IAMUtil.getCurrentUser().getZaid(),IAMUtil.getCurrentUser().getZuid(),newClient.getClientZid(),ipAddress,userAgent);
			// Returns null when any step throws ResourceException, including after the new token
			// was already created.
			return (String)newTokenURI.getAttribute("Token");
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while creating new refresh token", e);
		}
		return null;
	}

	public static OAuthAccessToken getAccessTokenForMFAApp() {
		// Returns null unless the current request was authenticated with an OAuth token or the
		// lookup fails.
		if(IAMUtil.getCurrentTokenType() == TokenType.OAUTHTOKEN) {
			String accToken = IAMUtil.getCurrentTicket();
			String accTokenHash = OAuth2Util.getTokenHash(accToken, true);
			try {
				OAuthAccessToken tok = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(accTokenHash),"_@DOUBLE_SLASH@",accTokenHash).GET();
				return tok;
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting current access token", e);
			}
		}
		return null;
	}

	public static void removeAllApiSessions(User u) throws IAMException {
		// When the configuration flag is off, password reset leaves all API sessions in place.
		if(!AccountsConfiguration.IS_OAUTH_SEESION_EXPIRES_PASSWORD_RESET.toBooleanValue()){
			return;
		}
		List<OAuthClient> retLis = OAuth2Util.getAllUserApprovedClients(u);
		if(retLis != null) {
			for(OAuthClient re : retLis) {
				// SSO mobile clients go through device-aware handling; every other client loses
				// all its refresh tokens and its access grant.
				if(re.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
					checkAndDeleteSSOToken(re, u);
				} else {
					deleteToken(re, u);
				}
			}
		}
	}

	private static void deleteToken(OAuthClient re, User u) {
		try {
			List<OAuthRefreshToken> toklis = re.getOAuthRefreshTokenList();
			for(OAuthRefreshToken rt : toklis) {
				OAuth2Util.deleteRefreshToken(re, rt, OAuthTokenRevokeReason.user_revoked, false);
			}
			(Accounts.getOAuthAccessGrantURI(u.getZaid(), u.getZUID(), re.getClientZid())).addHeader("X-Refresh-Token-Deleted", "true").DELETE();
			
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while deleting refresh token", e);
		}
	}

	public static void deleteClientTokens(User u, boolean deleteAppSesion, boolean removeApiTokens) throws IAMException {
		if(!AccountsConfiguration.IS_OAUTH_SEESION_EXPIRES_PASSWORD_RESET.toBooleanValue()){
			return;
		}
		// With both flags false no clients are fetched.
		if(deleteAppSesion || removeApiTokens) {
			List<OAuthClient> retLis = OAuth2Util.getAllUserApprovedClients(u);
			if(retLis != null) {
				for(OAuthClient re : retLis) {
					if(deleteAppSesion) {
						if(re.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
							checkAndDeleteSSOToken(re, u);
						} else if(re.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType()) {
							deleteToken(re, u);
						}
					}
					// Internal mobile clients are excluded from API token removal, so they are
					// cleared only through deleteAppSesion.
					if(removeApiTokens && !AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(re.getClientType()).isInternalMobileClient()) {
						deleteToken(re, u);
					}
				}
			}
		}
	}

	private static void checkAndDeleteSSOToken(OAuthClient client, User u) {
		List<OAuthRefreshToken> toklis = client.getOAuthRefreshTokenList();
		checkAndDeleteSSOToken(client, toklis, u, OAuthTokenRevokeReason.password_reset);
	}

	private static void checkAndDeleteSSOToken(OAuthClient client, List<OAuthRefreshToken> refTokens, User u, OAuthTokenRevokeReason reason) {
		try {
			// Devices are indexed by refresh token so each client token is matched to its device
			// in one lookup; devices without a token are skipped.
			Map<String, UserDevice> maps = new HashMap<String, UserDevice>();
			UserDevice uds[] = Accounts.getUserDeviceURI(u.getZaid(), String.valueOf(u.getZUID())).GETS();
			if(uds != null) {
				for (UserDevice ud : uds) {
					if(Util.isValid(ud.getRefreshToken())){
						maps.put(ud.getRefreshToken(), ud);
					}
				}
			}
			for(OAuthRefreshToken rt : refTokens) {
				UserDevice ud = maps.get(rt.getRefreshToken());
				// A refresh token with no matching device record is deleted rather than
				// inactivated.
				if(ud == null){
					deleteRefreshToken(client, rt, OAuthTokenRevokeReason.password_reset_sso_token_removal, false);
				} else if(!ud.getIsPrimary() && !ud.getIsVerified() && AccountsConfiguration.REMOVE_SECONDARY_DEVICES_ON_SESSIONINVALIDATE.toBooleanValue()){
					deleteRefreshToken(client, rt, OAuthTokenRevokeReason.password_reset_sso_token_removal, false);
					Accounts.getUserDeviceURI(u.getZaid(), String.valueOf(u.getZUID()), ud.getDeviceTokenApl()).DELETE();
				} else {
					OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.Builder pdon = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.newBuilder();
					// A value of 2 marks the token as inactive but kept, so isActiveToken (which
					// accepts only 1) reports false while activeRefershToken can restore it.
					pdon.setIsActive(2);
					OAuthResource.getOAuthRefreshTokenURI(rt.getParent().getOauthAppGroupId(), rt.getParent().getClientId(), rt.getRefreshToken()).PUT(pdon.build());
					String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
					String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
					String zaid = CSUtil.getZAIDFromZuid(rt.getUserZid());
					OAuth2Util.auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), rt.getUserZid(), zaid, ipAddress, rt.getRefreshToken(), null , uAgent, OAuthAuditOpeation.INACTIVATE_MOBILE_REFRESH_TOKEN, System.currentTimeMillis(), null);
				}
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Exception while deleting SSO token", e);
		}
	
	}

	public static void activeRefershToken(UserDevice device) {
		if(device != null && Util.isValid(device.getRefreshToken())) {
			try {
				OAuthRefreshToken rt = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(device.getRefreshToken(), true);
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.Builder pdon = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.newBuilder();
				// Setting 1 restores a token inactivated with 2, making isActiveToken true again.
				pdon.setIsActive(1);
				OAuthResource.getOAuthRefreshTokenURI(rt.getParent().getOauthAppGroupId(), rt.getParent().getClientId(), rt.getRefreshToken()).PUT(pdon.build());
				OAuthClient oauthclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(rt.getParent().getOauthAppGroupId(), rt.getParent().getClientId(), false);
				String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
				String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
				String zaid = CSUtil.getZAIDFromZuid(rt.getUserZid());
				OAuth2Util.auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), rt.getUserZid(), zaid, ipAddress, rt.getRefreshToken(), null , uAgent, OAuthAuditOpeation.ACTIVATE_MOBILE_REFRESH_TOKEN, System.currentTimeMillis(), null);
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while changing SSO token", e);
			}
		}
	}

	public static boolean deleteOAuthClient(String clientId) {
		// A null group id is passed through to the three-argument overload.
		return OAuth2Util.deleteOAuthClient(null, clientId);
	}
	
	public static boolean deleteOAuthClient(String groupId, String clientId) {
		return OAuth2Util.deleteOAuthClient(groupId,clientId,null);
	}
}
