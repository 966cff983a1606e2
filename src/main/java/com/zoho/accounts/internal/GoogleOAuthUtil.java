/*
 * Signs users in through Google's OpenID Connect authorization-code flow and maps the result to
 * accounts. handleRequest and handleInvitationRequest store flow details through upadteFSDetails,
 * which returns a state value, and then redirect the browser to Google's authorization URL.
 * handleResponse later checks that state, exchanges the returned code with getTokenFromGoogle, and
 * checks the id_token through getJsonFromJWT, verifySignature and getPublickey. It then passes the
 * verified claims to handleGoogleOAuthUser, which links, updates, migrates or creates the user.
 * Public keys sit in one static map shared by all threads and are refilled from Google's
 * certificate endpoint when a key id is not found.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOAuthUtil {

	public static final Logger LOGGER = Logger.getLogger(GoogleOAuthUtil.class.getName());

	/**
	 * Starts the flow for an invited address: the state carries no service, account or service URL
	 * context, and the email becomes an encoded login_hint with prompt=consent so Google shows
	 * consent for that address.
	 */
	public static void handleInvitationRequest(HttpServletRequest request, HttpServletResponse response, String redirect_uri, String emailId) {

		String state = upadteFSDetails(request, response, null, null, null, null);
		String googleOAuthClientId = null, client_secret = null;

		String googleOAuthUrl = (String) AccountsConfiguration.GOOGLE_OAUTH_URL.getValue();
		// Both values start null here, so the client id is read from the global configuration.
		if (googleOAuthClientId == null || client_secret == null) {
			googleOAuthClientId = (String) AccountsConfiguration.GOOGLE_OAUTH_CLIENT_ID.getValue();
		}
		String domain = request.getParameter("domain");

		String scope = AccountsConfiguration.getConfiguration("gauth.scopes", "email profile");

		try {
			// Scope and login hint are URL-encoded; with the default scope "email profile" the
			// parameter becomes "email+profile".
			String url = googleOAuthUrl + "?" + "client_id=" + googleOAuthClientId + "&response_type=code" + "&scope=" + URLEncoder.encode(scope, AccountsConstants.CharacterEncoding.UTF_8.getValue()) + "&redirect_uri=" + redirect_uri + "&state=" + state + "&prompt=consent&login_hint=" + URLEncoder.encode(emailId, AccountsConstants.CharacterEncoding.UTF_8.getValue());
			if (domain != null) {
				// Unlike handleRequest, the domain is appended as given, without lowercasing.
				url += "&hd=" + domain;
			}
			response.sendRedirect(url);
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.WARNING, "Unsupported Exception ", e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "IO Exception ", e);
		}

	}

	/**
	 * Reads the optional account, servicename and serviceurl parameters from the request and
	 * passes them to the full overload.
	 */
	public static void handleRequest(HttpServletRequest request, HttpServletResponse response, String redirect_uri) {

		// Get Optional Parameters

		String zaid = request.getParameter("account");
		String servicename = request.getParameter("servicename");
		String serviceurl = request.getParameter("serviceurl");
		handleRequest(request, response, redirect_uri, zaid, servicename, serviceurl);

	}

	public static void handleRequest(HttpServletRequest request, HttpServletResponse response, String redirect_uri, String zaid, String servicename, String serviceurl) {

		String zsservice = request.getParameter("ZSService");
		// The state must be created before the URL is built, because Google echoes it back and
		// handleResponse verifies it against the stored flow details.
		String state = upadteFSDetails(request, response, zsservice, zaid, servicename, serviceurl);
		String googleOAuthClientId = null, client_secret = null;
		// Per-service credentials from the ZSService parameter are used only when both the id and
		// the secret are configured; otherwise the global client id is used.
		if (zsservice != null) {
			googleOAuthClientId = AppConfiguration.getInstance(zsservice).getValue(AppConfiguration.Config.GOOGLE_OAUTH_CLIENT_ID);
			client_secret = AppConfiguration.getInstance(zsservice).getValue(AppConfiguration.Config.GOOGLE_OAUTH_CLIENT_SECRET);
		}

		String googleOAuthUrl = (String) AccountsConfiguration.GOOGLE_OAUTH_URL.getValue();
		if (googleOAuthClientId == null || client_secret == null) {
			googleOAuthClientId = (String) AccountsConfiguration.GOOGLE_OAUTH_CLIENT_ID.getValue();
		}
		String domain = request.getParameter("domain");

		String scope = AccountsConfiguration.getConfiguration("gauth.scopes", "email profile");

		try {
			String url = googleOAuthUrl + "?" + "client_id=" + googleOAuthClientId + "&response_type=code" + "&scope=" + URLEncoder.encode(scope, AccountsConstants.CharacterEncoding.UTF_8.getValue()) + "&redirect_uri=" + redirect_uri + "&state=" + state;
			if (domain != null) {
				// The hd parameter is lowercased; for example, "Example.COM" is sent as
				// "example.com".
				url += "&hd=" + domain.toLowerCase();
			}

			// The presence of this cookie makes Google show its account chooser.
			if (IAMUtil.getCookie(request, "_mobile_app_clientid") != null) {
				url += "&prompt=select_account";
			}

			response.sendRedirect(url);
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.WARNING, "Unsupported Exception ", e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "IO Exception ", e);
		}

	}

	/**
	 * Builds the JSON flow context from the request and the arguments, gets the state for it and
	 * stores it through FSConsumerUtil. Only values that pass Util.isValid are added. Any
	 * exception is logged and null is returned as the state.
	 */
	private static String upadteFSDetails(HttpServletRequest request, HttpServletResponse response, String zsservice, String zaid, String servicename, String serviceurl) {
		String state = null;
		try {
			JSONObject fsDetails = new JSONObject();
			// Earlier digest data is cleared first, so details from a previous attempt are not
			// mixed into this one.
			FSConsumerUtil.clearDataFromDigest(request, response);
			String digest = request.getParameter("digest");
			String blockSignup = request.getParameter("blockSignup");
			String isNewUserParamNeeded = request.getParameter("nup");

			if (Util.isValid(digest)) {
				fsDetails.put("digest", digest);
			}
			// blockSignup is stored only when it parses as true; "false" or any other text leaves
			// the key out.
			if (Util.isValid(blockSignup) && Boolean.parseBoolean(blockSignup)) {
				fsDetails.put("blockSignup", true);
			}
			if (Util.isValid(servicename)) {
				fsDetails.put("servicename", servicename);
			}
			if (Util.isValid(serviceurl)) {
				fsDetails.put("serviceurl", serviceurl);
			}
			if (Util.isValid(zaid)) {
				fsDetails.put("account", zaid);
			}
			if (Util.isValid(zsservice)) {
				fsDetails.put("zservice", zsservice);
			}

			if (Util.isValid(request.getParameter("g_source"))) {
				fsDetails.put("source", request.getParameter("g_source"));
			}
			if (Util.isValid(request.getParameter("hide_signup"))) {
				fsDetails.put("hide_signup", request.getParameter("hide_signup"));
			}

			// The provider key is always set, so the stored context is never empty.
			fsDetails.put("provider", AccountsInternalConst.OAuthProvider.google.name());
			state = FSConsumerUtil.getState(request, fsDetails);
			// The nup flag is added only after getState has been called, so it goes into the
			// stored digest data but is added too late for getState to see it.
			if (Util.getBoolean(isNewUserParamNeeded, false)) {
				fsDetails.put("isNewUserParamNeeded", true);
			}
			FSConsumerUtil.setDataInDigest(fsDetails.toString(), request, response, false);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while setting cookie", e);
		}

		return state;
	}

	/**
	 * Completes the flow after Google redirects back. It verifies state, exchanges the code,
	 * verifies the id_token and resolves the user with role 0.
	 */
	public static AccountsProto.Account.User handleResponse(HttpServletRequest request, HttpServletResponse response, String zaid, String referrer, String serviceName, String serviceUrl, String redirect_uri, String zsservice, String invitedEmail, String source) throws ResourceException {

		JSONObject json = FSConsumerUtil.getJsonFromState(request);
		boolean verifiedState;
		try {
			// Any IAMException or JSONException from verification counts as a failed check rather
			// than an error of its own.
			verifiedState = FSConsumerUtil.verifyState(response, json);
		} catch (IAMException | JSONException ex) {
			verifiedState = false;
		}
		if (!verifiedState) {
			// The session "secret" attribute is removed before OA100 is thrown on a failed state
			// check.
			request.getSession().removeAttribute("secret");
			throw new IAMException(IAMException.IAMErrorCode.OA100);
		}
		JSONObject jsonObject = null;
		try {
			// The referrer is recomputed from the service name and URL before it is used for user
			// creation and auditing.
			referrer = OpenIDUtil.getReferrer(referrer, serviceName, serviceUrl);
			String code = request.getParameter("code");
			String response1 = getTokenFromGoogle(zsservice, code, redirect_uri);

			JSONObject jobj = new JSONObject(response1);
			// A token response with an "error" key is logged and turned into Z117 before any
			// id_token is read.
			if (jobj.has("error")) {
				LOGGER.log(Level.INFO, jobj.get("error").toString());
				throw new IAMException(IAMException.IAMErrorCode.Z117);
			}
			String jwtString = jobj.getString("id_token");
			// jsonObject is kept in the outer scope so the catch block can log the claims and use
			// the email for a redirect to another data centre.
			jsonObject = getJsonFromJWT(jwtString);
			if (source != null) {
				// The source is stored on the request as a JSON object such as {"source":"x"}.
				request.setAttribute("source", new JSONObject().put("source", source));
			}
			return handleGoogleOAuthUser(jsonObject, request, zaid, serviceName, serviceUrl, referrer, jobj, 0, invitedEmail);
		} catch (ResourceException e) {
			LOGGER.log(Level.INFO, String.valueOf(jsonObject));
			// Each resource error is logged by its code and then always rethrown.
			if (e.getErrorCodeObj() == IAMException.IAMErrorCode.U144) {
				LOGGER.log(Level.WARNING, "Exception in Authendicating user " + e.getErrorMessage());
			} else if (e.getErrorCodeObj() == IAMException.IAMErrorCode.Z112 || e.getErrorCodeObj() == IAMException.IAMErrorCode.Z116) {
				LOGGER.log(Level.WARNING, "The user belongs to another DC " + e.getErrorMessage());
				// The redirect needs the email from verified claims, so it is skipped when the
				// failure happened before getJsonFromJWT returned.
				if (jsonObject != null) {
					DCLUtil.generateDigestAndRedirect(jsonObject.optString("email"), AccountsConstants.IdentityProvider.GOOGLE, serviceName, serviceUrl, response);
				}
			} else {
				LOGGER.log(Level.WARNING, "Exception in Authendicating user", e);
			}
			throw e;
		} catch (JSONException e) {
			// JSON errors, such as a token response without id_token, become Z101.
			LOGGER.log(Level.WARNING, "Exception in Authendicating user", e);
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	/****
	 * Gets the tokens from google.
	 *
	 * @param zsservice the zsservice
	 * @param code the code
	 * @param redirect_uri the redirect URI
	 * @return the token from google
	 */
	public static String getTokenFromGoogle(String zsservice, String code, String redirect_uri) {

		// When a current request exists and DCLHandshakeAction.getFromState("token") returns a
		// value, that value is returned as the token response and Google is not called.
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		if (request != null && DCLHandshakeAction.getFromState("token") != null) {
			return DCLHandshakeAction.getFromState("token");
		}
		String googleOAuthClientId = null;
		String client_secret = null;
		if (zsservice != null) {
			// With the default "true", credentials come from the service's AppConfiguration.
			// Otherwise they come from keys built from the service name, for example
			// "svc.google.oauth.clientid" and "svc.google.oauth.clientsecret".
			if ("true".equals(AccountsConfiguration.getConfiguration("use.common.google.config", "true"))) {
				googleOAuthClientId = AppConfiguration.getInstance(zsservice).getValue(AppConfiguration.Config.GOOGLE_OAUTH_CLIENT_ID);
				client_secret = AppConfiguration.getInstance(zsservice).getValue(AppConfiguration.Config.GOOGLE_OAUTH_CLIENT_SECRET);
			}
			else {
				googleOAuthClientId = AccountsConfiguration.getConfiguration(zsservice+".google.oauth.clientid", null);
				client_secret = AccountsConfiguration.getConfiguration(zsservice+".google.oauth.clientsecret", null);
			}

		}
		// If either value is missing, both are replaced by the global pair, so a service id is
		// never sent with the global secret or the reverse.
		if (googleOAuthClientId == null || client_secret == null) {
			googleOAuthClientId = (String) AccountsConfiguration.GOOGLE_OAUTH_CLIENT_ID.getValue();
			client_secret = (String) AccountsConfiguration.GOOGLE_OAUTH_CLIENT_SECRET.getValue();
		}
		// The form body for the authorization_code grant is joined from the raw values; the
		// returned string is the raw JSON response, which handleResponse parses.
		String params = "code=" + code + "&" + "client_id=" + googleOAuthClientId + "&" + "client_secret=" + client_secret + "&" + "redirect_uri=" + redirect_uri + "&" + "grant_type=authorization_code";
		return CSUtil.connectAndPost("https://accounts.google.com/o/oauth2/token", params);
	}

	/****
	 * Handle the google OAuth User.
	 *
	 * @param jwtJsonObject the decoded id token payload
	 * @param request the request
	 * @param zaid the zaid
	 * @param serviceName the service name
	 * @param serviceUrl the service URL
	 * @param referrer the referrer
	 * @param responseJson the response JSON
	 * @param userRole the role used when migrating the user to the org
	 * @param invitedEmail the invited email, if any
	 * @return the user
	 * @throws ResourceException the resource exception
	 */
	public static AccountsProto.Account.User handleGoogleOAuthUser(JSONObject jwtJsonObject, HttpServletRequest request, String zaid, String serviceName, String serviceUrl, String referrer, JSONObject responseJson, int userRole, String invitedEmail) throws ResourceException, JSONException {
		// getString throws JSONException if the claims have no email; the exception propagates to
		// the caller.
		String emailID = jwtJsonObject.getString("email");
		if (invitedEmail != null && !invitedEmail.equalsIgnoreCase(emailID)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		// The subject claim is prefixed with the provider, so sub "123" becomes "Google-123".
		String openId = "Google-" + jwtJsonObject.getString("sub");
		request.setAttribute("OPEN_ID", openId);
		AgentResourceProto.ZAID.ZUID.Email email = OpenIDUtil.getEmail(emailID);
		AccountsProto.Account.User user = null;
		String domain = jwtJsonObject.optString("hd");
		boolean isValidOpenId;

		if (Util.isValid(domain)) {
			request.setAttribute("hd-domain", domain);
		}

		// A known email means an existing user. If the Google id is not yet linked to that email,
		// it is either moved from the record that already holds it or added to this user, and the
		// email is confirmed.
		if (email != null) {
			isValidOpenId = OpenIDUtil.verifyOpenId(email, openId);
			if (isValidOpenId == false) {
				AgentResourceProto.ZAID.ZUID.SystemOpenId sysOpenId = OpenIDUtil.getOpenId(openId);
				if (sysOpenId != null) {
					LOGGER.log(Level.INFO, "Update email called with email change request OpenID :{0}: system Openid :{1}:", new Object[] { openId, sysOpenId.getOpenId() });
					user = OpenIDUtil.updateOpenIDEmail(sysOpenId.getParent().getZaid(), sysOpenId.getParent().getZuid(), emailID, sysOpenId.getEmailId(), openId, AccountsConstants.IdentityProvider.GOOGLE.dbValue());
				} else {
					OpenIDUtil.addOpenId(email.getParent().getZaid(), email.getZuid(), emailID, openId, AccountsConstants.IdentityProvider.GOOGLE.dbValue());
					OpenIDUtil.checkAndConfirmEmail(email.getParent().getZaid(), email.getZuid(), emailID);
					user = OpenIDUtil.getUserWithSubResource(email.getParent().getZaid(), email.getZuid());
				}
			} else {
				user = OpenIDUtil.getUserWithSubResource(email.getParent().getZaid(), email.getZuid());
			}

			// When an account id is given, the user is moved into that org with userRole. An
			// IAMException becomes Z101 and keeps only the message.
			if (zaid != null) {
				try {
					user = OpenIDUtil.migrateUserToOrg(zaid, email.getZuid(), userRole);
				} catch (IAMException e) {
					throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
				}
			}

		} else {
			// Unknown email: a known Google id means the user's email changed at Google, so the
			// stored email is updated instead of creating a user.
			AgentResourceProto.ZAID.ZUID.SystemOpenId sysOpenId = OpenIDUtil.getOpenId(openId);
			if (sysOpenId != null) {
				LOGGER.log(Level.INFO, "Update email called with new email Id request OpenID :{0}: system Openid :{1}:", new Object[] { openId, sysOpenId.getOpenId() });
				user = OpenIDUtil.updateOpenIDEmail(sysOpenId.getParent().getZaid(), sysOpenId.getParent().getZuid(), emailID, sysOpenId.getEmailId(), openId, AccountsConstants.IdentityProvider.GOOGLE.dbValue());

				if (zaid != null) {
					try {
						user = OpenIDUtil.migrateUserToOrg(zaid, user.getZuid(), userRole);
					} catch (IAMException e) {
						throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
					}
				}
			} else {

				// These default to empty strings; country and timezone are never filled in below.
				String firstName = "", lastName = "";
				String language = "", country = "", timezone = "", displayName = "";
				JSONObject profileInfo = null;
				if (responseJson != null) {
					// The profile is fetched only when the token response is present; a missing
					// access_token or token_type there throws JSONException.
					profileInfo = getUserDetails(responseJson.getString("access_token"), responseJson.getString("token_type"));
					// A null or error profile is logged when it is an error and leaves the name
					// and language fields empty; creation still goes ahead.
					if (profileInfo == null || profileInfo.has("error")) {
						if (profileInfo != null && profileInfo.has("error")) {
							LOGGER.log(Level.WARNING, "Error while geting profile information Resp :{0}: ", new Object[] { profileInfo });
						}
					} else {
						if (profileInfo.has("name")) {
							// The name field is parsed as a nested JSON object for givenName and
							// familyName.
							JSONObject nameInfo = new JSONObject(profileInfo.optString("name"));
							firstName = nameInfo.optString("givenName");
							lastName = nameInfo.optString("familyName");
						}

						language = profileInfo.optString("language");
						displayName = profileInfo.optString("displayName");
					}
				}
				Locale requestLocale = request.getLocale();
				String ipAddress = request.getRemoteAddr();
				String userAgent = request.getHeader("User-Agent");

				user = OpenIDUtil.addNewOpenIDUser(zaid, emailID, firstName, lastName, displayName, openId, language, country, timezone, requestLocale, ipAddress, referrer, AccountsConstants.IdentityProvider.GOOGLE.dbValue(), userAgent);
				// Marks the request so later steps can tell that this sign-in created a new user.
				request.setAttribute("fsuser", "new");

				String pictureUrl = "";
				// A profile image is used only when isDefault is the string "false"; a missing
				// flag counts as "true". The JWT picture is used only when the profile has no
				// image.
				if (profileInfo != null && profileInfo.has("image")) { // No I18n
					JSONObject imageInfo = new JSONObject(profileInfo.optString("image"));
					if (imageInfo != null && "false".equals(imageInfo.optString("isDefault", "true"))) {
						pictureUrl = imageInfo.optString("url");
					}
				} else if (jwtJsonObject.has("picture")) {
					pictureUrl = jwtJsonObject.getString("picture");
				}

				OpenIDUtil.changeUserPhoto(user.getParent().getZaid(), user.getZuid(), pictureUrl);

				if (user != null) {
					try {
						// A random UUID is the registration cookie value passed to the audit
						// queue.
						String regCookie = UUID.randomUUID().toString();
						String auzaid = user.getParent().getZaid();
						String zuid = user.getZuid();
						UserAuditTaskRunnableUpdater.enQ(2, 10, regCookie, auzaid, zuid, emailID, serviceName, ipAddress, referrer, AccountsConstants.IdentityProvider.GOOGLE.getCookieValue(), userAgent, System.currentTimeMillis());
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "Exception occurred while auditing GAPPS user registration", e);
					}
				}
			}
		}
		return user;
	}

	/*******
	 * Extract the parameters from google for consuming the response.
	 *
	 * @param request the request
	 * @return the param as map
	 */
	public static JSONObject getParamAsMap(HttpServletRequest request) {

		// Reads the temporary token from the "_iamtt" cookie and validates it as an fs-type token.
		// It returns the stored details JSON and also caches it in the GOOGLE_STATE_PARAM request
		// attribute.
		String stateCook = IAMUtil.getCookie(request, "_iamtt");

		if (stateCook != null) {

			try {
				AccountsProto.Account.User.AuthToken tok = CSPersistenceAPIImpl.validateTempToken(stateCook, AccountsConstants.TokenType.fs.name());
				// A missing cookie, invalid token, absent details or any exception such as
				// malformed JSON all give null.
				if (tok == null) {
					return null;
				}
				if (tok.getAuthTokenDetails() == null) {
					return null;
				}
				String details = tok.getAuthTokenDetails().getDetails();
				JSONObject job = new JSONObject(details);
				request.setAttribute("GOOGLE_STATE_PARAM", job);
				return job;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting temp token ", e);
				return null;
			}
		}

		return null;
	}

	/**
	 * Gets the JSON object from JWT string,
	 * Validation also happens on checking whether JWT is tampered or not
	 *
	 * @param jwtString
	 *        String which is in JWT format
	 * @return the decoded JSON object
	 * @throws ResourceException
	 */

	public static JSONObject getJsonFromJWT(String jwtString) throws ResourceException {
		try {
			// split takes a regex, so the dot is quoted; a bare "." would match every character
			// and leave no parts.
			String[] pieces = jwtString.split(Pattern.quote("."));
			// A JWT has header, payload and signature parts; "a.b.c" passes, while "a.b" fails
			// with Z106.
			if (pieces.length != 3) {
				throw new ResourceException(ResourceException.ResourceErrorCode.Z106);
			}
			byte[] decodedJsonHeader = CodecUtil.BASE64_DECODE(pieces[0]);
			String jsonHeaderStr = new String(decodedJsonHeader, "UTF-8");
			JSONObject jsonHeader = new JSONObject(jsonHeaderStr);
			// The key id selects which Google public key verifies the signature, so a header
			// without one is rejected.
			if (!jsonHeader.has("kid")) {
				LOGGER.log(Level.WARNING, "Kid from google not found" + jsonHeaderStr);
				throw new IAMException(IAMException.IAMErrorCode.Z106);
			}
			String pubKeyId = jsonHeader.getString("kid");
			byte[] decodedJsonPayLoad = CodecUtil.BASE64_DECODE(pieces[1]);
			String jsonPayloadStr = new String(decodedJsonPayLoad, "UTF-8");
			JSONObject jsonPayLoad = new JSONObject(jsonPayloadStr);
			// The signed input is the first two parts in their encoded form, joined by a dot, not
			// the decoded JSON.
			boolean isSignatureVerified = verifySignature(pubKeyId, pieces[2], pieces[0] + "." + pieces[1]);
			if (!isSignatureVerified) {
				throw new IAMException(IAMException.IAMErrorCode.OA104);
			}

			// optBoolean gives false for a missing claim, so tokens without email_verified are
			// rejected like unverified ones.
			if (!jsonPayLoad.optBoolean("email_verified")) {
				throw new IAMException(IAMException.IAMErrorCode.U121);
			}

			return jsonPayLoad;
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.WARNING, "Exception while getting from JWT", e);
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while getting from JWT", e);
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	/**
	 * Verify the signature of JWT
	 *
	 * @param pubKeyId
	 *        The key id to get the public key
	 * @param sign
	 *        The signature part of the JWT to be verified
	 * @param jwsPayloadWithHeader
	 * @return true if verified else false
	 */
	public static boolean verifySignature(String pubKeyId, String sign, String jwsPayloadWithHeader) {

		try {
			PublicKey publicKey = getPublickey(pubKeyId);

			// SHA256withRSA over the encoded header and payload matches the RS256 algorithm. The
			// signature part is decoded to raw bytes before the check.
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(publicKey);
			sig.update(jwsPayloadWithHeader.getBytes());
			byte[] sigToVerify = CodecUtil.BASE64_DECODE(sign);
			if (!sig.verify(sigToVerify)) {
				return false;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while verifying public key", ex);
			return false;
		}
		return true;
	}

	/**
	 * Gets Google public key from cache if not found get from google certificate url
	 *
	 * @param pubKeyId the kid of public key
	 * @return Google publick key for particular kid
	 */
	private static Map<String, PublicKey> googlePublicKeyCache = new ConcurrentHashMap<>();

	/**
	 * On a cache miss it fetches the full certificate set and adds or overwrites every key. If the
	 * id is still absent after that, or any step fails, it returns null. Each unknown id causes a
	 * new fetch.
	 */
	public static PublicKey getPublickey(String pubKeyId) {
		try {
			if (!googlePublicKeyCache.containsKey(pubKeyId)) {
				String googleCertificateUrl = AccountsConfiguration.getConfiguration("google.certifcate.url", "https://www.googleapis.com/oauth2/v1/certs");
				LOGGER.log(Level.INFO, "Loading certificate from " + googleCertificateUrl);
				String jsonCertString = CSUtil.connectAndGet(googleCertificateUrl);
				JSONObject jsonKeys = new JSONObject(jsonCertString);
				Iterator entries = jsonKeys.keys();
				while (entries.hasNext()) {
					String keyId = (String) entries.next();
					String keyValue = jsonKeys.getString(keyId);
					// Each value is a PEM certificate text that the X.509 factory parses directly
					// from its bytes.
					byte[] pubKeyBytes = keyValue.getBytes();
					CertificateFactory cf = CertificateFactory.getInstance("X509");
					X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pubKeyBytes));
					PublicKey publicKey = cert.getPublicKey();
					googlePublicKeyCache.put(keyId, publicKey);
				}

			}
			return googlePublicKeyCache.get(pubKeyId);

		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while verifying public key", ex);
		}
		return null;
	}

	
	  /**
	   * Gets user details from google API
	   *
	   * @param accessToken - The access token obtained from authorization server.
	   * @param tokentype - The token type is the token which will obtained from authorization server.
	   * @return the user details containing various information about the user
	   */
	  public static JSONObject getUserDetails(final String accessToken, final String tokentype) {
	    try {
	      String url = "https://www.googleapis.com/plus/v1/people/me";
	      Map<String, String> headerMap = new HashMap<String, String>();
	      // The header joins the token type and token, for example "Bearer abc".
	      headerMap.put("authorization", tokentype + " " + accessToken);

	      String resp = CSUtil.connectAndGet(url, headerMap);
	      return new JSONObject(resp);
	    } catch (Exception e) {
	      LOGGER.log(Level.WARNING, "Exception while While getting profile information", e);
	      return null;
	    }

	  }

}
