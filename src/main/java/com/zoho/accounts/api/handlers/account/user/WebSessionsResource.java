/*
 * Closes the current user's web sessions. delete removes one session named by an encrypted id, and
 * deleteAll closes every session of the user. Both add a success code and localized message to the
 * response, and log and convert any exception through Util.getICRESTException.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WebSessionsResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(WebSessionsResource.class.getName());
	
	public boolean delete(ICRESTUri restURI, String id) throws ICRESTException {
		try {
			// An id that fails Util.isValid is not decrypted and is passed on as null.
			String ticket = Util.isValid(id) ? CryptoUtil.decrypt("iamsecret",id) : null;
			boolean status = com.zoho.accounts.internal.util.Util.deleteTokenPairADTToken(IAMUtil.getCurrentUser(), ticket);
			// A false result from the token deletion is reported as INVALID_IDENTIFIER with a
			// generic localized message.
			if(!status)
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_SESSION_ID.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_SESSION_ID.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
			}
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SESSION_CLOSED_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.SESSION_CLOSED_SUCCESS.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.WEB.SESSION.DELETED"));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Error while deleting session",e);
			// Because this catches Exception, the ICRESTException thrown above for a false status
			// is also caught, logged and passed through getICRESTException.
			throw com.zoho.accounts.internal.util.Util.getICRESTException(e);
		}
	}
	
	public boolean deleteAll(ICRESTUri restURI) throws ICRESTException {
		// The user is read before the try block, so a failure here is not logged or converted by
		// the catch below.
		User user= IAMUtil.getCurrentUser();
		try {
			// Sessions are closed by the user's zuid converted to a long. No per-session id is
			// involved.
			Util.USERAPI.closeAllSessions(IAMUtil.getLong(user.getZuid()));
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SESSION_CLOSED_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.SESSION_CLOSED_SUCCESS.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.MZA.WEBSESSIONS.SUCCESS.ALL.CLOSED"));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Error while clearing all sessions ",e);
			throw com.zoho.accounts.internal.util.Util.getICRESTException(e);
		}
	}

}
