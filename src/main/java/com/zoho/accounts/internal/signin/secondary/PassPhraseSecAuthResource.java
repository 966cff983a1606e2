/*
 * Checks a pass phrase as the second sign-in factor. create first applies the captcha check, then
 * loads the user's OneAuth preference and passes the stored phrase and the request body to
 * PassPhraseAuthFactor. SigninUtil.verifyAndHandleNewSession then verifies the factor and builds
 * the session response.
 */
package com.zoho.accounts.internal.signin.secondary;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.PassPhraseAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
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

public class PassPhraseSecAuthResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(PassPhraseSecAuthResource.class.getName());

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = (HttpServletRequest) IAMUtil.getCurrentRequest();
		try {
			User user = (User) ThreadLocalObjects.getThreadLocal("user");
			// A non-null status means the captcha check failed: HIP_REQUIRED selects the "captcha
			// required" message and any other code selects "captcha invalid", and both are
			// reported as INVALID_FIELD_VALUE with that status.
			IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request,user);
			if(code != null) {
				String i18nKey = code == IAMStatusCode.StatusCode.HIP_REQUIRED ? "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED" : "IAM.SIGNIN.ERROR.CAPTCHA.INVALID";
				SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_FIELD_VALUE, code, i18nKey);
				return null;
			}
			AccountsProto.Account.User.OneAuthPreference preference = (AccountsProto.Account.User.OneAuthPreference) RestProtoUtil.GET(Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid()));
			
			// Verification goes ahead only when a preference exists and its stored pass phrase
			// passes IAMUtil.isValid; otherwise control reaches the INVALID_INPUT report below.
			if(preference != null && IAMUtil.isValid(preference.getPassPhrase())) {
				PassPhraseAuthFactor authFactor = new PassPhraseAuthFactor(preference.getPassPhrase(),resourceObject,user,request);
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,AccountsInternalConst.AuthType.mfa, authFactor, (HttpServletRequest) IAMUtil.getCurrentRequest(), restURI)));
			} 
			// This report passes no i18n key; the return null at the end runs only if the helper
			// returns without throwing.
			SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,null);
		}
		catch(ICRESTException e) {
			// ICRESTException, including those from the captcha and INVALID_INPUT reports, passes
			// through unchanged; any other exception becomes ERROR_IN_PROCESS with a localized
			// general message.
			throw e;
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception while validating PassPhrase",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
		return null;
	}

	
}
