/*
 * Servlet for the signed-in user's email-setup OTP flow, with send, resend and verify branches
 * chosen by exact match of the request URI against the context path plus a suffix. Send refuses an
 * address the user has already confirmed or one that belongs to another user, and it rejects
 * blocked domains before mailing a code. Resend and verify pass straight to OTPUtil. Resource
 * errors become error responses.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddEmail extends HttpServlet{

	private static final long serialVersionUID = 3361982707409118763L;
	static final Logger LOGGER = Logger.getLogger(AddLoginMobile.class.getName());
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		
		String uri = request.getRequestURI();
		String cPath=request.getContextPath();
		User user = IAMUtil.getCurrentUser();
		String email = request.getParameter("email");
		try{
			// URIs are compared exactly, so a URI with a trailing slash matches no branch and no
			// response body is written.
			if(uri.equals(cPath+"/setup/email/otp/send")) {
				UserEmail ue = user.getEmail(email);
				// An address already on this user but still unconfirmed may be sent a code again;
				// only an address not on this user is checked against other accounts.
				if(ue != null) {
					if(ue.isConfirmed()) {
						throw new IAMException(IAMException.IAMErrorCode.U137);
					}
				}
				else {
					if(Util.USERAPI.getUser(email) != null){
						throw new IAMException(IAMException.IAMErrorCode.U106);
					}
				}
				
				// The domain check comes after the ownership checks, so an address held by another
				// user fails with U106 even when its domain is blocked.
				if(IAMUtil.isEmailHavingBlockedEmailDomain(email)){
					Util.setErrorResponse(response, I18NUtil.getMessage("IAM.ERROR.CODE.U112"));
					return;
				}
				
				// The false flag marks a first send; the resend branch passes true for the same
				// address.
				boolean isEmailSent =  OTPUtil.sendSetupVerificationEmail(user, email, false, null);
				if(isEmailSent) {
					Util.setSuccessResponse(response, null, "vercode");
				}
				else {
					Util.setErrorResponse(response, I18NUtil.getMessage("IAM.ERROR.CODE.U104"));
				}
			}
			else if(uri.equals(cPath+"/setup/email/otp/resend")) {
				boolean isEmailSent =  OTPUtil.sendSetupVerificationEmail(user, email, true, null);
				// On resend, a false result writes no response body.
				if(isEmailSent) {
					Util.setSuccessResponse(response, null, Util.getI18NMsg(request, "IAM.USER.ACTIONS.CODE.SENT"));
				}
			}
			else if(uri.equals(cPath+"/setup/email/otp/verify")) {
				boolean isVerified = OTPUtil.verifySetupUserEmail(user, email, request.getParameter("otp"), true, null);
				if(isVerified) {
					Util.setSuccessResponse(response, null, null);
				}
				else {
					Util.setErrorResponse(response, I18NUtil.getMessage("IAM.PHONE.INVALID.VERIFY.CODE"));
				}
			}
		}catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "@@@@Excetpion while configuring email address using " + email,e);
			String errorCode = e instanceof ResourceException ? e.getErrorCodeObj().getErrorCode() : "";
			// Z112 and Z102 from the resource layer are reported as U106, the same error as an
			// address owned by another user.
			if(errorCode.equals(IAMException.IAMErrorCode.Z112.getErrorCode()) || errorCode.equals(IAMException.IAMErrorCode.Z102.getErrorCode())) {
				Util.setErrorResponse(response,errorCode, I18NUtil.getExceptionMessage(new IAMException(IAMException.IAMErrorCode.U106),"ADDEMAIL"));
			}
			else {
				Util.setErrorResponse(response,errorCode, I18NUtil.getExceptionMessage(e,"ADDEMAIL"));
			}
		}
	}
}
