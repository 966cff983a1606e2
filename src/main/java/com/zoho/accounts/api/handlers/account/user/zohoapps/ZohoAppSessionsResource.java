/*
 * Removes one mobile app's refresh-token session for the signed-in user. The parent path
 * identifier is used as the OAuth client ID, and the resource identifier is decrypted into the
 * refresh token. Both are passed to OAuth2Util for deletion. On success a code, a message and a
 * localized message are added to the REST representation. Every failure is logged and then
 * converted by Util.getICRESTException.
 */
package com.zoho.accounts.api.handlers.account.user.zohoapps;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoAppSessionsResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(ZohoAppSessionsResource.class.getName());

	public boolean delete(ICRESTUri restURI, String identifier) throws ICRESTException {
		User currentUser = IAMUtil.getCurrentUser();
		try {
			String clientId = (String) restURI.getParentIdentifier(); // No I18N
			// The identifier arrives encrypted, so a value that cannot be decrypted throws here
			// and ends up in the catch below.
			String refreshToken = CryptoUtil.decrypt("iamsecret", identifier); // No I18N
			// A false return means nothing was removed for this user and client pair, and that is
			// reported as an invalid session ID.
			if (!OAuth2Util.deleteMobileRefreshToken(currentUser, clientId, refreshToken)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_SESSION_ID.getCode())
				.setCustomErrorMessage(StatusCode.INVALID_SESSION_ID.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.EXCEPTION.OCCURED")); // No I18N
			}
			restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.DEVICES_LOGIN_DELETE_SUCCESS.getCode()) // No I18N
					.setMessage(StatusCode.DEVICES_LOGIN_DELETE_SUCCESS.getMessage())
					.addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.ZOHOAPP.SESSION.DELETED")); // No I18N
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error while deleting Zohoapps", e);
			// The INVALID_SESSION_ID exception thrown above also lands in this catch, so it too is
			// logged and passed through this conversion.
			throw Util.getICRESTException(e);
		}
	}
}
