/*
 * Handles the browser POST that carries an identity provider's SAML response for an org. doPost
 * takes the org id and an optional auth-domain name from the path after /signin/samlsp/.
 * handleSAMLResponse then decodes and validates the response, maps it to a user, and creates that
 * user on the spot when the org policy allows. Checks run in a fixed order, and the first failure
 * returns its status code. A null result means the response was already written by a redirect or
 * by the IdP sign-in; a non-null result is logged and forwarded to the error page.
 */
package com.zoho.accounts.internal.saml;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.UserDomainURI;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.UserOperation;
import com.zoho.accounts.AccountsProto.Account.AuthDomain;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.UserDomain;
import com.zoho.accounts.AccountsProto.Account.User.ScreenName;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Representation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAMLAuthResponseServlet extends HttpServlet
{
	private static final long serialVersionUID = 2894289058572645063L;
	private static final Logger LOGGER = Logger.getLogger(SAMLAuthResponseServlet.class.getName());
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
		response.setContentType(Representation.ContentType.HTML.toString());
    	String zoidStr = null;
    	String responseAuthDomain = null;
    	String requestURI = request.getRequestURI();
    	String samlauth = "/signin/samlsp/";
    	StatusCode statusCode = null;
    	// Keeps only what follows the marker, so /signin/samlsp/123/adfs leaves "123/adfs". If the
    	// marker is missing, indexOf gives -1 and the substring starts at position 14.
    	requestURI = requestURI.substring(requestURI.indexOf(samlauth)+samlauth.length(), requestURI.length());
        // "123/adfs" gives org id "123" and auth domain "adfs". With no slash, the whole remainder
        // is the org id and the auth domain stays null.
        int index = requestURI.indexOf("/");
		if(index != -1){
			zoidStr = requestURI.substring(0, requestURI.indexOf("/"));
			responseAuthDomain = requestURI.substring(requestURI.indexOf("/")+1, requestURI.length());
		}
        else {
			zoidStr = requestURI;
		}
		
		// SAMLResponse is read through the security wrapper, while RelayState is read from the raw
		// request.
		SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);

		/*
		 * SAML processing
		 */

		statusCode = this.handleSAMLResponse(zoidStr, securityRequest.getParameter("SAMLResponse"), request.getParameter("RelayState"),responseAuthDomain,securityRequest,response);
		// A null status means the response has already been sent. Otherwise the status is stored
		// as request attribute "statuscode" for the error page.
		if(statusCode != null){
			LOGGER.log(Level.INFO,"@@@ Not an valid SAML response @@@ Error : {0} @@@ Org Id {1}",new Object[] {statusCode.getMessage(),zoidStr});
			request.setAttribute("statuscode", statusCode);
			request.getRequestDispatcher("/v2/ui/unauth/ui-error.jsp").forward(securityRequest, response);
		}
		return;
	}
	
	/**
	 * Returns null once it has written the response itself, or the StatusCode of the first check
	 * that failed.
	 */
	private StatusCode handleSAMLResponse(String zoidStr,String samlResponse,String relayState,String responseAuthDomain,SecurityRequestWrapper securityRequest,HttpServletResponse response) {
		if(samlResponse == null){
	    	return StatusCode.INVALID_SAML_RESPONSE;
	    }
		try {
			// The parameter holds Base64-encoded XML, and new String decodes the bytes with the
			// platform default charset.
			samlResponse = new String(IAMUtil.BASE64_DECODE(samlResponse));
			Document samlDocument = SAMLEngine.getAsDocument(samlResponse);
			if(samlDocument == null){
				return StatusCode.INVALID_SAML_RESPONSE;
			}
			int isLoginSuccess = SAMLEngine.isLoginSuccess(samlDocument);
			// Only a success status value lets the sign-in continue
			switch (isLoginSuccess) {
				case 1:
					break;
				case 2:
					return StatusCode.SAML_RESPONDER_LOGIN_FAILED;
				case 3:
					return StatusCode.SAML_REQUESTER_LOGIN_FAILED;
				case 0:
				default:
					return StatusCode.INVALID_SAML_STATUS_CODE;
			}
			/***************
			 *  TODO If (requestID != receivedID) , return from here
			 */
			long ZOID = IAMUtil.getLong(zoidStr);
			Org org = Util.ORGAPI.getOrg(ZOID);
			if(org == null){
				return StatusCode.SAML_NO_SUCH_ORG;
			}
			// A missing auth domain selects the default configuration named "saml". The same value
			// is later compared with the user's own auth domain and decides whether a new user
			// gets a user-domain record.
			if(!Util.isValid(responseAuthDomain)){
				responseAuthDomain="saml";
			}
			Saml saml = Util.ORGAPI.getSaml(String.valueOf(ZOID),responseAuthDomain);
			if(saml == null){
				return StatusCode.SAML_NOT_CONFIGURED;
			}
			if(!saml.getIsSamlEnabled()){
				return StatusCode.SAML_NOT_ENABLED;
			}
			try{
				// Any exception from checkIfEncrypted is reported as SAML_DECRYPTION_FAILED
				// instead of the general error.
				SAMLEngine.checkIfEncrypted(samlDocument,saml);
			}catch (Exception e) {
				return StatusCode.SAML_DECRYPTION_FAILED;
			}
			// A null assertion means the signature did not verify against the key from this org's
			// SAML configuration. Every later check, and the user name, are read from this
			// assertion.
			Element assertion = SAMLEngine.verifySAMLSignatureAndFetchAssertion(samlDocument, SAMLEngine.getKey(saml));
			if(assertion == null) {
				return StatusCode.SAML_SIGNATURE_FAILED;
			}
			if(!SAMLEngine.validateConditions(assertion)) {
				return StatusCode.SAML_CONDITIONS_FAILED;
			}
			if(!SAMLEngine.validateDestination(samlDocument,securityRequest)){
				return StatusCode.INVALID_SAML_DESTINATION_ATTRIBUTE;
			}
			if(!SAMLEngine.validateSubjectConfirmation(assertion,securityRequest)){
				return StatusCode.INVALID_SAML_SUBJECT_CONFIRMATION;
			}
			String loginID = SAMLEngine.getUserName(assertion);
			boolean is_client = ClientPortalUtil.isClientAccount(zoidStr);
			if (loginID != null) {
				// Trimming keeps surrounding whitespace in the IdP's name from breaking the user
				// lookup.
				loginID = loginID.trim();
			}
			User user = RestProtoUtil.getUser(zoidStr, loginID);
			//Check if usernamed saml for specific org, if not, check if email is in domain which is trying to sign in
			if(user == null && !loginID.contains("@")) {
				LOGGER.log(Level.INFO,"@@@ SAML request with username, ZOID : {0}, username : {1}",new Object[] {zoidStr,loginID});
				OrgDomain domain = Util.ORGAPI.getPrimaryOrgDomain(ZOID);
				if(domain != null){
					String userEmail = loginID.concat("@").concat(domain.getDomainName());
					user = RestProtoUtil.getUser(zoidStr, userEmail);
					if(user != null) {
						ScreenName.Builder snameBuilder = ScreenName.newBuilder()
								.setScreenName(loginID)
								.setIsLoginName(false)
								.setIsZohoEmailId(false);
						Accounts.getScreenNameURI(zoidStr, user.getZuid()).POST(snameBuilder.build());
					}
				}
			}
			boolean isNewUser = false;
			// An existing user must belong to the same auth domain the response came through, and
			// must not be excluded from SAML in that domain.
			if(user != null){
				String authDomain=Util.getSAMLAuthDomainNameForUser(user);
				if(!responseAuthDomain.equals(authDomain)) {
					return StatusCode.SAML_AUTHDOMAIN_MISMATCH;
				}else if(Util.isSAMLExcludedUser(user,authDomain)){
					return StatusCode.SAML_EXCLUDED_USER;
				}
			}else {
				securityRequest.setAttribute("org", org);
				try {
					OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
					Org partnerOrg = null;
					// Provisioning is refused, with the login id kept for the error page, in three
					// cases: there is no policy, auto-provisioning is off, or the org inherits
					// SAML from a partner org that has SAML enabled.
					if (policy == null || !policy.isAutoProvisionAllowed() || (policy.isPartnerSamlConfigInherited() && (partnerOrg = Util.ORGAPI.getOrg(Util.getParentZAID(org.getZOID()))) != null && partnerOrg.getIsSamlEnabled())) {
						securityRequest.setAttribute("email", loginID);
						return StatusCode.SAML_NO_SUCH_USER;
					}
					Map<String, String> jitAttributes = SAMLEngine.getAttributeValues(assertion,saml);
					Long orgContact = org.getOrgContact();
					User adminUser = Util.USERAPI.getUserFromZUID(String.valueOf(orgContact));

					// The full name joins first_name and last_name with a space. The name and
					// display name are null when the assertion carried no attributes. The org
					// contact is passed as the admin who adds the user.
					SAMLEngine.addJitUserToOrg(zoidStr, is_client,Util.isValid(jitAttributes) ? jitAttributes.get("first_name") + " " + jitAttributes.get("last_name") : null, Util.isValid(jitAttributes) ? jitAttributes.get("display_name") : null, loginID, adminUser, true);

					securityRequest.setAttribute("is.signup", "true");
					isNewUser = true;
					// The user is read again after provisioning; if no record comes back,
					// provisioning failed.
					user = RestProtoUtil.getUser(zoidStr, loginID);
					if(user == null) {
						return StatusCode.SAML_USER_PROVISIONING_FAILED;
					}
					// A user provisioned through a non-default auth domain is linked to that
					// domain by posting a user-domain record with the user's zuid.
					if(!"saml".equals(responseAuthDomain)) {
						List<AuthDomain.UserDomain> userDomains = new ArrayList<AuthDomain.UserDomain>(1);
						UserDomain.Builder ud = UserDomain.newBuilder()
								.setZuid(String.valueOf(user.getZuid()));

						UserDomainURI uri = Accounts.getUserDomainURI(ZOID, responseAuthDomain);
						userDomains.add(ud.build());
						RestProtoUtil.POST(uri, userDomains.get(0));
					}

				} catch (IAMException e) {
					LOGGER.log(Level.SEVERE,"Error while processing SAMLResponse",e);
					// Three known error codes map to user-limit, org-domain mismatch and
					// unverified-domain statuses. Any other IAMException becomes the general
					// error.
					if (e.getErrorCodeObj() == IAMException.IAMErrorCode.O116) {
						return StatusCode.SAML_USER_LIMIT_EXCEEDED;
					} else if (e.getErrorCodeObj() == IAMException.IAMErrorCode.O104) {
						return StatusCode.SAML_ORG_DOMAIN_MISMATCH;
					} else if (e.getErrorCodeObj() == IAMException.IAMErrorCode.ODM01) {
						return StatusCode.SAML_ORG_DOMAIN_NOT_VERIFIED;
					} else {
						return StatusCode.SAML_GENERAL_ERROR;
					}
				}
			}
			//Check if parent org user in same org
			OrgPolicy policy = Util.ORGAPI.getOrgPolicy(user.getZOID());
			long parentZAID = -1;
			Org partnerOrg = null;
			// If the user's org inherits SAML from a partner org with SAML enabled, the path's org
			// id must be that partner's id. Otherwise the user must belong to the org in the path.
			boolean isPartnerOrgSamlEnabled = (policy != null && policy.isPartnerSamlConfigInherited() && (parentZAID = Util.getParentZAID(user.getZOID())) != -1 && (partnerOrg = Util.ORGAPI.getOrg(parentZAID)) != null && partnerOrg.getIsSamlEnabled());
			if(isPartnerOrgSamlEnabled){
				if(parentZAID != ZOID){
					return StatusCode.SAML_PARTNER_ORG_MISMATCH;
				}
			} else if (ZOID != user.getZOID()) {
				return StatusCode.INVALID_SAML_USER;
			}
			String serviceUrl = null;
			String serviceName = null;
			// RelayState may be Base64-encoded. After decoding, "url__IAM__service" splits into a
			// service URL and a service name, and a value with no separator is treated entirely as
			// the URL.
			if(IAMUtil.isValid(relayState)){
				if (IAMUtil.checkIfBase64Encoded(relayState)) {
					relayState = Util.B2S(IAMUtil.BASE64_DECODE(relayState));
				}
				String[] split = relayState.split("__IAM__");
				if(split.length > 0){
					serviceUrl = split[0];
				}
				if (split.length > 1) {
					serviceName = split[1];
				}
			}
			String sessionId = SAMLEngine.getSessionId(assertion);
			JSONObject samlSession = new JSONObject();
			samlSession.put("email_id", loginID);
			samlSession.put("session_id", sessionId);
			samlSession.put("auth_domain",responseAuthDomain);
			// A re-login response skips normal sign-in. The RelayState URL is decrypted, and the
			// SAML session is stored under saml_auth in the user's token-pair details when such
			// details exist. A re-auth cookie is then added and the browser is redirected.
			if (SAMLEngine.isReloginAllowed(samlDocument)) {
				if(relayState != null){
					serviceUrl=CryptoUtil.EARDecrypt("accounts.ear.secret.label", serviceUrl, true);
				}
				UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
				if(tokenPairDetails != null && tokenPairDetails.hasDetails()) {
					JSONObject jsonObject = new JSONObject(tokenPairDetails.getDetails());
					jsonObject.put("saml_auth",samlSession);
					CSPersistenceAPIImpl.updateUserTokenPairDetails(user, jsonObject.toString());
				}
				serviceUrl = Util.addReAuthCookie(securityRequest, response, user, serviceUrl);
				response.sendRedirect(serviceUrl);
				return null;
			}
			// The SAML configuration's service is used only when RelayState named no service.
			if (!IAMUtil.isValid(serviceName) && IAMUtil.isValid(saml.getSamlService())) {
				serviceName = saml.getSamlService();
			}
			serviceUrl = Util.getBackToURL(serviceName, serviceUrl);
			SignInParams params = new SignInParams();
			params.setServiceName(serviceName);
			params.setServiceUrl(serviceUrl);
			params.setSamlSession(samlSession);
			// The timeout is treated as milliseconds, so 7200000 becomes a remember time of 7200
			// seconds. Zero or a negative value leaves the default.
			int date = SAMLEngine.getSessionTimeOut(assertion);
			if (date > 0) {
				params.setRememberInSec(date / 1000);
			}
			// When the browser is already signed in as this same user, the request is flagged with
			// skip.inc.tckt.saml before sign-in. After sign-in, the ADT token derived from the
			// current token-pair cookie is deleted for that user.
			boolean isCurrentUser = IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZuid().equals(user.getZuid());
			if (isCurrentUser) {
				securityRequest.setAttribute("skip.inc.tckt.saml", true);
			}
			// The operation is recorded as a signup when the user was provisioned during this
			// request.
			SigninUtil.signinFromIDP(user, params, securityRequest, response, AccountsConstants.IdentityProvider.SAML, isNewUser ? UserOperation.SIGNUP : UserOperation.SIGNIN);
			if (isCurrentUser) {
				TokenPairAuthHeader tokenPairAuth = TokenPairManager.initTokenPairAuthHeaderFromCookie(securityRequest, IAMUtil.getCurrentUser().getZaid(), is_client);
				 String rawADT = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(tokenPairAuth);
				com.zoho.accounts.internal.util.Util.deleteTokenPairADTToken(user, rawADT);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error while processing SAMLResponse",e);
			return StatusCode.SAML_GENERAL_ERROR;
		}
		// Reached after signinFromIDP has handled the response, so doPost forwards nothing.
		return null;
	}
	
	
}
