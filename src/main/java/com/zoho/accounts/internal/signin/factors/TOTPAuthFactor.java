/*
 * Verifies a time-based one-time code as a second factor, using the user's secret key record
 * passed in at construction; a null return means the code verified.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import javax.servlet.http.HttpServletRequest;

public class TOTPAuthFactor extends AuthFactor {

	private AccountsProto.Account.User.UserSecretKey usk;

	public TOTPAuthFactor(ResourceObject resourceObject, User user, AccountsProto.Account.User.UserSecretKey usk, HttpServletRequest request) {
		super(resourceObject, user, request);
		this.usk = usk;
	}

	@Override
	public IAMStatusCode.StatusCode verifySecondaryAuthentication(AccountsProto.Account.User.AuthToken at) throws IAMException {
		// A missing secret key, or one not yet verified, yields INVALID_INPUT without reading the
		// code, which keeps this case apart from a wrong code.
		if (usk != null && usk.getIsVerified()) {
			if (getResourceObject() != null && getResourceObject().get("code") != null) {
				String c = String.valueOf((Object) getResourceObject().get("code"));
				if (CSPersistenceAPIImpl.verifyTOTP(getUser(), c, AccountsInternalConst.TotpType.totp)) {
					return null;
				}
			}
			// Reached for a missing resource object, a missing "code" entry, or a code that fails
			// verification.
			return IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE;
		} else {
			return IAMStatusCode.StatusCode.INVALID_INPUT;
		}
	}

	@Override
	public AccountsConstants.MFAPreference getMFASigninMode() {
		return AccountsConstants.MFAPreference.TOTP;
	}
}
