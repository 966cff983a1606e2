/*
 * Closes the signed-in user's account on an update request, passing along the reason and comments
 * from the request body. A user who belongs to an org that has an org contact is refused.
 * Otherwise closeUserAccount is called, and on success a notification is mailed to the contact
 * email if that email is valid. A failure to send the mail is only logged, so a closed account
 * still reports success. REST exceptions pass through, resource exceptions keep their own code,
 * and anything else becomes a general error.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.Confirmation;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CloseAccountsResource extends ICRESTResourceHandler {
	private static final Logger LOGGER = Logger.getLogger(CloseAccountsResource.class.getName());
	
	@Override
	public WriteResourceObject update(ICRESTUri uri,String resourceId, ResourceObject obj)throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		// reason and comments are passed to closeUserAccount as they are and may be null if the
		// body lacks them.
		String reason = (String)obj.get("reason");
		String comments = (String)obj.get("comments");
		try {
			// The returned object carries no resource body. The outcome reaches the client through
			// the custom properties set on the URI's representation.
			WriteResourceObject wro = new WriteResourceObject(uri);
			User user = IAMUtil.getCurrentUser();
			Org org = IAMUtil.getCurrentUserOrg();
			// An org contact of -1 counts as none, so only org users whose org has a contact are
			// blocked. A user who is not an org user always reaches the close call, because the
			// org check is short-circuited.
			if (user.isOrgUser() && org.getOrgContact() != -1) {
	    		throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION).setCustomErrorCode(StatusCode.CLOSE_ACCOUNT_UNSUPPORTED_OPERATION.getCode()).setCustomErrorMessage(StatusCode.CLOSE_ACCOUNT_UNSUPPORTED_OPERATION.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.CLOSE.ACCOUNT.ERROR.NOT.SUPPORTED"));
			}else {
				if(!Util.USERAPI.closeUserAccount(user.getZUID(), reason, comments)) {
					throw new ICRESTException(ICRESTErrorCode.CLOSE_ACCOUNT_FAILED).setCustomErrorCode(StatusCode.CLOSE_ACCOUNT_FAILED.getCode()).setCustomErrorMessage(StatusCode.CLOSE_ACCOUNT_FAILED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.CLOSE.ACCOUNT.ERROR.DELETE.FAILED"));
				}else {
					// The notification is wrapped in its own try because the account is already
					// closed at this point. A mail error must not turn the response into a
					// failure.
					try {
						if (Util.isValid(user.getContactEmail())) {
							Confirmation.sendCloseAccountNotification(user.getDisplayName(), user.getContactEmail(),user.getLanguage(),Util.getSignUpURL(request));
						}
					}catch (Exception ex) {
						LOGGER.log(Level.WARNING,"Error while sending close account notifycation to {0}",user.getContactEmail());
						LOGGER.log(Level.WARNING,"Error while sending close account",ex);
					}
					uri.getRESTRepresentation().addCustomProperty("code", StatusCode.CLOSE_ACCOUNT_SUCCESS.getCode()).setMessage(StatusCode.CLOSE_ACCOUNT_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.CLOSE.ACCOUNT.SUCCESS.UPDATE"));
				}
			}
			return wro;
		} catch(ICRESTException e1) {
			throw e1;
		} catch (Exception sqe) {
			// The exception is logged before it is mapped, so the cause is recorded even though
			// the client only sees an error code.
			LOGGER.log(Level.WARNING,"Error while close user account",sqe);
			if(sqe instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)sqe).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)sqe).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
