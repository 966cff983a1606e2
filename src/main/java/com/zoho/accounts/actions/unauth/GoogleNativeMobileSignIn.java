/*
 * Handles a native-app Google sign-in. It reads the token payload either by decoding the `idtoken`
 * JWT or, when resuming after the cross-DC interstitial, from the `token` entry of the handshake
 * state. It then checks the audience, issuer and expiry, and finds or creates the account user.
 * Depending on configuration and where the user lives, it either stores the request in handshake
 * state and redirects to the interstitial, or finishes with a consent view or an
 * authorization-code redirect. Failures are written as a JSON body through handelError. Handshake
 * state is cleared before the code finishes on any path that gets past the checks.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.actions.oauth2.OAuthMobileAction;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.actions.oauth2.OAuthUserAction;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleNativeMobileSignIn extends ZohoActionSupport{
	
	private static final long serialVersionUID = 8923951417170743010L;

	private static final Logger LOGGER = Logger.getLogger(GoogleNativeMobileSignIn.class.getName());

	public void validate() {
		
	}
	
	/**
	 * Returns "success" only for non-app clients, so the framework renders the consent view; every
	 * other path has already written or redirected the response and returns "none".
	 */
	public String handelGoogleNativeSignIn() throws Exception{
		try{
			JSONObject payload = null;
			String idToken = request.getParameter("idtoken");
			String referer = request.getParameter("referer");
			String clientId = request.getParameter("client_id");
			// A request parameter takes precedence over the cookie of the same name, both here and
			// for ss_id.
			String instToken = Util.isValid(request.getParameter("instcook"))? request.getParameter("instcook") : IAMUtil.getCookie(request, "instcook");
			String ss_id = Util.isValid(request.getParameter("ss_id"))? request.getParameter("ss_id") : IAMUtil.getCookie(request, "ss_id");
			
			// With no idtoken the request is resuming after the interstitial, and the already
			// decoded payload is read back from handshake state as JSON.
			if(!Util.isValid(idToken)) {
				//from google interstial page
				String token = DCLHandshakeAction.getFromState("token");
				LOGGER.log(Level.FINE, "Received token from DCL Handshake",token);
				payload = token != null ? new JSONObject(token) : null;
			}else {
				payload = GoogleOAuthUtil.getJsonFromJWT(idToken);
			}
			
			if(payload == null){
				return handelError(response,"INVALID_REQUEST","");
			}
			// The audience claim must match the client_id the app sent, as checked by
			// verifyAppClientId.
			String cID = (String)payload.opt("aud");
			if(!OAuthMobileSSOUtil.verifyAppClientId(clientId,cID)){
				return handelError(response,"INVALID_ISSUER",cID);
			}
			String iss = (String)payload.opt("iss");
			// Both the bare host form and the https form of the Google issuer are accepted.
			if(iss == null || (!iss.equals("accounts.google.com")
					&& !iss.equals("https://accounts.google.com"))){
				return handelError(response,"INVALID_ISSUER",iss);
			}
			String exp = payload.optString("exp");
			// exp is in seconds, so the current millisecond time is divided by 1000; with exp 1000
			// and a clock of 1,000,500 ms the values are equal and the token still passes.
			if(exp == null ||  Long.parseLong(exp)< System.currentTimeMillis()/1000){
				return handelError(response,"REQUEST_EXPIRED","Expired at "+exp+" Current time "+System.currentTimeMillis()/1000);
			}
			OAuthParams params = new OAuthParams(request);
			String deviceName = "", deviceModel = "", mdmToken = "", deviceID = "";
			boolean isMobileApp = false;
			// Both the install token and ss_id are required even after the token itself has been
			// accepted.
			if(!Util.isValid(instToken) || !Util.isValid(ss_id)){
				return handelError(response,"INVALID_REQUEST","No ss_id or instcook or token received");
			}
			// isMobileApp selects the final branch: an app gets an authorization code, anything
			// else gets the consent view.
			if(OAuthMobileSSOUtil.verifyToken(instToken, params.getClientId())){
				isMobileApp = true;
			}
			// Device details are optional; without a token, model and name stay empty strings and
			// are still passed to getDeviceInfo.
			if(Util.isValid(request.getParameter("token"))){
				JSONObject job = OAuthMobileSSOUtil.getTokenForAndroid(request.getParameter("token"));
				if (job != null) {
					deviceModel = job.getString("deviceModel");
					deviceName = job.getString("deviceName");
					mdmToken = job.optString("deviceToken");
				}
			}
			if(deviceName !=null && deviceModel !=null){
				deviceID = OAuthMobileAction.getDeviceInfo(deviceModel, deviceName);
			}
			LOGGER.log(Level.INFO, "User email {0} open id {1} " , new String[]{payload.optString("email"),payload.optString("sub")});
			// The setting is a comma-separated list of client ids matched case-insensitively; with
			// the empty default the list holds one empty string, so a null client_id never
			// matches.
			String clientsupdated = AccountsConfiguration.getConfiguration("google.native.client.multidc.enable", "");
			String[] clientsupdated_array = clientsupdated.split(",");
			boolean isClientUpdated = false;
			for(String client: clientsupdated_array) {
				if(client.equalsIgnoreCase(clientId)) {
					isClientUpdated = true;
					break;
				}
			}
			
			
			// The interstitial is used only when the feature is on, the client is listed, no
			// handshake state is stored yet (a resumed request never loops back), and the request
			// came through a remote deployment or the user is absent from the remote DCs.
			if(GeoDCHandler.isGoogleIntersititialPageEnabled() && (DCLUtil.getRemoteDeployment(request) != null || DCLHandshakeAction.isUserNotPresentRemotely(payload.optString("email"),payload.optString("sub"))) && !Util.isValid(DCLHandshakeAction.getFromState("state")) && isClientUpdated) {
				DCLHandshakeAction.setInState("invokeUri", request.getRequestURI());
				JSONObject stateParamJson = new JSONObject();
				stateParamJson.put("secret", request.getParameter("state"));
				DCLHandshakeAction.setInState("stateParamJson", stateParamJson.toString());
				DCLHandshakeAction.setInState("idToken", payload.toString());
				DCLHandshakeAction.setInState("queryParams", request.getQueryString());
				DCLHandshakeAction.setInState("invokeUri", request.getRequestURI());
				// The original state parameter is forwarded so the interstitial can carry it back;
				// the rest of the request is kept in handshake state.
				response.sendRedirect("/accounts/goauthresponse.dc?state="+request.getParameter("state"));
				return "none";
			}
			// Finds or creates the user from the token claims; a null result is reported as
			// INVALID_USER.
			AccountsProto.Account.User accountUser = GoogleOAuthUtil.handleGoogleOAuthUser(payload, request, null, "AaaServer", Util.getIAMURL(), referer, null, -1, null);
			User user = null;
			if(accountUser == null){
				return handelError(response,"INVALID_USER","");
			}else{
				user = Util.USERAPI.getUserFromZUID(accountUser.getZuid());
			}
			
			// When device management applies to the user, the device token taken from the Android
			// token must be ACTIVE; otherwise an OAuthException propagates, because only
			// ResourceException is caught below.
			if(OAuth2Util.isMDMCheckNeeded(user)) {
				int status = OAuth2Util.getUserDeviceStatus(user.getZaid(), mdmToken);
				if(status != AccountsConstants.DeviceTokenStatus.ACTIVE.getStatus()){
					throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_device);
				}
			}	
			// Cleared here because the "success" return below never reaches the cleanup after the
			// try block.
			DCLHandshakeAction.cleanupState(request);
			IAMUtil.setCurrentUser(user);
			if(!isMobileApp) {
				setValue("ScopeandOrgInfo", OAuth2Util.scopesasJSON(params.getScopesDetail(),request));
				setValue("scopeDetailsParam", OAuthUserAction.getAsScopeDetailAsParam(params.getScopesDetail()));
				setValue("reqOriginUrl", request.getRequestURL().toString());
				setValue("clientName", params.getOAuthClientObject().getClientName());
				setValue("redirectUrl", params.getRedirectUri());
				setValue("queryParams", request.getQueryString());
				return "success";
			} else {
				// Listed clients receive the grant redirect with the hash parameters built for the
				// device session; other clients receive the self-grant commit.
				String hashParams = OAuthMobileAction.handelMobileAppRequest(params, response, ss_id, deviceID, user);
				OAuthResponse resp = OAuth2Util.generateAuthorizationCode(params, String.valueOf(user.getZUID()), user.getZaid());
				if(isClientUpdated)
					resp.sendGrantRedirect(response,false,true,hashParams);
				else
					resp.commitSelfGrantRequest(response,false,true);
			}
			
		} catch(ResourceException e){
			LOGGER.log(Level.SEVERE, "Exception while creating user for google native sign in ", e);
			// Error code Z112 is reported as OTHER_DC; any other resource failure passes on its
			// own message.
			if(e.getErrorCodeObj()==IAMException.IAMErrorCode.Z112) {
				handelError(response,"OTHER_DC","User is in other dc");
			}else {
				handelError(response,"OTHER_EXCEPTION",e.getErrorMessage());
			}
		}
		// Reached after the app branch completes or after a ResourceException has been reported.
		DCLHandshakeAction.cleanupState(request);
		return "none";
	}
		
	/**
	 * Writes a JSON body with both error and msg set to the error code; the detail message is only
	 * logged. It returns "none" so callers can return its result directly.
	 */
	private String handelError(HttpServletResponse response,String error,String message) throws IOException{
		JSONObject job = new JSONObject();
		try {
			LOGGER.log(Level.INFO, "Exception {0} :: error {1}", new Object[]{error,message});
			job.put("error", error);
			job.put("msg", error);
			response.getOutputStream().write(job.toString().getBytes());		
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING,"Exception while creating jObj  :::: " , e);
			response.getOutputStream().write("Error Occured".getBytes());
		}
		return "none";
	}
}
