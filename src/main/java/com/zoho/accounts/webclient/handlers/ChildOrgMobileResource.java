/*
 * Sends and resends SMS verification codes for mobile numbers during child-org signup, capped by a
 * daily per-organisation SMS counter in the AUDIT cache. create checks the cap and rejects numbers
 * already tied to a user. It then sends the code and returns the encrypted mobile with a
 * re-encrypted temp token. update takes those two values back, decrypts the token, resolves it to
 * an auth token and resends. Both methods check the cap before sending and increment the counter
 * only after a successful send. The counter key is built the same way in checkSMSLimitReached and
 * increaseSMSCount.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handler for Mobile Phone
 */
public class ChildOrgMobileResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(ChildOrgMobileResource.class.getName());

	
	/**
	 * Create (Send Verification Code) Resource for Mobile Phone
	 */
	@Override
	public WriteResourceObject create(ICRESTUri restURI,ResourceObject resourceObj) throws ICRESTException
	{
		try {
			// Runs first, so a request over the limit sends nothing and does no user lookup.
			ChildOrgMobileResource.checkSMSLimitReached();
			String mobileno = (String)resourceObj.get("mobile_no");
			String countryCode = (String)resourceObj.get("countrycode");
			// Numbers are looked up as "<ISD code>-<mobile_no>", with the ISD code taken from the
			// submitted country code.
			String phSecurityValue = SMSUtil.getISDCode(countryCode) + "-" + mobileno;
			
			// This ICRESTException is raised inside the try, so the generic catch below logs it
			// and passes it through ICRESTException.getInstance.
			if(Util.USERAPI.getUser(phSecurityValue) != null) {
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage());
			}
			
			JSONObject result = OTPUtil.sendUnauthVerificationCode(null, countryCode, mobileno, AccountsInternalConst.MobileSMSUseCase.signup);
			WriteResourceObject wResURIObj = new WriteResourceObject(restURI);
			String encryptedTempToken = result.getString("temp_token");
			// The OTP temp token is encrypted again under the "accounts.ear.secret.label" key
			// before going to the client. update reverses it with EARDecrypt using the same label
			// and flag, so the two calls must change together.
			String emailEncryptTempToken = CryptoUtil.EAREncrypt("accounts.ear.secret.label", encryptedTempToken, true);
			wResURIObj.addCustomProperty("encrypt_mobile", result.getString("encrypt_mobile"));
			wResURIObj.addCustomProperty("temp_token", emailEncryptTempToken);
			// Counted only after the SMS was sent and the response built, so a failed send does
			// not use up the daily quota.
			ChildOrgMobileResource.increaseSMSCount();
			
			return wResURIObj;
		} catch (IAMException e) {
			LOGGER.log(Level.SEVERE, "Exception while sending OTP to childorg", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(e.getErrorDescription())
			.setCustomErrorCode(e.getErrorCode());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while sending OTP to childorg", e);
			throw ICRESTException.getInstance(e);
		}
	}
	
	/**
	 * Update (Resend Verification Code) Resource for Mobile Phone
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI,String identifier,ResourceObject resourceObj) throws ICRESTException
	{
		try 
		{
			ChildOrgMobileResource.checkSMSLimitReached();
			String emailEncryptTempToken = (String) resourceObj.get("temp_token");
			String encryptedMobileno = (String)resourceObj.get("encrypt_mobile");
			// Decrypting the value returned by create gives back the raw temp token issued by
			// OTPUtil.
			String tempToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", emailEncryptTempToken, true);
			
			// The temp token is resolved through the REST proto layer to its auth-token details.
			// An unknown or expired token yields null and is reported as an invalid temp_token
			// field.
			AccountsProto.Account.User.AuthToken authTokenObj = (AccountsProto.Account.User.AuthToken) RestProtoUtil.getAuthTokenURI(tempToken).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).GET();
			
			if(authTokenObj == null)
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE, "temp_token");
			}
			// The resend uses the encrypted mobile exactly as the client returned it, along with
			// the same signup use case as create.
			JSONObject result = OTPUtil.retryUnauthVerificationCode(null, authTokenObj, encryptedMobileno, AccountsInternalConst.MobileSMSUseCase.signup);
			if(result == null)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage("Error occurred at resend");
			}
			WriteResourceObject wResURIObj = new WriteResourceObject(restURI);
			// Echoed unchanged so the client can chain further resends with the same pair of
			// values.
			wResURIObj.addCustomProperty("encrypt_mobile", encryptedMobileno);
			// hand back the encrypted token so a further resend can decrypt it again
			wResURIObj.addCustomProperty("temp_token", emailEncryptTempToken);
			ChildOrgMobileResource.increaseSMSCount();
			return wResURIObj;
		} catch (IAMException e) {
			LOGGER.log(Level.SEVERE, "Exception while resending verification code", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(e.getErrorDescription())
			.setCustomErrorCode(e.getErrorCode());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while resending verification code", e);
			throw ICRESTException.getInstance(e);
		}
	}
	
	/**
	 * Reads today's counter for the current user's organisation and throws
	 * MAX_ACCOUNT_LIMIT_REACHED once it reaches "partner.childorg.sms.count" (default 1000). With
	 * the default, a stored count of 999 passes and 1000 throws. A missing or invalid cached value
	 * counts as 0, and so does a disabled cache. In those cases only a configured limit of 0 or
	 * less blocks.
	 */
	public static void checkSMSLimitReached() throws Exception {
		User zUser = IAMUtil.getCurrentUser();
		int smsCountPerDay = 0;
		if(BeanProxy.isCacheEnabled()) {
			String ulang = Util.isValid(zUser.getLanguage()) ? zUser.getLanguage() : Util.getDefaultLanguage();
			String zoid = String.valueOf(zUser.getZOID());
			// The key combines the ZOID with the current date formatted "dd_MM_YYYY" in the user's
			// language, or the default one. It must match the key in increaseSMSCount, or counts
			// would be read from a different entry than the one incremented.
			String cntPerDay = MemCacheUtil.get(MemCacheConstants.AUDIT, MemCacheConstants.getPartnerOrgSmsLimitKey(zoid, Util.getDateFormat(zUser, ulang, "dd_MM_YYYY").format(new Date()))); 
			if(Util.isValid(cntPerDay)) {
				smsCountPerDay = IAMUtil.getInt(cntPerDay);
			}
		}
		int childOrgSmsCount = IAMUtil.getInt(AccountsConfiguration.getConfiguration("partner.childorg.sms.count", "1000"));
		if(smsCountPerDay >= childOrgSmsCount) {
			LOGGER.log(Level.INFO, "Partner-chilod org mobile onboard SMS limit reached :: {0}", new Object[]{zUser.getZOID()});
			throw new ICRESTException(ICRESTErrorCode.MAX_ACCOUNT_LIMIT_REACHED).setCustomErrorMessage("SMS limit reached for partner");
		}
	}
	
	/**
	 * Adds one to the same per-organisation, per-date AUDIT entry that checkSMSLimitReached reads.
	 * When the cache is disabled it does nothing.
	 */
	public static void increaseSMSCount() {
		User zUser = IAMUtil.getCurrentUser();
		if(BeanProxy.isCacheEnabled()) {
			String ulang = Util.isValid(zUser.getLanguage()) ? zUser.getLanguage() : Util.getDefaultLanguage();
			long zoid = zUser.getZOID();
			MemCacheInternalUtil.increment(MemCacheConstants.AUDIT, MemCacheConstants.getPartnerOrgSmsLimitKey(String.valueOf(zoid), Util.getDateFormat(zUser, ulang, "dd_MM_YYYY").format(new Date())));
		}
	}
}
