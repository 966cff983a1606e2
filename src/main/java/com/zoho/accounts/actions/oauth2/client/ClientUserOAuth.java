/*
 * Handles OAuth 2 requests for users of client-portal accounts: the authorization page flow for
 * browsers and mobile apps, the token endpoint for authorization_code and refresh_token grants,
 * two JWT-based remote logins, an auth-token-to-OAuth exchange, a native mobile id-token exchange,
 * and a profile lookup. validate() runs first and fills the shared params and oauthErrorCode
 * fields, and each handler reads them. Most handlers first check that the client's app group id
 * equals the portal account's zaid and that the client type suits the handler. They then build an
 * OAuthResponse, or an error response carrying the stored code and state, and commit it. JWT
 * checks run through getJsonFromJWT, then verifySignature, then verifyTimeCriteria.
 */
package com.zoho.accounts.actions.oauth2.client;

import static com.adventnet.iam.internal.Util.USERAPI;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.security.ActionRule;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken.AuthTokenScope;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer.ClientFederatedConsumerDetails;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer.ClientFederatedDetails;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.actions.oauth2.OAuthUserAction;
import com.zoho.accounts.actions.unauth.SignOut;
import com.zoho.accounts.internal.AuthResponse;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthDBUtil;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthTokenType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthTokenRevokeReason;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <P>
 * Manage oauth 2 flow for ZohoPortal Application base users .
 * </p>
 *
 */

public class ClientUserOAuth extends ZohoActionSupport {

	private static final long	serialVersionUID	= -7280391898220111943L;

	/**
	 * Request parameters, built in validate() with client-portal mode on. Every handler reads it,
	 * so it stays null until validate() has run.
	 */
	private OAuthParams   params = null;

	/**
	 * First error found so far. validate() sets it, and the handlers also set it as their checks
	 * fail. A non-null value at the end of a handler turns the reply into an error response.
	 */
	private OAuthErrorCode oauthErrorCode = null;

	/**
	 * OAuth User Action Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(OAuthUserAction.class.getName());

	/**
	 * 10 minutes in milliseconds (600000). verifyTimeCriteria rejects any JWT whose validity
	 * window is wider than this.
	 */
	private static final long JWT_EXPIRY_TIME = 10 * 60 * 1000L;

	/**
	 * 12 hours in milliseconds (43200000). This is the upper bound on the token_expiry claim
	 * accepted by handelClientTokenRemoteLogin.
	 */
	private static final long ACCESS_MAX_EXPIRY_TIME= 12 * 60 * 60 * 1000L;

