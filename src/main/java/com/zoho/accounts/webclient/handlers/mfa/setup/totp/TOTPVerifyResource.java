/*
 * Checks a TOTP code the user types against the pending secret key that TOTPSecretResource stores
 * encrypted under "sk", with a "created_time", in the user's token pair details; that handler must
 * therefore run first. On a match, the key is saved through generateSecretKey, two-factor is
 * turned on with the smartphone option, the user's other TOTP keys and sessions are removed, and a
 * status mail is sent. Every failure path answers with an error object rather than throwing.
 */
package com.zoho.accounts.webclient.handlers.mfa.setup.totp;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * <p>
 * <code> TOTPVerifyResource class extends ICRESTResourceHandler class for providing resource handlers</code>
 * </p>
 */
public class TOTPVerifyResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(TOTPVerifyResource.class.getName());

	/**
	 * <p> <code> This create method verifies the TOTP code and enables TFA for the current user </code></p>
	 *     
	 * @param restURI {@link ICRESTUri} - ICRESTUri object holds URL endpoint user request
	 * @param resourceObject {@link ResourceObject} - ResourceObject of the user request, containing the verification code
	 *
	 * @return {@link WriteResourceObject} - WriteResourceObject returned as response for user request
	 */
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		String code = (String) resourceObject.get("code");
		// Built before the try block so the catch block can reuse it for the exception response.
		WriteResourceObject wro = new WriteResourceObject(restURI).setResourceObject(resourceObject);
		try {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenpairdetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			if (tokenpairdetails != null && tokenpairdetails.hasDetails()) {
				String details = tokenpairdetails.getDetails();
				JSONObject info = new JSONObject(details);
				String tempSecretKey = info.optString("sk");
				if (Util.isValid(tempSecretKey)) {
					long createdTime = info.optLong("created_time");
					// The age limit here is TMP_MOBILE_TIME_VALIDITY, not the TMP_TOKEN_VALIDTY
					// used by the other two handlers. With a value of 10 the window is 600000 ms,
					// so a key created 11 minutes ago (660000 ms) is expired. A missing
					// created_time reads as 0, which makes the age the whole epoch time and so
					// always counts as expired.
					if ((System.currentTimeMillis() - createdTime) > (AccountsConfiguration.TMP_MOBILE_TIME_VALIDITY.toIntValue() * 60 * 1000)) {
						return new WriteResourceObject(restURI).setResourceObject(resourceObject).addCustomProperty("message", "Token expired").addCustomProperty("status", "error")
								.addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.TFA.BANNER.TOKEN.EXPIRED.REFRESH"));
					}
					
					// Uses the same "recovery_secret" label that TOTPSecretResource used to
					// encrypt the key.
					String secretKey = CryptoUtil.decrypt("recovery_secret", tempSecretKey);
					String hMacAlgo = (String) AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
					int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
					int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
					// The HMAC algorithm, step period and digit count all come from configuration,
					// so they must match what the authenticator app was given.
					if (ProtoUtil.validateTOTPCode(user.getZuid(), code, secretKey, hMacAlgo, timePeriod, codeSize)) {
						// The still-encrypted key is passed in. The JSON returned carries a
						// "token", which the delete below uses to spare this key.
						String data = CSPersistenceAPIImpl.generateSecretKey(request, user, tempSecretKey, true, true, AccountsInternalConst.TotpType.totp);
						org.json.JSONObject jsonOb = new JSONObject(data);
						String token = jsonOb.optString("token");
						
						int userTFAStatus = 1;
						// If the preference change returns false, control falls through to the
						// "Invalid verification code" response even though the code matched.
						if (CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), userTFAStatus, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE)) {
							CSPersistenceAPIImpl.closeAllTFASessions(user.getZUID());
							// Remove the user's other TOTP secret keys, keeping only the newly verified one
							RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(user.getZaid(), Long.valueOf(user.getZUID())).getQueryString()
									.setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.TOKEN_ID, Criteria.Comparator.NOT_EQUALS, token).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, Criteria.Comparator.EQUALS, AccountsInternalConst.TotpType.totp.getIntValue())))
									.build());
							// The current ticket is passed so that the session making this request
							// survives.
							Util.USERAPI.closeOtherSessions(user.getZUID(), IAMUtil.getCurrentTicket());
							Util.sendTFAStatusNotificationMail(request, user, false);
							return new WriteResourceObject(restURI).setResourceObject(resourceObject).addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.VERIFIED")).addCustomProperty("status", "success")
									.addCustomProperty("message", "Verified");
						}
					}
				}
			}
			// Reached when there is no pending key, when "sk" is empty, when the code is wrong, or
			// when the preference change fails.
			return new WriteResourceObject(restURI).setResourceObject(resourceObject).addCustomProperty("i18_message", Util.getI18NMsg(request, "IAM.GENERAL.OTP.WRONG")).addCustomProperty("status", "error")
					.addCustomProperty("code", IAMException.IAMErrorCode.U117).addCustomProperty("message", "Invalid verification code");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@@Exception during TOTP Verify : ", e);
			// The support address is inserted into the localized message so the user has a contact
			// when verification breaks.
			String supportEmail = AccountsConfiguration.getConfigurationValue(AccountsConfiguration.SUPPORT_EMAILID.getConfigName());
			return wro.addCustomProperty("status", "exception").addCustomProperty("i18_message", Util.getI18NMsg(request,"IAM.TFA.BANNER.TRY.OTHER.OPTION", supportEmail))
					.addCustomProperty("message", "Error occured during totp verification");
		} finally {
			// Runs on every path, including the early returns, so cached data for the current user
			// is always cleared after the request.
			TicketManager.clearCurrentUserCache();
		}
	}

}
