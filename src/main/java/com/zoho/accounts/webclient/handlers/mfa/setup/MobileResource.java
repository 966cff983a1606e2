/*
 * Handles the first step of adding a mobile number for two-factor setup. It reads the number and
 * country code from the request body, then takes one of three paths: it reports a code that is
 * still pending, it rejects a number the user already has, or it validates the number, creates a
 * verification code, stores the code's id and a timestamp in the user's token-pair details, and
 * sends the code by SMS. The stored JSON is keyed by mobile number and holds "vcid" and
 * "created_time". The resend and verify handlers read that JSON, so this create must run before
 * either of them. Failures inside the try block come back as status properties on the response
 * rather than being thrown.
 */
package com.zoho.accounts.webclient.handlers.mfa.setup;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MobileResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(MobileResource.class.getName());

	public WriteResourceObject create(ICRESTUri uri, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String mobile = (String) resourceObject.get("ph");
		String countryCode = (String) resourceObject.get("cc");
		User user = IAMUtil.getCurrentUser();
		WriteResourceObject wro = new WriteResourceObject(uri).setResourceObject(resourceObject);

		try {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			if (tokenPairDetails != null && tokenPairDetails.hasDetails()) {
				String details = tokenPairDetails.getDetails();
				// The details JSON maps a mobile number to an object with vcid and created_time.
				// Only the entry for the requested number is checked here.
				JSONObject json = new JSONObject(details);
				// A code is already pending for this number, and is still valid
				if (json.has(mobile) && System.currentTimeMillis() - json.getJSONObject(mobile).getLong("created_time") <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000) {
					// Returns without sending another SMS while the pending code is inside the
					// window. For example, with TMP_TOKEN_VALIDTY at 15 the window is 15*60*1000 =
					// 900000 ms, so an entry created 600000 ms ago takes this path.
					return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.USER.ACTIONS.CODE.SENT")).addCustomProperty("message", "Verification Code Sent")
							.addCustomProperty("status", "success");
				}
			}
			// A stored UserMobile record for this number ends the request with error code U118.
			// The user is pointed to the profile phone-numbers page and no code is created.
			AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), Long.valueOf(user.getZUID()), mobile).GET();
			if (um != null) {
				return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TFA.BANNER.MOBILE.ALREADY.FOR.RECOVERY", "/home#profile/phonenumbers")).addCustomProperty("message", "Mobile already exists").addCustomProperty("status", "error").addCustomProperty("code", IAMException.IAMErrorCode.U118);
			}
			MobileNoValidator mnv = new MobileNoValidator(countryCode, mobile, AccountsInternalConst.MobileSMSUseCase.tfa_setup, request, user);
			// Validation failures surface as exceptions in the catch block below. Certain
			// IAMException codes there get their own messages.
			mnv.validateMobile();

			String verCode = MailUtil.Generator.VerificationCode.generate();
			// Only the returned vcid is stored in the token-pair details, not the code itself. The
			// resend and verify handlers use that id to load the code record.
			String vcid = SMS.addVerificationCode(user.getZaid(), String.valueOf(user.getZUID()), mobile, verCode);

			// Remember the pending code id and creation time per mobile number
			JSONObject jsonObj = new JSONObject();
			// A fresh object replaces the whole details string. The stored details therefore hold
			// one pending number at a time.
			jsonObj.put(mobile, new JSONObject().put("vcid", vcid).put("created_time", System.currentTimeMillis()));
			String details = jsonObj.toString();

			// The choice depends on whether a token-pair record exists, not on whether it had
			// details. An existing record is updated, and a new one is generated only when none
			// was found.
			if (tokenPairDetails != null) {
				CSPersistenceAPIImpl.updateUserTokenPairDetails(user, details);
			} else {
				CSPersistenceAPIImpl.generateUserTokenPairDetails(user, details);
			}
			// The SMS goes out only after the code id is persisted, so a send failure still leaves
			// a pending entry that the early return at the top will hit on the next create until
			// the code expires; resend sends it meanwhile.
			SMS.sendUserPhoneVerification(user.getZaid(), String.valueOf(user.getZUID()), mobile, verCode, SMS.SMSType.sms.getIntegerValue(), countryCode, user.getLanguage(), null, null, AccountsInternalConst.MobileSMSUseCase.tfa_setup);

			return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.USER.ACTIONS.CODE.SENT")).addCustomProperty("message", "Code sent successfully").addCustomProperty("status", "success");

		} catch (Exception e1) {
			LOGGER.log(Level.SEVERE, "@@@@Exception while adding mobile: ", e1);
			// The status is set to exception before any mapping. Each branch below and the final
			// fallback return that same status with their own messages.
			wro.addCustomProperty("status", "exception");
			IAMException e;
			// Only these specific IAMException codes get tailored messages. Any other exception,
			// or an IAMException with an unlisted code, falls through to the generic reply.
			if (e1 instanceof IAMException) {
				e = (IAMException) e1;

				if (e.getErrorCodeObj() == IAMException.IAMErrorCode.U116) {
					return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.ERROR.INVALID.MOBILE.NUMBER")).addCustomProperty("message", "Invalid Mobile Number").addCustomProperty("status", "exception");
				}
				if (e.getErrorCodeObj() == IAMException.IAMErrorCode.AS108) {
					return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TRANSACTION.LIMIT.EXCEEDED")).addCustomProperty("message", "Mobile transaction limit exceeded").addCustomProperty("status", "exception");
				}
				if (e.getErrorCodeObj() == IAMException.IAMErrorCode.AS111) {
					return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.SMS.BLOCKED.ANTISPAM")).addCustomProperty("message", "Blocked as spam mobile").addCustomProperty("status", "exception");
				}
				if (e.getErrorCodeObj() == IAMException.IAMErrorCode.AS106) {
					return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.SMS.COUNTRY.BLOCKED")).addCustomProperty("message", "Country blocked").addCustomProperty("status", "exception");
				}
				if (e.getErrorCodeObj() == IAMException.IAMErrorCode.U132) {
					return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TFA.BANNER.MOBILE.COUNT.EXCEEDED")).addCustomProperty("message", "Mobile linked to too many accounts").addCustomProperty("status", "exception");
				}
				if (e.getErrorCodeObj() == IAMException.IAMErrorCode.AS101) {
					return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.ERROR.SPAM.MOBILE.RESTRICTED")).addCustomProperty("message", "Marked as SPAM Number").addCustomProperty("status", "exception");
				}
				if (e.getErrorCodeObj() == IAMException.IAMErrorCode.AS110) {
					return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.CROSS.COUNTRY.SMS.BLOCKED")).addCustomProperty("message", "User attempting from different locatoin").addCustomProperty("status", "exception");
				}
			}
			// The configured support email address is inserted into the generic message that
			// suggests trying another option.
			String supportEmail = AccountsConfiguration.getConfigurationValue(AccountsConfiguration.SUPPORT_EMAILID.getConfigName());
			return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TFA.BANNER.TRY.OTHER.OPTION", supportEmail)).addCustomProperty("message", "Error occured during adding mobile.").addCustomProperty("status", "exception");
		}
	}
}
