/*
 * Lets a request with no session sign in by exchanging a token pair temporary ticket for a new
 * session. The ticket comes from the tptt parameter and is validated against the request's server
 * name. If the sign-in does not end in a redirect, the request is forwarded to the sign-in page.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Authorize extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Authorize.class.getName());
	
	/**
	 * Signs the user in from a token pair temporary ticket bound to the server name;
	 * otherwise forwards to the sign-in page.
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {
		User user = IAMUtil.getCurrentUser();
		if(user == null) {
			try{
				String token = req.getParameter("tptt");
				String serverName = req.getServerName();
				String tokenPair = IAMProxy.getInstance().getAuthAPI().validateTokenPairTempTicket(token, serverName);
				if(IAMUtil.isValid(tokenPair)){
					// The validated value is split on colons and must have at least three parts,
					// the second being the ZUID; for example a:123:b loads the user with ZUID 123,
					// while a:123 is ignored.
					String[] ids = tokenPair.split(":");
					if(ids.length > 2){
						user = Util.USERAPI.getUserFromZUID(ids[1]);
						if(user != null){
							SignInParams signinParams = new SignInParams(req);
							// The session is created with a sign-in mode built from the signup
							// operation and the password primary mode.
							signinParams.setModeOfSignin(SigninUtil.toModeofSigninString(null, AccountsConstants.UserOperation.SIGNUP.getValue(), AccountsConstants.SignInPrimaryModes.PASSWORD.getPrimaryMode()));
							JSONObject json = SigninUtil.handleSessionGeneration(user, signinParams, req, new IAMResponse(res));
							// Only a redirect_uri in the session result ends the request here; any
							// other outcome falls through to the sign-in forward, including an
							// exception, which is logged.
							if(json != null && json.has("redirect_uri")) {
								res.sendRedirect(json.getString("redirect_uri"));
								return;
							}
						}
					}
				}
			}catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while validating temp ticket", e);
			}
		}
		// Also reached by requests that already have a current user.
		req.getRequestDispatcher("/signin").forward(req,res);
	}
}
