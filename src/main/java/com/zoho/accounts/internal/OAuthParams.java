/*
 * Collects the parameters of one OAuth request and checks them by grant type. The constructor
 * fixes the grant type, either from its argument or from the grant_type parameter. init then reads
 * the fields that grant type needs, from request parameters or a Basic Authorization header,
 * followed by fields common to all requests. Callers then run validateParams, which loads the
 * client record lazily through getOAuthClientObject, compares secrets and redirect URIs, and fills
 * default scopes from the client's configured scopes. Several getters compute a value once and
 * keep it in a field: the client, account, scope details, org info, cookie domain and
 * client-portal flag. toJson and updateParams carry a subset of fields out and back in with the
 * same keys.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto.ZAID;
import com.zoho.accounts.AppResourceProto.App;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.actions.oauth2.client.ClientUserOAuth;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthDBUtil;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.oauth2.OAuthTokenOrgInfo;
import com.zoho.accounts.internal.oauth2.RequestOAuthOrgInfo;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessGrantType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthInternalScope;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthProfile;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRequestType;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthParams {

	private static final Logger LOGGER = Logger.getLogger(OAuthParams.class.getName());

	private String state = null;
	/**
	 * Requested scopes split on commas. Null until set; validation may fill it from the client's
	 * configured scopes through initDefaultScopes.
	 */
	private String scopes[] = null;
	/**
	 * Comes from client_id or from the Basic header username, depending on grant type. When it is
	 * still null after init, the request is handled as service-based, and serviceName and
	 * appObject are resolved instead.
	 */
	private String clientId = null;
	private String parentClientId = null;
	/**
	 * Only the default branch of init reads response_type, so every named grant type keeps zacode
	 * here.
	 */
	private OAuthProfile responseType = OAuthProfile.zacode;
	private String serviceName = null;
	/**
	 * Stays none when neither the constructor argument nor grant_type names a type and
	 * response_type does not set one. validateParams treats none as nothing to check.
	 */
	private OAuthAccessGrantType grantType = OAuthAccessGrantType.none;
	/**
	 * Shared slot for the authorization code, refresh token or enhance_token, depending on which
	 * grant type init handled.
	 */
	private String zacode = null;
	private String clientSecret = null;
	private String requestedDomain = null;
	private String username = null;
	private String password = null;
	private String redirectUri = null;
	/**
	 * Loaded on the first getOAuthClientObject call and reused afterwards. checkIsValidForPortal
	 * can replace it with a per-portal client.
	 */
	private OAuthResourceProto.OAuthAppGroup.OAuthClient clientObject = null;
	private App appObject = null;
	/**
	 * Filled from a grant token or device token when present; otherwise getScopesDetail derives it
	 * from scopes on demand.
	 */
	private List<OAuthScopeDetails> scopeDetails = null;
	private Account requestedAccount = null;
	private boolean isAjax = false;
	private boolean isClientUser = false;
	private HttpServletRequest request = null;
	/**
	 * When non-null, getParameter, getPortalParameter and getParameterArray read its query string
	 * instead of the servlet request.
	 */
	private URI uri = null;
	private OAuthAccessType accessType = OAuthAccessType.ONLINE;
	private boolean isValidated = false;
	/**
	 * Holds the domain of the Referer header, or the app's default subdomain when the referrer is
	 * not accepted.
	 */
	private String referer = null;
	private String cookieDomain = null;
	private boolean frameLoaded = false;
	private Map<String, RequestOAuthOrgInfo> orgInfo = null;
	/**
	 * Boxed so that null can mean not yet decided; isClientPortal() resolves it from the request
	 * on first use.
	 */
	private Boolean isClientPortal = null;
	/**
	 * Taken from the X-Client-Id header; getAppOriginalClientID prefers it over clientId.
	 */
	private String appClientID = null;
	private OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken accessToken = null;
	private OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refreshToken = null;
	private OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken oauthGrantToken = null;
	private org.json.JSONObject secretInfo = null;
	private String appDeviceId = null;
	/**
	 * Hash of the temp_token parameter, kept so deleteGrantToken can remove the stored token
	 * later.
	 */
	private String grantToken = null;
	private boolean isOrgOAuth = false;
	private String handshakeId =null;
	private String grantTokenInfo = null;

	/**
	 * The request stays null here, so fields come only from setters or updateParams.
	 */
	public OAuthParams() {

	}

	public OAuthParams(HttpServletRequest request) {
		this(request, null);
	}

	/**
	 * A non-null grantType skips reading grant_type from the request and decides which parameters
	 * init reads.
	 */
	public OAuthParams(HttpServletRequest request, OAuthAccessGrantType grantType) {
		this.request = request;
		init(grantType);
	}

	/**
	 * Order matters: the grant type is settled first because the switch chooses which parameters
	 * to read. The servicename lookup after the switch depends on whether the switch set clientId.
	 * getReferer runs last because it needs appObject.
	 */
	private OAuthParams init(OAuthAccessGrantType grantType) {
		if (grantType == null) {
			String gType = getParameter("grant_type");
			if (Util.isValid(gType)) {
				this.grantType = OAuthAccessGrantType.getGrantType(gType);
			}
		} else {
			this.grantType = grantType;
		}
		switch (this.grantType) {
			case password: {
				// A blank username parameter falls back to email.
				String uname = (getParameter("username"));
				username = Util.isValid(uname) ? uname : (getParameter("email"));
				password = getParameter("password");
				break;
			}
			case client_mobile_sso:
			case client_credentials: {
				clientId = getParameter("client_id");
				clientSecret = getParameter("client_secret");
				break;
			}
			case authorization_code:
			case device_token: {
				zacode = getParameter("zacode");
				// code is read only when zacode is absent (null); an empty zacode value is kept as
				// is.
				zacode = zacode == null ? getParameter("code") : zacode;
				// A Basic Authorization header takes precedence over client_id and client_secret
				// in the body.
				AuthHeader authheader = AuthenticationProviderImpl.getAuthrizationHeader(request);
				if (authheader != null && authheader.getScheme() == AuthHeader.Scheme.basic) {
					clientId = authheader.getUsername();
					clientSecret = authheader.getPassword();
				} else {
					clientId = getParameter("client_id");
					clientSecret = getParameter("client_secret");
				}
				break;
			}
			case device_request: {
				clientId = getParameter("client_id");
				break;
			}
			case authtooauth:
			case enhancement_scope: {
				clientId = getParameter("client_id");
				clientSecret = getParameter("client_secret");
				break;
			}
			// There is no break, so execution falls through into refresh_token. The clientId read
			// here is then reassigned from the Basic header or client_id again, and zacode takes
			// refresh_token.
			case client_authtooauth: {
				clientId = getParameter("client_id");
			}
			case refresh_token: {
				zacode = getParameter("refresh_token");
				AuthHeader authheader = AuthenticationProviderImpl.getAuthrizationHeader(request);
				if (authheader != null && authheader.getScheme() == AuthHeader.Scheme.basic) {
					clientId = authheader.getUsername();
					clientSecret = authheader.getPassword();
				} else {
					clientId = getParameter("client_id");
					clientSecret = getParameter("client_secret");
				}
				break;
			}
			case update_scopes_token: {
				clientId = getParameter("client_id");
				clientSecret = getParameter("client_secret");
				zacode = getParameter("refresh_token");
				break;
			}
			case native_mobile_token: {
				clientId = getParameter("client_id");
				clientSecret = getParameter("client_secret");
				break;
			}
			// Reached for none and for every grant type not listed above. Here response_type
			// decides the grant type. OAuthProfile.valueOf throws IllegalArgumentException for a
			// name it does not know, and that escapes the constructor.
			default: {
				String rType = getParameter("response_type");
				responseType = rType != null && !rType.trim().isEmpty() ? OAuthProfile.valueOf(rType) : OAuthProfile.zacode;

				if (clientId == null && responseType == OAuthProfile.code) {
					// For example, response_type=code with client_id=abc gives grantType
					// client_request. Without client_id the earlier grant type is kept, and the
					// request later resolves by servicename.
					this.grantType = (clientId = getParameter("client_id")) != null ? OAuthAccessGrantType.client_request : this.grantType;
				} else if (clientId == null && responseType == OAuthProfile.token) {
					this.grantType = (clientId = getParameter("client_id")) != null ? OAuthAccessGrantType.token : this.grantType;

				} else if (clientId == null && responseType == OAuthProfile.remote_token) {
					this.grantType = (clientId = getParameter("client_id")) != null ? OAuthAccessGrantType.remote_token : this.grantType;
				} else if (clientId == null && responseType == OAuthProfile.update_scopes) {
					this.grantType = (clientId = getParameter("client_id")) != null ? OAuthAccessGrantType.update_scopes : this.grantType;
					// The enhance_token value is stored in zacode, the same field the token grants
					// use.
					zacode = getParameter("enhance_token");
				}
				break;
			}
		}
		isAjax = "true".equalsIgnoreCase(getParameter("is_ajax"));
		// The portal value may be translated to a ZAID; see getPortalParameter.
		requestedDomain = getPortalParameter("portal");
		redirectUri = getParameter("redirect_uri");
		scopes = getParameterArray("scope");
		state = getParameter("state");
		isClientUser = "true".equalsIgnoreCase(getParameter("client_portal"));
		// A request without a client ID targets an app by name, defaulting to AaaServer. An
		// unknown name makes the constructor throw IllegalArgumentException.
		if (clientId == null) {
			String sName = getParameter("servicename");
			serviceName = !Util.isValid(sName) ? "AaaServer" : sName;
			appObject = Util.getApp(serviceName);
			if (appObject == null) {
				throw new IllegalArgumentException("Unknown App");
			}
			// serviceurl is consulted only when redirect_uri is blank, and it is resolved against
			// the app through setRedirectURL.
			if (!Util.isValid(redirectUri)) {
				setRedirectURL(getParameter("serviceurl"));
			}
		}
		String accType = getParameter("access_type");
		if (Util.isValid(accType)) {
			accessType = OAuthAccessType.getAccessType(accType);
		}
		appClientID = getHeader("X-Client-Id");

		appDeviceId = getHeader("X-Device-Id");

		// appObject is null for client-ID requests, so getReferer then only reduces the Referer
		// header to its domain.
		referer = getReferer(request, appObject);
		frameLoaded = "true".equalsIgnoreCase(getParameter("load_iframe"));
		return this;
	}

	/**
	 * With an app, the Referer is accepted (as its domain) only when it starts with http and
	 * either the app is the IAM service itself or the domain is not in the skip list; otherwise
	 * the app's default subdomain is used. Without an app, the header's domain or null is
	 * returned. Without a request, the app's default subdomain is returned.
	 */
	private String getReferer(HttpServletRequest httpRequest, App app) {
		if (httpRequest != null) {
			String referrer = httpRequest.getHeader("Referer");
			if (app != null && !(referrer != null && referrer.startsWith("http") && (Util.getIAMServiceName().equalsIgnoreCase(app.getAppName()) || !com.adventnet.iam.internal.Util.skipReferrerDomain(IAMUtil.getDomain(referrer))))) {
				referrer = app.getDefaultSubDomain();
			} else if (referrer != null) {
				referrer = IAMUtil.getDomain(referrer);
			}
			return referrer;
		} else {
			return app.getDefaultSubDomain();
		}
	}

	public String getState() {
		return state;
	}

	public void setPortal(String requestedDomain) {
		this.requestedDomain = requestedDomain;
	}

	public String[] getScopes() {
		return scopes;
	}

	public String getAppName() {
		return serviceName;
	}

	public App getApp() {
		return appObject;
	}

	/**
	 * The client group is derived from the client ID itself. The result is cached, so a later
	 * setClientId does not reload it; use setOAuthClientObject to replace it.
	 */
	public OAuthResourceProto.OAuthAppGroup.OAuthClient getOAuthClientObject() throws IAMException, OAuthException {
		if (clientObject == null) {
			if (clientId == null) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
			}
			clientObject = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
		}
		return clientObject;
	}

	public void setOAuthClientObject(OAuthResourceProto.OAuthAppGroup.OAuthClient client) {
		this.clientObject = client;
	}

	public String getClientId() {
		return clientId;
	}

	public String getParentClientId() {
		return parentClientId;
	}

	public void setParentClientId(String parentClientId) {
		this.parentClientId = parentClientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientsec) {
		this.clientSecret = clientsec;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getRedirectUriAPL() {
		return AccountsUtil.computeAutoPermaLink(redirectUri);
	}

	public boolean isAccountsService() {
		return "AaaServer".equalsIgnoreCase(serviceName);
	}

	public OAuthProfile getResponseType() {
		return responseType;
	}

	/**
	 * Each grant type chooses its own checks. validateClientSecret(checkSecret, checkRedirect)
	 * loads and verifies the client, and several later checks read clientObject, which it fills
	 * in. After the switch, non-OAuth grant types get a default redirect URI, and client-user
	 * requests must resolve to an account.
	 */
	public void validateParams() throws OAuthException, ResourceException, IAMException {
		isValidated = true;
		switch (grantType) {
			case password: {
				if (!isValid(username)) {
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_username);
				}
				if (!isValid(password)) {
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_password);
				}
				break;
			}
			case client_mobile_sso:
			case enhancement_scope_token: {
				initDefaultScopes();
				validateClientSecret(true, false);
				break;
			}
			case client_credentials: {
				initDefaultScopes();
				validateClientSecret(true, false);
				// Only self clients may use client_credentials; any other client type is rejected
				// as invalid_client.
				if (clientObject.getClientType() != OAuthConstants.OAuthClientType.SELF_CLIENT.getType()) {
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
				}
				break;
			}
			case device_token:
			case authorization_code: {
				if (!isValid(zacode)) {
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
				}
				validateClientSecret(true, false);
				break;
			}
			case device_request:
			case remote_token: {
				initDefaultScopes();
				validateClientSecret(false, false);
				break;
			}
			case authtooauth: {
				validateClientSecret(true, false);
				// authtooauth rejects clients whose type is browser-script-based or device-based.
				if (OAuthConstants.OAuthClientType.getClienType(getOAuthClientObject().getClientType()).isJSBased() || OAuthConstants.OAuthClientType.getClienType(getOAuthClientObject().getClientType()).isDeviceBased()) {
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
				}
				break;
			}
			case client_authtooauth: {
				validateClientSecret(false, false);
				initDefaultScopes();
				break;
			}
			case refresh_token: {
				validateClientSecret(true, false);
				break;
			}
			case update_scopes_token: {
				validateClientSecret(true, false);
				break;
			}
			case native_mobile_token: {
				validateClientSecret(true, true);
				initDefaultScopes();
				break;
			}
			// lookForGrantToken runs first so grant-token scopes fill scopeDetails. Scopes are
			// then defaulted, and the client is checked without its secret but with an exact
			// redirect URI match. Its type must suit the grant, and any logged-in user must match
			// the id_token_hint.
			case client_request:
			case token: {
				lookForGrantToken();
				initDefaultScopes();
				validateClientSecret(false, true);
				validateClientRequest();
				checkForUser();
				break;
			}
			case update_scopes: {
				validateClientSecret(false, true);
				break;
			}
			case none: {
				// Nothing is checked for none, so the request is reported as not validated.
				isValidated = false;
				break;
			}
			// Grant types without a case here, such as enhancement_scope, are refused with
			// invalid_grant.
			default: {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_grant);
			}
		}
		if (!(grantType.isOAuthType())) {
			App app = getApp();
			// For non-OAuth grant types with no redirect URI, the default is the app's default
			// subdomain followed by its home page.
			redirectUri = redirectUri == null ? app.getDefaultSubDomain() + app.getHomePage() : redirectUri;
		}
		// A client-user request must name a portal that resolves to an account; otherwise it fails
		// with invalid_account.
		if (isClientUser()) {
			if (getRequestedAccount() == null) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_account);
			}
		}
	}

	/**
	 * Scopes the caller asked for are kept; only an empty or missing list is replaced by the
	 * client's configured scopes. Every failure, including the invalid_scope thrown here, is
	 * logged and swallowed, so scopes may stay null afterwards.
	 */
	public void initDefaultScopes() {
		if (this.scopes != null && this.scopes.length > 0) {
			return;
		}
		try {
			List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes> scopes = getOAuthClientObject().getOAuthClientScopesList();
			this.scopes = initDefaultOAuthScopes(scopes);
			if (this.scopes == null) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error While initiaing deaflut scope", e);
		}
	}

	/**
	 * Builds one string per permitted operation, in the form appName.scopeName.operation. Internal
	 * scope IDs are added unchanged. The result is null when the list is null or any step throws,
	 * and an empty array for an empty list.
	 */
	public static String[] initDefaultOAuthScopes(List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes> scopes) {
		String scopesArr[] = null;
		try {
			if (scopes != null) {
				List<String> sb = new ArrayList<>();
				for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes ss : scopes) {
					if (OAuthInternalScope.isInternalscope(ss.getScopeId())) { // cases for Internal Scopes
						sb.add(ss.getScopeId());
					} else {
						OAuthScope scp = OAuthScope.getOAuthScope(ss.getScopeId());
						// The client's allowed operations are stored as an encoded bit set. Each
						// operation flagged as a real operation is tested by AND-ing a set holding
						// only its bit with a copy of that set.
						BitSet allowedOperations = AccountsUtil.toBitSet(ss.getAllowedOperations());
						List<OAuthScopeOperation> operationList = new ArrayList<>();
						for (OAuthScopeOperation op : OAuthTokenManager.OAuthScopeOperation.values()) {
							if (op.getIsOpeartion()) {
								BitSet thisOp = new BitSet();
								thisOp.set(op.getValue());
								BitSet allowedOp = (BitSet) allowedOperations.clone();
								thisOp.and(allowedOp);
								// For example, an operation with value 2 and allowed bits {0,2}
								// leaves {2}, which is non-empty, so that operation is collected.
								if (!thisOp.isEmpty()) {
									operationList.add(op);
								}
							}
						}
						// A set of operations that qualifies as all, or as write, collapses to a
						// single ALL or WRITE entry. Otherwise each operation adds its own entry
						// using its description.
						if (OAuthTokenManager.OAuthScopeOperation.isAllOperationType(operationList)) {
							sb.add(scp.getAppName() + "." + scp.getScopeName() + "." + OAuthTokenManager.OAuthScopeOperation.ALL.name());
						} else if (OAuthTokenManager.OAuthScopeOperation.isWriteOperationType(operationList)) {
							sb.add(scp.getAppName() + "." + scp.getScopeName() + "." + OAuthTokenManager.OAuthScopeOperation.WRITE.name());
						} else {
							for (OAuthScopeOperation op : operationList) {
								sb.add(scp.getAppName() + "." + scp.getScopeName() + "." + op.getDescription());
							}
						}
					}
				}
				scopesArr = sb.toArray(new String[sb.size()]);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error While initiating deaflut scope", e);
		}
		return scopesArr;
	}

	/**
	 * This does nothing once scopes are set. temp_token is always read from the servlet request,
	 * even when uri is set. The token is hashed before lookup, and the hash is kept for
	 * deleteGrantToken.
	 */
	private void lookForGrantToken() throws IAMException, ResourceException, OAuthException {

		if (scopes != null) {
			return;
		}
		String grantToken = request.getParameter("temp_token");
		if (grantToken != null) {
			grantToken = this.grantToken = OAuth2Util.getTokenHash(grantToken, false);
			OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken grntToken = OAuthDBUtil.getGrantToken(getOAuthClientObject(), grantToken, true);
			if (grntToken == null) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
			}
			// The stored redirect URL must equal the request's redirect_uri, ignoring case;
			// otherwise the token is refused.
			if (!grntToken.getRedirectUrl().equalsIgnoreCase(getRedirectUri())) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_redirect_uri);
			}
			if (grntToken.getOAuthGrantTokenScopesList() != null && !grntToken.getOAuthGrantTokenScopesList().isEmpty()) {
				List<OAuthScopeDetails> scop = new ArrayList<>();
				for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes scp : grntToken.getOAuthGrantTokenScopesList()) {
					if (OAuthInternalScope.isInternalscope(scp.getScopeId())) {
						// Internal scope IDs are wrapped as AaaServer scopes, and other IDs are
						// resolved to their registered scope. Each keeps the token's operation bit
						// set.
						OAuthScopeDetails s = new OAuthScopeDetails(new OAuthScope("AaaServer", scp.getScopeId()));
						s.setOpeartionBitset(scp.getAllowedOperations());
						scop.add(s);
					} else {
						OAuthScopeDetails s = new OAuthScopeDetails(OAuthScope.getOAuthScope(scp.getScopeId()));
						s.setOpeartionBitset(scp.getAllowedOperations());
						scop.add(s);
					}
				}
				scopeDetails = scop;
			}
		}
	}

	public void validateClient(boolean userPresent) throws OAuthException, ResourceException, IAMException {
		validateClient(userPresent,false);
	}

	/**
	 * Checks run in this order: the client is loaded; it is accessible to the current user
	 * (enforced only when userPresent); its status is 1; then its creator is checked unless the
	 * owner ID is system.
	 */
	public void validateClient(boolean userPresent,boolean isClientPortal) throws OAuthException, ResourceException, IAMException {

		if (clientObject == null) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
		}
		if (!(OAuth2Util.isClientAccesable(clientObject, IAMUtil.getCurrentUser())) && userPresent) {
			throw new OAuthException(OAuthException.OAuthErrorCode.restricted_client);
		}
		if(clientObject.getStatus() != 1) {
			throw new OAuthException(OAuthException.OAuthErrorCode.inactive_client);
		}
		if(!"system".equalsIgnoreCase(clientObject.getZid())){
			// A user-owned client (type 1) has its creator checked only outside client portals,
			// and only here when it has no primary DC or that DC is the current location. If the
			// creator is missing or inactive, the client's status is set to 2 through a PUT before
			// inactive_client is thrown.
			if (clientObject.getZidType() == 1 && !isClientPortal && (!clientObject.hasPrimaryDc() || clientObject.getPrimaryDc().equalsIgnoreCase(DCLUtil.getLocation()))) {
				User createdUser = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(clientObject.getZid()));
				if (createdUser == null || !createdUser.isActive()) {
					OAuthResourceProto.OAuthAppGroup.OAuthClient updatedClient = OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().setStatus(2).build();
					OAuthResource.getOAuthClientURI(clientObject.getParent().getOauthAppGroupId(), clientObject.getClientId()).PUT(updatedClient);
					throw new OAuthException(OAuthException.OAuthErrorCode.inactive_client);
				}
			}else if(clientObject.getZidType() == 2){
				// An org-owned client (type 2) needs an org account with status 1; otherwise
				// access is denied, without changing the client.
				AppAccount createdUser = com.adventnet.iam.internal.Util.appAccountVOAPI.getAppAccount(AccountsConstants.OrgType.ACCOUNTS.getType(), IAMUtil.getLong(clientObject.getZid()));
				if (createdUser == null || createdUser.getAccountStatus() != 1) {
					throw new OAuthException(OAuthException.OAuthErrorCode.access_denied);
				}
			}
		}
	}

	/**
	 * checkIsValidForPortal may first replace clientObject, so the status and secret checks below
	 * apply to that replacement. A missing or blank clientId fails with invalid_client.
	 */
	private void validateClientSecret(boolean validateClientSecret, boolean validateRedirectURI) throws IAMException, ResourceException, OAuthException {

		if (isValid(clientId)) {
			checkIsValidForPortal();
			if (getOAuthClientObject() == null) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
			}
			if (getOAuthClientObject().getStatus() == -1) {
				throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
			}
			if (validateClientSecret && !getOAuthClientObject().getClientSecret().equals(clientSecret)) {
				// For encrypted client types, a mismatch is not final: the expected secret is
				// worked out from these params and the grant type, then compared once more.
				if (OAuthConstants.OAuthClientType.getClienType(getOAuthClientObject().getClientType()).isEncryptedClient()) { // checking mobile OAuth Client
					clientSecret = OAuth2Util.getClientSecretForMobileClient(this, grantType);
				}
				if (!getOAuthClientObject().getClientSecret().equals(clientSecret)) {
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client_secret);
				}
			}

			if (validateRedirectURI && !isValidRedirectURI(getOAuthClientObject())) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_redirect_uri);
			}
		} else {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
		}
	}

	/**
	 * A redirect URI matches only as a whole string, ignoring case, against a registered URL;
	 * prefixes do not match. A client with no registered URLs matches nothing.
	 */
	boolean isValidRedirectURI(OAuthResourceProto.OAuthAppGroup.OAuthClient oAuthClient) {
		for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL orurl : oAuthClient.getOAuthRedirectURLList()) {
			if (orurl.getRedirectUrl().equalsIgnoreCase(getRedirectUri())) {
				return true;
			}
		}
		return false;
	}

	public String getCode() {
		return zacode;
	}

	public void setCode(String code) {
		this.zacode = code;
	}

	public OAuthAccessGrantType getGrantType() {
		return grantType;
	}

	public void setGrantType(OAuthAccessGrantType grntType) {
		this.grantType = grntType;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Any username containing @ is treated as an email address.
	 */
	public boolean isEmail() {
		return username.contains("@");
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Null, empty and whitespace-only strings count as invalid.
	 */
	private boolean isValid(String str) {
		if (str != null && !str.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to the current portal when none was requested. getRequestedAccount reads the raw
	 * field, so it does not use this fallback.
	 */
	public String getRequestedDomain() {
		if (requestedDomain == null) {
			return AccountsUtil.getCurrentPortal();
		}
		return requestedDomain;
	}

	/**
	 * Only a non-null lookup is cached, so a missing account is queried again on each call.
	 */
	public Account getRequestedAccount() throws ResourceException {
		if (requestedAccount == null) {
			requestedAccount = getAccount(requestedDomain, isClientUser);
		}
		return requestedAccount;
	}

	/**
	 * For client users the portal is used directly as the account key. For other users it is first
	 * resolved to an account name whose ZAID then loads the account. A null portal gives null.
	 */
	public static Account getAccount(String portal, boolean isClientUser) throws ResourceException {
		Account account = null;
		if (portal != null) {
			if (isClientUser) {
				account = Accounts.getAccountURI(portal).GET();
			} else {
				ZAID.AccountName accName = AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", portal).GET();
				if (accName != null) {
					account = Accounts.getAccountURI(accName.getZaid()).GET();
				}
			}
		}
		return account;
	}

	public boolean isAjax() {
		return isAjax;
	}

	/**
	 * Produces a query-string-like line whose values are not URL-encoded. client_id and
	 * servicename appear as alternatives. For example:
	 * response_type=code&client_id=abc&grantType=client_request.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("response_type=").append(responseType);
		if (scopes != null) {
			sb.append("&scope=").append(getAsString());
		}
		if (state != null) {
			sb.append("&state=").append(state);
		}
		if (clientId != null) {
			sb.append("&client_id=").append(clientId);
		} else {
			sb.append("&servicename=").append(serviceName);
		}
		if (requestedDomain != null) {
			sb.append("&portal=").append(requestedDomain);
		}
		if (redirectUri != null) {
			sb.append("&redirect_uri=").append(redirectUri);
		}
		sb.append("&grantType=").append(grantType);
		return sb.toString();
	}

	/**
	 * Uses the same keys that updateParams reads back, adding isClientUser and referer but leaving
	 * out the grant type. A JSONException is logged and the partly filled object is returned.
	 */
	public JSONObject toJson() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("response_type", responseType);
			if (scopes != null && scopes.length > 0) {
				StringBuilder scpBuilder = new StringBuilder();
				for (String n : scopes) {
					if (scpBuilder.length() > 0) {
						scpBuilder.append(",");
					}
					scpBuilder.append(n);
				}
				jObj.put("scope", scpBuilder.toString());
			}
			if (state != null) {
				jObj.put("state", state);
			}
			if (clientId != null) {
				jObj.put("client_id", clientId);
			} else {
				jObj.put("servicename", serviceName);
			}
			if (requestedDomain != null) {
				jObj.put("portal", requestedDomain);
			}
			if (redirectUri != null) {
				jObj.put("redirect_uri", redirectUri);
			}
			jObj.put("isClientUser", isClientUser);
			if (referer != null) {
				jObj.put("referer", referer);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while Converting to json", e);
		}
		return jObj;
	}

	/**
	 * Joins scopes with commas, for example [a, b] gives a,b. An empty array gives null, which
	 * toString then prints as null.
	 */
	private Object getAsString() {
		StringBuilder sb = new StringBuilder();
		for (String scp : scopes) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(scp);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	public boolean isClientUser() {
		return isClientUser;
	}

	public void setClientUser(boolean isClientUser) {
		this.isClientUser = isClientUser;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getParameter(String name) {
		return uri != null ? uri.getQueryString().getParameter(name) : request.getParameter(name);
	}

	/**
	 * The value is passed through RestProtoUtil.getZAIDFromZAAID. The raw value is returned when
	 * the result is blank or the lookup throws.
	 */
	public String getPortalParameter(String name) {

		String portal = uri != null ? uri.getQueryString().getParameter(name) : request.getParameter(name);
		if (Util.isValid(portal)) {
			try {
				String zaid = RestProtoUtil.getZAIDFromZAAID(portal);
				if (!Util.isValid(zaid)) {
					return portal;
				} else {
					return zaid;
				}

			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Exception while getting zaaid from zaid [new model]", e);
				return portal;
			}
		} else {
			return portal;
		}

	}

	/**
	 * The uri branch splits on a comma or a single space, so a,b c gives [a, b, c]. The request
	 * branch splits only the first value, on commas, giving [a, b c].
	 */
	public String[] getParameterArray(String name) {
		if (uri != null) {
			String val = uri != null ? uri.getQueryString().getParameter(name) : null;
			return val != null ? val.split(",| ") : null;
		} else {
			// getParameterValues is reached only when getParameter returned null.
			return request.getParameter(name) != null ? request.getParameter(name).split(",") : request.getParameterValues(name);
		}
	}

	/**
	 * The URL is resolved against appObject, so this needs the app resolved first, as init does
	 * before calling it.
	 */
	public void setRedirectURL(String redirectUrl) {
		redirectUri = Util.getAppURL(appObject, redirectUrl);
	}

	public OAuthParams setScopes(String[] scope) {
		this.scopes = scope;
		return this;
	}

	public OAuthAccessType getAccessType() {
		return accessType;
	}

	public void setAccessType(OAuthAccessType updatedAccType) {
		this.accessType = updatedAccType;
	}

	/**
	 * Built from scopes only when no grant token or device token has already filled scopeDetails.
	 */
	public List<OAuthScopeDetails> getScopesDetail() throws OAuthException {
		if (scopeDetails == null) {
			scopeDetails = OAuthScope.getScopesDetail(scopes, false);
		}
		return scopeDetails;
	}

	public boolean isValidated() {
		return isValidated;
	}

	/**
	 * Cuts the User-Agent to at most strSize characters; for example, with strSize 10 a
	 * 40-character agent keeps its first 10.
	 */
	public String getUserAgent(int strSize) {
		String userAgent = request.getHeader("User-Agent");
		if (userAgent != null && userAgent.length() > strSize) {
			userAgent = userAgent.substring(0, strSize);
		}
		return userAgent;
	}

	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	/**
	 * Takes the client ID from the device token's parent and rebuilds scopeDetails from the
	 * token's scopes. Each non-internal scope must be accessible to the current user. One that is
	 * not throws restricted_scope before scopeDetails is replaced.
	 */
	public void initForDeviceRequest(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken devTok) throws OAuthException {
		this.clientId = devTok.getParent().getClientId();
		if (devTok.getOAuthDeviceTokenScopesList() != null && !devTok.getOAuthDeviceTokenScopesList().isEmpty()) {
			List<OAuthScopeDetails> scop = new ArrayList<>();
			for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenScopes scp : devTok.getOAuthDeviceTokenScopesList()) {
				if (OAuthInternalScope.isInternalscope(scp.getScopeId())) {
					OAuthScopeDetails s = new OAuthScopeDetails(new OAuthScope("AaaServer", scp.getScopeId()));
					s.setOpeartionBitset(scp.getAllowedOperations());
					scop.add(s);
				} else {
					OAuthScopeDetails s = new OAuthScopeDetails(OAuthScope.getOAuthScope(scp.getScopeId()));
					s.setOpeartionBitset(scp.getAllowedOperations());

					if (OAuthScope.isRequestedScopeAccessableToUser(String.valueOf(IAMUtil.getCurrentUser().getZUID()), s.getGroupID(), s.getOperationsAsInt(), s.getScope().getScopeExposedType(), OAuthRequestType.EXTERNAL)) {
						scop.add(s);
					} else {
						throw new OAuthException(OAuthException.OAuthErrorCode.restricted_scope);
					}
				}
			}
			scopeDetails = scop;
		}
	}

	/**
	 * Computed once and reused while the stored value is valid; a null result is worked out again
	 * on the next call. Exceptions are logged, and the current value (possibly null) is returned.
	 */
	public String getCookieDomain() {
		if (!Util.isValid(cookieDomain)) {
			try {
				String iamdomain = request.getServerName();
				String domain = null;
				String serviceDomain = IAMUtil.getDomain(getRedirectUri());
				if (isValid(iamdomain) && isValid(getRedirectUri())) {
					iamdomain = IAMUtil.getDomain(iamdomain);
					// When the server name is an IP address equal to the redirect URI's domain,
					// the cookie domain is that IP.
					if (iamdomain.equals(serviceDomain) && IAMUtil.isIP(iamdomain)) {
						this.cookieDomain = iamdomain;
					}
					// The two-label suffix applies only when the server name is not an IP
					// address.
					int tmpDomainIdx = iamdomain.lastIndexOf('.');
					if (tmpDomainIdx > 0 && !IAMUtil.isIP(iamdomain)) {
						// Keeps the last two labels of the server name: for a.b.c this yields b.c.
						// That is used when the redirect domain is b.c or ends with .b.c;
						// otherwise the cookie domain stays unset.
						tmpDomainIdx = iamdomain.lastIndexOf('.', tmpDomainIdx - 1);
						domain = iamdomain.substring(tmpDomainIdx + 1);
						if (isValid(domain) && (serviceDomain.endsWith("." + domain) || serviceDomain.equals(domain))) {
							this.cookieDomain = domain;
						}
					} else if (iamdomain.equals(serviceDomain)) {

						this.cookieDomain = iamdomain;
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, null, e);
			}
		}
		return cookieDomain;
	}

	public String getHeader(String headerName) {
		return request.getHeader(headerName);
	}

	public String getRequestIP() {
		return request.getRemoteAddr();
	}

	/**
	 * Returns false only when a scopes parameter (not scope) is present and getticket is not true.
	 */
	public boolean isTicketRequired() {
		String scopes[] = request.getParameterValues("scopes"); //NO I18N
		if (scopes != null && !Boolean.parseBoolean(request.getParameter("getticket"))) { //NO I18N
			return false;
		}
		return true;
	}

	public String getCookie(String cookieName) {
		Cookie cookies = AccountsUtil.getCookie(request, cookieName);
		if (cookies != null) {
			return cookies.getValue();
		}
		return null;
	}

	public String getIAMServerUrl() {
		return request.getServerName();
	}

	public String getContextPath() {
		return request.getContextPath();
	}

	/**
	 * Each key is applied only when present. A JSONException stops the remaining keys but keeps
	 * those already applied. An unknown response_type throws IllegalArgumentException, which this
	 * catch does not handle.
	 */
	public void updateParams(JSONObject oAuthParam) {
		try {
			if (oAuthParam.has("response_type")) {
				this.responseType = OAuthProfile.valueOf(oAuthParam.getString("response_type"));
			}
			if (oAuthParam.has("scope")) {
				// Splits on commas, matching the comma join in toJson.
				this.scopes = oAuthParam.getString("scope").split(",");
			}
			if (oAuthParam.has("client_id")) {
				this.clientId = oAuthParam.getString("client_id");
			}
			if (oAuthParam.has("servicename")) {
				this.serviceName = oAuthParam.getString("servicename");
			}
			if (oAuthParam.has("portal")) {
				this.requestedDomain = oAuthParam.getString("portal");
			}
			if (oAuthParam.has("redirect_uri")) {
				this.redirectUri = oAuthParam.getString("redirect_uri");
			}
			if (oAuthParam.has("isClientUser")) {
				this.isClientUser = oAuthParam.getBoolean("isClientUser");
			}
			if (oAuthParam.has("referer")) {
				this.referer = oAuthParam.getString("referer");
			}
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING, "exception while updating oAuthParams", e);
		}
	}

	public boolean isFrameLoaded() {
		return frameLoaded;
	}

	public String getAppOriginalClientID() {

		if (Util.isValid(appClientID)) {
			return appClientID;
		}
		return getClientId();
	}

	public boolean hasChildAppID() {
		if (Util.isValid(appClientID)) {
			return true;
		}
		return false;
	}

	/**
	 * Computed on the first call and kept, so later calls return that map whatever zuid they pass.
	 */
	public Map<String, RequestOAuthOrgInfo> getOrgInfoDetail(long zuid) throws OAuthException, IAMException {
		if (orgInfo == null) {
			orgInfo = OAuthTokenOrgInfo.orgToOrgInfoDetail(getScopesDetail(), zuid, this);
		}
		return orgInfo;
	}

	/**
	 * Needs clientObject loaded by an earlier validateClientSecret call. External client types may
	 * only use client_request, and browser-script-based types only token.
	 */
	private void validateClientRequest() throws OAuthException {
		if (OAuthClientType.isExternalType(clientObject.getClientType()) && (grantType != OAuthAccessGrantType.client_request)) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
		}
		if (OAuthClientType.getClienType(clientObject.getClientType()).isJSBased() && grantType != OAuthAccessGrantType.token) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
		}
	}

	public boolean isNewMobileSSOLogin() {
		String sap = request.getParameter("sso_reg"); // NO I18N
		return sap != null && "true".equalsIgnoreCase(sap);
	}

	public void setClientPortal(boolean isClientPoratl) {
		this.isClientPortal = isClientPoratl;
	}

	/**
	 * On client servers, a client in the client group is swapped for the current portal's default
	 * client, and the request is marked as client-portal. Elsewhere, a client whose group is a
	 * client account is refused with invalid_request.
	 */
	private void checkIsValidForPortal() throws OAuthException, ResourceException {
		if (ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer()) {
			if (getOAuthClientObject() != null) {
				if (getOAuthClientObject().getParent().getOauthAppGroupId().equalsIgnoreCase("client")) {
					String zaid = ClientPortalUtil.getCurrentZAID(request);
					clientObject = ClientPortalUtil.createOrGetDefaultOAuthClient(zaid, this);
					isClientPortal = true;
				}
			}
		} else if (getOAuthClientObject() != null) {
			String zaid = OAuth2Util.getOAuthGroupForClientID(clientId);
			if (ClientPortalUtil.isClientAccount(zaid)) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
			}
		}
	}

	public void setOAuthAccessToken(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken getOAuthAccessToken() {
		return accessToken;
	}

	public void setOAuthRefreshToken(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refToken) {
		this.refreshToken = refToken;
	}

	public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken getOAuthRefreshToken() {
		return refreshToken;
	}

	public org.json.JSONObject getSecretInfo() {
		return secretInfo;
	}

	/**
	 * Decided on first use by whether the request carries a current ZAID, unless a setter or
	 * checkIsValidForPortal set it earlier.
	 */
	public boolean isClientPortal() {
		if (this.isClientPortal == null) {
			this.isClientPortal = ClientPortalUtil.getCurrentZAID(request) != null;
		}
		return isClientPortal;
	}

	public void setSecretInfo(org.json.JSONObject secretInfo) {
		this.secretInfo = secretInfo;
	}

	public String getAppDeviceId() {
		return appDeviceId;
	}

	public void setAppDeviceId(String appDeviceId) {
		this.appDeviceId = appDeviceId;
	}

	/**
	 * Works only when lookForGrantToken stored a hash. Failures are logged as severe and not
	 * rethrown.
	 */
	public void deleteGrantToken() {
		if (grantToken != null) {
			try {
				OAuthDBUtil.deleteGrantToken(getOAuthClientObject().getParent().getOauthAppGroupId(), getClientId(), grantToken, true);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while deleting temporary grant token", e);
			}
		}
	} 

	public void setisOrgOAuth(boolean isorg){
		isOrgOAuth = isorg;

	}  

	public boolean isOrgOAuth (){
		return isOrgOAuth;
	}

	/**
	 * Runs only when a user is logged in. A client with a shared key requires an id_token_hint.
	 * The token must have three parts, and its signature over header.payload must verify with that
	 * key. Its issuer must equal the IAM URL, its audience this client ID, and its email the
	 * current user. A failed signature or a decoding error ends in invalid_request.
	 */
	public void checkForUser() throws IAMException,OAuthException 
	{
		if (IAMUtil.getCurrentUser() != null)
		{
			String id_token=request.getParameter("id_token_hint");
			String clientKey = OAuth2Util.getClientPropertyValue(getOAuthClientObject(),OAuthClientPropertiesConstants.CLIENT_SHARED_KEY.getOAuthClientProperty());

			if(clientKey != null && id_token == null){
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
			}

			if(id_token!= null)
			{ 
				// Pattern.quote is needed because split takes a regular expression, in which a
				// bare dot matches any character.
				String pieces[] = id_token.split(Pattern.quote("."));
				if (pieces.length != 3) {
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
				}
				try
				{
					// The middle part is the payload; it is base64-decoded and parsed as UTF-8
					// JSON.
					byte[] decodedJsonPayLoad  = CodecUtil.BASE64_DECODE(pieces[1]);
					String jsonPayloadStr = new String(decodedJsonPayLoad, "UTF-8");
					JSONObject jsonPayLoad = new JSONObject(jsonPayloadStr);
					
					boolean isSignatureVerified = ClientUserOAuth.verifySignature(clientKey,pieces[2],pieces[0]+"."+pieces[1]);
					if(isSignatureVerified)
					{
						String iss = jsonPayLoad.getString("iss");
						if(!com.adventnet.iam.internal.Util.getIAMURL().equals(iss))
						{
							throw new OAuthException(OAuthException.OAuthErrorCode.verification_failed);
						}
						String aud = jsonPayLoad.getString("aud");
						if(!this.getClientId().equalsIgnoreCase(aud))
						{
							throw new OAuthException(OAuthException.OAuthErrorCode.verification_failed);
						}
						
						long iat = jsonPayLoad.getLong("iat");
						long exp = jsonPayLoad.optLong("exp");
						long nbf = jsonPayLoad.optLong("nbf");
						// optLong returns 0 for a missing key. So iat is required, along with at
						// least one of exp or nbf.
						if(iat == 0 || ( exp == 0 && nbf ==0 ))
						{
							throw new OAuthException(OAuthException.OAuthErrorCode.invalid_timestamp);
						}
						// exp serves as the expiry, so a token without exp fails the check below;
						// nbf, when present, must not be later than the current second.
						long expiry = exp;
						long currentTime = System.currentTimeMillis()/1000L;
						// The token is accepted only if it was issued in the past, is not used before
						// its nbf, its lifetime is at most two days (2*24*60*60 = 172800 seconds), and
						// it has not yet expired. For example, iat=1000 and exp=173800 passes the
						// lifetime check, but exp=173801 does not.
						if(!((iat < currentTime) && (nbf <= currentTime) && ((expiry-iat) <= (2*24*60*60)) && (expiry > currentTime)))
						{
							throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
						}
						
						String email = jsonPayLoad.getString("email");
						handshakeId = jsonPayLoad.optString("handshakeId");
						// The email in the token must resolve to a user whose ZUID equals the
						// logged-in user's; otherwise invalid_user is thrown.
						User user = com.adventnet.iam.internal.Util.USERAPI.getUser(email);
						if(user == null || !(IAMUtil.getCurrentUser().getZuid().equals(user.getZuid())))
						{
							throw new OAuthException(OAuthException.OAuthErrorCode.invalid_user);
						}
						// When a handshakeId is present, the matched user must also be confirmed.
						if(handshakeId != null && !user.isConfirmed() ){
							throw new OAuthException(OAuthException.OAuthErrorCode.unconfirmed_user);
						}
						return;
					}
				}
				catch(UnsupportedEncodingException e)
				{
					LOGGER.log(Level.WARNING, "Exception while encoding ", e);
				}

				// Reached when the signature does not verify or decoding throws; both end as
				// invalid_request.
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
			}
		}
	} 
	
	public String getHandShakeId(){
		return handshakeId;
	}

	public String getGrantTokenInfo() {
		return grantTokenInfo;
	}

	public void setGrantTokenInfo(String grantTokenInfo) {
		this.grantTokenInfo = grantTokenInfo;
	}

	public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken getOauthGrantToken() {
		return oauthGrantToken;
	}

	public void setOauthGrantToken(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken oauthGrantToken) {
		this.oauthGrantToken = oauthGrantToken;
	}


}
