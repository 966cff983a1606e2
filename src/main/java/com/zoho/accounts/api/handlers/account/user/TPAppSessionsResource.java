/*
 * Lets the signed-in user revoke the OAuth access grant of a connected app, named by the client id
 * in the URI. delete removes the grant under the user's account. A true result sets a success code
 * on the response; a false one is raised as an invalid session id. Any failure, including that
 * one, is logged and converted by a shared helper.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TPAppSessionsResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(TPAppSessionsResource.class.getName());
	
	public boolean delete(ICRESTUri uri, String clientZid) throws ICRESTException {
		try {
			User user = IAMUtil.getCurrentUser();
			// The grant is addressed by the user's account id, user id and the client id passed
			// in.
			boolean deleted = Accounts.getOAuthAccessGrantURI(user.getZaid(), user.getZuid(), clientZid).DELETE();
			if(deleted){
				uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.OAUTH_ACCESS_GRANT_DELETE_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.OAUTH_ACCESS_GRANT_DELETE_SUCCESS.getMessage()).addCustomProperty("localized_message",I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.TPAPP.SESSION.DELETED"));
			}
			else{
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_SESSION_ID.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_SESSION_ID.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
			}
			// Reached only when the grant was deleted, since the other branch throws.
			return true;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error while deleting connected app", e);
			throw Util.getICRESTException(e);
		}
	}
}
