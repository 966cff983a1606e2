package com.zoho.accounts.webclient.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to check whether given emailid is valid or not according to IAM policies
 */
public class EmailIdValidator
{
	private static final Logger LOGGER = Logger.getLogger(EmailIdValidator.class.getName());
	private String email;
	/**
	 * Caches the domain check: -1 not yet computed, 1 blocked, 0 allowed.
	 */
	private int hasZohoDomain = -1;
	
	/**
	 * Constructor takes the emailid to be validated. Also validates the email format. If invalid throws IAMException.
	 * @param emailid - Email id to be validated
	 * @throws IAMException - error code U104 if invalid email id
	 */
	public EmailIdValidator(String emailid) throws IAMException
	{
		// Rejects a malformed address at construction, so every instance holds an address that
		// passed the format check.
		if(!IAMUtil.isValidEmailId(emailid))
		{
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		
		this.email = emailid;
	}
	
	/**
	 * Returns the email id
	 */
	public String getEmailId()
	{
		return this.email;
	}
	
	/**
	 * If configuration BLOCK_PLUS_CHARACTER_IN_EMAIL is set to true, then checks whether the emailid has the restricted character '+'
	 * @return true if emailid has restricted character else false
	 */
	public boolean hasRestrictedCharacters()
	{
		return AccountsConfiguration.BLOCK_PLUS_CHARACTER_IN_EMAIL.toBooleanValue() && email.contains("+");
	}

	/**
	 * Checks whether emailid has a blocked email domain or not; the result is cached
	 * @return true if emailid has a blocked email domain else false
	 */
	public boolean hasZohoDomain()
	{
		if(hasZohoDomain == -1)
		{
			hasZohoDomain = IAMUtil.isEmailHavingBlockedEmailDomain(email) ? 1 : 0;
		}
		return hasZohoDomain == 1;
	}
	
	/**
	 * This method validates the emailid for blocked domain and also whether it has restricted characters
	 * @throws IAMException - error code U112 if emailid has blocked domain and error code U131 if emailid has restricted character 
	 */
	public void validate() throws IAMException
	{
		// The blocked domain is checked before the plus character, so an address failing both
		// reports U112.
		if(hasZohoDomain())
		{
			LOGGER.log(Level.WARNING,"Email id contains zoho mail domain email: "+this.email);
			throw new IAMException(IAMException.IAMErrorCode.U112);
		}
		if(hasRestrictedCharacters())
		{
			LOGGER.log(Level.WARNING,"Email id contains restricted character email: "+this.email);
			throw new IAMException(IAMException.IAMErrorCode.U131);
		}
	}
	

}
