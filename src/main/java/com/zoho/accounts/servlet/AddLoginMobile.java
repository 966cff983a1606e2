/*
 * Servlet for the signed-in user's mobile screen-name OTP flow, with send, resend and verify
 * branches selected by exact request URI. Send builds a MobileNoValidator, refuses a number
 * already held by a different user, validates the number and then texts a code. All three branches
 * pass the same key string to OTPUtil.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMException;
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

public class AddLoginMobile extends HttpServlet{

	private static final long serialVersionUID = 3361982707409118761L;
	static final Logger LOGGER = Logger.getLogger(AddLoginMobile.class.getName());
	/**
	 * Passed to every OTPUtil call in this servlet; it differs from the key the recovery-mobile
	 * servlet passes.
	 */
	private static String key = "add_mobile_details";
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		
		String uri = request.getRequestURI();
		String cPath=request.getContextPath();
		User user = IAMUtil.getCurrentUser();
		String mobile = request.getParameter("mobile");
		try{
			if(uri.equals(cPath+"/setup/screenmobile/otp/send")) {
				MobileNoValidator mnv = new MobileNoValidator(request.getParameter("country_code"), mobile, AccountsInternalConst.MobileSMSUseCase.profile_add_mobile, request, user);
				// The lookup uses the validator's IAM-format number; a number already on this same
				// user passes, and only a different owner is refused.
				User mobileUser = Util.USERAPI.getUser(mnv.getIAMFormatMobile());
				if(mobileUser != null && !mobileUser.getZuid().equals(user.getZuid())){
					throw new IAMException(IAMException.IAMErrorCode.U138);
				}
				// Ownership is checked before validateMobile, so a number held by someone else
				// fails with U138 even if it would also fail validation.
				mnv.validateMobile();
				boolean isMobileSent = OTPUtil.sendSetupVerificationSMS(user, mnv.getCountryCode(), mnv.getMobileNo(), false, AccountsInternalConst.MobileSMSUseCase.profile_add_mobile, key);
				if(isMobileSent) {
					Util.setSuccessResponse(response, null, "vercode");
				}
				else {
					Util.setErrorResponse(response, I18NUtil.getMessage("IAM.ERROR.INVALID.MOBILE.NUMBER"));
				}
			}
			else if(uri.equals(cPath+"/setup/screenmobile/otp/resend")) {
				// Resend passes no country code, only the raw mobile parameter, together with the
				// resend use case.
				boolean isMobileSent = OTPUtil.sendSetupVerificationSMS(user, null, mobile, true, AccountsInternalConst.MobileSMSUseCase.profile_add_mobile_resend, key);
				if(isMobileSent) {
					Util.setSuccessResponse(response, null, Util.getI18NMsg(request,"IAM.USER.ACTIONS.CODE.SENT"));
				}
			}
			else if(uri.equals(cPath+"/setup/screenmobile/otp/verify")) {
				// Verify uses RECOVERY_NUMBER mode with the flag true, while the recovery-mobile
				// servlet passes false with the same mode.
				boolean isVerified = OTPUtil.verifySetupMobile(user, request.getParameter("mobile"), request.getParameter("otp"), AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER, true, key);
				if(isVerified) {
					Util.setSuccessResponse(response, null, null);
				}
				else {
					Util.setErrorResponse(response, I18NUtil.getMessage("IAM.PHONE.INVALID.VERIFY.CODE"));
				}
			}
		}catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "@@@@Excetpion while configuring mobile screen name using  " + mobile,e);
			String errorCode = e instanceof ResourceException ? e.getErrorCodeObj().getErrorCode() : "";
			// Codes are matched against enum names; U118, Z102 and Z112 all surface as U138, so
			// the user sees the number-in-use message.
			if( IAMException.IAMErrorCode.U118.name().equals(errorCode) || ResourceException.ResourceErrorCode.Z102.name().equals(errorCode) || IAMException.IAMErrorCode.Z112.name().equals(errorCode)) {
				Util.setErrorResponse(response,errorCode, I18NUtil.getExceptionMessage(new IAMException(IAMException.IAMErrorCode.U138),"ADDMOBILE"));
			}
			else {
				Util.setErrorResponse(response,errorCode, I18NUtil.getExceptionMessage(e,"ADDMOBILE"));
			}
		}
	}
}
