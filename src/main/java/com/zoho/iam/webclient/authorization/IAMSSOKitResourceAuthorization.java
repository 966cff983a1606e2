/*
 * Authenticates a call from the temporary token in the Z-Authorization header, the customauth
 * token that TokenResource issues. A valid token's parent ZUID is loaded as a user. That user
 * becomes the current user, and the token record is stored in the thread-local "temp_authtoken"
 * for later code on the same thread. A missing or invalid token, or an unknown user, ends in an
 * error with code Z113 and a localized expired-token message. A ResourceException is logged and
 * becomes GENERAL_ERROR.
 */
package com.zoho.iam.webclient.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * checks the permission for performing a api.
 * <pre>
 * (1)the temp token of the Z-Authorization header must be valid;
 *    its owner becomes the current user
 * </pre>
 *
 */
public class IAMSSOKitResourceAuthorization extends IAMResourceAuthorization {

	private static final Logger LOGGER = Logger.getLogger(IAMSSOKitResourceAuthorization.class.getName());

	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
	{
		try
		{
			HttpServletRequest request = IAMUtil.getCurrentRequest();

			String temp_token = request.getHeader("Z-Authorization");
			// The token is validated against the customauth type, the type TokenResource uses when
			// creating it.
			AccountsProto.Account.User.AuthToken at = CSPersistenceAPIImpl.validateTempToken(temp_token, AccountsConstants.TokenType.customauth.name());

			if(at != null)
			{
				User user = Util.USERAPI.getUser(IAMUtil.getLong(at.getParent().getZuid()));
				if (user != null) {
					IAMUtil.setCurrentUser(user);
					// The thread-local entry is written only after the user is set, so a failed
					// authorization leaves nothing stored.
					ThreadLocalObjects.addToThreadLocal("temp_authtoken", at);
					return;
				}

			}

			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(Util.getI18NMsg(request,"IAM.SECONDARY.EMAIL.TOKEN.EXPIRED")).setCustomErrorCode(IAMException.IAMErrorCode.Z113.name());
		} 
		catch (ResourceException e) {
			LOGGER.log(Level.SEVERE,"sso resource authorization failed",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR,e);
		}

	}

}
