/*
 * Handles SAML single sign-on and single logout for client-portal users of one account. validate()
 * takes the client zaid from the request path, picks up any existing sign-in from cookies, and
 * loads the account's SAML configuration into the saml field. It sets isValidrequest to true only
 * when that configuration is found for a client user. handelRequest sends a SAML AuthnRequest to
 * the identity provider, either by redirect or by a POST form. handelResponse verifies the
 * provider's answer, finds or signs up the user and signs them in. The two logout methods build
 * LogoutResponse and LogoutRequest messages that samlpost.jsp posts; every handler reads fields
 * that validate() fills, so validate() must run first.
 */
package com.zoho.accounts.actions.client;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.unauth.SignIn;
import com.zoho.accounts.actions.unauth.SignOut;
import com.zoho.accounts.internal.AuthResponse;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTConstants;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sign-in action for client portals that authenticate through SAML. It relies on the inherited
 * request, response, params, authheader, requestedAccount and isValidrequest fields, all of which
 * validate() fills or reads.
 */
public class ClientSAMLHandler extends SignIn {

	private static final long serialVersionUID = 7064401359059212313L;
	private static final Logger LOGGER = Logger.getLogger(ClientSAMLHandler.class.getName());

	/**
	 * Result name that handelRequest returns when the request is to be sent as a form post instead
	 * of a redirect.
	 */
	private static final String SAML_POST_BINDING = "samlpostbinding";

	/**
	 * The requested account's SAML configuration, loaded in validate(). It supplies the login and
	 * logout URLs, the provider's public key, the issuer, and the portal's own certificate and
	 * private key. It stays null for non-client users, when there is no requested account, or when
	 * the lookup throws.
	 */
	private AccountsProto.Account.AuthDomain.Saml saml = null;

