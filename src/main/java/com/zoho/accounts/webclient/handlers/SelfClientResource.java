/*
 * Lists and creates the current user's OAuth self client. fetchAll looks through all of the user's
 * OAuth clients and returns only the first one of SELF_CLIENT type, filtered by the URI's fields
 * and includes. When there is none, it sets the message "Disable State" and returns null. create
 * posts a new self client in the OAUTH_SPACE app group and returns its client id and secret.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SelfClientResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(SelfClientResource.class.getName());

	
	@Override
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException
	{
		try {
			User user =  IAMUtil.getCurrentUser();
			ArrayList<ResourceObject> arrayList  =  new ArrayList<ResourceObject>();
			List<OAuthResourceProto.OAuthAppGroup.OAuthClient> clients = OAuth2Util.getAllUserOAuthClients(user);
			
			// A null client list is treated as empty.
			for(OAuthResourceProto.OAuthAppGroup.OAuthClient client : clients == null ? new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>() : clients)
				{
				if(client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SELF_CLIENT.getType())
				{
					arrayList.add(DefaultResourceObject.getInstatnceFromMessage(client).filterResource(restURI.getFields(), restURI.getIncludes(), restURI.getRMD().getIdentifier()));
					// The loop stops at the first self client, so the list holds at most one
					// entry.
					break;
				}
			}
				if(!arrayList.isEmpty()) {
					return arrayList;
	         }
			
			
		}catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Error occured while fetching the selfclient",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
		}
		
		// Reached only when no self client exists. A caught error instead throws GENERAL_ERROR
		// above.
		restURI.getRESTRepresentation().setMessage("Disable State");
		return null;
	}
	

	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
	{
		
		// The INVALID_USER exception below is thrown inside this try, so the generic catch turns
		// it into GENERAL_ERROR.
		try {
		
		User user = IAMUtil.getCurrentUser();
		if(user == null)
		throw new ICRESTException(ICRESTErrorCode.INVALID_USER);

							
		String zuid = String.valueOf(user.getZUID());
		
		String appGroupId = OAuth2Util.OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
		
		OAuthResourceProto.OAuthAppGroup.OAuthClient.Builder oauth = OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder();
		// The client is created by, and owned by, the current user's ZUID, and uses a fixed name
		// and the normal restriction type.
		oauth.setCreatedBy(zuid).setZid(zuid).setClientName("self client").setIsRestricted(AccountsInternalConst.OAuthRestrictedType.normal_client.getType()).setClientType(AccountsInternalConst.OAuthConstants.OAuthClientType.SELF_CLIENT.getType());

		OAuthResource.OAuthClientURI oAuthuri = OAuthResource.getOAuthClientURI(appGroupId);
	
		OAuthResource.OAuthClientURI nuri = oAuthuri.POST(oauth.build());
		
		// The credentials are read as attributes of the URI object the POST was issued on.
		String clientID = (String)oAuthuri.getAttribute("clientID");
		String clientSecret = (String)oAuthuri.getAttribute("clientSecret");
		
		// fall back to reading the created client when the POST did not expose its credentials
		if(clientID == null || clientSecret == null) {
			OAuthResourceProto.OAuthAppGroup.OAuthClient client = nuri.GET();
			clientID = client.getClientId();
			clientSecret =client.getClientSecret();
		}
		JSONObject jsobj = new JSONObject();
		// The new client id serves as the identifier of the written resource, and the body carries
		// both the id and the secret.
		WriteResourceObject wro = new WriteResourceObject(restURI,clientID);
		jsobj.put("client_id", clientID);
		jsobj.put("client_secret", clientSecret);
		wro.setResourceObject(new DefaultResourceObject(jsobj));
		
		return wro;
		}catch(Exception e)
		{
			LOGGER.log(Level.WARNING, " exception while creating self client",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
		}	
	}
	
}
