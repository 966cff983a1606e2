/*
 * Checks a TOTP code as the second sign-in factor. After the captcha check, create loads the
 * user's secret key and builds a TOTPAuthFactor from it and the request body.
 * SigninUtil.verifyAndHandleNewSession then returns the session result. A missing key leads to an
 * INVALID_INPUT error.
 */
package com.zoho.accounts.internal.signin.secondary;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.TOTPAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TOTPSecAuthResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(TOTPSecAuthResource.class.getName());

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = (HttpServletRequest) IAMUtil.getCurrentRequest();
		// user is declared outside the try so the fallback after it can read it; every catch
		// throws, so the fallback runs only after the try has assigned it.
		User user;
		try {
			user = (User) ThreadLocalObjects.getThreadLocal("user");
			// A non-null status means the captcha failed: HIP_REQUIRED picks the "captcha
			// required" message, any other the "captcha invalid" one.
			IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request,user);
			if(code != null) {
				String i18nKey = code == IAMStatusCode.StatusCode.HIP_REQUIRED ? "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED" : "IAM.SIGNIN.ERROR.CAPTCHA.INVALID";
				SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_FIELD_VALUE, code, i18nKey);
				return null;
			}
			// The secret key is fetched by the user's zaid and zuid; when it is null, control
			// leaves the try and reaches the INVALID_INPUT report.
			AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()));
			if(usk != null) {
				TOTPAuthFactor factor = new TOTPAuthFactor(resourceObject,user,usk,request);
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,AccountsInternalConst.AuthType.mfa, factor, (HttpServletRequest) IAMUtil.getCurrentRequest(), restURI)));
			}
		}
		catch(ICRESTException e) {
			// ICRESTException passes through untouched; other exceptions are logged and sent as
			// ERROR_IN_PROCESS.
			throw e;
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception while validating totp",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
		}
		// Reached only when no secret key was found; no i18n key is passed.
		SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, null);
		return null;
	}

}
