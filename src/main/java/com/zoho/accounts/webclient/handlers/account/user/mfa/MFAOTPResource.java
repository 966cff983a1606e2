/*
 * Serves the current user's TOTP authenticator as a REST resource, using the request and user that
 * IAMUtil holds for the current call. create and update hand the work to MfaICRESTUtil with the
 * TOTP preference. update then swaps the response body for the stored key's creation time,
 * formatted for the user. deleteAll removes the TOTP key if the user is allowed to, and switches
 * MFA off when TOTP was the only method configured. Every method maps errors the same way:
 * ICRESTException passes through unchanged, ResourceException keeps its own code and description,
 * and anything else becomes GENERAL_ERROR, each with a localized general message.
 */
package com.zoho.accounts.webclient.handlers.account.user.mfa;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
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
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MFAOTPResource extends ICRESTResourceHandler{

	private static final Logger LOGGER = Logger.getLogger(MFAOTPResource.class.getName());

	/**
	 * Returns whatever MfaICRESTUtil builds for the TOTP mode, with no changes; only the error
	 * mapping below is local.
	 */
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {

		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			return MfaICRESTUtil.create(restURI, resourceObject, request, AccountsConstants.MFAPreference.TOTP, false,IAMUtil.getCurrentUser());
		}
		catch(ICRESTException e) {
			throw e;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@@Exception during secret key generation : ", e);
			// A ResourceException carries its own error code object, so the client sees that code
			// and description rather than the generic GENERAL_ERROR status.
			if(e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}

	@Override
	public WriteResourceObject update(ICRESTUri restURI, String encryptedSecretKey, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		try {
			// The update result is kept so that its resource object can be replaced below; if this
			// call throws, nothing after it runs.
			final WriteResourceObject wro = MfaICRESTUtil.update(restURI, encryptedSecretKey, resourceObject, request, AccountsConstants.MFAPreference.TOTP, false, IAMUtil.getCurrentUser());
			UserPreference	upref = user.getUserPreference();
			// The user's timezone and language win; the platform defaults are used only when the
			// user's value is null.
			String utz = user.getTimezone() != null ? user.getTimezone() : Util.getDefaultTimeZone();
			String ulang = user.getLanguage() != null ? user.getLanguage() : Util.getDefaultLanguage();

			// The request's locale is used only if both the user language and the default language
			// are null.
			Locale locale = ulang != null ? new Locale(ulang) : request.getLocale();
			// An invalid zone string falls back to the JVM default zone, not to the user or
			// platform zone.
			TimeZone tz = Util.isValid(utz) ? TimeZone.getTimeZone(utz) :TimeZone.getDefault();

			// The pattern comes from the user preference when one exists and is valid, otherwise
			// from the default date format; the locale decides month and day names.
			DateFormat df = new SimpleDateFormat(upref != null && Util.isValid(upref.getDateFormat())?upref.getDateFormat():Util.getDefaultDateFormat(), locale);
			df.setTimeZone(tz);
			// Reads the user's secret key filtered to the TOTP key type; this runs after the
			// update call returns, so it sees the state that call left behind.
			AccountsProto.Account.User.UserSecretKey usk = Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, AccountsInternalConst.TotpType.totp.getIntValue())).build().GET();
			JSONObject totp = new JSONObject().put("created_time", usk.getCreatedTime());
			WebClientUtil.includeFormatedTimeInJson(df, totp, "created_time");
			// Replaces any resource object set by MfaICRESTUtil.update, so the client receives
			// only the created_time data.
			wro.setResourceObject(new DefaultResourceObject(totp));
			return wro;
		}
		catch(ICRESTException e) {
			throw e;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@@Exception during TOTP register: ", e);
			if(e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}

	public boolean deleteAll(ICRESTUri uri) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			User user = IAMUtil.getCurrentUser();
			// Maps each configured MFA mode's database value to how many entries of it the user
			// has.
			Map<Integer, Integer> configuredModes = WebClientUtil.getUserConfiguredModesVsCount(user);

			int mfaMode = AccountsConstants.MFAPreference.TOTP.dbValue();
			// A user with no TOTP entry skips straight to the TOTP_NOT_EXISTS error below.
			if(configuredModes != null  && configuredModes.containsKey(mfaMode)) {
				boolean allowedToDelete = com.zoho.accounts.internal.util.Util.isUserAllowedToDeleteMFAMode(user, configuredModes, mfaMode);
				if(allowedToDelete) {
					// MFA is turned off only when TOTP is the sole mode with exactly one entry:
					// {TOTP:1} gives true, while {TOTP:1, other:1} or {TOTP:2} give false.
					boolean disableMFA = configuredModes.get(mfaMode) == 1 && configuredModes.size() == 1;

					Accounts.UserSecretKeyURI  usk = Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, AccountsInternalConst.TotpType.totp.getIntValue())).build();
					// A DELETE that returns false falls through to the TOTP_NOT_EXISTS error
					// rather than reporting success.
					if (usk.DELETE()) {
						if(disableMFA) {
							WebClientUtil.changeMFAPreference(user, 0, -1);
						}
						TicketManager.clearCurrentUserCache();
						// Success is reported through the URI's representation, with a status
						// code, a message and a localized text; the method itself only returns
						// true.
						uri.getRESTRepresentation().addCustomProperty("code",StatusCode.TOTP_DELETE_SUCCESS.getCode()).setMessage(StatusCode.TOTP_DELETE_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.TOTP.SUCCESS.DELETE.AUTHENTICATOR"));
						return true;
					}
				}
				else {
					throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getCode()).setCustomErrorMessage(StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.ERROR.USER.CANNOT.DISABLE"));
				}					
			}
			// Reached when TOTP is not configured or the delete returned false.
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.TOTP_NOT_EXISTS.getCode()).setCustomErrorMessage(StatusCode.TOTP_NOT_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.MFA.TOTP.ERROR.DELETE.INVALID.SECRET.KEY"));
		}catch(ICRESTException ie) {
			throw ie;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@@Exception during TOTP deletion : ", e);
			if(e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}finally {
			// Runs on every exit, including errors, so the cached user is cleared even if the
			// delete failed partway.
			TicketManager.clearCurrentUserCache();
		}
	}
}
