/*
 * Changes the current user's password from a current and a new value in the request body. After
 * the change it returns when the password was last changed, and for org users with an expiring
 * policy, the org name and the days left. After a successful change, the user cache is cleared and
 * the stored password record is read back for its modified time. IAM errors from the change are
 * mapped in the catch: a wrong old password, a policy violation with a known message, or the
 * exception's own code. Other exceptions become a general error.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.text.DateFormat;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PasswordResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(PasswordResource.class.getName());
	@Override  
	public WriteResourceObject update(ICRESTUri uri,String zuid,ResourceObject resourceObject) throws ICRESTException
	{
		// The current password may be missing; it is trimmed when present and passed on as null
		// otherwise.
		String currentPassword = (String)resourceObject.get("currentPass");
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String newp = (String)resourceObject.get("newPassword");
		
		if(currentPassword!=null) {
			currentPassword = currentPassword.trim();
		}
		if(newp!=null) {
			newp = newp.trim();
		}
		try {
			// Only the new password is checked here, and the check runs on the trimmed value.
			if(!Util.isValid(newp)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_PASSWORD)
				.setCustomErrorCode(StatusCode.INVALID_PASSWORD.getCode())
				.setCustomErrorMessage(StatusCode.INVALID_PASSWORD.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.PASSWORD.ERROR.PASS_NOT_EMPTY"));
			}
			User user = IAMUtil.getCurrentUser();

			// A false return means the update failed. Rejections such as a wrong old password or a
			// policy violation arrive as IAMException and are mapped in the catch.
			if(!CSPersistenceAPIImpl.changePassword(user, currentPassword, newp, false)) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.PASSWORD_UPDATION_FAILED.getCode()).setCustomErrorMessage(StatusCode.PASSWORD_UPDATION_FAILED.getMessage()).addCustomData("localized_message",  Util.getI18NMsg(request, "IAM.PASSWORD.ERROR.UPDATE.FAILED"));
			}

			// The cache is cleared after the change and before the password record is read back
			// below.
			TicketManager.clearCurrentUserCache();
			JSONObject updatePassword = new JSONObject();
			AccountsProto.Account.User.Password passwordUri = Accounts.getPasswordURI(user.getZaid(), user.getZuid()).GET();
			if(user.isOrgUser()) {
				PasswordPolicy pp = Util.USERAPI.getPasswordPolicy(user.getZuid());
				// Policies with no expiry value or with -1 add no expiry fields to the response.
				if(pp!=null && Util.isValid(pp.getPasswordExpiryDays()) && pp.getPasswordExpiryDays()!=-1) {
					// The day count from toDays is truncated. With 90 expiry days and a change 10
					// days and 5 hours ago, days_remaining is 90 - 10 = 80, and it goes negative
					// once more than 90 whole days have passed.
					Org org = IAMUtil.getCurrentUserOrg();
					// Days left before expiry, counted from the last password change
					long remaining_days = pp.getPasswordExpiryDays() - TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - passwordUri.getModifiedTime());
					updatePassword.put("org_name", org.getDisplayName());
					updatePassword.put("days_remaining", remaining_days);
				}
			}
			DateFormat dateFormat = Util.getDateFormat(request, user);
			// The password record's modified time is formatted with the date format for this
			// request and user.
			String lastChanged = WebClientUtil.returnDateString(dateFormat, passwordUri.getModifiedTime(), IAMUtil.getCurrentRequest());

			updatePassword.put("last_changed_time", lastChanged);

			uri.getRESTRepresentation()
			.addCustomProperty("code", StatusCode.PASSWORD_RESET_SUCCESS.getCode())
			.setMessage(StatusCode.PASSWORD_RESET_SUCCESS.getMessage())
			.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.PASSWORD.SUCCESS.RESET"));

			// last_changed_time is always in the body. org_name and days_remaining appear only
			// when the expiry branch above ran.
			return new WriteResourceObject(uri).setResourceObject(new DefaultResourceObject(updatePassword));
		}
		catch (com.zoho.iam.rest.exception.ICRESTException e1){

			// Rethrown as is, so the validation and update-failed errors above keep their own
			// codes.
			throw e1;
		}
		catch (Exception sqe) {
			// Every non-REST exception is logged, including a wrong old password, before it is
			// mapped below.
			LOGGER.log(Level.WARNING,"Error while updating the password ", sqe);
			if(sqe instanceof IAMException) {
				IAMException ie = (IAMException)sqe;
				// U110 is checked before the policy lookup, so it is always reported as an
				// incorrect old password.
				if(ie.getErrorCodeObj() == IAMException.IAMErrorCode.U110) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.OLD_PASSWORD_INCORRECT.getCode()).setCustomErrorMessage(StatusCode.OLD_PASSWORD_INCORRECT.getMessage()).addCustomData("localized_message",  Util.getI18NMsg(request, "IAM.PASSWORD.ERROR.INCORRECT"));
				}
				// A null message means the code is not a known password-policy error, so the
				// exception's own code and description are sent with the general localized text.
				String i18nMsg = Util.getPasswordPolicyErrorMessage(ie.getErrorCodeObj());
				if(i18nMsg!=null) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_PASSWORD.getCode()).setCustomErrorMessage(StatusCode.INVALID_PASSWORD.getMessage()).addCustomData("localized_message",  i18nMsg);
				}
				else {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(ie.getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((IAMException) sqe).getErrorCodeObj().getDescription()).addCustomData("localized_message",  Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
				}
			}
			else {
				// Any other exception, for example one from reading the password record or the
				// policy, gives the general error.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",  Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
	}
}
