/*
 * Checks whether an email may be used for registration, either for a client account scoped to a
 * zaid or for a main account. validateEmailRegistration runs an ordered chain of checks and throws
 * an IAMException with the error code of the first check that fails. Client accounts run only the
 * format, plus-character and existence checks. Several checks store their result behind a done
 * flag, so repeat calls on one instance reuse the first answer. The format and existence checks
 * run again on every call.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class EmailValidator {

	private static final Logger LOGGER = Logger.getLogger(EmailValidator.class.getName());

	private String email, zaid;
	
	private boolean isClient, isValidEmail, isEmailExists, hasBlockedCharacters = false, hasBlockedDomain = false,
			isEmailExistinOtherDC = false, hasOtherDCBlockedDomain = false;
	
	private boolean hasBlockedCharactersDone = false, hasBlockedDomainDone = false, isEmailExistinOtherDCDone = false,
			hasOtherDCBlockedDomainDone = false;
	
	public EmailValidator(String email, String zaid, boolean isClient) {
		this.email = email;
		this.zaid = zaid;
		this.isClient = isClient;
	}

	public boolean isValidEmailId() {
		isValidEmail = IAMUtil.isValidEmailId(email);
		return isValidEmail;
	}

	public boolean hasBlockedCharacters() {
		if (!hasBlockedCharactersDone) {
			hasBlockedCharacters = email.contains("+") && email.split("@").length == 2
					&& !isPlusCharacterAllowed(email.split("@")[1]);
			hasBlockedCharactersDone = true;
		}
		return hasBlockedCharacters;
	}

	public static boolean isPlusCharacterAllowed(String domain) {
		// When the setting is empty or unset, no domain is allowed. matches() needs the whole
		// domain to match, so "x\.com" accepts "x.com" but not "mail.x.com".
		String domains = AccountsConfiguration.getConfiguration("plus.character.allowed.domain.regex", "");
		if (IAMUtil.isValid(domains) && Pattern.compile(domains).matcher(domain).matches()) {
			return true;
		}
		return false;
	}

	public boolean isEmailExist() throws ResourceException {
		// Client addresses are looked up among this zaid's users, and others through the agent
		// email resource. A non-null record means the address is already taken.
		if (isClient) {
			isEmailExists = Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@", email).GET() != null;
		} else {
			isEmailExists = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", email).GET() != null;
		}
		return isEmailExists;
	}

	public boolean isBlockedEmailDomain() {
		// For client validators the check is skipped and false is returned.
		if (!hasBlockedDomainDone && !isClient) {
			hasBlockedDomain = IAMUtil.isEmailHavingBlockedEmailDomain(email)
					|| Util.isBlockedUserRegisteredEmailDomain(IAMUtil.getDomainFromEmail(email));
			hasBlockedDomainDone = true;
		}
		return hasBlockedDomain;
	}

	public boolean isBlockedEmailDomainAcrossOtherDC() {
		if (!hasOtherDCBlockedDomainDone && !isClient) {
			// The cross-DC lookup runs only when iam.multidc.email.validate is on, because &&
			// stops at a false flag.
			hasOtherDCBlockedDomain = (boolean) AccountsConfiguration.getConfigurationTyped("iam.multidc.email.validate", false) && DCLUtil.isBlockedEmailDomain(email);
			hasOtherDCBlockedDomainDone = true;
		}
		return hasOtherDCBlockedDomain;
	}

	public boolean isAccountExistinOtherDC() {
		if (!isEmailExistinOtherDCDone && !isClient) {
			isEmailExistinOtherDC = DCLUtil.isUserExistsInOtherDC(email);
			isEmailExistinOtherDCDone = true;
		}
		return isEmailExistinOtherDC;
	}

	private void validateZohoEmailRegistration() throws ResourceException {
		// Order matters: when several checks would fail, only the first one's error code is
		// reported. The later lookups, including the remote ones, are then not made.
		if (!isValidEmailId()) {
			LOGGER.log(Level.WARNING, "Invalid Email:: {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.U104);
		} else if (hasBlockedCharacters()) {
			LOGGER.log(Level.WARNING, "Email contains plus character :: {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.U131);
		} else if (isEmailExist()) {
			LOGGER.log(Level.WARNING, "Email exist:: {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.U106);
		} else if (isBlockedEmailDomain()) {
			LOGGER.log(Level.WARNING, "Signup blocked with this domain:: {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.U112);
		} else if (isBlockedEmailDomainAcrossOtherDC()) {
			LOGGER.log(Level.WARNING, "Email contains domain blocked in other DC:: {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.U142);
		} else if (isAccountExistinOtherDC()) {
			LOGGER.log(Level.WARNING, "Account exists in other DC {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.Z112);
		}
	}

	private void validateClientEmailRegistration() throws ResourceException {
		if (!isValidEmailId()) {
			LOGGER.log(Level.WARNING, "Invalid Email:: {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.U104);
		} else if (hasBlockedCharacters()) {
			LOGGER.log(Level.WARNING, "Email contains plus character :: {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.U131);
		} else if (isEmailExist()) {
			LOGGER.log(Level.WARNING, "Email exist:: {0}", new Object[] { email });
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}
	}
	
	public void validateEmailRegistration() throws ResourceException {
		if(isClient) {
			validateClientEmailRegistration();
		} else {
			validateZohoEmailRegistration();
		}
	}

}
