/*
 * Handles SAML single logout where this service acts as the service provider for an identity
 * provider, chosen by an org id and an auth-domain name taken from the URL path. When there is no
 * SAMLRequest parameter, the call is treated as the identity provider's reply to a logout started
 * here, and the user is sent to the decoded RelayState if the data handler trusts it. When a
 * SAMLRequest is present, it is decoded, matched against the session user, answered with a status
 * and forwarded to /logout. handleZohoSPLogoutRequest returns null once it has sent the response
 * itself, or a status code that doGet turns into the error page.
 */
package com.zoho.accounts.internal.saml;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.ClientPortalDataHandler;
import com.zoho.accounts.internal.signin.DataHandler;
import com.zoho.accounts.internal.signin.ZohoDataHandler;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Representation;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SAMLLogoutRequestServlet extends HttpServlet {
	
	private static final long serialVersionUID = 5210043302029418756L;
	private static final Logger LOGGER = Logger.getLogger(SAMLLogoutRequestServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		response.setContentType(Representation.ContentType.HTML.toString());
	    SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
	    
	    // A null result means the handler already redirected, forwarded or wrote the page. A
	    // non-null code is forwarded to the error JSP as the statuscode attribute.
	    IAMStatusCode.StatusCode statusCode = handleZohoSPLogoutRequest(securityRequest, response);
	
	    if (statusCode != null ) {
	    	
			LOGGER.log(Level.INFO , "@@@ SAML Logut Failure @@@ Error : {0}" , statusCode.getMessage());
			request.setAttribute("statuscode", statusCode);
			request.getRequestDispatcher("/v2/ui/unauth/ui-error.jsp").forward(request, response);
		}

	}
	
	/**
	 * Returns null after sending its own response, or an error code for doGet to render; any
	 * exception becomes SAML_GENERAL_ERROR.
	 */
	private IAMStatusCode.StatusCode handleZohoSPLogoutRequest( HttpServletRequest request, HttpServletResponse response ) {
		
		try {
			final String LOGOUT_URI = "/samlsp/";			

			String zoidStr = null;
			String responseAuthDomain = null;

			String requestURI = request.getRequestURI();
			// Keeps the part of the path after /samlsp/. For /accounts/samlsp/123/corp, indexOf
			// gives 9, plus 8 is 17, leaving 123/corp. If /samlsp/ is absent, indexOf gives -1 and
			// the cut starts at index 7 of the raw URI.
			requestURI = requestURI.substring( requestURI.indexOf(LOGOUT_URI) + LOGOUT_URI.length(), requestURI.length() );			
			int index = requestURI.indexOf("/");

			// Splits at the first slash only: 123/corp gives org id 123 and domain corp,
			// 123/corp/x gives domain corp/x, and a bare 123 falls back to the domain name saml.
			if (index != -1) {
				
				zoidStr = requestURI.substring( 0, requestURI.indexOf("/") );
				responseAuthDomain = requestURI.substring( requestURI.indexOf("/") + 1, requestURI.length() );
			} else {

				zoidStr = requestURI;
				responseAuthDomain = "saml";
			}

			String samlRequest = request.getParameter("SAMLRequest");
			String relaystateURL = request.getParameter("RelayState");
			
			boolean is_client = false;
			// With no SAMLRequest, the call is treated as the identity provider's LogoutResponse
			// to a logout started here.
			if (samlRequest == null) {
				
				User user = null;
				String samlResponse = request.getParameter("SAMLResponse");
				if (samlResponse != null) {
					
					// The parameter arrives Base64-encoded and deflated, so decoding runs before
					// inflating; a null from inflate means the data did not inflate.
					samlResponse = SAMLEngine.inflate(IAMUtil.BASE64_DECODE(samlResponse));
					if (samlResponse == null) {						
						return IAMStatusCode.StatusCode.INVALID_SAML_LOGOUT_RESPONSE;
					}					
					
					Document samlDocument = SAMLEngine.getAsDocument(samlResponse);
					
					if (samlDocument == null) {						
						return IAMStatusCode.StatusCode.INVALID_SAML_LOGOUT_RESPONSE;
					}
					
					String responseId = SAMLEngine.getLogoutInResponseToId(samlDocument);
					if (responseId != null) {
						
						// The user id is whatever follows the last hyphen of InResponseTo, so
						// abc-42 yields 42. With no hyphen, lastIndexOf gives -1 and the whole id
						// is used.
						String ZUID = responseId.substring(responseId.lastIndexOf("-") + 1);
						user = Util.USERAPI.getUserFromZUID(ZUID);
					}														
				}

				if (relaystateURL != null) {
					
					relaystateURL = new String(IAMUtil.BASE64_DECODE(relaystateURL));
				} else {
					
					relaystateURL = Util.getIAMURL();
				}

				DataHandler dataHandler = is_client ? new ClientPortalDataHandler() : new ZohoDataHandler();
				// Redirects only when the data handler accepts the decoded RelayState for this
				// user. The user stays null if there was no SAMLResponse or no InResponseTo, and
				// the IAM URL default goes through the same check.
				if (dataHandler.isTrustedDomain(request, user, relaystateURL)) {
					
					response.sendRedirect(relaystateURL);
				} else {
					return IAMStatusCode.StatusCode.INVALID_SAML_LOGOUT_REQUEST;
				}
			} else {
				
				samlRequest = SAMLEngine.inflate(IAMUtil.BASE64_DECODE(samlRequest));
				if (samlRequest == null) {					
					return IAMStatusCode.StatusCode.INVALID_SAML_LOGOUT_REQUEST;
				}
				
				Document samlDocument = SAMLEngine.getAsDocument(samlRequest);
				if (samlDocument == null) {					
					return IAMStatusCode.StatusCode.INVALID_SAML_LOGOUT_REQUEST;
				}

				// Identity provider settings for this org and auth domain; they supply the
				// verification key, the logout flag and the logout URL used below.
				AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(zoidStr, responseAuthDomain);
				if (saml == null) {
					
					return IAMStatusCode.StatusCode.INVALID_SAML_LOGOUT_REQUEST;
				}

				String userName = SAMLEngine.getUserName(samlDocument.getDocumentElement());
				
				boolean isValidRequest = false;
				String status = SAMLConstants.SAML_REQUESTER_STATUS;
				
				User user = RestProtoUtil.getUser(zoidStr, userName);
				// A user whose ZOID is -1 is rejected the same way as a null user.
				if (user != null && user.getZOID() != -1L) {
					
					User currentuser = IAMUtil.getCurrentUser();
					String currentZuid = currentuser != null ? currentuser.getZuid() : null;
					// Only the user in the current session may be logged out by the request. A
					// mismatch or a missing session leaves status at Requester and isValidRequest
					// false, because equals(null) is false.
					if (user.getZuid().equals(currentZuid)) {
						
						// The signature and condition checks decide only the status: if either
						// fails, the reply says PartialLogout, but isValidRequest is still set, so
						// the logout goes ahead.
						boolean validate = SAMLEngine.verifyLogoutRequest(samlDocument, SAMLEngine.getKey(saml)) && SAMLEngine.validateConditions(samlDocument.getDocumentElement());
						status = validate ? SAMLConstants.SAML_SUCESS_STATUS : SAMLConstants.SAML_PARTIAL_STATUS;
						isValidRequest = true;
					} else {
						
						LOGGER.log(Level.INFO , "Current User {0} and Requested User{1} Not Matched" ,new Object[] { currentZuid , user.getZuid() } );
					}
				} else {
					
					LOGGER.log(Level.INFO , "Invalid User {0}" , userName);
				}
								
				// A logout response is built only when logout is enabled for this provider. Its
				// InResponseTo comes from the request's ID, and RelayState is passed on as
				// received.
				if (saml.getIsSamlLogoutEnabled()) {
								
					String logoutResponse = SAMLEngine.getSAMLLogutResponse(saml, SAMLEngine.getLogoutRequestId(samlDocument), status);
					Map<String ,Object> tagMap = SAMLEngine.converToTemplateMap(saml.getSamlLogoutUrl(), "SAMLResponse", logoutResponse, relaystateURL);
					// For a rejected request, the template page carrying the Requester response is
					// written directly, and null is returned so doGet shows no error page.
					if (!isValidRequest) {
						
						response.setContentType("text/html; charset=utf-8");
						TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.LOGOUT, tagMap, response.getWriter());
						return null;
					}
					// Stored on the request before the forward so the /logout handler can reach
					// the response data.
					request.setAttribute("saml.response.redirection", tagMap);
				}
				
				if (isValidRequest) {
				
					request.getRequestDispatcher("/logout").forward(request, response);
				} else {
					
					// A rejected request, when logout is disabled for the provider, simply goes to
					// the IAM URL with no SAML reply.
					response.sendRedirect(Util.getIAMURL());
				}
			}
		} catch ( Exception e ) {
			
			LOGGER.log( Level.SEVERE , "Error while handle IDPLogoutRequest", e );
			return IAMStatusCode.StatusCode.SAML_GENERAL_ERROR;
		}
		return null;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// POST and GET share one path, since the Redirect binding arrives by GET and the POST
		// binding by POST.
		doGet(request, response);
	}

}
