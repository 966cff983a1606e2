/*
 * Deletes stored digest records in the background: callers pass an Object[] whose first element is
 * a digest-type code and whose remaining elements are that type's arguments, and a worker thread
 * started on demand takes each array and calls the matching delete method. Each delete method
 * builds a Criteria on digest type plus the ZID column, with an email match where one is given,
 * and issues a DELETE on the "system" digest URI, logging failures instead of throwing them. The
 * static started flag, set inside run, decides whether enQ starts a worker, and a configuration
 * switch can turn enqueueing off. The delete methods are public, so they can also be called
 * directly on the caller's thread.
 */
package com.zoho.accounts.internal;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.resource.Criteria;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code> AccountsDigestQueue </code> class to remove account digests (account confirmation,
 * password reset, group and org invitations) asynchronously.
 */
public class AccountsDigestQueue extends Thread
{
	static final Logger LOGGER = Logger.getLogger(AccountsDigestQueue.class.getName());
	
	/**
	 * Has no explicit capacity, so offer only fails when Integer.MAX_VALUE arrays are pending.
	 */
	private static LinkedBlockingQueue<Object[]> accountsDigestQueue = new LinkedBlockingQueue<Object[]>();
	
	/**
	 * Codes placed in params[0]; run switches on them to pick the delete method.
	 */
	public static final int DIGEST_ACCOUNT_CONFIRMATION = 1;
	public static final int DIGEST_RESET_PASSWORD_EMAIL = 2;
	public static final int DIGEST_RESET_PASSWORD_ZUID  = 3;
	public static final int DIGEST_GROUP_INVITATION = 4;
	public static final int DIGEST_ORG_INVITATION = 5;
	/**
	 * To enQ a digest removal request.
	 * @param params digest type followed by its arguments.
	 */
	public static void enQ(Object ... params)
	{
		// When the switch is "true", requests are dropped before any worker is started and nothing
		// is logged.
		if ("true".equals(AccountsConfiguration.getConfiguration("disable.handler.account.digest.removal", "false")))
    	{
			return;
    	}
		if(!started)
		{
			new AccountsDigestQueue().start();
		}
		if(!accountsDigestQueue.offer(params))
		{
			LOGGER.log(Level.WARNING, "Error while offering queue in enQ {0} ", params[0]);
		}
	}		
	/**
	 * Set only by run; enQ starts a new worker while it is still false.
	 */
	static boolean started = false;	   	    		    
	public void run()
	{
		LOGGER.log(Level.FINE, "run");
		started = true;
		while(true) 
		{
			try
			{	
				Object[] params = accountsDigestQueue.take();
				
				// params[0] must be an Integer and params[1] a Long, or the cast throws and the
				// catch below logs it. For example enQ(DIGEST_ACCOUNT_CONFIRMATION, 123L, "a@b")
				// dispatches, while passing 123 as an int fails the Long cast. A code outside 1 to
				// 5 matches no case and the request is discarded.
				int digestType=(int) params[0];
				switch (digestType) 
				{
					case AccountsDigestQueue.DIGEST_ACCOUNT_CONFIRMATION:
						deleteAccountConfirmationDigestForEmailId((Long)params[1], (String)params[2]);
						break;
					case AccountsDigestQueue.DIGEST_RESET_PASSWORD_EMAIL:
						deleteResetPasswordDigestForEmailId((Long)params[1], (String)params[2]);
						break;
					case AccountsDigestQueue.DIGEST_RESET_PASSWORD_ZUID:
						deleteResetPasswordDigestForZUID((Long)params[1]);
						break;
					case AccountsDigestQueue.DIGEST_GROUP_INVITATION:
						deleteGroupInvitationDigest((Long)params[1]);
						break;
					case AccountsDigestQueue.DIGEST_ORG_INVITATION:
						deleteOrgInvitationDigest((Long)params[1]);
						break;
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, null, e);
			}
		}		
	}
	
