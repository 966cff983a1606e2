/*
 * Lets the signed-in user end login sessions: one, a chosen set, or, through closeOtherSessions,
 * the remaining sessions. Session identifiers arrive EAR-encrypted and are decrypted with the
 * "accounts.ear.secret.label" label. Each decrypted identifier is passed, together with the
 * current user, to deleteTokenPairADTToken. That call's boolean result decides between a success
 * response and ACTIVE_SESSION_DELETION_FAILED. ICRESTExceptions propagate unchanged. Any other
 * exception is logged with the current user's ZUID and becomes GENERAL_ERROR, keeping a
 * ResourceException's own code and description.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ActiveSessionsResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(ActiveSessionsResource.class.getName());

	@Override
	public boolean delete(ICRESTUri uri,String identifier) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		String ticket = identifier;

		try
		{
			// Validity is tested on the encrypted identifier, before decryption. An invalid one
			// yields INVALID_IDENTIFIER with the INVALID_SESSION_ID status, which differs from the
			// failure code used when deletion returns false.
			if(!Util.isValid(ticket))
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_SESSION_ID.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_SESSION_ID.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ACTIVE.SESSIONS.ERROR.INVALID.SESSION.ID"));
			}
			
			User user = IAMUtil.getCurrentUser();
			ticket = CryptoUtil.EARDecrypt("accounts.ear.secret.label", ticket, false);

			// A false return becomes ACTIVE_SESSION_DELETION_FAILED. It is thrown inside the try
			// block but passes through the ICRESTException catch unchanged.
			if(!com.zoho.accounts.internal.util.Util.deleteTokenPairADTToken(user, ticket))
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_FAILED.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ACTIVE.SESSIONS.ERROR.DELETE.FAILED"));
			}

			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ACTIVE.SESSIONS.SUCCESS.REMOVE"));
			return true;
		}
		catch(ICRESTException e1)
		{
			throw e1;
		}
		catch (Exception ie)
		{
			// The current user is fetched again for logging, because the user variable exists only
			// inside the try block.
			LOGGER.log(Level.WARNING, "Error while clearing sessions for the ZUID {0}", IAMUtil.getCurrentUser().getZuid());
			LOGGER.log(Level.WARNING, null, ie);

			if (ie instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((ResourceException) ie).getErrorCodeObj().getErrorCode())
				.setCustomErrorMessage(((ResourceException) ie).getErrorCodeObj().getDescription())
				.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
	}
	
	/**
	 * Tries every identifier, even after a failure, and reports failure only at the end. A partial
	 * run therefore keeps its successful deletions while the client receives an error. For
	 * example, with identifiers A, B and C where B fails Util.isValid, A and C are still decrypted
	 * and deleted, allDeleted becomes false, and ACTIVE_SESSION_DELETION_FAILED is thrown.
	 */
	@Override
	public boolean deleteMulti(ICRESTUri uri, String[] identifiers) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		try
		{
			if (identifiers == null || identifiers.length < 1)
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_SESSION_ID.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_SESSION_ID.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ACTIVE.SESSIONS.ERROR.INVALID.SESSION.ID"));
			}
			
			User user = IAMUtil.getCurrentUser();
			// The flag starts true and can only be cleared. An invalid identifier or a false
			// delete result clears it.
			boolean allDeleted = true;

			for (String ticket : identifiers)
			{
				if(Util.isValid(ticket))
				{
					ticket = CryptoUtil.EARDecrypt("accounts.ear.secret.label", ticket, false);
					// If decryption or deletion throws, the loop stops at that identifier. Earlier
					// deletions stay done, and the generic catch responds with GENERAL_ERROR.
					if(!com.zoho.accounts.internal.util.Util.deleteTokenPairADTToken(user, ticket))
					{
						allDeleted = false;
					}
				}
				else
				{
					allDeleted = false;
				}
			}

			// The error is raised only after the loop finishes, so one failure does not stop the
			// remaining identifiers from being tried.
			if(!allDeleted)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_FAILED.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ACTIVE.SESSIONS.ERROR.DELETE.FAILED"));
			}

			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ACTIVE.SESSIONS.SUCCESS.MULTI.REMOVE"));
			return true;
		}
		catch(ICRESTException e1)
		{
			throw e1;
		}
		catch (Exception ie)
		{
			LOGGER.log(Level.WARNING, "Error while clearing sessions for the ZUID {0}", IAMUtil.getCurrentUser().getZuid());
			LOGGER.log(Level.WARNING, null, ie);

			if (ie instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((ResourceException) ie).getErrorCodeObj().getErrorCode())
				.setCustomErrorMessage(((ResourceException) ie).getErrorCodeObj().getDescription())
				.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
	}
	
	/**
	 * Passes the current user's ZUID and the current request's ticket to closeOtherSessions. A
	 * false return is reported as ACTIVE_SESSION_DELETION_FAILED. No list of sessions is read
	 * here, so there is no empty-list error like the one in the token handler's deleteAll.
	 */
	@Override
	public boolean deleteAll(ICRESTUri uri) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		try
		{
			if(!Util.USERAPI.closeOtherSessions(IAMUtil.getCurrentUser().getZUID(), IAMUtil.getCurrentTicket()))
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_FAILED.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ACTIVE.SESSIONS.ERROR.DELETE.FAILED"));
			}

			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.ACTIVE_SESSION_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ACTIVE.SESSIONS.SUCESS.ALL.REMOVE"));
			return true;
		}
		catch(ICRESTException e1)
		{
			throw e1;
		}
		catch (Exception ie)
		{
			LOGGER.log(Level.WARNING, "Error while clearing sessions for the ZUID {0}", IAMUtil.getCurrentUser().getZuid());
			LOGGER.log(Level.WARNING, null, ie);

			// A ResourceException's own code and description go to the client, while the localized
			// text stays the general error message.
			if (ie instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((ResourceException) ie).getErrorCodeObj().getErrorCode())
				.setCustomErrorMessage(((ResourceException) ie).getErrorCodeObj().getDescription())
				.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
	}
}
