package com.adventnet.iam;

import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.cache.AgentAuditUpdater;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.resource.CodecUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides verifyPassword - to verify the password through IAMProxy
 * and store the password hash in a cache for verified attempts
 */
public class PasswordManager {

	/**
	 * Both password caches hold entries for PWD_CACHE_VALIDITY, 5*60*1000 = 300000 ms (5 minutes);
	 * the audit cache holds them for 15 minutes.
	 */
	static final int MAX_ENTRIES = 5000;
	static final int MAX_PWD_ENTRIES = 15000;
	static final int EVICTION_BATCH_SIZE = 500;
	static final int PWD_CACHE_VALIDITY = 5*60*1000;
	static final int AUDIT_CACHE_VALIDITY = 15*60*1000;
	static final LRUCacheMap<String, Map<String, Long>> PWDHASH = new LRUCacheMap<String, Map<String, Long>>(MAX_ENTRIES,EVICTION_BATCH_SIZE,
																												PWD_CACHE_VALIDITY,TimeUnit.MILLISECONDS);
	/**
	 * Keyed by email ID rather than ZUID, because the cached response also depends on IP address,
	 * service and user agent, which are mixed into the hash.
	 */
	static final LRUCacheMap<String, Map<String, String>> PWDHASHRESPONSE = new LRUCacheMap<String, Map<String, String>>(MAX_PWD_ENTRIES,EVICTION_BATCH_SIZE,
																												PWD_CACHE_VALIDITY,TimeUnit.MILLISECONDS);
	// Audit cache
	static final LRUCacheMap<String, Long> AUDITHASH = new LRUCacheMap<String, Long>(MAX_ENTRIES,EVICTION_BATCH_SIZE,AUDIT_CACHE_VALIDITY,TimeUnit.MILLISECONDS);

    static final Logger LOGGER = Logger.getLogger(PasswordManager.class.getName());
    
	/**
	 * To check wether the password is valid / invalid through caching mechanism
	 * @param emailId - Email ID
	 * @param password - Password to verify
	 * @param serviceName - Service name
	 * @param ipAddress - IP address
	 * @param userAgent - User Agent details
	 * @return
	 * @throws IAMException
	 * 
	 **/
	public static boolean verifyPassword(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException
	{
		// An invalid email ID skips the cache and the remote call altogether and ends in U102.
		if(IAMUtil.isValid(emailId))
		{
			try
			{
				User u = IAMProxy.getInstance().getUserAPI().getUser(emailId);
				if(u != null)
				{
					// This flag picks which cache is read, and loadPassword checks the same flag
					// to pick which cache is written, so both sides must use the same key and
					// default.
					if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mailclient.authenticateV1.api", "false")))
					{
						Map<String, String> pwdhash = PWDHASHRESPONSE.get(emailId);
						if( pwdhash != null)
						{
							// The hash covers password, IP, service and user agent, so a cached
							// result only applies to the same combination.
							String passwordHash = CodecUtil.sha512Hex(password,ipAddress,serviceName,userAgent);
							String response = pwdhash.get(passwordHash);
							if(IAMUtil.isValid(response))
							{
								// Cached values have the form "<status>_<millis>", for example
								// "true_1700000000000"; any other shape is treated as a miss.
								String result[] = response.split("_");
								if(result.length == 2)
								{
									long validatedTime = IAMUtil.getLong(result[1]);
									// The map entry can outlive the validity window because the
									// LRU timeout counts per email, not per hash, so each entry's
									// own timestamp is checked as well.
									if(!isCacheExpired(validatedTime) )
									{
										String status = result[0];
										// A cached error code is thrown again, so a rejected login
										// keeps failing the same way until the entry expires.
										if(status.equals("true") || status.equals("false"))
										{
											return status.equals("true");
										}
										throw new IAMException(IAMException.IAMErrorCode.getErrorCode(status));
									}
									else
									{
										// Removing the expired hash leaves the call to fall
										// through to loadPassword, which refreshes it.
										pwdhash.remove(passwordHash);
									}
								}
							}
						}
					}	
					else
					{
						// Only successful logins are stored on this path, so a hit can only return
						// true; a miss always goes to the remote check.
						Map<String, Long> passwords = PWDHASH.get(u.getZuid());
						if(passwords != null)
						{
							String passwordHash = CodecUtil.sha512Hex(password);
							Long validatedTime = passwords.get(passwordHash);
							if(validatedTime!=null)
							{
								if(!isCacheExpired(validatedTime))
									return true;
								else
									passwords.remove(passwordHash);
							}
						}
					}
				}
			}
			catch(IAMException e1)
			{
				throw e1;
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING,"@@@@PasswordManager: Exception in getting password hash for email"+emailId+" "+e);
			}
			return loadPassword( emailId,  password,  serviceName,  ipAddress,  userAgent);		
		}
		throw new IAMException(IAMException.IAMErrorCode.U102);
	}
	
