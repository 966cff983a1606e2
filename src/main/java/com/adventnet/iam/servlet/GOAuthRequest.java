/*
 * Starts Google sign-in for GET and POST alike. A user who is already signed in is redirected
 * straight to a trusted form of the requested service URL. Otherwise a configuration flag either
 * forwards to a common federated request path or sends the request on to GoogleOAuthUtil with a
 * redirect URI ending in /goauthresponse. The flag is read per service when ZSService is given and
 * globally when it is not.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.util.AppConfiguration;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that starts the Google OAuth sign-in
 */
public class GOAuthRequest extends HttpServlet{
	
	private static final long serialVersionUID = -821028495100675756L;
	static final Logger LOGGER = Logger.getLogger(GOAuthRequest.class.getName());
	
	@Override
	public void init(ServletConfig config) throws ServletException 
    {
        try 
        {
            // Any failure during initialisation is rethrown as a ServletException, so the
            // container sees a failed init.
            super.init(config);
        } 
        catch (Exception e) 
        {
            throw new ServletException("Exception while initializing UserServlet", e);
        }
    }
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if(IAMUtil.getCurrentUser() != null) {
			response.sendRedirect(Util.getTrustedURL(IAMUtil.getCurrentUser().getZUID(),  Util.getBackToURL(request.getParameter("servicename"), request.getParameter("serviceurl"))));
			// Returning stops the Google flow from writing to a response that has already been
			// redirected.
			return ;
		}
		String zsservice = request.getParameter("ZSService");
		// Both lookups default to "false", so forwarding happens only when the value is exactly
		// "true".
		boolean isCommonfsRedirect = "true".equals(zsservice != null? AppConfiguration.getConfiguration(zsservice, "google.commonfs.request.redirect", "false"): AccountsConfiguration.getConfiguration("google.commonfs.request.redirect", "false"));
		if(isCommonfsRedirect) {
			request.getRequestDispatcher("/accounts/fsrequest?provider=GOOGLE&hideprompt=true").forward(request, response);
			return;
		}
		String redirect_uri = Util.getIAMURL() + "/goauthresponse";
        // Handshake state is cleared and the mobile sign-in cookie is set before handleRequest
        // takes over the response.
        DCLHandshakeAction.cleanupState(request);
        Util.setCookieForMobileSigninAuthToken(request, response);
		GoogleOAuthUtil.handleRequest(request, response, redirect_uri);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet(request, response);
    }
}
