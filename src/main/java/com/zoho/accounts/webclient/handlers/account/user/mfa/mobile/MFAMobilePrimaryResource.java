/*
 * Sets one of the current user's MFA mobile numbers as the primary one. The URI's parent
 * identifier holds the number in encrypted form; it is decrypted, looked up, and accepted only if
 * it is stored in MFA mode. A number that is not yet primary gets two writes: the primary flag is
 * cleared on every MFA-mode number, then set on this one, and the user cache is cleared. Success
 * is reported on the REST representation, and every failure leaves as an ICRESTException.
 */
package com.zoho.accounts.webclient.handlers.account.user.mfa.mobile;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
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

public class MFAMobilePrimaryResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(MFAMobilePrimaryResource.class.getName());
	/**
	 * A number that is already primary still returns success, so repeating the call is harmless.
	 * An invalid or non-MFA number gets INVALID_MOBILE, and any other failure becomes
	 * GENERAL_ERROR.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject)
			throws ICRESTException {
		String encryptedMobile = (String) uri.getParentIdentifier();
		User user=IAMUtil.getCurrentUser();
		try
		{
			String mobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobile, false);
			// If the decrypted value fails this check, control skips the lookup and reaches the
			// INVALID_MOBILE throw below.
			if(IAMUtil.isValid(mobile)){
				AccountsProto.Account.User.UserMobile um=Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobile).GET();
				// Only MFA-mode numbers can be made primary here; a number stored under any other
				// mode also falls through to INVALID_MOBILE.
				if(um.getMode()==AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()){
					if(!um.getIsPrimary()){
						// Clear the primary flag on all MFA numbers before marking this one primary
						Accounts.getUserMobileURI(user.getZaid(), user.getZuid()).getQueryString()
								.setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.MODE,
								Integer.valueOf(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()))).build()
								.PUT(AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(false).build());
						// This write must come after the bulk clear, because the bulk criteria
						// matches this number too. Reversing the two writes would wipe the flag
						// just set.
						Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobile).PUT(AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(true).build());
						// This runs only when the two writes were made; an already-primary number
						// leaves the cache untouched.
						TicketManager.clearCurrentUserCache();
					}	
					uri.getRESTRepresentation().addCustomProperty("code",
							IAMStatusCode.StatusCode.MOBILE_PRIMARY_CHANGE_SUCCESS.getCode())
							.setMessage(IAMStatusCode.StatusCode.MOBILE_PRIMARY_CHANGE_SUCCESS.getMessage())
							.addCustomProperty("localized_message",I18NUtil.getMessage("IAM.MFA.MOBILE.SUCCESS.MAKE.PRIMARY"));
					return new WriteResourceObject(uri);
				}
			}
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
					.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage())
				    .addCustomData("localized_message",I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.PRIMARY.FAILURE"));
		}
		catch(ICRESTException e){
			// Rethrown unchanged so the INVALID_MOBILE error above is not rewrapped as a general
			// error by the catch below.
			throw e;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error while changing primary mobile number", e);
			// A ResourceException passes its own error code and description through to the client.
			// Any other exception gets the generic code.
			if(e instanceof ResourceException){
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
						.setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
						.setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription())
						.addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
					.addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
	}

}
