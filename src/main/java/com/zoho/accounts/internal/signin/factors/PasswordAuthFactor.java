/*
 * Checks a submitted password for the password sign-in mode against the stored password record
 * passed in at construction. The submitted value comes from the request's resource object under
 * "password", and a match returns null, which across these factors signals success. On a mismatch,
 * if the stored password changed recently, the code looks up password history so it can tell the
 * caller that the user typed the previous password rather than a wrong one.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.resource.CodecUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PasswordAuthFactor extends AuthFactor {
    private static final Logger          LOGGER   = Logger.getLogger(PasswordAuthFactor.class.getName());

	/**
	 * The stored password record that the submitted value is compared against; its modification
	 * time also decides whether the old-password check runs.
	 */
	private AccountsProto.Account.User.Password password = null;

    public PasswordAuthFactor(AccountsProto.Account.User.Password password, User user, HttpServletRequest request) {
        this(null, password, user, request);
    }

    public PasswordAuthFactor(ResourceObject resourceObject, AccountsProto.Account.User.Password password, User user, HttpServletRequest request) {
        super(resourceObject, user, request);
        this.password = password;
    }

    @Override
    public IAMStatusCode.StatusCode verifyPrimaryAuthentication() throws IAMException {
        // A missing resource object or a missing "password" entry falls through to
        // INVALID_PASSWORD at the end.
        if (getResourceObject() != null && getResourceObject().get("password") != null) {
            String pwd = String.valueOf((Object) getResourceObject().get("password"));
            if (!IAMUtil.isValid(pwd)) {
                return IAMStatusCode.StatusCode.INVALID_PASSWORD;
            }
            try {
                if(AuthUtil.verifyPasswordTypes(password, pwd))
                {
                    return null;
                }
                int noOfDays = (int) AccountsConfiguration.getConfigurationTyped("pwd.hint.compare.time.days", 60);
                // Multiplying by a long literal keeps the product in long, so the default of 60
                // days gives 5,184,000,000 ms without int overflow.
                long compareTimeinMsec = (noOfDays * 86400000L);
                if (System.currentTimeMillis() - compareTimeinMsec < password.getModifiedTime()) {
                    // Fetches at most two history rows ordered on modification time, and compares
                    // only the second row; with fewer than two rows the check is skipped and the
                    // result is INVALID_PASSWORD.
                    AccountsProto.Account.User.PasswordHistory[] phs = (AccountsProto.Account.User.PasswordHistory[]) Accounts.getPasswordHistoryURI(getUser().getZaid(), getUser().getZuid()).getQueryString().setOrderBy(Accounts.RESOURCE.PASSWORDHISTORY.MODIFIED_TIME.column(), false).setLimit(0, 2).build().GETS();
                    if (phs != null && phs.length == 2 && CodecUtil.bCrypt(pwd, phs[1].getPassword())) {
                        return IAMStatusCode.StatusCode.OLD_PASSWORD_MATCHED;
                    }
                }
            } catch (Exception e) {
                // Any failure inside the try, from either lookup or from the hash comparison, is
                // logged and rethrown as a Z101 IAMException.
                LOGGER.log(Level.WARNING, "Exception while verifying password ", e);
                throw new IAMException(IAMException.IAMErrorCode.Z101, e);
            }
        }
        return IAMStatusCode.StatusCode.INVALID_PASSWORD;
    }

	@Override
	public AccountsConstants.SignInPrimaryModes getPrimarySigninMode() {
		return AccountsConstants.SignInPrimaryModes.PASSWORD;
	}
}
