/*
 * Checks that the current user administers the client portal named by the root identifier. For
 * single-client reads and changes, it also checks that the client belongs to that portal. An
 * invalid id or one that is not a client account yields INVALID_PORTAL. A missing admin record or
 * any role other than 1 yields NO_PERMISSION. A ResourceException from the lookups becomes
 * GENERAL_ERROR.
 */
package com.zoho.iam.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.resource.ResourceException;

/**
 * checks the permission for performing a api.
 * <pre>
 * (1)the current user must be an admin (role 1) of the provided client portal
 * </pre>
 *
 */
public class IAMClientsResourceAuthorization extends IAMResourceAuthorization {

	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
	{
		try
		{
			String zaid = (String)restUri.getRootResourceIdentifier();
			User user = IAMUtil.getCurrentUser();
			Boolean isEligible = false;


			if (!Util.isValid(zaid) || !ClientPortalUtil.isClientAccount(zaid))
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_PORTAL);
			}
			else
			{
				// The admin record is keyed by the portal id and the user's ZUID; a null result
				// means the user is not an admin there.
				AccountsProto.Account.CPortalAdmin uri = Accounts.getCPortalAdminURI(zaid, Long.valueOf(user.getZUID())).GET();
				isEligible = uri != null;
				if (isEligible)
				{
					// Only role 1 passes; for example, a record with role 2 ends in NO_PERMISSION.
					int role = uri.getRole();
					if (role != 1)
					{
						isEligible = false;
					}
				}
			}

			if (!isEligible) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
			}

			/*
			 * For single client operations, the client should be within the eligible portal.
			 */
			if ((method.equals(ICRESTConstants.Method.PUT) || method.equals(ICRESTConstants.Method.DELETE) || method.equals(ICRESTConstants.Method.GET) ) && !restUri.isCollectonURI() )
			{
				// POST requests and collection URIs skip this block, so only an addressed single
				// client is checked.
				String clientid = (String)restUri.getResourceIdentifer();
				if ( !Util.isValid(clientid) )
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
				}
				else
				{
					// The portal id is passed as the lookup group, so a client id from another
					// portal is not found and yields INVALID_IDENTIFIER.
					OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(zaid, clientid, false);
					if ( !Util.isValid(client) )
					{
						throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER);
					}
				}
			}

		}
		catch(ResourceException e)
		{
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR,e);
		}
	}

}
