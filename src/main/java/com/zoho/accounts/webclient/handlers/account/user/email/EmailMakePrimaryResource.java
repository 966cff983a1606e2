/*
 * Marks one of the current user's email addresses, taken from the parent identifier of the request
 * URI, as the primary address. It checks, in order, that the account is confirmed, that the
 * address belongs to the user and that the address is confirmed. Only when the address is not
 * already primary does it check the organization policy and write isPrimary=true. An
 * ICRESTException passes through unchanged, and any other exception is logged and reported as a
 * general error. The cached user is cleared in every case once the try block is entered.
 */
package com.zoho.accounts.webclient.handlers.account.user.email;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * To update email as primary email address
 */
public class EmailMakePrimaryResource extends ICRESTResourceHandler{

	private static final Logger LOGGER = Logger.getLogger(EmailMakePrimaryResource.class.getName());
	
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request=IAMUtil.getCurrentRequest();
		// The address comes from the parent URI segment; the identifier argument is not read.
		String emailid = (String) uri.getParentIdentifier();
		User user = IAMUtil.getCurrentUser(); 
		// ue is null when the address is not one of this user's, which the second check below
		// rejects.
		UserEmail ue = user.getEmail(emailid);
		try
		{
			 // The account check comes first, so an unconfirmed user gets USER_NOT_CONFIRMED even
			 // for an unknown address.
			 if (user.isConfirmed()==false) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
					.setCustomErrorCode(StatusCode.USER_NOT_CONFIRMED.getCode())
					.setCustomErrorMessage(StatusCode.USER_NOT_CONFIRMED.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.ERROR.MYEMAIL.CONFIRM.PRIMARY"));
				}
			 if (ue == null) 
			 {
				 throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
					.setCustomErrorCode(StatusCode.EMAIL_ADDRESS_NOT_EXISTS.getCode())
					.setCustomErrorMessage(StatusCode.EMAIL_ADDRESS_NOT_EXISTS.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.ERROR.NO.EMAIL"));
			 }
				if (ue.isConfirmed()==false) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
					.setCustomErrorCode(StatusCode.RECOVERY_EMAIL_NOT_CONFIRMED.getCode())
					.setCustomErrorMessage(StatusCode.RECOVERY_EMAIL_NOT_CONFIRMED.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.ERROR.MYEMAIL.CONFIRM.RECOVERY"));
				}
				boolean isprimary = ue.isPrimary();
				// An address that is already primary skips the policy check and the write but
				// still gets the success response, so repeating the call is harmless.
				if (isprimary == false) {
					if(IAMUtil.isCurrentUserAllowed(OrgPolicy.Policy.CHANGE_PRIMARY_EMAIL.getName())==false)
					{
						throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION)
						.setCustomErrorCode(StatusCode.ACCESS_DENIED.getCode())
						.setCustomErrorMessage(StatusCode.ACCESS_DENIED.getMessage())
						.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.ERROR.ORGUSER.NOTEDIT.PRIMARYEMAIL"));
						
					}
					// The PUT body carries only the isPrimary flag; notification below runs only
					// if this write returns normally.
					Accounts.getUserEmailURI(user.getZaid(), user.getZuid(), emailid)
					.PUT(AccountsProto.Account.User.UserEmail.newBuilder()
	        		.setIsPrimary(true)
	        		.build());
					CSPersistenceAPIImpl.notifyEmailChange(emailid);
				}
				(uri.getRESTRepresentation())
				.addCustomProperty("code", StatusCode.EMAIL_PRIMARY_CHANGE_SUCCESS.getCode())
				.setMessage(StatusCode.EMAIL_PRIMARY_CHANGE_SUCCESS.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.SUCCESS.PRIMARY.CHANGED"));
			return new WriteResourceObject(uri); 
		}
		 catch(ICRESTException e1)
			{
					// Rethrown as is so the specific error codes above are not replaced by the
					// general error below.
					throw e1;
			}
			 catch(Exception e)
			 {
				 LOGGER.log(Level.WARNING, "@@@@Error while making email as primary",e);
				 throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
					.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
					.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			 }finally
			 {
				// Runs on success and on every failure inside the try, so the next read of this
				// user is not served from a stale cache.
				Util.clearCurrentUserCache(user);
			 }
	}
		
}
