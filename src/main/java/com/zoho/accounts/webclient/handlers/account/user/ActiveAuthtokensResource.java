/*
 * Lets the signed-in user read back one of their ISC auth tokens, or delete one, several or all of
 * them. Each identifier from the client is EAR-decrypted with the "accounts.ear.secret.label"
 * label and looked up through Util.USERAPI. fetch and delete act only on a ticket whose ZUID
 * matches the current user's ZUID, while deleteAll lists tickets by that ZUID. In every method
 * ICRESTExceptions pass through unchanged, and any other exception is logged and turned into a
 * GENERAL_ERROR response. A successful delete writes a code, a message and a localized message
 * onto the URI's REST representation, then returns true.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.resource.ResourceException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ActiveAuthtokensResource extends ICRESTResourceHandler
{
	private static final Logger	LOGGER	= Logger.getLogger(ActiveAuthtokensResource.class.getName());

	/**
	 * Returns the decrypted token as the clear_token field of a JSON object, but only after it
	 * passes Util.isValid and belongs to the current user. A missing ticket and another user's
	 * ticket produce the same INVALID_AUTHTOKEN error, so the response does not tell the two
	 * apart.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ResourceObject fetch(ICRESTUri uri, String identifier) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		String authToken = identifier;
		try
		{		
			// The identifier arrives in encrypted form and is decrypted before validation. If
			// EARDecrypt throws, the generic catch reports GENERAL_ERROR. If it returns a value
			// that Util.isValid rejects, the caller gets INVALID_AUTHTOKEN instead.
			authToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", authToken, false);

			if(!Util.isValid(authToken))
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.AUTHTOKEN.ERROR.INVALID_TOKEN_ID"));
			}			

			User user = IAMUtil.getCurrentUser();
			ISCTicket iscObj = Util.USERAPI.getISCTicket(authToken, false);
			// This is the ownership check. A null lookup result and a ticket whose ZUID differs
			// from the caller's are rejected in the same way.
			if(iscObj == null  || user.getZUID() != iscObj.getZUID())
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.AUTHTOKEN.ERROR.INVALID_TOKEN_ID"));
			}

			JSONObject clear_authoken = new JSONObject();
			clear_authoken.put("clear_token", authToken);

			return new DefaultResourceObject(clear_authoken);
		}
		catch (ICRESTException e1) 
		{
			// The exception is rethrown as is, so the Exception handler below does not replace its
			// specific INVALID_AUTHTOKEN code with GENERAL_ERROR.
			throw e1;
		}		
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING,"Exception while fetching auth token for the ZUID {0}", new Object[] { uri.getParentIdentifier() });
			LOGGER.log(Level.WARNING, null, ex);

			// fetch maps every other exception, ResourceException included, to the fixed
			// GENERAL_ERROR status code. The delete methods below pass a ResourceException's own
			// code through instead.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}

	/**
	 * Delete a specific IAM AuthToken
	 * 
	 * @param uri ICRESTUri object
	 * @param identifier IAM AuthToken to be deleted
	 * @return true if successfully deleted
	 * @throws ICRESTException In case of errors
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean delete(ICRESTUri uri,String identifier) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		String authToken = identifier;
		// The user is read before the try block so that the catch block can log the user's ZUID.
		User user = IAMUtil.getCurrentUser();
		try
		{		
			authToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", authToken, false);

			if(!Util.isValid(authToken))
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.AUTHTOKEN.ERROR.INVALID_TOKEN_ID"));
			}

			ISCTicket iscObj = Util.USERAPI.getISCTicket(authToken, false);
			if(iscObj == null  || user.getZUID() != iscObj.getZUID())
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.AUTHTOKEN.ERROR.INVALID_TOKEN_ID"));
			}

			// The ticket is deleted only after both the validity check and the ownership check
			// pass. The success properties are written only if deleteISCTicket returns without
			// throwing.
			Util.AUTHAPI.deleteISCTicket(authToken);
			
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.AUTHTOKEN_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.AUTHTOKEN_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.AUTHTOKEN.SUCCESS.REMOVE"));
			return true;
		}
		catch (ICRESTException e1) 
		{
			throw e1;
		}		
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING,"Exception while deleting auth token for the ZUID {0}", new Object[] { user.getZuid() });
			LOGGER.log(Level.WARNING, null, ex);

			// A ResourceException carries its own error code object, and its code and description
			// are passed to the client. The localized message still uses the general error text.
			if (ex instanceof ResourceException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((ResourceException) ex).getErrorCodeObj().getErrorCode())
				.setCustomErrorMessage(((ResourceException) ex).getErrorCodeObj().getDescription())
				.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
	}
	
	/**
	 * Deletes each listed token that decrypts to a ticket owned by the caller and silently skips
	 * the rest. Only a null or empty array is rejected, so the call can report success when
	 * nothing was deleted. For example, with three identifiers where the second fails Util.isValid
	 * and the third belongs to another ZUID, only the first is deleted and the method still
	 * returns true.
	 */
	@Override
	public boolean deleteMulti(ICRESTUri uri, String[] identifiers) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		try
		{
			if (identifiers == null || identifiers.length < 1)
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.AUTHTOKEN.ERROR.INVALID_TOKEN_ID"));
			}

			User user = IAMUtil.getCurrentUser();

			for (String authtoken : identifiers)
			{
				// Here validity is checked on the still-encrypted identifier. fetch and delete
				// check the decrypted value instead.
				if(Util.isValid(authtoken)) 
				{
					authtoken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", authtoken, false);
					// Only this path trims the decrypted value before the lookup and the deletion.
					String ticket = authtoken.trim();
					ISCTicket iscObj = Util.USERAPI.getISCTicket(ticket, false);
					if(iscObj != null && user.getZUID() == iscObj.getZUID())
					{
						// If this call throws, the loop stops and the generic catch reports an
						// error. Tokens deleted in earlier iterations stay deleted.
						Util.AUTHAPI.deleteISCTicket(ticket);
					}
				}
			}

			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.AUTHTOKEN_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.AUTHTOKEN_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.AUTHTOKEN.SUCCESS.MULTI.REMOVE"));
			return true;
		}
		catch(ICRESTException e1)
		{
			throw e1;
		}
		catch (Exception ie)
		{
			LOGGER.log(Level.WARNING, "Error while clearing sessions for the ZUID {0}", (Object) uri.getParentIdentifier());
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
	 * Deletes every ISC ticket listed for the caller's ZUID. The list is fetched by that ZUID, so
	 * no per-ticket ZUID comparison is made.
	 */
	@Override
	public boolean deleteAll(ICRESTUri uri) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		String authToken = null;
		
		try
		{
			User user = IAMUtil.getCurrentUser();

			List<ISCTicket> iscTickets = Util.USERAPI.getAllISCTickets(user.getZUID(), false);
			// A null or empty list is treated as an error rather than as a successful no-op.
			if(iscTickets == null || iscTickets.isEmpty())
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.AUTHTOKEN.ERROR.INVALID_TOKEN_ID"));
			}
			
			for(ISCTicket iscTicket : iscTickets)
			{
				authToken = iscTicket.getTicket();
				// Tickets that fail Util.isValid are skipped without being reported, and the call
				// can still succeed.
				if(!Util.isValid(authToken))
				{
					continue;
				}

				Util.AUTHAPI.deleteISCTicket(authToken);
			}

			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.AUTHTOKEN_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.AUTHTOKEN_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.AUTHTOKEN.SUCCESS.ALL.REMOVE"));
			return true;
		}
		catch(ICRESTException e1)
		{
			throw e1;
		}
		catch (Exception ie)
		{
			// The ticket value being processed is not logged here, only the exception itself.
			LOGGER.log(Level.WARNING, "Exception occurred while deleting authtoken", ie);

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