	/**
	 * Validation errors are stored in oauthErrorCode instead of being thrown, so the handler still
	 * runs and reports the stored code in its own response format.
	 */
	@Override
	public void validate() {
		 
		params = new OAuthParams(request);
		// The client-portal flag is set before validateParams runs, so validation sees it.
		params.setClientPortal(true);
		try {
			params.validateParams();
		} catch (OAuthException e) {
		 	// A failed OAuth validation keeps its specific code. A ResourceException is logged and
		 	// reduced to general_error.
		 	oauthErrorCode = e.getErrorCode();
		}   catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while Validating params : ",e);
			oauthErrorCode = OAuthErrorCode.general_error;
		}
	}
	
	/**
	 * Authorization (consent) page request. It returns ERROR with an OAuthException value, NONE
	 * after redirecting straight to the grant when nothing new needs approval, or SUCCESS with the
	 * values the consent view needs.
	 */
	public String handelGetRequest() throws IOException {
		
		if(oauthErrorCode != null) {
			setValue("OAuthException", new OAuthException(oauthErrorCode));
			return ERROR;
		}
		// With no signed-in user, -1 stands in the rate-limit key, so the key is still built.
		long zuid =  -1;
		if(IAMUtil.getCurrentUser() != null) {
			zuid =  IAMUtil.getCurrentUser().getZUID();
		}
		// Rate-limit key from the client id and zuid. For example, client "C1" and user 42 give
		// "C1###GRANT###42". It is stored as the hip_username attribute before the sign-in count
		// is updated and checked.
		String hipUserName = params.getClientId()+"###GRANT###"+zuid;
		request.setAttribute("hip_username", hipUserName);
		DosControllerUtil.setUserSignInCount(request);

		try {
			OAuthClient client = params.getOAuthClientObject();
			// A client's REQUEST_PER_MINUTE property replaces the default maximum. A non-numeric
			// value makes Long.parseLong throw, and the generic catch turns that into
			// general_error.
			String clientLimit=OAuth2Util.getClientPropertyValue(client, OAuthClientPropertiesConstants.REQUEST_PER_MINUTE.getOAuthClientProperty()); 
			long limit = DosControllerUtil.getMaxAllowedSignInCount();
			if(clientLimit!=null) {
				limit=Long.parseLong(clientLimit);
			}
			if(DosControllerUtil.isUnderHIPControl(request, limit)) {
				setValue("OAuthException", new OAuthException(OAuthErrorCode.access_denied));
				return ERROR;
			}
			if(client == null) {
				setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
				return ERROR;
			}
			// The client's app group must be the current user's account (zaid). Otherwise a client
			// registered to one portal could be used by users of another.
			String groupID = OAuth2Util.getAppGroupIDFromClientZID(params.getClientId());
			if(oauthErrorCode == null && !groupID.equals(IAMUtil.getCurrentUser().getZaid())) {
				setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
				return ERROR;	
			}
			// This flow accepts only the EXTERNA_USER and EXTERNAL_CLIENTOAUTH client types.
			if(client.getClientType() != OAuthConstants.OAuthClientType.EXTERNA_USER.getType() &&
					client.getClientType() != OAuthConstants.OAuthClientType.EXTERNAL_CLIENTOAUTH.getType()) {
				setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
				return ERROR;
			}
			// getMissedScopesForUser supplies the scopes that need approval. With prompt=consent,
			// or with the token grant type, the full requested list is shown instead. Otherwise an
			// empty or null result skips the page and issues the grant at once.
			List<OAuthScopeDetails> scopeDetails = OAuthUserAction.getMissedScopesForUser(params);
			boolean isConsentNeeded = request.getParameter("prompt") != null && "consent".equalsIgnoreCase(request.getParameter("prompt"));
			if(params.getGrantType() == OAuthConstants.OAuthAccessGrantType.token) {
				isConsentNeeded  = true;
			}
			if(isConsentNeeded) {
				scopeDetails = params.getScopesDetail();
			}
			else if(scopeDetails == null || scopeDetails.isEmpty()) {
				handleGrantToken(IAMUtil.getCurrentUser(), null, false);
				return NONE;
			}
			// The account is read only to show its name and zaid on the consent page.
			Account acc = Accounts.getAccountURI(IAMUtil.getCurrentUser().getZaid()).GET();
			setValue("ScopeandOrgInfo", OAuth2Util.scopesasJSON(scopeDetails, request));
			setValue("scopeDetailsParam", OAuthUserAction.getAsScopeDetailAsParam(scopeDetails));
			setValue("reqOriginUrl", request.getRequestURL().toString());
			setValue("clientName", client.getClientName());
			setValue("redirectUrl", params.getRedirectUri());
			setValue("queryParams", request.getQueryString());
			setValue("account", acc.getAccountName());
			setValue("accountID", acc.getZaid());
			setValue("isClientPortal", true);
			// True only for the token grant type with a client that is not INTERNAL_CLIENT_OAUTH.
			setValue("grantType", params.getGrantType() == OAuthConstants.OAuthAccessGrantType.token && client.getClientType() != OAuthConstants.OAuthClientType.INTERNAL_CLIENT_OAUTH.getType());
			return SUCCESS;
		
		} catch (OAuthException e) {
			setValue("OAuthException", e );
			return ERROR;
		}   catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client",e);
			setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
			return ERROR;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client",e);
			setValue("OAuthException", new OAuthException(OAuthErrorCode.general_error));
			return ERROR;
        } 
	}

	/**
	 * Mobile authorization. Without a signed-in user it redirects to the portal login. Otherwise
	 * it resolves the registered redirect URL, approves the requested scopes without a consent
	 * page, and redirects with the grant. Errors are sent to that URL as ?error=code.
	 */
	public void handelMobileAppGetRequest() throws IOException {

		User user = IAMUtil.getCurrentUser();
		if(user == null ) {
			ClientPortalUtil.redirectLogin(request, response, null);
			return;
		}
		String groupID = OAuth2Util.getAppGroupIDFromClientZID(params.getClientId());
		// A zaid mismatch is only recorded here. It is reported after the redirect URL is known,
		// so the error reaches the caller's URL.
		if(oauthErrorCode == null && !groupID.equals(user.getZaid())) {
			oauthErrorCode = OAuthErrorCode.invalid_client;
		}
		String redirectURL = null;
		try {
			
			// The request's redirect_uri is compared case-insensitively with each registered URL,
			// and the stored value of the first match is used. With no match, redirectURL stays
			// null.
			if(params.getOAuthClientObject().getOAuthRedirectURLCount() > 0 ) {
				for (OAuthRedirectURL redURl : params.getOAuthClientObject().getOAuthRedirectURLList()) {
					if(redURl.getRedirectUrl().equalsIgnoreCase( request.getParameter("redirect_uri"))) {
						redirectURL = redURl.getRedirectUrl();
						break;
					}
				}
			}
			if(oauthErrorCode != null) {
				response.sendRedirect(redirectURL+"?error="+oauthErrorCode.name());
				return;
			}
			OAuthClient client = null;
			try {
				client=  params.getOAuthClientObject();
			} catch (IAMException e1) {
				LOGGER.log(Level.WARNING, "Exception while getting client",e1);
			}
			boolean isMobileApp = false;
			
			// Only EXTERNA_MOBILE clients pass. If the client fails to load, it stays null and is
			// rejected here as invalid_client.
			if(client != null && client.getClientType() == OAuthConstants.OAuthClientType.EXTERNA_MOBILE.getType()) {
				isMobileApp = true;
			}
			if(!isMobileApp) {
				response.sendRedirect(redirectURL+"?error="+OAuthErrorCode.invalid_client.name());
				return;
			}                                             
			List<OAuthScopeDetails> oAuthscopedtails = params.getScopesDetail();
			List<ScopeDetails> scopeDetails = OAuthScope.getasScopeDetails(oAuthscopedtails);
			// Requested scopes are recorded as approved for the user, together with the remote
			// address and user agent, so no consent page is shown.
			if(scopeDetails != null) { 
				OAuth2Util.addApprovedScopeToUser(user, params.getOAuthClientObject().getClientZid(), scopeDetails, request.getRemoteAddr(),
						params.getUserAgent(240));
			}
			// forcelogout=true clears the portal's user cookies for this account before the grant
			// is issued.
			if("true".equalsIgnoreCase(request.getParameter("forcelogout"))) {
				String zaid = user.getZaid();	
				SignOut.removeClientPortalUserCookies(request, response, zaid );
			}
			handleGrantToken(user, redirectURL, true);
		} catch (OAuthException e) {
			sendErrorResponse(e.getErrorCode(), redirectURL);
			SignOut.removeClientPortalUserCookies(request, response, user.getZaid() );
		}   catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client",e);
			sendErrorResponse(OAuthErrorCode.invalid_client, redirectURL);
			SignOut.removeClientPortalUserCookies(request, response, user.getZaid() );
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client",e);
			sendErrorResponse(OAuthErrorCode.general_error, redirectURL);
			SignOut.removeClientPortalUserCookies(request, response, user.getZaid() );
        } 
		return;
	}
	
	/**
	 * Generates an authorization code for the user's zuid and zaid. If that fails, it builds an
	 * error response that still carries the request state. The mobile path appends the grant to
	 * the given redirect URL, and other paths let OAuthResponse form the URL. forceLogoutUser runs
	 * before the redirect is sent.
	 */
	private void handleGrantToken(User user, String redirectURL,boolean isMobileApp) throws IOException {
		OAuthResponse  oAuthResponse = null;
		OAuthErrorCode errorCode = null;
		try {
			 oAuthResponse = OAuth2Util.generateAuthorizationCode(params, user.getZuid(), user.getZaid());
		}   catch (ResourceException e) {
			errorCode = OAuthErrorCode.general_error;
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode",e);
		}
		if(errorCode != null || oAuthResponse == null) {
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(errorCode);
		}
		if(isMobileApp && redirectURL != null ) {
			redirectURL = oAuthResponse.getGrantRedirectURL(redirectURL, true);
		}
		else {
			redirectURL = oAuthResponse.getGrantRedirectURL(true,false);
		}
		OAuthUserAction.forceLogoutUser(request, response,isMobileApp);
		response.sendRedirect(redirectURL);
	}
	
	/**
	 * Appends the code name as the only query string. For example, ".../cb" with invalid_client
	 * gives ".../cb?error=invalid_client".
	 */
	private void sendErrorResponse(OAuthErrorCode e , String redirectURL) throws IOException {
		response.sendRedirect(redirectURL+"?error="+e.name());
		} 
	
	/**
	 * Token endpoint. The zaid taken from the request must equal the client's group id.
	 * authorization_code calls generateAccessToken. refresh_token is rate-limited and then calls
	 * generateAccessTokenFromRefershToken. Any other grant type gives invalid_grant. The JSON
	 * reply reports its expiry in milliseconds.
	 */
	public void handelAccessTokenRequest() throws IOException {
		OAuthResponse  oAuthResponse = null;
		String groupID = OAuth2Util.getAppGroupIDFromClientZID(params.getClientId());
	
		String reqZAID = ClientPortalUtil.getCurrentZAID(request);

		if(oauthErrorCode == null && (reqZAID == null ||  !groupID.equals(reqZAID)) ){		
			oauthErrorCode= OAuthErrorCode.invalid_client;
		}

		if(oauthErrorCode == null ) {
		if(params.getGrantType() == OAuthConstants.OAuthAccessGrantType.authorization_code) {
			try {
				 oAuthResponse = OAuth2Util.generateAccessToken(params);
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting AccessToken",e);
				// Token limits keep their own codes: OA117 gives refresh_token_limit_reached and
				// OA116 gives access_token_limit_reached. Every other resource error becomes
				// general_error.
				if(e.getErrorCodeObj()==IAMErrorCode.OA117)
				{
					oauthErrorCode = OAuthErrorCode.refresh_token_limit_reached;
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.OA116)
				{
					oauthErrorCode = OAuthErrorCode.access_token_limit_reached;
				}
				else
				oauthErrorCode = OAuthErrorCode.general_error;
			} catch (OAuthException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting AccessToken",e);
				oauthErrorCode = e.getErrorCode();
			}
		}
		else if(params.getGrantType() == OAuthConstants.OAuthAccessGrantType.refresh_token) {
			try {
				// The refresh key uses the client id and the code parameter, e.g.
				// "C1###REFRESH###tok". Each client and token pair is counted against the limit.
				String hipUserName = params.getClientId()+"###REFRESH###"+params.getCode();
				request.setAttribute("hip_username", hipUserName);
				DosControllerUtil.setUserSignInCount(request);
				OAuthClient client = params.getOAuthClientObject();
				String clientLimit=OAuth2Util.getClientPropertyValue(client, OAuthClientPropertiesConstants.REQUEST_PER_MINUTE.getOAuthClientProperty()); 
				long limit = DosControllerUtil.getMaxAllowedSignInCount();
				if(clientLimit!=null) {
					limit=Long.parseLong(clientLimit);
				}
				// When the limit is hit, access_denied is committed at once and the method
				// returns. Status 401 is set only when the client has any
				// UNAUTHORIZED_FOR_ACCESS_DENIED value, and this early reply skips the
				// milliseconds expiry flag.
				if(DosControllerUtil.isUnderHIPControl(request, limit)) {
					oAuthResponse = new OAuthResponse();
					oAuthResponse.setState(params.getState());
					oAuthResponse.setErrorMessage(OAuthErrorCode.access_denied);
					String throwStatusError=OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(),OAuthClientPropertiesConstants.UNAUTHORIZED_FOR_ACCESS_DENIED.getOAuthClientProperty()); 
					if(throwStatusError != null) {
						response.setStatus(401);
					}
					oAuthResponse.getCommitResponse(response, true);
					return;
				}
				oAuthResponse = OAuth2Util.generateAccessTokenFromRefershToken(params);
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting AccessToken",e);
				oauthErrorCode = OAuthErrorCode.general_error;
			} catch (OAuthException e) {
				oauthErrorCode = e.getErrorCode();
			}
		}
		else {
			oauthErrorCode= OAuthErrorCode.invalid_grant;
		}
		}
		// Any stored error, or a grant branch that produced nothing, yields an error response that
		// keeps the request state.
		if(oauthErrorCode != null || oAuthResponse == null) {
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		oAuthResponse.isExpiresInMilliSeconds(true);
		oAuthResponse.getCommitResponse(response, true);
	}
	
	/**
	 * Mobile SSO through the client's own backend. It calls the client's first redirect URL with
	 * user_token and verifies the returned JWT with the client's shared key. It then maps the
	 * email claim to a portal user, adding one when allowed, validates that user, approves scopes
	 * and issues a refresh token.
	 */
	public void handelMobileAppRemoteLogin() throws IOException {
		OAuthResponse  oAuthResponse = null;
		String groupID = OAuth2Util.getAppGroupIDFromClientZID(params.getClientId());
		params.setClientUser(true);
		String reqZAID = ClientPortalUtil.getCurrentZAID(request);
		if (oauthErrorCode == null && (reqZAID == null || !groupID.equals(reqZAID))) {
			oauthErrorCode = OAuthErrorCode.invalid_client;
		}
		try {
			// Only CLIENTPORTAL_APP_JWT_LOGIN clients pass. A client that fails to load also ends
			// as invalid_client.
			if (params.getOAuthClientObject() == null || params.getOAuthClientObject().getClientType() != OAuthConstants.OAuthClientType.CLIENTPORTAL_APP_JWT_LOGIN.getType()) {
				oauthErrorCode = OAuthErrorCode.invalid_client;
			}
		} catch (IAMException e1) {
			LOGGER.log(Level.SEVERE, "Exception while getting Client", e1);
			oauthErrorCode = OAuthErrorCode.invalid_client;
		} catch (OAuthException e) {
			oauthErrorCode = e.getErrorCode();
		}
		if (oauthErrorCode == null) {
			if (params.getGrantType() == OAuthConstants.OAuthAccessGrantType.client_mobile_sso) {
				// "-" stays as the body when nothing is read. Log lines then still show a value,
				// and the JWT parse of "-" fails instead of the body being null.
				String jwtResponse = "-";
				try {
					
					// The first registered redirect URL is the endpoint called. user_token is
					// URL-encoded as UTF-8 into its query string.
					OAuthRedirectURL url = params.getOAuthClientObject().getOAuthRedirectURL(0);
					String user_token = request.getParameter("user_token");
					String connecturl = url.getRedirectUrl() + "?user_token=" + URLEncoder.encode(user_token, "UTF-8");
					// Portals listed in the CLIENT_USER_OAUTH_BLOCK_PORTAL_ID comma-separated
					// setting are refused before any outbound call.
					if(AccountsConfiguration.CLIENT_USER_OAUTH_BLOCK_PORTAL_ID.checkCommaSpearatedList(reqZAID, false)) {
						throw new OAuthException(OAuthErrorCode.client_portal_blocked);
					}
					// Read and connect timeouts come from configuration, defaulting to 60000 ms
					// and 10000 ms.
					byte[] bytes = CSUtil.connectAndGetAsBytes(connecturl, Integer.parseInt(AccountsConfiguration.getConfiguration("clientUserOAUth.ReadTimeOut", "60000")), Integer.parseInt(AccountsConfiguration.getConfiguration("clientUserOAUth.ConnectTimeOut", "10000")), true, true);
					if (bytes != null) {
						try {
							jwtResponse = new String(bytes, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							LOGGER.log(Level.WARNING, "Exception while geting from bytes", e);
						}
					}
					String userEmail = verifyAndGetUser(params.getOAuthClientObject(), jwtResponse);
					Account.User user = null;
					// A user missing from the portal is added only when the portal allows auto-add
					// by JWT and is under its user limit. With auto-confirm allowed, the new email
					// is marked verified, and the user is then read again.
					if (userEmail != null) {
						user = AuthenticationUtil.getUserWithSubResourceForClient(reqZAID, userEmail, true);
						if (user == null && ClientPortalUtil.isAutoAddUserAllowedByJWT(reqZAID)) {
							if (ClientPortalUtil.isUserAllowedForMaxUsers(reqZAID)) {
								Locale locale = request.getLocale();
								String zuid = com.adventnet.iam.internal.Util.clientPortalAPI.addUser(reqZAID, userEmail, null, null, null, userEmail, null, null, Calendar.getInstance(locale).getTimeZone().getID(), request.getRemoteAddr(), IAMUtil.getDomain(connecturl), Util.getUserAgent(request, 100), false);
								if (ClientPortalUtil.isAutoConfirmAllowedByJWT(reqZAID,params.getOAuthClientObject()) ) {
									Accounts.getUserEmailURI(reqZAID, zuid).PUT(UserEmail.newBuilder().setIsVerified(true).build());
								}

								if (zuid != null) {
									user = AuthenticationUtil.getUserWithSubResourceForClient(reqZAID, userEmail, true);
								}
							}
						}
					}
					if (user != null) {
						// The user's parent account must be of type CLIENT, or invalid_account is
						// thrown.
						Account account = Accounts.getAccountURI(user.getParent().getZaid()).GET();
						if (account == null || !account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
							throw new OAuthException(OAuthErrorCode.invalid_account);
						}
						// Runs the standard user checks with the zuid and the client id as the
						// openid. Failures collect in authResponse instead of being thrown, so
						// hasError() is checked next.
						AuthHeader ah = new AuthHeader();
						ah.setZuid(user.getZuid());
						ah.setOpenid(params.getClientId());
						AuthenticationParams authparamn = new AuthenticationParams(request);
						authparamn.setClientUser(true);
						AuthResponse authResponse = new AuthResponse(response, authparamn);
						Authenticator auUtil = Authenticator.getInstance(account, user, authResponse, ah);
						auUtil.validateUser();
						if (authResponse.hasError()) {
							LOGGER.log(Level.SEVERE, "Invalid User " + jwtResponse + " - " + authResponse.getErrroCode());
							oauthErrorCode = OAuthErrorCode.invalid_user;
						} else {
							String zuid = user.getZuid();
							List<OAuthScopeDetails> oAuthscopedtails = params.getScopesDetail();
							List<ScopeDetails> scopeDetails = OAuthScope.getasScopeDetails(oAuthscopedtails);
							// An empty or null scope list gives invalid_scope here, and no refresh
							// token is made. The remote token flow below does not apply this rule.
							if(scopeDetails != null && !scopeDetails.isEmpty()) {
							OAuth2Util.addApprovedScopeToUser(USERAPI.getUser(IAMUtil.getLong(user.getZuid())), params.getOAuthClientObject().getClientZid(), scopeDetails, request.getRemoteAddr(),
									params.getUserAgent(240));
							oAuthResponse = OAuth2Util.generateRefreshToken(zuid, params);
							}
							else {
								oauthErrorCode = OAuthErrorCode.invalid_scope;
							}
						}
					}
					else {
						oauthErrorCode = OAuthErrorCode.invalid_user;
					}
				}catch (ResourceException e) {
					LOGGER.log(Level.SEVERE, "Exception while getting AccessToken" + jwtResponse, e);
					oauthErrorCode = OAuthErrorCode.general_error;
			    } catch (OAuthException e) {
			    	LOGGER.log(Level.SEVERE, "Exception while getting AccessToken" + jwtResponse, e);
			    	oauthErrorCode = e.getErrorCode();
			    }
			    catch (JSONException e) {
			    	LOGGER.log(Level.SEVERE, "Exception while getting AccessToken" + jwtResponse, e);
			    	oauthErrorCode = OAuthErrorCode.general_error;
			     	
				} 
			} else {
				oauthErrorCode = OAuthErrorCode.invalid_grant;
			}
		}
		if (oauthErrorCode != null || oAuthResponse == null) {
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		oAuthResponse.getCommitResponse(response, true);
	}

	/**
	 * Returns the JWT's email claim. getString throws JSONException when the claim is missing, and
	 * the caller maps that to general_error.
	 */
	private static String verifyAndGetUser(OAuthClient oauthclient, String jwtResponse)
			throws JSONException, OAuthException {
		JSONObject respJson = getJsonFromJWT(oauthclient, jwtResponse);
		return respJson.getString("email");
	}

	/**
	 * Reads the key from the client's CLIENT_SHARED_KEY property. Every exception, including the
	 * specific OAuthException codes from the key-based overload, is logged and rethrown as
	 * general_error.
	 */
	public static JSONObject getJsonFromJWT(OAuthClient oauthclient, String jwtString) throws OAuthException {
		try {
			String key = OAuth2Util.getClientPropertyValue(oauthclient,
					OAuthClientPropertiesConstants.CLIENT_SHARED_KEY.getOAuthClientProperty());
			return getJsonFromJWT(key, jwtString);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting from JWT", e);
			throw new OAuthException(OAuthErrorCode.general_error);
		}
	}

	/**
	 * Parses a compact JWT, header.payload.signature, which needs exactly three pieces. The
	 * payload is decoded first, then the HMAC over "header.payload" is checked. email_verified
	 * must be true, and the time window is checked last.
	 */
	public static JSONObject getJsonFromJWT(String key, String jwtString) throws OAuthException {
		
		try {
			
		    // Pattern.quote is needed because split takes a regex, and a bare "." would match
		    // every character.
		    String[] pieces = jwtString.split(Pattern.quote("."));
		    if(pieces.length != 3) {
		    	throw new OAuthException(OAuthErrorCode.invalid_request);
		    }
		    byte[] decodedJsonPayLoad = CodecUtil.BASE64_DECODE(pieces[1]);
		    String jsonPayloadStr = new String(decodedJsonPayLoad, "UTF-8");
		    JSONObject jsonPayLoad= new JSONObject(jsonPayloadStr);
		    boolean isSignatureVerified = ClientUserOAuth.verifySignature(key, pieces[2], pieces[0] + "." + pieces[1]);
		    if(!isSignatureVerified) {
		    	throw new OAuthException(OAuthErrorCode.verification_failed);
		    }
		    // optBoolean returns false when the claim is absent, so a missing email_verified
		    // counts as unconfirmed.
		    if(!jsonPayLoad.optBoolean("email_verified")) {
		    	throw new OAuthException(OAuthErrorCode.unconfirmed_user);
		    }
		    
		    return ClientUserOAuth.verifyTimeCriteria(jsonPayLoad);
		    
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.WARNING, "Exception while getting from JWT", e);
			throw new OAuthException(OAuthErrorCode.verification_failed);
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while getting from JWT", e);
			throw new OAuthException(OAuthErrorCode.general_error);
		}
		
	}

	// Validity window comes from not_before/not_after (ms) or nbf/iat/exp (seconds) and may not exceed JWT_EXPIRY_TIME
	private static JSONObject verifyTimeCriteria(JSONObject jsonPayLoad) throws OAuthException {
		
		// At least one start claim (not_before, nbf or iat) and one end claim (not_after or exp)
		// must exist. not_before and not_after are read as milliseconds. nbf, iat and exp are
		// seconds, multiplied by 1000.
		if( (jsonPayLoad.has("not_before") || jsonPayLoad.has("nbf") || jsonPayLoad.has("iat")) 
				&& (jsonPayLoad.has("not_after") || jsonPayLoad.has("exp")) ) {
			long fromTime = jsonPayLoad.optLong("not_before");
			// optLong gives 0 for a missing key, so 0 or -1 in not_before falls back to nbf, and
			// only then to iat.
			if( (fromTime == 0 || fromTime == -1) && jsonPayLoad.has("nbf")) {
				fromTime = jsonPayLoad.optLong("nbf");
				fromTime = ( fromTime * 1000);
			}
			else if( (fromTime == 0 || fromTime == -1) && jsonPayLoad.has("iat")) {
				fromTime = jsonPayLoad.optLong("iat");
				fromTime = ( fromTime * 1000);
			}
			long toTime = jsonPayLoad.optLong("not_after");
			if( (toTime == 0 || toTime == -1) && jsonPayLoad.has("exp")) {
				toTime = jsonPayLoad.optLong("exp");
				toTime = ( toTime * 1000);
			}
			// A start or end value still at 0 or -1 after fallback is unusable. One example is
			// not_after equal to 0 with no exp.
			if(fromTime == -1 || fromTime == 0 || toTime == -1 || toTime == 0) {
				throw new OAuthException(OAuthErrorCode.invalid_timestamp);
			}
			
			long currentTime = System.currentTimeMillis();
			// Now must lie inside [from, to], both ends inclusive, or the result is expired.
			// Inside, a wider window fails: nbf=1000 and exp=1700 give 700000 ms, which exceeds
			// 600000, so the result is invalid_timestamp.
			if(fromTime <= currentTime && toTime >= currentTime) {
				if ((toTime - fromTime) > JWT_EXPIRY_TIME) {
					throw new OAuthException(OAuthErrorCode.invalid_timestamp);
				}
				else {
					return jsonPayLoad;		
				}
			}
			else {
				throw new OAuthException(OAuthErrorCode.expired);
			}
		}
		// Reached when the start-claim group or the end-claim group is entirely missing.
		throw new OAuthException(OAuthErrorCode.invalid_timestamp);
	}

	/**
	 * Computes HMAC-SHA256 over header.payload with the key's bytes in the platform default
	 * charset. The result is base64url-encoded without padding and compared byte-wise with the
	 * trimmed signature using MessageDigest.isEqual. Any exception, such as a null key, returns
	 * false.
	 */
	public static boolean verifySignature(String key, String sign,String jwsPayloadWithHeader){
	    try{
	      SecretKey macKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
	      Mac mac = Mac.getInstance("HmacSHA256");
	      mac.init(macKey);
	      byte[] digest = mac.doFinal(jwsPayloadWithHeader.getBytes());
	      String sig = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
	      if(!java.security.MessageDigest.isEqual(sig.getBytes(), sign.trim().getBytes())){
	        return false;
	      }
	    }catch(Exception ex){
	      LOGGER.log(Level.WARNING, "Exception while verifying public key",ex);
	      return false;
	    }
	    return true;
	  }
	
	/**
	 * Browser-side remote login for EXTERNAL_CLIENTPORTAL_REMOTE_CLIENTOAUTH clients with the
	 * remote_token grant. The Origin must match a registered JavaScript domain. The JWT from the
	 * client's first redirect URL is verified, and an access token is issued with a claim-chosen
	 * expiry. A widget_ticket can be linked, and the reply goes out through
	 * commitRemoteUserTokenRequest.
	 */
	public void handelClientTokenRemoteLogin() throws IOException {
		OAuthResponse  oAuthResponse = null;
		String groupID = OAuth2Util.getAppGroupIDFromClientZID(params.getClientId());
		params.setClientUser(true);
		String reqZAID = ClientPortalUtil.getCurrentZAID(request);
		if (oauthErrorCode == null && (reqZAID == null || !groupID.equals(reqZAID))) {
			oauthErrorCode = OAuthErrorCode.invalid_client;
		}
		OAuthClient client =null;
		try {
			client = params.getOAuthClientObject();
			if (client.getClientType() != OAuthConstants.OAuthClientType.EXTERNAL_CLIENTPORTAL_REMOTE_CLIENTOAUTH.getType()) {
				oauthErrorCode = OAuthErrorCode.invalid_client;
			}
		} catch (IAMException e1) {
			LOGGER.log(Level.SEVERE, "Exception while getting Client", e1);
			oauthErrorCode = OAuthErrorCode.invalid_client;
		} catch (OAuthException e) {
			oauthErrorCode = e.getErrorCode();
		}
		// The Origin is normalised with computeAutoPermaLink and compared case-insensitively with
		// each domain's stored APL. A match echoes the original Origin in
		// Access-Control-Allow-Origin. A missing Origin, no match or an exception leaves the
		// header unset and gives invalid_client.
		if (oauthErrorCode == null && client != null ) {
			boolean responseheaderaded = false;
			try {
			String originHeader = request.getHeader("origin");
			if(originHeader != null ) {
				String originHeaderApl = AccountsUtil.computeAutoPermaLink(originHeader);
				OAuthJavaScriptDomains reqDomain = null;
				List<OAuthJavaScriptDomains> Domainlist = client.getOAuthJavaScriptDomainsList();
				for (OAuthJavaScriptDomains Domain : Domainlist) {
					if(Domain.getDomainApl().equalsIgnoreCase(originHeaderApl)) {
						reqDomain = Domain;
						break;
					}
				}
				if(reqDomain != null) {
					response.setHeader("Access-Control-Allow-Origin", originHeader);
					responseheaderaded = true;
				}
			}
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while stting cors Origin",e);
			}
			if(!responseheaderaded) {
				oauthErrorCode = OAuthErrorCode.invalid_client;
			}
		}
		if (oauthErrorCode == null) {
			if (params.getGrantType() == OAuthConstants.OAuthAccessGrantType.remote_token) {
				String jwtResponse = "-";
				try {
					OAuthRedirectURL url = client.getOAuthRedirectURL(0);
					String user_token = request.getParameter("user_token");
					String connecturl = url.getRedirectUrl() + "?user_token=" + URLEncoder.encode(user_token, "UTF-8");
					// This flow uses fixed 60-second connect and read timeouts instead of
					// configured ones.
					byte[] bytes = CSUtil.connectAndGetAsBytes(connecturl, 60*1000, 60*1000, true, true);
					if (bytes != null) {
						try {
							jwtResponse = new String(bytes, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							LOGGER.log(Level.WARNING, "Exception while geting from bytes", e);
						}
					}
					JSONObject respJson = getJsonFromJWT(params.getOAuthClientObject(), jwtResponse);
					// The email claim is checked here directly, so a missing one gives
					// invalid_request rather than a JSONException.
					if(!respJson.has("email")) {
						throw new OAuthException(OAuthErrorCode.invalid_request);
					}
					String userEmail = respJson.getString("email");
					String widgetTicket = respJson.optString("widget_ticket");
					Account.User user = null;
					if (userEmail != null) {
						user = AuthenticationUtil.getUserWithSubResourceForClient(reqZAID, userEmail, true);
						if (user == null && ClientPortalUtil.isAutoAddUserAllowedByJWT(reqZAID)) {
							if (ClientPortalUtil.isUserAllowedForMaxUsers(reqZAID)) {
								Locale locale = request.getLocale();
								String zuid = com.adventnet.iam.internal.Util.clientPortalAPI.addUser(reqZAID, userEmail, null, null, null, userEmail, null, null, Calendar.getInstance(locale).getTimeZone().getID(), request.getRemoteAddr(), IAMUtil.getDomain(connecturl), Util.getUserAgent(request, 100), false);

								if (zuid != null) {
									user = AuthenticationUtil.getUserWithSubResourceForClient(reqZAID, userEmail, true);
								}
							}
						}
					}
					if (user != null) {
						Account account = Accounts.getAccountURI(user.getParent().getZaid()).GET();
						if (account == null || !account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
							throw new OAuthException(OAuthErrorCode.invalid_account);
						}
						AuthHeader ah = new AuthHeader();
						ah.setZuid(user.getZuid());
						ah.setOpenid(params.getClientId());
						AuthenticationParams authparamn = new AuthenticationParams(request);
						authparamn.setClientUser(true);
						AuthResponse authResponse = new AuthResponse(response, authparamn);
						Authenticator auUtil = Authenticator.getInstance(account, user, authResponse, ah);
						auUtil.validateUser();
						if (authResponse.hasError()) {
							LOGGER.log(Level.SEVERE, "Invalid User " + jwtResponse + " - " + authResponse.getErrroCode());
							oauthErrorCode = OAuthErrorCode.invalid_user;
						} else {
							String zuid = user.getZuid();
							List<OAuthScopeDetails> oAuthscopedtails = params.getScopesDetail();
							List<ScopeDetails> scopeDetails = OAuthScope.getasScopeDetails(oAuthscopedtails);
							// Unlike the mobile remote login, an empty scope list does not stop
							// the flow, and the access token is still generated.
							if (scopeDetails != null) {
								OAuth2Util.addApprovedScopeToUser(USERAPI.getUser(IAMUtil.getLong(user.getZuid())), params.getOAuthClientObject().getClientZid(), scopeDetails, request.getRemoteAddr(), params.getUserAgent(240));
							}
							// The default is 1 hour (3600000 ms). The token_expiry claim, in ms,
							// replaces it only when above 1 hour and at most 12 hours. So 7200000
							// is used, while 1800000 and 50000000 both leave 3600000.
							long expiry = 60 * 60 * 1000;
							if(respJson.has("token_expiry")) {
								long udefinedExpiry = respJson.optLong("token_expiry");
								if(udefinedExpiry > expiry && udefinedExpiry <= ACCESS_MAX_EXPIRY_TIME) {
									expiry = udefinedExpiry;
								}
							}
						 	oAuthResponse = OAuth2Util.generateAccessForClientSideOAuth(params, zuid, reqZAID,expiry);
							// widget_ticket must split on "-" into three parts, and the first part
							// is parsed as a user zuid. The token pair auth token for that user
							// and user_token is looked up. If found, the new grant is stored with
							// the ticket, and any previous access token returned is deleted with
							// reason widget_ticket_revoke.
							if(widgetTicket != null) {
								String[] tokens = widgetTicket.split("-");
								if(tokens.length == 3) {
									String zohoZuid = tokens[0];
						  			User zohoUser = USERAPI.getUser(Long.parseLong(zohoZuid));
									if(zohoUser != null) {
						    			TokenPairAuthToken tpat = Accounts.getTokenPairAuthTokenURI(zohoUser.getZaid(), Long.valueOf(zohoUser.getZUID()), "_@DOUBLE_SLASH@", user_token).GET();
						    			if(tpat != null) {
							    			String oldAccessToken = Authenticator.addOrUpdateTokenPairAuthtokenDetails(zohoUser.getZaid(), String.valueOf(zohoUser.getZUID()), tpat.getParent().getToken(), widgetTicket, oAuthResponse.getGrantToken());
							    			if(oldAccessToken != null) {
							    				OAuth2Util.deleteAccessToken(oldAccessToken, false, OAuthTokenRevokeReason.widget_ticket_revoke);
							    			}					    			
						    			}
						    		}		
						    	}
							}
						}
					}
					else {
						oauthErrorCode = OAuthErrorCode.invalid_user;
					}
					
				}catch (ResourceException e) {
					LOGGER.log(Level.SEVERE, "Exception while getting AccessToken" + jwtResponse, e);
					oauthErrorCode = OAuthErrorCode.general_error;
			    } catch (OAuthException e) {
			    	LOGGER.log(Level.SEVERE, "Exception while getting AccessToken" + jwtResponse, e);
			    	oauthErrorCode = e.getErrorCode();
			    }
			    catch (JSONException e) {
			    	LOGGER.log(Level.SEVERE, "Exception while getting AccessToken" + jwtResponse, e);
			    	oauthErrorCode = OAuthErrorCode.general_error;
			     	
				} 
			} else {
				oauthErrorCode = OAuthErrorCode.invalid_grant;
			}
		}
		if (oauthErrorCode != null || oAuthResponse == null) {
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		oAuthResponse.commitRemoteUserTokenRequest(response);
	}


	/**
	 * Exchanges an auth token for OAuth tokens. The calling app is first verified via app_verify
	 * and the parent client id. The client must have AUTH_TO_OAUTH_AUTHTOKENSCOPES configured, and
	 * the auth token's scopes must match it. The reply adds the client id and secret, encrypted
	 * with ss_id.
	 */
	public void handelAuthToOAuth() throws IOException {
		
		OAuthResponse  oAuthResponse = new OAuthResponse();
		if (oauthErrorCode == null) {
			try {
				// Failed app verification commits its error at once. An OAuthException keeps its
				// code, and other exceptions become general_error.
				OAuthMobileSSOUtil.verifyMobileAppRequest(request.getParameter("app_verify"), params.getParentClientId(), true);
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while verifying the app", e);
				if(e instanceof OAuthException) {
					oAuthResponse.setErrorMessage(((OAuthException) e).getErrorCode());
				}
				else {
					oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
				}
				oAuthResponse.getCommitResponse(response, true);
				return;
			}
			try {
				String authtokenScopes = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(), OAuthClientPropertiesConstants.AUTH_TO_OAUTH_AUTHTOKENSCOPES.getOAuthClientProperty());
			
				if(authtokenScopes != null) {
					String[] configuredScopes = authtokenScopes.split(",");
					String authToken = request.getParameter("authToken");
					// The auth token must have three dot-separated parts. The first two locate it,
					// and the second is used as the user's zuid below.
					String[] authTokenSplit = authToken.split("\\.") ;
					if(authTokenSplit.length != 3) {
						throw new OAuthException(OAuthErrorCode.invalid_authtoken);
					}
					AuthToken token =  Accounts.getAuthTokenURI(authTokenSplit[0],authTokenSplit[1],authToken)
							.addSubResource(Accounts.RESOURCE.AUTHTOKENSCOPE.table()).getQueryString()
							.setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,AccountsConstants.TokenType.authtoken.dbValue())).build().GET();
					if(token == null) {
						throw new OAuthException(OAuthErrorCode.invalid_authtoken);
					}
					// The token's scopes must match the configured list exactly, or
					// invalid_scoped_token is thrown.
					if(!ClientUserOAuth.checkForScopeForAuthToken(authTokenSplit[1], configuredScopes, token.getAuthTokenScopeList())) {
						throw new OAuthException(OAuthErrorCode.invalid_scoped_token);
					}
					// The client secret is encrypted with the public key, and the refresh token is
					// generated with the private key. The client id and the self-encrypted secret
					// are then encrypted again with the request's ss_id value.
					KeyPair keyPair = OAuth2Util.getCertificate();
					String privateKey = CodecUtil.BASE64_ENCODE(keyPair.getPrivate().getEncoded());
					String publicKey = CodecUtil.BASE64_ENCODE(keyPair.getPublic().getEncoded());
					String selfEncrypedclientSecret = OAuth2Util.encrypt(params.getOAuthClientObject().getClientSecret(),publicKey);
					String encryptedClientID = OAuth2Util.encrypt(params.getClientId(), request.getParameter("ss_id"));
					String encryptedClientSecret = OAuth2Util.encrypt(selfEncrypedclientSecret, request.getParameter("ss_id"));
					 
					String refreshToken = OAuth2Util.generateRefreshToken(authTokenSplit[1], params.getScopesDetail(),
							params, privateKey, null);
				
					User user = USERAPI.getUser(Long.parseLong(authTokenSplit[1]));
					List<ScopeDetails> scopeDetail = OAuthScope.getasScopeDetails(params.getScopesDetail());
					OAuth2Util.addApprovedScopeToUser(user, params.getOAuthClientObject().getClientZid(),
							scopeDetail, request.getRemoteAddr(), request.getHeader("User-Agent"));
					String accessToken = OAuthDBUtil.generateAccessToken(scopeDetail, user,
							params.getOAuthClientObject(), request.getRemoteAddr(), request.getHeader("User-Agent"),authToken,
							OAuthConstants.OAuthAuditOpeation.GENERATE_ACCESSTOK_GRANT);
					
					// The auth token is deleted only after both OAuth tokens exist, so each auth
					// token can be exchanged once.
					Accounts.getAuthTokenURI(authTokenSplit[0],authTokenSplit[1],authToken).getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,AccountsConstants.TokenType.authtoken.dbValue())).build().DELETE();
					
					oAuthResponse.setRefreshToken(refreshToken);
					oAuthResponse.setAccessToken(accessToken);
					oAuthResponse.setTokenType(OAuthTokenType.Bearer);
					oAuthResponse.isExpiresInMilliSeconds(true);
					// One hour in milliseconds (3600000) fits in an int, so intValue() does not
					// truncate.
					oAuthResponse.setExpires(Long.valueOf( 60l * 60l * 1000l).intValue());
					// gt_sec and ga_id are added to the response JSON, which is written straight
					// to the output stream. The method returns without calling getCommitResponse.
					JSONObject job = (JSONObject) oAuthResponse.getResponseMessage();
					job.put("gt_sec", encryptedClientSecret);
					job.put("ga_id", encryptedClientID);
					response.getOutputStream().print(job.toString());
					return;
				}
				else {
					LOGGER.log(Level.SEVERE, "Auth token scopes not configured in client ");
				}
			}
			catch (OAuthException e) {
				oAuthResponse.setErrorMessage(e.getErrorCode());
			}
			catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while auth to oauht ", e);
				oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
			}
		}
		else {
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		oAuthResponse.getCommitResponse(response, true);
	}
	
	/**
	 * Counts must match first. Each configured entry is split on "/", and its two parts are passed
	 * to ProtoUtil.getScopeID for the zuid. The resulting id must be among the token's scope ids.
	 * An entry without "/" or an unparsable zuid throws, and the method returns false.
	 */
	public static boolean checkForScopeForAuthToken(String zuid,String[] configuredScopes,List<AuthTokenScope> authtokenScope) {
		if(configuredScopes.length != authtokenScope.size()) {
			return false;
		}
		try {
			List<String> authtokenScopeIds = new ArrayList<String>();
			for (AuthTokenScope s : authtokenScope) {
				authtokenScopeIds.add(String.valueOf( s.getScopeId()) );
			}
			for (String scope : configuredScopes) {
				String scoepSplit[] = scope.split("/");
				int scopeId = ProtoUtil.getScopeID(scoepSplit[1], scoepSplit[0], false, true, Long.parseLong(zuid));
				if(!authtokenScopeIds.contains(String.valueOf(scopeId))) {
				 return false;
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting scope id ", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Native mobile sign-in with the native_mobile_token grant. An id token from the authorization
	 * header is passed to the federated consumer with the client's GOOGLE_NATIVE_CLIENT_ID. The
	 * matched user is updated, or added if absent. A non-empty scope list is approved and a
	 * refresh token is issued.
	 */
	public void handelNativeMobileAppToken() throws IOException {
		
		OAuthResponse  oAuthResponse = new OAuthResponse();
		if(params.getGrantType() == OAuthConstants.OAuthAccessGrantType.native_mobile_token) {
			String idToken = request.getHeader("authorization");
			try {
				if(idToken==null) {
					LOGGER.log(Level.INFO,"idToken null");
					throw new OAuthException(OAuthErrorCode.invalid_request);
				}
				// The header must be exactly "<scheme> <token>", split on one space. The scheme
				// must be zoho-jwt or bearer, ignoring case.
				String[] idTokenSplit = idToken.split(" ");
				if(idTokenSplit.length !=2) {
					LOGGER.log(Level.INFO,"request header is invalid");
					throw new OAuthException(OAuthErrorCode.invalid_request);
				}
				if(idTokenSplit[0].equalsIgnoreCase("zoho-jwt") || idTokenSplit[0].equalsIgnoreCase("bearer")) {
					idToken= idTokenSplit[1];
				} else{
					LOGGER.log(Level.INFO,"request header format incorrect");
					throw new OAuthException(OAuthErrorCode.invalid_request);
				}
				if(params.getOAuthClientObject().getClientType() != OAuthConstants.OAuthClientType.EXTERNA_MOBILE.getType()) {
					throw new OAuthException(OAuthErrorCode.invalid_client);
				}
				ClientOpenIDConsumer clientcons = ClientOpenIDConsumer.getInstance(request, response,ClientFederatedDetails.GOOGLE);
				// A null consumer makes the method return without committing any response here.
				if(clientcons == null) {
					return;
				}
				String reqZAID = ClientPortalUtil.getCurrentZAID(request);
				Account.User user = null;
				String configuredClientId= OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(), OAuthClientPropertiesConstants.GOOGLE_NATIVE_CLIENT_ID.getOAuthClientProperty());
				ClientFederatedConsumerDetails cosDet = clientcons.handleNativeResponse(reqZAID,idToken,configuredClientId);
				if(cosDet != null){
					String emailAddress = cosDet.getEmailAddress();
					user = cosDet.getUser();
					Account acc = clientcons.getAccount();
					if (user != null) {
						clientcons.updateAndGetUser(acc.getZaid(), user, emailAddress, cosDet.getIsEmailUser(), cosDet, clientcons.getIDP());
					}
					if (user == null) {
						user = clientcons.addnewUser(acc.getZaid(), emailAddress, cosDet, clientcons, clientcons.getIDP(),
								request);
					}
				}
				
				List<OAuthScopeDetails> oAuthscopedtails = params.getScopesDetail();
				List<ScopeDetails> scopeDetails = OAuthScope.getasScopeDetails(oAuthscopedtails);
				if(scopeDetails == null || scopeDetails.isEmpty()) {
					throw new OAuthException(OAuthErrorCode.invalid_scope);	
				}
				OAuth2Util.addApprovedScopeToUser(USERAPI.getUser(IAMUtil.getLong(user.getZuid())), 
						params.getOAuthClientObject().getClientZid(), 
							scopeDetails, 
								request.getRemoteAddr(),
									params.getUserAgent(240));
				oAuthResponse = OAuth2Util.generateRefreshToken(user.getZuid(), params);
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "JSON Exception ", e);
				oAuthResponse.setErrorMessage(OAuthErrorCode.invalid_request);
			}
			catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting user ", e);
				// An IAMException whose code is A101 maps to expired, and every other resource
				// error maps to general_error.
				if(e instanceof IAMException  && ((IAMException) e).getErrorCode().equals(IAMErrorCode.A101.name())) {
					oAuthResponse.setErrorMessage(OAuthErrorCode.expired);
			    }
				else {
					oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
				}
				
			}catch (OAuthException e) {
				LOGGER.log(Level.SEVERE, "OAuth Exception ", e);
				oAuthResponse.setErrorMessage(e.getErrorCode());
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting user ", e);
				oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
			}
		}
		else {
			oAuthResponse.setErrorMessage(OAuthErrorCode.invalid_grant);
		}
		oAuthResponse.isExpiresInMilliSeconds(true);
		oAuthResponse.getCommitResponse(response, true);
	}

	/**
	 * Returns profile JSON for the signed-in user. With no user, and only for portals listed in
	 * param.oauth.support.portal.id, it takes a client id and secret from a basic authorization
	 * header and a token parameter and resolves the token's user. A failed lookup gives status 401
	 * and an error field.
	 */
	public void getProfileInfo() throws IOException {

		User user = IAMUtil.getCurrentUser();
		try {

			JSONObject jobj = new JSONObject();
			// Defaults to INVALID_OAUTHTOKEN and is cleared only once a user is found, so
			// unmatched paths all report it.
			String error = "INVALID_OAUTHTOKEN";
			if (user != null) {
				jobj.put("Email", user.getContactEmail());
				jobj.put("First_Name", user.getFirstName());
				jobj.put("Last_Name", user.getLastName());
				jobj.put("Display_Name", user.getDisplayName());
				jobj.put("ZUID", user.getZuid());
				error = null;
			} else {
				List<String> portalsConfigured=(List<String>)AccountsConfiguration.getConfigurationTyped("param.oauth.support.portal.id", new ArrayList<String>());
				String currentPortalId =IAMUtil.getCurrentClientPortal();
				if (portalsConfigured != null && portalsConfigured.contains(currentPortalId)) {
					// The basic header's username and password are used as the client id and
					// secret. The client is looked up through the group of that id, and its secret
					// must match.
					AuthHeader header = AuthenticationProviderImpl.getAuthrizationHeader(request);
					if (header.getScheme() == AuthHeader.Scheme.basic) {
						String clientId = header.getUsername();
						String clientSecret = header.getPassword();
						String oauthtoken = request.getParameter("token");
						try {
							ActionRule rule = (ActionRule) request.getAttribute("urlrule");
							OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
						
							if (client == null || !client.getClientSecret().equals(clientSecret)) {
								throw new OAuthException(OAuthErrorCode.invalid_client_secret);
							}
							// getTicket is tried first and loadOAuthToken is the fallback. Both
							// use the scope list and operation type of the "urlrule" ActionRule
							// attribute and the current client portal.
							OAuthToken token = OAuthTokenManager.getTicket(oauthtoken, rule.getOAuthScopeList(), null,
									"AaaServer", request.getRemoteAddr(), request, rule.getOperationType(),
									IAMUtil.getCurrentClientPortal());
							if (token == null) {
								token = OAuthTokenManager.loadOAuthToken(oauthtoken, rule.getOAuthScopeList(), null,
										"AaaServer", request.getRemoteAddr(), request,
										rule.getOperationType(), IAMUtil.getCurrentClientPortal());
							}
							if (token == null) {
								throw new OAuthException(OAuthErrorCode.invalid_code);
							} else if (token.getUser() == null) {
								throw new OAuthException(OAuthErrorCode.invalid_code);
							} else {
								jobj.put("Email", token.getUser().getContactEmail());
								jobj.put("First_Name", token.getUser().getFirstName());
								jobj.put("Last_Name", token.getUser().getLastName());
								jobj.put("Display_Name", token.getUser().getDisplayName());
								jobj.put("user_id", token.getUser().getZuid());
								error = null;
								Invoker.setCurrentUserToLogs(token.getUser().getZuid(), String.valueOf(token.getUser().getZOID()), request.getRemoteAddr(), request.getHeader("User-Agent"));
							}
						}
						catch (OAuthException e) {
							// Uses the code's security error code when it has one, otherwise the
							// enum name.
							error = e.getErrorCode().getSecurityErrorCode() != null ? e.getErrorCode().getSecurityErrorCode() : e.getErrorCode().name();
						}
						catch (Exception e) {
							// Other exceptions are only logged, leaving the default
							// INVALID_OAUTHTOKEN error.
							LOGGER.log(Level.SEVERE, "Exception while getting oauthtoken", e);
						}
					}
				}
			}
			// Any remaining error sets status 401 and adds an "error" field next to whatever
			// profile fields were filled.
			if (error != null) {
				response.setStatus(401);
				jobj.put("error", error);
			}
			response.setContentType("application/json");
			response.getWriter().write(jobj.toString());
			return;
		} catch (JSONException e) {
			// A JSON failure writes plain "Error User" without setting a status or content type.
			response.getWriter().write("Error User");
		}
	}

}
