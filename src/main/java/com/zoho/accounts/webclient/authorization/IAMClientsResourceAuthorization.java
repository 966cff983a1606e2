/*
 * Authorizes REST calls on the OAuth clients of a client-portal account named by the URI's root
 * resource identifier. The current user must have a portal admin record with role 1 for that
 * account. After that, single-resource GET, PUT and DELETE calls must also name a client that
 * exists under the account. Each failed check ends the call with an ICRESTException, and a
 * ResourceException from the lookups is wrapped as GENERAL_ERROR.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.iam.rest.ICRESTConstants.Method;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.resource.ResourceException;

public class IAMClientsResourceAuthorization extends IAMResourceAuthorization {

	@Override
	public void authorize(ICRESTUri restUri, Method method, ICRESTRepresentation rr) throws ICRESTException {
		try
		{
			String zaid = (String) restUri.getRootResourceIdentifier();
			User user = IAMUtil.getCurrentUser();
			Boolean isEligible = false;

			// Rejects a blank identifier, or one that is not a client account, before any admin
			// lookup runs.
			if(!Util.isValid(zaid) || !ClientPortalUtil.isClientAccount(zaid))
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_PORTAL);
			}

			// A null result means the user has no admin record for this portal and becomes
			// NO_PERMISSION below.
			AccountsProto.Account.CPortalAdmin uri = Accounts.getCPortalAdminURI(zaid, Long.valueOf(user.getZUID())).GET();
			isEligible = uri != null;
			if(isEligible)
			{
				int role = uri.getRole();
				isEligible = role == 1;
			}
			if(!isEligible)
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
			}
			// POST and collection calls skip the client lookup; only calls on one named client are
			// checked here.
			if((method.equals(Method.PUT)|| method.equals(Method.DELETE) || method.equals(Method.GET)) && !restUri.isCollectonURI())
			{
				String clientid =(String) restUri.getResourceIdentifer();
				
				if(!Util.isValid(clientid))
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
				}
				
				// Looks the client up by the portal zaid together with the client id; a missing
				// result is reported as INVALID_IDENTIFIER, the same code as a blank id.
				OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(zaid, clientid, false);
				
				if(!Util.isValid(client))
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
				}
			}
		}
		catch(ResourceException e)
		{
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, e);
		}
	}


}
