/*
 * Serves the browser and API endpoints of an OAuth 2.0 authorization server: the consent page and
 * its approve and reject actions, the token endpoint, token revocation, the device-code flow,
 * adding scopes to an existing refresh token, and turning legacy auth tokens into OAuth tokens.
 * validate() runs first and fills the per-request params and oauthErrorCode fields, which the
 * grant and token handlers read before doing any work. Page handlers set view values and return a
 * result name ("success", "error", "redirect" or "none"). The other handlers write straight to the
 * response, usually through OAuthResponse. A static LRU cache rate-limits device-code polling
 * across requests, a lazily built static JSON holds data-centre locations, and static helpers
 * build sign-in redirects and force a logout once a grant has been issued.
 */
package com.zoho.accounts.actions.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.actions.unauth.SignOut;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthKeyUtil;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.oauth2.OAuthTokenOrgInfo;
import com.zoho.accounts.internal.oauth2.RequestOAuthOrgInfo;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.SecurityDOSThrottlerImpl;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.OAuthAPIRestProtoImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Action class to handle user request
 */
public class OAuthUserAction extends ZohoActionSupport {

	private static final long serialVersionUID = -4319600188752141642L;

	private static final Logger LOGGER = Logger.getLogger(OAuthUserAction.class.getName());

	public static final String OAUTH_MOBILETEMP_COOKIE_NAME = "IAMauth_mobile";
	

	/**
	 * Built from the current request in validate() and reused by every handler that reads it; it
	 * stays null until validate() has run, so the handlers rely on validate() being called first.
	 */
	private OAuthParams params = null;

	/**
	 * A null value means validation passed. Handlers check it first and turn any non-null value
	 * into an OAuth error reply instead of granting anything. Several handlers also overwrite it
	 * while they run, then use it at the end to decide between an error reply and a success reply.
	 */
	private OAuthErrorCode oauthErrorCode = null;

	/**
	 * The only request parameters getParams copies, URL-encoded, onto the sign-in redirect, so the
	 * sign-in page keeps the caller's display options. Any other parameter reaches sign-in only
	 * inside the serviceurl value.
	 */
	private static final String[] SIGNIN_PARAMS = { "hide_signup", "service_language", "signupurl", "dcc",
			"partner_domain", "hide_secure", "hide_fp", "hide_title", "hide_logo", "hide_remember", "appinfo",
			"appname", "hidegooglesignin", "hideyahoosignin", "hidefbconnect", "hidelinkedin", "hidetwitter",
			"hideweibo", "hidebaidu", "hidedouban", "hideqq", "hideazure", "portal_id", "portal_name",
			"portal_domain", "hide_fs", "m_redirect", "loadchosen", "hide_smartbanner", "hidewechat", "darkmode","hideapple","hideslack","hiderightpanel" };
	
	
	/**
	 * Maximum entries in the cache
	 */
	static final int MAX_ENTRIES = 1000;

	/**
	 * Batch size cache that will be evicted
	 */
	static final int EVICTION_BATCH_SIZE = 100;
	
	
	/**
	 * Entry lifetime for LAST_DEVICE_CALLED_TIME: 5*60*1000 = 300000 ms. The cache below is built
	 * from this value during static initialisation, so a later change to this field does not
	 * affect that cache.
	 */
	static int TICKET_CACHE_VALIDITY=5*60*1000;//5 min
	
