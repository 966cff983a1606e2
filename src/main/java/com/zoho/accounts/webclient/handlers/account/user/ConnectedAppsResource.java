/*
 * Revokes an OAuth grant that the current user gave to a client, identified by the resource ID of
 * a delete request. If deleteOAuthGrant returns false, a deletion-failed error is raised. On
 * success, the status code and a localized message are added to the URI's representation and true
 * is returned. Unexpected exceptions are logged and reported as a general error.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ConnectedAppsResource extends ICRESTResourceHandler
				{
	private static final Logger LOGGER = Logger.getLogger(ConnectedAppsResource.class.getName());



	public boolean delete(
			ICRESTUri restURI, String resourceID)			throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			// The resource ID is used unchanged as the client identifier. No format check is made
			// here, so an unknown value is handled by whatever deleteOAuthGrant returns.
			String clientZid = resourceID;
			User user = IAMUtil.getCurrentUser();
			if (!OAuth2Util.deleteOAuthGrant(user, clientZid))
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.CONNECTED_APPS_DELETION_FAILED.getCode()).setCustomErrorMessage(StatusCode.CONNECTED_APPS_DELETION_FAILED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.CONNECTEDAPPS.ERROR.DELETE.FAILED"));
			}
			restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.CONNECTED_APPS_DELETION_SUCCESS.getCode()).setMessage(StatusCode.CONNECTED_APPS_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.CONNECTEDAPPS.SUCCESS.REMOVE"));
		}
		catch (ICRESTException e1)
		{
			throw e1;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING,null, e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}

		// Only reached when the grant was removed, because every failure path throws rather than
		// returning false.
		return true;
	}
}
