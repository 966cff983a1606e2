/*
 * Restricts OAuth client resources to the user who created the client. The client id is the root
 * identifier. Its group is derived from the id by OAuth2Util, the client is fetched, and the
 * client's creator is compared with the current user's ZUID. A bad id or unknown client yields
 * INVALID_IDENTIFIER, and another creator yields NO_PERMISSION.
 */
package com.zoho.iam.webclient.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * checks the permission for performing a api.
 * <pre>
 * (1) the OAuth client(resource) must be valid OAuth client
 * (2) the client must be of current user
 * </pre>
 *
 */
public class IAMOAuthResourceAuthorization extends IAMResourceAuthorization {
    
    private static final Logger LOGGER = Logger.getLogger(IAMOAuthResourceAuthorization.class.getName());

    @Override
    public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
    {
        // The user and id are read before the scope test below, so this happens even when no check
        // applies.
        User user = IAMUtil.getCurrentUser();
        String clientId = (String) restUri.getRootResourceIdentifier();
        // Checks apply to single-client GET, PUT, DELETE and POST and to nested collections under a
        // client; only the top-level client collection skips them.
        if ((method.equals(ICRESTConstants.Method.PUT) || method.equals(ICRESTConstants.Method.DELETE) || method.equals(ICRESTConstants.Method.GET) || method.equals(ICRESTConstants.Method.POST))&& !(restUri.isCollectonURI() && restUri.getRMD().getParent()==null) )
        {
            try
            {
                if (!Util.isValid(clientId))
                {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
                }
                else
                {
                    OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
                    if (!Util.isValid(client))
                    {
                        throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
                    }
                    // The comparison is between strings, so createdBy must equal the decimal text
                    // of the ZUID exactly; for example, "012345" would not match 12345.
                    if (!client.getCreatedBy().equals(String.valueOf(user.getZUID())))
                    {
                        throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
                    }
                }
            }
            catch (IAMException e)
            {
                LOGGER.log(Level.WARNING,"Exception occured in client validation",e);
                // Only IAMException is caught here, so the ICRESTExceptions thrown above propagate
                // unchanged.
                throw ICRESTException.getInstance(e);
            }
        } 
    }

}
