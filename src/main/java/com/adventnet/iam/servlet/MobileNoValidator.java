/*
 * Checks a phone number before an SMS or voice call is sent to it. The constructor rejects a bad
 * country code or number and builds the full number with its dialing code. Most checks compute
 * once, store the answer with a matching isInit flag, and return the stored value on later calls.
 * validateMobile and validateSMS run fixed sequences of checks and throw an IAMException whose
 * error code names the first one that fails. The cached flags have no synchronization.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.IAMSpamStatus;
import com.adventnet.iam.internal.IAMSpamUtil;
import com.adventnet.iam.internal.Util;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto.MobileCount;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.phone.PhoneIdentity;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.phone.SMSUtil.Recommendation;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileNoValidator {

	private String mobile;
	private String countryCode;
	private String fullMobile;
	private String ipAddress;

	private String userAgent;
	private String referer;

	private MobileSMSUseCase usecase;

	/**
	 * Each isInit flag records that its paired result was computed; results stay false until then.
	 */
	private boolean isInitPhoneId,isInitMobileLimit,isMobileLimitExceeded,isUserMobileCountExceeded,isInitUserMobileCountExceeded,isInitSpamNumber,isSpamNumber,isInitValidMobileWithCountryCode,isValidMobileWithCountryCode,isInitUnverifiedCountrySignupCount,isUnverifiedCountrySignupCountExceeded,isInitUserAttemptingFromOtherLocation,isUserAttemptingFromOtherLocation;

	private User user;
	private int dialingCode;

	private static final Logger LOGGER = Logger.getLogger(MobileNoValidator.class.getName());

	public MobileNoValidator(String countryCode, String mobile) throws IAMException {
		// With no use case, request or user, the header and IP fields stay null and the use-case
		// checks treat the number as neither an add nor a call operation.
		this(countryCode, mobile, null,null,null);
	}

	public MobileNoValidator(String countryCode, String mobile,MobileSMSUseCase usecase,HttpServletRequest request,User user) throws IAMException {
		// The country code is checked first, so a bad country yields ZCC100 even when the number
		// is also bad.
		if (Util.isValidCountryCode(countryCode)) {
			if (IAMUtil.isValidPhoneNumber(mobile)) {
				this.mobile = mobile;
				this.countryCode = countryCode;
				this.dialingCode = SMSUtil.getISDCode(this.countryCode);
				// The int dialing code is prefixed to the national number, e.g. 91 and
				// "9876543210" give "919876543210".
				this.fullMobile = this.dialingCode + mobile;
				this.usecase = usecase;
				this.userAgent = request != null ? request.getHeader("User-Agent") : null;
				this.referer = request != null ? request.getHeader("Referer") : null;
				this.ipAddress = request != null ? IAMUtil.getRemoteUserIPAddress(request) : null;
				this.user = user;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.U116);
			}
		} else {
			throw new IAMException(IAMException.IAMErrorCode.ZCC100);
		}
	}

	public String getCompleteMobileNo() {
		return fullMobile;
	}

	public String getMobileNo() {
		return mobile;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getIAMFormatMobile(){
		return UserPhone.formatToIAMMobile(dialingCode+"", mobile);
	}
	
	public boolean isValidMobileWithCountryCode() {
		if(!isInitValidMobileWithCountryCode) {
			try {

				// Country codes in the excluded list count as valid without library parsing.
				if(AccountsConfiguration.PHONEID_EXCLUDED_COUNTRY_CODES.checkCommaSpearatedList(countryCode,false)) {
					isValidMobileWithCountryCode = true;
				}

				if(!isValidMobileWithCountryCode) {
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					PhoneNumber phoneNo = phoneUtil.parse(mobile, countryCode);
					// The parsed national number must equal the input exactly, so "09876543210"
					// parses to 9876543210, fails the comparison and is rejected.
					isValidMobileWithCountryCode = phoneUtil.isValidNumber(phoneNo) && mobile.equals(phoneNo.getNationalNumber()+"");
				}

			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"@@@PhoneUtil PhoneNumberUtil Exception while parsing mobile number",e);
			}
			// Set even after a parse exception, so a number that failed to parse stays cached as
			// invalid.
			isInitValidMobileWithCountryCode = true;
		}
		return isValidMobileWithCountryCode;
	}
	
	public boolean isMobileLimitExceeded() {
		if(!isInitMobileLimit) {
			if(SMSQueue.isMobileHitLimitExceeded(this.fullMobile)) {
				isMobileLimitExceeded = true;
			}
			isInitMobileLimit = true;
		}
		return isMobileLimitExceeded;
	}
	
	public boolean isUserMobileCountExceeded() throws IAMException{
		// Only computed for phone-add use cases; for others it returns false without marking init.
		if(!isInitUserMobileCountExceeded && usecase!=null && usecase.isPhoneAddOperation()) {
			SystemResource.MobileCountURI mcuri = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"", mobile));
			MobileCount mc = (MobileCount) RestProtoUtil.GET(mcuri);
			int limit = IAMUtil.getInt(AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue());
			// The count must be strictly above the limit, so a count equal to the limit passes.
			if (mc != null && mc.getCount() > limit) {
				isUserMobileCountExceeded = true;
			}
			isInitUserMobileCountExceeded = true;
		}
		return isUserMobileCountExceeded;
	}
	
	public boolean isBlockedCountry(){
		// Not cached: SMSUtil is asked again on each call.
		return SMSUtil.isCountryBlocked(countryCode, usecase);
	}
	
	/**
	 * Reports failure by throwing; isInitPhoneId is set only after every check passes, so a failed
	 * check runs again on the next call.
	 */
	public void isPhoneIDValid() throws IAMException {
		if(!isInitPhoneId) {
			// The whole phone ID lookup is skipped unless the setting is "true".
			if("true".equals(AccountsConfiguration.getConfiguration("phoneid.validation.isrequired","true"))) {
				PhoneIdentity phoneIdentity = SMSUtil.getPhoneIdentityFromString(SMSQueue.getPhoneIDResponse(fullMobile, usecase, ipAddress,countryCode));
				if(phoneIdentity == null){
					throw new IAMException(IAMErrorCode.PH105);
				}
				if(phoneIdentity.isErrorOccurred()) {
					// The use case may be null when the validator was built without one.
					LOGGER.log(Level.WARNING,"User PhoneId response is not valid for Mobile :: {0}, Usecase :: {1}",new Object[] {mobile,usecase != null ? usecase.name() : null});
					throw new IAMException(IAMErrorCode.PH105);
				}
				if(usecase!=null && usecase.isPhoneAddOperation()) {
					// A recommendation other than allow blocks only above the score limit, e.g.
					// 601 blocks and 600 passes with the default of 600; allow never blocks here.
					if(phoneIdentity.getRecommendation()!=Recommendation.allow 
								&& phoneIdentity.getPhoneIdScore()>Integer.parseInt(AccountsConfiguration.getConfiguration("score.limit", "600"))) {
						LOGGER.log(Level.WARNING,"PhoneId risk score for the user is high. Blocked user from sending SMS/voicecall transaction. Mobile :: {0}",mobile);
						throw new IAMException(IAMErrorCode.AS112);
					}
					if(!phoneIdentity.isValidPhoneNumber()) {
						LOGGER.log(Level.WARNING,"Blocked phone Id response for {0}, PhoneType {1}, CleansedCode {2}, blockListing Code {3}" , new Object[] {phoneIdentity.getPhoneNumber(),phoneIdentity.getPhoneType(),phoneIdentity.getCleansedCode(),phoneIdentity.getBlockedCode()});
						throw new IAMException(IAMErrorCode.PH105);
					}
					// Type code 5 requires the IP's country to match the phone identity's country;
					// a null IPInfo counts as a mismatch.
					if(phoneIdentity.getTypeCode() ==5 ) {
						IPInfo ip = null;
						// The AS113 thrown inside this try is caught by the catch below and
						// rethrown as AS111, so callers get AS111 both for a country mismatch and
						// for lookup errors.
						try {
							ip = IPInfo.getIPInfo(ipAddress);
							boolean isIpValid = ip!=null?ip.getCountryCode().equalsIgnoreCase(phoneIdentity.getCountryCode()):false;
							if(!isIpValid) {
								LOGGER.log(Level.WARNING,"IP check failed for Mobile number {0}",mobile);
								throw new IAMException(IAMErrorCode.AS113);
							}

						} catch (Exception e) {
							LOGGER.log(Level.WARNING,"Exception when validation Phone Identity IP check for Mobile {0}, Exception trace :: {1} ",new Object[] {mobile,e});
							throw new IAMException(IAMErrorCode.AS111);
						}
					}
				}
				// Unlike the checks above, this applies to any call use case, not only add
				// operations.
				if(phoneIdentity.getTypeCode() == 6 && (usecase!=null && usecase.isCallOperation())) {
					LOGGER.log(Level.WARNING,"Call operation not allowed for phoneType :: {0}, for mobile :: {1}",new Object[] {phoneIdentity.getPhoneType(),mobile});
					throw new IAMException(IAMErrorCode.AS114);
				}
			}
			isInitPhoneId=true;
		}
	}
	
	public boolean isSpamNumber() {
		if(!isInitSpamNumber) {
			String newPhoneNumber = getIAMFormatMobile();
			try {
				// Any use case other than the three signup ones, null included, is treated as an
				// existing account.
				boolean isExistingAccount = usecase!=MobileSMSUseCase.signup && usecase!=MobileSMSUseCase.signup_resend && usecase!=MobileSMSUseCase.signup_update;
				IAMSpamStatus spamResponse = IAMSpamUtil.getPhoneNumberAsResponse(ipAddress, referer, userAgent, isExistingAccount, newPhoneNumber, user);
				if(spamResponse!=null) {
					// Only a "SPAM" status sets true; a null response or an exception leaves
					// false, which is still cached.
					isSpamNumber = "SPAM".equals(spamResponse.getSpamStatus());
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Error while checking spam status for Mobile Number",e);
			}
			isInitSpamNumber = true;
		}
		return isSpamNumber;
	}
	
	public boolean isUnverifiedCountryBasedSignupCountExceeded() {
		if(!isInitUnverifiedCountrySignupCount) {
			// Only signup and signup_resend are counted, not signup_update, and the count must
			// exceed the limit (default 50), so 51 blocks.
			if((usecase == AccountsInternalConst.MobileSMSUseCase.signup || usecase == AccountsInternalConst.MobileSMSUseCase.signup_resend) 
					&& Util.getUnverifiedCountryBasedSignupCount(countryCode) > IAMUtil.getInt(AccountsConfiguration.getConfiguration("countrycode.limit.count.block", "50"))) {
				isUnverifiedCountrySignupCountExceeded = true;
			}
			isInitUnverifiedCountrySignupCount = true;
		}
		return isUnverifiedCountrySignupCountExceeded;
	}
	
	public boolean isUserAttemptingFromOtherLocation() throws IAMException {
		if(!isInitUserAttemptingFromOtherLocation) {
			if(SMSUtil.isUserAttemptingFromOtherLocation(countryCode, ipAddress)) {
				isUserAttemptingFromOtherLocation = true;
			}
			isInitUserAttemptingFromOtherLocation = true;
		}
		return isUserAttemptingFromOtherLocation;
	}
	
	/**
	 * The order fixes which error code wins when several checks fail. Blocked-country and mobile
	 * hit-limit checks run only in validateSMS. The format and country-signup checks are shared
	 * with it and cached, so calling both methods computes them once.
	 */
	public void validateMobile() throws IAMException {
		if(!isValidMobileWithCountryCode()) {
			LOGGER.log(Level.WARNING,"PhoneLibrary util validation failed with Mobile No:: {0}, Country :: {1}, Usecase :: {2}",new Object[] {this.mobile,this.countryCode,this.usecase.name()});
			throw new IAMException(IAMErrorCode.U116);
		}
		if(isUserMobileCountExceeded()) {
			LOGGER.log(Level.WARNING,"User Mobile associated to too many accounts Mobile No:: {0}, Country :: {1}, Usecase :: {2}",new Object[] {this.mobile,this.countryCode,this.usecase.name()});
			throw new IAMException(IAMErrorCode.U132);
		}
		if(isUserAttemptingFromOtherLocation()) {
			LOGGER.log(Level.WARNING,"User attempting transaction from other location. IPAddress ::{0}. Blocked user from sending SMS/voicecall transaction. Mobile No:: {1}, Country :: {2}, Usecase :: {3}",new Object[] {this.ipAddress,this.mobile,this.countryCode,this.usecase.name()});
			throw new IAMException(IAMErrorCode.AS110);
		}
		if(isUnverifiedCountryBasedSignupCountExceeded()) {
			LOGGER.log(Level.WARNING,"Country based limit exceeded. Blocked user from sending SMS/voicecall transaction. Mobile No:: {0}, Country :: {1}, Usecase :: {2}",new Object[] {this.mobile,this.countryCode,this.usecase.name()});
			throw new IAMException(IAMErrorCode.AS109);
		}
		// Throws its own error codes from the phone identity checks rather than returning a flag.
		isPhoneIDValid();
		if(isSpamNumber()) {
			LOGGER.log(Level.WARNING,"Spam Number. Blocked user from sending SMS/voicecall transaction.Mobile No:: {0}, Country :: {1}, Usecase :: {2}",new Object[] {this.mobile,this.countryCode,this.usecase.name()});
			throw new IAMException(IAMErrorCode.AS101);
		}		
	}
	
	/**
	 * Runs the send-time checks: format, blocked country, per-number hit limit, and the country
	 * signup count.
	 */
	public void validateSMS() throws IAMException {
		if(!isValidMobileWithCountryCode()) {
			LOGGER.log(Level.WARNING,"PhoneLibrary util validation failed with Mobile No:: {0}, Country :: {1}, Usecase :: {2}",new Object[] {this.mobile,this.countryCode,this.usecase.name()});
			throw new IAMException(IAMErrorCode.U116);
		}
		if(isBlockedCountry()) {
			LOGGER.log(Level.WARNING,"CountryCode {0} is blocked. Blocked user from sending SMS/voicecall transaction. Mobile No:: {1}, Usecase :: {2}",new Object[] {this.countryCode,this.mobile,this.usecase.name()});
			throw new IAMException(IAMErrorCode.AS106);
		}
		if(isMobileLimitExceeded()) {
			LOGGER.log(Level.WARNING,"Mobile transaction limit exceeded for user.Mobile No:: {0}, Country :: {1}, Usecase :: {2}",new Object[] {this.mobile,this.countryCode,this.usecase.name()});
			throw new IAMException(IAMErrorCode.AS108);
		}
		if(isUnverifiedCountryBasedSignupCountExceeded()) {
			LOGGER.log(Level.WARNING,"Country based limit exceeded. Blocked user from sending SMS/voicecall transaction. Mobile No:: {0}, Country :: {1}, Usecase :: {2}",new Object[] {this.mobile,this.countryCode,this.usecase.name()});
			throw new IAMException(IAMErrorCode.AS109);
		}						
	}
	
}
