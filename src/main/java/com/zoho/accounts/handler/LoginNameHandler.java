/*
 * Mirrors changes to a user's screen-name and mobile-screen-name rows into a per-account, per-user
 * username resource reached through AgentResource. Add handlers POST the name, update handlers PUT
 * it over the identifier in the request URI, and delete handlers DELETE it. Every handler except
 * the mobile delete first checks HandlerUtil for a user migration, and the email and screen-name
 * delete handlers also check for a close-account migration; in either case the handler returns
 * without touching the username resource. Names are lowercased on the row before they are sent, so
 * the persisted row and the registered name agree. A Z102 conflict from the username resource
 * becomes an "already exists" error, while other ResourceExceptions propagate unchanged.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.HandlerInfo;
import com.zoho.resource.util.RESTConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginNameHandler
{
    private static final Logger LOGGER = Logger.getLogger(LoginNameHandler.class.getName());

    /**
     * Registers the name only when the row is flagged as a login name or with the email-id flag,
     * or when the URI attribute populate.username equals "true" ignoring case. A missing attribute
     * becomes the string "null" through String.valueOf and fails that test, so the row is returned
     * unchanged.
     */
    public static Row handleAddScreenName(HandlerInfo handlerInfo) throws Exception
    {
    	if(HandlerUtil.isUserMigration(handlerInfo.getURI()))
    	{
    		return handlerInfo.getRow();
    	}
		DataObject dO = handlerInfo.getDataObject();
    	AccountsDataObject.IAMUserScreenName usn = new AccountsDataObject.IAMUserScreenName(handlerInfo.getRow());
    	if( (usn.getIsLoginName() != null && usn.getIsLoginName() ) || (usn.getIsZohoEmailId() != null && usn.getIsZohoEmailId()) || "true".equalsIgnoreCase(String.valueOf(handlerInfo.getURI().getAttribute("populate.username"))))
    	{	    
    		// Resolves the owning user row as the parent of the screen-name row in the handler's
    		// data object, then the owning account row as the parent of that user row.
    		Row userRow1 = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
        	Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow1);
        	AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(userRow1);
        	AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
        	// Rows with no screen name and accounts whose type matches CLIENT ignoring case skip
        	// registration but still return the wrapper's row.
        	if(usn.getScreenName()!=null && !account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name()))
        	{
        		// Example: a submitted name "JDoe" is written back to the row as "jdoe", and
        		// "jdoe" is registered under the account's zaid and the user's zuid.
        		String username = usn.getScreenName().toLowerCase();
        		usn.setScreenName(username);
	        	AgentResourceProto.ZAID.ZUID.UserName un = AgentResourceProto.ZAID.ZUID.UserName.newBuilder().setUserName(username).setZuid(userRow.getZuid()).build();
				try
				{
					AgentResource.getUserNameURI(account.getZaid(),userRow.getZuid()).POST(un);
					// After a successful POST, the URI of the new username resource, keyed by the
					// lowercased name, is stored on the handler.
					handlerInfo.setURIAttribute(AgentResource.getUserNameURI(account.getZaid(),userRow.getZuid(),username));
				}
				catch(ResourceException rex)
				{
					// For a Z102 conflict, a name that passes Util.isValidPhoneNumber is reported
					// against the mobile-screen-name table with U118. Any other name is reported
					// against the screen-name table with U105.
					if(rex.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102)
	               	{
						if(Util.isValidPhoneNumber(username))
						{
							throw new IAMException(Accounts.RESOURCE.MOBILESCREENNAME.table(),IAMException.IAMErrorCode.U118,"Phone number already exists.");
						}
						else
						{	
							throw new IAMException(Accounts.RESOURCE.SCREENNAME.table(),IAMException.IAMErrorCode.U105,"User Screen Name already exists.");
						}	
						
	               	}
	    			else
	               	{
	     			    throw rex;
	               	}            		
        		}
        	}
        	// Returns the row held by the wrapper, which carries the lowercased name.
        	return usn.getRow();
    	}
    	return handlerInfo.getRow();
    }

    /**
     * Follows handleAddScreenName for mobile screen names, with two differences: there is no flag
     * or attribute check, and a Z102 conflict always maps to U118.
     */
    public static Row handleAddMobileScreenName(HandlerInfo handlerInfo) throws Exception
    {
    	if(HandlerUtil.isUserMigration(handlerInfo.getURI()))
    	{
    		return handlerInfo.getRow();
    	}
		DataObject dO = handlerInfo.getDataObject();
		Row userRow1 = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
        Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow1);
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
    	AccountsDataObject.IAMUserMobileScreenName msn = new AccountsDataObject.IAMUserMobileScreenName(handlerInfo.getRow());
    	if(msn.getMobileScreenName()!=null && !account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name()))
    	{
    		String username = msn.getMobileScreenName().toLowerCase();
    		msn.setMobileScreenName(username);
    		AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(userRow1);
    		AgentResourceProto.ZAID.ZUID.UserName un = AgentResourceProto.ZAID.ZUID.UserName.newBuilder().setUserName(username).setZuid(userRow.getZuid()).build();
    		try
			{
    			AgentResource.getUserNameURI(account.getZaid(),userRow.getZuid()).POST(un);
        		handlerInfo.setURIAttribute(AgentResource.getUserNameURI(account.getZaid(),userRow.getZuid(),username));
    		}
			catch(ResourceException rex)
			{
				if(rex.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102)
	           	{
					throw new IAMException(Accounts.RESOURCE.MOBILESCREENNAME.table(),IAMException.IAMErrorCode.U118,"Phone number already exists.");
	           	}
	    		else
	           	{
	     			throw rex;
	           	}	
			}
    	}
    	return msn.getRow();
    }

    /**
     * Runs only for rows carrying the email-id flag. It adds the address name@mail-domain to the
     * user's email collection. Every failure is logged as a warning and swallowed, so it never
     * aborts the screen-name add.
     */
    public static void handleAddZohoEmail(HandlerInfo handlerInfo) throws Exception
	{
		if(HandlerUtil.isUserMigration(handlerInfo.getURI()) || HandlerUtil.isCloseAccountMigration(handlerInfo.getURI()))
		{
			return;
		}
		try
		{
			DataObject dO = handlerInfo.getDataObject();
			Row userRow1 = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
			Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow1);
			AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
			AccountsDataObject.IAMUser userObj = new AccountsDataObject.IAMUser(userRow1);
			AccountsDataObject.IAMUserScreenName usn = new AccountsDataObject.IAMUserScreenName(handlerInfo.getRow());
			if(usn == null || !usn.getIsZohoEmailId())
			{
				return;
			}
			String username = usn.getScreenName().toLowerCase();
			// Loads the user through the user API by zuid; if no user is found, a warning is
			// logged and nothing is posted.
			User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(userObj.getZuid()));
			if(user != null)
			{
				// The address is posted unless the configuration ignore.username.email.post is
				// exactly "true".
				if(!"true".equals(AccountsConfiguration.getConfiguration("ignore.username.email.post","false")))
				{
					// The address is marked verified when the user is confirmed. It is marked
					// primary only when the user's email collection GETS returns null, for example
					// when the user has no email yet.
					AccountsProto.Account.User.UserEmail.Builder ue = AccountsProto.Account.User.UserEmail.newBuilder()
							.setEmailId(username+"@"+IAMProxy.getMailDomain()).setIsVerified(user.isConfirmed())
							.setIsPrimary(Accounts.getUserEmailURI(user.getZaid(),Long.valueOf(user.getZUID())).GETS() == null);
					// The POST carries the attributes X--Ignore-ACL and post-zoho-mail and the
					// mail-disabling HTTP header.
					Accounts.getUserEmailURI(account.getZaid(), userObj.getZuid()).addAttribute("X--Ignore-ACL", "true").addAttribute("post-zoho-mail", "true").addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(), "true").POST(ue.build());
				}
			}
			else
			{
				LOGGER.log(Level.WARNING, "User object is null"+userObj.getZuid());
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"exception while updating zoho email to user for phone number signup",e);
		}
	}

    /**
     * PUTs the new lowercased name over the username resource named by the screen-name identifier
     * in the request URI. Unlike the add handler, there is no account-type check, and Z102 is
     * rethrown as a ResourceException with the same code.
     */
    public static Row handleUpdateScreenName(HandlerInfo handlerInfo) throws Exception
    {
    	if(HandlerUtil.isUserMigration(handlerInfo.getURI()))
    	{
    		return handlerInfo.getRow();
    	}
		DataObject dO = handlerInfo.getDataObject();
		AccountsDataObject.IAMUserScreenName usn = new AccountsDataObject.IAMUserScreenName(handlerInfo.getRow());
		Row userRow1 = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow1);
		AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(userRow1);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
    	if(usn.getScreenName()!=null)
    	{
    		String username = usn.getScreenName().toLowerCase();
    		usn.setScreenName(username);
    		AgentResourceProto.ZAID.ZUID.UserName un = AgentResourceProto.ZAID.ZUID.UserName.newBuilder().setUserName(username).setZuid(userRow.getZuid()).build();
    		try
    		{
    			AgentResource.getUserNameURI(account.getZaid(),userRow.getZuid(),handlerInfo.getURI().getIdentifier(Accounts.RESOURCE.SCREENNAME.table())).PUT(un);
    		}
    		catch (ResourceException rex)
    		{
				if(rex.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102)
				{
					throw new ResourceException(rex.getErrorCodeObj(),"User Screen Name already exists.");
				}
				else
				{
					throw rex;
				}
			}
    	}	
		return usn.getRow();
    }

    /**
     * Mobile counterpart of handleUpdateScreenName: the target is taken from the
     * mobile-screen-name identifier in the URI, and Z102 is rethrown with a mobile-specific
     * message.
     */
    public static Row handleUpdateMobileScreenName(HandlerInfo handlerInfo) throws Exception
    {
    	if(HandlerUtil.isUserMigration(handlerInfo.getURI()))
    	{
    		return handlerInfo.getRow();
    	}
		DataObject dO = handlerInfo.getDataObject();
		Row userRow1 = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
        Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow1);
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		AccountsDataObject.IAMUserMobileScreenName msn = new AccountsDataObject.IAMUserMobileScreenName(handlerInfo.getRow());
		if(msn.getMobileScreenName()!=null)
		{
			String username = msn.getMobileScreenName().toLowerCase();
			msn.setMobileScreenName(username);
			AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(userRow1);
			AgentResourceProto.ZAID.ZUID.UserName un = AgentResourceProto.ZAID.ZUID.UserName.newBuilder().setUserName(username).setZuid(userRow.getZuid()).build();
			try
			{
				AgentResource.getUserNameURI(account.getZaid(),userRow.getZuid(),handlerInfo.getURI().getIdentifier(Accounts.RESOURCE.MOBILESCREENNAME.table())).PUT(un);
			}
			catch(ResourceException rex)
			{
				if(rex.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102)
				{
					throw new ResourceException(rex.getErrorCodeObj(),"Mobile Screen Name already exists.");
				}
				else
				{
					throw rex;
				}
			}
		}
		return msn.getRow();
    }


    /**
     * Deletes the username resource named in the deleted ScreenName message, under the zaid and
     * zuid of the message's parent.
     */
    public static void handleDeleteScreenNameInSystemSpace(HandlerInfo handlerInfo) throws Exception
    {
		AccountsProto.Account.User.ScreenName sn = (AccountsProto.Account.User.ScreenName)handlerInfo.getMessage();
		if(HandlerUtil.isUserMigration(handlerInfo.getURI()) || HandlerUtil.isCloseAccountMigration(handlerInfo.getURI()))
		{
			return;
		}
		AgentResource.getUserNameURI(sn.getParent().getZaid(),sn.getParent().getZuid(), sn.getScreenName()).DELETE();
    }

    /**
     * Takes the zaid from RestProtoUtil.getZAIDFromZUID on the parent zuid, and skips only user
     * migrations, not close-account migrations.
     */
    public static void handleDeleteMobileScreenNameInSystemSpace(HandlerInfo handlerInfo) throws Exception
    {
		AccountsProto.Account.User.MobileScreenName msn = (AccountsProto.Account.User.MobileScreenName)handlerInfo.getMessage();
		if(HandlerUtil.isUserMigration(handlerInfo.getURI()))
		{
			return;
		}
		AgentResource.getUserNameURI(RestProtoUtil.getZAIDFromZUID(msn.getParent().getZuid()),msn.getParent().getZuid(),msn.getMobileScreenName()).DELETE();
    }
}
