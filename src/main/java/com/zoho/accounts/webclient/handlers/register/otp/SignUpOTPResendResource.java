/*
 * Resends the sign-up OTP for the current servlet request. SignupUtil.sendSignupOtp does the
 * sending. On success the handler puts the SIGNUP_OTP_SENT_SUCCESS code and message on the REST
 * representation and returns an empty resource object. On any failure it logs the cause and
 * answers with a general error.
 */
package com.zoho.accounts.webclient.handlers.register.otp;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.SignupUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SignUpOTPResendResource extends ICRESTResourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(SignUpOTPResendResource.class.getName());
	
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			SignupUtil.sendSignupOtp(request, null, null, null);
			// The code goes in as a custom property and the message on the representation itself,
			// so clients read both from the response rather than from the empty resource object.
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SIGNUP_OTP_SENT_SUCCESS.getCode())
			.setMessage(IAMStatusCode.StatusCode.SIGNUP_OTP_SENT_SUCCESS.getMessage());// No I18N
			return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while sending otp ",e);// No I18N
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
	}
}
