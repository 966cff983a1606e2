/*
 * Converts the signed-in user's own account to a reseller account through a REST create call. The
 * request names the user by email, and the target user must exist, be confirmed and have the same
 * ZUID as the caller. Only accounts of type PERSONAL or ORG are changed. The response echoes the
 * email and whether a conversion happened.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResellerConvertResource extends ICRESTResourceHandler {
	private static final Logger LOGGER = Logger.getLogger(ResellerConvertResource.class.getName());
	
	/**
	 * Every ICRESTException thrown inside the try also reaches the generic catch below, where it
	 * passes through ICRESTException.getInstance.
	 */
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		try {
			User currentUser = IAMUtil.getCurrentUser();
			if (currentUser == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorMessage("current user not available");
			}
			String userEmail = (String) resourceObject.get("useremail");
			if(!Util.isValid(userEmail)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE,"useremail");
			}
			User targetUser=Util.USERAPI.getUser(userEmail);
			if(targetUser == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorMessage("user not available");
			}
			// Comparing ZUIDs means a caller can only convert their own account, even when the
			// email they send is valid.
			if(!currentUser.getZuid().equals(targetUser.getZuid())) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorMessage("current user and target user mismatch");
			}
			if(!targetUser.isConfirmed()) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorMessage("user unconfirmed");
			}
			AccountsProto.Account acc = Accounts.getAccountURI(targetUser.getZaid()).GET();
			boolean isUpdated = false;
			// Other account types are left untouched. For example, an account that is already
			// RESELLER returns converted_to_reseller false.
			if(acc != null && (AccountsConstants.AccountType.PERSONAL.toString().equals(acc.getAccountType()) || AccountsConstants.AccountType.ORG.toString().equals(acc.getAccountType()))) {
				// The PUT carries a message with only the account type set.
				Accounts.getAccountURI(targetUser.getZaid()).PUT(AccountsProto.Account.newBuilder().setAccountType(AccountsConstants.AccountType.RESELLER.toString()).build());
				isUpdated = true;
			}
			WriteResourceObject wro = new WriteResourceObject(restURI);
			wro.addCustomProperty("useremail", userEmail);
			wro.addCustomProperty("converted_to_reseller", isUpdated);
			return wro;
		}catch(IAMException e) {
			LOGGER.log(Level.SEVERE,"Exception while creating Demo org",e);
			// IAMException keeps its own error description and code in the REST error.
			throw ICRESTException.getInstance(e).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while creating Demo org",e);
			throw ICRESTException.getInstance(e);
		}
	}

}
