/*
 * Removes one of the current user's signed-in devices on a delete request, where the resource ID
 * is the numeric device ID. Sessions on that device are ended first, then the device record is
 * deleted. A false result from the deletion raises a deletion-failed error. Success adds a status
 * code and a localized message to the representation and returns true.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeviceLoginsResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(DeviceLoginsResource.class.getName());

	public boolean delete(ICRESTUri restURI, String resourceID) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		// The ID is parsed before the try, so a non-numeric value throws NumberFormatException
		// without passing through the error mapping below.
		long deviceId = Long.parseLong(resourceID);
		try {
			User user = IAMUtil.getCurrentUser();
			// Sessions are ended before the device record is removed. If the deletion then returns
			// false, those sessions stay ended.
			SigninUtil.terminateDeviceSessions(user, deviceId);
			if (!SigninUtil.deleteSigninDevice(user, deviceId)) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.DEVICE_LOGIN_DELETION_FAILED.getCode()).setCustomErrorMessage(StatusCode.DEVICE_LOGIN_DELETION_FAILED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DEVICE.LOGINS.ERROR.DELETE.FAILED"));
			}
			restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.DEVICE_LOGIN_DELETION_SUCCESS.getCode()).setMessage(StatusCode.DEVICE_LOGIN_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.DEVICE.LOGINS.SUCCESS.REMOVE"));
		} catch (ICRESTException e) {
			throw e;
		} catch (Exception e) {
			// The cause is logged here, while the client receives only the general error code and
			// localized message.
			LOGGER.log(Level.WARNING, "Exception while deleting user login devices", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
		return true;
	}
}
