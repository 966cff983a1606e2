/*
 * Serves the current user's hardware security key (Yubikey) registration as a REST resource.
 * create and update hand the work to MfaICRESTUtil with the HARDWARE_KEY preference. update then
 * answers with the stored registration details: name and elapsed-time text under the yubikey
 * auth-mode key. delete removes one key by id if the user is allowed to, and switches MFA off when
 * that key was the only method configured. Errors are mapped the same way in every method:
 * ICRESTException passes through, ResourceException keeps its code and description, and anything
 * else becomes GENERAL_ERROR with a localized general message.
 */
package com.zoho.accounts.webclient.handlers.account.user.mfa;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.MfaICRESTUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ResourceException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MFAYubikeyResource extends ICRESTResourceHandler {
	private static final Logger LOGGER = Logger.getLogger(MFAYubikeyResource.class.getName());

	/**
	 * Returns MfaICRESTUtil's result for the hardware-key mode unchanged; only exceptions are
	 * translated here.
	 */
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			return MfaICRESTUtil.create(restURI, resourceObject, request, AccountsConstants.MFAPreference.HARDWARE_KEY, false, IAMUtil.getCurrentUser());
		}
		catch(ICRESTException e) {
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@@Exception occured while generating challenge for yubikey ", e);
			if(e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}

	@Override
	public WriteResourceObject update(ICRESTUri restURI, String yubName, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			User user = IAMUtil.getCurrentUser();
			// The delegate's result is kept only as the container for the details built below.
			WriteResourceObject wro =  MfaICRESTUtil.update(restURI, yubName, resourceObject, request, AccountsConstants.MFAPreference.HARDWARE_KEY, false, IAMUtil.getCurrentUser());

			// Looks up registration data by user alone, with no key id, unlike delete, which
			// targets one key.
			AccountsProto.Account.User.YubikeyRegistrationData yurd = Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZuid()).GET();
			JSONObject yubikey_details = null;
			// With no registration data, yubikey_details stays null and a resource object wrapping
			// null is returned.
			if (yurd != null) {
				// Nests the details under the yubikey auth-mode name; created_time_elapsed is the
				// creation time rendered by WebClientUtil.returnDateString in the user's date
				// format.
				yubikey_details = new JSONObject().put(AccountsConstants.AuthModes.yubikey.toString(), new JSONObject().put("yubikey", true).put("yubiname", yurd.getYubikeyId()).put("created_time_elapsed", WebClientUtil.returnDateString(Util.getDateFormat(request, user), yurd.getCreatedTime(), IAMUtil.getCurrentRequest())));
			}

			wro.setResourceObject(new DefaultResourceObject(yubikey_details));
			return wro;
		}
		catch(ICRESTException e) {
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@@Exception while registering yubikey ", e);
			if(e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}

	public boolean delete(ICRESTUri uri, String yubikey_id) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();

		try {
			User user = IAMUtil.getCurrentUser();
			// Maps each configured MFA mode's database value to how many entries of it the user
			// has.
			Map<Integer, Integer> configuredModes = WebClientUtil.getUserConfiguredModesVsCount(user);

			int mfaMode = AccountsConstants.MFAPreference.HARDWARE_KEY.dbValue();
			// Without any hardware key configured, control goes to the YUBIKEY_NOT_EXISTS error
			// below.
			if(configuredModes != null && configuredModes.containsKey(mfaMode)) {
				boolean allowedToDelete = com.zoho.accounts.internal.util.Util.isUserAllowedToDeleteMFAMode(user, configuredModes, mfaMode);
				if(allowedToDelete) {
					// MFA is disabled only if this is the user's single hardware key and no other
					// mode exists: {HARDWARE_KEY:2} keeps MFA on, because another key remains.
					boolean disableMFA = configuredModes.get(mfaMode) == 1 && configuredModes.size() == 1;

					// Deletes only the key named by yubikey_id; a false result skips to
					// YUBIKEY_NOT_EXISTS.
					if(Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZuid(),yubikey_id).DELETE()) {
						if(disableMFA) {
							WebClientUtil.changeMFAPreference(user, 0, -1);
						}
						// The user cache is cleared here on success only, since this method has no
						// finally block.
						TicketManager.clearCurrentUserCache();
						uri.getRESTRepresentation().addCustomProperty("code", StatusCode.YUBIKEY_DELETE_SUCCESS.getCode()).setMessage(StatusCode.YUBIKEY_DELETE_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.YUBIKEY.SUCCESS.DELETE"));
						return true;
					}
				}
				else {
					throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getCode()).setCustomErrorMessage(StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.ERROR.USER.CANNOT.DISABLE"));
				}
			}
			// Covers both a missing hardware-key mode and a DELETE that reported no deletion.
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.YUBIKEY_NOT_EXISTS.getCode()).setCustomErrorMessage(StatusCode.YUBIKEY_NOT_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.MFA.YUBIKEY.ERROR.DELETE.INVALID.YUBIKEY"));
		}
		catch(ICRESTException ie) {
			throw ie;
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting yubikey ", e);
			// A ResourceException passes on its own error code and description; other exceptions
			// get the generic GENERAL_ERROR status.
			if(e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
