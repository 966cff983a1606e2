package com.zoho.accounts.internal.oauth2;

import static com.zoho.accounts.OAuthResource.getOAuthDeviceTokenURI;
import static com.zoho.accounts.OAuthResource.getOAuthGrantTokenURI;
import static com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.OAuthResource.OAuthGrantTokenURI;
import com.zoho.accounts.OAuthResource.RESOURCE;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessGrantType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthTokenType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRequestType;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Util {

	static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

	/**
	 * generate Authorization code
	 */
	private static OAuthResponse generateAuthorizationCode(String userZuid, String zaid, List<ScopeDetails> scopes,
														   OAuthResponse response, OAuthParams oauthParams, long expiry) throws ResourceException {
		OAuthGrantToken.Builder oauthBuild = OAuthGrantToken.newBuilder().setRedirectUrl(oauthParams.getRedirectUri()).setGrantType(oauthParams.getGrantType().name())
				.setAccessType(oauthParams.getAccessType().getValue()).setExpiryTime(System.currentTimeMillis() + expiry).setGrantTokenInfo(oauthParams.getGrantTokenInfo());

		boolean isorgoauth = oauthParams.isOrgOAuth();

		// An org OAuth grant is owned by the org chosen below, not by the user.
		if (!isorgoauth) {
			oauthBuild.setUserZid(userZuid);
		}

		String[] approvedOrgsFromParams = oauthParams.getParameterArray("approvedOrgs");

		String applicationSelected = oauthParams.getParameter("applicationSelected");
		String customoauthAppData = oauthParams.getParameter("customoauthAppData");

		List<String> servicesWithNoOrgs = new ArrayList<String>();
		try {
			//generate token to service orgs based on approvedorgs list
			if (approvedOrgsFromParams != null) {
				RequestOAuthOrgInfo orgInf = getOrgInfo(oauthParams, approvedOrgsFromParams, userZuid);
				servicesWithNoOrgs = orgInf.getExcludedService();
				if (!servicesWithNoOrgs.isEmpty() && Boolean.parseBoolean(AccountsConfiguration
						.getConfiguration("oauth.no.org.usage.log", "false"))) {
					LOGGER.log(Level.INFO, "OAuth servicesWithNoOrgs usage client {0}", oauthParams.getClientId());
				}

				List<OAuthTokenOrgInfo> tokOrg = orgInf.getOrgInfo();

				if (!isorgoauth) {
					for (OAuthTokenOrgInfo oat : tokOrg) {

						OAuthGrantTokenOrgInfo.Builder grntTokenorgInfo = OAuthGrantTokenOrgInfo.newBuilder().setServiceName(oat.getServiceName())
								.setZid(oat.getZid()).setZidtype(oat.getZidType());

						oauthBuild.addOAuthGrantTokenOrgInfo(grntTokenorgInfo);

					}
				}

				// For org OAuth the first org in the list becomes the token owner, so at least one
				// approved org has to resolve or get(0) throws; only service org and app account
				// types record an approved client.
				if (isorgoauth) {
					oauthBuild.setUserZid(tokOrg.get(0).getZid());
					oauthBuild.setZidType(tokOrg.get(0).getZidType());
					if (tokOrg.get(0).getZidType() == ZIDType.SERVICEORG.getZidTypeAsInt()) {

						OrgType orgtype = OrgType.getServiceOrgType(tokOrg.get(0).getServiceName());
						oauthBuild.setOrgType(orgtype.getType());
						OAuthDBUtil.addServiceOrgApprovedClients(
								ServiceOrgUtil.getconvertedOrgType(orgtype.getType()), orgtype.getType(), tokOrg.get(0).getZid(),
								oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getRemoteAddr(), oauthParams.getUserAgent(240), scopes);

					} else if (tokOrg.get(0).getZidType() == ZIDType.APPACCOUNT.getZidTypeAsInt()) {

						OrgType orgtype = OrgType.getAppAccountOrgType(tokOrg.get(0).getServiceName());
						oauthBuild.setOrgType(orgtype.getType());
						OAuthDBUtil.addAccountOrgApprovedClients(zaid, tokOrg.get(0).getZid(), orgtype.getType(), oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getRemoteAddr(), oauthParams.getUserAgent(240), scopes);

					}
				}
			}
			//applications
			if (applicationSelected != null) {

				// Every application-based service must have a zid in this JSON, or getString
				// throws and the shared catch turns it into a general error.
				JSONObject applicationZids = new JSONObject(applicationSelected);

				Map<String, RequestOAuthOrgInfo> applicationOrgInfo = oauthParams.getOrgInfoDetail(Long.parseLong(userZuid));
				for (String serv : applicationOrgInfo.keySet()) {
					RequestOAuthOrgInfo thisApplication = applicationOrgInfo.get(serv);
					if (thisApplication.isApplicationBased()) {
						OAuthGrantTokenOrgInfo.Builder grntTokenorgInfo = OAuthGrantTokenOrgInfo.newBuilder().setServiceName(serv)
								.setZid(applicationZids.getString(serv))
								.setZidtype(ZIDType.APPLICATION_BASED.getZidTypeAsInt());
						oauthBuild.addOAuthGrantTokenOrgInfo(grntTokenorgInfo);
					}
				}
			}
			if (customoauthAppData != null) {

				JSONObject applicationIds = new JSONObject(customoauthAppData);
				Iterator<String> keys = applicationIds.keys();

				while (keys.hasNext()) {

					String servicename = keys.next();

					// Custom app ids are attached only for services that turn the prompt on; other
					// keys in the JSON are skipped without notice.
					String iscustomPromptEnabled = AppConfiguration.getConfiguration(servicename, "enable.customoauth.prompt", "false");

					if (iscustomPromptEnabled.equalsIgnoreCase("true")) {

						OAuthGrantTokenOrgInfo.Builder grntTokenorgInfo = OAuthGrantTokenOrgInfo.newBuilder().setServiceName(servicename)
								.setZid(applicationIds.getString(servicename))
								.setZidtype(ZIDType.APPLICATION_BASED.getZidTypeAsInt());
						oauthBuild.addOAuthGrantTokenOrgInfo(grntTokenorgInfo);

					}

				}


			}
		} catch (Exception e) {
			response.setErrorMessage(OAuthErrorCode.general_error);
		}

		// Scope approval stops at the first scope the user may not access, so scopes after it are
		// not added; a restricted scope sets the error but the grant token is still stored.
		for (ScopeDetails scope : scopes) {
			if (!OAuthScope.isRequestedScopeAccessableToUser(userZuid, scope.getScopeID(), scope.getOperationsAsInt(), scope.getScopeExposedType(), OAuthRequestType.EXTERNAL)) {
				response.setErrorMessage(OAuthErrorCode.restricted_scope);
				break;
			}

			OAuthGrantTokenScopes.Builder tokenScope = OAuthGrantTokenScopes.newBuilder().setScopeId(scope.getScopeID());
			// Scopes whose service ended up with no approved org are left out of the grant
			// entirely.
			if (servicesWithNoOrgs.contains(scope.getServiceName())) {
				continue;
			}

			// The NONE bit leaves allowed operations unset; otherwise ALL beats WRITE, which beats
			// the raw operation bits, so a scope carrying both ALL and WRITE gets every operation.
			if (!scope.getOperationsAsBitSet().get(OAuthScopeOperation.NONE.getValue())) {
				if (scope.getOperationsAsBitSet().get(OAuthScopeOperation.ALL.getValue())) {
					tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
				} else if (scope.getOperationsAsBitSet().get(OAuthScopeOperation.WRITE.getValue())) {
					tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
				} else {
					tokenScope.setAllowedOperations(scope.getOperationsAsInt());
				}
			}
			oauthBuild.addOAuthGrantTokenScopes(tokenScope);
		}

		String spaceID = getOAuthGroupForClientID(oauthParams.getClientId());
		OAuthGrantTokenURI accessURI = getOAuthGrantTokenURI(spaceID, oauthParams.getClientId());
		// Storing the built token yields its generated code through the "Token" attribute, which
		// becomes the response code; the stored resource is reused for the audit entry further
		// down.
		OAuthGrantTokenURI resp = accessURI.POST(oauthBuild.build());
		response.setCode((String) accessURI.getAttribute("Token"));

		// A user zuid of "-1" marks a grant with no user, which is not audited. Audit failures are
		// logged and never fail token generation.
		if (!"-1".equalsIgnoreCase(userZuid)) {
			OAuthAuditOpeation auditop = OAuthAuditOpeation.GENERATE_GRANT_TOKEN;
			Ticket ticket = null;
			int idp = -1;
			try {
				if (IAMUtil.getCurrentUser() instanceof Ticket) {
					ticket = (Ticket) IAMUtil.getCurrentUser();
					if (getClienType(oauthParams.getOAuthClientObject().getClientType()).isInternalMobileClient() && ticket.isNewUser()) {
						auditop = OAuthAuditOpeation.MOBILE_SIGN_UP_GRANT_TOKEN;
					}
					if (ticket.getPrimarySignInMode() != null) {
						idp = ticket.getPrimarySignInMode().getPrimaryMode();
					}
				} else {
					// With no Ticket, sign-up status and the identity provider come from temporary
					// auth token data held for this thread, if any.
					if (com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal() != null) {
						JSONObject atdetails = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
						if (atdetails.optBoolean("isSignup")) {
							auditop = OAuthConstants.OAuthAuditOpeation.MOBILE_SIGN_UP_GRANT_TOKEN;
						}
						if (atdetails.has("IDP")) {
							idp = atdetails.getInt("IDP");
						}
					}
				}
				auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), userZuid, zaid, oauthParams.getRemoteAddr(), resp.getResourceInstance(), null, oauthParams.getUserAgent(240), auditop, System.currentTimeMillis(), null, oauthParams.isClientPortal(), idp);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while pushing OAuthaudit", e);
			}
		}
		// The request's grant token is removed only after a new code has been stored.
		oauthParams.deleteGrantToken();

		return response;
	}

	/**
	 * Validate Code, refresh Token, client Details and Generate AccessToken
	 */
	public static OAuthResponse generateAccessToken(OAuthParams oauthParams) throws ResourceException, OAuthException, IAMException {
		OAuthAccessGrantType gtype = oauthParams.getGrantType();
		OAuthResponse response = new OAuthResponse();
		String deviceId = null;
		if (gtype != null && gtype == OAuthAccessGrantType.authorization_code) {
			String grntToken = oauthParams.getCode();
			if (!Util.isValid(grntToken)) {
				response.setErrorMessage(OAuthErrorCode.invalid_code);
				return response;
			}

			OAuthGrantToken grnttoken = oauthParams.getOauthGrantToken();
			// The stored grant token is keyed by this hash, so the raw code is never used for
			// lookup; a null hash skips both the lookup and the later delete.
			String tokenHash = getTokenHash(grntToken, false);

			if (grnttoken == null && tokenHash != null) {
				grnttoken = getOAuthGrantTokenURI(oauthParams.getOAuthClientObject().getParent().getOauthAppGroupId(), oauthParams.getClientId(), tokenHash).
						addSubResource(RESOURCE.OAUTHGRANTTOKENSCOPES.table()).
						addSubResource(RESOURCE.OAUTHGRANTTOKENORGINFO.table()).
						GET();

			}


			// Grants owned by "-1" are refused in the same way as unknown codes.
			if (grnttoken != null && !"-1".equalsIgnoreCase(grnttoken.getUserZid())) {
				if (grnttoken.getExpiryTime() > System.currentTimeMillis()) {

					//Masking
					LogsThreadLocal.encryptAndSetUserInfo(grnttoken.getGrantToken(), grnttoken.getUserZid(), CSUtil.getZAIDFromZuid(grnttoken.getUserZid()));

					OAuthClient authClient = oauthParams.getOAuthClientObject();
					// The secret is compared before the redirect URI; self clients are exempt from
					// the redirect match.
					if (authClient.getClientSecret().equals(oauthParams.getClientSecret())) {
						if (grnttoken.getRedirectUrl().equals(oauthParams.getRedirectUri())
								|| authClient.getClientType() == OAuthClientType.SELF_CLIENT.getType()) {
							String refreshToken = null;
							String refTokenHash = null;
							// Only offline grants issue a refresh token; the access token is bound
							// to the refresh token's hash, which stays null for online grants.
							if (grnttoken.getAccessType() == OAuthAccessType.OFFLINE.getValue()) {
								refreshToken = generateRefreshToken(grnttoken, oauthParams);
								refTokenHash = getTokenHash(refreshToken, false);
								if (authClient.getClientType() == OAuthClientType.MOBILE_APP.getType() || authClient.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType()) {
									response.setInternalAppStatus(true);
									try {
										String deviceInfo = oauthParams.getSecretInfo().optString("mobile_device_name");
										if (Util.isValid(deviceInfo)) {
											// A device name that parses as JSON is ignored; only a
											// plain string is recorded as the device and returned
											// as the device id.
											try {
												new JSONObject(deviceInfo);
											} catch (JSONException e) {
												deviceId = deviceInfo;
												OAuthDBUtil.addAccessedClientsToUserDevice(deviceInfo, oauthParams.getOAuthClientObject(), refTokenHash, grnttoken.getUserZid());
											}
										}
									} catch (Exception e) {
										LOGGER.log(Level.WARNING, null, e);
									}
								}
								response.setRefreshToken(refreshToken);
							}

							//check user has blocked email scope
							boolean isEmailRequired = isEmailRequired(grnttoken);
							if(isEmailRequired) {
								String jwtStr = getJWT(grnttoken.getUserZid(),oauthParams.getOAuthClientObject());
								response.setJWT(jwtStr);
							}

							String accessToken = generateAccessToken(grnttoken, refTokenHash, oauthParams);

							response.setAccessToken(accessToken);
							response.setTokenType(OAuthTokenType.Bearer);
							response.setDeviceId(deviceId);
							// Expiry is reported in milliseconds: 3600000 ms is one hour.
							response.setExpires(Long.valueOf(3600000L).intValue());

							if (oauthParams.getOAuthClientObject().getClientType() == OAuthClientType.SSO_MOBILEAPP.getType()) {
								OAuthDBUtil.addMobileAccessGrant(null, grnttoken.getUserZid(), oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getRemoteAddr(), oauthParams.getUserAgent(240));
							}
						} else {
							response.setErrorMessage(OAuthErrorCode.invalid_redirect_uri);
						}
					} else {
						response.setErrorMessage(OAuthErrorCode.invalid_client_secret);
					}
				} else {
					LOGGER.log(Level.INFO, "Grant Expired ");
					response.setErrorMessage(OAuthErrorCode.invalid_code);
				}
			} else {
				// A grant that is missing or has no owner maps to invalid_client when no client
				// was resolved, else invalid_code.
				if (oauthParams.getOAuthClientObject() == null) {
					response.setErrorMessage(OAuthErrorCode.invalid_client);
				} else {
					response.setErrorMessage(OAuthErrorCode.invalid_code);
				}
			}
			// The grant token is deleted whenever its hash was computed, on success and failure
			// alike, so each code can be exchanged only once.
			if (tokenHash != null) {
				getOAuthGrantTokenURI(oauthParams.getOAuthClientObject().getParent().getOauthAppGroupId(), oauthParams.getClientId(), tokenHash).DELETE();
			}
		} else {

			response.setErrorMessage(OAuthErrorCode.invalid_grant);
		}
		return response;
	}

	/**
	 * Device-flow exchange; the caller has already looked up the device token.
	 */
	public static OAuthResponse generateAccessToken(OAuthDeviceToken deviceToken, OAuthParams oauthParams) throws ResourceException, OAuthException, IAMException {
		OAuthResponse response = new OAuthResponse();
		if (deviceToken != null) {
			// device codes are valid for five minutes
			if (deviceToken.getCreatedTime() + 300000L > System.currentTimeMillis()) {
				String refreshToken = null;
				if (deviceToken.getAccessType() == OAuthAccessType.OFFLINE.getValue()) {
					refreshToken = generateRefreshToken(deviceToken, oauthParams);
					response.setInternalAppStatus(oauthParams.getOAuthClientObject().getClientType() == OAuthClientType.MOBILE_APP.getType() || oauthParams.getOAuthClientObject().getClientType() == OAuthClientType.SSO_MOBILEAPP.getType());
					response.setRefreshToken(refreshToken);
				}

				//check user has blocked email scope
				boolean isEmailRequired = isEmailRequired(deviceToken);
				if(isEmailRequired) {
					String jwtStr = getJWT(deviceToken.getUserZid(),oauthParams.getOAuthClientObject());
					response.setJWT(jwtStr);
				}

				// Unlike the authorization code path, the raw refresh token is passed here rather
				// than its hash.
				String accessToken = generateAccessToken(deviceToken, refreshToken, oauthParams);

				response.setAccessToken(accessToken);
				response.setTokenType(OAuthTokenType.Bearer);
				response.setExpires(Long.valueOf(3600000L).intValue());

			} else {
				LOGGER.log(Level.INFO, "Grant Expired ");
				response.setErrorMessage(OAuthErrorCode.invalid_code);
			}
		} else {
			if (oauthParams.getOAuthClientObject() == null) {
				response.setErrorMessage(OAuthErrorCode.invalid_client);
			} else {
				response.setErrorMessage(OAuthErrorCode.invalid_code);
			}

		}
		// The device token is deleted after any attempt with it, expired or not, so it cannot be
		// replayed.
		if (deviceToken != null) {
			getOAuthDeviceTokenURI(oauthParams.getOAuthClientObject().getParent().getOauthAppGroupId(), oauthParams.getClientId(), deviceToken.getDeviceToken())
					.DELETE();
		}
		return response;
	}

	/**
	 * User-level token: -1 for zid and soidType, with ZIDType.USER.
	 */
	public static String generateUserInternalRefreshToken(User user, String clientID, String zuid, String[] scopes, String zaid, String ipAddress, String userAgent) throws ResourceException, OAuthException, IAMException {
		return generateUserInternalRefreshToken(user, clientID, zuid, -1, ZIDType.USER, -1, scopes, zaid, ipAddress, userAgent);
	}

	public static String generateUserInternalRefreshToken(User user, String clientID, String zuid, long zid, ZIDType zidType, int soidType, String[] scopes, String zaid, String ipAddress, String userAgent) throws ResourceException, OAuthException, IAMException {
		// Checked before the client lookup so that an empty id fails as invalid_client.
		if (!Util.isValid(clientID)) {
			throw new OAuthException(OAuthErrorCode.invalid_client);
		}
		OAuthClient authClient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientID), clientID, false);
		// The final argument 1 and the null before the IP address are passed through unchanged to
		// the client-based overload.
		return generateUserInternalRefreshToken(user, authClient, zuid, zid, zidType, soidType, scopes, zaid, null, ipAddress, userAgent, 1);
	}

}
