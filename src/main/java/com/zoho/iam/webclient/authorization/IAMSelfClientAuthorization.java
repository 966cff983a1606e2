/*
 * Guards two POST operations chosen by resource name: creating a SelfClient, and creating a
 * GrantToken under a client. A SelfClient POST is refused when the current user already owns a
 * client of the self-client type. A GrantToken POST requires the parent identifier to name an
 * existing self client created by the current user. Resource names are compared ignoring case.
 * Other resources and methods pass unchecked.
 */
package com.zoho.iam.webclient.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMSelfClientAuthorization extends IAMResourceAuthorization {
    
    private static final Logger LOGGER = Logger.getLogger(IAMSelfClientAuthorization.class.getName());
    @Override
    public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
    {
        User user = IAMUtil.getCurrentUser();
        // The two name tests below match different names, so at most one branch runs per call.
        String resourceName = restUri.getRMD().getResourceName();
        if (resourceName.equalsIgnoreCase("SelfClient") && method.equals(ICRESTConstants.Method.POST))
        {
            try
            {
                OAuthResourceProto.OAuthAppGroup.OAuthClient client = null; 
                // The loop does not stop early; it keeps the last self client found, though
                // finding any one is enough.
                List<OAuthResourceProto.OAuthAppGroup.OAuthClient> clients = OAuth2Util.getAllUserOAuthClients(user);
                for(OAuthResourceProto.OAuthAppGroup.OAuthClient cli : clients)
                {
                    if(cli.getClientType()== AccountsInternalConst.OAuthConstants.OAuthClientType.SELF_CLIENT.getType())
                    {
                        client = cli;
                    }
                }
                // For example, a user with one web client and one self client is refused here.
                if ( client!= null )
                {
                    // The custom error code carries a descriptive text rather than a symbolic
                    // code.
                    throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode("selfclient is present already");
                }
            }
            catch (Exception e)
            {
                // This catch also receives the RESOURCE_ALREADY_EXISTS thrown above, logs it as a
                // warning and converts it.
                LOGGER.log(Level.WARNING,"Exception occured in selfclient validation",e);
                throw ICRESTException.getInstance(e);
            }
        } 
        if (resourceName.equalsIgnoreCase("GrantToken") && method.equals(ICRESTConstants.Method.POST))
        {
            try
            {
                // A grant token is nested under its client, so the client id is the parent
                // identifier, not the resource identifier.
                String clientId = (String) restUri.getParentIdentifier();
                if ( !Util.isValid(clientId) )
                {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
                }
                else
                {
                    OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
                    // A client of another type is refused the same way as an unknown client.
                    if ( !Util.isValid(client) || (client.getClientType()!=AccountsInternalConst.OAuthConstants.OAuthClientType.SELF_CLIENT.getType()) )
                    {
                        throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
                    }
                    String createdBy = client.getCreatedBy();
                    // An invalid creator is reported as INVALID_OAUTHCLIENT before the owner
                    // comparison is attempted.
                    if ( !Util.isValid(createdBy) )
                    {
                        throw new ICRESTException(ICRESTErrorCode.INVALID_OAUTHCLIENT);
                    }
                    // The creator is compared as decimal text of the ZUID, so the strings must
                    // match exactly.
                    if ( !createdBy.equals( String.valueOf( user.getZUID() ) ) ) 
                    {
                        throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
                    }
                }
            }
            catch (IAMException e)
            {
                // Unlike the SelfClient branch, only IAMException is caught, so the
                // ICRESTExceptions thrown above propagate unchanged and unlogged.
                throw ICRESTException.getInstance(e);
            }
            
        }
        
    }

}
