/*
 * Promotes the device named by the URI to primary and demotes the device that was primary before.
 * The handler decrypts the device identifier and loads that device. It then finds the current
 * primary, either the calling device taken from the thread-local "CURRENT_USER_DEVICE" or, when
 * the caller is secondary, a query for the device with IS_PRIMARY true. The target must match that
 * primary's mode, preference option and bio type. The target is PUT as primary before the old
 * device is PUT as secondary, and any failure is logged and converted into an ICRESTException.
 */
package com.zoho.accounts.api.handlers.account.user.device;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.Criteria;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resource handler that makes a secondary device the primary device
 * and turns the existing primary device into a secondary one.
 */
public class DevicePrimaryResource extends ICRESTResourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(DevicePrimaryResource.class.getName());
	
	
	/**
	 *	Makes the device given by the "device" identifier of the URI the primary device.
	 *	The device must match the primary device's mode, preference and bio type.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String resourceIdentifier, ResourceObject resourceObject) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		try {
			String deviceToken = (String) restURI.getResourceIdentifer("device");
			// The decrypted plain token is passed through computeAutoPermaLink to address the
			// device resource, both for this GET and for the later promoting PUT.
			deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", deviceToken, false);
			UserDevice secondaryDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
			// A target that is missing, already primary or a OneAuth V1 device is rejected with
			// INVALID_DEVICE, and the localized message is added only when the device was not
			// found.
			if(secondaryDevice == null || secondaryDevice.getIsPrimary() || UserDeviceUtil.isOneAuthV1(secondaryDevice)){
				ICRESTException ex = new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
															.setCustomErrorCode(StatusCode.INVALID_DEVICE.getCode())
															.setCustomErrorMessage(StatusCode.INVALID_DEVICE.getMessage());
					if(secondaryDevice == null) {
						ex.addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.DEVICE"));
					}
				throw ex;
			}
			UserDevice tempPrimaryDevice = (UserDevice) ThreadLocalObjects.getThreadLocal("CURRENT_USER_DEVICE");
			UserDevice primaryDevice = null;
			// A secondary caller may only promote itself, so its token must equal the target's,
			// and the real primary then has to be looked up by criteria.
			if(!tempPrimaryDevice.getIsPrimary()) {
				if(!secondaryDevice.getDeviceToken().equals(tempPrimaryDevice.getDeviceToken())) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
															.setCustomErrorCode(StatusCode.INVALID_DEVICE.getCode())
															.setCustomErrorMessage(StatusCode.INVALID_DEVICE.getMessage());
				}
				primaryDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString()
							.setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true))
							.build().GET();
			}
			else {
				primaryDevice = tempPrimaryDevice;
			}
				int secondarySetupMode = 0;
				int secondayBioType = 0;
				int secondayMode = 0;
				// For a V1 primary, the stored setup mode is split by getV2MFAPreference into a
				// preference option (index 0) and a bio type (index 1), and the mode is fixed to
				// mfa, so it can be compared with a V2 target.
				if(UserDeviceUtil.isOneAuthV1(primaryDevice)) {
					int[] prefArr = UserDeviceUtil.getV2MFAPreference(primaryDevice.getSetupMode());
					secondarySetupMode = prefArr[0];
					secondayBioType = prefArr[1];
					secondayMode = AccountsInternalConst.DeviceAuthMode.mfa.getIntValue();
				}
				else {
					secondarySetupMode = primaryDevice.getPrefOption();
					secondayBioType = primaryDevice.getBioType();
					secondayMode = primaryDevice.getMode();
				}
				// Bio types are compared after mapping through BioType.getBioType, so two raw
				// values that map to the same BioType count as a match.
				if(secondaryDevice == null || secondayMode != secondaryDevice.getMode() || secondarySetupMode != secondaryDevice.getPrefOption() || !(AccountsInternalConst.BioType.getBioType(secondayBioType).equals(AccountsInternalConst.BioType.getBioType(secondaryDevice.getBioType())))){
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
															.setCustomErrorCode(StatusCode.MFA_MODE_MISSMATCH.getCode())
															.setCustomErrorMessage(StatusCode.MFA_MODE_MISSMATCH.getMessage())
															.addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.SECONDARY.MODE"));
				}
				// The new primary takes over the old primary's setup mode.
				UserDevice userDeviceBuilder = UserDevice.newBuilder()
									.setIsPrimary(true)
									.setSetupMode(primaryDevice.getSetupMode())
									.build();
				Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken))
					.addAttribute("exclude.mobile.auth.check", "true")
					.PUT(userDeviceBuilder);
				
				// The user preference is refreshed from the old primary, using the bio type
				// resolved above.
				UserDeviceUtil.updateUserPreference(primaryDevice,secondayBioType);
			
				userDeviceBuilder = UserDevice.newBuilder()
						.setIsPrimary(false)
						.build();
				// The old primary is demoted by its own token permalink only after the promotion
				// PUT has succeeded.
				Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), primaryDevice.getDeviceTokenApl()).PUT(userDeviceBuilder);
			restURI.getRESTRepresentation()
				.addCustomProperty("code", StatusCode.DEVICE_PRIMARY_CHANGE_SUCCESS.getCode())
				.setMessage(StatusCode.DEVICE_PRIMARY_CHANGE_SUCCESS.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.CHANGE.PRIMARY"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception when changing primary/secondary sync user device : ", e);
			// Every exception, including the ICRESTExceptions built above, is logged and then
			// passed through Util.getICRESTException before being rethrown.
			throw Util.getICRESTException(e);
		}
		
		return new WriteResourceObject(restURI);
	}
}
