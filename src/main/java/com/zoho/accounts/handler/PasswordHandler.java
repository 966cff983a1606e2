/*
 * Field handlers that turn incoming password, app password and passphrase values into stored
 * digests, plus side handlers that record password history, queue a password strength update and
 * broadcast cache clears for a user. Each static method works on a HandlerInfo carrying the
 * current row, its data object, the column value and the request URI. Several of them skip their
 * work in user migration mode, so such values pass through as they are. Cache clearing only logs
 * its failures, while the other handlers let exceptions reach the caller.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.PasswordStrengthUpdater;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.mail.MailTypeHandler;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordHandler {
	private static final Logger LOGGER = Logger.getLogger(PasswordHandler.class.getName());


	/**
	 * Replaces the password column of the current row with the result of HandlerUtil.checkPassword
	 * and returns that same row; a null password leaves the row untouched.
	 */
	public static Row digestUserPassword(HandlerInfo handlerInfo) throws Exception
	{
		Row row = handlerInfo.getRow();
		AccountsDataObject.IAMUserPassword up = new AccountsDataObject.IAMUserPassword(row);
		String password = up.getPassword();
		if(password!= null)
		{
			String digValue = HandlerUtil.checkPassword(password, handlerInfo);
			handlerInfo.getRow().set(Accounts.RESOURCE.PASSWORD.PASSWORD.column(), digValue);

		}
		return handlerInfo.getRow();

	}

	/**
	 * Returns the value to store for a changed password column. A null URI, a user migration or a
	 * null password gives back the raw value unchanged.
	 */
	public static String digestChangeUserPassword(HandlerInfo handlerInfo) throws Exception
	{
		String password = (String) handlerInfo.getColumnValue();
		if(handlerInfo.getURI() == null || HandlerUtil.isUserMigration(handlerInfo.getURI()) || password == null){
			return password;
		}
		String digValue = HandlerUtil.checkPassword(password, handlerInfo);
		// A digest not starting with the allowed hash prefix followed by a hyphen triggers a
		// password reset notification mail; the digest is returned either way.
		if(!digValue.startsWith(AuthUtil.AllowedHashFunctions.getPrefix()+"-"))
		{
			MailTypeHandler.sendPasswordResetNotificationMail(handlerInfo);
		}
		return digValue;
	}


	public static void addPasswordHistory(HandlerInfo handlerInfo) throws ResourceException, DataAccessException {

		Row row = handlerInfo.getRow();
		AccountsDataObject.IAMUserPassword password = new AccountsDataObject.IAMUserPassword(row);
		// Only passwords not starting with the allowed hash prefix are posted to the user's
		// password history, stamped with the current time; this prefix check has no trailing
		// hyphen.
		if(!password.getPassword().startsWith(AuthUtil.AllowedHashFunctions.getPrefix())){
			AccountsDataObject dataObject = (AccountsDataObject) handlerInfo.getDataObject();
			String zaid = dataObject.getIAMAccount().getZaid();
			AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(dataObject.getRow(Accounts.RESOURCE.USER.sqlname(), row) );
			AccountsProto.Account.User.PasswordHistory passwordHistory = AccountsProto.Account.User.PasswordHistory.newBuilder().setModifiedTime(System.currentTimeMillis()).setPassword(password.getPassword()).build();
			Accounts.getPasswordHistoryURI(zaid, userRow.getZuid()).POST(passwordHistory);
		}
	}

	/**
	 * Hashes an app password with bCrypt unless the URI is in user migration mode; a null value is
	 * returned as null.
	 */
	public static String digestUserAppPassword(HandlerInfo handlerInfo) throws Exception{
		String password = (String) handlerInfo.getColumnValue();
		if(!HandlerUtil.isUserMigration(handlerInfo.getURI()) && password != null){
			password = CodecUtil.bCrypt(password);
		}
	    return password;
	}


    public static void updatePasswordStrength(HandlerInfo handlerInfo) throws Exception {
        String password = (String) handlerInfo.getColumnValue();
        // Skipped for a null URI, user or DC migration, or a null password.
        if (handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()) && password != null  && !(HandlerUtil.isDCMigration(handlerInfo.getURI())) ) {
            DataObject dO = handlerInfo.getDataObject();
            Row userRow = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
            AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow));
            AccountsDataObject.IAMUser user = new AccountsDataObject.IAMUser(userRow);
            // The strength must already be attached to the URI as an Integer attribute; when it is
            // absent nothing is queued.
            Integer pStrength = (Integer) handlerInfo.getURI().getAttribute("password.strength");
            if (pStrength != null)
                PasswordStrengthUpdater.enqueue(account.getZaid(), user.getZuid(), pStrength);
        }
    }		

	
	public static Row digestUserPassphrase(HandlerInfo handlerInfo) throws Exception
	{
		Row row = handlerInfo.getRow();

		String passPhrase = (String) row.get(Accounts.RESOURCE.ONEAUTHPREFERENCE.PASS_PHRASE.column());
		if(IAMUtil.isValid(passPhrase)){

		// The same timestamp goes on the URI attribute and on the row, so both carry one value.
		Long passphraseTime = (Long) TimestampHandler.getCurrentTimeMillis(handlerInfo);
		handlerInfo.getURI().addAttribute("passphrase_time",passphraseTime);
		row.set(Accounts.RESOURCE.ONEAUTHPREFERENCE.PASS_PHRASE_TIME.column(),passphraseTime);

		// Hash only when the value is not already a bcrypt digest
		if(!passPhrase.startsWith("$2a$04$") || passPhrase.length() != 60){

			String digValue = CodecUtil.bCrypt(passPhrase);
			row.set(Accounts.RESOURCE.ONEAUTHPREFERENCE.PASS_PHRASE.column(), digValue);
		}
		}

		return row;
	}

	/**
	 * Clears the user's cached password and password-email data; any failure, including a missing
	 * user row, is logged at SEVERE and not rethrown, so the caller continues.
	 */
	public static void clearPasswordCache(HandlerInfo handlerInfo) throws Exception{
		try{
			DataObject dO = handlerInfo.getDataObject();
			Row userRow = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
			AccountsDataObject.IAMUser user = new AccountsDataObject.IAMUser(userRow);
			RedisMessageInterface.notifyPasswordClear(user.getZuid());
			RedisMessageInterface.notifyPasswordEmailCacheClear(user.getZuid());
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error occured while clearing Password cache", e);
		}
	}

}
