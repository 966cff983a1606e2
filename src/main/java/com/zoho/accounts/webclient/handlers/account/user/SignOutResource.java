/*
 * Ends the current user's other sessions and tokens according to three boolean flags in the
 * request body. The flags are read first. Inside the try, other web sessions are closed if asked,
 * OAuth client tokens are deleted as the flags direct, and ISC tickets are removed when API tokens
 * are cleared. A success code and localized message are then written onto the URI's
 * representation. Any failure is logged with the zuid and rethrown as a general-error REST
 * exception.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SignOutResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(PasswordResource.class.getName());
	
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		// Starts at -1 so the catch block's log line still has a value if looking up the current
		// user fails.
		long zuid = -1;
		// The flags are read before the try, so an exception here propagates as thrown instead of
		// being logged and wrapped below.
		boolean removeWebSessions = resourceObject.getBoolean("clear_web_sessions");
	    boolean deleteAllAppsSessions = resourceObject.getBoolean("clear_app_sessions");
	    boolean removeApiTokens = resourceObject.getBoolean("clear_api_tokens");
		try
		{
			User currentUser = IAMUtil.getCurrentUser();
			zuid = IAMUtil.getCurrentUser().getZUID();
			if(removeWebSessions) {
		    	Util.USERAPI.closeOtherSessions(currentUser.getZUID(), IAMUtil.getCurrentTicket());
			}
			// Runs on every call; both flags are passed through, and OAuth2Util decides which
			// client tokens to remove.
			OAuth2Util.deleteClientTokens(currentUser, deleteAllAppsSessions, removeApiTokens);
			if(removeApiTokens) {
				// ISC tickets are tied to the API-token flag, so clearing app sessions alone
				// leaves them in place.
				Util.AUTHAPI.deleteAllISCTicket(currentUser.getZUID(), false);
			}
			uri.getRESTRepresentation()
				.addCustomProperty("code", IAMStatusCode.StatusCode.SESSION_CLOSED_SUCCESS.getCode())
				.setMessage(IAMStatusCode.StatusCode.SESSION_CLOSED_SUCCESS.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.PASSWORD.QUITSESSIONS.SUCCESS_MSG"));
			return new WriteResourceObject(uri);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception occurred while close old sessions for the ZUID "+zuid,e);
			// A ResourceException carries its own error code and description, which are surfaced
			// to the client; every other exception gets the generic code and message.
			if(e instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode())
				.setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription())
				.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
