/*
 * Manages the signed-in user's SMS numbers for multi-factor sign-in as a REST resource. create
 * sends a one-time code to a new number, or resends it when the request carries a digest, and
 * returns an encryptedMobile value. update and delete take an encrypted number as the resource id:
 * update either resends the code or checks it and stores the number as a verified TFA record, and
 * delete removes the record after checking the MFA policy. fetchAll lists the verified TFA
 * numbers. Every call resolves the user through IAMUtil.getCurrentUser. The OTP calls are keyed by
 * the current OAuth token's session unique ID, so the send and the check use the same session key.
 */
package com.zoho.accounts.api.handlers.account.user;

import static com.zoho.iam.rest.exception.ICRESTErrorCode.RESOURCE_NOT_FOUND;

import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.signin.factors.MobileAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.UserMobileMode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ErrorCode;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MFAMobileResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(MFAMobileResource.class.getName());

	/**
	 * Starts a number registration. The request fields mobile, countrycode and digest are read
	 * first. String.valueOf turns a missing countrycode or digest into the text "null" rather than
	 * null, while mobile is only cast and may stay null. Errors already built as ICRESTException
	 * pass through unchanged; any other failure is logged and mapped to a REST error below.
	 */
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		String mobileNumber = (String) resourceObject.get("mobile");
		String countryCode = String.valueOf(resourceObject.get("countrycode"));
		String digest = String.valueOf(resourceObject.get("digest"));
		User user = IAMUtil.getCurrentUser();
		try {
			// The SMS mode check comes before any lookup or send. A user the MFA rules reject gets
			// INVALID_USER with a localized message that names the SMS display name.
			if(!Util.isUserAllowedForMfa(user, String.valueOf(AccountsConstants.MFAPreference.SMS.dbValue()))) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(StatusCode.USER_NOT_ALLOWED_FOR_MFA.getCode()).setCustomErrorMessage(StatusCode.USER_NOT_ALLOWED_FOR_MFA.getMessage() + " : "+AccountsConstants.MFAPreference.SMS.getDisplayName()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.ERROR.USER.CANNOT.ENABLE", AccountsConstants.MFAPreference.SMS.getDisplayName()));
			}
			// The validator is built from the current request and user. Only the first-send branch
			// below uses it.
			MobileNoValidator mobileValidator = new MobileNoValidator(countryCode, mobileNumber, AccountsInternalConst.MobileSMSUseCase.tfa_setup, IAMUtil.getCurrentRequest(), user);
			// Any stored mobile record for this user and number blocks registration, whatever its
			// mode. When the existing record is a recovery number, the localized message says so
			// instead of the generic "already exists" text.
			AccountsProto.Account.User.UserMobile mobileBuilder = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobileNumber)); 
			if(mobileBuilder != null) {
				String statusMsg=I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.NUMBER.ALREADY.EXIST");
				if(mobileBuilder.getMode() == UserMobileMode.RECOVERY_NUMBER.getValue()){
					statusMsg=I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.NUMBER.ALREADY.EXISTS.RECOVERY");
				}
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode()).setCustomErrorMessage(StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", statusMsg);
			}
			// A valid digest means the code was already sent, so this is the resend path. The
			// number is encrypted here as countryCode-mobile, for example "91" and "9876543210"
			// become the encrypted form of "91-9876543210". The resend uses the tfa_setup_resend
			// use case and echoes the caller's digest back.
			if(IAMUtil.isValid(digest)) {
				String eMobile = CryptoUtil.EAREncrypt("accounts.ear.secret.label", countryCode+"-"+mobileNumber, true);
				OTPUtil.resendVerificationCodeForSSOKit(eMobile, user, AccountsUtil.getCurrentOAuthToken().getSessionUniqueID(), AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend);
				restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.MOBILE_OTP_SENT.getCode()).setMessage(StatusCode.MOBILE_OTP_SENT.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.GENERAL.OTP.SUCCESS", mobileNumber));
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("encryptedMobile", eMobile).put("digest", digest)));
			}
			else {
				// On a first send, OTPUtil produces the encrypted number itself and is given the
				// validator built above. The response digest is the fixed literal "digest", not a
				// value taken from the request.
				String eMobile = OTPUtil.sendVerificationCodeForSSOKit(user, AccountsUtil.getCurrentOAuthToken().getSessionUniqueID(), mobileNumber, countryCode, AccountsInternalConst.MobileSMSUseCase.tfa_setup, mobileValidator);
				restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.MOBILE_OTP_SENT.getCode()).setMessage(StatusCode.MOBILE_OTP_SENT.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.SUCCESS.VERIFICATION.CODE.SENT", mobileNumber));
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("encryptedMobile", eMobile).put("digest", "digest")));
			}
		} catch(ICRESTException ex) {
			throw ex;
		}  catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error occurred while sending otp", ex);
			// Each known ResourceException code maps to INVALID_FIELD_VALUE with its own localized
			// text. All of them use the INVALID_MOBILE custom code except AS108, which uses
			// SMS_LIMIT_EXCEEDED. Any other code falls through to GENERAL_ERROR, which keeps the
			// original code and description.
			if (ex instanceof ResourceException) {
				ErrorCode errorCode = ((ResourceException) ex).getErrorCodeObj();
				if (errorCode == IAMErrorCode.U116) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.INVALID.NUMBER"));
				} else if (errorCode == IAMErrorCode.U132) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.LINKED.WITH.TOO.MANY.ACCOUNTS"));
				} else if (errorCode == IAMErrorCode.AS110) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.TRANSACTION.FROM.OTHER.LOCATION"));
				} else if (errorCode == IAMErrorCode.AS111) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.SPAM.ATTACK.TRANSACTION.BLOCKED"));
				} else if (errorCode == IAMErrorCode.AS101) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.SPAM.MOBILE.NUMBER"));
				} else if (errorCode == IAMErrorCode.AS106) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.COUNTRY.TRANSACTION.BLOCKED"));
				} else if (errorCode == IAMErrorCode.AS108) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.SMS_LIMIT_EXCEEDED.getCode()).setCustomErrorMessage(StatusCode.SMS_LIMIT_EXCEEDED.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.TRANSACTION.LIMIT.EXCEEDED"));
				} else if (errorCode == IAMErrorCode.AS109) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.COUNTRY.LIMIT.EXCEEDED"));
				}
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(errorCode.getErrorCode()).setCustomErrorMessage(errorCode.getDescription()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
			// A failure that is not a ResourceException carries no code to keep, so the generic
			// GENERAL_ERROR status is used.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}

	}

	/**
	 * Works in one of two modes, chosen by is_resend. Resend sends the code again to the encrypted
	 * number. Otherwise the submitted code is checked and the number is saved as a verified TFA
	 * number.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String encryptedMobileNumber, ResourceObject resourceObject) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		try {
			if(!Util.isUserAllowedForMfa(user, String.valueOf(AccountsConstants.MFAPreference.SMS.dbValue()))) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(StatusCode.USER_NOT_ALLOWED_FOR_MFA.getCode()).setCustomErrorMessage(StatusCode.USER_NOT_ALLOWED_FOR_MFA.getMessage() + " : "+AccountsConstants.MFAPreference.SMS.getDisplayName()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.ERROR.USER.CANNOT.ENABLE", AccountsConstants.MFAPreference.SMS.getDisplayName()));
			}
			// A resend returns straight away and writes nothing. The encrypted id from the URI is
			// passed to OTPUtil unchanged.
			if(resourceObject.getBoolean("is_resend")) {
				OTPUtil.resendVerificationCodeForSSOKit(encryptedMobileNumber, user, AccountsUtil.getCurrentOAuthToken().getSessionUniqueID(), AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend);
				restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.MOBILE_OTP_SENT.getCode()).setMessage(StatusCode.MOBILE_OTP_SENT.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.GENERAL.OTP.SUCCESS"));
				return new WriteResourceObject(restURI);
			}
			// When the code is accepted, this returns JSON whose country_code and mobile fields
			// supply the number stored below. The check uses the same session key as the send.
			JSONObject mobileJSON = OTPUtil.validateVerificationCodeForSSOKit(encryptedMobileNumber, user, AccountsUtil.getCurrentOAuthToken().getSessionUniqueID(), AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend, (String) resourceObject.get("code"));
			// Looks for an existing primary TFA number. When none is found, the new number becomes
			// primary, so the first number registered is primary and later ones are not.
			UserMobile primaryUserMobile = (UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.MODE, UserMobileMode.TFA_NUMBER.getValue()).and(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_PRIMARY, true))).build());
			boolean isPrimary = primaryUserMobile == null;
			// optString yields an empty string for a missing key rather than failing. The record
			// is stored as already verified, with verification code "0" and mode TFA_NUMBER.
			UserMobile userMobileBuilder = UserMobile.newBuilder().setCountryCode(mobileJSON.optString("country_code")).setMobile(mobileJSON.optString("mobile")).setVerificationCode("0").setIsVerified(true).setMode(UserMobileMode.TFA_NUMBER.getValue()).setIsPrimary(isPrimary).build();
			RestProtoUtil.POST(Accounts.getUserMobileURI(user.getZaid(), user.getZuid()), userMobileBuilder);
			restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.MOBILE_REGISTRATION_SUCCESS.getCode()).setMessage(StatusCode.MOBILE_REGISTRATION_SUCCESS.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.SUCCESS.OTP.CONFIGURATION"));
			return new WriteResourceObject(restURI);
		} catch(ICRESTException ex) {
			throw ex;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while verifying and registering Mobile Number", ex);
			// Only U132 (too many accounts) gets its own message here. Other resource errors keep
			// their code and description under GENERAL_ERROR.
			if (ex instanceof ResourceException) {
				if (((ResourceException) ex).getErrorCodeObj() == IAMErrorCode.U132) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.ERROR.LINKED.WITH.TOO.MANY.ACCOUNTS"));
				}
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) ex).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) ex).getErrorCodeObj().getDescription()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
	}
	
	/**
	 * Decrypts the id with the same secret label that create uses for encryption. The policy check
	 * runs before the delete, and the MFA preference changes only after a delete succeeds. Returns
	 * false, without a success message, when no record was deleted.
	 */
	@Override
	public boolean delete(ICRESTUri restURI, String encryptedMobileNumber) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		try {
			String mobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobileNumber, false);
			// By default deletion is allowed and MFA stays on. Both flags can change only when
			// this is the user's single SMS number.
			boolean allowedToDelete = true, disableMFA = false;
			int smsMode = AccountsConstants.MFAPreference.SMS.dbValue();
			// Maps each configured MFA mode to the number of items the user has set up for it. A
			// null map skips the checks, so the delete goes ahead.
			Map<Integer, Integer> userConfiguredModesVsCount = WebClientUtil.getUserConfiguredModesVsCount(user);
			// Removing the only SMS number needs another configured mode allowed by the MFA policy
			if(userConfiguredModesVsCount != null && userConfiguredModesVsCount.containsKey(smsMode) && userConfiguredModesVsCount.get(smsMode)==1) {
				// With a policy in place, deletion is allowed only if the user has set up some
				// other mode the policy lists. For example, a policy listing only SMS finds no
				// other mode and the delete is refused. A policy that also lists a mode already in
				// the map allows it.
				List<String> mfaPolicyModeList = Util.getUserAuthDomainMFAPolicyModesList(user);
				if(mfaPolicyModeList!=null && !mfaPolicyModeList.isEmpty()) {
					allowedToDelete = false;
					for (String mfaMode : mfaPolicyModeList) {
						// Policy modes arrive as strings and are parsed so they can be compared
						// with the integer keys of the map.
						int mode = IAMUtil.getInt(mfaMode);
						if(userConfiguredModesVsCount.containsKey(mode) && smsMode != mode) {
							allowedToDelete = true;
							break;
						}
					}
				}
				else {
					// With no policy, removing the last SMS number is allowed. When SMS is the
					// only configured mode (map size 1), the MFA preference is changed after the
					// delete.
					disableMFA = userConfiguredModesVsCount.size() == 1;
				}
			}
			if(!allowedToDelete) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getCode()).setCustomErrorMessage(StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.ERROR.USER.CANNOT.DISABLE"));
			}
			// The criteria limits the delete to the TFA_NUMBER mode. A record for the same number
			// stored in another mode, such as a recovery number, is not matched.
			boolean isDeleted = RestProtoUtil.DELETE(Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobile).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.MODE, UserMobileMode.TFA_NUMBER.getValue())).build());
			if(isDeleted) {
				// The preference change depends on both the successful delete and the earlier
				// single-mode check.
				if(disableMFA) {
					WebClientUtil.changeMFAPreference(user, 0, -1);
				}
				restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.MOBILE_DELETED_SUCCESS.getCode()).setMessage(StatusCode.MOBILE_DELETED_SUCCESS.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.MFA.MOBILE.SUCCESS.DELETE"));
			}
			return isDeleted;
		} catch(ICRESTException ex) {
			throw ex;
		} catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Error while deleting mobile", ex);
			if (ex instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) ex).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) ex).getErrorCodeObj().getDescription()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
	}
	
	/**
	 * Returns one JSON object per verified TFA number, built by MobileAuthFactor from the record,
	 * the user and the current request. Unlike the other methods there is no separate
	 * ICRESTException clause: the not-found error thrown inside the try also goes through the
	 * catch below and Util.getICRESTException.
	 */
	@Override
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		try {
			// Both conditions must hold, verified and in TFA mode. Recovery numbers and unverified
			// entries are left out.
			UserMobile[] userMobiles = (UserMobile[]) RestProtoUtil.GETS(Accounts.getUserMobileURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true).and(Accounts.RESOURCE.USERMOBILE.MODE, UserMobileMode.TFA_NUMBER.getValue())).build());
			if(userMobiles!=null && userMobiles.length > 0) {
				List<ResourceObject> mobileObjectList = new ArrayList<ResourceObject>();
				for (UserMobile userMobile : userMobiles) {
					JSONObject mobileJson = new MobileAuthFactor(userMobile, user, IAMUtil.getCurrentRequest()).toJson();
					mobileObjectList.add(new DefaultResourceObject(mobileJson));
				}
				return mobileObjectList;
			}
			// A null or empty result becomes RESOURCE_NOT_FOUND with the USER_MOBILE_NOT_EXISTS
			// code, so an empty list is never returned.
			throw new ICRESTException(RESOURCE_NOT_FOUND).setCustomErrorCode(StatusCode.USER_MOBILE_NOT_EXISTS.getCode()).setCustomErrorMessage(StatusCode.USER_MOBILE_NOT_EXISTS.getMessage());
		} catch (Exception ex) {
			// Every failure here is logged at WARNING, including the not-found case, while the
			// other methods log at SEVERE.
			LOGGER.log(Level.WARNING, "Exception when fetching user device : ", ex);
			throw Util.getICRESTException(ex);
		}
	}

}
