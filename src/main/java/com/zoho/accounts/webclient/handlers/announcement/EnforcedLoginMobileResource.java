/*
 * Lets the signed-in user set a mobile number as their screen name in two REST calls. create
 * checks the number against existing login identities and the user's own mobile record, validates
 * it and sends a verification code, then returns an encrypted form of the number. update takes
 * that encrypted value as its identifier: with no code in the body it resends the code, and with a
 * code it verifies it and stores the screen name. So create must run before update. Both methods
 * rethrow ICRESTException unchanged and turn any other failure into a REST error with a localized
 * message.
 */
package com.zoho.accounts.webclient.handlers.announcement;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ErrorCode;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EnforcedLoginMobileResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(EnforcedLoginMobileResource.class.getName());
	/**
	 * Runs the first step: checks, validation and sending the code. The returned encryptedMobile
	 * is what the client passes to update.
	 */
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		// String.valueOf on a missing field gives the text "null", not a null reference, so later
		// calls always receive a string.
		String mobile = String.valueOf((Object) resourceObject.get("mobile"));
		String countryCode = String.valueOf((Object) resourceObject.get("countrycode"));
		try { 
			

			// Reads the user's own mobile entry for this number. It is null when the number is not
			// on the account.
			AccountsProto.Account.User.UserMobile um =  Accounts.getUserMobileURI(user.getZaid(),user.getZuid(),mobile).GET();
			// A number the user has already verified keeps its stored country code over the one in
			// the request. An unverified or absent entry uses the request's countrycode to derive
			// the ISD code.
			int isdCode = SMSUtil.getISDCode(um != null && um.getIsVerified()?um.getCountryCode():countryCode);
			
			
			// The number in full IAM form (ISD code plus mobile) is looked up as a login identity.
			// Any match means it is already someone's screen name.
			User muser = Util.USERAPI.getUser(UserPhone.formatToIAMMobile(String.valueOf(isdCode),mobile));
			if(muser != null) {
				// A match owned by another user gets its own error. A match owned by the current
				// user falls through to the generic already-exists error below.
				if(!muser.getZuid().equals(user.getZuid())) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
					.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_NUMBER_ALREADY_EXISTS_FOR_ANOTER_USER.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_NUMBER_ALREADY_EXISTS_FOR_ANOTER_USER.getMessage())
					.addCustomData("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.ERROR.NUMBER.ALREADY.EXIST"));
				}
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
				.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_ALREADY_EXISTS.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_ALREADY_EXISTS.getMessage())
				.addCustomData("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.ERROR.EXISTS"));
			}
			// A number the account keeps in multi-factor mode is refused as a screen name, even
			// though no identity uses it yet.
			if(um != null && um.getMode() == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()) {
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
				.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_CANNOT_HAVE_MFA_NUMBER.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_CANNOT_HAVE_MFA_NUMBER.getMessage())
				.addCustomData("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.ERROR.CANNOT.CONFIGURE.MFA.NUMBER.AS.SCREENNAME"));
			}
			
			// Validation uses the countrycode from the request, not the verified one chosen above.
			MobileNoValidator mnv = new MobileNoValidator(countryCode, mobile, AccountsInternalConst.MobileSMSUseCase.add_mobile_screen_name, IAMUtil.getCurrentRequest(), user);
			mnv.validateMobile(); 
			// Sends the verification SMS for this use case. The encrypted number it returns is the
			// token update later decrypts.
			String encryptedMobile = OTPUtil.sendVerificationCode(user, countryCode, mobile, AccountsInternalConst.MobileSMSUseCase.add_mobile_screen_name, SMS.SMSType.verification_sms,true,"screen_name");
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_SCREENNAME_OTP_SENT.getCode())
			.setMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_OTP_SENT.getMessage())
			.addCustomProperty("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.SUCCESS.VERIFICATION.CODE.SENT", mobile));
			return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("encryptedMobile", encryptedMobile)));
		}
		 catch (ICRESTException e) {
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@Error while sending otp",e);
			// A ResourceException is looked up by the key "IAM.ERROR.CODE." plus its error code.
			// If that key gives a valid localized message, the error is reported as an invalid
			// mobile. Otherwise it is a general error that keeps the original code and
			// description.
			if(e instanceof ResourceException) {
				ErrorCode ex  = ((ResourceException)e).getErrorCodeObj();
				String key  = "IAM.ERROR.CODE."+ex.getErrorCode();
				String i18Nmsg = I18NUtil.getExceptionMessage(e, "SCREENNAME");
				if(I18NUtil.isValidI18NMessage(key,i18Nmsg)) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", i18Nmsg);
				}else {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(ex.getErrorCode())
					.setCustomErrorMessage(ex.getDescription()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ERROR.GENERAL"));
				}
			
			}else {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
		}
		
		
	
	}
	
	/**
	 * Runs the second step, where encryptedMobile identifies the pending number. With no body, or
	 * a body without "code", it resends the code. With a code it verifies it and saves the screen
	 * name.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String encryptedMobile,ResourceObject resourceObject) throws ICRESTException {
		
		User user = IAMUtil.getCurrentUser();
		try {
			
			if(resourceObject == null || !resourceObject.has("code")) {
				// The resend uses its own use case, separate from the first send.
				String mobile = OTPUtil.resendVerificationCode(user, encryptedMobile, AccountsInternalConst.MobileSMSUseCase.add_mobile_screen_name_resend, SMS.SMSType.verification_sms, true, "screen_name");
				// A null result is reported as the resend limit being expired, and no SMS is
				// confirmed.
				if(mobile == null) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
					.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_OTP_EXIRED.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_OTP_EXIRED.getMessage())
					.addCustomData("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.ERROR.RESEND.LIMIT.EXPIRED"));
				}
				restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_SCREENNAME_OTP_SENT.getCode())
				.setMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_OTP_SENT.getMessage())
				.addCustomProperty("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.SUCCESS.VERIFICATION.CODE.SENT", mobile));
				// The same encrypted value is returned, so the client keeps using one identifier
				// across resends.
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("encryptedMobile", encryptedMobile)));
			}
			
			// Gives back the country code stored with the pending code when the code matches, and
			// null when it does not.
			String countryCode = OTPUtil.verifyAndGetCountryCode(user, encryptedMobile, String.valueOf((Object) resourceObject.get("code")), true,"screen_name");
	
			if(countryCode != null) {
				// Decrypts the token back to the plain number so it can be formatted with the
				// verified country's ISD code.
				String mobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobile, true);
				// Saves the screen name in the same IAM form as the lookup in create, with mobile
				// status set to 1.
				RestProtoUtil.POST(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZuid()),AccountsProto.Account.User.MobileScreenName.newBuilder()
				.setMobileScreenName(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"", mobile))
				.setUserMobileStatus(1)
				.build());
				// Clears the cached current user so later reads see the new screen name.
				Util.clearCurrentUserCache(user);
			}else {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setErrorColumn("code")
				.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getMessage())
				.addCustomData("localized_message", I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.ERROR.INVALID.VERIFY.CODE"));
			}
			// Reached only after a successful save, because the invalid-code branch throws.
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_SCREENNAME_CONFIGURED.getCode())
			.setMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_CONFIGURED.getMessage())
			.addCustomProperty("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.SUCCESS.SCREENNAME.CONFIGURATION"));
			return new WriteResourceObject(restURI);
		}catch (ICRESTException e) {
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@Error while verifying otp",e);
			if(e instanceof ResourceException) {
				ErrorCode ex  = ((ResourceException)e).getErrorCodeObj();
				// Error Z112 means the number exists in another data centre. Error U118 means it
				// is already a screen name here. Any other ResourceException keeps its own code
				// and description.
				if(ex == IAMException.IAMErrorCode.Z112) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
					.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_EXISTS_IN_ANOTHER_DC.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_EXISTS_IN_ANOTHER_DC.getMessage())
					.addCustomData("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.ERROR.EXISTS.IN.ANOTHER.DC"));
				}
				else if(ex == IAMException.IAMErrorCode.U118) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
					.setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_ALREADY_EXISTS.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_SCREENNAME_ALREADY_EXISTS.getMessage())
					.addCustomData("localized_message",I18NUtil.getMessage("IAM.MOBILE.SCREENNAME.ERROR.EXISTS"));
				}else {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(ex.getErrorCode())
					.setCustomErrorMessage(ex.getDescription()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ERROR.GENERAL"));
				}
			
			}else {
				// Any other exception, for example one raised by decryption, becomes the generic
				// error.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
		}
	}
}
