/*
 * Handles two REST operations on the signed-in user's MFA devices, each starting from an encrypted
 * device identifier taken from the URI. update makes one device the primary one: it first PUTs
 * is-primary false to every device currently marked primary, then PUTs is-primary true to the
 * chosen device. delete removes a device after checking that the user may lose it, and resets the
 * MFA preference when only one mode was configured. Both report success through the URI's REST
 * representation. A ResourceException passes its own error code and description into the thrown
 * REST error, and any other exception becomes a general error.
 */
package com.zoho.accounts.webclient.handlers.account.user.mfa;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MFADeviceResource extends ICRESTResourceHandler
{

	private static final Logger LOGGER = Logger.getLogger(MFADeviceResource.class.getName());

	@Override
	public WriteResourceObject update(ICRESTUri restURI, String encryptedDeviceTokenn, ResourceObject resourceObject) throws ICRESTException
	{
		User user = IAMUtil.getCurrentUser();
		HttpServletRequest request=IAMUtil.getCurrentRequest();
		try
		{
			// The decrypted token is not used directly as the device key; the second PUT addresses
			// the device by the perma-link that computeAutoPermaLink derives from it.
			String decryptedDeviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedDeviceTokenn, true);
			// The criteria selects devices whose is-primary flag is true. Because this PUT runs
			// first, a failure in the next PUT leaves the earlier primary already cleared.
			Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build()
			.PUT(AccountsProto.Account.User.UserDevice.newBuilder().setIsPrimary(false).build());

			Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(decryptedDeviceToken)).PUT(AccountsProto.Account.User.UserDevice.newBuilder().setIsPrimary(true).build());
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_PRIMARY_CHANGE_SUCCESS.getCode())
			.setMessage(IAMStatusCode.StatusCode.DEVICE_PRIMARY_CHANGE_SUCCESS.getMessage())
			.addCustomProperty("localized_message", Util.getI18NMsg(request,"IAM.MFA.DEVICE.SUCCESS.PRIMARY.CHANGE"));

			return new WriteResourceObject(restURI);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "@@Exception occured while decryting the device token: ", e);
			// This catch covers decryption and both PUTs. Only a ResourceException carries its own
			// code and description through; every other exception gets the generic code.
			if (e instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
				.setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}


	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException
	{
		User user = IAMUtil.getCurrentUser();
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try
		{
			// Unlike update, the decrypted value is used directly as the device key, with no
			// perma-link step.
			String device = CryptoUtil.EARDecrypt("accounts.ear.secret.label", identifier, true);
			Accounts.UserDeviceURI ud = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), device);
			int count = WebClientUtil.mfaModesCount(user);
			// With exactly one configured mode and a user not allowed to disable two-factor, the
			// request is refused before the device is even read.
			if (count == 1 && !Util.isUserAllowedToDisableTFA(user))
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.ERROR.USER.CANNOT.DISABLE"));

			}
			// A null device, a mode count below 1, or a false result from deleteUserDevice all
			// lead to the invalid-device error.
			AccountsProto.Account.User.UserDevice userDevice = ud.GET();
			if (count >= 1 && userDevice != null && UserDeviceUtil.deleteUserDevice(userDevice))
			{
				// With a count of 1, changeMFAPreference(user, 0, -1) is called after the delete.
				// This is the same call the EXO deleteAll makes when its mode is the only one.
				if (count == 1)
				{
					WebClientUtil.changeMFAPreference(user, 0, -1);
				}
			}
			else
			{
				// Unlike the other errors in this class, no localized message is attached here.
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
				.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_DEVICE.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_DEVICE.getMessage());
			}
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_DELETE_SUCCESS.getCode())
			.setMessage(IAMStatusCode.StatusCode.MOBILE_DELETED_SUCCESS.getMessage())
			.addCustomProperty("localized_message", Util.getI18NMsg(request,"IAM.MFA.DEVICE.SUCCESS.DELETE"));
			return true;

		}
		catch (ICRESTException e)
		{
			// Passed on unchanged so the permission and invalid-device errors keep their own
			// codes.
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "@@Exception during device deleting : ", e);
			if (e instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
				.setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
