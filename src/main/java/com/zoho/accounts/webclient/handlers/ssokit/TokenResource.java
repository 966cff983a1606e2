/*
 * Issues a temporary token for the current user and places it as the message of the REST response.
 * The token's metadata is a JSON string such as {"secondary_email":{"redirect_uri":"<value>"}}. It
 * is created with the customauth type, the same type IAMSSOKitResourceAuthorization validates from
 * the Z-Authorization header.
 */
package com.zoho.accounts.webclient.handlers.ssokit;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TokenResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(TokenResource.class.getName());

	public WriteResourceObject create(ICRESTUri uri, ResourceObject resourceObject)
			throws ICRESTException {

		WriteResourceObject wro = new WriteResourceObject(uri); 
		try
		{
			User user = IAMUtil.getCurrentUser();
			HttpServletRequest request = IAMUtil.getCurrentRequest();

			/**generate request metadata**/
			JSONObject json = new JSONObject();
			JSONObject jsonData = new JSONObject();
			// The cast throws ClassCastException if the client sends a non-string redirect_uri.
			jsonData.put("redirect_uri", (String)resourceObject.get("redirect_uri"));
			json.put("secondary_email", jsonData);

			// The validity period comes from Util.getTempTokenValidity.
			uri.getRESTRepresentation().setMessage(CSPersistenceAPIImpl.generateTempToken(request, user, json.toString(), true, Util.getTempTokenValidity(), AccountsConstants.TokenType.customauth.name()));
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.SEVERE,"Exception while generating temp token for sso kit api",e);
		}
		// On an IAMException the message is never set, and the write object is still returned
		// after logging.
		return wro;
	}

}
