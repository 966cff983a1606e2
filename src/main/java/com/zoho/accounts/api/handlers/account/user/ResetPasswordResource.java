/*
 * Changes the signed-in user's password over REST and can also end their sessions. The old and new
 * passwords and two flags come from the request body. CSPersistenceAPIImpl.changePassword does the
 * change and is given the rWS flag for web sessions. When rAS is set, the user's ISC tickets
 * matching the criteria are deleted and all API sessions are removed. Errors are mapped to REST
 * errors: a wrong current password or a password-policy message becomes INVALID_FIELD_VALUE, and
 * other failures become a general error.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResetPasswordResource extends ICRESTResourceHandler {
	private static final Logger LOGGER = Logger.getLogger(ResetPasswordResource.class.getName());
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		String newP = (String) resourceObject.get("newP");
    	String oldP = (String) resourceObject.get("oldP");
		// Both flags are unboxed from Boolean, so rWS and rAS must be present in the body.
		boolean removeWebSessions = (Boolean) resourceObject.get("rWS");
    	boolean removeDeviceSesssions = (Boolean) resourceObject.get("rAS");
		IAMUtil.getCurrentRequest();
		try {
			User user = IAMUtil.getCurrentUser();
			// A false result, with no exception, is reported as a general error.
			if(!CSPersistenceAPIImpl.changePassword(user, oldP, newP, removeWebSessions)){
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
			}
			// Device sessions are removed only after the password change has returned true. A
			// failed change leaves them in place.
			if(removeDeviceSesssions){
				AgentResource.ISCTicketURI iscTicketURI = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", user.getZuid());
				// The criteria limits the delete to tickets whose INTERNAL column equals 0.
				iscTicketURI.getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, 0));
				RestProtoUtil.DELETE(iscTicketURI);
				// API sessions are then removed through OAuth2Util for the same current user.
				OAuth2Util.removeAllApiSessions(IAMUtil.getCurrentUser());
			}
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.PASSWORD_RESET_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.PASSWORD_RESET_SUCCESS.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.PASSWORD.RESET"));
			return new WriteResourceObject(uri);
		}
		catch (ICRESTException e) {
			// Rethrown unchanged so the error built above is not replaced by the generic mapping
			// below.
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error while updating the password ", e);
			if(e instanceof IAMException){
				IAMException ie = (IAMException) e;
				// Error code U110 is reported with the invalid current password message.
				if(ie.getErrorCodeObj() == IAMException.IAMErrorCode.U110){
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_PASSWORD.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_PASSWORD.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.CURRENTPASS"));
				}
				// Other IAM codes are looked up as password-policy errors. A non-null result is
				// sent as the localized message under INVALID_PASSWORD.
				String i18nMsg = Util.getPasswordPolicyErrorMessage(ie.getErrorCodeObj());
				if(i18nMsg != null){
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_PASSWORD.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_PASSWORD.getMessage()).addCustomData("localized_message",i18nMsg);
				}
				// Any remaining IAM error keeps its own code and description.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(ie.getErrorCodeObj().getErrorCode()).setCustomErrorMessage(ie.getErrorCodeObj().getDescription()).addCustomData("localized_message",I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
			}
			// Exceptions that are not IAMException become a general error.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
		}
	}
}
