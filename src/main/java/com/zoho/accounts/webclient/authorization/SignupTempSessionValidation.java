/*
 * Authorizes signup OTP resend and verify calls by validating a temporary signup token from the
 * Z-Authorization header. A valid token is stored in thread-local storage under temp_authtoken. An
 * absent header, a decrypt or validation failure, and a rejected token all end in the same
 * INVALID_AUTHTOKEN error.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SignupTempSessionValidation extends IAMResourceAuthorization {
private static final Logger LOGGER = Logger.getLogger(SignupTempSessionValidation.class.getName());
	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String headerVal = null;
		AuthHeader authHeader = null;
		// Header parsing runs outside the try, so an exception from AuthHeaderManager propagates
		// unchanged instead of becoming INVALID_AUTHTOKEN.
		if(IAMUtil.isValid(request.getHeader("Z-Authorization")) && (authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request)) != null){
			headerVal = authHeader.getAuthtoken();
		}
		if(headerVal != null){
			try {
				String tempTokenStr = CryptoUtil.EARDecrypt("accounts.ear.secret.label", headerVal, true);
				// Unlike the factor checks, this token is checked only for the signup type and is
				// not tied to any user.
				AccountsProto.Account.User.AuthToken tempToken = CSPersistenceAPIImpl.validateTempToken(tempTokenStr , AccountsConstants.TokenType.signup.name());
				if(tempToken != null){
					ThreadLocalObjects.addToThreadLocal("temp_authtoken", tempToken);
					return;
				}
			} catch (Exception e) {
				// The exception is logged and swallowed, so the failure falls through to the
				// common INVALID_AUTHTOKEN throw below.
				LOGGER.log(Level.WARNING,"Exception while validating temp header",e);
			}
		}else{
			LOGGER.log(Level.WARNING,"Exception temp header is not present in the request");
		}
		throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN)
					.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_TOKEN.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_TOKEN.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.ERROR.INVALID.TEMP.TOKEN"));
	}
}
