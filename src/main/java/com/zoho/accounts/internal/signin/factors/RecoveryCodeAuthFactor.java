/*
 * Verifies a recovery code as a second sign-in factor. The code is read from the resource object
 * under "code" and checked for the user by the persistence layer, and a successful check returns
 * null.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import javax.servlet.http.HttpServletRequest;

public class RecoveryCodeAuthFactor extends AuthFactor {

	public RecoveryCodeAuthFactor(ResourceObject resourceObject, User user, HttpServletRequest request) {
		super(resourceObject, user, request);
	}

	@Override
	public IAMStatusCode.StatusCode verifySecondaryAuthentication(AccountsProto.Account.User.AuthToken at) throws IAMException {
		if (getResourceObject() != null && getResourceObject().get("code") != null) {
			String code = String.valueOf((Object) getResourceObject().get("code"));
			if (CSPersistenceAPIImpl.verifyRecoveryCode(code, getUser())) {
				return null;
			}
		}
		// Reached when the resource object or its code is missing, or when the code does not
		// verify.
		return IAMStatusCode.StatusCode.INVALID_BACKUPCODE;
	}

	@Override
	public AccountsConstants.MFAPreference getMFASigninMode() {
		return AccountsConstants.MFAPreference.RECOVERY_CODE;
	}
}
