/*
 * Makes a verified mobile number of the current user that user's mobile screen name. The number is
 * taken unchanged from the URI's parent identifier and looked up among the user's mobiles; a
 * missing or unverified number is reported as USER_NOT_EXISTS. If the current screen name already
 * equals the number, success is returned without writing. Otherwise the number must not resolve to
 * any user, and then the screen-name record is written. IAMException codes from the calls are
 * mapped to client errors, and the finally block clears the user cache on every exit, success or
 * failure.
 */
package com.zoho.accounts.webclient.handlers.account.user.phone;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.ProtoToZliteUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PhoneMakeLoginNumberResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(PhoneMakeLoginNumberResource.class.getName());

	/**
	 * Error mapping: U118, Z102 and Z112 become MOBILE_NUMBER_ALREADY_EXISTS. U129 becomes a
	 * general error whose message carries the configured link limit. Any other failure becomes
	 * GENERAL_ERROR.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject)
			throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String phonenumber = (String) uri.getParentIdentifier();
		User user = IAMUtil.getCurrentUser();
		try {
			
			Accounts.UserMobileURI umURI = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(),phonenumber);
			UserPhone up= ProtoToZliteUtil.toUserPhoneNumber(umURI.GET());
			// The null check covers the converter returning no phone object, as well as a number
			// that exists but is unverified.
			if (up == null || !up.isVerified()) {
					
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
						.setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getCode())
						.setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getMessage())
						.addCustomData("localized_message",
								Util.getI18NMsg(request, "IAM.USER.ERROR.NOT.EXISTS"));
			}
			
			// This may be null when the user has no mobile screen name yet. The null case skips
			// the equality test and goes to the availability check.
			UserEmail msn = user.getMobileScreenName();
			// The comparison ignores case and uses the IAM-formatted form of the number, the same
			// form written below.
			if (msn != null  && msn.getEmailId().equalsIgnoreCase(up.getIAMFormatMobile())) {				
						uri.getRESTRepresentation().addCustomProperty("code",
						IAMStatusCode.StatusCode.MOBILE_AS_SCREEN_NAME_UPDATED_SUCCESS.getCode())
				.setMessage(IAMStatusCode.StatusCode.MOBILE_AS_SCREEN_NAME_UPDATED_SUCCESS.getMessage())
					.addCustomProperty("localized_message",
							Util.getI18NMsg(request, "IAM.ERROR.UPDATE.SUCCESS.MESSAGE"));
				return new WriteResourceObject(uri);
			}
			else {
				// Any user found under this number stops the request with a conflict before
				// anything is written.
				User mobileScreenNameCheck = Util.USERAPI.getUser(up.getIAMFormatMobile());
				if (mobileScreenNameCheck != null) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
							.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode())
							.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage())
						.addCustomData("localized_message",
							Util.getI18NMsg(request, "IAM.MOBILE.ERROR.NUMBER.ALREADY.EXIST"));
				}
			}
			
			// With an existing screen name, the write targets that record by its current value.
			// With none, the new number itself is the key.
			Accounts.MobileScreenNameURI msnURI = msn!=null ? Accounts.getMobileScreenNameURI(user.getZaid(), user.getZuid(), msn.getEmailId()) : Accounts.getMobileScreenNameURI(user.getZaid(), user.getZuid(), up.getIAMFormatMobile());			
			msnURI.POSTONPUT(AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(up.getIAMFormatMobile())
					.setUserMobileStatus(1).build());
			uri.getRESTRepresentation().addCustomProperty("code",
					IAMStatusCode.StatusCode.MOBILE_AS_SCREEN_NAME_UPDATED_SUCCESS.getCode())
					.setMessage(IAMStatusCode.StatusCode.MOBILE_AS_SCREEN_NAME_UPDATED_SUCCESS.getMessage())
					.addCustomProperty("localized_message",
							Util.getI18NMsg(request, "IAM.ERROR.UPDATE.SUCCESS.MESSAGE"));
			return new WriteResourceObject(uri);

		} catch (ICRESTException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Exception while updating mobile for the user. MobileNo:" + phonenumber, e);
			if (e instanceof IAMException) {
				String errCode = ((IAMException) e).getErrorCode();
				// Only IAMException codes are inspected here; every other exception, and any
				// unmatched code, falls through to the general error below.
				if (errCode.equals(IAMException.IAMErrorCode.U118.name())) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
							.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode())
							.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage())
							.addCustomData("localized_message",
									Util.getI18NMsg(request, "IAM.MOBILE.ERROR.NUMBER.ALREADY.EXIST"));
				}

				else if (errCode.equals(IAMException.IAMErrorCode.U129.name())) {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
							.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
							.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
							.addCustomData("localized_message",
									Util.getI18NMsg(request, "IAM.MOBILE.MAX.LINK.EXCEEDED",
											(String) AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue()));
				}
				else if(errCode.equals(IAMException.IAMErrorCode.Z102.name()) || errCode.equals(IAMException.IAMErrorCode.Z112.name())) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
					.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(request,"IAM.MOBILE.ERROR.NUMBER.ALREADY.EXIST"));
				}
			}
			// Reached for any non-IAMException and for IAMException codes other than the four
			// handled above.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
					.addCustomData("localized_message",
							Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
		finally {
			// Runs after the success returns as well as after every throw, so the cache is cleared
			// even when nothing was written.
			Util.clearCurrentUserCache(user);
		}

	}
}
