/*
 * Handles the two unauthenticated signup OTP steps: sending a code to an email address or phone,
 * then checking the code the user types back. sendOTP starts either from temp-token details
 * already bound to the thread or, when there are none, from fresh details built from request
 * parameters. It sends the code and records the returned verification-code id (vcid) in those
 * details, storing them in a new temp-token cookie or in the existing token. verifySignupOtp reads
 * the same details, so it depends on an earlier sendOTP for the same id and, for phones, the same
 * country.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SignupHelper extends ZohoActionSupport{

	private static final long serialVersionUID = 897304197112850047L;

	private static final Logger LOGGER = Logger.getLogger(SignupHelper.class.getName());
	
	String mode = null;
	
	public String sendOTP() throws Exception
	{
		
		CrossDomainUtil.setAccessControlHeaders(request,response);
		AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
		// The signup id comes from the usual email-or-mobile lookup and falls back to the
		// "rmobile" parameter when that is not valid.
		String id = SignUp.getEmailOrMobile(request);
		String mode=null;
		if(!Util.isValid(id))
		{
			id = request.getParameter("rmobile");
		}
		JSONObject atdetails = Util.getTempAuthTokenDataFromThreadLocal();
		String country = null,vcid = null,language=null;
		// With no token details, at is cleared so that the end of the method creates a new
		// temp-token cookie instead of updating a stored token.
		if(atdetails == null)
		{
			at = null;
			atdetails = new JSONObject();
			atdetails.put("id", id );
			atdetails.put("mode", request.getParameter("mode") );
			if(Util.isValidPhone(id)) {
				// A phone number must also validate against the supplied country code; the error
				// is keyed to whichever field name the client sent.
				if(com.zoho.accounts.internal.util.Util.isValidPhoneNumber(id,request.getParameter("country_code"))){
					atdetails.put("country", request.getParameter("country_code") );
				}else {
					AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);
					if(request.getParameter("emailormobile")!=null) {
						ar.addError("emailormobile",I18NUtil.getMessage("IAM.PHONE.ENTER.VALID.MOBILE"));
					}else {
						ar.addError("mobile",I18NUtil.getMessage("IAM.PHONE.ENTER.VALID.MOBILE"));
					}
					response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(), false));
					return null;
				}
			}
		}
		
		mode = atdetails.optString("mode",null);
		// Requests with a missing mode, or with either of the two email-based signup modes, are
		// rejected here.
		if(mode==null || AccountsInternalConst.SignupMode.SIGNUP_WITH_EMAIL_CONFIRMATION.getMode().equals(mode) || AccountsInternalConst.SignupMode.SIGNUP_WITHOUT_PASSWORD_USING_EMAIL.getMode().equals(mode))
		{
			Util.setErrorResponse(response,"operation not supported");
			return null;
		}
		
		// A token from an earlier request must belong to the same id being sent to now.
		if(at != null && !atdetails.optString("id", "").equals(id))
		{
			Util.setErrorResponse(response,"INVAID_TEMP_TOKEN");
			return null;
		}
		
		String ovcid = atdetails.optString("vcid",null);
		language = request.getLocale()!= null?request.getLocale().toString():null;
		// For a locale of "en_US", cLang is "en", and the variant computed below is "US".
		String cLang = language != null?language.split("_")[0]:null;
		if(IAMUtil.isValidPhoneNumber(id)) 
		{
			country = atdetails.optString("country","");
			String languageVariant = language!=null && language.contains("_") && language.split("_").length>=2?language.split("_")[1]:null;
			// When a vcid is already stored, it is passed back and the resend use case is chosen
			// instead of the first-send one.
			vcid = SMS.sendVerificationCode("system","system_zuid",new UserPhone(atdetails.getString("id")).getPhoneNumber(),country,cLang,languageVariant,Util.getI18NMsg(cLang,"IAM.ZOHO.GENERAL.VERIFICATION.MSG","$$CODE$$",Util.getSetup(cLang),AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()),SMS.SMSType.verification_sms,ovcid,Util.isValid(ovcid)?AccountsInternalConst.MobileSMSUseCase.signup_resend:AccountsInternalConst.MobileSMSUseCase.signup);
		} else 
		{
			vcid = MailUtil.sendSignupOTPMailUsingVCID("system","system_zuid",id,ovcid,cLang);
		}
		
		if(at == null){
			atdetails.put("vcid",vcid);
			Util.setTempTokenCookie(request, new IAMResponse(response), atdetails.toString(), AccountsConstants.TokenType.signup, null, -1l , IAMCookie.SameSiteCookie.NONE);
		}
		else if(!vcid.equals(ovcid)){
			atdetails.put("vcid",vcid);
			CSPersistenceAPIImpl.updateTempTokenDetails(null, at.getToken(), atdetails.toString());
		}
		Util.setSuccessResponse(response, null, "send");
		return null;
	}
	
	public String verifySignupOtp() throws IOException
	{
		String vcid = null;
		String id = SignUp.getEmailOrMobile(request);
		if(!Util.isValid(id))
		{
			id = request.getParameter("rmobile");
		}
		String userCode = request.getParameter("otp");
		
		JSONObject atdetails = Util.getTempAuthTokenDataFromThreadLocal();

		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);
		
		try {
			// The id must match the token's id; for phone numbers the request's country code must
			// also equal the stored country.
			if(atdetails.optString("id","").equals(id) &&(!IAMUtil.isValidPhoneNumber(id) || atdetails.optString("country","").equals(request.getParameter("country_code")) )) {//when NOT phone || when phone and country same
				vcid = atdetails.getString("vcid");
				AccountsProto.Account.User.UserVerificationCode uvc = Util.getValidUserVerificationCode("system","system_zuid",vcid);
				// A null result or a different code falls through to the OTP error below.
				if(uvc!=null && uvc.getVerificationCode().equals(userCode)) 
				{
					// On a match, the cookie, the temp token and the stored verification code are
					// all removed before "success" is returned.
					IAMUtil.removeCookie(request, response, "_iamtt");
					CSPersistenceAPIImpl.deleteTempToken(Util.getTempAuthTokenFromThreadLocal().getToken());
					Accounts.getUserVerificationCodeURI("system","system_zuid",vcid).DELETE();
					request.setAttribute("verified",id+"_verified");
					return "success";
				}
				ar.addError("otp",I18NUtil.getMessage("IAM.ERROR.VALID.OTP"));
				CrossDomainUtil.setAccessControlHeaders(request,response);
				response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(), false));
				return null;
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE,"json exception while signup verification or temptoken deletion");
		}
		// Reached on an id or country mismatch or after an exception, and reported as an expired
		// token rather than a wrong OTP.
		CrossDomainUtil.setAccessControlHeaders(request,response);
		ar.addError(I18NUtil.getMessage("IAM.TFA.BANNER.TOKEN.EXPIRED.REFRESH"));
		response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(), false));
		return null;
	}
}
