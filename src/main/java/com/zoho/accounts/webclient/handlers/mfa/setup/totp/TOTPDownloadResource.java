package com.zoho.accounts.webclient.handlers.mfa.setup.totp;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p>
 * <code> TOTPDownloadResource class extends ICRESTResourceHandler class for
 * providing resource handlers</code>
 * </p>
 */
public class TOTPDownloadResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(TOTPDownloadResource.class.getName());

	/**
	 * <p>
	 * <code> This fetchAll method returns the TOTP QR code and secret key for the current user </code>
	 * </p>
	 * @param restURI {@link ICRESTUri} - ICRESTUri object holds URL endpoint user
	 *        request
	 * @return {@link List} - List Object returned as response for user request
	 */
	@Override
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		ArrayList<ResourceObject> list = new ArrayList<>();
		try {
			// The pending key lives in the user's token pair details as JSON holding "sk", the
			// encrypted secret, and "created_time" in epoch milliseconds.
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenpairdetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			if (tokenpairdetails != null && tokenpairdetails.hasDetails()) {
				String details = tokenpairdetails.getDetails();
				JSONObject info = new JSONObject(details);
				String tempSecretKey = info.optString("sk");
				if (Util.isValid(tempSecretKey)) {
					long createdTime = info.optLong("created_time");
					// The key is only usable within TMP_TOKEN_VALIDTY minutes of creation; with 10
					// minutes the limit is 10 * 60 * 1000 = 600000 ms. A missing created_time
					// reads as 0, so the key counts as expired.
					if ((System.currentTimeMillis() - createdTime) <= (AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000)) {
						String secretKey = CryptoUtil.decrypt("recovery_secret", tempSecretKey);
						String b64 = CSPersistenceAPIImpl.generateTOTPQR(user, secretKey);
						JSONObject jsonobj = new JSONObject();
						jsonobj.put("b64", b64);
						jsonobj.put("sk", secretKey);
						list.add(new DefaultResourceObject(jsonobj));
						// Success returns a one-element list with the QR image and the plain
						// secret; every other path without an exception gets the error entry
						// below.
						return list;
					}
				}
			}
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("status", "error").put("message", "Invalid secret key");
			list.add(new DefaultResourceObject(jsonobj));
			return list;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "@@@@Exception during TOTP QR Barcode generation : ", e);
		}
		// Only reached after an exception, so callers see null rather than an error entry.
		return null;
	}
}
