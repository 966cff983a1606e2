/*
 * Authorizes a REST call by a temporary token carried in the Z-Authorization header. The header is
 * parsed into an AuthHeader, and its token is decrypted with CryptoUtil and validated through
 * CSPersistenceAPIImpl. The token's parent zuid must equal the current user's zuid. On success the
 * token object goes into thread-local storage under "token"; every other path ends in an
 * ICRESTException.
 */
package com.zoho.accounts.api.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.webclient.authorization.IAMResourceAuthorization;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ExtensionAuthorization extends IAMResourceAuthorization {

	private static final Logger LOGGER = Logger.getLogger(ExtensionAuthorization.class.getName());

	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		try
		{
			User user = IAMUtil.getCurrentUser();
			
			String authHeaderStr = request.getHeader("Z-Authorization");
			AuthHeader authHeader = null;
			
			if(IAMUtil.isValid(authHeaderStr)) 
			{
				// A header that already has the AuthHeader prefix is parsed directly; otherwise
				// getInstance builds one using the request's server name.
				authHeader = AuthHeader.isStartsWithAuthHeaderPrefix(authHeaderStr) ? new AuthHeader(authHeaderStr) : AuthHeader.getInstance(authHeaderStr, request.getServerName());

				if(IAMUtil.isValid(authHeader)) {
					String token = authHeader.getAuthtoken();

					if(IAMUtil.isValid(token)) {	
						String tempToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", token, true);						
						AccountsProto.Account.User.AuthToken tempTokenObj = CSPersistenceAPIImpl.validateTempToken(tempToken, null);
						if(tempTokenObj != null) {
							// Rejects a token that validates but belongs to another user.
							if(!tempTokenObj.getParent().getZuid().equals(user.getZuid())) {
								throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_TOKEN.getCode())
								.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_TOKEN.getMessage());
							}
							ThreadLocalObjects.addToThreadLocal("token", tempTokenObj);
							// Returning without throwing is how authorize signals success.
							return;
						}
					}
				}
			}
			
			// Reached when the header, the token or the validation result is missing or invalid.
			throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_TOKEN.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_TOKEN.getMessage());
		}
		catch (ICRESTException e) {
			// Rethrown as is, so the catch below does not turn token errors into general errors.
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while validating digest", e);
			// A ResourceException keeps its own error code and description; any other exception
			// maps to GENERAL_ERROR.
			if(e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode())
				.setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription());
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage());
		}

	}
}
