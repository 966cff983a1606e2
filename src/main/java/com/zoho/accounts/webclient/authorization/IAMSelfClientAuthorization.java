/*
 * Guards two POST operations on self clients, chosen by resource name regardless of case. Creating
 * a SelfClient is refused with RESOURCE_ALREADY_EXISTS when the current user already owns any
 * client of the self-client type. Creating a GrantToken requires the parent identifier to name an
 * existing self client created by the current user. Requests for other resources or methods pass
 * through unchecked.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.iam.rest.ICRESTConstants.Method;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMSelfClientAuthorization extends IAMResourceAuthorization{

	private static final Logger LOGGER = Logger.getLogger(IAMSelfClientAuthorization.class.getName());  

	@Override
	public void authorize(ICRESTUri restUri, Method method, ICRESTRepresentation rr) throws ICRESTException 
	{
		User user= IAMUtil.getCurrentUser();	
		String resourceName = restUri.getRMD().getResourceName();
		if(resourceName.equalsIgnoreCase("SelfClient") && method.equals(Method.POST)) 
		{
			try 
			{
				OAuthClient client=null;
				List<OAuthClient> clients = OAuth2Util.getAllUserOAuthClients(user);
				// A null client list is treated as empty, so a user with no clients may create
				// one.
				for(OAuthClient cli : clients == null ? java.util.Collections.<OAuthClient>emptyList() : clients) {
					// Keeps scanning after a match; only whether some self client exists matters,
					// not which one.
					if(cli.getClientType() == OAuthClientType.SELF_CLIENT.getType())
					{
						client = cli;
					}
				}
				
				/**
				 * Checks if the user has self client or not.
				 * If user has selfclient, then it throws an exception.
				 * Else it'll create new self client
				 */
				if(client!=null) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode("selfclient is present already");
				}
			}
			catch (ICRESTException e)
			{
				// Rethrows the conflict error unchanged so the generic catch below does not turn
				// it into GENERAL_ERROR.
				throw e;
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.WARNING,"Exception occured in selfclient validation",e);	
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
			}
		}
		if(resourceName.equalsIgnoreCase("GrantToken") && method.equals(Method.POST)) {
			try 
			{
				// The client id comes from the parent segment of the URI, since the grant token
				// sits under the client.
				String clientId = (String)restUri.getParentIdentifier();
				if(!Util.isValid(clientId)) 
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);	
				}
				OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);

				// An existing client of another type is reported the same way as a missing one.
				if(!Util.isValid(client) || client.getClientType() != OAuthClientType.SELF_CLIENT.getType())
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
				}
				String createdBy = client.getCreatedBy();
				// A client with no recorded creator cannot be matched to a user, so it gets
				// INVALID_OAUTHCLIENT rather than NO_PERMISSION.
				if(!Util.isValid(createdBy))
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_OAUTHCLIENT);
				}
				if(!createdBy.equals(String.valueOf(user.getZUID()))) 
				{
					throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
				}
			}
			catch (IAMException e) 
			{
				// The lookup failure is logged at warning level and reported as GENERAL_ERROR
				// without the cause attached.
				LOGGER.log(Level.WARNING,"Exception occured in selfclient validation",e);	
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
			}
		}
	}

}
