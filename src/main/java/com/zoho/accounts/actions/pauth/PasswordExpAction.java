/*
 * Changes the password of the signed-in user and then carries on with sign-in using the new one.
 * validate() builds AuthenticationParams from the request and overlays the details of a pending
 * temporary token when one exists. updatePassExpiry() checks the submitted passwords and stores
 * the new one, then hands these params to the Authenticator, which sets the agent cookie and
 * writes the response.
 */
package com.zoho.accounts.actions.pauth;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.Password;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.UserTempTokenDetails;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.AuthHeader;

import javax.servlet.http.HttpServletResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordExpAction extends ZohoActionSupport {
	private static final long serialVersionUID = 165667687787L;
	private static final Logger LOGGER = Logger.getLogger(PasswordExpAction.class.getName());
	/**
	 * Set by validate() and passed unchanged to the Authenticator in updatePassExpiry().
	 */
	private AuthenticationParams params = null;

	public void validate() {
		params = new AuthenticationParams(request);
		UserTempTokenDetails tempDetails = AuthenticationUtil
				.getTempTokenDetails();
		// Without temporary token details, the params come from the request alone.
		if (tempDetails != null) {
			params = tempDetails.updateOAuthParam( params);
		}
	}

	public void showPassExpiry() throws Exception{
		response.getWriter().write("Comming");
	}
	
	
	
	public void updatePassExpiry() throws Exception{
		String oldPassword= request.getParameter("oldPass");
		String newPassword = request.getParameter("password");
		String confirmNewPassword = request.getParameter("cpassword");
		// All three fields must pass Util.isValid; otherwise nothing is stored and the answer is a
		// bare 400.
		if(Util.isValid(oldPassword) && Util.isValid(newPassword) && Util.isValid(confirmNewPassword)){
		if(!newPassword.equals(confirmNewPassword)){
			LOGGER.log(Level.INFO, "Invalid confirmation.");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		User user = IAMUtil.getCurrentUser();
		// Checked against the current user's zaid and zuid before any write, so a wrong old
		// password leaves the stored password unchanged.
		boolean isOldVerified = AuthUtil.verifyPassword(user.getZaid(),String.valueOf(user.getZUID()), oldPassword);
		if(!isOldVerified){
			LOGGER.log(Level.INFO, "old Pasword validation failed confirmation.");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// Stored with a PUT before the header carrying the new password is built below.
		Password p = Password.newBuilder().setPassword(newPassword).build();
		Accounts.getPasswordURI(user.getZaid(),user.getZUID()).PUT(p);
		// the sign-in goes on with the new password
		AuthHeader ah = new AuthHeader().setScheme(AuthHeader.Scheme.zuid).setZuid(String.valueOf(user.getZUID())).setPassword(newPassword);
		// The user is fetched with its email and mobile sub-resources, and the Authenticator is
		// created for that record with the new-password header.
		Authenticator authenticator = Authenticator.getInstance(response, (AccountsProto.Account.User) Accounts.getUserURI(user.getZaid(), user.getZUID()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.USERMOBILE.table()).GET(), params, ah);
		authenticator.validateandGenerateAccountsAgentCookie(request, response, params);
		authenticator.commitResponse(request, response, params.isAjax());
		} else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
}
