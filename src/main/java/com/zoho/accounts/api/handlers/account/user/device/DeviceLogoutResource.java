/*
 * Logs the calling device out by deleting its device record, taken from the thread-local
 * "CURRENT_USER_DEVICE". Two guards run first: a user whose only device is this one and whose
 * OneAuth preference restricts sign-in is refused, and so is a primary device that is not in
 * recovery mode. UserDeviceUtil.deleteUserDevice does the deletion; on success the response
 * representation gets the logout code and messages, and on failure the same "not allowed" error as
 * the primary guard is thrown.
 */
package com.zoho.accounts.api.handlers.account.user.device;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceLogoutResource extends ICRESTResourceHandler {
	private static final Logger LOGGER = Logger
			.getLogger(DeviceLogoutResource.class.getName());

	/**
	 * Returns true only after a successful delete; every other path ends in an exception.
	 */
	public boolean deleteAll(ICRESTUri restURI) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();

		try {

			AccountsProto.Account.User.UserDevice device = (AccountsProto.Account.User.UserDevice) ThreadLocalObjects
					.getThreadLocal("CURRENT_USER_DEVICE");
			
			Accounts.UserDeviceURI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid());
			AccountsProto.Account.User.OneAuthPreference preference;
			// COUNT covers all of the user's devices, and short-circuiting means the OneAuth
			// preference is fetched only when exactly one device exists.
			if(deviceURI.COUNT() == 1 && (preference = Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid()).GET()) != null && preference.getRestrictSignin())
	        {
	            throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA)
	                .setCustomErrorCode(IAMStatusCode.StatusCode.RESTRICT_SIGNIN_ENABLED.getCode())
	                .setCustomErrorMessage(IAMStatusCode.StatusCode.RESTRICT_SIGNIN_ENABLED.getMessage())
	                .addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.RESTRICT.SIGNIN"));
	        }

			// A primary device can be removed only while in recovery mode, so a primary that holds
			// MFA is kept.
			if (device.getIsPrimary() && device.getMode()!= AccountsInternalConst.DeviceAuthMode.recovery.getIntValue()) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA)
					    	.setCustomErrorCode(IAMStatusCode.StatusCode.DEVICE_NOT_ALLOWED_TO_DELETE.getCode())
			            	.setCustomErrorMessage(IAMStatusCode.StatusCode.DEVICE_NOT_ALLOWED_TO_DELETE.getMessage())
			            	.addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.MFA.ENABLED"));
			    }
			// A false result is reported with the same code and MFA message as the primary-device
			// guard.
			if (UserDeviceUtil.deleteUserDevice(device)) {
					restURI.getRESTRepresentation()
					.addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_SESSION_DELETE.getCode())
					.setMessage(IAMStatusCode.StatusCode.DEVICE_SESSION_DELETE.getMessage())
					.addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.DEVICE.LOGOUT"));
					return true;
			}
			
			throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA)
	            .setCustomErrorCode(IAMStatusCode.StatusCode.DEVICE_NOT_ALLOWED_TO_DELETE.getCode())
	            .setCustomErrorMessage(IAMStatusCode.StatusCode.DEVICE_NOT_ALLOWED_TO_DELETE.getMessage())
	            .addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.MFA.ENABLED"));
		} catch (Exception e) {
			// The guard exceptions above are also caught here, logged as warnings, and passed
			// through getICRESTException.
			LOGGER.log(Level.WARNING, "Error while clearing sessions", e);
			throw Util.getICRESTException(e);
		}
	}

}
