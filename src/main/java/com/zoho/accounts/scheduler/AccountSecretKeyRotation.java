/*
 * Scheduled job that rotates system-level account secret keys whose validity has run out. run logs
 * start and end around updatingSecretKey, which fetches all system secret keys and checks each
 * one's age since its last modification. Each expired key gets a PUT carrying its label and its
 * current secret as the previous secret. Failures are logged, not rethrown.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.SecretKey;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountSecretKeyRotation extends SchedulerSetUp
{
	private static final Logger LOGGER = Logger.getLogger(AccountSecretKeyRotation.class.getName());
	
	@Override
	public void run(long scheduleId) throws Exception 
	{
		LOGGER.log(Level.INFO,"@@AccountSecretKeyRotation:: Rotating Account secret Key started time :: scheduleId - {0},  CurrentTime - {1}",new Object[] {scheduleId,System.currentTimeMillis()});
		updatingSecretKey();
		LOGGER.log(Level.INFO,"@@AccountSecretKeyRotation:: Rotating Account secret Key ended time :: scheduleId - {0},  CurrentTime - {1}",new Object[] {scheduleId,System.currentTimeMillis()});
	}
	
	/**
	 * to check whether the Key's given ValidityPeriod exceeds. 
	 * if the ValidityPeriod is exceeds then reset the Key.
	*/
	public static void updatingSecretKey() 
	{
		try 
		{
			SecretKey[] sk = (SecretKey[]) RestProtoUtil.getAllMessages(Accounts.getSecretKeyURI("system"));
			if (sk != null)
			{
				for (SecretKey secretKey : sk) 
				{
					// Validity is in days, and 86400000 is the number of milliseconds in a day.
					// The long cast matters: 30 days is 2,592,000,000 ms, which would overflow an
					// int product.
					if ((System.currentTimeMillis() - secretKey.getModifiedTime()) > ((long) secretKey.getValidityPeriod() * 86400000L)) 
					{
						// The try sits inside the loop so that one failed PUT is logged and the
						// remaining keys are still checked.
						try 
						{
							SecretKey nsk = SecretKey.newBuilder().setKeyLabel(secretKey.getKeyLabel()).setPreviousSecretKey(secretKey.getSecretKey()).build();
							// The target URI is addressed by key label and has the "ignore.rac"
							// attribute set to "true".
							RestProtoUtil.PUT((Accounts.getSecretKeyURI("system", secretKey.getKeyLabel())).addAttribute("ignore.rac", "true"), nsk);
						} 
						catch (IAMException e) 
						{
							LOGGER.log(Level.WARNING,"@@AccountSecretKeyRotation: Error while reseting the secretkey with label - {0}, exception - {1}" , new Object[]{ secretKey.getKeyLabel(), e });
						}
					}
				}
			}
		} 
		catch (IAMException e) 
		{
			// A failed fetch of the key list ends the run with only a warning, so no key is
			// checked.
			LOGGER.log(Level.WARNING,"@@AccountSecretKeyRotation: Exception occured",e);
		}
	}
}