	/**
	 * Maps a device-code token hash to the time of its last unsuccessful poll, shared by all
	 * requests. handelPollResponse reads it to answer slow_down and removes the entry once tokens
	 * are issued. It is built with MAX_ENTRIES, EVICTION_BATCH_SIZE and the TICKET_CACHE_VALIDITY
	 * lifetime in milliseconds.
	 */
	static final LRUCacheMap<String, Long> LAST_DEVICE_CALLED_TIME = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);

	/**
	 * JSON keys for each entry that getCertificate writes: key_id holds the key id and key holds
	 * the public key.
	 */
	private static final String PUBLICKEY_ID_NAME = "key_id";

	private static final String PUBLICKEY_NAME = "key";

	/**
	 * Parses and checks the OAuth parameters. Failures are stored in oauthErrorCode instead of
	 * being thrown, so the handler that runs next can still report the problem in OAuth form. A
	 * ResourceException with code OA105 becomes invalid_client; any other resource failure is
	 * logged and becomes general_error.
	 */
	public void validate() {
		params = new OAuthParams(request);
		try {
			params.validateParams();
		} catch (OAuthException e) {
			oauthErrorCode = e.getErrorCode();
		} catch (ResourceException e) {
			if (e.getErrorCodeObj() == IAMException.IAMErrorCode.OA105) {
				oauthErrorCode = OAuthErrorCode.invalid_client;
			} else {
				LOGGER.log(Level.SEVERE, "Exception while Validating params : ", e);
				oauthErrorCode = OAuthErrorCode.general_error;
			}
		}
		// This runs after both catch blocks. Whenever params reports that it is not validated, the
		// code becomes invalid_response_type and replaces any more specific code set above.
		if (!params.isValidated()) {
			oauthErrorCode = OAuthException.OAuthErrorCode.invalid_response_type;
		}

	}

	/**
	 * Issues an authorization code without showing the consent page, for a user who has already
	 * approved every requested scope. It returns "redirect" and puts the target in the redirectURL
	 * request attribute. Failures are folded into an error OAuthResponse that carries the request
	 * state; they are not thrown, so the client always gets a redirect.
	 */
	protected static String handelAlreadyApprovedClientRequest(OAuthParams params, boolean isMobileApp, User user, String extraParms, String redUrlScheme, HttpServletRequest request, HttpServletResponse response) throws IOException {
		OAuthResponse oAuthResponse = null;
		OAuthErrorCode errorCode = null;
		try {
			// For a non-mobile, non-internal client for which getRefrestTokenForGivenScope returns
			// true for this user and these scopes, the access type is lowered to ONLINE before the
			// code is generated.
			if (!isMobileApp && OAuth2Util.getRefrestTokenForGivenScope(params, user.getZuid()) && !AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(params.getOAuthClientObject().getClientType()).getIsInternal()) {
				params.setAccessType(AccountsInternalConst.OAuthConstants.OAuthAccessType.ONLINE);
			}

			oAuthResponse = OAuth2Util.generateAuthorizationCode(params, user.getZuid(), user.getZaid());
		} catch (ResourceException e) {
			errorCode = OAuthErrorCode.general_error;
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
		} catch (OAuthException e) {
			errorCode = e.getErrorCode();
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
		}
		// A null response with no error code is handled the same way as an error. In that case
		// setErrorMessage gets null, but the redirect below still has an object to build from.
		if (errorCode != null || oAuthResponse == null) {
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(errorCode);
		}
		String redirectURL;
		// A mobile app that supplies a URL scheme is sent back through that scheme. Every other
		// caller uses the two-flag overload, which receives isMobileApp.
		if (isMobileApp && redUrlScheme != null) {
			redirectURL = oAuthResponse.getGrantRedirectURL(redUrlScheme, false);
		} else {
			redirectURL = oAuthResponse.getGrantRedirectURL(false, isMobileApp);
		}
		// Only when the request carries a handshake id, a JWT made from the client's
		// CLIENT_SHARED_KEY property and the user is set on the response. A failure here is only
		// logged, so the grant goes ahead without the JWT.
		if (params.getHandShakeId() != null) {
			try {
				String clientKey = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(), AccountsInternalConst.OAuthClientPropertiesConstants.CLIENT_SHARED_KEY.getOAuthClientProperty());
				String jwt = OAuth2Util.getJWTForHandshakeId(clientKey, params.getHandShakeId(), user);
				oAuthResponse.setJWT(jwt);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while creating JWT ", e);
			}

		}
		// extraParms are appended only to a successful redirect, so error redirects carry just the
		// error and the state. Example: redirect U and extraParms "a=1" give U + "&a=1".
		if (!oAuthResponse.hasError() && Util.isValid(extraParms)) {
			redirectURL = redirectURL + "&" + extraParms;
		}

		
		// The browser session used for the grant is ended here. Client-portal users lose the
		// portal cookies for the user's zaid. Everyone else goes through forceLogoutUser, which
		// acts only when forcelogout=true was sent.
		if (params.isClientPortal()) {
			SignOut.removeClientPortalUserCookies(request, response, user.getZaid());
		} else {
			forceLogoutUser(request, response, isMobileApp);
		}

		// For mobile apps, each request parameter whose name starts with za_ is copied, without
		// the three-letter prefix, into a JSON object. That object is URL-encoded and sent as
		// teamParams; for example, za_team=7 becomes teamParams holding {"team":"7"}. If this
		// fails, it is logged and the redirect goes out without the parameter.
		if (isMobileApp) {
			try {

				JSONObject job = new JSONObject();
				Enumeration<String> allParams = request.getParameterNames();

				while (allParams.hasMoreElements()) {
					String paramName = allParams.nextElement();

					if (paramName.startsWith("za_")) {
						String sparamName = paramName.substring(3);
						job.put(sparamName, request.getParameter(paramName));
					}

				}
				if (job.length() > 0) {
					redirectURL = redirectURL + "&teamParams=" + URLEncoder.encode(job.toString(), "UTF-8");
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while appending mobile param", e);;
			}
		}
		request.setAttribute("redirectURL", redirectURL);
		return "redirect";
	}

	/**
	 * Ends the current browser session, but only when the request has forcelogout=true and there
	 * is both a current ticket and a current user. In every other case it does nothing. The
	 * isMobileApp flag only changes the audit type recorded on the delete.
	 */
	public static void forceLogoutUser(HttpServletRequest request, HttpServletResponse response, boolean isMobileApp) {
		String forceLogout = request.getParameter("forcelogout");
		String ticket = IAMUtil.getCurrentTicket();
		User user = IAMUtil.getCurrentUser();
		if ("true".equalsIgnoreCase(forceLogout) && ticket != null && user != null) {
			try {
				// Finds the API-type token-pair record that was created on the API ticket domain
				// for the current ticket. It then deletes the parent all-domains token record
				// reached through that record. If no record matches, nothing is deleted.
				Criteria criteria = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());
				AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken authToken = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZuid(), "_@DOUBLE_SLASH@", ticket).getQueryString().setCriteria(criteria).build().GET();
				if (authToken != null) {
					String adtToken = authToken.getParent().getToken();
					Accounts.UserAllDomainsTokenURI userAllDomainsTokenURI = Accounts.getUserAllDomainsTokenURI(user.getZaid(), user.getZuid(), adtToken);
					if (isMobileApp) {
						userAllDomainsTokenURI.addAttribute("signout_type".toString(), AccountsConstants.AuditOperation.SIGN_OUT_MOB.dbValue());
					}
					userAllDomainsTokenURI.DELETE();
					
				}
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while doing force logout", e);
			}
		}
	}

	/**
	 * Shortcut that never appends forcelogout.
	 */
	public static String getServiceURLParam(HttpServletRequest request) {
		return getServiceURLParam(request, false);
	}

	/**
	 * Rebuilds the current request URL as the serviceurl that the sign-in page returns to. The
	 * query string is passed through IAMUtil.removeTicket first, and a URL of exactly "/" counts
	 * as empty. When forcelogout is true, "&forcelogout=true" is appended to whatever was built.
	 */
	public static String getServiceURLParam(HttpServletRequest request, boolean forcelogout) {
		String uri = request.getRequestURL().toString();
		String queryString = request.getQueryString();
		String serviceurl = "";
		if (IAMUtil.isValid(uri) && !uri.equals("/")) {
			serviceurl = uri;
		}
		if (IAMUtil.isValid(queryString)) {
			serviceurl = serviceurl + "?" + IAMUtil.removeTicket(queryString);
		}
		if(forcelogout){
			serviceurl = serviceurl + "&forcelogout=true";
		}		
		LOGGER.log(Level.FINE, "serviceurlFor Ousthparam {0}", new Object[] { serviceurl });
		return serviceurl;
	}

	/**
	 * Builds the query string for the sign-in redirect. Each whitelisted SIGNIN_PARAMS value that
	 * is present is appended as name=value&, with both parts encoded, and serviceurl comes last.
	 * Example: hide_logo=true and service URL S give "hide_logo=true&serviceurl=" followed by S
	 * encoded.
	 */
	public static String getParams(HttpServletRequest request, boolean islogoutrequired) {
		StringBuilder signupScriptParams = new StringBuilder();
		for (String parameterName : SIGNIN_PARAMS) {
			String paramValue = request.getParameter(parameterName);
			if (paramValue != null) {
				signupScriptParams.append(Util.encode(parameterName)).append("=").append(Util.encode(paramValue)).append('&');
			}
		}
		String serviceurl = getServiceURLParam(request);
		// forcelogout=true is added to the service URL only when islogoutrequired is set and the
		// request has no forcelogout parameter of its own, so the flag is never repeated in the
		// return URL.
		if(islogoutrequired && request.getParameter("forcelogout")==null){
			serviceurl = serviceurl + "&forcelogout=true";
		}
		if (IAMUtil.isValid(serviceurl)) {
			signupScriptParams.append(Util.encode("serviceurl")).append("=").append(Util.encode(serviceurl));
		} else {
			// With no service URL, the '&' left after the last whitelisted parameter is removed.
			// With one, serviceurl follows that '&', so the string never ends with a separator.
			if (signupScriptParams.length() > 0) {
				signupScriptParams.deleteCharAt(signupScriptParams.length() - 1);
			}
		}
		LOGGER.log(Level.FINE, "Redirecting to IAM server for authentication with the param {0}", signupScriptParams);
		return signupScriptParams.toString();
	}

	/**
	 * Renders the consent page for an authorization request, or skips it when consent is not
	 * needed. It returns "none" after a direct redirect, "error" with an OAuthException view
	 * value, "redirect" with the redirectURL attribute, or "success" with the scope and org data
	 * that the page needs.
	 */
	public String handelGetRequest() throws IOException {
		// A POST that asks for more than 20 scopes is turned into a GET redirect. A grant code
		// valid for 10*60*1000 = 600000 ms is made for zuid "-1" and sent as temp_token, and the
		// old scope and temp_token values are removed from the query string. The redirected
		// request therefore carries temp_token in place of scope.
		if ("POST".equalsIgnoreCase(request.getMethod()) && params.getScopes() != null && params.getScopes().length > 20) {
			List<String> paramsToRemove = new ArrayList<String>();
			paramsToRemove.add("scope");
			paramsToRemove.add("temp_token");
			String queryString = Util.removeParamsFromQueryString(request.getQueryString(), paramsToRemove);
			String grantToken = "";
			try {
				OAuthResponse oAuthResponse = OAuth2Util.generateAuthorizationCode(params, "-1", null, 10 * 60 * 1000l);
				grantToken = oAuthResponse.getGrantToken();
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while creating grant token ", e);
				setValue("OAuthException", new OAuthException(OAuthErrorCode.general_error));
				return "error";
			}
			String uri = request.getRequestURI().substring(request.getContextPath().length()) + "?" + queryString + "&temp_token=" + grantToken;
			response.sendRedirect(uri);
			return "none";
		}

		// A user who is not signed in is sent to sign-in, which returns here through serviceurl.
		// logout=true makes that return URL carry forcelogout=true, so the session is ended after
		// the grant.
		if (IAMUtil.getCurrentUser() == null) {
			boolean islogout = (request.getParameter("logout") != null) && "true".equalsIgnoreCase(request.getParameter("logout"));
			return redirectToLogin(request, response, islogout);
		} else if (oauthErrorCode != null) {
			setValue("OAuthException", new OAuthException(oauthErrorCode));
			return "error";
		} else {
			long zuid = IAMUtil.getCurrentUser().getZUID();
			try {
				OAuthResourceProto.OAuthAppGroup.OAuthClient client = params.getOAuthClientObject();
				
				// The per-client limit comes from the REQUEST_PER_MINUTE property, and -1 is
				// passed when it is absent. A non-numeric value throws NumberFormatException,
				// which the last catch turns into general_error.
				String clientLimit = OAuth2Util.getClientPropertyValue(client,AccountsInternalConst.OAuthClientPropertiesConstants.REQUEST_PER_MINUTE.getOAuthClientProperty());
				int limit = -1;
				if(clientLimit != null){
					limit = Integer.parseInt(clientLimit);
				}
				// Throttled per client id and user zuid; a request over the limit sees the
				// access_denied error page.
				if(!SecurityDOSThrottlerImpl.isRequestAllowed(SecurityDOSThrottlerImpl.ThrottleRequestName.GRANT,limit,params.getClientId(), String.valueOf(zuid))){
					setValue("OAuthException", new OAuthException(OAuthErrorCode.access_denied));
					return "error";
				}
				params.validateClient(true);
				// prompt=consent asks for the consent page even when every scope was approved
				// before. The client check further down can still clear this flag.
				boolean isConsentNeeded = request.getParameter("prompt") != null && "consent".equalsIgnoreCase(request.getParameter("prompt"));
				List<OAuthScopeDetails> scopeDetails = null;
				
				// requestApp is split on '.', and handelPreflightRequest needs exactly two parts.
				// For example, "svc.h1" names service svc and app hash h1; "svc" alone gives
				// invalid_request.
				String[] requestApp = (request.getParameter("requestApp") !=null)?request.getParameter("requestApp").split("\\."):null;
				if(requestApp != null) {
					try {
						 JSONObject customoauth = handelPreflightRequest(params, requestApp, client);
						 setValue("customoauth", customoauth);
					}
					catch(OAuthException e) {
						LOGGER.log(Level.SEVERE, "response receoved {0}", e.getMessage());
						String errorResp;
						// A preflight failure carries the service's JSON body. Its error and
						// error_code fields go to the client's redirect URI, with access_denied
						// and the error value as defaults. Example: {"error":"x"} gives
						// "error=x&error_code=x".
						if(e.getErrorCode() == OAuthErrorCode.preflight_exception) {
							try {
								JSONObject excepJSON = new JSONObject(e.getSuperMessage());
								String error = Util.isValid(excepJSON.optString("error"))?excepJSON.getString("error"):OAuthErrorCode.access_denied.name();
								String errorCode = Util.isValid(excepJSON.optString("error_code"))?excepJSON.getString("error_code"):error;
								errorResp = "error="+error+"&error_code="+errorCode;
							}
							catch(JSONException e1) {
								// If the body is not JSON, the parse message itself becomes the
								// extra parameters.
								errorResp = e1.getMessage();
							}

						}
						else {
							errorResp = e.getMessage();
						}
						// Preflight problems are reported by redirecting to the client's redirect
						// URI, not by showing the error page.
						OAuthResponse oAuthResponse = new OAuthResponse();
						oAuthResponse.setExtraParams(errorResp);
						String redirectURL = oAuthResponse.getGrantRedirectURL(params.getRedirectUri(), false);
						request.setAttribute("redirectURL", redirectURL);
						return "redirect";
					}
				}

				// Org choices for services that need one. A non-empty map forces the consent path
				// further down, and it also decides which page data is sent.
				Map<String, RequestOAuthOrgInfo> multipleOrgDetails = params.getOrgInfoDetail(zuid);

				// Internal client types may not use this consent flow and always get
				// invalid_client.
				if (AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).getIsInternal()) {
					setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
					return "error";
				}
				// External mobile clients and implicit (token) grants are marked as needing
				// consent, subject to the isUserConsentRequired check below.
				if (client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNA_MOBILE.getType() || params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.token) {
					isConsentNeeded = true;
				}
				// The scopes the user has not yet approved are computed only when consent is not
				// already required. A null or empty result means everything was approved before.
				if (!isConsentNeeded) {
					scopeDetails = getMissedScopesForUser(params);
				}
				// Any org choice forces consent. isUserConsentRequired then decides from the
				// client and the org details, and it can clear the flag again.
				isConsentNeeded = isConsentNeeded || !multipleOrgDetails.isEmpty();

				if (isConsentNeeded) {
					isConsentNeeded = OAuth2Util.isUserConsentRequired(params.getOAuthClientObject(), multipleOrgDetails);
				}

				// For clients whose id starts with the CUSTOM_ORG_SPACE group id, the scopes
				// computed above are recorded as approved for the user at once, together with the
				// remote address and getUserAgent(240).
				if(params.getClientId().startsWith(OAuth2Util.OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID())) {
				    OAuth2Util.addApprovedScopeToUser(IAMUtil.getCurrentUser(), params.getOAuthClientObject().getClientZid(),
			            OAuthScope.getasScopeDetails(scopeDetails), request.getRemoteAddr(), params.getUserAgent(240));
				}

				// On the consent path the page lists every requested scope. Without consent, an
				// empty missing list means a code is issued at once; a non-empty one shows only
				// the missing scopes.
				if (isConsentNeeded) {
					scopeDetails = params.getScopesDetail();
				} else if (scopeDetails == null || scopeDetails.isEmpty()) {
					return handelAlreadyApprovedClientRequest(params, false, IAMUtil.getCurrentUser(), null, null, request, response);
				}
				// Any scope the user may not reach as an external request ends the whole request
				// with restricted_scope, which the catch below shows on the error page.
				for (OAuthScopeDetails scopeDet : scopeDetails) {
					if (!OAuthScope.isRequestedScopeAccessableToUser(String.valueOf(zuid), scopeDet.getGroupID(), scopeDet.getOperationsAsInt(), scopeDet.getScope().getScopeExposedType(), AccountsInternalConst.OAuthRequestType.EXTERNAL)) {
						throw new OAuthException(OAuthException.OAuthErrorCode.restricted_scope);
					}
				}
				// The page gets the scopes alone, or the scopes merged with the org choices when
				// any service needs an org. isOrgInfo tells the page which form it received.
				if(multipleOrgDetails.isEmpty()){
					setValue("ScopeandOrgInfo", OAuth2Util.scopesasJSON(scopeDetails, request));
					setValue("isOrgInfo", false);
				}
				else{
				setValue("ScopeandOrgInfo", OAuthTokenOrgInfo.mergeScopeAndOrgInfo(multipleOrgDetails, OAuth2Util.scopesasJSON(scopeDetails, request)));
				setValue("isOrgInfo", true);
				}
				setValue("scopeDetailsParam", getAsScopeDetailAsParam(scopeDetails));
				setValue("reqOriginUrl", request.getRequestURL().toString());
				setValue("clientName", client.getClientName());
				setValue("redirectUrl", params.getRedirectUri());
				setValue("queryParams", request.getQueryString());
				// grantType is true only for an implicit grant from a client that is not
				// INTERNAL_CLIENT_OAUTH.
				setValue("grantType", ((params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.token) && client.getClientType() != AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_CLIENT_OAUTH.getType()));

				return "success";
			} catch (OAuthException e) {
				setValue("OAuthException", e);
				return "error";
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting client", e);
				setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
				return "error";
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting client", e);
				setValue("OAuthException", new OAuthException(OAuthErrorCode.general_error));
				return "error";
			}

		}
	}
	
	/**
	 * Joins each scope's getAsparam() form with commas; for example, three scopes give "a,b,c". An
	 * empty list gives "".
	 */
	public static String getAsScopeDetailAsParam(List<OAuthScopeDetails> scopeDetails){
		StringBuilder sb=new StringBuilder();
		for(OAuthScopeDetails sd : scopeDetails){
			if(sb.length()>0){
				sb.append(",");
			}
			sb.append(sd.getAsparam());
		}
		return sb.toString();
	}
	
	/**
	 * Calls the client's PREFLIGHT redirect URL with the user's ticket, the app hash and a
	 * signature, and returns the service's "response" object with servicename added. It returns
	 * null when the service is unknown, when the client has no preflight URL, or when the reply
	 * has no usable status. It throws preflight_exception with the body on status "failure".
	 */
	private static JSONObject handelPreflightRequest(OAuthParams params, String[] requestApp, OAuthResourceProto.OAuthAppGroup.OAuthClient client) throws JSONException, Exception {
		if(requestApp.length != 2) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
		}
		 Service service = Util.SERVICEAPI.getService(requestApp[0]);
		 if(service == null){
		 // The first part may be an alias, which is resolved to a service name before a second
		 // lookup.
		 service = Util.SERVICEAPI.getService(CSPersistenceAPIImpl.getServiceNameForAliasName(requestApp[0]));
		 }

		 if(service != null){
			List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL> oars = client.getOAuthRedirectURLList();
			String preflighturl = null;
			// Only the first PREFLIGHT-type redirect URL of the client is used.
			for(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL oar : oars){
				if(oar.getRedirectUrlType() == AccountsInternalConst.OAuthConstants.OAuthRedirectType.PREFLIGHT.getValue()){
					preflighturl = oar.getRedirectUrl();
					break;
				}
			}
			if(preflighturl != null){
				String serviceUrl = preflighturl+"?ticket="+IAMEncoder.encodeURL(IAMUtil.getCurrentTicket())+"&apphash="+requestApp[1]+"&iscsignature="+SecurityUtil.sign();
				String serviceResponse = CSUtil.connectAndGet(serviceUrl); 
				JSONObject respjson = new JSONObject();
				try{
					// A null or non-JSON reply leaves respjson empty, which falls through to the
					// final null return.
					if(serviceResponse !=null) {
					 respjson = new JSONObject(serviceResponse);
					}
				}
				catch(JSONException e){
					LOGGER.log(Level.SEVERE, "Exception while making preflight request: {0} , response: {1}", new Object[]{e,serviceResponse});
				}
				if(respjson.has("status")){
					// Status "success" without a "response" key also falls through to null, as
					// does any status other than success or failure.
					if("success".equalsIgnoreCase(respjson.getString("status")) && respjson.has("response")){
						JSONObject customoauth = (JSONObject)respjson.get("response");
						customoauth.put("servicename", service.getServiceName());
						return customoauth;
					}
					else if("failure".equalsIgnoreCase(respjson.getString("status"))){
						LOGGER.log(Level.SEVERE, "Failure response in preflight validation", respjson);
						throw new OAuthException(OAuthException.OAuthErrorCode.preflight_exception,respjson.toString());
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Handles the user's approval from the consent page and sends the OAuth result straight to the
	 * response. The grant type picks the path. An implicit grant for JS clients issues an access
	 * token at once, client_request issues an authorization code, and update_scopes adds scopes to
	 * an existing refresh token. Anything else gets invalid_grant. Afterwards the session may be
	 * force-logged-out, and the result goes out as a token or grant response.
	 */
	public void handelAppove() throws IOException {
		OAuthResponse oAuthResponse = new OAuthResponse();
		// A validation error is committed at once with the request state, before anything is
		// granted or recorded.
		if (oauthErrorCode != null) {
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
			oAuthResponse.getCommitResponse(response, false);
			return;
		}
		User user = IAMUtil.getCurrentUser();
		try {
			String hashParams = "";

			// The implicit grant is handled here only for JS-based client types. An implicit grant
			// from any other client type falls through to the invalid_grant branch.
			if (params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.token && AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(params.getOAuthClientObject().getClientType()).isJSBased()) {
				// The scopes the user ticked (approvedScope parameters) are recorded first; a
				// failure there is only logged.
				addApprovedScopesToUser(request, params);
				// The client-side access token gets a lifetime of 60*60*1000 = 3600000 ms, and the
				// approvedOrgs values are passed along with it.
				oAuthResponse = OAuth2Util.generateAccessForClientSideOAuth(params, user.getZuid(), user.getZaid(),60*60*1000L, params.getParameterArray("approvedOrgs"));
				// For INTERNAL_CLIENT_OAUTH clients, or when implicitGranted=true is sent,
				// allowImplicitFlowForSession is called and the reply carries
				// granted_for_session=true.
				if ((params.getOAuthClientObject().getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_CLIENT_OAUTH.getType() || (request.getParameter("implicitGranted") != null && Boolean.parseBoolean(request.getParameter("implicitGranted"))))) {
					OAuth2Util.allowImplicitFlowForSession(params);
					oAuthResponse.setExtraParams("granted_for_session=true");
				}
			} else if (params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.client_request) {
				addApprovedScopesToUser(request, params);
				// Mobile-app clients build a device id and extra hash parameters. The id normally
				// comes from the model and name in the decoded token. When ss_id and app_verify
				// are both present, it comes instead from the verified app details, which replace
				// the earlier value.
				if (params.getOAuthClientObject().getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType()) {
					String deviceID = "";
					String deviceModel = "";
					String deviceName = "";
					JSONObject token = OAuthMobileSSOUtil.getTokenForAndroid(request.getParameter("token"));
					if (token != null) {
						// getString throws JSONException when deviceModel is missing, and the
						// catch below turns that into general_error.
						deviceModel = token.getString("deviceModel");
						if (token.has("deviceName")) {
							deviceName = token.getString("deviceName");
						}
					}
					if (deviceName != null && deviceModel != null) {
						deviceID = OAuthMobileAction.getDeviceInfo(deviceModel, deviceName);
					}
					if (request.getParameter("ss_id") != null && request.getParameter("app_verify") != null) {
						JSONObject appDetails = OAuthMobileSSOUtil.verifyMobileAppRequest(request.getParameter("app_verify"), params.getOAuthClientObject(), params.isClientPortal(), false);
						deviceID = appDetails.getString("deviceId");
					}
					hashParams = OAuthMobileAction.handelMobileAppRequest(params, response, request.getParameter("ss_id"), deviceID, user);
				}

				// When ALLOW_REFRESH_TOKEN_GENERATION_BY_DEFAULT parses as true, the access type
				// becomes OFFLINE, whatever access_type was requested. A missing value parses as
				// false.
				String defaultRTgen = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(), AccountsInternalConst.OAuthClientPropertiesConstants.ALLOW_REFRESH_TOKEN_GENERATION_BY_DEFAULT.getOAuthClientProperty());

				if (Boolean.parseBoolean(defaultRTgen)) {
					params.setAccessType(AccountsInternalConst.OAuthConstants.OAuthAccessType.OFFLINE);
				}
				oAuthResponse = OAuth2Util.generateAuthorizationCode(params, user.getZuid(), user.getZaid());

				// hashParams is still "" for clients that are not mobile apps.
				oAuthResponse.setExtraParams(hashParams);
				if (params.getHandShakeId() != null) {
					oAuthResponse.setJWT(OAuth2Util.getJWTForHandshakeId(OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(), AccountsInternalConst.OAuthClientPropertiesConstants.CLIENT_SHARED_KEY.getOAuthClientProperty()), params.getHandShakeId(), user));
				}
			}else if(params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.update_scopes){
			    // update_scopes: checkAccessToken checks the scope-update token in code and loads
			    // its refresh token into params. The approved scopes and org choices are then
			    // added to that refresh token.
			    checkAccessToken(params);
			    String[] approvedOrgsFromParams = params.getParameterArray("approvedOrgs");
			    RequestOAuthOrgInfo orgInf = OAuth2Util.getOrgInfo(params, approvedOrgsFromParams, user.getZUID());
			    List<String> servicesWithNoOrgs = orgInf.getExcludedService();
			    List<OAuthTokenOrgInfo> tokOrg =orgInf.getOrgInfo();
			    String[] approvedScopes = params.getParameterArray("approvedScope");
			    List<OAuthScopeDetails> oAuthScopeDetails = OAuthScope.getScopesDetail(approvedScopes, false);
    			// On success the reply carries only the state, the redirect URI and
    			// status=success&scope_enhanced=true. When the add returns false, oAuthResponse is
    			// still the empty object made at the start.
    			if(OAuth2Util.addextraScopesForRefreshToken(params.getClientId(), params.getOAuthRefreshToken(), oAuthScopeDetails, tokOrg, servicesWithNoOrgs, user.getZUID(), request.getRemoteAddr(), request.getHeader("User-Agent"),AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.EXTERNAL_CLIENT_USER_SCOPE_ENHACEMENT)){
					oAuthResponse.setState(params.getState());
					oAuthResponse.setRedirectURL(params.getRedirectUri());
					oAuthResponse.setExtraParams("status=success&scope_enhanced=true");
				}
			}
			else {
				oAuthResponse = new OAuthResponse();
				oAuthResponse.setState(params.getState());
				oAuthResponse.setErrorMessage(OAuthErrorCode.invalid_grant);
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode : JSONException", e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode : Exception", e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
		}
		// The client type is read again to choose the mobile reply format. An OAuthException here
		// replaces the reply's error with its own code.
		boolean isMobileApp = false;
		try {
			isMobileApp = AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(params.getOAuthClientObject().getClientType()).getIsMobileApp();
		} catch (IAMException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Client", e);
		} catch (OAuthException e) {
			oauthErrorCode = e.getErrorCode();
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}

		// Runs after success and failure alike. It ends the session only when forcelogout=true was
		// sent.
		forceLogoutUser(request, response, isMobileApp);
		// Implicit-grant results go out as token responses and all others as grant responses; ajax
		// requests get a committed body, other requests a redirect.
		if (params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.token) {
			if (oauthErrorCode == null) {
				try {
					// External client types outside a client portal follow their
					// EXPIRES_IN_MILLI_SEC property, which counts as true only for "true" in any
					// letter case. All other clients report expiry in milliseconds.
					if (AccountsInternalConst.OAuthConstants.OAuthClientType.isExternalClinetType(params.getOAuthClientObject().getClientType()) && !params.isClientPortal()) {
						String propValue = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(), AccountsInternalConst.OAuthClientPropertiesConstants.EXPIRES_IN_MILLI_SEC.getOAuthClientProperty());
						oAuthResponse.isExpiresInMilliSeconds(propValue != null && "true".equalsIgnoreCase(propValue));
					} else {
						oAuthResponse.isExpiresInMilliSeconds(true);
					}
				} catch (ResourceException e) {
					LOGGER.log(Level.WARNING, "Exception while setting expires in seconds", e);
				} catch (OAuthException e) {
					LOGGER.log(Level.WARNING, "Exception while setting expires in seconds", e);
				}
			}
			if (params.isAjax()) {
				oAuthResponse.commitTokenRequest(response, false);
			} else {
				oAuthResponse.sendTokenRedirect(response, false);
			}
		} else {
			if (params.isAjax()) {
				oAuthResponse.commitGrantRequest(response, false, isMobileApp);
			} else {
				oAuthResponse.sendGrantRedirect(response, false, isMobileApp);
			}
		}

	}

	/**
	 * Returns null when no approvedScope parameter was sent. Otherwise it returns the named scopes
	 * as ScopeDetails; an OAuthException from the scope lookup reaches the caller.
	 */
	public static List<ScopeDetails> getApprovedScopesDetail(HttpServletRequest request) throws OAuthException {
		String[] scope = request.getParameterValues("approvedScope");
		if (scope != null) {
			return OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(scope, false));
		} else {
			return null;
		}
	}

	/**
	 * Records the scopes the user ticked as approved for the client's zid, with the remote address
	 * and getUserAgent(240). Failures are only logged, so approval carries on.
	 */
	public static void addApprovedScopesToUser(HttpServletRequest request, OAuthParams params) {
		User user = IAMUtil.getCurrentUser();
		try {
			List<ScopeDetails> scopeDetails = getApprovedScopesDetail(request);
			if (scopeDetails != null) {
				OAuth2Util.addApprovedScopeToUser(user, params.getOAuthClientObject().getClientZid(), scopeDetails, request.getRemoteAddr(), params.getUserAgent(240));
			}
		} catch (OAuthException e) {
			LOGGER.log(Level.SEVERE, "Exception while Updating scope to user details ", e);
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while Updating scope to user details ", e);
		}

	}

	/**
	 * Returns the requested scopes the user has not yet granted to this client. It compares them
	 * with the stored grant scopes, keyed by scope id with their allowed operations. No stored
	 * grants returns every requested scope, and so does a resource failure, which leads to the
	 * consent page. An OAuthException is logged and rethrown.
	 */
	public static List<OAuthScopeDetails> getMissedScopesForUser(OAuthParams params) throws OAuthException {
		User user = IAMUtil.getCurrentUser();
		try {
			AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes[] grantedScope = Accounts.getOAuthAccessGrantScopesURI(user.getZaid(), user.getZUID(), params.getOAuthClientObject().getClientZid()).GETS();
			List<OAuthScopeDetails> scopeDetails = params.getScopesDetail();
			if (grantedScope == null) {
				return scopeDetails;
			}
			Map<String, Integer> itrMap = new HashMap<String, Integer>();
			if (scopeDetails != null && grantedScope != null) {
				for (AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes sd : grantedScope) {
					itrMap.put(sd.getScopeId(), sd.getAllowedOperations());
				}
			}
			return OAuth2Util.getMissedScopeDetails(scopeDetails, itrMap);
		} catch (OAuthException e) {
			LOGGER.log(Level.SEVERE, "Exception while Updating scope to user details ", e);
			throw e;
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while Updating scope to user details ", e);
			return params.getScopesDetail();
		}
	}

	/**
	 * Sends the user's refusal back to the client with the state and the redirect URI. The error
	 * is the validation error if there is one, then no_org when hasNoOrgs is non-empty, and
	 * access_denied otherwise.
	 */
	public void handelReject() throws IOException {
		OAuthResponse oAuthResponse = new OAuthResponse();
		oAuthResponse.setState(params.getState());
		oAuthResponse.setRedirectURL(params.getRedirectUri());
		final String hasNoOrgs = params.getParameter("hasNoOrgs");
		if (oauthErrorCode != null) {
			oAuthResponse.setErrorMessage(oauthErrorCode);
		} else if (Util.isValid(hasNoOrgs)) {
			oAuthResponse.setErrorMessage(OAuthErrorCode.no_org);
		} else {
			oAuthResponse.setErrorMessage(OAuthErrorCode.access_denied);
		}
		boolean isMobileApp = false;
		try {
			isMobileApp = AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(params.getOAuthClientObject().getClientType()).getIsMobileApp();
		} catch (IAMException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Client", e);
		} catch (OAuthException e) {
			oauthErrorCode = e.getErrorCode();
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		if (params.isAjax()) {
			oAuthResponse.commitGrantRequest(response, false, isMobileApp);
		} else {
			oAuthResponse.sendGrantRedirect(response, false, isMobileApp);
		}
	}

	/**
	 * Token endpoint: exchanges an authorization code, a refresh token or client credentials for
	 * tokens. The client is checked first with validateClient(false). Errors are collected in
	 * oauthErrorCode and sent once at the end, after mapping through getOAuthMobileErrorCode.
	 * Detailed logging is turned on only for client ids listed in OAUTH_DEBUG_CLIENTIDS.
	 */
	public void handelAccessTokenRequest() throws IOException {
		OAuthResponse oAuthResponse = null;
		if (oauthErrorCode == null) {
			try {
				OAuthResourceProto.OAuthAppGroup.OAuthClient client = params.getOAuthClientObject();
				params.validateClient(false);
				if (params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.authorization_code) {
					try {
						oAuthResponse = OAuth2Util.generateAccessToken(params);

					} catch (ResourceException e) {
						LOGGER.log(Level.SEVERE, "Exception while getting AccessToken", e);
						// OA117 and OA116 separate the refresh-token and access-token limits from
						// other storage errors, so each gets its own OAuth error code.
						if (e.getErrorCodeObj() == IAMException.IAMErrorCode.OA117) {
							oauthErrorCode = OAuthErrorCode.refresh_token_limit_reached;
						} else if (e.getErrorCodeObj() == IAMException.IAMErrorCode.OA116) {
							oauthErrorCode = OAuthErrorCode.access_token_limit_reached;
						} else {
							oauthErrorCode = OAuthErrorCode.general_error;
						}
					} catch (OAuthException e) {
						LOGGER.log(Level.SEVERE, "Exception while getting AccessToken", e);
						oauthErrorCode = e.getErrorCode();
					}
				} else if (params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.refresh_token) {
					try {
						
						// Refresh requests are throttled per client id and refresh token, using
						// REQUEST_PER_MINUTE or -1 when the property is not set.
						String clientLimit = OAuth2Util.getClientPropertyValue(client,AccountsInternalConst.OAuthClientPropertiesConstants.REQUEST_PER_MINUTE.getOAuthClientProperty());
						int limit = -1;
						if(clientLimit != null){
							limit = Integer.parseInt(clientLimit);
						}
						
						if(!SecurityDOSThrottlerImpl.isRequestAllowed(SecurityDOSThrottlerImpl.ThrottleRequestName.REFRESH_TOKEN,limit,params.getClientId(), params.getCode())){
							oAuthResponse = new OAuthResponse();
							oAuthResponse.setState(params.getState());
							oAuthResponse.setErrorMessage(OAuthErrorCode.access_denied);
							// Any value at all for UNAUTHORIZED_FOR_ACCESS_DENIED turns the
							// throttled reply into HTTP 401. The error is committed here and the
							// method returns.
							String throwStatusError = OAuth2Util.getClientPropertyValue(client,AccountsInternalConst.OAuthClientPropertiesConstants.UNAUTHORIZED_FOR_ACCESS_DENIED.getOAuthClientProperty());
							if(throwStatusError != null){
							 response.setStatus(401);
							}
							oAuthResponse.getCommitResponse(response, false);
							return;
						}
					    
						oAuthResponse = OAuth2Util.generateAccessTokenFromRefershToken(params);
					} catch (ResourceException e) {
						// Only OA116 gets its own code here; other storage errors become
						// general_error. An OAuthException from this branch is handled by the
						// outer catch.
						if (e.getErrorCodeObj() == IAMException.IAMErrorCode.OA116) {
							oauthErrorCode = OAuthErrorCode.access_token_limit_reached;
						} else {
							LOGGER.log(Level.SEVERE, "Exception while getting AccessToken", e);
							oauthErrorCode = OAuthErrorCode.general_error;
						}
					}
				} else if (params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.client_credentials) {
					oAuthResponse = OAuth2Util.generateTokensforClientCredentials(params);
				} 
				 else {
					oauthErrorCode = OAuthErrorCode.invalid_grant;
				}
			} catch (IAMException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting AccessToken", e);
				oauthErrorCode = OAuthErrorCode.general_error;
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting AccessToken", e);
				oauthErrorCode = OAuthErrorCode.general_error;
			} catch (OAuthException e) {
				oauthErrorCode = e.getErrorCode();
			}
		}
		// A null response with no error code also produces an error reply here.
		if (oauthErrorCode != null || oAuthResponse == null) {
			oauthErrorCode = OAuthMobileAction.getOAuthMobileErrorCode(params, oauthErrorCode);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		boolean isLoggingNeeded = AccountsConfiguration.OAUTH_DEBUG_CLIENTIDS.checkCommaSpearatedList(params.getClientId(), false);
		if (oauthErrorCode == null) {
			try {
				if (AccountsInternalConst.OAuthConstants.OAuthClientType.isExternalClinetType(params.getOAuthClientObject().getClientType())) {

					String propValue = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(), AccountsInternalConst.OAuthClientPropertiesConstants.EXPIRES_IN_MILLI_SEC.getOAuthClientProperty());
					oAuthResponse.isExpiresInMilliSeconds(propValue != null && "true".equalsIgnoreCase(propValue));
				} else {
					oAuthResponse.isExpiresInMilliSeconds(true);
				}
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while setting expires in seconds", e);
			} catch (OAuthException e) {
				LOGGER.log(Level.WARNING, "Exception while setting expires in seconds", e);
			}
		}
		oAuthResponse.getCommitResponse(response, false, isLoggingNeeded);
	}

	/**
	 * Writes all stored public keys as a JSON array of {key_id, key} objects. When the lookup
	 * returns null, it writes [{"error":"InvalidKeys"}].
	 */
	public void getCertificate() throws ResourceException, IOException {
		OAuthResourceProto.OAuthKeys[] oauthkeys = OAuth2Util.getAllCertificate();
		JSONArray jarr = new JSONArray();
		try {
			if (oauthkeys != null) {
				for (OAuthResourceProto.OAuthKeys oauth : oauthkeys) {
					JSONObject jobj = new JSONObject();
					jobj.put(PUBLICKEY_ID_NAME, oauth.getKeyId());
					jobj.put(PUBLICKEY_NAME, oauth.getPublicKey());
					jarr.put(jobj);
				}
			} else {
				JSONObject jobj = new JSONObject();
				jobj.put("error", "InvalidKeys");
				jarr.put(jobj);
			}
		} catch (JSONException e) {
			response.getWriter().write("internal error");
		}
		response.getWriter().write(jarr.toString());
	}

	/**
	 * Revokes the token given in the token parameter. It is tried first as a refresh token; if
	 * that deletes nothing, it is treated as an access token and found by its hash. HTTP 400 is
	 * sent when the parameter is missing or nothing was deleted.
	 */
	public void revokeToken() throws IOException {
		String token = request.getParameter("token");
		boolean isDeleted = false;
		if (Util.isValid(token)) {
			try {
				isDeleted = OAuth2Util.deleteRefreshToken(null, token, false,AccountsInternalConst.OAuthTokenRevokeReason.user_revoked);
				if(!isDeleted){
					// The access token's hash selects both the group and the record, and the
					// client is then loaded from the token's parent.
					String tokenHash = OAuth2Util.getTokenHash(token, true);
					OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken tok = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(tokenHash), "_@DOUBLE_SLASH@", tokenHash).GET();
					if(tok != null){
						String clientID = tok.getParent().getClientId();
						OAuthResourceProto.OAuthAppGroup.OAuthClient clien = Util.oAuthInternalAPI.getOAuthClient(tok.getParent().getOauthAppGroupId(), clientID, false);
						String originHeader = request.getHeader("origin");
						if(clien != null){
						// For external JS clients, a browser origin that is listed among the
						// client's JavaScript domains is echoed in Access-Control-Allow-Origin.
						// Unlisted origins get no CORS header, so browser code from them cannot
						// read the reply.
						if(AccountsConstants.OAuthClientCategory.getOAuthClientCategory(clien.getClientType()) == AccountsConstants.OAuthClientCategory.EXTERNAL_JS) {
							List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains> ojsds = clien.getOAuthJavaScriptDomainsList();
							if(originHeader!= null) {
								for(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains ojsd : ojsds){
									if(ojsd.getDomain().equals(originHeader)){
										response.setHeader("Access-Control-Allow-Origin", originHeader);
										break;
									}
								}
							}
						}
						
						// The access token is deleted only when its client still exists.
						isDeleted =	OAuth2Util.deleteAccessToken(tok, clien,AccountsInternalConst.OAuthTokenRevokeReason.user_accesstoken_revoked);
						}}
				}
				JSONObject jobj = new JSONObject();
				jobj.put("status", "success");
				response.getWriter().write(jobj.toString());
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while deleteing refreshToken", e);
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "Exception while deleteing refreshToken", e);
			}
		}
		if (!isDeleted) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Deletes the API key given in token. HTTP 400 is sent when the parameter is missing or the
	 * delete reports false.
	 */
	public void revokeApiToken() throws IOException {
		String token = request.getParameter("token");
		boolean isDeleted = false;
		if (Util.isValid(token)) {
			try {
				isDeleted = OAuthKeyUtil.deleteOAuthApiKey(token,false);
				JSONObject jobj = new JSONObject();
				jobj.put("status", "sucess");
				response.getWriter().write(jobj.toString());
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while deleteing refreshToken", e);
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "Exception while deleteing refreshToken", e);
			}
		}
		if (!isDeleted) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Device-authorization endpoint: issues a device code for a device-based client registered in
	 * the device app group. It writes the device response JSON, or {"error": description} on any
	 * failure.
	 */
	public void handelDeviceRequest() throws IOException, JSONException {
		JSONObject errorJob = new JSONObject();
		if (oauthErrorCode != null) {

			errorJob.put("error", oauthErrorCode.getDescription());
			response.getWriter().print(errorJob.toString());
			return;
		}
		String ip = IAMUtil.getCurrentRequest().getRemoteAddr();
		try {
			OAuthResourceProto.OAuthAppGroup.OAuthClient client = params.getOAuthClientObject();
			String clientLimit = OAuth2Util.getClientPropertyValue(client,AccountsInternalConst.OAuthClientPropertiesConstants.REQUEST_PER_MINUTE.getOAuthClientProperty());
			int limit = -1;
			if(clientLimit != null){
				limit = Integer.parseInt(clientLimit);
			}
			if (client == null) {
				errorJob.put("error", OAuthErrorCode.invalid_client.getDescription());
				response.getWriter().print(errorJob.toString());
				return;
			}
			// The client must belong to the device app group; a client from any other group gets
			// invalid_client.
			if (!OAuth2Util.getDeviceSpaceID().equals(params.getOAuthClientObject().getParent().getOauthAppGroupId())) {
				errorJob.put("error", OAuthErrorCode.invalid_client.getDescription());
				response.getWriter().print(errorJob.toString());
				return;
			}
			if(!SecurityDOSThrottlerImpl.isRequestAllowed(SecurityDOSThrottlerImpl.ThrottleRequestName.DEVICE_CODE,limit,params.getClientId(), ip)){
				LOGGER.log(Level.INFO, "Throttle limit reached for client {0} ip {1}", new Object[]{params.getClientId(), ip});
			}
			// The client type must also be device-based.
			if (!AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).isDeviceBased()) {
				errorJob.put("error", OAuthErrorCode.invalid_client.getDescription());
				response.getWriter().print(errorJob.toString());
				return;
			}

			// generateDeviceCode stores the codes, and getDeviceResponse gives the JSON that the
			// device then polls with.
			OAuthResponse oAuthResponse = OAuth2Util.generateDeviceCode(params);
			JSONObject job = oAuthResponse.getDeviceResponse();
			response.getWriter().print(job.toString());
			return;
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client", e);
			errorJob.put("error", OAuthErrorCode.invalid_client.getDescription());
			response.getWriter().print(errorJob.toString());
			return;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client", e);
			errorJob.put("error", OAuthErrorCode.general_error.getDescription());
			response.getWriter().print(errorJob.toString());
			return;
		}
	}

	/**
	 * Shows the consent page for a device code that the user entered or followed. The code comes
	 * from Vcode, or else from devcode after Base64 decoding, which marks a direct request. Errors
	 * are written as plain text ERROR_ followed by the code name, with result "none".
	 */
	public String handelDeviceGetRequest() throws IOException {
		// zuid stays -1 for an anonymous user, and that value is then used as the throttle key and
		// in the org lookup.
		long zuid = -1;
		if(IAMUtil.getCurrentUser() != null){
			zuid = IAMUtil.getCurrentUser().getZUID();
		}
		try {
			String vCode = request.getParameter("Vcode");
			boolean closeBrowser = Boolean.parseBoolean(request.getParameter("closebrswr"));
			boolean devicedirectRequest = false;
			if (vCode == null) {
				vCode = request.getParameter("devcode");
				vCode = (vCode != null) ? new String(IAMUtil.BASE64_DECODE(vCode)) : "";
				devicedirectRequest = true;
			}
			if (vCode == "") {
				throw new OAuthException(OAuthErrorCode.invalid_code);
			}
			
			// The data centre that issued the code is resolved first. An unknown location means
			// the code is invalid.
			SystemResourceProto.DCLocation codeLocation = OAuth2Util.getDeviceCodeDCLocation(vCode);
			if(codeLocation == null){
				throw new OAuthException(OAuthErrorCode.invalid_code);
			}
			
			
			OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken devTok = OAuthResource.getOAuthDeviceTokenURI(OAuth2Util.getDeviceSpaceID(), "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.VERIFICATION_CODE, vCode)).addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKENSCOPES.table()).build().GET();
			// When the code came from another data centre and is not stored here,
			// OAuthDCHandling.getOAuthDeviceCode is called for that location, and then the local
			// lookup is repeated.
			if (codeLocation != DCLUtil.getPresentLocation() && devTok == null) {
				OAuthDCHandling.getOAuthDeviceCode(vCode, codeLocation);
				devTok = OAuthResource.getOAuthDeviceTokenURI(OAuth2Util.getDeviceSpaceID(), "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.VERIFICATION_CODE, vCode)).addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKENSCOPES.table()).build().GET();
			}

			if (devTok == null) {
				throw new OAuthException(OAuthErrorCode.invalid_code);
			}
			// Device codes are valid for 300000 ms (5 minutes) after creation. For example, a code
			// created at time t is rejected at any moment after t+300000.
			if (devTok.getCreatedTime() + 300000L < System.currentTimeMillis()) {
				throw new OAuthException(OAuthErrorCode.expired);
			}
			// Only codes still in verification status 0 may be approved; any other status means
			// the code was already handled.
			if(devTok.getVerificationStatus() != 0){
				throw new OAuthException(OAuthErrorCode.already_verified);
			}
			// Throttled per client id and user zuid, with no client-specific limit.
			if(!SecurityDOSThrottlerImpl.isRequestAllowed(SecurityDOSThrottlerImpl.ThrottleRequestName.DEVICE_USER,-1,devTok.getParent().getClientId(), String.valueOf(zuid))){
				throw new OAuthException(OAuthErrorCode.access_denied);
			}
			// params is rebuilt from the stored device token, so the client and scopes come from
			// that token and not from the browser request.
			params.initForDeviceRequest(devTok);
			List<OAuthScopeDetails> scopeDetails = params.getScopesDetail();
			OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(devTok.getParent().getOauthAppGroupId(), devTok.getParent().getClientId(), false);
			if (client == null) {
				throw new OAuthException(OAuthErrorCode.invalid_client);
			}
			if(params.getOrgInfoDetail(zuid).isEmpty()){
				setValue("ScopeandOrgInfo", OAuth2Util.scopesasJSON(scopeDetails, request));
				setValue("isOrgInfo", false);
			}
			else{
				setValue("ScopeandOrgInfo", OAuthTokenOrgInfo.mergeScopeAndOrgInfo(params.getOrgInfoDetail(zuid), OAuth2Util.scopesasJSON(scopeDetails, request)));
				setValue("isOrgInfo", true);
			}
			setValue("scopeDetailsParam", getAsScopeDetailAsParam(scopeDetails));
			setValue("reqOriginUrl", "/oauth/v3/device");
			setValue("Vcode", vCode);
			setValue("clientName", client.getClientName());
			// is_ajax is the opposite of devicedirectRequest: entry through Vcode is ajax, and a
			// devcode link is not.
			setValue("is_ajax", !devicedirectRequest);
			setValue("devicedirectRequest", devicedirectRequest);
			setValue("closebrswr", closeBrowser);
			setValue("isInternal", AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).getIsInternal());
			return "success";
		}

		catch (OAuthException e) {
			response.getWriter().println("ERROR_" + e.getErrorCode().name());
			return "none";
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client", e);
			response.getWriter().println("ERROR_" + OAuthErrorCode.invalid_client.name());
			return "none";
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client", e);
			response.getWriter().println("ERROR_" + OAuthErrorCode.general_error.name());
			return "none";
		}
	}

	/**
	 * Marks a device code VERIFIED for the signed-in user after the same lookup and 5-minute check
	 * as the consent page. It stores the approved scopes and orgs, then replies with a grant
	 * response that points at the approve-success page.
	 */
	public void handelDeviceAppove() throws IOException {
		OAuthResponse oAuthResponse = new OAuthResponse();
		User user = IAMUtil.getCurrentUser();
		try {
			String vCode = request.getParameter("Vcode");
			OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken devTok = OAuthResource.getOAuthDeviceTokenURI(OAuth2Util.getDeviceSpaceID(), "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.VERIFICATION_CODE, vCode)).addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKENSCOPES.table()).build().GET();
			// Lookup errors are committed at once, without a state, and the method returns.
			if (devTok == null) {
				oAuthResponse.setErrorMessage(OAuthErrorCode.invalid_code);
				oAuthResponse.commitGrantRequest(response, false, false);
				return;
			}
			if (devTok.getCreatedTime() + 300000L < System.currentTimeMillis()) {
				oAuthResponse.setErrorMessage(OAuthErrorCode.expired);
				oAuthResponse.commitGrantRequest(response, false, false);
				return;
			}
			params.initForDeviceRequest(devTok);

			addApprovedScopesToUser(request, params);
			OAuth2Util.updateApprovedOrgsForDevice(params, devTok, user.getZUID());
			OAuth2Util.updateApproveForDevice(params, devTok, String.valueOf(user.getZUID()), String.valueOf(user.getZaid()), AccountsInternalConst.DeviceVerificationStatus.VERIFIED.getDeviceVerificationStatus());
			oAuthResponse.setRedirectURL(Util.getIAMURL() + request.getContextPath() + "/oauth/v3/device/approve/sucess");

		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
		} catch (OAuthException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(e.getErrorCode());
		}
		oAuthResponse.commitGrantRequest(response, false, false);
	}

	/**
	 * Uses the same lookups as handelDeviceAppove but records REJECTED. The device's next poll
	 * turns that into access_denied. No scopes or orgs are stored.
	 */
	public void handelDeviceReject() throws IOException {
		OAuthResponse oAuthResponse = new OAuthResponse();
		User user = IAMUtil.getCurrentUser();
		try {
			String vCode = request.getParameter("Vcode");
			OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken devTok = OAuthResource.getOAuthDeviceTokenURI(OAuth2Util.getDeviceSpaceID(), "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.VERIFICATION_CODE, vCode)).addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKENSCOPES.table()).build().GET();
			if (devTok == null) {
				oAuthResponse.setErrorMessage(OAuthErrorCode.invalid_code);
				oAuthResponse.commitGrantRequest(response, false, false);
				return;
			}
			if (devTok.getCreatedTime() + 300000L < System.currentTimeMillis()) {
				oAuthResponse.setErrorMessage(OAuthErrorCode.expired);
				oAuthResponse.commitGrantRequest(response, false, false);
				return;
			}
			params.initForDeviceRequest(devTok);
			OAuth2Util.updateApproveForDevice(params, devTok, String.valueOf(user.getZUID()), String.valueOf(user.getZaid()), AccountsInternalConst.DeviceVerificationStatus.REJECTED.getDeviceVerificationStatus());
			oAuthResponse.setRedirectURL(Util.getIAMURL() + request.getContextPath() + "/oauth/v3/device/reject/sucess");
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
		} catch (OAuthException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(e.getErrorCode());
		}
		oAuthResponse.commitGrantRequest(response, false, false);
		return;
	}

	/**
	 * Answers a device's poll. Once the user has verified the code, it returns tokens. Otherwise
	 * it returns slow_down, access_denied, other_dc, expired, authorization_pending or
	 * invalid_code.
	 */
	public void handelPollResponse() throws IOException {
		OAuthResponse oAuthResponse = new OAuthResponse();

		if (oauthErrorCode == null) {
			if (params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.device_token) {
				try {
					String tokenHash = OAuth2Util.getTokenHash(params.getCode(), false);
					String zuid = null;
					if (tokenHash != null) {

						// A poll that comes within DEVICE_RETRY_INTERVAL ms of the last
						// unsuccessful poll gets slow_down with no lookup. Since slow_down stores
						// no new time, an interval of 5000 with polls at t, t+3000 and t+6000
						// gives slow_down only for the second poll.
						if (LAST_DEVICE_CALLED_TIME.get(tokenHash) != null && LAST_DEVICE_CALLED_TIME.get(tokenHash) + (Long) AccountsConfiguration.DEVICE_RETRY_INTERVAL.getValue() > System.currentTimeMillis()) {
							oauthErrorCode = OAuthErrorCode.slow_down;
						} else {

							OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken devTok = OAuthResource.getOAuthDeviceTokenURI(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId(), tokenHash).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKENSCOPES.table()).addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKENORGINFO.table()).build().GET();

							if (devTok != null) {
								AccountsInternalConst.DeviceVerificationStatus status = AccountsInternalConst.DeviceVerificationStatus.getDeviceVerificationType(devTok.getVerificationStatus());
								switch (status) {
								case REJECTED:
									oauthErrorCode = OAuthErrorCode.access_denied;
									break;
								case VERIFIED:
									zuid = devTok.getUserZid();
									// Success removes the hash from the cache, so a later poll
									// with the same code is not slowed down.
									oAuthResponse = OAuth2Util.generateAccessToken(devTok, params);
									LAST_DEVICE_CALLED_TIME.remove(tokenHash);
									break;
								// The user approved from another data centre, so the user's
								// location is returned with other_dc.
								case CROSSDC:
									oauthErrorCode = OAuthErrorCode.other_dc;
									oAuthResponse.setExtraMessage("user_location", devTok.getUserLocation());
									break;
								case UNVERIFIED:
									// An unverified code older than 300000 ms gets expired; a
									// younger one gets authorization_pending.
									if (devTok.getCreatedTime() + 300000L < System.currentTimeMillis()) {
										oauthErrorCode = OAuthErrorCode.expired;

									} else {
										oauthErrorCode = OAuthErrorCode.authorization_pending;

									}
									LogsThreadLocal.encryptAndSetUserInfo(tokenHash, zuid , CSUtil.getZAIDFromZuid(zuid));
									break;
								default :
									break;		
								}

							} else {
								oauthErrorCode = OAuthErrorCode.invalid_code;
							}
							// Only unsuccessful polls record a time, and those times drive the
							// slow_down check above.
							if (oauthErrorCode != null) {
								LAST_DEVICE_CALLED_TIME.put(tokenHash, System.currentTimeMillis());
							}
						}
					} else {
						oauthErrorCode = OAuthErrorCode.invalid_code;
					}

				} catch (ResourceException e) {
					LOGGER.log(Level.SEVERE, "Exception while getting AccessToken", e);
					oauthErrorCode = OAuthErrorCode.general_error;
				} catch (OAuthException e) {
					LOGGER.log(Level.SEVERE, "Exception while getting AccessToken", e);
					oauthErrorCode = e.getErrorCode();
				}
			} else {
				oauthErrorCode = OAuthErrorCode.invalid_grant;
			}
		}
		// Errors reuse the same response object, which keeps any user_location extra that was set
		// for other_dc.
		if (oauthErrorCode != null || oAuthResponse == null) {
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		if (oauthErrorCode == null) {
			try {
				if (AccountsInternalConst.OAuthConstants.OAuthClientType.isExternalClinetType(params.getOAuthClientObject().getClientType())) {
					String propValue = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(), AccountsInternalConst.OAuthClientPropertiesConstants.EXPIRES_IN_MILLI_SEC.getOAuthClientProperty());
					oAuthResponse.isExpiresInMilliSeconds(propValue != null && "true".equalsIgnoreCase(propValue));
				} else {
					oAuthResponse.isExpiresInMilliSeconds(true);
				}
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while setting expires in seconds", e);
			} catch (OAuthException e) {
				LOGGER.log(Level.WARNING, "Exception while setting expires in seconds", e);
			}
		}
		oAuthResponse.getCommitResponse(response, false);
		return;
	}

	/**
	 * Issues a short-lived authorization code for a self client, and only to the user who created
	 * that client.
	 */
	public void handelSelfGrantTokenRequest() throws IOException {

		try {
			if (oauthErrorCode == null) {
				if (!OAuth2Util.isSelfClientSupport(params.getOAuthClientObject())) {
					oauthErrorCode = OAuthErrorCode.invalid_client;
				}
			}
		} catch (IAMException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
		} catch (OAuthException e) {
			oauthErrorCode = e.getErrorCode();
		}
		if (oauthErrorCode != null) {
			OAuthResponse oAuthResponse = new OAuthResponse();
			oAuthResponse.setErrorMessage(oauthErrorCode);
			oAuthResponse.getCommitResponse(response, false);
			return;
		}

		User user = IAMUtil.getCurrentUser();
		OAuthResponse oAuthResponse;
		try {
			// Only the client's creator may use it; anyone else gets inactive_user.
			if (!String.valueOf(user.getZUID()).equals(params.getOAuthClientObject().getCreatedBy())) {
				OAuthResponse oAuthResponse1 = new OAuthResponse();
				oAuthResponse1.setErrorMessage(OAuthErrorCode.inactive_user);
				oAuthResponse1.getCommitResponse(response, false);
				return;
			}
			// expiry sets the code lifetime: 1 gives 3, 2 gives 5, 3 gives 7 and 4 gives 10
			// minutes. Any other value keeps 2 minutes (120000 ms). For example, expiry=2 gives
			// 5*60*1000 = 300000 ms.
			String expiry = request.getParameter("expiry");
			int expiryInt = IAMUtil.getInt(expiry);
			long expiryLPeriod = 2*60*1000l;
			switch(expiryInt){
			case 1: expiryLPeriod = 3*60*1000l;
					break;
			case 2: expiryLPeriod = 5*60*1000l;
					break;
			case 3: expiryLPeriod = 7*60*1000l;
					break;
			case 4: expiryLPeriod = 10*60*1000l;
					break;
						
			}
			oAuthResponse = OAuth2Util.generateAuthorizationCode(params, user.getZuid(), user.getZaid() , expiryLPeriod);
			// Scopes are recorded after the code is issued, and a failure here is only logged.
			addApprovedScopesToUser(request, params);
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
		} catch (OAuthException e) {
			oauthErrorCode = e.getErrorCode();
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		oAuthResponse.commitSelfGrantRequest(response, false, false);
	}


    /**
     * Version without a login hint.
     */
    public static String redirectToLogin(HttpServletRequest request,HttpServletResponse response, boolean forcelogout) throws IOException{
        return redirectToLogin(request, response, forcelogout, null);
    }
    
    /**
     * For an anonymous user, this redirects to sign-in and returns "none". For a signed-in user it
     * does nothing and returns null.
     */
    public static String redirectToLogin(HttpServletRequest request,HttpServletResponse response, boolean forcelogout, String emailId) throws IOException
    {
        if(IAMUtil.getCurrentUser() == null)
        {
        	// Client-portal requests on a client server go to the portal sign-in, and forcelogout
        	// is always requested in the return URL.
        	if((ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer()) && "true".equals(request.getParameter("client_portal"))){	
				String url ="/accounts/signin?portal="+ request.getParameter("portal") +"&client_portal=true&"+getParams(request, true);
				response.sendRedirect(url);
				return "none";
			}
            String loginURL = new StringBuilder().append(request.getContextPath())
                    .append("/signin?servicename=").append("AaaServer").toString();
            // emailId fills in the login id and locks it.
            if(emailId != null) {
                loginURL = loginURL + "&LOGIN_ID=" + URLEncoder.encode(emailId, "UTF-8") + "&email_readonly=true";
            }
            loginURL = loginURL + "&" + getParams(request, forcelogout);
            response.sendRedirect(loginURL);
            return "none";
        }
        return null;
    }
	
	/**
	 * Built the first time it is needed and then kept for the life of the class. It is assigned
	 * only while null, so the noinfo and empty forms are kept as well.
	 */
	private static JSONObject dclJob = null;

	public void getDCLMetadata() throws IOException {		
		response.setContentType("application/json");			
			response.getOutputStream().write(getDclInfo().toString().getBytes());
	}
	
	/**
	 * Returns {"result":"success","locations":{location: serverUrl, ...}}, or {"result":"noinfo"}
	 * when no locations are known. A JSON failure leaves an empty object.
	 */
	public static JSONObject getDclInfo(){
		if(dclJob == null){
			Collection<SystemResourceProto.DCLocation> dcllist = DCLUtil.getLocationList();
			try {
				if(dcllist != null && !dcllist.isEmpty()){
					JSONObject job = new JSONObject();
					JSONObject locJob = new JSONObject();
					for(SystemResourceProto.DCLocation d : dcllist){
						locJob.put(d.getLocation(), d.getServerUrl());
					}
					job.put("result", "success");
					job.put("locations", locJob);
					dclJob = job;
				}
				else{
					dclJob = new JSONObject();
					dclJob.put("result", "noinfo");
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE,null, e);	
				dclJob = new JSONObject();
			}
		}
	return dclJob;
	}
	
	/**
	 * Shows a consent page for adding scopes to an existing refresh token, reached with a
	 * scope-update access token. Only update_scopes is accepted. The token is checked before
	 * sign-in so that the sign-in page can be filled in with the token owner's primary email.
	 */
	public String enhanceUserTokenScopes() throws IOException{
		if(oauthErrorCode != null){
			setValue("OAuthException", new OAuthException(oauthErrorCode));
			return "error";
		}
		if(params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.update_scopes){
		    try{
				checkAccessToken(params);
			} catch (OAuthException e) {
				setValue("OAuthException", new OAuthException(e.getErrorCode()));
				return "error";
			}
			    if (IAMUtil.getCurrentUser() == null) {
					boolean islogout = (request.getParameter("logout") != null) && "true".equalsIgnoreCase(request.getParameter("logout"));
					String zuidOfToken = params.getOAuthAccessToken().getUserZid();
				    String emailAddress = null;
				    try {
				        User user = Util.USERAPI.getUser(Long.parseLong(zuidOfToken));
				        emailAddress = user !=null ? user.getPrimaryEmail() : null;
				    }catch (IAMException e) {
				        LOGGER.log(Level.WARNING, "Exception while getting primary email id for user login ", e);
				    }
					return redirectToLogin(request, response, islogout, emailAddress);
				}
			long zuid = IAMUtil.getCurrentUser().getZUID();
			// DosControllerUtil counts this attempt under client id ###GRANT### zuid; once that
			// user is under HIP control, the page shows access_denied.
			String hipUserName = params.getClientId()+"###GRANT###"+zuid;
			request.setAttribute("hip_username", hipUserName);
			DosControllerUtil.setUserSignInCount(request);
			if (DosControllerUtil.isUnderHIPControl(request)) {
				setValue("OAuthException", new OAuthException(OAuthException.OAuthErrorCode.access_denied));
				return "error";
			}
			try {
				OAuthResourceProto.OAuthAppGroup.OAuthClient client = params.getOAuthClientObject();
				if ((client == null) || AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).getIsInternal()) {
					setValue("OAuthException", new OAuthException(OAuthException.OAuthErrorCode.invalid_client));
					return "error";
				}
				boolean isClientAccount = ClientPortalUtil.isClientAccount(client.getParent().getOauthAppGroupId());
				params.validateClient(true, isClientAccount);
				// The missing scopes are worked out against the refresh token's scopes. Null means
				// nothing is missing, so the client is sent straight back with
				// status=success&scope_enhanced=true.
				List<OAuthScopeDetails> scopeDetails = OAuth2Util.getMissedScopesForUser(params,params.getOAuthRefreshToken().getOAuthRefreshTokenScopesList());
				if (scopeDetails == null) {
					OAuthResponse oAuthResponse = new OAuthResponse();
					oAuthResponse.setExtraParams("status=success&scope_enhanced=true");
					String redirectURL = oAuthResponse.getGrantRedirectURL(params.getRedirectUri(), false);
					forceLogoutUser(request, response, false);
					request.setAttribute("redirectURL", redirectURL);
					return "redirect";
				}
				Map<String, RequestOAuthOrgInfo> multipleOrgDetails = params.getOrgInfoDetail(zuid);
				
				if(multipleOrgDetails.isEmpty()){
					setValue("ScopeandOrgInfo", OAuth2Util.scopesasJSON(scopeDetails, request));
					setValue("isOrgInfo", false);
				}
				else{
					// Services that already have an org on the refresh token are dropped from the
					// org choices.
					multipleOrgDetails = checkForOrgsInToken(multipleOrgDetails, params.getOAuthRefreshToken());
					setValue("ScopeandOrgInfo", OAuthTokenOrgInfo.mergeScopeAndOrgInfo(multipleOrgDetails, OAuth2Util.scopesasJSON(scopeDetails, request)));
					setValue("isOrgInfo", true);
				}
				setValue("scopeDetailsParam", getAsScopeDetailAsParam(scopeDetails));
				setValue("reqOriginUrl", request.getRequestURL().toString());
				setValue("clientName", client.getClientName());
				setValue("redirectUrl", params.getRedirectUri());
				setValue("queryParams", request.getQueryString());
				setValue("grantType", ((params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.token) && client.getClientType() != AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_CLIENT_OAUTH.getType()));
				setValue("isClientPortal", isClientAccount);
				setValue("accountID", client.getParent().getOauthAppGroupId());
				return "success";
			} catch (OAuthException e) {
				setValue("OAuthException", e);
				return "error";
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting client", e);
				setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
				return "error";
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting client", e);
				setValue("OAuthException", new OAuthException(OAuthErrorCode.general_error));
				return "error";
			}
		}
		setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_grant));
		return "error";
	}
	
	/**
	 * Checks the access token in code. It must exist, belong to the signed-in user if there is
	 * one, not be expired, and carry exactly one scope, SCOPEUPDATE, whose refresh token exists
	 * and is active. On success both tokens are stored on params for the later steps.
	 */
	private static void checkAccessToken(OAuthParams params) throws OAuthException{
		if(params.getClientId()!=null && params.getCode()!=null) {
			try {
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken token = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForClientID(params.getClientId()), params.getClientId(), OAuth2Util.getTokenHash(params.getCode(),false)).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKENSCOPES.table()).build().GET();
				if(token == null){
					throw new OAuthException(OAuthErrorCode.invalid_code);
				}
				if(IAMUtil.getCurrentUser()!= null && !token.getUserZid().equalsIgnoreCase(IAMUtil.getCurrentUser().getZUID()+"")) {
					LOGGER.log(Level.INFO, " Logged in user zuid "+IAMUtil.getCurrentUser().getZUID() +" access Token zuid "+token.getUserZid());
					throw new OAuthException(OAuthErrorCode.invalid_user);
				}
				// An expired token is deleted before expired is reported.
				if(token.getExpiryTime() <= System.currentTimeMillis()) {
					OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForClientID(params.getClientId()), params.getClientId(), OAuth2Util.getTokenHash(params.getCode(),false)).DELETE();
					throw new OAuthException(OAuthErrorCode.expired);
				}
				// A token with any other scope set, even one that includes SCOPEUPDATE, gets
				// invalid_scoped_token.
				if(token.getOAuthAccessTokenScopesCount() == 1 && AccountsInternalConst.OAuthConstants.OAuthInternalScope.SCOPEUPDATE.name().equalsIgnoreCase(token.getOAuthAccessTokenScopes(0).getScopeId())){
					if(token.getRefreshToken()== null){
						throw new OAuthException(OAuthErrorCode.invalid_code);
					}
					OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken reftoken = Util.oAuthInternalAPI.getRefreshToken(OAuth2Util.getOAuthGroupForClientID(params.getClientId()), params.getClientId(), token.getRefreshToken(), true);
					if(reftoken == null){
						throw new OAuthException(OAuthErrorCode.invalid_code);
					}
					if(reftoken.getIsActive() != 1){
						throw new OAuthException(OAuthErrorCode.inactive_refreshtoken);
					}
					params.setOAuthRefreshToken(reftoken);
					params.setOAuthAccessToken(token);
				}
				else{
					throw new OAuthException(OAuthErrorCode.invalid_scoped_token);
				}
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while getting token ", e);
				throw new OAuthException(OAuthErrorCode.general_error);
			}	
		}
		else{
			// A missing client_id or code gives invalid_request.
			throw new OAuthException(OAuthErrorCode.invalid_request);
		}
	}
	
	/**
	 * Removes from the given map every service that already has org info on the refresh token, and
	 * returns that same map.
	 */
	private static Map<String, RequestOAuthOrgInfo> checkForOrgsInToken(Map<String, RequestOAuthOrgInfo> multipleOrgDetails, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refToken){
		if(refToken.getOAuthRefreshTokenOrgInfoCount()>0){
			List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo> tokenOrgInfoPresent = refToken.getOAuthRefreshTokenOrgInfoList();
			for(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo orgInfo: tokenOrgInfoPresent){
				if(multipleOrgDetails.containsKey(orgInfo.getServiceName())){
					multipleOrgDetails.remove(orgInfo.getServiceName());
				}
			}
		}
		
		return multipleOrgDetails;
	}
	
	/**
	 * Token endpoint for update_scopes_token. It exchanges the refresh token in code for an access
	 * token, under a HIP check keyed by client id ###REFRESH### code.
	 */
	public void handelUserUpdateScopeRequest() throws IOException{
		OAuthResponse oAuthResponse = null;
		if(oauthErrorCode == null){
			try{
				if (params.getGrantType() != AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.update_scopes_token){
					oauthErrorCode = OAuthErrorCode.invalid_grant;
				} else {
					 try {
						 	String hipUserName = params.getClientId()+"###REFRESH###"+params.getCode();
							request.setAttribute("hip_username", hipUserName);
							DosControllerUtil.setUserSignInCount(request);
							if (DosControllerUtil.isUnderHIPControl(request)) {
								oAuthResponse = new OAuthResponse();
								oAuthResponse.setState(params.getState());
								oAuthResponse.setErrorMessage(OAuthException.OAuthErrorCode.access_denied);
								oAuthResponse.getCommitResponse(response, false);
								return;
							}
							oAuthResponse = OAuth2Util.generateAccessTokenFromRefershToken(params);
					} catch (ResourceException e) {
							LOGGER.log(Level.SEVERE, "Exception while getting AccessToken", e);
							oauthErrorCode = OAuthErrorCode.general_error;
					}
				}
			}catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception while getting enhancement token", e);
				oauthErrorCode = OAuthErrorCode.general_error;
			}	
		}
		if (oauthErrorCode != null || oAuthResponse == null) {
			oauthErrorCode = OAuthMobileAction.getOAuthMobileErrorCode(params, oauthErrorCode);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		oAuthResponse.getCommitResponse(response, false);
		
	}
		
	/**
	 * Converts an auth token into a refresh token for the self client named in client_id, once per
	 * auth token. An existing AuthTokenDeletion record for the token makes any repeat
	 * access_denied.
	 */
	public void generateSelfOAuthForAuthToken() throws IOException{
		OAuthResponse OAuthResponse = null;
		if(oauthErrorCode == null){
			 if(params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.authtooauth){
				  String authtoken = request.getParameter("authtoken");
				  String clientID = request.getParameter("client_id");
				  try{
					  OAuthResourceProto.AuthTokenDeletion adel = OAuthResource.getAuthTokenDeletionURI(authtoken).GET();
					  if(adel != null){
						  oauthErrorCode = OAuthErrorCode.access_denied;
						  LOGGER.log(Level.INFO, "Auth to OAuthToken already migrated");
					  }
					  else{
					   OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, false);
					   if(client == null){
						 oauthErrorCode = OAuthErrorCode.invalid_client;
				   		}
					   else{
					    Long authzuid = null;
					    boolean isverified = false; 
					    String[] oauthscopes = params.getScopes();
					    // An empty scope list is answered at once with invalid_scope.
					    List<ScopeDetails> scopeDetails = OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(oauthscopes, false));
					    if(scopeDetails == null || scopeDetails.isEmpty()){
					    	OAuthResponse = new OAuthResponse();
							OAuthResponse.setState(params.getState());
							OAuthResponse.setErrorMessage(OAuthErrorCode.invalid_scope);
							OAuthResponse.getCommitResponse(response, false);
							return;
					    } 
					    // The auth token and the requested scopes must cover exactly one common
					    // service, not counting the configured common services; otherwise the
					    // error is invalid_authtoken.
					    String baseservicename = validateAuthtoOAuthscopes(authtoken, scopeDetails);
					    if(baseservicename != null) {
					     AgentResource.ISCTicketURI iscTktUri = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", authtoken);
					     AgentResourceProto.ZAID.ZUID.ISCTicket iscObj = (AgentResourceProto.ZAID.ZUID.ISCTicket) RestProtoUtil.GET(iscTktUri);
					     authzuid = Long.parseLong(iscObj.getZuid());
					     Long oauthzuid =  Long.parseLong(client.getCreatedBy());
					     // The request is verified when the auth token's user created the client.
					     // Otherwise, for app-account services the creator must be an admin over
					     // that user. For service-org services, the creator must have created the
					     // user's only service org, or the default one when there are several.
					     if(authzuid.equals(oauthzuid)){
					      isverified = true;
					     }
					     else{
					      Service service = Util.SERVICEAPI.getService(baseservicename);
					      if(service.isAppAccountEnabled()){
					       	 isverified = Util.ORGAPI.isAdminUser(oauthzuid, authzuid);
					      }
					      else if(service.isServiceOrgEnabled()){
							int soidType = AccountsConstants.OrgType.getServiceOrgType(baseservicename).getType();
					   	    List<ServiceOrg> serviceorgs = Util.serviceOrgAPI.getServiceOrgs(soidType, authzuid); 
			            		ServiceOrg so = new ServiceOrg();
			            		if(serviceorgs.size() == 1){
			            		 so = serviceorgs.get(0);
			            		}
			            		else{
			            		 so = Util.serviceOrgAPI.getDefaultServiceOrg(soidType, authzuid);
			            		}
			              	    if (so != null && so.getCreatedBy() == oauthzuid){
			            		  isverified = true;
			            		} 
					      }
					     }
					    if(isverified){
					     // The hash of the new refresh token is audited as AUTH_TO_SELF_OAUTH.
					     OAuthResponse = generateOAuthTokenforAuthToken(authzuid, scopeDetails, OAuthResponse, authtoken);
					     String zaid = CSUtil.getZAIDFromZuid(authzuid.toString());
					     OAuth2Util.auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), authzuid.toString(), zaid, params.getRemoteAddr(), OAuth2Util.getTokenHash(OAuthResponse.getRefreshToken(), true), null , params.getUserAgent(240), AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.AUTH_TO_SELF_OAUTH ,System.currentTimeMillis(),null);
					    }
					    else{
					    	oauthErrorCode = OAuthErrorCode.access_denied;
							 LOGGER.log(Level.INFO, "Verification failed for auth to oauth conversion, authzuid is {0}, oauthzuid is {1}", new Object[]{authzuid,oauthzuid});
					    }
					   }
					   else {
						   oauthErrorCode = OAuthErrorCode.invalid_authtoken;
					   }
					  }
					 }
				  }
				  catch(OAuthException e){
					  oauthErrorCode = e.getErrorCode();
				   	  LOGGER.log(Level.WARNING, "Exception while generating self oauth from auth ", e);
				  }
				  catch(Exception e){
					  LOGGER.log(Level.WARNING, "Exception while generating self oauth from auth ", e);	
				  }
			  }
			  else {
					oauthErrorCode = OAuthErrorCode.invalid_grant;
			   }
		  }
		  if (oauthErrorCode != null || OAuthResponse == null) {
				OAuthResponse = new OAuthResponse();
				OAuthResponse.setState(params.getState());
				OAuthResponse.setErrorMessage(oauthErrorCode);
		  }
		  OAuthResponse.getCommitResponse(response, false);	
	}
		
	/**
	 * Returns the single service that the auth token and the requested scopes both cover, or null.
	 * Only non-internal tickets are used. Names are lowercased and de-duplicated, the
	 * comma-separated common.oauth.services entries are removed, and the two lists must then be
	 * equal with one element. Example: ticket services {svc, c1}, scope services {svc}, with c1
	 * common, give "svc".
	 */
	private String validateAuthtoOAuthscopes(String authtoken, List<ScopeDetails> scopesDetails) throws IAMException{
		   AgentResource.ISCTicketURI iscTktUri = (AgentResource.ISCTicketURI) AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", authtoken).addSubResource(AgentResource.RESOURCE.ISCTICKETSCOPE.table());
		   AgentResourceProto.ZAID.ZUID.ISCTicket iscObj = (AgentResourceProto.ZAID.ZUID.ISCTicket) RestProtoUtil.GET(iscTktUri);
		   if(iscObj != null && iscObj.getInternal() == 0){
		    List<String> authservicenames = new ArrayList<>();
		    List<String> oauthservicenames = new ArrayList<>();
	    	String commonservices = AccountsConfiguration.getConfigurationValue("common.oauth.services");
	    	List<String> commonserviceslist = Arrays.asList(commonservices.split(","));
	    	List<AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope> scopes = iscObj.getISCTicketScopeList();
	    	for (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope s : scopes) {
			  int scopeID = s.getScopeId();
			  ISCScope iscScope = CSPersistenceAPIImpl.getISCScope(scopeID);
			  Service service = Util.SERVICEAPI.getService(iscScope.serviceID);
			  if(service != null && !authservicenames.contains(service.getServiceName().toLowerCase())){
			   authservicenames.add(service.getServiceName().toLowerCase());
			  }
	    	}
	    	for(ScopeDetails scopeDetails : scopesDetails) {
			 if(!oauthservicenames.contains(scopeDetails.getServiceName().toLowerCase())){
			  oauthservicenames.add(scopeDetails.getServiceName().toLowerCase());
			 }
	    	}
	    	authservicenames.removeAll(commonserviceslist);
	    	oauthservicenames.removeAll(commonserviceslist);
	    	if(authservicenames.size() == 1 && authservicenames.equals(oauthservicenames)){
			 return authservicenames.get(0);
	    	}
		   }
		   return null;	
	}

	/**
	 * Converts an auth token into a refresh token for an external client that has an active,
	 * unexpired AuthtoOAuth registration, using the scopes and token expiry set on that
	 * registration. The auth token must hold the pre-shared scopes and map to a user, and attempts
	 * are HIP-limited per client id and IP.
	 */
	public void generateExternalOAuthForAuthToken() throws IOException, ResourceException {
		OAuthResponse oAuthResponse = null;
		if (oauthErrorCode == null) {
			if (params.getGrantType() == AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.authtooauth) {
				String authtoken = request.getParameter("authtoken");
				try {
					if (authtoken == null) {
						oauthErrorCode = OAuthErrorCode.invalid_authtoken;
					}else{
					 String clientID = params.getOAuthClientObject().getClientId();
					 OAuthResourceProto.AuthTokenDeletion adel = OAuthResource.getAuthTokenDeletionURI(authtoken).GET();
					 if(adel != null){
						 oauthErrorCode = OAuthErrorCode.access_denied;	
					 }
					 else {
						 OAuthResourceProto.AuthtoOAuth ato = OAuthResource.getAuthtoOAuthURI(clientID).GET();
						 OAuthResourceProto.OAuthAppGroup.OAuthClient client = params.getOAuthClientObject();
						 if (ato == null || client == null) {
							 oauthErrorCode = OAuthErrorCode.invalid_client;
						 } else  if(ato.getClientStatus() != 1 || ato.getExpiryTime() <= System.currentTimeMillis()){
								oauthErrorCode = OAuthErrorCode.access_denied;
							} else  {
							 String authscpobj = ato.getAuthtokenscopes().toLowerCase();
							 List<String> presharedauthscopes = Arrays.asList(authscpobj.split(","));
							 String zuid = OAuthMobileAction.validateScopesandGetZuidForAuthToken(authtoken, presharedauthscopes, AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).getIsInternal());
							 String ip = IAMUtil.getCurrentRequest().getRemoteAddr();
							 String hipUserName = params.getClientId()+"###AUTHTOOAUTH###"+ip;
							 request.setAttribute("hip_username", hipUserName);
							 
							 // When HIP control trips with the arguments 20 and 60*60*1000 ms, the
							 // registration is switched off by writing client status 0, and the
							 // method returns without writing a reply.
							 if(DosControllerUtil.isUnderHIPControl(request, 20l, 60 * 60 * 1000l)) {						
									oauthErrorCode = OAuthErrorCode.access_denied;								 
									OAuthResourceProto.AuthtoOAuth updatedClient = OAuthResourceProto.AuthtoOAuth.newBuilder().setClientStatus(0).build();
									OAuthResource.getAuthtoOAuthURI(clientID).PUT(updatedClient);
									return;
							 }
							 // Only auth tokens that do not match add to the HIP count; valid ones
							 // do not.
							 if(zuid == null){
								oauthErrorCode = OAuthErrorCode.invalid_authtoken;
								DosControllerUtil.setUserSignInCount(request, 60 * 60 * 1000l);
							} else {
									String oauthscpobj = ato.getOauthtokenscopes();
									String[] oauthscpnames = oauthscpobj.split(",");
									// The requested scopes are replaced by the scopes configured
									// on the registration.
									params.setScopes(oauthscpnames);
									List<ScopeDetails> scopeDetails = null;
									scopeDetails = OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(oauthscpnames, false));
									if(scopeDetails == null ||scopeDetails.isEmpty()) {
										oAuthResponse = new OAuthResponse();
										oAuthResponse.setState(params.getState());
										oAuthResponse.setErrorMessage(OAuthErrorCode.invalid_scope);
										oAuthResponse.getCommitResponse(response, false);
										return;
									}
									// APPACCOUNT_INTERNAL clients need zid and type parameters and
									// a user who is authorised on that org. The type picks
									// APPACCOUNT or SERVICEORG; a missing parameter gives
									// invalid_request.
									if(client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.APPACCOUNT_INTERNAL.getType()) {
										 Long zid = (request.getParameter("zid") != null) ? Long.valueOf(request.getParameter("zid")) : null;
										 int Type = (request.getParameter("type") != null) ? Integer.valueOf(request.getParameter("type")) : -1;
										 if(zid != null && Type != -1) {
											 OAuthToken.ZIDType zidType = null;
											 boolean isadmin=false;
											 if(AccountsConstants.OrgType.isAppAccountType(Type)) {
												 zidType = OAuthToken.ZIDType.APPACCOUNT;
											 }else {
												 zidType = OAuthToken.ZIDType.SERVICEORG;
											 }
											 isadmin = OAuthAPIRestProtoImpl.isUserAuthorized(zidType, Type, zid, Long.parseLong(zuid),true);
											
										
									 
									 if(isadmin) {
										 oAuthResponse = new OAuthResponse();
										 oAuthResponse = generateOAuthTokenforAuthToken(Long.valueOf(Long.parseLong(zuid)), Type, scopeDetails, oAuthResponse, authtoken, ato.getTokenExpiryTime(), zid, zidType);
										 }else {
											 oauthErrorCode = OAuthErrorCode.access_denied;
										 }
										 }else {
											  oauthErrorCode = OAuthErrorCode.invalid_request;
										 }
									}else {
									 oAuthResponse = generateOAuthTokenforAuthToken(Long.valueOf(Long.parseLong(zuid)), scopeDetails, oAuthResponse, authtoken, ato.getTokenExpiryTime());
									}
										// Audited as AUTH_TO_EXTERNAL_OAUTH. Non-internal clients
										// also email the user when enable.sendmail.authtooauth is
										// "true".
										String zaid = CSUtil.getZAIDFromZuid(zuid);
										OAuth2Util.auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), zuid, zaid, params.getRemoteAddr(), OAuth2Util.getTokenHash(oAuthResponse.getRefreshToken(), true), null, params.getUserAgent(240), AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.AUTH_TO_EXTERNAL_OAUTH,System.currentTimeMillis(), null);
										if(!AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).getIsInternal() && "true".equals(AccountsConfiguration.getConfigurationValue("enable.sendmail.authtooauth")))	{								
											sendUpgradeEmail(Long.parseLong(zuid), client);
										}
									 	}	
							 		}
						}				
					}				
				} catch (OAuthException e) {
					oauthErrorCode = e.getErrorCode();
					LOGGER.log(Level.WARNING, "Exception while generating oauth from auth ", e);
				} catch (IAMException e) {
					LOGGER.log(Level.WARNING, "Exception while generating oauth from auth ", e);
					oAuthResponse = new OAuthResponse();
					oAuthResponse.setErrorMessage(e.getErrorDescription());
					oAuthResponse.getCommitResponse(response, false);
					return;
				} 
				 catch (Exception e) {
					LOGGER.log(Level.WARNING, "Exception while generating oauth from auth ", e);
				}				
			}else {
				oauthErrorCode = OAuthErrorCode.invalid_grant;
			}
		}
		if (oauthErrorCode != null || oAuthResponse == null) {
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
		}
		oAuthResponse.getCommitResponse(response, false);	
	}

	/**
	 * Sets the deletion record to one day.
	 */
	public OAuthResponse generateOAuthTokenforAuthToken(Long zuid,List<ScopeDetails> scopeDetails, OAuthResponse oAuthresponse, String authToken) throws IAMException, ResourceException, OAuthException {
		return generateOAuthTokenforAuthToken(zuid,scopeDetails,oAuthresponse,authToken,1);
	}
	/**
	 * Version with no org: type -1, zid 0 and ZIDType.NONE.
	 */
	public OAuthResponse generateOAuthTokenforAuthToken(Long zuid,List<ScopeDetails> scopeDetails, OAuthResponse oAuthresponse, String authToken, int iscexpiry) throws IAMException, ResourceException, OAuthException {
		return generateOAuthTokenforAuthToken(zuid,-1,scopeDetails,oAuthresponse,authToken,iscexpiry,0,OAuthToken.ZIDType.NONE);
	}
	
	/**
	 * APPACCOUNT_INTERNAL clients get an org refresh token set on the response passed in; other
	 * clients get a new response from generateRefreshToken, with the expiry format taken from the
	 * client. The scopes are then recorded as approved, and an AuthTokenDeletion record expiring
	 * iscexpiry days from now (3 gives now + 259200000 ms) is posted. Both convert methods check
	 * that record to refuse reuse.
	 */
	public OAuthResponse generateOAuthTokenforAuthToken(Long zuid,int type,List<ScopeDetails> scopeDetails, OAuthResponse oAuthresponse, String authToken, int iscexpiry, long zid, OAuthToken.ZIDType zidtype) throws IAMException, ResourceException, OAuthException {
		if(params.getOAuthClientObject().getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.APPACCOUNT_INTERNAL.getType()) {
			String zaid = CSUtil.getZAIDFromZuid(String.valueOf(zuid));
			String oauth = OAuth2Util.generateInternalOrgRefreshToken(params.getOAuthClientObject().getClientId(),String.valueOf(zid),zidtype,type,params.getScopes(),zaid,params.getRemoteAddr(), params.getUserAgent(240));
			 oAuthresponse.setRefreshToken(oauth);
		}else { 
			oAuthresponse = OAuth2Util.generateRefreshToken(zuid.toString(), params, params.getOrgInfoDetail(zuid));
		try {
				if(AccountsInternalConst.OAuthConstants.OAuthClientType.isExternalClinetType(params.getOAuthClientObject().getClientType())){
					String propValue = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(),AccountsInternalConst.OAuthClientPropertiesConstants.EXPIRES_IN_MILLI_SEC.getOAuthClientProperty());
					oAuthresponse.isExpiresInMilliSeconds(propValue != null && "true".equalsIgnoreCase(propValue));
				}else{
					oAuthresponse.isExpiresInMilliSeconds(true);
				}
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while setting expires in seconds",e);
			} catch (OAuthException e) {
				LOGGER.log(Level.WARNING, "Exception while setting expires in seconds",e);
			}
		}
			OAuth2Util.addApprovedScopeToUser(Util.USERAPI.getUser(zuid.longValue()), params.getOAuthClientObject().getClientZid(), scopeDetails, params.getRemoteAddr(), params.getUserAgent(240));
			OAuthResourceProto.AuthTokenDeletion.Builder atdel = OAuthResourceProto.AuthTokenDeletion.newBuilder().setIscTicket(authToken).setExpiryTime(System.currentTimeMillis()+(iscexpiry*86400000L));
			OAuthResource.getAuthTokenDeletionURI().POST(atdel.build());
			return oAuthresponse;
	}
	
	/**
	 * Emails the user's primary address from the configured SMTP sender, saying the client now has
	 * upgraded API access. The message includes a link to the connected-apps page, where that
	 * access can be revoked.
	 */
	public void sendUpgradeEmail(long zuid,OAuthResourceProto.OAuthAppGroup.OAuthClient client) throws Exception{
		UserEmail useremail = Util.USERAPI.getPrimaryEmail(zuid);
		String emailid = useremail.getEmailId();
		String cname = client.getClientName();
		String subject = client.getClientName()+" upgraded API in Zoho";
		String connectedappslink = "<a href=\""+ Util.AccountsUIURLs.CONNECTED_APPS_PAGE.getURL()+"\"> Zoho Accounts</a>";		
		String uname = Util.USERAPI.getUserName(zuid);
		String message = "Hi "+uname+",\n" 
	        	+ "Application - "+cname+" now has upgraded access to Zoho APIs.";
	    message += "If you'd like to no longer use "+cname+", you can revoke authorization in "+connectedappslink+".";
	    SendMail.sendMAIL((String)AccountsConfiguration.MAIL_SMTP_FROM.getValue(), emailid, subject, message);
	}
	
	/**
	 * Path added to a service's web URL by getApplicationBased.
	 */
	public static final String APPLICATIONBASEDURL = "/oauth/userapps";
	/**
	 * Posts the user's ticket, a signature and zid to the service's applications URL, with a
	 * timeout argument of 3000. Each top-level and nested applicationName is HTML-encoded before
	 * the array is written as JSON. An unknown service or any failure writes
	 * {"error":"general_error"} instead.
	 */
	public void getApplicationBased() throws IOException {
		String serviceName = request.getParameter("servicename");
		String zid = request.getParameter("zid");
		JSONObject resp = new JSONObject();
		Service service = Util.SERVICEAPI.getService(serviceName);
		if(service != null) {
		try {
			String serviceUrl = service.getWebUrl()+OAuthUserAction.APPLICATIONBASEDURL + "?ticket=" + IAMEncoder.encodeURL(IAMUtil.getCurrentTicket()) + "&iscsignature=" + IAMEncoder.encodeURL(SecurityUtil.sign()) + "&zid=" + zid;
			String serviceResponse = CSUtil.connectAndPost(serviceUrl, 3000, null, request.getRemoteAddr(), false);
			JSONArray servicearr = new JSONArray(serviceResponse);
			for(int i =0 ; i<servicearr.length();i++){
				JSONObject app = servicearr.getJSONObject(i);
				app.put("applicationName", IAMEncoder.encodeHTML(app.getString("applicationName")));
				if (app.has("applicationList")) {
					JSONArray ar = app.getJSONArray("applicationList");
					for(int j =0 ; j<ar.length();j++){
						JSONObject indApp = ar.getJSONObject(j);
						indApp.put("applicationName", IAMEncoder.encodeHTML(indApp.getString("applicationName")));
					}
				}
			}
			response.setContentType("application/json;charset=utf-8");
			response.getOutputStream().print(servicearr.toString());
			return ;
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting response from service ", e);
		}
		}
		resp.put("error", "general_error");
		response.getOutputStream().print(resp.toString()); 
	}

}
