package com.zoho.accounts.webclient.handlers.mfa.setup.totp;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p>
 * <code> TOTPSecretResource class extends ICRESTResourceHandler class for
 * providing resource handlers</code>
 * </p>
 */
public class TOTPSecretResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(TOTPSecretResource.class.getName());

	/**
	 * <p>
	 * <code> This create method returns the pending TOTP secret key or generates and stores a new one for the current user </code>
	 * </p>
	 * @param restURI {@link ICRESTUri} - ICRESTUri object holds URL endpoint user
	 *        request
	 * @param resourceObject {@link ResourceObject} - ResourceObject of the user request
	 * @return {@link WriteResourceObject} - WriteResourceObject returned as response for user request
	 */
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		try {
			String secretKey, encryptedSecretKey;
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenpairdetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			// A pending key that is still within TMP_TOKEN_VALIDTY is reused, so repeated calls
			// hand out the same secret instead of replacing it.
			if (tokenpairdetails != null && tokenpairdetails.hasDetails()) {
				String details = tokenpairdetails.getDetails();
				JSONObject info = new JSONObject(details);
				String tempSecretKey = info.optString("sk");
				if (Util.isValid(tempSecretKey)) {
					long createdTime = info.optLong("created_time");
					if ((System.currentTimeMillis() - createdTime) <= (AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000)) {
						secretKey = CryptoUtil.decrypt("recovery_secret", tempSecretKey);
						// The reused-key reply carries the plain secret under "sk", while a
						// freshly generated key is not sent back in this response.
						return new WriteResourceObject(restURI).setResourceObject(resourceObject).addCustomProperty("sk", secretKey)
																	.addCustomProperty("status", "success").addCustomProperty("message", "Secret key sent");
					}
				}
			}

			secretKey = MailUtil.Generator.SecretKey.generate();
			// Only the encrypted form is persisted, under the same "recovery_secret" name that the
			// download and verify handlers use to decrypt it.
			encryptedSecretKey = CryptoUtil.encrypt("recovery_secret", secretKey);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("sk", encryptedSecretKey);
			// This timestamp starts the validity window the other handlers check.
			jsonObj.put("created_time", System.currentTimeMillis());
			// An existing record is updated, even one without details, so each user keeps a single
			// pending entry; a new record is created only when none exists.
			if (tokenpairdetails != null) {
				CSPersistenceAPIImpl.updateUserTokenPairDetails(user, jsonObj.toString());
			} else {
				CSPersistenceAPIImpl.generateUserTokenPairDetails(user, jsonObj.toString());
			}
			return new WriteResourceObject(restURI).setResourceObject(resourceObject).addCustomProperty("status", "success").addCustomProperty("message", "Secret key generated");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@@Exception during secret key generation : ", e);
			return new WriteResourceObject(restURI).setResourceObject(resourceObject)
					.addCustomProperty("message", "problem while generating secret").addCustomProperty("status", "error");
		}
	}
}
