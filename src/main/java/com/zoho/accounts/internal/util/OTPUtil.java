/*
 * Issues, re-sends and checks one-time verification codes that a user must enter to add or confirm
 * an email address or mobile number. Pending state lives in several stores: the user's token pair
 * details, the temp auth token data bound to the current thread, temp token details under
 * "sms_setup", a fresh temp token under "mobile_verify", and a memcache hash map for the SSO kit
 * flows. Within each store, a send method writes an entry that the matching resend and verify
 * methods later read by the same key, so a send must happen first. The first two stores hold only
 * a vcid pointing at a stored UserVerificationCode. The other stores keep the code itself next to
 * a creation time.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.UserMobileURI;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AccountsProto.Account.User.UserVerificationCode;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.internal.util.AccountsInternalConst.UserMobileMode;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMS.SMSType;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPUtil {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(OTPUtil.class.getName());

	public static final String SETUP_SUFFIX = "_setup";

	/**
	 * Returns the stored code for vcid only while it is no older than TMP_TOKEN_VALIDTY minutes;
	 * an expired code is deleted as a side effect and null returned, and an invalid vcid such as
	 * null returns null without any fetch. Example: with validity 10 the window is 10*60*1000 =
	 * 600000 ms, so a code created 600000 ms ago is still returned and one created 600001 ms ago
	 * is deleted.
	 */
	public static UserVerificationCode getValidUserVerificationCode(String zaid, String zuid, String vcid) throws IAMException {

		UserVerificationCode oldVcidObj = null;
		oldVcidObj = (com.adventnet.iam.internal.Util.isValid(vcid)) ? (UserVerificationCode) RestProtoUtil.GET(Accounts.getUserVerificationCodeURI(zaid, zuid, vcid)) : null;
		if (oldVcidObj != null) {
			if ((System.currentTimeMillis() - oldVcidObj.getCreatedTime()) <= (com.zoho.accounts.AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000)) {
				return oldVcidObj;
			}
			else {
				RestProtoUtil.DELETE(Accounts.getUserVerificationCodeURI(zaid, zuid, vcid)); //deleting verification code
			}
		}
		return null;
	}

	/**
	 * Deletes the code once verCode matches, so a code verifies at most once; a mismatch leaves it
	 * in place for another attempt. The comparison is exact and case-sensitive, and a null verCode
	 * never matches.
	 */
	public static boolean validateUserVerificationCode(String zaid, String zuid, String vcid, String verCode) throws IAMException {
		UserVerificationCode uvc = getValidUserVerificationCode(zaid, zuid, vcid);
		if(uvc != null && uvc.getVerificationCode().equals(verCode)) {
			RestProtoUtil.DELETE(Accounts.getUserVerificationCodeURI(zaid, zuid, vcid));
			return true;
		}
		return false;
	}



	/**
	 * Finds the entry written by sendSetupVerificationCode (nested under key when key is
	 * non-null), checks the code against its vcid and on success stores the verified email or
	 * mobile. It returns false on blank input, a missing entry or a wrong code, and throws U136
	 * when no token pair details exist. The finally block clears the current user cache on every
	 * exit, exceptions included, so later reads see the change.
	 */
	private static boolean verifySetupVerificationCode(User user, String emailormobile, String vercode, UserMobileMode umm, boolean makeLoginNumber, String key) throws IAMException, ResourceException {

		try{
			if(!com.adventnet.iam.internal.Util.isValid(vercode) || !IAMUtil.isValid(emailormobile)) {
				return false;
			}
			emailormobile = emailormobile.toLowerCase();
			UserTokenPairDetails tokenPairDetail = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			if(tokenPairDetail == null || !tokenPairDetail.hasDetails()) {
				throw new IAMException(IAMErrorCode.U136);
			}
			JSONObject tokenJson = null;
			final String details = tokenPairDetail.getDetails();
			// Malformed stored details raise JSONException here, which the catch below turns into
			// the same U136 error as missing details.
			tokenJson = new JSONObject(details);
			JSONObject json = null;
			if(key != null) {
				json = tokenJson.optJSONObject(key);
				// With a key the lookup is two levels deep: tokenJson[key][identifier + "_setup"];
				// a missing outer object yields null instead of an exception.
				json = (json != null) ? json.optJSONObject(emailormobile + SETUP_SUFFIX) : null;
			}
			else {
				json = tokenJson.optJSONObject(emailormobile + SETUP_SUFFIX);
			}
			if(json != null && validateUserVerificationCode(user.getZaid(), user.getZUID() + "", json.optString("vcid"), vercode)) {
				// Anything that is not a valid email address is handled as a mobile number.
				if(Util.isValidEmailId(emailormobile)) {
					// For emails, makeLoginNumber is what sets the isPrimary flag.
					RestProtoUtil.POSTonPUT(Accounts.getUserEmailURI(user.getZaid(), user.getZUID(), emailormobile), AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailormobile).setIsPrimary(makeLoginNumber).setIsVerified(true).build());
				}
				else {
					// The verification code field is stored as "0" and the mode comes from umm, so
					// verifying a mobile needs a non-null umm; verifySetupUserEmail passes null
					// and depends on the identifier being an email.
					AccountsProto.Account.User.UserMobile uMobile = AccountsProto.Account.User.UserMobile.newBuilder().setMobile(emailormobile).setCountryCode(json.optString("country_code","")).setVerificationCode("0").setIsVerified(true).setMode(umm.getValue()).build();
					if(makeLoginNumber) {
						// The IAM-format number is built from the ISD code looked up for the
						// stored country code plus the number itself.
						String iamFormatMobile = UserPhone.formatToIAMMobile(SMSUtil.getISDCode(uMobile.getCountryCode()) + "", uMobile.getMobile());
						// In this branch only the mobile screen name is written, not a UserMobile
						// record. It is stored first, and then every other screen name of the user
						// is deleted through a NOT_EQUALS criteria, leaving this number as the
						// only one.
						RestProtoUtil.POSTonPUT(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), iamFormatMobile), AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(iamFormatMobile).setUserMobileStatus(1).build());
						RestProtoUtil.DELETE(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.MOBILESCREENNAME.MOBILE_SCREEN_NAME, Criteria.Comparator.NOT_EQUALS, iamFormatMobile)).build());
					}
					else {
						// When the number does not become the login number, it is stored as a
						// verified UserMobile under its own URI.
						UserMobileURI umuri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), emailormobile);
						RestProtoUtil.POSTonPUT(umuri, uMobile);
					}
				}
				return true;
			}
			return false;
		}
		catch(JSONException e) {
			if(e instanceof JSONException) {
				LOGGER.log(Level.FINE, "@@@ Exception while readingjson object", e);
				// Parse errors surface to callers as U136 rather than as a false result.
				throw new IAMException(IAMErrorCode.U136);
			}
			return false;
		}
		finally{
			com.adventnet.iam.internal.Util.clearCurrentUserCache(user);
		}
	}


	/**
	 * Reuses the unexpired code already pending for this identifier, or else generates and stores
	 * a new one and records its vcid in the token pair details. It then sends the code by SMS or
	 * mail and returns the send result. Reuse means repeated sends within the validity window
	 * deliver the same code instead of invalidating an earlier message. JSON errors are logged and
	 * return false.
	 */
	public static boolean sendSetupVerificationCode(User user,String countryCode,String emailormobile,MobileSMSUseCase msCase, String key) throws IAMException, ResourceException{
		try{
			if(!IAMUtil.isValid(emailormobile)) {
				return false;
			}
			emailormobile = emailormobile.toLowerCase();
			boolean isMobile = !Util.isValidEmailId(emailormobile);
			UserTokenPairDetails tokenPairDetail = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			JSONObject tokenJson = new JSONObject();
			String oldVcid = null, verCode = null, vcid= null;
			JSONObject mainJson = new JSONObject();
			// Without stored details, mainJson and tokenJson stay empty and oldVcid stays null,
			// which forces a fresh code below.
			if(tokenPairDetail != null && tokenPairDetail.hasDetails()) {
				tokenJson = new JSONObject(tokenPairDetail.getDetails());
				JSONObject json = null;
				if(key != null) {
					mainJson = tokenJson.optJSONObject(key);
					if(mainJson != null) {
						json = mainJson.optJSONObject(emailormobile + SETUP_SUFFIX);
					}
					else {
						// A missing key object starts empty; it is attached to tokenJson only if a
						// new vcid has to be written.
						mainJson = new JSONObject();
					}
				}
				else {
					// Without a key, mainJson is the same object as tokenJson, so an entry put
					// into mainJson lands at the top level.
					mainJson = tokenJson;
					json = tokenJson.optJSONObject(emailormobile + SETUP_SUFFIX);
				}
				if(json != null) {
					if(isMobile) {
						// For mobiles the old vcid is reused only when the stored country code
						// matches, so the same number with a different country code gets a new
						// code; countryCode must be non-null here.
						if(countryCode.equals(json.optString("country_code", ""))) {
							oldVcid = json.optString("vcid");
						}
					}
					else {
						oldVcid = json.optString("vcid");
					}
				}
			}
			// With oldVcid still null this lookup returns null without a fetch.
			UserVerificationCode vcode = OTPUtil.getValidUserVerificationCode(user.getZaid(), user.getZUID() + "", oldVcid);
			if (vcode == null) {
				verCode = MailUtil.Generator.VerificationCode.generate();
				// The new code is stored and its vcid returned; this vcid is what the token
				// details record.
				vcid = SMS.addVerificationCode(user.getZaid(), String.valueOf(user.getZUID()), emailormobile, verCode);//Put verification code
			}
			else {
				// Resending the existing code keeps the earlier SMS or mail valid, since both
				// carry the same digits.
				verCode = vcode.getVerificationCode();
				vcid = oldVcid;
			}
			// Storage is rewritten only when a new vcid was created. Example: a pending "v1" that
			// is still valid gives vcid "v1" and no write, while an expired "v1" yields a new vcid
			// that replaces the entry.
			if(!vcid.equals(oldVcid)) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("vcid", vcid);
				if(isMobile) {
					jsonObj.put("country_code", countryCode);
				}
				// An existing record is updated even if it held no details; only when no record
				// exists is one generated.
				if(tokenPairDetail != null) {
					mainJson.put(emailormobile + SETUP_SUFFIX, jsonObj);
					if(key != null) {
						tokenJson = (tokenJson != null) ? tokenJson : new JSONObject();
						tokenJson.put(key, mainJson);
					}
					// With a key, the whole token object, with this key's entry replaced, is
					// saved. Without one, mainJson, which then holds the whole token object, is saved.
					CSPersistenceAPIImpl.updateUserTokenPairDetails(user, (key == null) ? mainJson.toString() : tokenJson.toString());
				}
				else {
					JSONObject emailJson = new JSONObject();
					emailJson.put(emailormobile + SETUP_SUFFIX, jsonObj);
					CSPersistenceAPIImpl.generateUserTokenPairDetails(user, (key == null) ? emailJson.toString() : (new JSONObject().put(key, emailJson)).toString());
				}
			}
			// The code is sent on every call, whether it was reused or newly made.
			return isMobile ? SMS.sendVerificationCode(user, countryCode, emailormobile, verCode, SMSType.verification_sms, msCase) : com.adventnet.iam.internal.Util.sendMailWithCode(user, emailormobile, verCode);
		}
		catch(JSONException ex) {
			LOGGER.log(Level.FINE, "@@@ Exception while reading/writing json object",ex);
			return false;
		}
	}



	/**
	 * Re-delivers the pending unexpired code without generating one. It returns false when there
	 * are no details, no entry, or the code has expired, and the lookup deletes an expired code.
	 * It uses the country code stored with the entry, and SMS always goes out with the
	 * profile_add_mobile_resend use case.
	 */
	public static boolean reSendSetupVerificationCode(User user, String emailormobile, String key) throws IAMException, ResourceException{
		try{
			if(!IAMUtil.isValid(emailormobile)) {
				return false;
			}
			// Lowercased to match the key written by sendSetupVerificationCode.
			emailormobile = emailormobile.toLowerCase();
			UserTokenPairDetails tokenPairDetail = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			if(tokenPairDetail == null || !tokenPairDetail.hasDetails()) {
				return false;
			}
			final String details = tokenPairDetail.getDetails();
			JSONObject tokenJson = new JSONObject(details);
			JSONObject json = null;
			if(key != null) {
				json = tokenJson.optJSONObject(key);
				json = (json != null) ? json.optJSONObject(emailormobile+SETUP_SUFFIX) : null;
			}
			else {
				json = tokenJson.optJSONObject(emailormobile+SETUP_SUFFIX);
			}
			if(json == null) {
				return false;
			}
			String vcid = null;
			String countryCode = null;
			boolean isMobile = !Util.isValidEmailId(emailormobile);
			if(isMobile) {
				// An entry without a stored country code yields "" here.
				countryCode = json.optString("country_code","");
			}
			vcid = json.optString("vcid");
			UserVerificationCode vcode = OTPUtil.getValidUserVerificationCode(user.getZaid(), user.getZUID() + "", vcid);
			if(vcode == null) {
				return false;
			}
			return isMobile ? SMS.sendVerificationCode(user, countryCode, emailormobile, vcode.getVerificationCode(), SMSType.verification_sms, MobileSMSUseCase.profile_add_mobile_resend) : com.adventnet.iam.internal.Util.sendMailWithCode(user, emailormobile, vcode.getVerificationCode());
		}
		catch(JSONException ex) {
			LOGGER.log(Level.FINE, "@@@ Exception while reading/writing json object",ex);
			return false;
		}
	}


	public static boolean sendSetupVerificationSMS(User user,String countryCode,String mobile, boolean isResend,MobileSMSUseCase muCase, String key) throws IAMException, ResourceException{
		// On resend, countryCode and muCase are ignored; the stored country code and the fixed
		// resend use case apply instead.
		return isResend ? reSendSetupVerificationCode(user, mobile, key) : sendSetupVerificationCode(user, countryCode, mobile, muCase, key);
	}	

	public static boolean verifySetupMobile(User user, String emailormobile, String vercode, UserMobileMode umm, boolean makeLoginNumber, String key) throws IAMException, ResourceException{
		// Delegates directly; makeLoginNumber decides between a login screen name and a plain
		// UserMobile record.
		return verifySetupVerificationCode(user, emailormobile, vercode, umm, makeLoginNumber, key);
	}

	public static boolean sendSetupVerificationEmail(User user, String email, boolean isResend, String key) throws IAMException, ResourceException{
		// The null country code and use case are never read on the email path.
		return isResend ? reSendSetupVerificationCode(user, email, key) : sendSetupVerificationCode(user, null, email, null, key);
	}

	public static boolean verifySetupUserEmail(User user, String emailormobile, String vercode, boolean isPrimary, String key) throws IAMException, ResourceException{
		// isPrimary travels as makeLoginNumber and sets the email's isPrimary flag; no mobile mode
		// is needed for emails.
		return verifySetupVerificationCode(user, emailormobile, vercode, null, isPrimary, key);
	}

	/**
	 * Follows the same reuse-or-generate logic as sendSetupVerificationCode, but keeps the entry
	 * in the temp auth token data of the current thread. Its SMS goes out with the tfa_setup use
	 * case. The identifier is not lowercased here, so resend and verify must receive it in the
	 * same form.
	 */
	public static boolean sendUnAuthSetupVerificationCode(User user,String countryCode,String emailormobile) throws IAMException, ResourceException {
		try{
			boolean isMobile = !Util.isValidEmailId(emailormobile);
			JSONObject tempTokenDetail = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
			String oldVcid = null, verCode = null, vcid= null;
			if(tempTokenDetail != null && tempTokenDetail.has(emailormobile+ SETUP_SUFFIX)) {
				// getJSONObject throws JSONException when the value is not an object; the catch
				// below logs it and returns false.
				JSONObject prevSetupDetails = tempTokenDetail.getJSONObject(emailormobile + SETUP_SUFFIX);
				if(isMobile) {
					// As in the authenticated path, a changed country code for a mobile forces a
					// new code, and countryCode must be non-null for mobiles.
					if(countryCode.equals(prevSetupDetails.optString("country_code", ""))) {
						oldVcid = prevSetupDetails.optString("vcid");
					}
				}
				else {
					oldVcid = prevSetupDetails.optString("vcid");
				}
			}
			UserVerificationCode vcode = OTPUtil.getValidUserVerificationCode(user.getZaid(), user.getZUID() + "", oldVcid);
			if (vcode == null) {
				verCode = MailUtil.Generator.VerificationCode.generate();
				vcid = SMS.addVerificationCode(user.getZaid(), String.valueOf(user.getZUID()), emailormobile, verCode);//Put verification code
			}
			else {
				verCode = vcode.getVerificationCode();
				vcid = oldVcid;
			}
			if(!vcid.equals(oldVcid)) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("vcid", vcid);
				if(isMobile) {
					jsonObj.put("country_code", countryCode);
				}
				if(tempTokenDetail == null) {
					tempTokenDetail = new JSONObject();
				}
				tempTokenDetail.put(emailormobile+ SETUP_SUFFIX,jsonObj);
				// The updated details are saved against the token string of the thread's temp auth
				// token, so one must be bound whenever a new vcid is written.
				CSPersistenceAPIImpl.updateTempTokenDetails(user,com.adventnet.iam.internal.Util.getTempAuthTokenFromThreadLocal().getToken(),tempTokenDetail.toString());
			}
			return isMobile ? SMS.sendVerificationCode(user, countryCode, emailormobile, verCode, SMSType.verification_sms,MobileSMSUseCase.tfa_setup) : com.adventnet.iam.internal.Util.sendMailWithCode(user, emailormobile, verCode);
		}
		catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "@@@ Exception while reading/writing json object",ex);
			return false;
		}
	}



	/**
	 * For mobiles it first refuses when MobileNoValidator reports the number's limit exceeded or
	 * the SMS queue reports the zuid's limit exceeded, logging and returning false; emails skip
	 * these checks. It then re-sends the stored unexpired code, or returns false if there is none.
	 */
	public static boolean reSendUnAuthSetupVerificationCode(User user, String emailormobile) throws IAMException, ResourceException{
		try{
			JSONObject tempTokenDetail = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
			if(tempTokenDetail == null || !tempTokenDetail.has(emailormobile+ SETUP_SUFFIX)) {
				return false;
			}
			JSONObject prevSetupDetails = tempTokenDetail.getJSONObject(emailormobile + SETUP_SUFFIX);
			boolean isMobile = !Util.isValidEmailId(emailormobile);
			String vcid = null, countryCode = null;
			if(isMobile) {
				countryCode = prevSetupDetails.optString("country_code","");
				MobileNoValidator mval = new MobileNoValidator(countryCode, emailormobile);
				if(mval.isMobileLimitExceeded() || SMSQueue.isZuidHitLimitExceeded(String.valueOf(user.getZUID()), emailormobile)) {
					LOGGER.log(Level.SEVERE, "Mobile transaction limit exceeded. No more resends");
					return false;
				}
			}
			vcid = prevSetupDetails.optString("vcid");
			// An expired code is deleted by this lookup, so later resends also return false until
			// a new send.
			UserVerificationCode vcode = OTPUtil.getValidUserVerificationCode(user.getZaid(), user.getZUID() + "", vcid);
			if(vcode == null) {
				return false;
			}
			return isMobile ? SMS.sendVerificationCode(user, countryCode, emailormobile, vcode.getVerificationCode(), SMSType.verification_sms, MobileSMSUseCase.profile_add_mobile_resend) : com.adventnet.iam.internal.Util.sendMailWithCode(user, emailormobile, vcode.getVerificationCode());
		}
		catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "@@@ Exception while reading/writing json object",ex);
			return false;
		}
	}


	/**
	 * Throws U136 when the thread's temp token data holds no entry for the identifier. On a
	 * correct code it stores the email, or the mobile with mode umm, as primary and verified, then
	 * clears the user cache. Here the cache is cleared only on success.
	 */
	public static boolean verifyUnAuthSetupVerificationCode(User user, String emailormobile, String vercode, UserMobileMode umm) throws IAMException, ResourceException{
		try{
			JSONObject tempTokenDetail = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
			if(tempTokenDetail == null || !tempTokenDetail.has(emailormobile+ OTPUtil.SETUP_SUFFIX)) {
				throw new IAMException(IAMErrorCode.U136);
			}
			JSONObject prevSetupDetails = tempTokenDetail.getJSONObject(emailormobile + OTPUtil.SETUP_SUFFIX);
			if(OTPUtil.validateUserVerificationCode(user.getZaid(), user.getZUID() + "", prevSetupDetails.optString("vcid"), vercode)) {
				if(Util.isValidEmailId(emailormobile)) {
					RestProtoUtil.POSTonPUT(Accounts.getUserEmailURI(user.getZaid(), user.getZUID(), emailormobile), AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailormobile).setIsPrimary(true).setIsVerified(true).build());
				}
				else {
					AccountsProto.Account.User.UserMobile uMobile = AccountsProto.Account.User.UserMobile.newBuilder().setMobile(emailormobile).setCountryCode(prevSetupDetails.optString("country_code", "")).setVerificationCode("0").setIsVerified(true).setMode(umm.getValue()).setIsPrimary(true).build();
					UserMobileURI umuri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), emailormobile);
					// A mobile record that already exists and is verified is left unchanged; only
					// a missing or unverified one is written.
					UserMobile temp = umuri.GET();
					if(temp == null || !temp.getIsVerified()) {
						RestProtoUtil.POSTonPUT(umuri, uMobile);
					}
				}
				com.adventnet.iam.internal.Util.clearCurrentUserCache(user);
				return true;
			}
			return false;
		}
		catch(JSONException e) {
			if(e instanceof JSONException) {
				LOGGER.log(Level.FINE, "@@@ Exception while readingjson object", e);
				throw new IAMException(IAMErrorCode.U136);
			}
			return false;
		}
	}
	
	/**
	 * Keeps the code itself (not a vcid) under "sms_setup" keyed by the encrypted mobile, and
	 * returns that encrypted mobile as the handle. The stored code and country code are reused
	 * while under TMP_MOBILE_TIME_VALIDITY minutes old, keeping the original created_time, so
	 * resends do not extend the window. Example: validity 5 gives 300000 ms, and a send 200000 ms
	 * after the first reuses its code. The SMS result is not checked.
	 */
	public static String sendTFASetupVerificationCode(User user, String mobile, String countryCode, MobileSMSUseCase usecase, boolean isEnforcement) throws Exception {
		JSONObject tempTokenDetail = CSPersistenceAPIImpl.getTempTokenDetail(isEnforcement, user);
		String encryptedMobile = CryptoUtil.EAREncrypt("accounts.ear.secret.label", mobile, true);
		// Lookup by encryptedMobile only finds the entry if encrypting the same number yields the
		// same string each time.
		JSONObject smsJson = (tempTokenDetail != null) ? (tempTokenDetail.has("sms_setup") ? tempTokenDetail.optJSONObject("sms_setup").optJSONObject(encryptedMobile) : null) : null;
		String vcode = null;
		// A missing created_time counts as 0, which makes the entry look expired and forces a new
		// code.
		if(smsJson != null && (System.currentTimeMillis()-smsJson.optLong("created_time",0L)) <= (AccountsConfiguration.TMP_MOBILE_TIME_VALIDITY.toIntValue() * 60 * 1000)) {
			vcode = smsJson.optString("vcode");
			countryCode = smsJson.optString("country_code");
		}
		else {
			smsJson = new JSONObject();
			vcode = MailUtil.Generator.VerificationCode.generate();
			smsJson.put("country_code", countryCode);
			smsJson.put("vcode", vcode);
			smsJson.put("created_time", System.currentTimeMillis());
		}
		encryptedMobile = CryptoUtil.EAREncrypt("accounts.ear.secret.label", mobile, true);
		// The whole "sms_setup" object is replaced by one holding only this mobile, so any other
		// number's pending entry is dropped.
		tempTokenDetail.put("sms_setup", new JSONObject().put(encryptedMobile, smsJson));
		CSPersistenceAPIImpl.updateTokenDetails(isEnforcement, user, tempTokenDetail);
		SMS.sendVerificationCode(user, countryCode, mobile, vcode, SMSType.verification_sms, usecase);
		return encryptedMobile;
	}

	/**
	 * Always generates a new code and stores it under "sms_setup" → encrypted mobile → key, in a
	 * field named "code" rather than the "vcode" used by sendTFASetupVerificationCode.
	 * resendVerificationCode and verifyAndGetCountryCode read this same path and key. Returns the
	 * encrypted mobile only when the SMS call reports success and null otherwise, though storage
	 * is updated either way.
	 */
	public static String sendVerificationCode(User user,String countryCode, String mobile, MobileSMSUseCase msCase, SMSType smsType, boolean isEnforcemet, String key) throws Exception {
		JSONObject tempTokenDetail = CSPersistenceAPIImpl.getTempTokenDetail(isEnforcemet, user);
		String encryptedMobile = CryptoUtil.EAREncrypt("accounts.ear.secret.label", mobile, true);
		JSONObject smsJson = new JSONObject();
		String vcode = MailUtil.Generator.VerificationCode.generate();
		smsJson.put("code", vcode);
		smsJson.put("country_code", countryCode);
		smsJson.put("created_time", System.currentTimeMillis());
		// This replaces all of "sms_setup", so only one mobile and one key are pending at a time.
		tempTokenDetail.put("sms_setup", new JSONObject().put(encryptedMobile,new JSONObject().put(key,smsJson)));
		CSPersistenceAPIImpl.updateTokenDetails(isEnforcemet, user, tempTokenDetail);
		return SMS.sendVerificationCode(user, countryCode, mobile, vcode, smsType, msCase) ? encryptedMobile : null;
	}

	/**
	 * Re-sends the stored code while it is under TMP_MOBILE_TIME_VALIDITY minutes old and returns
	 * the decrypted mobile on success. It returns null when nothing is stored, the entry has
	 * expired or sending fails. created_time is not refreshed, so resends never lengthen validity.
	 */
	public static String resendVerificationCode(User user, String encryptedMobile, MobileSMSUseCase msCase, SMSType smsType, boolean isEnforcemet, String key) throws Exception {
		JSONObject tempTokenDetail = CSPersistenceAPIImpl.getTempTokenDetail(isEnforcemet, user);
		if(tempTokenDetail.has("sms_setup")) {
			JSONObject smsJson = tempTokenDetail.getJSONObject("sms_setup").optJSONObject(encryptedMobile);
			smsJson = (smsJson != null) ? smsJson.optJSONObject(key) : null;
			if(smsJson != null && (System.currentTimeMillis()-smsJson.optLong("created_time",0L)) <= (AccountsConfiguration.TMP_MOBILE_TIME_VALIDITY.toIntValue() * 60 * 1000)) {
				String mobile = null;
				// The mobile is decrypted inline as an argument and returned only when the send
				// succeeds.
				if(SMS.sendVerificationCode(user, smsJson.getString("country_code"), mobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobile, true), smsJson.optString("code"), smsType, msCase)) {
					return mobile;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the stored country code when vcode matches within the time window, else null; vcode
	 * must be non-null. The entry is not removed here, so the same code keeps matching until it
	 * expires.
	 */
	public static String verifyAndGetCountryCode(User user, String encryptedMobile, String vcode, boolean isEnforcemet, String key) throws Exception{
		JSONObject tempTokenDetail = CSPersistenceAPIImpl.getTempTokenDetail(isEnforcemet, user);
		JSONObject smsJson = tempTokenDetail.optJSONObject("sms_setup");
		smsJson = (smsJson != null) ? smsJson.optJSONObject(encryptedMobile) : null;
		smsJson = (smsJson != null) ? smsJson.optJSONObject(key) : null;
		if(smsJson != null && (System.currentTimeMillis() - smsJson.optLong("created_time",0L)) <= (AccountsConfiguration.TMP_MOBILE_TIME_VALIDITY.toIntValue() * 60 * 1000) && vcode.equals(smsJson.optString("code"))) {
			return smsJson.getString("country_code");
		}
		return null;
	}
	
	/**
	 * Signup validates the whole mobile while other use cases validate SMS sending only. It then
	 * creates a new temp token whose details hold "mobile_verify" → encrypted mobile →
	 * {country_code, vcode}. The returned encrypted mobile and temp token must both come back to
	 * the retry and validate methods, since the pending state lives only in that token.
	 */
	public static JSONObject sendUnauthVerificationCode(User user,String countryCode, String mobileNumber,MobileSMSUseCase useCase) throws Exception {
		
		MobileNoValidator validator = new MobileNoValidator(countryCode, mobileNumber, useCase, IAMUtil.getCurrentRequest(), user);
		if(MobileSMSUseCase.signup==useCase) {
			validator.validateMobile();
		}
		else {
			validator.validateSMS();
		}
		String encryptedMobile = CryptoUtil.EAREncrypt("accounts.ear.secret.label", mobileNumber, true);
		String vcode = MailUtil.Generator.VerificationCode.generate();
		JSONObject mobileVerify = new JSONObject();
		mobileVerify.put(encryptedMobile, new JSONObject().put("country_code", countryCode).put("vcode", vcode));
		JSONObject tokenDetails = new JSONObject().put("mobile_verify", mobileVerify);
		String tempToken = CSPersistenceAPIImpl.generateTempToken(IAMUtil.getCurrentRequest(), user, tokenDetails.toString(), true, com.adventnet.iam.internal.Util.getTempTokenValidity(),TokenType.none.name());
		// Queued rather than sent directly, so returning normally does not mean the SMS was
		// delivered.
		SMSQueue.enqueue(SMSType.verification_sms, user, mobileNumber, countryCode, vcode, useCase);
		return (new JSONObject()).put("encrypt_mobile", encryptedMobile).put("temp_token", tempToken);
	}
	
	/**
	 * Reads the token's "mobile_verify" entry, validates SMS sending again for the decrypted
	 * number, and re-queues the same code. Returns the mobile and country code, or null when the
	 * token lacks details or an entry for encryptedMobile. No time check is made here.
	 */
	public static JSONObject retryUnauthVerificationCode(User user,AuthToken authToken,String encryptedMobile,MobileSMSUseCase useCase) throws Exception {
		if(authToken!= null && authToken.hasAuthTokenDetails()) {
			JSONObject tokenDetails = new JSONObject(authToken.getAuthTokenDetails().getDetails());
			if(tokenDetails.has("mobile_verify")) {
				JSONObject mobileVerify = tokenDetails.optJSONObject("mobile_verify");
				if(mobileVerify.has(encryptedMobile)) {
					JSONObject mobileJson =  mobileVerify.getJSONObject(encryptedMobile);
					String mobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobile, true);
					MobileNoValidator validator = new MobileNoValidator(mobileJson.optString("country_code"), mobile, useCase, IAMUtil.getCurrentRequest(), user);
					validator.validateSMS();
					SMSQueue.enqueue(SMSType.verification_sms, user, mobile, mobileJson.optString("country_code"), mobileJson.optString("vcode"), useCase);
					return (new JSONObject()).put("mobile", mobile).put("country_code", mobileJson.optString("country_code"));
				}
				else {
					LOGGER.log(Level.FINE, "Invalid Encrypted Mobile ::: {0}", encryptedMobile);
				}
			}
		}
		return null;
	}
	
	/**
	 * On a matching code it deletes the temp token, making the code single-use, and returns the
	 * decrypted mobile and country code. A wrong code is logged and returns null with the token
	 * left intact; verCode must be non-null.
	 */
	public static JSONObject validateUnauthVerificationCode(AuthToken authToken,String verCode,String encryptedMobile) throws Exception {
		
		if(authToken != null && authToken.hasAuthTokenDetails()) {
			JSONObject tokenDetails = new JSONObject(authToken.getAuthTokenDetails().getDetails());
			if(tokenDetails.has("mobile_verify")) {
				JSONObject mobileVerify = tokenDetails.optJSONObject("mobile_verify");
				if(mobileVerify.has(encryptedMobile)) {
					JSONObject mobileJson =  mobileVerify.getJSONObject(encryptedMobile);
					if(verCode.equals(mobileJson.optString("vcode"))) {
						CSPersistenceAPIImpl.deleteTempToken(authToken.getToken());
						String mobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobile, true);
						return (new JSONObject()).put("mobile", mobile).put("country_code", mobileJson.optString("country_code"));
					}
					else {
						LOGGER.log(Level.INFO, "Invalid Verification code");
					}
				}
				else {
					LOGGER.log(Level.FINE, "Invalid Encrypted Mobile ::: {0}", encryptedMobile);
				}
			}
		}
		return null;
	}
	
	//VERIFICATION FOR SSO KIT
	public static String sendVerificationCodeForSSOKit(User user, String sessionId, String mobileNo, String countryCode, MobileSMSUseCase useCase, MobileNoValidator validator) throws Exception {
		
		// Validates the mobile, then adds an entry to a memcache hash map keyed by zuid, session
		// and use-case prefix. The entry maps the encrypted "<countryCode>-<mobile>" to JSON
		// holding the encrypted code and its ctime, so several numbers can be pending in one
		// session. Each send writes the map back with a fresh expiry from getTempTokenValidity,
		// and the encrypted string is returned as the handle.
		validator.validateMobile();
		MemCacheKey memCacheKey = MemCacheConstants.getSMSVerifyKey(user.getZuid(), sessionId, useCase.getPrefix());
		Map<String, String> mobileMap = com.adventnet.iam.internal.Util.cacheInternalAPI.getHashMap(MemCacheConstants.OPTIONAL_POOL, memCacheKey);
		if(mobileMap == null) {
			mobileMap = new HashMap<>();
		}
		String vcode = MailUtil.Generator.VerificationCode.generate();
		// resend and validate split this string on "-" to get the country code at index 0 and the
		// number at index 1, e.g. "91-12345" gives ["91","12345"], so neither part may contain a
		// dash.
		String eMobile = CryptoUtil.EAREncrypt("accounts.ear.secret.label", countryCode+"-"+mobileNo, true);
		String eVcode = CryptoUtil.EAREncrypt("accounts.ear.secret.label", vcode, false);
		String smsData = (new JSONObject()).put("vcode", eVcode).put("ctime", System.currentTimeMillis()).toString();
		mobileMap.put(eMobile, smsData.toString());
		com.adventnet.iam.internal.Util.cacheInternalAPI.putHashMap(MemCacheConstants.OPTIONAL_POOL, memCacheKey, (HashMap<String, String>) mobileMap, com.adventnet.iam.internal.Util.getTempTokenValidity());
		SMSQueue.enqueue(SMSType.verification_sms, user, mobileNo, countryCode, vcode, useCase);
		return eMobile;
	}
	
	/**
	 * Missing map means the session expired and a missing entry means an invalid number. An
	 * unexpired entry gets its SMS check repeated and its stored code queued again. An expired
	 * entry is removed from the cache and a session-expired error is thrown.
	 */
	public static void resendVerificationCodeForSSOKit(String encryptedMobile, User user, String sessionId, MobileSMSUseCase useCase) throws Exception {
		
		MemCacheKey memCacheKey = MemCacheConstants.getSMSVerifyKey(user.getZuid(), sessionId, useCase.getPrefix());
		Map<String, String> mobileMap = com.adventnet.iam.internal.Util.cacheInternalAPI.getHashMap(MemCacheConstants.OPTIONAL_POOL, memCacheKey);
		if(mobileMap == null) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.SESSION.EXPIRED"));
		}
		String smsData = mobileMap.remove(encryptedMobile);
		if(smsData == null) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.INVALID.NUMBER"));
		}
		JSONObject smsJSON = new JSONObject(smsData);
		// getTempTokenValidity is scaled by 1000 here, e.g. 300 gives a 300000 ms window; a
		// missing ctime counts as 0 and is treated as expired.
		if((System.currentTimeMillis() - smsJSON.optLong("ctime")) < com.adventnet.iam.internal.Util.getTempTokenValidity()*1000) {
			// stored as "<countryCode>-<mobile>"
			String[] mobileParts = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobile, true).split("-");
			MobileNoValidator validator = new MobileNoValidator(mobileParts[0], mobileParts[1], useCase, IAMUtil.getCurrentRequest(), user);
			validator.validateSMS();
			SMSQueue.enqueue(SMSType.verification_sms, user, mobileParts[1], mobileParts[0], CryptoUtil.EARDecrypt("accounts.ear.secret.label", smsJSON.optString("vcode"), false), useCase);
			// Returns without writing the map back, so the entry removed from the local copy stays
			// in the cache for later resends and validation.
			return;
		}
		// Once the last entry is gone the whole cache key is deleted instead of storing an empty
		// map.
		if(mobileMap.size() == 0) {
			com.adventnet.iam.internal.Util.cacheInternalAPI.deleteCache(MemCacheConstants.OPTIONAL_POOL, memCacheKey);
		}
		else {
			com.adventnet.iam.internal.Util.cacheInternalAPI.putHashMap(MemCacheConstants.OPTIONAL_POOL, memCacheKey, (HashMap<String, String>) mobileMap, com.adventnet.iam.internal.Util.getTempTokenValidity());
		}
		throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.SESSION.EXPIRED"));
	}
	
	/**
	 * The entry is taken out of the local copy of the map. A wrong code on an unexpired entry
	 * throws before any write, so the cached entry survives for another try. A correct or expired
	 * entry has its removal stored, making a matched code single-use. Expiry then throws
	 * session-expired; otherwise the country code and number come from the split encrypted mobile.
	 */
	public static JSONObject validateVerificationCodeForSSOKit(String encryptedMobile, User user, String sessionId, MobileSMSUseCase useCase, String code) throws Exception {
		
		MemCacheKey memCacheKey = MemCacheConstants.getSMSVerifyKey(user.getZuid(), sessionId, useCase.getPrefix());
		Map<String, String> mobileMap = com.adventnet.iam.internal.Util.cacheInternalAPI.getHashMap(MemCacheConstants.OPTIONAL_POOL, memCacheKey);
		if(mobileMap == null) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.SESSION.EXPIRED"));
		}
		String smsData = mobileMap.remove(encryptedMobile);
		if(smsData == null) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.INVALID.NUMBER"));
		}
		JSONObject smsJSON = new JSONObject(smsData);
		boolean isExpired = (System.currentTimeMillis() - smsJSON.optLong("ctime")) > com.adventnet.iam.internal.Util.getTempTokenValidity()*1000;
		String vCode = CryptoUtil.EARDecrypt("accounts.ear.secret.label", smsJSON.optString("vcode"), false);
		if(!isExpired && !vCode.equals(code)) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_VERIFICATION_CODE.getCode()).setCustomErrorMessage(StatusCode.INVALID_VERIFICATION_CODE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.PHONE.INVALID.BACKUP.CODE"));
		}
		// Reached for a correct or expired code; persisting the smaller map is what consumes the
		// entry.
		if(mobileMap.size() == 0) {
			com.adventnet.iam.internal.Util.cacheInternalAPI.deleteCache(MemCacheConstants.OPTIONAL_POOL, memCacheKey);
		}
		else {
			com.adventnet.iam.internal.Util.cacheInternalAPI.putHashMap(MemCacheConstants.OPTIONAL_POOL, memCacheKey, (HashMap<String, String>) mobileMap, com.adventnet.iam.internal.Util.getTempTokenValidity());
		}
		if(isExpired) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.SESSION.EXPIRED"));
		}
		String[] mobileParts = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobile, true).split("-");
		return new JSONObject().put("country_code", mobileParts[0]).put("mobile", mobileParts[1]);
	}
}
