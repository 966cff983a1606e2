/*
 * Resends the pending two-factor setup code for the number given as the parent URI identifier. It
 * finds the vcid that the add-mobile handler stored in the user's token-pair details. It refuses
 * if that entry is older than TMP_MOBILE_TIME_VALIDITY minutes. Otherwise it loads the code record
 * and, if the code is still within TMP_TOKEN_VALIDTY minutes, sends the same code again unless a
 * send limit is hit. No new code is generated, so a resend leaves any code the user already
 * received valid.
 */
package com.zoho.accounts.webclient.handlers.mfa.setup.mobile;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSQueue;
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

public class MobileResendResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(MobileResendResource.class.getName());

	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		// The number comes from the URI, and the country code comes from a query parameter rather
		// than from the body.
		String mobile = (String) uri.getParentIdentifier();
		User user = IAMUtil.getCurrentUser();
		String countryCode = request.getParameter("cc");
		WriteResourceObject wro = new WriteResourceObject(uri, identifier).setResourceObject(resourceObject);

		try {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			String vcid = null;
			if (tokenPairDetails != null && tokenPairDetails.hasDetails()) {
				String details = tokenPairDetails.getDetails();
				JSONObject json = new JSONObject(details);
				String data = json.optString(mobile);
				// When the number has no entry, the isValid check fails and vcid stays null. The
				// request then falls through to the final error response.
				if(Util.isValid(data)) {
					// json is reassigned to the number's own entry, so created_time below is read
					// from that entry and not from the outer map.
					json = new JSONObject(data);
					vcid = json.optString("vcid");
				}
				
				AccountsProto.Account.User.UserVerificationCode vcode = null;
				
				if (Util.isValid(vcid)) {
					long mobileCreatedTime = (Long) json.get("created_time");
					// This window measures the age of the stored entry, separately from the code's
					// own age checked below. For example, with a setting of 30, an entry 1860000
					// ms old exceeds 1800000 and is refused.
					if (System.currentTimeMillis() - mobileCreatedTime > AccountsConfiguration.TMP_MOBILE_TIME_VALIDITY.toIntValue() * 60 * 1000) {
						return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TFA.BANNER.MOBILE.TIME.EXCEEDED")).addCustomProperty("message", "Mobile validity time expired.").addCustomProperty("status", "error");
					}

					vcode = Accounts.getUserVerificationCodeURI(user.getZaid(), Long.valueOf(user.getZUID()), vcid).GET();
				}
				// A missing code record or an expired code skips the send and falls through to the
				// "Invalid token details" reply.
				if (vcode != null && (System.currentTimeMillis() - vcode.getCreatedTime()) <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000) {

					MobileNoValidator mval = new MobileNoValidator(countryCode, mobile, AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend, request, user);
					// Two limits are checked: the validator's per-number limit and the SMS queue's
					// per-user limit for this number. If either is exceeded, the reply is an error
					// and nothing is sent.
					if(!mval.isMobileLimitExceeded() && !SMSQueue.isZuidHitLimitExceeded(String.valueOf(user.getZUID()), mobile)) {
						SMS.sendUserPhoneVerification(user.getZaid(), String.valueOf(user.getZUID()), mobile, vcode.getVerificationCode(), SMS.SMSType.sms.getIntegerValue(), countryCode, user.getLanguage(), null, null, AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend);
						return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.USER.ACTIONS.CODE.SENT")).addCustomProperty("message", "Verification code sent").addCustomProperty("status", "success");
					}else {
						return wro.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TRANSACTION.LIMIT.EXCEEDED")).addCustomProperty("message", "Mobile transaction limit exceeded. No more resends").addCustomProperty("status", "error");
					}
				}
			}
			// Reached when there are no token-pair details, no entry for the number, no vcid, or
			// no valid code.
			return wro.addCustomProperty("status", "error").addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.ERROR.INVALID.MOBILE.NUMBER")).addCustomProperty("message", "Invalid token details");
		} catch (Exception e1) {
			LOGGER.log(Level.SEVERE, "@@@@Exception while sending verification code : ", e1);
			String supportEmail = AccountsConfiguration.getConfigurationValue(AccountsConfiguration.SUPPORT_EMAILID.getConfigName());
			return wro.addCustomProperty("status", "exception").addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TFA.BANNER.TRY.OTHER.OPTION", supportEmail)).addCustomProperty("message", "Error occured during resend code.");
		}
	}
}