	/**
	 * To load or calls authenticate API to IAMProxy
	 * @param emailId - Email ID
	 * @param password - Password to verify
	 * @param serviceName - Service name
	 * @param ipAddress - IP address
	 * @param userAgent - User Agent details
	 * @return
	 * @throws IAMException
	 **/
	public static boolean loadPassword(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException
	{
		boolean authenticated = false;
		if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mailclient.authenticateV1.api", "false")))
		{
			return loadPasswordResponse( emailId,  password,  serviceName,  ipAddress,  userAgent);
		}
		else
			authenticated = IAMProxy.getInstance().getAuthAPI().authenticate(emailId, password, serviceName, ipAddress, userAgent);
		try 
		{
			if (authenticated)
			{
				User u = IAMProxy.getInstance().getUserAPI().getUser(emailId);
				String passwordHash = CodecUtil.sha512Hex(password);
				// u is not null-checked; if it is null, the exception is logged and the
				// authentication result is still returned.
				Map<String, Long> passwords = PWDHASH.get(u.getZuid());
				if(passwords == null)
				{
					passwords = new ConcurrentHashMap<String, Long>();
				}
				passwords.put(passwordHash,System.currentTimeMillis());
				// The map is put back so that an entry created here is stored, and an existing one
				// has its LRU position and timeout refreshed.
				PWDHASH.put(u.getZuid(), passwords);
			}
		} 
		catch (Exception ex) 
		{
			LOGGER.log(Level.WARNING,"@@@@PasswordManager: Exception in loading password hash for email"+emailId+" "+ex);
		}
		return authenticated;
	}
	
	/**
	 * Caches both outcomes: "true"/"false" for a result, or the error code when authenticateV1
	 * throws, so later calls can give the same answer without a remote call.
	 */
	public static boolean loadPasswordResponse(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException
	{
		String status =null;
		try
		{
			boolean response = IAMProxy.getInstance().getAuthAPI().authenticateV1(emailId, password, serviceName, ipAddress, userAgent);
            status = String.valueOf(response);
			return response;
		}
		catch(IAMException e)
		{
			status = e.getErrorCode();
			throw e;
		}
		finally
		{
			try
			{
				String passwordHash = CodecUtil.sha512Hex(password,ipAddress,serviceName,userAgent);
				Map<String, String> passwords = PWDHASHRESPONSE.get(emailId);
				if(passwords == null)
				{
					passwords = new ConcurrentHashMap<String, String>();
				}
				// Each email keeps at most 10 combinations; once full, new ones are not cached
				// until older ones are removed or the map expires.
				if(passwords.size() < 10)
				{
					passwords.put(passwordHash,status+"_"+System.currentTimeMillis());
					PWDHASHRESPONSE.put(emailId, passwords);
				}
			} 
			catch (Exception ex) 
			{
				LOGGER.log(Level.WARNING,"@@@@PasswordManager: Exception in loading password hash for email, {0}, {1}",new Object[] {emailId,ex});
			}
		}
	}
	
	/**
	 * To check the cache is expired or not
	 * @param startTime - Start time
	 * @return
	 * 
	 **/
	public static boolean isCacheExpired(long startTime)
	{
		// Strictly greater, so an entry exactly 300000 ms old still counts as valid.
		return (System.currentTimeMillis() - startTime)  > PWD_CACHE_VALIDITY;
	}
	
	/**
	 * To clear the cache for current zuid
	 * @param zuid
	 */
	public static void clearCache (String zuid)
	{
		// Clears only the ZUID-keyed cache; the email-keyed response cache needs clearEmailCache.
		if(IAMUtil.isValid(zuid))
			PWDHASH.remove(zuid);
	}
	
	/**
	 * To clear all cache verified for the current ZUID
	 * @param zuid
	 * @throws IAMException 
	 */
	public static void clearEmailCache (String zuid) throws IAMException
	{
		// The user is looked up because the response cache is keyed by each of the user's email
		// IDs rather than by ZUID.
		User user = IAMProxy.getInstance().getUserAPI().getUserFromZUID(zuid);
		if(user != null)
		{
			for(UserEmail email : user.getEmails())
			{
				if(email != null)
				{
					PWDHASHRESPONSE.remove(email.getEmailId());
				}
			}

		}
	}
	
	/**
	 * This method is to add an audit for mail client/server if password verification is successful
	 * @param user - User object
	 * @param emailId - Email ID
	 * @param password - Password
	 * @param serviceName - Service name
	 * @param ipAddress - IP address
	 * @param userAgent - User agent details
	 */
	public static void passwordVerifySuccessAudit(User user, String emailId, String password, String serviceName, String ipAddress, String userAgent)
	{
		passwordVerifySuccessAudit(user, emailId, password, serviceName, ipAddress, userAgent, true);
	}	
	
	/**
	 * This method is to add an audit for ias/mail client/server if password verification is successful
	 * @param user - User object
	 * @param emailId - Email ID
	 * @param password - Password
	 * @param serviceName - Service name
	 * @param ipAddress - IP address
	 * @param userAgent - User agent details
	 * @param fromAgent - Accept whether audit call from ias agent
	 */
	public static void passwordVerifySuccessAudit(User user, String emailId, String password, String serviceName, String ipAddress, String userAgent, boolean fromAgent)
	{
		try
		{
			// The server-wide flag must be on; calls from the agent also need the client flag. A
			// non-short-circuit & is used, so both operands are evaluated.
			if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mail.client.server.success.audit", "false")) && (!fromAgent || (fromAgent & "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mail.client.success.audit", "false")))))
			{
				// Audit a given email/password/service/ip/user agent combination at most once per audit cache validity period
				String pwdHash = CodecUtil.sha512Hex(password);
				String auditKey = MemCacheConstants.getTicketEntry(emailId,pwdHash,serviceName,ipAddress,userAgent);
				// The explicit age check also covers an entry that the LRU map has not yet dropped
				// after 15 minutes.
				boolean canAudit = !AUDITHASH.containsKey(auditKey) || (System.currentTimeMillis() - AUDITHASH.get(auditKey) ) > AUDIT_CACHE_VALIDITY;
				if(canAudit)
				{
					long currentTime = System.currentTimeMillis();
					AgentAuditUpdater.enQPasswordVerifySuccessAudit(emailId, user, serviceName, ipAddress, userAgent, currentTime);
					// The timestamp is recorded only after the audit is queued, so if queuing
					// throws, the next call tries again.
					AUDITHASH.put(auditKey,currentTime);
				}
			}
		}	
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"@@@@PasswordManager: Exception while auditing success password verify for email ID"+emailId,e);
		}
	}	

}
