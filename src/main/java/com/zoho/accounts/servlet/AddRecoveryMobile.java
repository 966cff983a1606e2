/*
 * Servlet for adding a recovery mobile number by OTP, with exact request-URI match picking send,
 * resend or verify for the signed-in user. Send validates the number and texts a code under the
 * recovery use case, resend reuses the raw mobile parameter, and verify checks the code in
 * RECOVERY_NUMBER mode. Every resource error is returned with its own code and message.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddRecoveryMobile extends HttpServlet{

	private static final long serialVersionUID = 3361982707409118762L;
	static final Logger LOGGER = Logger.getLogger(AddLoginMobile.class.getName());
	/**
	 * Key string passed to every OTPUtil call in this servlet; it differs from the login-mobile
	 * servlet's key.
	 */
	private static String key = "recovery_details";
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		
		String uri = request.getRequestURI();
		String cPath=request.getContextPath();
		User user = IAMUtil.getCurrentUser();
		String mobile = request.getParameter("mobile");
		try{
			if(uri.equals(cPath+"/setup/recoverymobile/otp/send")) {
				// The validator is built with the profile_add_mobile use case while the SMS below
				// uses recovery; no ownership lookup comes before validation, so any number that
				// validates goes on to the SMS step.
				MobileNoValidator mnv = new MobileNoValidator(request.getParameter("country_code"), mobile, AccountsInternalConst.MobileSMSUseCase.profile_add_mobile, request, user);
				mnv.validateMobile();
				boolean isMobileSent = OTPUtil.sendSetupVerificationSMS(user, mnv.getCountryCode(), mnv.getMobileNo(), false, AccountsInternalConst.MobileSMSUseCase.recovery, key);
				if(isMobileSent) {
					Util.setSuccessResponse(response, null, "vercode");
				}
				else {
					Util.setErrorResponse(response, I18NUtil.getMessage("IAM.ERROR.INVALID.MOBILE.NUMBER"));
				}
			}
			else if(uri.equals(cPath+"/setup/recoverymobile/otp/resend")) {
				// Resend sends no country code, and a false result writes no response body.
				boolean isMobileSent = OTPUtil.sendSetupVerificationSMS(user, null, mobile, true, AccountsInternalConst.MobileSMSUseCase.recovery_resend, key);
				if(isMobileSent) {
					Util.setSuccessResponse(response, null, Util.getI18NMsg(request,"IAM.USER.ACTIONS.CODE.SENT"));
				}
			}
			else if(uri.equals(cPath+"/setup/recoverymobile/otp/verify")) {
				// The false flag is where this verify call differs from the login-mobile servlet,
				// which passes true.
				boolean isVerified = OTPUtil.verifySetupMobile(user, mobile, request.getParameter("otp"), AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER, false, key);
				if(isVerified) {
					Util.setSuccessResponse(response, null, null);
				}
				else {
					Util.setErrorResponse(response, I18NUtil.getMessage("IAM.PHONE.INVALID.VERIFY.CODE"));
				}
			}
		}catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "@@@@Excetpion while recovery mobile using " + mobile,e);
			String errorCode = e instanceof ResourceException ? e.getErrorCodeObj().getErrorCode() : "";
			// No code is remapped here; every ResourceException is shown with its own message
			// under the ADDMOBILE context.
			Util.setErrorResponse(response,errorCode, I18NUtil.getExceptionMessage(e,"ADDMOBILE"));
		}
	}
}
