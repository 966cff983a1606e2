/*
 * Processes a signup request through a fixed sequence of gates before any account is made. First
 * it checks that the portal allows signup, then runs a captcha check, then validates the
 * parameters, then consults an anti-spam service. The spam verdict and the signup mode decide the
 * outcome: either a signup OTP is sent and its response returned, or the user is created directly.
 * The request attributes and registerURI attributes set along the way pass results on to the later
 * SignupUtil calls.
 */
package com.zoho.accounts.webclient.handlers.register;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.IAMSpamStatus;
import com.adventnet.iam.internal.IAMSpamUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.internal.filter.AccountsSecurityProvider;
import com.adventnet.iam.security.AccessInfo;
import com.adventnet.iam.security.AccessInfoLock;
import com.adventnet.iam.security.SimpleCaptchaUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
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
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SignUpResource extends ICRESTResourceHandler{

	private static final Logger LOGGER = Logger.getLogger(SignUpResource.class.getName());

	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {

		// SignupParams wraps the request body and supplies the portal, mode, contact fields and
		// data handler used below.
		SignupParams sp = new SignupParams(resourceObject);

		HttpServletRequest request = IAMUtil.getCurrentRequest();
		Accounts.RegisterURI registerURI = Accounts.getRegisterURI();
		// This response object is used only for addUser; validation gets a fresh IAMResponse.
		IAMResponse resp = new IAMResponse(restURI);

		try {
			// A portal that disallows signup is rejected with MEMBERS_NOT_ALLOWED, carrying the
			// SIGNUP_NOT_ALLOWED code and a localized message.
			if (!sp.getDataHandler().isSignupAllowed(sp.getPortal())) {
				throw new ICRESTException(ICRESTErrorCode.MEMBERS_NOT_ALLOWED).setCustomErrorCode(IAMStatusCode.StatusCode.SIGNUP_NOT_ALLOWED.getCode())
						.setCustomErrorMessage(IAMStatusCode.StatusCode.SIGNUP_NOT_ALLOWED.getMessage())
						.addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.SIGNUP.NOT.ALLOWED"));
			}

		} catch (ResourceException e) {
			// A ResourceException from the check is only logged, so signup continues as if it were
			// allowed.
			LOGGER.log(Level.SEVERE, "Exception while checking issignup enabled/not ", e);
		}

		/**
		 * Captcha Check---Start
		 */

		boolean isCaptchMandatory = sp.getDataHandler().isCaptchaRequiredForSignup(sp.getAppConfiguration());

		String cDigest = (String) resourceObject.get("cdigest");
		String captcha = (String) resourceObject.get("captcha");

		// A non-null digestJson means a captcha must be answered; it holds the fresh digest the
		// client needs to retry.
		JSONObject digestJson = null;

		if (isCaptchMandatory) {

			// When captcha is mandatory, the submitted digest and answer are verified, and a
			// failure generates a new captcha.
			boolean isValidCaptcha = SimpleCaptchaUtil.verifyCAPTCHA(request, cDigest, captcha);

			if (!isValidCaptcha) {
				String hipDigest = SimpleCaptchaUtil.generateCAPTCHA(request);
				digestJson = new JSONObject();
				digestJson.put("cdigest", hipDigest);
			}
 
		} else if ("true".equals(AccountsConfiguration.getConfiguration("signup.captcha.throttle.enable", "true"))) {

			AccessInfo info = AccessInfo.getServiceScopeInstance("/register" + "+" + IAMUtil.getRemoteUserIPAddress(request), SignupUtil.getSignupThrottleRule(), AccountsSecurityProvider.getCaptchaRollingConfig());

			AccessInfoLock lock = info.getLock();

			// Only a HIP-type lock demands a captcha. If verifyHip still returns a lock, the
			// answer did not clear it and the current digest is sent back.
			if (lock != null && (lock.getLockType() == ThrottleRule.LockType.HIP	)) {
				lock = info.verifyHip(captcha);

				if (lock != null) {
					digestJson = new JSONObject();
					digestJson.put("cdigest", info.getHipDigest());
				}
			} 

			// With no challenge pending, the request is flagged so that downstream code knows
			// captcha throttling applies.
			if (digestJson == null) {
				request.setAttribute("captcha.throttling.required", "true");
			}
		}

		if(digestJson != null) {
			// A digest sent with a wrong answer yields INVALID_HIP on the captcha column. No
			// digest at all yields HIP_REQUIRED. Both errors carry the new digest in "data".
			if (Util.isValid(cDigest)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
						.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_HIP.getCode())
						.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_HIP.getMessage())
						.addCustomData("localized_message", I18NUtil.getMessage("IAM.SIGNIN.ERROR.CAPTCHA.INVALID"))
						.addCustomData("data", digestJson).setErrorColumn("captcha");
 			} else {
 				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
						.setCustomErrorCode(IAMStatusCode.StatusCode.HIP_REQUIRED.getCode())
						.setCustomErrorMessage(IAMStatusCode.StatusCode.HIP_REQUIRED.getMessage())
						.addCustomData("localized_message", I18NUtil.getMessage("IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED"))
						.addCustomData("data", digestJson);
			}
		}
		/**
		 * Captcha Check---End
		 */

		SignupUtil.doValidate(request, new IAMResponse(restURI), sp);

		// asResponse holds the spam verdict's DB message, which is forwarded to the OTP sender.
		String asResponse = null;
		boolean proceedAsOtpMode = false;

		// The full name is first and last name concatenated without a separator, so "Ann" and
		// "Lee" are sent as "AnnLee".
		IAMSpamStatus asresponse = IAMSpamUtil.getAccountCreationASpamResponse(sp.getEmail(), sp.getUserName(), sp.getPortal(), sp.getFirstName() + sp.getLastName(), sp.getFirstName(), sp.getAccountType(), null, sp.getMobileNoWithCountryCode(), AccountsConstants.IdentityProvider.ZOHO.name(), sp.getServiceName(), null);

		if (asresponse != null) {
			// SPAM for a blocked service rejects the signup. SPAM for any other service, or
			// POSSIBLESPAM, forces OTP. Otherwise, if the mode needs no OTP, the verdict is stored
			// under a lowercased key from the mobile, email or username, checked in that order.
			boolean isBlockedService = IAMSpamUtil.isBlockedService(sp.getServiceName(), asresponse.getBlockedServicesAsList());

			if ("SPAM".equals(asresponse.getSpamStatus())) {
				if (isBlockedService) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(IAMStatusCode.StatusCode.ACCOUNT_MARKED_AS_SPAM.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCOUNT_MARKED_AS_SPAM.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.REGISTER.ANTISPAM.ERROR", AccountsConfiguration.SUPPORT_EMAILID.toStringValue())).setErrorColumn(sp.getMode().getModeFieldName());
				} else {
 					proceedAsOtpMode = true;					
				}
			} else if ("POSSIBLESPAM".equals(asresponse.getSpamStatus()))
			{
				proceedAsOtpMode = true;
			}
			else if (sp.getMode() == null || !sp.getMode().isOTPRequired) {
				if (sp.hasMobileNumber())
					request.setAttribute("antispam.validated." + sp.getMobileNumber().toLowerCase(), asresponse);
				else if (sp.hasEmail())
					request.setAttribute("antispam.validated." + sp.getEmail().toLowerCase(), asresponse);
				else if (sp.hasUserName())
					request.setAttribute("antispam.validated." + sp.getUserName().toLowerCase(), asresponse);
 			}

			// The DB message and the asresponse attribute are recorded on every path that has a
			// verdict, including the forced-OTP ones.
			asResponse = asresponse.getDBMessage();

			registerURI.addAttribute("asresponse", asresponse);
 		}

		if (proceedAsOtpMode||(sp.getMode() != null && sp.getMode().isOTPRequired)) {

			// The OTP goes to the mobile number if present, otherwise the recovery mobile,
			// otherwise the email.
			String id = sp.hasMobileNumber() ? sp.getMobileNumber() : (sp.hasRecoveryMobile() ? sp.getRecoveryMobile() : sp.getEmail());
 			try {
				JSONObject rep = SignupUtil.sendSignupOtp(request, sp, asResponse, id);
				restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SIGNUP_OTP_SENT_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.SIGNUP_OTP_SENT_SUCCESS.getMessage());
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(rep));
 			} catch (Exception e) {
				// Any failure while sending the OTP is logged and surfaced as GENERAL_ERROR with
				// the ERROR_IN_PROCESS code.
				LOGGER.log(Level.SEVERE, "Exception while sending otp ", e);
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
 			}
 		}

		else {

			// The account is created directly; registerURI already carries any spam verdict under
			// "asresponse".
			JSONObject rep = SignupUtil.addUser(request, resp, registerURI, sp);
 			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SIGNUP_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.SIGNUP_SUCCESS.getMessage());
			return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(rep));
 		}
	}
}
