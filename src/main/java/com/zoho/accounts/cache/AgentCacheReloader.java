/*
 * Loads the memcache suffix constants from the shared cache into MemCacheConstants, and reloads
 * the accounts configuration and the cache validity settings the agent uses. If the constants VO
 * is missing, the constants are still marked as initialised and a retry is scheduled.
 * checkAndInitAgentCacheConstants performs that retry once five minutes have passed since the
 * failed attempt.
 */
package com.zoho.accounts.cache;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicketManager;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.VO;
import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsConfiguration;

import java.util.Map;
import java.util.logging.Logger;

public class AgentCacheReloader {
	
	public static final Logger LOGGER = Logger.getLogger(AgentCacheReloader.class.getName());
	private static boolean reinit = false;
	/**
	 * reinit and lastinit hold the retry state. reinitInterval is 5 * 60 * 1000 = 300,000 ms.
	 */
	private static long lastinit = -1, reinitInterval=5*60*1000;
	
	public static void checkAndInitAgentCacheConstants()
	{
		if(!MemCacheConstants.MemCacheSuffixConstants.isInited())
		{
			initAgentCacheConstants();
		}
		else if(reinit && (System.currentTimeMillis()-lastinit)>reinitInterval)
		{
			initAgentCacheConstants();
		}
	}

	public static void initAgentCacheConstants()
	{
		if(IAMProxy.getInstance().isAgentCacheEnabled())
		{
			String serviceName = IAMProxy.getServiceName();
			// Nothing is loaded when the service name is null or equals AaaServer, ignoring case.
			if(serviceName != null && !"AaaServer".equalsIgnoreCase(serviceName))
			{
				VO vo = MemCacheUtil.getVO(MemCacheConstants.GENERAL, MemCacheConstants.getMemCacheConstantsKey());
				if(vo != null && MemCacheUtil.NULL_VO != vo)
				{
					Map<String, Object> constants = vo.getData();
					MemCacheConstants.MemCacheSuffixConstants.init(constants);
					reinit = false;
				}
				else 
				{
					reinit = true;
					lastinit = System.currentTimeMillis();
					// Marking the constants as initialised on failure stops every later call from
					// retrying at once; retries instead wait out reinitInterval.
					MemCacheConstants.MemCacheSuffixConstants.setInited(true);
					LOGGER.info("@@@@IAMCACHELOADER: VO is null : " + vo);
				}
			}
		}
	}
	
	/**
	 * Reloads the accounts configuration used by the agent
	 */
	public static void initAgentAccountsConfigurations() {
		//accounts configuration
		AccountsConfiguration.reinitConfiguration();
		//ticket cache validity
		int ticketCacheValidityInSeconds = Integer.parseInt(AccountsConfiguration.getConfiguration("ticket.cache.validity","180"));
		// The settings are in seconds: the default 180 becomes 180,000 ms for the ticket cache,
		// and the same applies to ISC tickets.
		TicketManager.setTicketCacheValidity(ticketCacheValidityInSeconds * 1000);
		//ISC ticket cache validity
		int iscTicketCacheValidityInSeconds = Integer.parseInt(AccountsConfiguration.getConfiguration("iscticket.cache.validity","180"));
		ISCTicketManager.setTicketCacheValidity(iscTicketCacheValidityInSeconds * 1000);
		//Iterator setMaxLimit
		VOIterator.setMaxLimit(IAMUtil.getIteratorThreshold());
		
	}
}
