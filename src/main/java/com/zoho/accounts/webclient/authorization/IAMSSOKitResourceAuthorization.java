/*
 * Authenticates REST calls made with a temporary custom-auth token read from the Z-Authorization
 * request header. A valid token's owner is loaded and made the current user, and the token is
 * stored in a thread-local under "temp_authtoken" for later use in the same thread. An invalid
 * token, or an owner that cannot be found, produces GENERAL_ERROR with the localized token-expired
 * message and custom code Z113. A ResourceException is logged and wrapped.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam.rest.ICRESTConstants.Method;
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

public class IAMSSOKitResourceAuthorization extends IAMResourceAuthorization{

	private static final Logger LOGGER = Logger.getLogger(IAMSSOKitResourceAuthorization.class.getName());  

	@Override
	public void authorize(ICRESTUri restUri, Method method, ICRESTRepresentation rr) throws ICRESTException {

		try {
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			String temp_token = request.getHeader("Z-Authorization");
			// The token type argument limits validation to customauth tokens; a request without
			// the header passes null here.
			AccountsProto.Account.User.AuthToken at = CSPersistenceAPIImpl.validateTempToken(temp_token,AccountsConstants.TokenType.customauth.name());
			if(at != null) {
				// The token's parent record carries the owner's ZUID.
				User user = Util.USERAPI.getUserFromZUID(at.getParent().getZuid());
				if(user != null) {
					// The current user is replaced only after the owner lookup succeeds, and the
					// token is stored right after it.
					IAMUtil.setCurrentUser(user);
					ThreadLocalObjects.addToThreadLocal("temp_authtoken", at);
				}
				else {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(Util.getI18NMsg(request, "IAM.SECONDARY.EMAIL.TOKEN.EXPIRED")).setCustomErrorCode(IAMException.IAMErrorCode.Z113.name());
				}
			}
			else {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(Util.getI18NMsg(request, "IAM.SECONDARY.EMAIL.TOKEN.EXPIRED")).setCustomErrorCode(IAMException.IAMErrorCode.Z113.name());
			}
		} catch (ResourceException e) {
			
			LOGGER.log(Level.SEVERE, "sso resource authorization failed", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, e);

		}	
		
	}

}
