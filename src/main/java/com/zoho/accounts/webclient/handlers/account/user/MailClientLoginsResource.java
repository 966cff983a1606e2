/*
 * Handles a REST delete of one of the current user's mail-client logins, identified by a numeric
 * id. The id is passed, with the user's zaid and zuid, to a location URI, and that URI's DELETE
 * result is checked. A successful delete adds a code, a message and a localized text to the
 * response representation. Any failure becomes an ICRESTException that carries a status code and a
 * localized message.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MailClientLoginsResource extends ICRESTResourceHandler{

	private static final Logger LOGGER = Logger.getLogger(MailClientLoginsResource.class.getName());

	@Override
	public boolean delete(ICRESTUri uri,String dbId) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		// The id is parsed before the try, so a non-numeric id throws NumberFormatException here
		// rather than being mapped to the general error below.
		long deviceId = Long.parseLong(dbId);
		try
		{
			User user = IAMUtil.getCurrentUser();
			Boolean deleted = Accounts.getUserMailFetchLocationURI(user.getZaid(), user.getZuid(),deviceId).DELETE();

			// The result is a Boolean that is unboxed here; a null result throws, and the generic
			// catch turns that into the general error.
			if(!deleted) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.DEVICE_LOGIN_DELETION_FAILED.getCode()).setCustomErrorMessage(StatusCode.DEVICE_LOGIN_DELETION_FAILED.getMessage()).addCustomData("localized_message",  Util.getI18NMsg(request, "IAM.DEVICE.LOGINS.ERROR.DELETE.FAILED"));
			}

			uri.getRESTRepresentation()
			.addCustomProperty("code", StatusCode.DEVICE_LOGIN_DELETION_SUCCESS.getCode())
			.setMessage(StatusCode.DEVICE_LOGIN_DELETION_SUCCESS.getMessage())
			.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.DEVICE.LOGINS.SUCCESS.REMOVE", Util.AccountsUIURLs.RESET_PWD_PAGE.getURL()));
			return true;
		}
		catch (com.zoho.iam.rest.exception.ICRESTException e){
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while deleting user login devices", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",  Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
