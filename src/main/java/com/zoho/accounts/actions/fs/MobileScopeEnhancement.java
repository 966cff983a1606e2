/*
 * Runs a federated re-authentication round trip that lets a mobile client add OAuth scopes to its
 * refresh token. handleRequest first removes the `_iamtt` cookie. It then nests the incoming
 * details under one key and redirects to the provider URL that `initiateFSRequest` returns.
 * setTokenDetails writes whatever JSON it receives into the details of the token stored under the
 * `fs.mobile.token` request attribute. When the provider answers, handleFSResponse reads those
 * details back through getTokenDetails, which uses the `_iamtt` cookie. It checks that the
 * returned email belongs to the stored zuid, then hands off to OAuthMobileAction to add the scopes
 * and redirect.
 */
package com.zoho.accounts.actions.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.actions.oauth2.OAuthMobileAction;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MobileScopeEnhancement extends FederatedActions{
	/**
	 * handleRequest nests the request details under this key, and handleFSResponse reads them back
	 * from the stored token under the same key.
	 */
	private static final String MOBILE_REQUEST_DETAILS = "mobile_scope_details";

	@Override
	public void handleFSResponse(Map<String, String> userDetails) {
		try {
			JSONObject jsonUserTempData = getTokenDetails().getJSONObject(MOBILE_REQUEST_DETAILS);
			if(jsonUserTempData != null) {
				long zuid = jsonUserTempData.optLong("zuid");
				User userByZuid = Util.USERAPI.getUser(zuid);
				User userByEmail = Util.USERAPI.getUser(userDetails.get("email"));
				// Both lookups must find a user, and both must resolve to the same ZUID. A
				// provider account whose email maps to another user, or to no user, gets error
				// code 103, and no scopes are added.
				if(userByZuid == null || userByEmail == null || userByZuid.getZUID() != userByEmail.getZUID()) {
					this.getResponse().getWriter().write("Invalid_Verification Error Code :103");
					return;
				}
				
				String clientID = jsonUserTempData.getString("client_id");
				String scope = jsonUserTempData.getString("scopes");
				// Holds the client's registered redirect URLs, found through the client's app
				// group. They go to the scope-adding call together with the stored redirect_uri.
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL []oauthRedirectURLs = OAuthResource.getOAuthRedirectURLURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID).GETS();
				
				// The stored scopes string is comma separated, so "a,b" becomes two entries. If no
				// redirect_uri was stored, optString passes an empty string.
				OAuthMobileAction.addScopesToRefreshTokenAndRedirect(jsonUserTempData, scope.split(","), this.getRequest(), jsonUserTempData.optString("redirect_uri"), oauthRedirectURLs, this.getResponse(), false);
			} else {
				this.getResponse().getWriter().write("Invalid_Verification Error Code :102");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in mobile scope enhancement hanndling response",e);
			try {
				// Any failure in the steps above, including a missing JSON key, ends here with
				// this generic text rather than a numbered error code.
				this.getResponse().getWriter().write("Invalid_Verification");
			} catch (IOException e1) {
				LOGGER.log(Level.WARNING, "IOException in mobile scope enhancement hanndling response",e1);
			}
		}
	}
	

	public static void handleRequest(JSONObject info, HttpServletRequest request, HttpServletResponse response, String provider) throws Exception {
		// Drops any earlier `_iamtt` cookie, which getTokenDetails reads later, before a new round
		// trip starts.
		IAMUtil.removeCookie(response, "_iamtt");
		JSONObject job = new JSONObject();
		job.put(MOBILE_REQUEST_DETAILS, info);
		
		
		FederatedActions fedIns    = FederatedActions.getInstance(FederatedActionsImpls.REAUTH_MOBILE_SCOPE_ENHANACEMENT, request, response, provider);
		String url                 = fedIns.initiateFSRequest(job);
		response.sendRedirect(url);
	}
	
	@Override
	public void setTokenDetails(JSONObject fsDetails) {
		// Details are written only when the request carries a token under this attribute;
		// otherwise the call does nothing. A failed write is only logged, so the caller is not
		// told about it.
		AccountsProto.Account.User.AuthToken token = (AccountsProto.Account.User.AuthToken)this.getRequest().getAttribute("fs.mobile.token");
		if(token != null) {
			try {
				Accounts.getUserTokenPairDetailsURI(token.getParent().getZaid(), token.getParent().getZuid(), token.getToken()).PUT(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(fsDetails.toString()).build());
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while mobile scope enhancement token update ",e);
			}
		}
	}

	@Override
	public JSONObject getTokenDetails() {
		String authHeaderStr = IAMUtil.getCookie(this.getRequest(),"_iamtt");
		if(Util.isValid(authHeaderStr)) {
			
			AccountsProto.Account.User.AuthToken tok;
			try {
				// Validates the cookie value as a customauth temp token. A null result, or an
				// IAMException (which is logged), makes this method return null.
				tok = CSPersistenceAPIImpl.validateTempToken(authHeaderStr, AccountsConstants.TokenType.customauth.name());
				if(tok == null) {
					return null;
				} else {
					JSONObject jsonUserTempData = new JSONObject(tok.getAuthTokenDetails().getDetails());
					return jsonUserTempData;
				}
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Exception while mobile scope enhancement token fetch ",e);
			}
		}
		return null;
	}

	@Override
	public FederatedActionsImpls getFSActionImpl() {
		return FederatedActionsImpls.REAUTH_MOBILE_SCOPE_ENHANACEMENT;
	}

}
