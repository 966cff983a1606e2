/*
 * Handles a DELETE request that unlinks an external sign-in identity from the current user. The
 * identifier arrives encrypted and is decrypted with CryptoUtil. The matching open-id record under
 * the user's account is then deleted. On success a status code and a localized message are
 * attached to the response representation, and every failure path ends in an ICRESTException.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Used to remove the linked account from user's account.
 * 
 */
public class LinkedAccountsResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(LinkedAccountsResource.class.getName());
	
	/**
	 * Returns true only when the record was deleted. A false result from DELETE is turned into an
	 * invalid-open-id error, so callers never receive false.
	 */
	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		try
		{
			// The record is selected by the decrypted value, not by the string the client sent. A
			// decryption failure that throws is caught by the generic handler below.
			String identifierDecrypted = CryptoUtil.EARDecrypt("accounts.ear.secret.label", identifier, Boolean.FALSE);
			if( !  Accounts.getOpenIdURI(user.getZaid(), user.getZuid(), identifierDecrypted).DELETE() ) // No I18N
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_OPEN_ID.getCode()).setCustomErrorMessage(StatusCode.INVALID_OPEN_ID.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.LINKED.ACCOUNTS.ERROR.NO.ACCOUNT")); // No I18N
			}
			uri.getRESTRepresentation().addCustomProperty("code", StatusCode.LINKED_ACCOUNT_DELETION_SUCCESS.getCode()).setMessage(StatusCode.LINKED_ACCOUNT_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.LINKED.ACCOUNT.SUCESS.REMOVE")); // No I18N
			return true;
		}
		catch (ICRESTException exp)
		{
			// Rethrown as is, so the invalid-open-id error built above is not replaced by the
			// generic error below.
			throw exp;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Error Occured while deleting LinkedAccounts", e);//NO I18N
			// Storage-layer failures keep their own error code and description in the response.
			// Any other exception gets the generic status code instead.
			if (e instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
						.setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
						.setCustomErrorMessage((((ResourceException) e).getErrorCodeObj()).getDescription())
						.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
