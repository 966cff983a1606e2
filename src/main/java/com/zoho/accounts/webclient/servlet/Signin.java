/*
 * Serves the sign-in page. doGet first tries a shortcut: if the request already carries a ticket,
 * it fetches the current user's token-pair record and asks SigninUtil to generate a token-pair
 * session. If that returns a redirect_uri, the browser is sent there and no page is drawn. Any
 * exception in the shortcut is logged and falls through to the normal path. The normal path sets a
 * tracking cookie, clears _z_identity, chooses a client-portal or default data handler by the ZAID
 * in the URI, and renders the SIGNIN template with the handler's parameters under "signin".
 */
package com.zoho.accounts.webclient.servlet;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.signin.ClientPortalDataHandler;
import com.zoho.accounts.internal.signin.DataHandler;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.ZohoDataHandler;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.iam2.rest.RestProtoUtil;

import freemarker.template.SimpleHash;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class Signin extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(Signin.class.getName());

	/**
	 * Request parameter names in the shape updateParameters accepts; only those present on a
	 * request are copied.
	 */
	public static final String[] SIGNIN_SCRIPT_PARAMS = {"context", "appname", "servicename", "idp","hide_signup", "portal_name","portal_domain","portal_id", "service_language", "IAM_CID"};

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		try
		{
			String apiToken = IAMUtil.getCurrentTicket();
			if (apiToken != null) {
				User user = IAMUtil.getCurrentUser();
				AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tpat = RestProtoUtil.GET(Accounts.getTokenPairAuthTokenURI(user.getZaid(),user.getZuid(), "_@DOUBLE_SLASH@",apiToken));
				if(tpat != null){
					String adt = tpat.getParent().getToken();
					// Set on the request before SignInParams is built from it and before session
					// generation runs, so the raw ADT travels with the request.
					request.setAttribute("X_USER_RAW_ADT", adt);
					SignInParams params = new SignInParams(request);
					// Here the handler is chosen by whether a current client portal is set, while
					// the normal page path below chooses it by the ZAID in the URI.
					DataHandler dataHandler = IAMUtil.getCurrentClientPortal() != null ? new ClientPortalDataHandler() : new ZohoDataHandler();
					IAMResponse iamResponse = new IAMResponse(response);
					JSONObject json = SigninUtil.handleTokenPairSessionGeneration(user, params, dataHandler, request, iamResponse, false);
					// A null result, or one without redirect_uri, falls through to the normal
					// sign-in page.
					if(json != null && json.has("redirect_uri")) {
						response.sendRedirect(json.getString("redirect_uri"));
						return;
					}
				}
			}
		} catch (Exception e) {
			// Exceptions from the shortcut are swallowed, so the page below is still rendered.
			LOGGER.log(Level.SEVERE, "Exception while loading sign-in page", e);
		}
		
		response.setContentType("text/html; charset=utf-8");
		SigninUtil.setSignInTrackCookie(request, response);

		String loginId = IAMUtil.getCookie(request,"_z_identity");

		if(loginId != null)
		{
			// Two removeCookie overloads are called, one scoped to the server name and one derived
			// from the request.
			IAMUtil.removeCookie("_z_identity", request.getServerName(), response);
			IAMUtil.removeCookie(request, response, "_z_identity");
		}
		
		String zaid = ClientPortalUtil.getZAIDFromURI(request);
		// When the URI carries no ZAID, the default handler is used.
		DataHandler dataHandler = zaid != null ? new ClientPortalDataHandler(zaid) : new ZohoDataHandler();
		SimpleHash signinHash = dataHandler.loadSigninParams(request);
		Map<String,Object> signinResp = new HashMap<>();
    	signinResp.put("signin", signinHash);
		TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.SIGNIN, signinResp, response.getWriter());
	}

	/**
	 * Only non-null parameters are written, so names absent from the request leave any existing
	 * hash entry untouched; empty strings are still copied.
	 */
	public static void updateParameters(HttpServletRequest request, SimpleHash signinHash, String[] parameters) throws JSONException {
		for(String parameterName : parameters) {
			String paramValue = request.getParameter(parameterName);
			if(paramValue != null) 
				signinHash.put(parameterName, paramValue);
		}
	}

}