	/**
	 * Prepares the shared state for the handlers: the authentication params, the client zaid, the
	 * cookie auth header, the requested account and the SAML configuration.
	 */
	@Override
	public void validate() {
		params = new AuthenticationParams(request);

		String uri = request.getRequestURI();
		String clientZaid = null;

		// the client zaid is the last path segment of the request URI
		String[] paths = uri.split("/");
		// With the URI "/accounts/csamlresponse/12345", split gives ["", "accounts",
		// "csamlresponse", "12345"], and paths[3] gives "12345". The URI "/" splits to an empty
		// array, so clientZaid stays null.
		if (paths.length > 1) {
			clientZaid = paths[paths.length - 1];
		}
		setValue("isClient", true);
		params.setClientZaid(clientZaid);
		// A non-null header here means the user is already signed in to this portal, and
		// handelRequest then short-circuits.
		authheader = TokenPairManager.initAuthHeaderFromCookieWithConfCheck(request, params.getZAID(),
				params.isClientUser());
		requestedAccount = params.getRequestedAccount();
		// SAML is looked up only for a client user with a resolved account. A ResourceException is
		// logged and leaves saml null, so isValidrequest is not set true.
		if (params.isClientUser() && requestedAccount != null) {
			try {
				saml = Util.ORGAPI.getSaml(requestedAccount.getZaid(), "saml");
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, null, e);
			}
			if (saml != null) {
				isValidrequest = true;
			}
		}
	}

	/**
	 * Starts service-provider-initiated login. It returns "none" once the response has been
	 * written, "error" with ERROR_MESSAGE set, or SAML_POST_BINDING after the form values are set.
	 */
	public String handelRequest() throws Exception {

		// This check comes before the isValidrequest check, so a signed-in user is handled even
		// when SAML isn't configured.
		if (authheader != null) { // Already logged in
			handleAllReadyLoggedInGetRequest();
			return "none";
		}

		if (isValidrequest) {
			try {
				String samlLoginUrl = saml.getSamlLoginUrl();
				// A configuration can exist without a login URL. Without one there is nowhere to
				// send the request.
				if (samlLoginUrl == null) {
					setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.ORG.SAML_NOT_REGISTERED"));
					return "error";
				}
				Util.setCookieForMobileSigninAuthToken(request, response); // for mobile
				String serverURL = com.zoho.accounts.internal.util.Util.getServerURL(request, true, false);
				// The callback URL ends with the account zaid so that the provider's response
				// arrives on a path whose last segment validate() reads back. For example, zaid
				// 12345 gives serverURL + "/accounts/csamlresponse/12345".
				String acsURL = serverURL + "/accounts/csamlresponse/" +requestedAccount.getZaid();
				String samlRequest =SAMLEngine.getRequest(saml, false, true, acsURL);
				// The setting defaults to "false". Only the text "true", in any case, selects the
				// form post; any other value falls through to the redirect binding.
				if ("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("saml.enable.postbinding", "false"))) {
					// For the form post the request is encoded with flag false and is not
					// URL-encoded. The redirect path below uses flag true and then URL-encodes the
					// value because it goes into a query string.
					samlRequest =SAMLEngine.encodeSAMLRequest(samlRequest,false);
					setValue("url",samlLoginUrl);
					setValue("SAMLRequest",samlRequest);
					// RelayState is the Base64 of redirect URI + "__IAM__" + servicename, for
					// example "r__IAM__svc"; handelResponse splits it back on "__IAM__". A missing
					// servicename parameter becomes the text "null" through string concatenation.
					setValue("RelayState", IAMUtil.BASE64_ENCODE((params.getRedirectUri()+ "__IAM__"+ request.getParameter("servicename")).getBytes()));
					return SAML_POST_BINDING;
				}
				samlRequest =SAMLEngine.encodeSAMLRequest(samlRequest,true);
				samlRequest = URLEncoder.encode(samlRequest, "UTF-8");
				// Picks '?' or '&' so that the parameter is appended correctly when the login URL
				// already has a query string.
				if (samlLoginUrl.indexOf('?') == -1) {
					samlLoginUrl += "?SAMLRequest=" + samlRequest;
				}
				else {
					samlLoginUrl += "&SAMLRequest=" + samlRequest;
				}
				// Always joined with '&' because SAMLRequest has already been appended above.
				samlLoginUrl += "&RelayState=" +IAMUtil.BASE64_ENCODE((params.getRedirectUri() + "__IAM__" + request.getParameter("servicename")).getBytes());
				response.sendRedirect(samlLoginUrl);
				return "none";
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception occured while Posting the SAML Request", e);
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
				return "error";
			}
		}

		// Reached when the user is not signed in and validate() found no usable SAML
		// configuration.
		setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.ERROR.CODE.INAVLID.SAML_REQUEST"));
		return "error";

	}

	/**
	 * Consumes the identity provider's response at the callback URL. Each failed check returns
	 * "error" with a message. On success it signs the user in through handleAuthentication and
	 * returns "none".
	 */
	public String handelResponse() throws ServletException, IOException {

		if (!isValidrequest) {
			request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.INVALID_SAML_RESPONSE"));
			return "error";
		}

		try {

			// The wrapper is needed later by the destination and subject-confirmation checks,
			// which compare the response against this request.
			SecurityRequestWrapper secRequest = SecurityRequestWrapper.getInstance(request);

			String samlResponse = request.getParameter("SAMLResponse");

			if (samlResponse == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.INVALID_SAML_RESPONSE"));
				return "error";
			}

			// The Base64-decoded bytes are turned into text with the platform default charset.
			samlResponse = new String(IAMUtil.BASE64_DECODE(samlResponse));

			String encodedRelayStateParam = request.getParameter("RelayState");
			String serviceUrl = null;
			String serviceName = null;

			if (encodedRelayStateParam != null) {
				String relayStateParam = new String(IAMUtil.BASE64_DECODE(encodedRelayStateParam));
				// "r__IAM__svc" splits to ["r", "svc"]. Each part is kept only if IAMUtil.isValid
				// accepts it, so "__IAM__svc" keeps only "svc" if the empty first part is
				// rejected. A rejected or absent part falls back below.
				String[] split = relayStateParam.split("__IAM__");
				if (split.length > 0) {
					serviceUrl = (IAMUtil.isValid(split[0])) ? split[0] : null;
				}
				if (split.length > 1) {
					serviceName = (IAMUtil.isValid(split[1])) ? split[1] : null;
				}
			}
			// The fallbacks are the IAM service name and that service's web URL, so a response
			// without RelayState still gets a redirect target.
			if (serviceName == null) {
				serviceName = Util.getIAMServiceName();
			}
			if (serviceUrl == null) {
				Service service = Util.SERVICEAPI.getService(serviceName);
				String servicedomain = service.getWebUrl();
				serviceUrl = servicedomain;
			}

			// The SAML Response sent by the IdP to the ACS URL must carry a success status,
			// a valid signature, valid conditions, a valid destination and a subject
			// confirmation matching the ACS URL.

			Document samlDocument = SAMLEngine.getAsDocument(samlResponse);

			if (samlDocument == null) {
				LOGGER.log(Level.INFO, "SAML Response is Null");
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.INVALID_SAML_RESPONSE"));
				return "error";
			}

			// Only codes 0, 2 and 3 end the request here, each with its own message. Any other
			// value goes on to the configuration check.
			int isLoginSuccess = SAMLEngine.isLoginSuccess(samlDocument);

			if (isLoginSuccess == 0) {
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.LOGIN_FAILED"));
				return "error";
			}
			else if (isLoginSuccess == 2) {
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.LOGIN.FAILED_RESPONDER"));
				return "error";
			}
			else if (isLoginSuccess == 3) {
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.LOGIN.FAILED_REQUESTER"));
				return "error";
			}
			else if (requestedAccount == null || saml == null || saml.getSamlLoginUrl() == null) {
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.SAML_NOT_CONFIGURED"));
				return "error";
			}

			// The return value is ignored. Any exception it throws lands in the catch below and
			// gives the generic processing error.
			SAMLEngine.checkIfEncrypted(samlDocument, saml);

			// The assertion comes back only if the signature checks out against the provider
			// public key stored in the configuration. The checks that follow all read this
			// verified assertion.
			Element assertion = SAMLEngine.verifySAMLSignatureAndFetchAssertion(samlDocument,
					SAMLEngine.getEncodedPublicKey(saml.getPublicKey()));

			if (assertion == null) {
				LOGGER.log(Level.INFO, "Invalid SAML Signature for the Organization {0}, Referer {1}",
						new Object[] {requestedAccount.getZaid(), request.getHeader("Referer")});
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.SIGNATURE_VALIDATION_FAILED"));
				return "error";
			}
			// Conditions, destination and subject confirmation run in sequence, and the first one
			// that fails stops the request with its own message and a log line that includes the
			// zaid and Referer.
			if (!SAMLEngine.validateConditions(assertion)) {
				LOGGER.log(Level.INFO,
						"Failed while validating the Conditions specified in the SAMLResponse for the Organization {0}, Referer {1}",
						new Object[] {requestedAccount.getZaid(), request.getHeader("Referer")});
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.CONDITIONS_VALIDATION_FAILED"));
				return "error";
			}

			if (!SAMLEngine.validateDestination(samlDocument, secRequest)) {
				LOGGER.log(Level.INFO, "Invalid Destination attribute specified for the Organization {0}, Referer {1}",
						new Object[] {requestedAccount.getZaid(), request.getHeader("Referer")});
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.DESTINATION_ATTRIBUTE_NOT_SPECIFIED"));
				return "error";
			}

			if (!SAMLEngine.validateSubjectConfirmation(assertion, secRequest)) {
				LOGGER.log(Level.INFO,
						"Failed while validating the Receipinet Information for the Organization {0}, Referer {1}",
						new Object[] {requestedAccount.getZaid(), request.getHeader("Referer")});
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.INVALID_SUBJECT_CONFIRMATION"));
				return "error";
			}

			String emailAddress = SAMLEngine.getUserName(assertion);

			// Trimmed before validation so that surrounding whitespace from the provider doesn't
			// fail the email check.
			if (emailAddress != null) {
				emailAddress = emailAddress.trim();
			}

			if(!IAMUtil.isValidEmailId(emailAddress)) {
				// The address came from the response, so it is HTML-encoded before it goes into
				// the error message.
				setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.INVALID_EMAIL_ADDRESS",IAMEncoder.encodeHTML(emailAddress)));
				return "error";
			}
			
			Map<String, String> attr = SAMLEngine.getAttributeValues(assertion, saml);
			String firstName = null, displayName = null, lastName = null;

			// Name attributes are optional. Without a mapping they stay null and are passed as
			// null to addnewUser.
			if (attr != null && !attr.isEmpty()) {
				firstName = attr.get("first_name");
				lastName = attr.get("last_name");
				displayName = attr.get("display_name");
			}

			String sessionId = SAMLEngine.getSessionId(assertion);

			// Records the email exactly as the provider sent it, before lowercasing, along with
			// the provider session id. handleLogoutResponse later reads the same keys from a
			// saml_auth object in the token pair details.
			JSONObject samlSession = new JSONObject();
			samlSession.put("email_id", emailAddress);
			samlSession.put("session_id", sessionId);
			samlSession.put("auth_domain", "saml");

			// Lowercased so that the lookup and any signup use one form of the address whatever
			// case the provider sends.
			emailAddress = emailAddress.toLowerCase().trim();

			AccountsProto.Account.User user = AuthenticationUtil.getUserWithSubResourceForClient(requestedAccount.getZaid(), emailAddress, true);

			// An unknown user is created only when the account's ALLOW_SIGNUP configuration is
			// "true", in any case. A missing configuration counts as invite-only.
			if (user == null) {
				AccountsProto.Account.AccountConfiguration conf = Accounts.getAccountConfigurationURI(requestedAccount.getZaid(), AccountsConstants.AccountConfiguration.ALLOW_SIGNUP.getConfigName()).GET();
				if (conf == null || !"true".equalsIgnoreCase(conf.getConfigValue())) {
					setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.SIGNUP_NOT_ALLOWED")); // invite only mode
					return "error";
				}

				user = addnewUser(requestedAccount.getZaid(), emailAddress, firstName, lastName, displayName, request);

				if (user == null) {
					setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.ERROR_WHILE_PROCESSING"));
					return "error";
				}
			}

			// The redirect target and app name, taken from RelayState or the fallbacks, must be on
			// params before handleAuthentication, which hands params to the auth response and the
			// cookie generation.
			params.setRedirectURL(serviceUrl);
			params.setAppName(serviceName);

			request.setAttribute("saml_auth", samlSession);
			handleAuthentication(requestedAccount, user, emailAddress);

		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
			setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.ERROR_WHILE_PROCESSING"));
			return "error";
		}

		return "none";
	}

	// This method is used in IDP Intiated SLO
	public void handleLogoutRequest() throws ServletException, IOException {

		// An invalid request only sets the message attribute here and writes nothing to the
		// response.
		if (!isValidrequest) {
			request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.INVALID_SAML_RESPONSE"));
			return;
		}

		try {
			// The content type is set before any include, because both the error page and
			// samlpost.jsp are written into this response.
			response.setContentType("text/html;charset=UTF-8");
			SecurityRequestWrapper.getInstance(request);

			String samlRequest = request.getParameter("SAMLRequest");
			String relaystateURL = request.getParameter("RelayState");

			// RelayState is decoded when present, otherwise it defaults to the IAM URL. That
			// default also becomes the relay state of the logout response.
			relaystateURL = (IAMUtil.isValid(relaystateURL)) ? new String(IAMUtil.BASE64_DECODE(relaystateURL)) : Util.getIAMURL();
			String status = "success";

			// Without a SAMLRequest there is nothing to answer. The user is only sent back to the
			// relay state when its domain is trusted or matches the portal's trusted domain;
			// otherwise they go to the IAM URL.
			if (samlRequest == null) {
				if (relaystateURL != null) {
					// only back to a trusted domain or the portal's own domain
					boolean trusted = IAMUtil.isTrustedDomain(relaystateURL) || IAMUtil.getDomain(relaystateURL).equals(ClientPortalUtil.getClientTrustedDomain(requestedAccount.getZaid()));
					response.sendRedirect(trusted ? relaystateURL : Util.getIAMURL());
					return;
				}
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}

			// The logout request arrives Base64-encoded and compressed, so it is decoded and
			// inflated before parsing.
			samlRequest = SAMLEngine.inflate(IAMUtil.BASE64_DECODE(samlRequest));

			if (samlRequest == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}

			Document samlDocument = SAMLEngine.getAsDocument(samlRequest);

			if (samlDocument == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}

			String userName = SAMLEngine.getUserName(samlDocument.getDocumentElement());
			if (userName == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.INVALID_EMAIL_ADDRESS"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}

			// The name is looked up exactly as sent, without the lowercasing that handelResponse
			// applies.
			AccountsProto.Account.User user = AuthenticationUtil.getUserWithSubResourceForClient(requestedAccount.getZaid(), userName, true);

			if (user == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.SAML_NOT_CONFIGURED"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}
			else if (saml == null || saml.getSamlLogoutUrl() == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.ORG.SAML_NOT_REGISTERED"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}

			// logout samlRequest is sent by the IdP so with the help of public
			// key signature should be verified.

			boolean validate = SAMLEngine.verifyLogoutRequest(samlDocument, SAMLEngine.getKey(saml))
					&& SAMLEngine.validateConditions(samlDocument.getDocumentElement());

			// A failed signature or condition check does not abort the logout. Local cookies are
			// still cleared below, and the provider is told PartialLogout instead of Success.
			if (!validate) {
				status = "PartialLogout";
			}

			// Portal cookies are removed before the response is built, so the local session ends
			// even if building the response later fails.
			SignOut.removeClientPortalUserCookies(request, response, requestedAccount.getZaid());

			String samlLogoutResponse = SAMLEngine.getSamlLogoutXML(userName, saml.getSamlLogoutUrl(),
					("success".equals(status) ? "urn:oasis:names:tc:SAML:2.0:status:Success" : "urn:oasis:names:tc:SAML:2.0:status:PartialLogout"),
					saml.getIssuer(), null);

			if (samlLogoutResponse == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}
			
			String cert = saml.getSpCertificate();
			String key = saml.getSpPrivateKey();
			String signedLogoutResponse = null;
			// The response is signed only when both the portal certificate and the private key are
			// configured; otherwise the unsigned XML is sent. The signature algorithm is taken
			// from the certificate and is null if the certificate can't be parsed.
			if (Util.isValid(cert) && Util.isValid(key)) {
				X509Certificate certificate = SamlSignatureUtil.getCertificate(cert);
				String sigAlgName = certificate != null ? certificate.getSigAlgName() : null;
				Document doc = SamlSignatureUtil.signFul(samlLogoutResponse, null, SamlSignatureUtil.getPrivateKey(key), certificate, "samlp:LogoutResponse", sigAlgName);
				signedLogoutResponse =SamlProviderUtil.convertDocToString(doc.getDocumentElement(), true, false);
			} else {
				signedLogoutResponse = samlLogoutResponse;
			}
			// Both values are Base64-encoded because samlpost.jsp carries them as form fields to
			// the provider's logout URL.
			signedLogoutResponse = IAMUtil.BASE64_ENCODE(signedLogoutResponse.getBytes());
			relaystateURL = IAMUtil.BASE64_ENCODE(relaystateURL.getBytes());
			// ACTION tells samlpost.jsp whether to post a LOGOUT_RESPONSE or a LOGOUT_REQUEST
			// field.
			request.setAttribute("ACTION", "LOGOUT_RESPONSE");
			request.setAttribute("LOGOUT_URL", saml.getSamlLogoutUrl());
			request.setAttribute("LOGOUT_RESPONSE", signedLogoutResponse);
			request.setAttribute("RELAY_STATE_URL", relaystateURL);
			request.getRequestDispatcher("/ui/unauth/samlpost.jsp").include(request, response);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
			request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
			return;
		}

	}

	// This method is used in SP Intiated SLO
	public void handleLogoutResponse() throws ServletException, IOException {

		try {
			response.setContentType("text/html;charset=UTF-8");
			// The email from the request attribute is the fallback. A saml_auth entry in the token
			// pair details replaces it with the address recorded at sign-in. sessionId stays null
			// without saml_auth and becomes "" when saml_auth lacks session_id, because optString
			// returns an empty string for a missing key.
			String emailAddress = (String) request.getAttribute("user.email");
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = (AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails) request.getAttribute("user.tokenpair.details");
			String sessionId = null;
			if (tokenPairDetails != null && tokenPairDetails.hasDetails()) {
				JSONObject tokenDetails = new JSONObject(tokenPairDetails.getDetails());
				if (tokenDetails.has("saml_auth")) {
					JSONObject samlDetails = tokenDetails.optJSONObject("saml_auth");
					if (samlDetails.has("email_id")) {
						emailAddress = samlDetails.optString("email_id");
					}
					sessionId = samlDetails.optString("session_id");
				}
			}

			if (emailAddress == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.INVALID_EMAIL_ADDRESS"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}

			// The user must still exist in the account, and SAML logout must be configured, before
			// a request is built.
			AccountsProto.Account.User user = AuthenticationUtil.getUserWithSubResourceForClient(requestedAccount.getZaid(), emailAddress, true);

			if (user == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.SAML_NOT_CONFIGURED"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}
			else if (saml == null || saml.getSamlLogoutUrl() == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.ORG.SAML_NOT_REGISTERED"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}

			// The status argument is null because this builds a LogoutRequest, not a response. The
			// session id ties the request to the provider session recorded at sign-in.
			String samlLogoutRequest = SAMLEngine.getSamlLogoutXML(emailAddress, saml.getSamlLogoutUrl(), null, saml.getIssuer(), sessionId);

			if (samlLogoutRequest == null) {
				request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
				request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
				return;
			}
			// The serviceurl parameter becomes the relay state, Base64-encoded for the form post.
			String relayStateURL = request.getParameter("serviceurl");
			relayStateURL = IAMUtil.BASE64_ENCODE(relayStateURL.getBytes());
			String signedLogoutRequest = null;
			// Signing is attempted only when SAML logout is enabled in the configuration. Inside,
			// it signs only when both the certificate and the key are present.
			if (saml.getIsSamlLogoutEnabled()) {
				String cert = saml.getSpCertificate();
				String key = saml.getSpPrivateKey();
				if (Util.isValid(cert) && Util.isValid(key)) {
					X509Certificate certificate = SamlSignatureUtil.getCertificate(cert);
					String sigAlgName = certificate != null ? certificate.getSigAlgName() : null;
					Document doc = SamlSignatureUtil.signFul(samlLogoutRequest, null, SamlSignatureUtil.getPrivateKey(key), certificate, "samlp:LogoutRequest", sigAlgName);
					signedLogoutRequest =SamlProviderUtil.convertDocToString(doc.getDocumentElement(), true, false);
				} else {
					signedLogoutRequest = samlLogoutRequest;
				}
			}
			signedLogoutRequest = IAMUtil.BASE64_ENCODE(signedLogoutRequest.getBytes());
			request.setAttribute("ACTION", "LOGOUT_REQUEST");
			request.setAttribute("LOGOUT_URL", saml.getSamlLogoutUrl());
			request.setAttribute("LOGOUT_REQUEST", signedLogoutRequest);
			request.setAttribute("RELAY_STATE_URL", relayStateURL);
			request.getRequestDispatcher("/ui/unauth/samlpost.jsp").include(request, response);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			setValue("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
			request.getRequestDispatcher("/accounts/jsp/client/error.jsp").include(request, response);
		}
	}

	/**
	 * Signs up a PORTAL user with mail sending disabled by a header, then reads the user back by
	 * email to learn the new zuid. The verify PUT needs that zuid, so the GET must come first. It
	 * then marks the email as verified and returns the user with mapping details. Any REST failure
	 * throws to the caller, and handelResponse turns it into the generic processing error.
	 */
	public AccountsProto.Account.User addnewUser(String zaid, String emailAddress, String firstName, String lastName, String displayName, HttpServletRequest request) throws ResourceException, OAuthException {
		// signup
		Accounts.getUserURI(zaid)
		.addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL, "true")
		.POST(AccountsProto.Account.User.newBuilder()
				.setAuthType("PORTAL")
				.setRegistrationIpAddress(request.getRemoteAddr())
				.setFirstName(firstName)
				.setDisplayName(displayName)
				.setLastName(lastName)
				.addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder()
						.setEmailId(emailAddress))
				.build());

		// fetch the newly created user to get its zuid
		AccountsProto.Account.User newUser = (AccountsProto.Account.User) Accounts.setPath(new Object[] { Accounts.RESOURCE.ACCOUNT.table(), zaid, Accounts.RESOURCE.USER.table() + "." + Accounts.RESOURCE.USEREMAIL.table(), emailAddress }).GET();

		// verify
		Accounts.getUserEmailURI(zaid, newUser.getZuid(), emailAddress).PUT(AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).build());

		// get user with mapping details
		return AuthenticationUtil.getUserWithSubResourceForClient(zaid, emailAddress, true);
	}
	
	/**
	 * Issues the portal sign-in for a verified SAML user, with the SAML email carried on the auth
	 * header. It does nothing when the account or the user is null. The cookie is generated with
	 * params, which already holds the redirect URL and app name, before commitResponse writes the
	 * result.
	 */
	public void handleAuthentication(AccountsProto.Account account, AccountsProto.Account.User user, String emailId) throws Exception {
		if (account != null && user != null) {
			AuthHeader ah = new AuthHeader();
			ah.setSAMLEmail(emailId);
			AuthResponse authrep = new AuthResponse(response, params);
			Authenticator ahr = Authenticator.getInstance(account, user, authrep, ah);
			ahr.validateandGenerateAccountsAgentCookie(request, response, params);
			ahr.commitResponse(request, response, false);
		}
	}


}
