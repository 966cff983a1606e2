/*
 * Registers and removes the EXO_STAR MFA mode for the signed-in user. create first checks that the
 * user is confirmed, belongs to an organization whose policy enables the EXO preference, and sent
 * a valid code. It then has ExoStarUtil.validateEXO verify the code and type. On "success" it sets
 * the user property IAM_EXO_PROPERTY to "true", makes EXO_STAR the preferred mode when it is the
 * only configured mode, and returns the mode's details. deleteAll sets the same property to
 * "false", resets the MFA preference when EXO_STAR was the only mode, and clears the current
 * user's cache.
 */
package com.zoho.accounts.webclient.handlers.account.user.mfa;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.ExoStarUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MFAEXOStarResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(MFAEXOStarResource.class.getName());

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException 
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String type = (String) resourceObject.get("type");
		// The code must be present as an int and is turned into its decimal string. These reads
		// sit outside the try, so their failures are not mapped to REST errors.
		String code = Integer.toString((int) resourceObject.get("code"));
		try 
		{
			User user = IAMUtil.getCurrentUser();
			if (!user.isConfirmed()) 
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
				.setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_CONFIRMED.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_CONFIRMED.getMessage())
				.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.ERROR.CONFIRM.ACCOUNT"));
			}
			// A user who is not in an organization is refused before any org policy lookup,
			// because the check short-circuits.
			if (!user.isOrgUser() || !Util.ORGAPI.getOrgPolicy(user.getZOID()).isTFAExoPref()) 
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
				.setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_MFA.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_MFA.getMessage()+" : "+AccountsConstants.MFAPreference.EXO_STAR.getDisplayName())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.ERROR.USER.CANNOT.ENABLE"));
			}
			if (!Util.isValid(code))
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.EXO.ERROR.INVALID.VERIFY.CODE"));
			}
			// validateEXO returns a status string, and only "success" leads to registration.
			String Exoresult = ExoStarUtil.validateEXO(user, code, type);
			if (!Exoresult.equals("success"))
			{
				// The status strings map as follows: "unknown_user" becomes user-not-exists,
				// "otp_fail_max_hit" becomes a try-later error with the max-attempt code, and
				// "otp_fail" becomes invalid verification code. Any other string becomes a general
				// error.
				if ("unknown_user".equals(Exoresult))
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.EXO.ERROR.UNKNOWN.USER"));
				}
				else if ("otp_fail_max_hit".equals(Exoresult))
				{
					throw new ICRESTException(ICRESTErrorCode.TRY_AFTER_SOMETIMES).setCustomErrorCode(IAMStatusCode.StatusCode.EXO_MAX_ATTEMPT_EXCEEDED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.EXO_MAX_ATTEMPT_EXCEEDED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.EXO.ERROR.MAX.ATTEMPT"));
				}
				else if ("otp_fail".equals(Exoresult))
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.EXO.ERROR.INVALID.VERIFY.CODE"));
				}
				else
				{
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
				}
			}
			else
			{
				// Registration state is stored as the string "true" in IAM_EXO_PROPERTY; deleteAll
				// writes "false" to the same property.
				Util.USERAPI.addUserProperty(IAMUtil.getLong(user.getZuid()), "IAM_EXO_PROPERTY", "true");
				HashMap<Integer, Integer> Configmodes = WebClientUtil.getUserConfiguredModesVsCount(user);
				// Example: a map of {EXO_STAR: 1} turns the preference on with EXO_STAR as the
				// mode. If another mode is also configured, the size is not 1 and the preference
				// is left as it was.
				if (Configmodes.size() == 1 && Configmodes.get(AccountsConstants.MFAPreference.EXO_STAR.dbValue()) == 1) 
				{
					WebClientUtil.changeMFAPreference(user, 1, AccountsConstants.MFAPreference.EXO_STAR.dbValue());
				}
				JSONObject EXO_details=null;
				// The property is read back from the accounts store. Details are built only when
				// it reads "true", ignoring case; otherwise the response wraps a null object.
				AccountsProto.Account.User.Properties p = Accounts.getPropertiesURI(user.getZaid(), user.getZuid(), "IAM_EXO_PROPERTY").GET();
				if(p != null && p.getPropValue().equalsIgnoreCase("true")) 
				{
					AccountsProto.Account.User.Properties prop = Accounts.getPropertiesURI(user.getZaid(), user.getZuid(), "IAM_EXO_CREATED_TIME").GET();
					EXO_details = new JSONObject();
					// created_time_elapsed holds a date string formatted from IAM_EXO_CREATED_TIME
					// in the user's date format, or -1 when that property is absent. The entry is
					// keyed by the exo auth mode's name.
					EXO_details.put(AccountsConstants.AuthModes.exo.toString(), new JSONObject().put("exo_star", true).put("created_time_elapsed", prop != null ? WebClientUtil.returnDateString(Util.getDateFormat(request, user), IAMUtil.getLong(prop.getPropValue()), IAMUtil.getCurrentRequest()) : -1));
				}
				restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.EXO_REGISTRATION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.EXO_REGISTRATION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.EXO.SUCCESS.REGISTRATION"));
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(EXO_details));
			}
		}
		catch (ICRESTException e)
		{
			// Rethrown as is so the validation errors above keep their specific codes.
			throw e;
		}
		catch (ResourceException e)
		{
			// Only ResourceException is mapped here; runtime exceptions from the calls above
			// propagate unchanged.
			LOGGER.log(Level.WARNING, "@@@EXO@@@Exception while verifying " + type + " secret key :: ", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(e.getErrorCodeObj().getErrorCode())
			.setCustomErrorMessage(e.getErrorCodeObj().getDescription())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));

		}
	}

	public boolean deleteAll(ICRESTUri uri) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try
		{
			User user=IAMUtil.getCurrentUser();
			Map<Integer, Integer> configuredModes = WebClientUtil.getUserConfiguredModesVsCount(user);
			int mfaMode = AccountsConstants.MFAPreference.EXO_STAR.dbValue();
			boolean isDeleted = false;
			// Returns false without error when there is no mode map or EXO_STAR is not configured,
			// so removing an absent mode is not treated as a failure.
			if (configuredModes == null || !configuredModes.containsKey(mfaMode)) {
				return isDeleted;
			}
			// The permission check weighs the whole mode map. On refusal, the localized text comes
			// from I18NUtil rather than the request-based lookup used elsewhere.
			boolean allowedToDelete = com.zoho.accounts.internal.util.Util.isUserAllowedToDeleteMFAMode(user, configuredModes, mfaMode);
			if (!allowedToDelete) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION)
				.setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getMessage())
				.addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.ERROR.USER.CANNOT.DISABLE"));
			}
			// This is computed before the property changes. It is true only when EXO_STAR is the
			// sole mode with a count of 1: {EXO_STAR: 1} gives true, while {EXO_STAR: 1, other: 2}
			// gives false.
			boolean disableMFA = configuredModes.get(mfaMode) == 1 && configuredModes.size() == 1;
			isDeleted = Util.USERAPI.addUserProperty(IAMUtil.getLong(user.getZuid()), "IAM_EXO_PROPERTY", "false");
			// If the property write reports failure, false is returned before any preference
			// change or cache clear.
			if (!isDeleted) {
				return isDeleted;
			}
			if (disableMFA) {
				WebClientUtil.changeMFAPreference(user, 0, -1);
			}
			// The cache is cleared only after a successful property write, and after any
			// preference reset.
			TicketManager.clearCurrentUserCache();
			return isDeleted;
		}
		catch (IAMException e)
		{
			LOGGER.log(Level.WARNING, "@@@EXO@@@Exception while deleting  :: ", e);
			// A ResourceException keeps its own error code and description; any other IAMException
			// gets the generic code.
			if(e instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).
				setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode()).
				setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription()).
				addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).
				setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).
				setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).
				addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
	}
}
