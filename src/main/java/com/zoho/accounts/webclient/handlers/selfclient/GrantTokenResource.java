/*
 * Issues an OAuth grant token for a self client on behalf of the logged-in user. The client id
 * comes from the parent segment of the REST URI and is resolved to its OAuth client record. The
 * body supplies an optional description, a scope list and an expiry choice. The token is returned
 * as the Grant_token property alongside the client's own fields.
 */
package com.zoho.accounts.webclient.handlers.selfclient;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class GrantTokenResource extends ICRESTResourceHandler{
	
	private static final Logger LOGGER = Logger.getLogger(GrantTokenResource.class.getName());
	
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		try
		{
		User user =IAMUtil.getCurrentUser(); // a logged-in user is required
		// The catch below also captures this exception, so a missing user reaches the caller as
		// GENERAL_ERROR rather than INVALID_USER.
		if(user==null)
		{
			throw new ICRESTException(ICRESTErrorCode.INVALID_USER);
		}
		
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String clientId = (String)restURI.getParentIdentifier();
		OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
		String description = (String) resourceObject.get("description");
		JSONArray scopeArray = (JSONArray)resourceObject.get("scope");
		String[] scopes = null;
		// An absent or empty scope array leaves scopes null rather than an empty array when it is
		// passed to getGrantToken.
		if(scopeArray!=null && scopeArray.length()>0)
		{
			scopes = Util.jsonArrayToStrArray(scopeArray);
		}
		String expiry = (String) resourceObject.get("expiry");
		int expiryInt = IAMUtil.getInt(expiry);
		// Expiry is a choice, not a length: 1, 2, 3 and 4 map to 180000, 300000, 420000 and
		// 600000, and any other number keeps the 120000 default; for example, expiry "2" gives
		// 300000.
		long expiryLPeriod = 120000L;
		switch (expiryInt) {
			case 1: expiryLPeriod = 180000L;
				break;
			case 2: expiryLPeriod = 300000L;
				break;
			case 3: expiryLPeriod = 420000L;
				break;
			case 4: expiryLPeriod = 600000L;
				break;
		}
		// The write result is keyed by the client id, and the client record is converted into the
		// resource object so the response echoes the client's details next to the token.
		WriteResourceObject wro = new WriteResourceObject(restURI, clientId);//No I18N
		String grantToken = OAuth2Util.getGrantToken(user, scopes, expiryLPeriod, client, request, description);
		wro.addCustomProperty("Grant_token", grantToken);//No I18N
		wro.setResourceObject(DefaultResourceObject.getInstatnceFromMessage(client));
		return wro;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, " Exception while creating grant token for selfclient", e);//No i18N
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
		}
	}
}
