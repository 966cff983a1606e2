/*
 * Runs an organization-level OAuth consent flow in two steps that share the OAuthParams and error
 * code filled in by validate(). validate() parses and checks the request and records any failure
 * as an OAuthErrorCode instead of throwing. handelGetRequest() then does one of three things: it
 * redirects to login, reports that code, or checks the client, a per-client request limit and the
 * requested scopes before exposing values for the consent page. handelAppove() turns the same
 * params into an authorization-code response, logs the user out, and sends the result as an AJAX
 * body or a redirect.
 */
package com.zoho.accounts.actions.oauth2;

import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.DosControllerUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.oauth2.OAuthTokenOrgInfo;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessGrantType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRequestType;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthOrgAction extends ZohoActionSupport {
	
	private static final long serialVersionUID = -4319600188752141643L;

	private static final Logger LOGGER = Logger.getLogger(OAuthOrgAction.class.getName());
	
	/**
	 * Built by validate() and read by both handlers, which rely on validate() having run first in
	 * the same request.
	 */
	private OAuthParams params = null;
	/**
	 * Null means validation passed; each handler checks it before doing its own work.
	 */
	private OAuthErrorCode oauthErrorCode = null;
	
	public void validate() {
		params = new OAuthParams(request);
		try{
			params.validateParams();
			// Marked as org OAuth only when validateParams() returns normally.
			params.setisOrgOAuth(true);
		}catch (OAuthException e) {
			oauthErrorCode=e.getErrorCode();
		}catch (ResourceException e) {
			// Only OA105 is mapped to invalid_client; any other ResourceException is logged and
			// becomes general_error.
			if(e.getErrorCodeObj()==IAMErrorCode.OA105){
				oauthErrorCode = OAuthErrorCode.invalid_client;
			}
			else{
				LOGGER.log(Level.SEVERE, "Exception while Validating params : ", e);
				oauthErrorCode = OAuthErrorCode.general_error;
			}
		} 
		
		// Runs after the catches, so a params object that is not validated replaces any code set
		// above with invalid_response_type.
		if(!params.isValidated()){
			oauthErrorCode = OAuthErrorCode.invalid_response_type;
		}
	}
	
	
	/**
	 * Each rejection stores an OAuthException under "OAuthException" and returns "error"; only a
	 * request that passes every check returns "success".
	 */
	public String handelGetRequest() throws IOException{
		if(IAMUtil.getCurrentUser() == null){
			
			// Only logout=true, in any letter case, passes true to redirectToLogin; a missing or
			// other value passes false.
			boolean islogout = request.getParameter("logout") != null && "true".equalsIgnoreCase(request.getParameter("logout"));
			return OAuthUserAction.redirectToLogin(request, response, islogout);
		}
		// The login check comes first, so an unauthenticated request with bad parameters is still
		// sent to login rather than shown this error.
		if(oauthErrorCode != null){
				/**
				 * parameters validation failed, handed error in validate method
				 */
				setValue("OAuthException", new OAuthException(oauthErrorCode));
				return "error";
		}
		long zuid = IAMUtil.getCurrentUser().getZUID();
		try {
			params.validateClient(true);
			
			// Only clients of type EXTERNAL_ORG may use this flow; any other client type gets
			// invalid_client.
			if(params.getOAuthClientObject().getClientType() != OAuthClientType.EXTERNAL_ORG.getType()) {
				setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
				return "error";
			}
			// Combines client id and user zuid, e.g. client "1000.AB" and zuid 42 give
			// "1000.AB###GRANT###42", and is stored on the request before the HIP check below
			// reads it.
			String hipUserName = params.getClientId() + "###GRANT###" + zuid;
			request.setAttribute("hip_username",hipUserName );
			
			DosControllerUtil.setUserSignInCount(request);
			String clientLimit = null;
			// A REQUEST_PER_MINUTE property on the client replaces the default maximum; a
			// non-numeric value makes Long.parseLong throw, which the last catch turns into
			// general_error.
			clientLimit = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(),OAuthClientPropertiesConstants.REQUEST_PER_MINUTE.getOAuthClientProperty());
			long limit = DosControllerUtil.getMaxAllowedSignInCount();
			if(clientLimit != null) {
				limit = Long.parseLong(clientLimit);
			}
			// Exceeding the limit ends the request with access_denied before any scope is
			// examined.
			if(DosControllerUtil.isUnderHIPControl(request, limit)) {
				setValue("OAuthException", new OAuthException(OAuthErrorCode.access_denied));
				return "error";
			}
			
			List<OAuthScopeDetails> scopesDetails = params.getScopesDetail();
			if(scopesDetails == null || scopesDetails.isEmpty()) {
				setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_scope));
				return "error";
			}
			
			// Services listed here do not count toward the one-service limit below. The split does
			// not trim, so " mail" and "mail" differ, and a missing value makes split throw,
			// ending in general_error.
			String commonservices = AccountsConfiguration.getConfigurationValue("common.oauth.services");

			List<String> commonserviceslist = Arrays.asList(commonservices.split(","));

			List<String> oauthservicenames = new ArrayList<String>();
			for(OAuthScopeDetails scopeDetails : scopesDetails){
				// A single scope the user may not access aborts the whole request with
				// restricted_scope, which the OAuthException catch stores.
				if(!OAuthScope.isRequestedScopeAccessableToUser(String.valueOf(zuid), scopeDetails.getGroupID(), scopeDetails.getOperationsAsInt(), scopeDetails.getScope().getScopeExposedType(), OAuthRequestType.EXTERNAL)) {
					throw new OAuthException(OAuthErrorCode.restricted_scope);
				}
				
				// App names are lowercased and kept once each.
				if (!oauthservicenames.contains(scopeDetails.getAppName().toLowerCase())) {
					oauthservicenames.add(scopeDetails.getAppName().toLowerCase());
				}
				
			}
			
			// Example: scopes from apps "CRM", "crm" and "Mail" with common list "mail" give [crm,
			// mail], then [crm], which passes; adding a "Desk" scope would leave two names and
			// fail with invalid_scope.
			oauthservicenames.removeAll(commonserviceslist);
			if(oauthservicenames.size()>1){
				setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_scope));
				return "error";
			}
			
			
			// When the user has org info, it is merged with the scope JSON and isOrgInfo is true;
			// otherwise only the scope JSON is exposed and isOrgInfo is false.
			if(!params.getOrgInfoDetail(zuid).isEmpty()){
			setValue("ScopeandOrgInfo",OAuthTokenOrgInfo.mergeScopeAndOrgInfo(params.getOrgInfoDetail(zuid),OAuth2Util.scopesasJSON( scopesDetails, request)));
				setValue("isOrgInfo",true );
			}else{
				setValue("ScopeandOrgInfo", OAuth2Util.scopesasJSON( scopesDetails, request));
				setValue("isOrgInfo",false );
			}
			setValue("scopeDetailsParam", OAuthUserAction.getAsScopeDetailAsParam(scopesDetails));
			setValue("reqOriginUrl", request.getRequestURL().toString());
			setValue("clientName", params.getOAuthClientObject().getClientName());
			setValue("redirectUrl", params.getRedirectUri());
			setValue("queryParams", request.getQueryString());
			setValue("OrgOAuth", true);
			
			return "success";
		}
		catch (OAuthException e) {
			setValue("OAuthException",e);
			return "error";
		}
		catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client", e);
			setValue("OAuthException", new OAuthException(OAuthErrorCode.invalid_client));
			return "error";
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client", e);
			setValue("OAuthException", new OAuthException(OAuthErrorCode.general_error));
			return "error";
		}
	}
	
	
	/**
	 * Every response built here echoes the request's state. When validation failed, the error is
	 * committed directly and the user is not logged out.
	 */
	public void handelAppove() throws IOException{
		OAuthResponse oAuthResponse = new OAuthResponse();
		/**
		 * if validation in validate() validating the request failed.
		 * It can be,mandatory parameter missing or invalid.
		 */
		if(oauthErrorCode != null){
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(oauthErrorCode);
			oAuthResponse.getCommitResponse(response, false);
			return;
		}
		User user = IAMUtil.getCurrentUser();
		try {
			// Only the client_request grant type produces a code, issued for the current user's
			// zuid and zaid; any other type answers invalid_grant.
			if(params.getGrantType() == OAuthAccessGrantType.client_request) {
				oAuthResponse = OAuth2Util.generateAuthorizationCode(params,user.getZuid(),user.getZaid());
			}
			else {
				oAuthResponse = new OAuthResponse();
				oAuthResponse.setState(params.getState());
				oAuthResponse.setErrorMessage(OAuthErrorCode.invalid_grant);
			}
		}
		
		catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode",e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode : Exception",e);
			oAuthResponse = new OAuthResponse();
			oAuthResponse.setState(params.getState());
			oAuthResponse.setErrorMessage(OAuthErrorCode.general_error);
		}
		// Runs for success and error responses alike, before anything is written to the client.
		OAuthUserAction.forceLogoutUser(request, response, false);
		// AJAX callers get the result in the response body; others are redirected.
		if(params.isAjax()) {
			oAuthResponse.commitGrantRequest(response, false, false);
		} else {
		oAuthResponse.sendGrantRedirect(response, false, false);
		}
	}

}