	/**
	 * Deletes only account-confirmation digests whose ZID and email both match, so the user's
	 * other digests stay.
	 */
	public static void deleteAccountConfirmationDigestForEmailId(long ZUID, String emailId) {	    	
	    try {			
	    		Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,  AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue()).and( Accounts.RESOURCE.DIGEST.ZID, ZUID).and(Accounts.RESOURCE.DIGEST.EMAIL_ID, emailId);
    			Accounts.getDigestURI("system").getQueryString().setCriteria(criteria).build().DELETE();
    			LOGGER.log(Level.FINE, "IAM INFOOOO - [User email deletion] Account confirmation digest deleted. ZUID is {0}, emailId is {1}", new Object[]{ZUID,emailId});
		    }
		    catch (Exception e) {
		    	LOGGER.log(Level.WARNING, "Exception while removing account confirmation digest. ZUID is {0}, emailId is {1}", new Object[]{ZUID,emailId});
		    	LOGGER.log(Level.WARNING, null, e);
		    }	     
	}
	
	public static void deleteResetPasswordDigestForEmailId(long ZUID, String emailId) {	    	
	   try {		
    			Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.RESET_PASSWORD.dbValue()).and( Accounts.RESOURCE.DIGEST.ZID, ZUID).and(Accounts.RESOURCE.DIGEST.EMAIL_ID, emailId);
    			Accounts.getDigestURI("system").getQueryString().setCriteria(criteria).build().DELETE();
    			LOGGER.log(Level.FINE, "IAM INFOOOO - [User email deletion] Reset password digest deleted. ZUID is {0}, emailId is {1}", new Object[]{ZUID,emailId});
	    }
	    catch (Exception e) {
	    	LOGGER.log(Level.WARNING, "Exception while removing reset password digest. ZUID is {0}, emailId is {1}", new Object[]{ZUID,emailId});
	    	LOGGER.log(Level.WARNING, null, e);
    	}	
	}

	/**
	 * Deletes every reset-password digest of the user, whatever email it was issued for.
	 */
	public static void deleteResetPasswordDigestForZUID(long ZUID) {	    	
	    try {			
			Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.RESET_PASSWORD.dbValue()).and( Accounts.RESOURCE.DIGEST.ZID, ZUID);
			Accounts.getDigestURI("system").getQueryString().setCriteria(criteria).build().DELETE();
    			LOGGER.log(Level.FINE, "IAM INFOOOO - [User password change] Reset password digest deleted. ZUID is {0}", ZUID);
	    }
	    catch (Exception e) {
	    	LOGGER.log(Level.WARNING, "Exception while removing reset password digest for the ZUID "+ZUID, e);
	    }	     
	}

	/**
	 * Org invitations are stored with the ACCOUNT_INVITATION type and the org id in the ZID
	 * column.
	 */
	public static void deleteOrgInvitationDigest(long ZOID) 
	{	    	
	    try 
	    {
			Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()).and(Accounts.RESOURCE.DIGEST.ZID, ZOID);
			Accounts.getDigestURI("system").getQueryString().setCriteria(criteria).build().DELETE();
    			LOGGER.log(Level.FINE, "IAM INFOOOO - [Org deletion] Org invitation digest deleted. ZOID is {0}", ZOID);
	    }
	    catch (Exception e) 
	    {
	    	LOGGER.log(Level.WARNING, "Exception while removing org invitation digest for the ZOID "+ZOID, e);
	    }	     
	}
	
	/**
	 * The group id is matched against the ZID column of GROUP_INVITATION digests.
	 */
	public static void deleteGroupInvitationDigest(long ZGID) 
	{	    	
	    try 
	    {
			Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.GROUP_INVITATION.dbValue()).and(Accounts.RESOURCE.DIGEST.ZID, ZGID);
			Accounts.getDigestURI("system").getQueryString().setCriteria(criteria).build().DELETE();
    			LOGGER.log(Level.FINE, "IAM INFOOOO - [Group deletion] Group invitation digest deleted. ZGID is {0}", ZGID);
	    }
	    catch (Exception e) 
	    {
	    	LOGGER.log(Level.WARNING, "Exception while removing group invitation digest for the ZGID "+ZGID, e);
	    }	     
	}

	/**
	 * Counts requests not yet taken by the worker.
	 */
	public static long getQueueSize() 
	{
		return accountsDigestQueue.size();
	}
}
