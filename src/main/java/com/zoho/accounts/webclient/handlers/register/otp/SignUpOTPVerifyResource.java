/*
 * Completes a sign-up once the user enters the OTP. The expected code, the sign-up id, the captcha
 * flag and the anti-spam response are read from temporary auth token data held in a thread local,
 * not from the request body. A matching code marks the id as verified on the register URI and
 * enforces a captcha when a captcha digest is sent. It then attaches the spam status and hands off
 * to SignupUtil.addUser, whose JSON result becomes the response resource. A mismatch fails with
 * INVALID_SIGNUP_OTP on the otp column.
 */
package com.zoho.accounts.webclient.handlers.register.otp;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.IAMSpamStatus;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.SignupParams;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.SignupUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.AuthHeader;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SignUpOTPVerifyResource extends ICRESTResourceHandler{
	
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		Accounts.RegisterURI registerURI = Accounts.getRegisterURI();
		JSONObject jobj = Util.getTempAuthTokenDataFromThreadLocal();
		SignupParams sp = new SignupParams(resourceObject);
		
		if(jobj.optString("verification_code").equals(resourceObject.get("otp"))){ // verify the otp codes..... // No I18N
			// The attribute key is the stored id followed by "_verified", so id 42 gives
			// "42_verified".
			registerURI.addAttribute(jobj.optString("id")+"_verified", "true"); // No I18N
			String cDigest = (String)resourceObject.get("cdigest");
			// The captcha applies only when a captcha digest is supplied; without one, no captcha
			// check is made and no auth header is set.
			if(Util.isValid(cDigest)){
				// A captcha already solved earlier, recorded as iscaptchaverified in the token
				// data, is accepted without checking an answer again; otherwise the submitted
				// answer is checked against the digest with JCaptcha.
				boolean isValidCaptcha = jobj.optBoolean("iscaptchaverified",false); // No I18N
				if(!isValidCaptcha){
					String captcha = (String)resourceObject.get("captcha"); // No I18N
					isValidCaptcha = JCaptcha.verifyCaptcha(cDigest, captcha);
					
					if(!isValidCaptcha){
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_HIP.getCode())
						.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_HIP.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.SIGNIN.ERROR.CAPTCHA.INVALID")).setErrorColumn("captcha");
					}
				}
				// Reached only after the captcha passed, so the register call is tagged with the
				// captcha scheme.
				AuthHeader authHeader = new AuthHeader().setScheme(AuthHeader.Scheme.captcha);
				registerURI.setAuthHeader(authHeader);
			}
			// The stored anti-spam result is wrapped as IAMSpamStatus and set as a register
			// attribute; a missing entry gives an empty string through optString.
			String asresponse = jobj.optString("asresponse");
			IAMSpamStatus asResponse= new IAMSpamStatus(asresponse,false);
			registerURI.addAttribute("asresponse", asResponse);
			
			// The JSON returned by addUser is sent back as the resource, with SIGNUP_SUCCESS as
			// the code and message.
			JSONObject rep = SignupUtil.addUser(request, new IAMResponse(restURI),registerURI,sp);
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SIGNUP_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.SIGNUP_SUCCESS.getMessage());
			return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(rep));
		}
		else{
			throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_SIGNUP_OTP.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_SIGNUP_OTP.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.GENERAL.OTP.WRONG")).setErrorColumn("otp");//No i18N
		}
	}
}
