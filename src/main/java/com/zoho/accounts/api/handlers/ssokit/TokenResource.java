/*
 * Issues a temporary token of the customauth type for the signed-in user and current request. The
 * token carries a JSON payload of the form {"secondary_email":{"redirect_uri":...}}, built from
 * the posted redirect_uri, and is returned as the representation's message. An IAMException is
 * logged and the same empty WriteResourceObject is still returned, so the caller sees no message
 * rather than an error.
 */
package com.zoho.accounts.api.handlers.ssokit;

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

    public WriteResourceObject create(ICRESTUri uri, ResourceObject resourceObject) throws ICRESTException {
        WriteResourceObject wro = new WriteResourceObject(uri);
        try {
            User user = IAMUtil.getCurrentUser();
            HttpServletRequest request = IAMUtil.getCurrentRequest();
            JSONObject json = new JSONObject();
            JSONObject jsonData = new JSONObject();
            // The cast throws ClassCastException for a non-String value, and the catch below does
            // not handle it.
            jsonData.put("redirect_uri", (String)resourceObject.get("redirect_uri"));
            json.put("secondary_email", jsonData);

            // The token's lifetime comes from Util.getTempTokenValidity(). The JSON payload is
            // passed as a string.
            uri.getRESTRepresentation().setMessage(CSPersistenceAPIImpl.generateTempToken(request, user, json.toString(), true, Util.getTempTokenValidity(), AccountsConstants.TokenType.customauth.name()));
        } catch (IAMException e) {
            LOGGER.log(Level.SEVERE, "Exception while generating temp token for sso kit api", e);
        }
        return wro;
    }
}
