/*
 * Replaces a child-org user's primary email address. The address being replaced comes from the
 * parent URI segment and the new one from the "newEmail" body field. The caller's zaid must equal
 * the parent ZAID of the user's org. The new address is posted as primary before the old one is
 * deleted, and both calls ask for mail to be sent.
 */
package com.zoho.accounts.webclient.handlers.childorg.childorguser;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChildOrgUserPrimaryEmailResource extends ICRESTResourceHandler {

	private static final java.util.logging.Logger LOGGER = Logger
			.getLogger(ChildOrgUserPrimaryEmailResource.class.getName());
	
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		try {
			boolean isUpdated = false;
			// The identifier argument is not read; only the parent URI segment names the user.
			String existingEmail = (String) uri.getParentIdentifier();
			String newEmailId = (String) resourceObject.get("newEmail");
			User childOrgUser = Util.USERAPI.getUser(existingEmail);
			if (childOrgUser == null) { throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorMessage("The child org user can't be null"); }
			// The user's zaid is used to load the user's org. That org's parent ZAID is compared
			// as a string with the current user's zaid.
			Long zaid = Long.parseLong(childOrgUser.getZaid());
			Org org = Util.ORGAPI.getOrg(zaid);
			String partnerZaid = String.valueOf(org.getParentZAID());
			User currentUser = IAMUtil.getCurrentUser();
			if (!currentUser.getZaid().equals(partnerZaid)) { throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorMessage("Conflict in the parent ZAID"); }
			Long zuid = childOrgUser.getZUID();
			// Ignore_org_policy is set only on the add call. The delete runs only if the add
			// returned without throwing.
			Accounts.getUserEmailURI(zaid, zuid, existingEmail).addAttribute("Ignore_org_policy", "true").addAttribute("send.mail", "true").POST(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(newEmailId).setIsPrimary(true).build());
			Accounts.getUserEmailURI(zaid, zuid, existingEmail).addAttribute("send.mail", "true").DELETE();
			isUpdated = true;
			WriteResourceObject wro = new WriteResourceObject(uri);
			wro.addCustomProperty("Result", isUpdated ? "Success" : "Failure");
			return wro;
		} catch (IAMException e) {
	            LOGGER.log(Level.SEVERE, "Exception while updating primary email",e);
	            throw ICRESTException.getInstance(e).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
	        }
	        catch (Exception e) {
	            LOGGER.log(Level.SEVERE, "Exception while updating primary email",e);
	            throw ICRESTException.getInstance(e);
	        }
	}
}
