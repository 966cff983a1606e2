/*
 * Handles a federated re-authentication callback and treats GET and POST the same way. It gets the
 * re-auth enhancement actions instance and reads its token details to find the provider. It stores
 * those details on the request, initialises the actions for that provider, then lets them verify
 * and process the provider response. Any exception is logged with the provider name, and the
 * request is forwarded to the error page with a provider-specific message.
 */
package com.zoho.accounts.internal.fs;

import com.zoho.accounts.actions.fs.FederatedActions;
import com.zoho.accounts.internal.util.AccountsInternalConst;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles the federated re-authentication response from the provider:
 * verifies the response and hands the result to the federated actions
 */

public class TwitterReauthResponseServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(TwitterReauthResponseServlet.class.getName());

	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		String reauthParam;
		// Starts as null so the catch block can still log and build the error message when the
		// failure happens before the token details are read.
		String provider = null;
		
		try
		{
			reauthParam= FederatedActions.FederatedActionsImpls.FEDERATED_REAUTH_ENHANCEMENT.toString();
			FederatedActions fsActions = FederatedActions.getInstance(FederatedActions.FederatedActionsImpls.getByname(reauthParam), aRequest, aResponse, null);
			JSONObject fsJson = fsActions.getTokenDetails();
			provider = fsJson.optString("provider"); //returns empty string instead of null
			aRequest.setAttribute("token_details", fsJson);
			// The attribute name is built from the provider string: a provider "x" yields the flag
			// "x_reauth"; an empty provider yields just "_reauth".
			aRequest.setAttribute(provider+"_reauth", true);
			
			// valueOf matches constant names exactly, so an empty or unrecognised provider throws
			// IllegalArgumentException and goes to the error page. The attributes set above stay
			// on the forwarded request.
			AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(provider.toLowerCase());
			// Passes the enum constant's canonical name rather than the raw provider string, and
			// runs before handleFSResponse.
			fsActions.init(aRequest, aResponse, oauthProvider.name());
			
			//Verifies the response, gets the dataMap from provider API and handles the actions.
			fsActions.handleFSResponse();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"FEDERATED REAUTH EXCEPTION for the provider : "+provider,e);
			aRequest.setAttribute("ERROR_MESSAGE", FSConsumerUtil.getErrorMessage(5,aRequest, provider));
			aRequest.getRequestDispatcher("/accounts/jsp/fsError.jsp").forward(aRequest, aResponse);  
		}
	}

	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException 
	{
		// Lets the provider return with either HTTP method.
		doGet(aRequest, aResponse);
	}

}
