/*
 * Turns a verified mobile number of the current user into a recovery number and returns its
 * updated details. The number from the URI's parent identifier is looked up; a missing or
 * unverified one is rejected as USER_NOT_EXISTS. The primary MFA number is refused while the user
 * has MFA active with SMS as the preferred option. Otherwise the mode is switched to recovery if
 * needed, and the number is re-read. The response carries a success code and a JSON view of the
 * number with its created time formatted for the user.
 */
package com.zoho.accounts.webclient.handlers.account.user.phone;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PhoneMakeRecoveryResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(PhoneMakeRecoveryResource.class.getName());

	/**
	 * Calling this on a number already in recovery mode writes nothing and still returns success
	 * with the number's JSON.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject)
			throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String phonenumber = (String) uri.getParentIdentifier();
		User user = IAMUtil.getCurrentUser();
		try {
			Accounts.UserMobileURI umURI = Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), Long.valueOf(user.getZUID()), phonenumber);
			AccountsProto.Account.User.UserMobile um = umURI.GET();
			if (um == null || !um.getIsVerified()) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
						.setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getCode())
						.setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getMessage())
						.addCustomData("localized_message",
								Util.getI18NMsg(request, "IAM.USER.ERROR.NOT.EXISTS"));
			}
			
			// The primary MFA number can't become a recovery number while SMS is the preferred MFA mode
		    if(um.getIsPrimary() && um.getMode()==AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()){
				// A null preference skips the block entirely, so the change is allowed.
				UserPreference up = user.getUserPreference();
				// All three conditions must hold to refuse. For example, a nonzero MFA status with
				// the SMS preference blocks the change, while a status of 0 lets it through
				// whatever the preference.
				if (up != null && up.getUserTFAStatus() != 0 && up.getTFAPrefOption() == AccountsConstants.MFAPreference.SMS.dbValue()) {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
							.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
							.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
							.addCustomData("localized_message", Util.getI18NMsg(request,
									"IAM.PHONEMAKERECOVERY.MFA.BACKUP.CANT.CHANGE.RECOVERY"));
				}
		    }
			// The PUT is skipped when the mode is already recovery, so no write happens in that
			// case.
			if (um.getMode() != AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()) {
				Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), phonenumber).PUT(AccountsProto.Account.User.UserMobile.newBuilder()
						.setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()).build());
				// Re-read so the JSON below reflects the stored mode rather than the stale copy
				// fetched before the write.
				um = umURI.GET();
			}
			uri.getRESTRepresentation().addCustomProperty("code",
					IAMStatusCode.StatusCode.MOBILE_RECOVERY_CHANGE_SUCCESS.getCode())
					.setMessage(IAMStatusCode.StatusCode.MOBILE_RECOVERY_CHANGE_SUCCESS.getMessage())
					.addCustomProperty("localized_message", Util.getI18NMsg(request,
							"IAM.PHONEMAKERECOVERY.BACKUP.TO.RECOVERY.SUCCESS"));

			// Built from um, which is either the first fetch or the re-read after the mode change.
			JSONObject updatephone = WebClientUtil.toUiUserMobileJson(ProtoToZliteUtil.toUserPhoneNumber(um));

			// Adds the created_time field to the JSON, formatted with the date format derived from
			// this request and user.
			WebClientUtil.includeFormatedTimeInJson(WebClientUtil.getUserDateFormat(request, user), updatephone,
					"created_time");
			return new WriteResourceObject(uri).setResourceObject(new DefaultResourceObject(updatephone));
		} catch (ICRESTException e1) {
			// Passed through so the specific errors above keep their codes. Only other exceptions
			// become GENERAL_ERROR.
			throw e1;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"ERROR WHILE setting mobile number ::: " + phonenumber + " as login name::::" + e, e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
					.addCustomData("localized_message",
							Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
