/*
 * REST handler for the current user's SMS mobile MFA numbers. create and the verification path of
 * update pass the work to MfaICRESTUtil with the SMS preference, while the resend path of update
 * and delete call OTPUtil and the Accounts mobile URI directly. Each method reads the user and
 * servlet request from IAMUtil's current-request context. An ICRESTException thrown inside is
 * rethrown unchanged, and any other failure is logged and turned into an ICRESTException carrying
 * a status code and a localized message.
 */
package com.zoho.accounts.webclient.handlers.account.user.mfa;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.factors.MobileAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.MfaICRESTUtil;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ErrorCode;
import com.zoho.resource.ResourceException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MFAMobileResource extends ICRESTResourceHandler
{
	
	/**
	 * Shared by all three handlers to log unexpected failures at SEVERE before they are mapped to
	 * REST errors.
	 */
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(MFAMobileResource.class.getName()); 
	
	/**
	 * Adds a mobile for SMS MFA through the shared helper; its failures reach the caller only as
	 * ICRESTException values.
	 */
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resobject) throws ICRESTException 
	{
		
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		try
		{
			// Passes the current user and the SMS MFA preference, so the helper acts only for the
			// logged-in user.
			return MfaICRESTUtil.create(restURI, resobject, request, AccountsConstants.MFAPreference.SMS, false, IAMUtil.getCurrentUser());
		}
		catch(ICRESTException ie)
		{
			// Rethrown as is so errors the helper already shaped are not replaced by the generic
			// error built in the catch below.
			throw ie;
		}
		catch(Exception exp)
		{
			
			LOGGER.log(Level.SEVERE, "Error while sending otp",exp);
			// Known ResourceException codes become INVALID_FIELD_VALUE errors, each with its own
			// localized message; any other exception type falls to the general error at the end.
			if(exp instanceof ResourceException)
			{
				ErrorCode ex = ((ResourceException)exp).getErrorCodeObj();
				
				if(ex == IAMException.IAMErrorCode.U116)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.INVALID.NUMBER"));
				}
				else if(ex == IAMException.IAMErrorCode.U132)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.LINKED.WITH.TOO.MANY.ACCOUNTS"));
				}
				else if(ex == IAMException.IAMErrorCode.AS110)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.TRANSACTION.FROM.OTHER.LOCATION"));
				}
				else if(ex == IAMException.IAMErrorCode.AS111)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.SPAM.ATTACK.TRANSACTION.BLOCKED"));
				}
				else if(ex == IAMException.IAMErrorCode.AS101)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.SPAM.MOBILE.NUMBER"));
				}
				else if (ex == IAMException.IAMErrorCode.AS106)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.COUNTRY.TRANSACTION.BLOCKED"));
				}
				else if (ex == IAMException.IAMErrorCode.AS108)
				{
					// AS108 is the only branch in this chain whose custom code is
					// SMS_LIMIT_EXCEEDED; every other listed code reports INVALID_MOBILE.
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.SMS_LIMIT_EXCEEDED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.SMS_LIMIT_EXCEEDED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.TRANSACTION.LIMIT.EXCEEDED"));
				}
				else if(ex == IAMException.IAMErrorCode.AS109)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.COUNTRY.LIMIT.EXCEEDED"));
				}
				
				else
				{
					// Unlisted codes keep the original error code and description but show the
					// generic localized text.
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(ex.getErrorCode()).setCustomErrorMessage(ex.getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
				}
			}
			else
			{
				
				// Exceptions other than ResourceException carry no code to pass on, so the generic
				// status code is used.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
		 
	}

	/**
	 * resId is an encrypted mobile identifier; whether the body holds "code" decides between a
	 * resend and a verification.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String resId, ResourceObject resobject) throws ICRESTException 
	{
		
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		try
		{
			User user = IAMUtil.getCurrentUser();
			if(!resobject.has("code"))
			{
				
				// No code given: resend the verification code to the mobile
				String mobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", resId, true);
				// resId is replaced by the value the OTP sender returns, and that value goes back
				// to the client as encryptedMobile.
				resId = OTPUtil.sendTFASetupVerificationCode(user, mobile, null, AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend, false);
				// The decrypted number is passed as an argument to the localized success message.
				restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_OTP_SENT.getCode()).setMessage(IAMStatusCode.StatusCode.MOBILE_OTP_SENT.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.SUCCESS.VERIFICATION.CODE.SENT", mobile));
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("encryptedMobile",resId)));
			}
			
			// The helper also returns the plain number under the custom property
			// "decryptedmobile", which is needed to fetch the stored mobile record.
			WriteResourceObject wro = MfaICRESTUtil.update(restURI, resId, resobject, request, AccountsConstants.MFAPreference.SMS, false, user);
			AccountsProto.Account.User.UserMobile userPhone = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), wro.getCustomProperties().get("decryptedmobile")).GET();
			// Removed after the lookup so the plain number does not stay among the response's
			// custom properties.
			wro.removeCustomProperty("decryptedmobile");
		
			UserPreference upref = user.getUserPreference();
			// The time zone and language fall back to the system defaults when the user has none
			// set.
			String utz = user.getTimezone()!=null ? user.getTimezone() : Util.getDefaultTimeZone();
			String ulang = user.getLanguage()!=null ? user.getLanguage() : Util.getDefaultLanguage();
			// The request locale is used only if even the default language is null.
			Locale locale = ulang!=null ? new Locale(ulang): request.getLocale();
			// A time zone string that fails Util.isValid falls back to the JVM default zone.
			TimeZone tz = Util.isValid(utz) ? TimeZone.getTimeZone(utz) : TimeZone.getDefault();
			// The user's own date format is used when it passes Util.isValid, and the default
			// format otherwise.
			DateFormat df = new SimpleDateFormat((upref != null && Util.isValid(upref.getDateFormat())) ? upref.getDateFormat() : Util.getDefaultDateFormat(), locale);
			df.setTimeZone(tz);
			MobileAuthFactor mob = new MobileAuthFactor(userPhone, user,request);
			// The auth factor's JSON is extended with the record's created time and country code,
			// plus the dialing code looked up from that country code, stored under the key
			// "dailing_code".
			JSONObject backupNumber = mob.toJson().put("created_time", userPhone.getCreatedTime()).put("country_code", userPhone.getCountryCode()).put("dailing_code",SMSUtil.getISDCode(userPhone.getCountryCode()));
			// Rewrites created_time with the user's date format and time zone built above.
			WebClientUtil.includeFormatedTimeInJson(df, backupNumber, "created_time");
			wro.setResourceObject(new DefaultResourceObject(backupNumber));
			return wro;
		}
		catch(ICRESTException ie)
		{
			// Already-formed REST errors pass through without being wrapped again.
			throw ie;
		}
		catch(Exception exp)
		{
			
			LOGGER.log(Level.SEVERE, "Error while verify and register mobile",exp);
			
			if(exp instanceof ResourceException)
			{
				// In update, only U132 gets a specific message; every other code keeps its own
				// code and description under the generic text.
				if (((ResourceException)exp).getErrorCodeObj() == IAMException.IAMErrorCode.U132)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.LINKED.WITH.TOO.MANY.ACCOUNTS"));
				}
				else
				{
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)exp).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)exp).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
				}
			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
		
	}
	
	/**
	 * Returns true only after a successful delete; every other outcome throws.
	 */
	public boolean delete(ICRESTUri uri, String resId) throws ICRESTException 
	{
		User user = IAMUtil.getCurrentUser();
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try
		{
			// If decryption yields no valid number, the method skips straight to the
			// invalid-identifier error.
			String mobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", resId, false);
			if(Util.isValid(mobile))
			{
				// Maps each configured MFA mode's database value to the number of entries
				// configured for it.
				Map<Integer, Integer> configuredModes = WebClientUtil.getUserConfiguredModesVsCount(user);
				int mfaMode = AccountsConstants.MFAPreference.SMS.dbValue();
				// When SMS is not configured, nothing is deleted and the invalid-mobile error is
				// thrown.
				if(configuredModes != null && configuredModes.containsKey(mfaMode)) 
				{
					// Checked before any change, so a refused user keeps both the number and the
					// MFA setting.
					boolean allowedToDelete = com.zoho.accounts.internal.util.Util.isUserAllowedToDeleteMFAMode(user, configuredModes, mfaMode);
					if(!allowedToDelete)
					{
						throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MFA.ERROR.USER.CANNOT.DISABLE"));
					}	
					// Deleting the only configured mobile turns MFA off
					boolean disableMFA = configuredModes.get(mfaMode) == 1 && configuredModes.size() == 1;
					// The flag is computed from counts taken before the delete: {SMS:1} gives
					// true, while {SMS:2} or SMS plus any other mode gives false.
					Accounts.UserMobileURI umURI = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobile);
					// If DELETE returns false, control falls through to the invalid-mobile error
					// below.
					if(umURI.DELETE())
					{
						if(disableMFA) 
						{
							// Runs only when the deleted number was the only configured MFA entry.
							WebClientUtil.changeMFAPreference(user, 0, -1);
						}
						// Runs after the deletion and any preference change, so the cache is
						// cleared once both have been applied.
						TicketManager.clearCurrentUserCache();
						uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_DELETED_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.MOBILE_DELETED_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.SUCCESS.DELETE"));
						return true;
					}
				}
			}	
			// Reached when decryption fails, SMS is not a configured mode, or the delete returns
			// false.
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.MFA.MOBILE.ERROR.INVALID.NUMBER"));
		}
		catch(ICRESTException ie)
		{
			throw ie;
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Error while deleting mobile",exp);
			if(exp instanceof ResourceException)
			{
				// Resource errors keep their own code and description under the generic localized
				// message.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)exp).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)exp).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			// Any other exception is reported with the generic status code.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
		
	}
}
