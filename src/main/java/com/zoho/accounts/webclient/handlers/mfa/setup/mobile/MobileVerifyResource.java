/*
 * Completes two-factor SMS setup by comparing the "code" parameter with the verification code
 * whose id was stored for the number. If the code matches and is within TMP_TOKEN_VALIDTY minutes,
 * the number becomes the primary 2FA mobile and SMS 2FA is enabled. The user's other sessions are
 * then closed and a status mail is sent. Finally the token-pair details and the code record are
 * deleted, so that code cannot verify again. A missing entry, a wrong code and an expired code all
 * produce the same U117 reply.
 */
package com.zoho.accounts.webclient.handlers.mfa.setup.mobile;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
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

public class MobileVerifyResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(MobileVerifyResource.class.getName());

	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String mobile = (String) uri.getParentIdentifier();
		User user = IAMUtil.getCurrentUser();
		String countryCode = request.getParameter("cc");
		// If the code parameter is absent, verCode is null and the equals call below throws. The
		// catch turns that into the generic exception reply.
		String verCode = request.getParameter("code");
		WriteResourceObject wro = new WriteResourceObject(uri, identifier).setResourceObject(resourceObject);
		try {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			String vcid = null;
			if (tokenPairDetails != null && tokenPairDetails.hasDetails()) {
				String details = tokenPairDetails.getDetails();
				JSONObject json = new JSONObject(details);
				String data = json.optString(mobile);
				if (Util.isValid(data)) {
					// json is reassigned to the number's own entry so that its vcid can be read.
					json = new JSONObject(data);
					vcid = json.optString("vcid");
				}

				if (Util.isValid(vcid)) {
					AccountsProto.Account.User.UserVerificationCode vcode = Accounts.getUserVerificationCodeURI(user.getZaid(), Long.valueOf(user.getZUID()), vcid).GET();

					if (vcode != null && verCode.equals(vcode.getVerificationCode())) {
						// Expiry is checked only after the code matches. An expired but correct
						// code gets the same wrong-code reply as a mismatch.
						if (System.currentTimeMillis() - vcode.getCreatedTime() <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000) {
							// These steps run in sequence with no rollback. If a later step
							// throws, the earlier 2FA changes stay in place and the caller still
							// receives the exception reply.
							CSPersistenceAPIImpl.changeTFAPrimaryMobile(user, mobile, countryCode);
							CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 1, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
							Util.USERAPI.closeOtherSessions(user.getZUID(), IAMUtil.getCurrentTicket());
							Util.sendTFAStatusNotificationMail(request, user, false);
							// The whole token-pair details record is deleted through its parent
							// token, not just this number's entry.
							Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), tokenPairDetails.getParent().getToken()).DELETE();
							// Deleting the code record means a repeated request with the same code
							// finds no record and fails.
							Accounts.getUserVerificationCodeURI(user.getZaid(), Long.valueOf(user.getZUID()), vcid).DELETE();
							TicketManager.clearCurrentUserCache();
							wro.addCustomProperty("status", "success").addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.VERIFIED")).addCustomProperty("message", "Mobile Verified");
							return wro;
						}
					}
				}
			}
			// Every non-success path that does not throw ends here with error code U117.
			wro.addCustomProperty("status", "error").addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.GENERAL.OTP.WRONG")).addCustomProperty("code", IAMException.IAMErrorCode.U117.getErrorCode()).addCustomProperty("message", "Invalid Verificaiton Code");
			return wro;
		} catch (Exception e1) {
			LOGGER.log(Level.SEVERE, "@@@@Exception during Mobile verification : ", e1);
			String supportEmail = AccountsConfiguration.getConfigurationValue(AccountsConfiguration.SUPPORT_EMAILID.getConfigName());
			return wro.addCustomProperty("status", "exception").addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TFA.BANNER.TRY.OTHER.OPTION", supportEmail)).addCustomProperty("message", "Error occured during mobile verification");
		}
	}
}
