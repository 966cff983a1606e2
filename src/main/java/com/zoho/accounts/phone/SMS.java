package com.zoho.accounts.phone;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.resource.ResourceException;

/**
 * Verification codes sent to a mobile number: a code is kept as the user's UserVerificationCode resource (its
 * identifier, the vcid, is what callers hold on to) and sent by SMSQueue as a text or a call. A vcid still
 * valid (Util.getValidUserVerificationCode) makes a resend send the same code again.
 */
public class SMS {

	/** What is sent; the integer value is the type kept in the SMS audit. */
	public enum SMSType {
		/**
		 * Integer values are ordinals, and the audit holds 0 for sms through 4 for
		 * notification_sms. New types go at the end, and the existing order must not change.
		 */
		sms(MobileTransactionTypes.sms), verification_sms(MobileTransactionTypes.sms), verification_call(MobileTransactionTypes.voice_call),
		one_time_password(MobileTransactionTypes.sms), notification_sms(MobileTransactionTypes.notification);

		private final MobileTransactionTypes transactionType;

		SMSType(MobileTransactionTypes transactionType) {
			this.transactionType = transactionType;
		}

		public int getIntegerValue() {
			return ordinal();
		}

		public MobileTransactionTypes getTransactionType() {
			return transactionType;
		}

		public static SMSType valueOf(int integerValue) {
			// An integer outside 0..4 throws ArrayIndexOutOfBoundsException.
			return values()[integerValue];
		}
	}

	/** The operations a mobile transaction provider offers. */
	public enum MobileTransactionTypes {
		/**
		 * These are ordinals too: sms is 0, voice_call 1, phoneid 2 and notification 3.
		 */
		sms, voice_call, phoneid, notification;

		public int getIntegerValue() {
			return ordinal();
		}
	}

	/** Keeps the code for the user's mobile number or email address; returns its vcid. */
	public static String addVerificationCode(String zaid, String zuid, String mobileOrEmail, String code) throws ResourceException {
		AccountsProto.Account.User.UserVerificationCode uvc = AccountsProto.Account.User.UserVerificationCode.newBuilder()
				.setMobileNo(mobileOrEmail).setVerificationCode(code).setCreatedTime(System.currentTimeMillis()).build();
		// The vcid is the id the server gives to the new resource.
		return Accounts.getUserVerificationCodeURI(zaid, zuid).POST(uvc).getResourceInstance();
	}

	/** Sends the code kept for the user as the type (an SMSType's integer value) says; the message is the mobile verification message. */
	public static boolean sendUserPhoneVerification(String zaid, String zuid, String mobile, String code, int type, String countryCode, String langCode, String langVariant, String appDownloadContent, MobileSMSUseCase usecase) throws ResourceException {
		// type must be the integer value of an SMSType; any other value throws.
		SMSType smsType = SMSType.valueOf(type);
		// A call carries only the code, so no message text is built.
		String message = smsType == SMSType.verification_call ? null : SMSUtil.getMobileVerificationMessage(Long.parseLong(zuid), langCode, appDownloadContent);
		return SMSQueue.enqueue(smsType, zaid, zuid, mobile, countryCode, SMSUtil.getTelesignLanguageCode(langCode, langVariant), code, message, usecase);
	}

	/** Sends the code of the vcid while it is valid, else a new code; returns the vcid of the code sent. */
	public static String sendVerificationCode(String zaid, String zuid, String mobile, String countryCode, String langCode, String langVariant, String message, SMSType type, String vcid, MobileSMSUseCase usecase) throws ResourceException {
		// A vcid that Util.isValid rejects skips the lookup and always gets a new code.
		AccountsProto.Account.User.UserVerificationCode old = Util.isValid(vcid) ? Util.getValidUserVerificationCode(zaid, zuid, vcid) : null;
		String code;
		// The old code is reused only for the same number. A vcid that is expired or belongs to
		// another number gets a new code and vcid.
		if (old != null && old.getMobileNo().equals(mobile)) {
			code = old.getVerificationCode();
		} else {
			code = MailUtil.Generator.VerificationCode.generate();
			vcid = addVerificationCode(zaid, zuid, mobile, code);
		}
		// A failed enqueue returns null, even though a new code may already have been stored.
		return SMSQueue.enqueue(type, zaid, zuid, mobile, countryCode, SMSUtil.getTelesignLanguageCode(langCode, langVariant), code, message, usecase) ? vcid : null;
	}

	/** As above for a user's own mobile number, whose country code the user's mobile resource holds. */
	public static String sendVerificationCode(String zuid, String mobile, SMSType type, String vcid, String message, MobileSMSUseCase usecase) throws ResourceException, IAMException {
		User user = Util.USERAPI.getUser(Long.parseLong(zuid));
		AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), zuid, mobile).GET();
		// When there is no mobile resource for the number, the country code is null.
		return sendVerificationCode(user.getZaid(), zuid, mobile, um != null ? um.getCountryCode() : null, user.getLanguage(), null, message, type, vcid, usecase);
	}

	/** Sends the given code to the user. */
	public static boolean sendVerificationCode(User user, String countryCode, String mobile, String code, SMSType type, MobileSMSUseCase usecase) {
		// No code is stored here; the caller keeps track of it.
		return SMSQueue.enqueue(type, user, mobile, countryCode, code, usecase);
	}

	public static String sendVerificationCodeSMS(String zuid, String mobile, String oldVcid, MobileSMSUseCase usecase) throws ResourceException, IAMException {
		User user = Util.USERAPI.getUser(Long.parseLong(zuid));
		// The text is in the user's language, with no app download content.
		return sendVerificationCode(zuid, mobile, SMSType.verification_sms, oldVcid, SMSUtil.getMobileVerificationMessage(user.getZUID(), user.getLanguage(), null), usecase);
	}

	public static String sendVerificationCodeCALL(String zuid, String mobile, String oldVcid, MobileSMSUseCase usecase) throws ResourceException, IAMException {
		return sendVerificationCode(zuid, mobile, SMSType.verification_call, oldVcid, null, usecase);
	}

	/** Whether the code is the one of the user's vcid, and still valid. */
	public static boolean validateCode(String zuid, String code, String vcid) throws ResourceException, IAMException {
		User user = Util.USERAPI.getUser(Long.parseLong(zuid));
		AccountsProto.Account.User.UserVerificationCode uvc = Util.getValidUserVerificationCode(user.getZaid(), zuid, vcid);
		// Unlike verifyCode, a match does not delete the code.
		return uvc != null && uvc.getVerificationCode().equals(code);
	}

	/** Whether the code is the one of the user's vcid, still valid, and sent to this mobile number; a match uses it up. */
	public static boolean verifyCode(User user, AccountsProto.Account.User.UserMobile mobile, String code, String vcid) throws ResourceException {
		AccountsProto.Account.User.UserVerificationCode uvc = Util.getValidUserVerificationCode(user.getZaid(), String.valueOf(user.getZUID()), vcid);
		// Both the code and the number it was sent to must match.
		if(uvc == null || !uvc.getVerificationCode().equals(code) || !uvc.getMobileNo().equals(mobile.getMobile())) {
			return false;
		}
		// Deleted on a match, so the same code cannot be verified twice.
		Accounts.getUserVerificationCodeURI(user.getZaid(), String.valueOf(user.getZUID()), vcid).DELETE();
		return true;
	}
}
