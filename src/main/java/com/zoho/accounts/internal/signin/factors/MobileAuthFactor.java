/*
 * Sends and checks SMS one-time codes for one stored mobile number, for first-factor or
 * second-factor sign-in. generate first checks that the number is among the user's recovery
 * numbers (primary) or TFA numbers (mfa). It then stores a verification code record, texts the
 * code and returns the record id encrypted under the key "mdigest". The client sends that value
 * back with the typed code, and verify decrypts it, reloads the record and checks both the number
 * and the code. Null from these checks means success; a status code means failure.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.PhoneUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MobileAuthFactor extends AuthFactor{

	private static final Logger LOGGER = Logger.getLogger(MobileAuthFactor.class.getName());
	
	/**
	 * The number this factor sends to and checks. Only its number string is compared with the
	 * user's lists, not the record as a whole.
	 */
	private AccountsProto.Account.User.UserMobile mobile;
	
	public MobileAuthFactor(AccountsProto.Account.User.UserMobile mobile, User user, HttpServletRequest request) {
		// Passes no resource object, so generate has no earlier mdigest to resend.
		this(null, mobile, user, request);
	}
	
	public MobileAuthFactor(ResourceObject resourceObject, AccountsProto.Account.User.UserMobile mobile, User user, HttpServletRequest request) {
		super(resourceObject, user, request);
		this.mobile = mobile;
	}
	
	
	@Override
	public JSONObject generateForPrimaryAuthentication() throws IAMException {
		return generate(AccountsInternalConst.AuthType.primary, null);
	}

	@Override
	public JSONObject generateForSecondaryAuthentication(AccountsProto.Account.User.AuthToken at) throws IAMException {
		return generate(AccountsInternalConst.AuthType.mfa, at);
	}

	/**
	 * Returns null when this factor's number string equals one of the user's numbers for the auth
	 * type: recovery numbers for primary, TFA numbers for any other type. A null or empty list, or
	 * no match, gives USER_MOBILE_NOT_EXISTS. Both generate and verify call it, so a number no
	 * longer on the account cannot be used.
	 */
	IAMStatusCode.StatusCode validateMobile(AccountsInternalConst.AuthType authType) throws ResourceException {
		AccountsProto.Account.User.UserMobile mobiles[] = null;
		if(authType == AccountsInternalConst.AuthType.primary) {
			mobiles = PhoneUtil.getUserRecoveryNumbers(getUser());
		} else {
			mobiles = PhoneUtil.getUserTFANumbers(getUser());
		}
		if(mobiles != null) {
			for(AccountsProto.Account.User.UserMobile mobile : mobiles) {
				if(mobile.getMobile().equals(this.mobile.getMobile())) {
					return null;
				}
			}
		}
		return IAMStatusCode.StatusCode.USER_MOBILE_NOT_EXISTS;
	}

	
	public JSONObject generate(AccountsInternalConst.AuthType authType, AccountsProto.Account.User.AuthToken authToken) throws IAMException {
		try {
			IAMStatusCode.StatusCode code = validateMobile(authType); // validation
			// A number that fails validation yields null rather than an error status, so no code
			// is sent and no mdigest is returned.
			if(code != null) {
				return null;
			}
			User user = getUser();
			ResourceObject resourceObject = getResourceObject();
			String vcid = null;
			JSONObject data = new JSONObject();
			if(resourceObject != null && resourceObject.has("mdigest")) {
				// A code was sent in an earlier try: resend it, or a new one if it has expired.
				vcid = CryptoUtil.EARDecrypt("accounts.ear.secret.label", (String)resourceObject.get("mdigest"), false);
				// The record is looked up under the signed-in user, using the id decrypted from
				// the client's mdigest.
				AccountsProto.Account.User.UserVerificationCode uvcode = Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZuid(), vcid).GET();
				// The validity setting is in minutes: a setting of 5 allows 5*60*1000 = 300000 ms
				// since the record was created. A missing or older record is replaced by a new
				// code, and its POST returns a new vcid.
				if(uvcode == null || (System.currentTimeMillis() - uvcode.getCreatedTime()) > (AccountsConfiguration.TMP_MOBILE_TIME_VALIDITY.toIntValue()*60*1000) ) {
					String verCode = MailUtil.Generator.VerificationCode.generate();
					AccountsProto.Account.User.UserVerificationCode uvc = AccountsProto.Account.User.UserVerificationCode.newBuilder()
							.setMobileNo(mobile.getMobile())
							.setVerificationCode(verCode)
							.build();
					 vcid = Accounts.getUserVerificationCodeURI(mobile.getParent().getZaid(), mobile.getParent().getZuid()).POST(uvc).getResourceInstance();
				} 
				// The record is read again by vcid so the SMS carries the code stored under the
				// current id, old or new; uvcode from the first lookup would be null or stale
				// after a replacement.
				uvcode = Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZuid(), vcid).GET();
				// Sent with the signin_resend use case, unlike the first send.
				SMS.sendVerificationCode(user, mobile.getCountryCode(), mobile.getMobile(), uvcode.getVerificationCode(), SMS.SMSType.verification_sms, AccountsInternalConst.MobileSMSUseCase.signin_resend);
			} else {
				String verCode = MailUtil.Generator.VerificationCode.generate();

				AccountsProto.Account.User.UserVerificationCode uvc = AccountsProto.Account.User.UserVerificationCode.newBuilder()
						.setMobileNo(mobile.getMobile())
						.setVerificationCode(verCode)
						.build();
				// The POST returns the new record's instance id, which becomes the vcid handed
				// back to the client.
				vcid = Accounts.getUserVerificationCodeURI(mobile.getParent().getZaid(), mobile.getParent().getZuid()).POST(uvc).getResourceInstance();
				
				SMS.sendVerificationCode(user, mobile.getCountryCode(), mobile.getMobile(), verCode, SMS.SMSType.verification_sms, AccountsInternalConst.MobileSMSUseCase.signin);
			}
			// Only the encrypted id leaves the server, and verify expects this same mdigest value
			// back.
			String eVCID = CryptoUtil.EAREncrypt("accounts.ear.secret.label", vcid, false);
			data.put("mdigest", eVCID);
			return data;
		
		} catch (Exception e) {
			// Any failure, such as a failed lookup or SMS send, is logged. An IAMException passes
			// through; any other exception is wrapped as Z101.
			LOGGER.log(Level.WARNING, "Exception while generating OTP ", e);
			if(e instanceof IAMException) {
				throw ((IAMException)e);
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, e);
			}
		}
	}

	@Override
	public IAMStatusCode.StatusCode verifyPrimaryAuthentication() throws IAMException {
		return verify(AccountsInternalConst.AuthType.primary);
	}

	@Override
	public IAMStatusCode.StatusCode verifySecondaryAuthentication(AccountsProto.Account.User.AuthToken at) throws IAMException {
		return verify(AccountsInternalConst.AuthType.mfa);
	}
	
	/**
	 * Checks run in order: a non-blank code, then the number still belonging to the user, then the
	 * stored record. The record must exist, be for this factor's number and pass SMS.verifyCode;
	 * any miss gives INVALID_VERIFICATION_CODE. A decrypt or lookup failure surfaces as an
	 * IAMException, Z101 unless it already was one.
	 */
	IAMStatusCode.StatusCode verify(AccountsInternalConst.AuthType authType) throws IAMException {
		try {
			String vcode = String.valueOf((Object) getResourceObject().get("code"));
			if(!IAMUtil.isValid(vcode)) {
				return IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE;
			}
			IAMStatusCode.StatusCode code = validateMobile(authType);
			if(code != null) {
				return code;
			}
			String eVCID = String.valueOf((Object) getResourceObject().get("mdigest"));
			String vcid = CryptoUtil.EARDecrypt("accounts.ear.secret.label", eVCID, false);
			AccountsProto.Account.User.UserVerificationCode uvcode = Accounts.getUserVerificationCodeURI(getUser().getZaid(), getUser().getZuid(), vcid).GET();
			// Comparing the record's number with this factor's means a code sent to one of the
			// user's numbers cannot complete sign-in for another.
			if(vcode == null || uvcode == null || !uvcode.getMobileNo().equals(mobile.getMobile()) || !SMS.verifyCode(getUser(), mobile, vcode, vcid)) {
				return IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE;
			}
			return null;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while verifying OTP ", e);
			if(e instanceof IAMException) {
				throw ((IAMException)e);
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, e);
			}
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject mjson = new JSONObject();
		// r_mobile joins the ISD code for the number's country with the number as returned by
		// SigninUtil.getMorphedMobile.
		mjson.put("r_mobile", UserPhone.formatToIAMMobile(SMSUtil.getISDCode(mobile.getCountryCode())+"", SigninUtil.getMorphedMobile(mobile.getMobile())));
		String eMobile = null;
		try {
			// If encryption fails, eMobile stays null, and org.json's put with a null value leaves
			// e_mobile out of the object.
			eMobile = CryptoUtil.EAREncrypt("accounts.ear.secret.label", mobile.getMobile(), false);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while encrypting device token : ", e);
		}
		mjson.put("e_mobile", eMobile);
		// is_primary is present, and then true, only for the primary number.
		if(mobile.getIsPrimary()) {
			mjson.put("is_primary", true);
		}
		return mjson;
	}

	/**
	 * The same factor counts as OTP for primary sign-in and as SMS for MFA.
	 */
	@Override
	public AccountsConstants.SignInPrimaryModes getPrimarySigninMode() {
		return AccountsConstants.SignInPrimaryModes.OTP;
	}

	@Override
	public AccountsConstants.MFAPreference getMFASigninMode() {
		return AccountsConstants.MFAPreference.SMS;
	}

}
