/*
 * Deletes one remembered MFA browser for the signed-in user by decrypting the REST identifier into
 * a token and issuing a remote DELETE on that token's auth-token resource under the user's
 * account. Success writes a code, message and localized text into the URI's REST representation. A
 * failed decryption and a DELETE that returns false both end in the same invalid-token error. Any
 * other exception is logged and turned into a general error.
 */
package com.zoho.accounts.webclient.handlers.account.user.mfa;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MFABrowserResource extends ICRESTResourceHandler
{

	private static final Logger LOGGER = Logger.getLogger(MFABrowserResource.class.getName());

	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		try
		{
			// A null result skips the DELETE entirely and falls through to the invalid-token error
			// below.
			String ticket = CryptoUtil.EARDecrypt("accounts.ear.secret.label", identifier, false);
			if (ticket != null)
			{
				boolean isdeleted = RestProtoUtil.DELETE(Accounts.getAuthTokenURI(user.getZaid(), user.getZuid(), ticket));
				if (isdeleted)
				{
					uri.getRESTRepresentation()
					.addCustomProperty("code", IAMStatusCode.StatusCode.BROWSER_DELETED_SUCCES.getCode())
					.setMessage(IAMStatusCode.StatusCode.BROWSER_DELETED_SUCCES.getMessage())
					.addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.BROWSER.SUCCESS.DELETE"));
					return true;
				}
			}
			// Reached both when decryption yields null and when the DELETE reports false, so the
			// caller sees one error for either case.
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
			.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_TOKEN.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_TOKEN.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.BROWSER.ERROR.INVALID.TOKEN"));
		}
		catch (ICRESTException e)
		{
			// Rethrown unchanged so the invalid-token error above keeps its code instead of being
			// caught by the generic handler.
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@Error while clearing MFA session ", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
