/*
 * Authorizes REST calls on a single OAuth client whose id is the URI's root resource identifier.
 * This covers GET, PUT, DELETE and POST on the client itself, or on any collection that has a
 * parent resource. For those calls it loads the client through its group and requires the client's
 * creator to equal the current user's ZUID. Other calls pass without checks, and an IAMException
 * from the lookup is logged and becomes GENERAL_ERROR.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTConstants.Method;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMOAuthResourceAuthorization extends IAMResourceAuthorization{

	private static final Logger LOGGER = Logger.getLogger(IAMOAuthResourceAuthorization.class.getName());  

	
	@Override
	public void authorize(ICRESTUri restUri, Method method, ICRESTRepresentation rr) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();

		String clientId = (String)restUri.getRootResourceIdentifier();

		// A top-level collection call, with no parent in the resource metadata, skips all checks,
		// as do methods other than these four.
		if((method.equals(Method.PUT)|| method.equals(Method.DELETE) || method.equals(Method.GET) || method.equals(Method.POST)) && (!restUri.isCollectonURI() || restUri.getRMD().getParent() != null))
		{
			try {
				if(!Util.isValid(clientId)) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);	
				}
				OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);

				if(!Util.isValid(client))
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
				}
				// The creator is stored as a string, so the numeric ZUID is converted before
				// comparing; a client created by another user gives NO_PERMISSION.
				if(!client.getCreatedBy().equals(String.valueOf(user.getZUID()))) {
					throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
				}
			}
			catch (IAMException e) {
				LOGGER.log(Level.WARNING,"Exception occured in client validation",e);	
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
			}
		}
	}

}
