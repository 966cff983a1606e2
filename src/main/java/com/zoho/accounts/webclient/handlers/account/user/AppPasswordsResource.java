/*
 * Creates and revokes app-specific passwords for the current user. Create checks the label and
 * asks CSPersistenceAPIImpl to generate a password, passing the client address. It then returns
 * the password together with app details looked up by the same label. Delete revokes a password by
 * the identifier in the URI. Store error codes for duplicates and the limit are turned into
 * specific REST errors, and other failures become general errors.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.ErrorCode;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AppPasswordsResource extends ICRESTResourceHandler{

	private static final Logger LOGGER = Logger.getLogger(AppPasswordsResource.class.getName());
	
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			User user = IAMUtil.getCurrentUser();
			String keyLabel = (String) resourceObject.get("keylabel");
			if(!Util.isValid(keyLabel)) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_APP_NAME.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_APP_NAME.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.APP.PASSWORD.ERROR.INVALID.APP.NAME"));
			}
			// The request's remote address is recorded with the generated password through the
			// generator call.
			String ipaddress = request.getRemoteAddr();
			String appPwd = CSPersistenceAPIImpl.generateAppPassword(user, keyLabel,ipaddress);
			// An invalid result, such as an empty one, is treated as a failed creation.
			if(!Util.isValid(appPwd)) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.APP_PASSWORD_CREATION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.APP_PASSWORD_CREATION_FAILED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.APP.PASSWORD.ERROR.CREATE.FAILED"));
			}
			JSONObject apppasswords = new JSONObject();
			apppasswords.put("password", appPwd);
			// App details are looked up by label only after generation succeeds, so the response
			// pairs the new plain password with the stored entry for that label.
			JSONObject appInfo = WebClientUtil.getAppPassFromLabel(keyLabel, user, request);
			apppasswords.put("app_info", appInfo);
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.APP_PASSWORD_CREATE_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.APP_PASSWORD_CREATE_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.APP.PASSWORD.SUCCESS.UPDATE"));

			return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(apppasswords));
		}
		catch(ICRESTException e1) {
			 throw e1;
		}
		catch(Exception e) {
			// Every other exception is logged with its stack trace before it is mapped.
			LOGGER.log(Level.WARNING,"Exception while generating app password :: " , e);
			if(e instanceof ResourceException) {
				ErrorCode ex = ((ResourceException) e).getErrorCodeObj();
				// Error codes are compared by identity. TFA101 becomes RESOURCE_ALREADY_EXISTS
				// with APP_PASSWORD_DUPLICATE_CREATION, and TFA103 becomes MORE_THAN_ALLOWED_LIMIT
				// with APP_PASSWORD_LIMIT_EXCEEDED.
				if(ex == com.adventnet.iam.IAMException.IAMErrorCode.TFA101) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.APP_PASSWORD_DUPLICATE_CREATION.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.APP_PASSWORD_DUPLICATE_CREATION.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.APP.PASSWORD.ERROR.DUPLICATE.CREATION"));

				}
				else if(ex == com.adventnet.iam.IAMException.IAMErrorCode.TFA103) {
					throw new ICRESTException(ICRESTErrorCode.MORE_THAN_ALLOWED_LIMIT).setCustomErrorCode(IAMStatusCode.StatusCode.APP_PASSWORD_LIMIT_EXCEEDED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.APP_PASSWORD_LIMIT_EXCEEDED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.APP.PASSWORD.ERROR.LIMIT.EXCEEDED"));
				}
				// Any other ResourceException passes its own error code and description through as
				// the custom code and message, with the general localized text.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR ).setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
			}
			// Exceptions that are not ResourceException become GENERAL_ERROR.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	}
	
	
	@Override
	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String pwdId = identifier;
		try {
			User user = IAMUtil.getCurrentUser();
			if (!CSPersistenceAPIImpl.deleteAppPassword(user, pwdId)) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR ).setCustomErrorCode(IAMStatusCode.StatusCode.APP_PASSWORD_DELETION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.APP_PASSWORD_DELETION_FAILED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.APP.PASSWORD.ERROR.DELETE.FAILED"));
			}
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.APP_PASSWORD_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.APP_PASSWORD_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.APP.PASSWORD.SUCCESS.REMOVE"));
			return true;
		}
		catch(ICRESTException e1) {
			 throw e1;
		}
		catch(Exception e) {
			// Any other exception is logged with its stack trace and reported as GENERAL_ERROR,
			// while the deletion-failure error above is rethrown unchanged.
			LOGGER.log(Level.WARNING,"Exception while revoking app password :: " , e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	}
	
}
