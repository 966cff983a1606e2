/*
 * Authorizes a partner user's calls on a child organization named by the root resource identifier,
 * given either as a numeric org id or as a user contact. The caller must be a partner account
 * confirmed by IAMPartnersAPIAuthorization.isValidPartner. The child org's parent must be the
 * caller's own org. For GET and PUT, the targeted user must also belong to that child org. Any
 * exception, including the ICRESTExceptions thrown here, is logged and rethrown through
 * ICRESTException.getInstance.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.iam.rest.ICRESTConstants.Method;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMPartnerChildAuthorization extends IAMResourceAuthorization {
	private static final Logger LOGGER = Logger.getLogger(IAMPartnerChildAuthorization.class.getName());
	@Override
	public void authorize(ICRESTUri restUri, Method method, ICRESTRepresentation rr) throws ICRESTException {
		try
		{
			User user= IAMUtil.getCurrentUser();	
			boolean isPartnerAcc = user.isPartnerAccount();
			// isValidPartner makes a remote call, so it runs only after the account flag is
			// already true.
			if((!isPartnerAcc) || (isPartnerAcc && ! IAMPartnersAPIAuthorization.isValidPartner(user.getPrimaryEmail())))
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION, "Not a partner");
			}
			String childOrgContact = (String) restUri.getRootResourceIdentifier();
			if(!Util.isValid(childOrgContact)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER, "child org contact");
			}
			Long childOrgId = null; 
			User childOrgUser = null;
			// A numeric identifier is used directly as the org id; anything else, such as
			// "123abc", fails parsing and is resolved as a user whose org id is used instead.
			try {
				childOrgId = Long.parseLong(childOrgContact);
			}catch(NumberFormatException e) {
				childOrgUser = Util.USERAPI.getUser(childOrgContact);
				childOrgId = childOrgUser.getZOID();
			}

			User partnerUser= IAMUtil.getCurrentUser();
			Org childOrg = Util.ORGAPI.getOrg(childOrgId);
			// A missing org yields -1 as its parent id, which then goes through the same
			// comparison with the caller's org id below.
			Long childuserParentZOID = childOrg != null?childOrg.getParentZAID() : -1L;
			if(childuserParentZOID == null || childuserParentZOID != partnerUser.getZOID()) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG).addCustomAttribute("error", "Request User does not belong to Parent Org ID");
			}

			// For these methods the resource identifier names a user inside the child org; other
			// methods skip this membership check.
			if((method.equals(Method.GET) || method.equals(Method.PUT))) {
				String userId = (String)restUri.getResourceIdentifer();
				if(!Util.isValid(userId)) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER, "child org user email id");
				}
				User targetUser = Util.USERAPI.getUser(userId);
				if(targetUser == null) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_USER, "child org target user");
				}
				// A user from a different org, even another child of the same partner, gives
				// NOT_PART_OF_ORG.
				if(targetUser.getZOID() != childOrgId) {
					throw new ICRESTException(ICRESTErrorCode.NOT_PART_OF_ORG);
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured in childorg validation",e);		
			throw ICRESTException.getInstance(e);
		}
	}

}
