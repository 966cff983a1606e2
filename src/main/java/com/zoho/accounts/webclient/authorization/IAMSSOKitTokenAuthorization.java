/*
 * Authenticates a REST call from the OAuth access token in the request's Authorization header and
 * makes that token's owner the current user. The header is parsed from the current request. The
 * token record is then read from the OAuth resource store. A record that exists and has not
 * expired sets the current user and ends the method. Every other path throws an error carrying the
 * OA107 code and description. Store failures are logged and rethrown as a general error.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.iam.webclient.authorization.IAMResourceAuthorization;
import com.zoho.iam.webclient.authorization.IAMSSOKitResourceAuthorization;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * checks the permission for performing a api.
 * <pre>
 * (1)the OAuth access token of the Authorization header must exist and must not be expired;
 *    its owner becomes the current user
 * </pre>
 *
 */
public class IAMSSOKitTokenAuthorization extends IAMResourceAuthorization {

	private static final Logger LOGGER = Logger.getLogger(IAMSSOKitResourceAuthorization.class.getName());

	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
	{
		try
		{
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			AuthHeader authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request);
			if(authHeader!=null)
			{
				String authHeaderStr = authHeader.getAuthtoken();

				// The record is looked up by the token's hash rather than its text, under the
				// group that OAuth2Util derives from the same token string.
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken acc = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForRefreshToken(authHeaderStr), "_@DOUBLE_SLASH@", OAuth2Util.getTokenHash(authHeaderStr, false)).GET();
				// Expiry is compared in epoch milliseconds, so a token whose expiry equals the
				// current instant is already rejected.
				if(acc!=null && acc.getExpiryTime()>System.currentTimeMillis())
				{
					User user = Util.USERAPI.getUser(IAMUtil.getLong(acc.getUserZid()));
					// Later code on this request, such as TokenResource, reads this user through
					// IAMUtil.getCurrentUser.
					IAMUtil.setCurrentUser(user);
					return;
				}
			}
			// Reached when the header is absent, no record is found, or the record has expired.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(IAMException.IAMErrorCode.OA107.getDescription()).setCustomErrorCode(IAMException.IAMErrorCode.OA107.name());
		} 
		catch (ResourceException e) {
			LOGGER.log(Level.SEVERE,"ssokit token resource authorization failed",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR,e);
		}

	}

}
