/*
 * Authorizes an API call by an OAuth access token. The token from the authorization header is
 * hashed and looked up in the OAuth resource store. If the record exists and has not expired, the
 * token's user is loaded by zuid and set as the current user. A missing header, an unknown token
 * or an expired token throws OA107, and a ResourceException from the lookup becomes GENERAL_ERROR.
 */
package com.zoho.accounts.api.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.webclient.authorization.IAMResourceAuthorization;
import com.zoho.accounts.webclient.authorization.IAMSSOKitResourceAuthorization;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class IAMSSOKitTokenAuthorization extends IAMResourceAuthorization 
{
	private static final Logger LOGGER = Logger.getLogger(IAMSSOKitResourceAuthorization.class.getName());
	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
	{
		try
		{
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			AuthHeader authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request);
			if(authHeader != null) 
			{
				String authHeaderStr  = authHeader.getAuthtoken();
				// The app group is derived from the token, and the record is looked up by the
				// token's hash rather than by its raw value.
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken acc = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForRefreshToken(authHeaderStr), "_@DOUBLE_SLASH@", OAuth2Util.getTokenHash(authHeaderStr, false)).GET();
				// Expiry is compared in epoch milliseconds; a token whose expiry equals the
				// current time counts as expired.
				if(acc!=null && acc.getExpiryTime() > System.currentTimeMillis()) {
					User user = Util.USERAPI.getUserFromZUID( acc.getUserZid() );
					// Replaces the request's current user with the token owner before returning
					// success.
					IAMUtil.setCurrentUser(user);
					return;
				}
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(IAMException.IAMErrorCode.OA107.getDescription())
					.setCustomErrorCode(IAMException.IAMErrorCode.OA107.name());
		}
		catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "ssokit token resource authorization failed", e);
			throw new ICRESTException( ICRESTErrorCode.GENERAL_ERROR, e);
		}
	}
}
