/*
 * Checks a recovery code as the second sign-in factor. After the captcha check, the request body
 * goes straight to RecoveryCodeAuthFactor, with no stored record loaded here first, and
 * SigninUtil.verifyAndHandleNewSession verifies it as an MFA step and returns the session result.
 */
package com.zoho.accounts.internal.signin.secondary;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.RecoveryCodeAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RecoveryCodeSecAuthResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(RecoveryCodeSecAuthResource.class.getName());

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = (HttpServletRequest) IAMUtil.getCurrentRequest();
		try {
			User user = (User) ThreadLocalObjects.getThreadLocal("user");
			// On a failed captcha check, HIP_REQUIRED maps to the "captcha required" message and
			// any other status to "captcha invalid", both sent as INVALID_FIELD_VALUE.
			IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request,user);
			if(code != null) {
				String i18nKey = code == IAMStatusCode.StatusCode.HIP_REQUIRED ? "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED" : "IAM.SIGNIN.ERROR.CAPTCHA.INVALID";
				SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_FIELD_VALUE, code, i18nKey);
				return null;
			}
			RecoveryCodeAuthFactor factor = new RecoveryCodeAuthFactor(resourceObject,user,request);
			// Every outcome of the verification leaves through this return or an exception, so the
			// method has no fallback after the try.
			return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,AccountsInternalConst.AuthType.mfa, factor, (HttpServletRequest) IAMUtil.getCurrentRequest(), restURI)));
		}
		catch(ICRESTException e) {
			// ICRESTException keeps its own code; anything else is logged and sent as
			// ERROR_IN_PROCESS with the general localized message.
			throw e;
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception while validating totp",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
		}
	}

}
