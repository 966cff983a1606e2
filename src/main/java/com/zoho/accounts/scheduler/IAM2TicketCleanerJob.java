/*
 * Deletes expired user tickets page by page. clearIAM2Tickets selects USERTICKET rows whose
 * VALID_UPTO is before the given time, 1000 per page, and hands them to deleteTicket in batches of
 * up to 300. getIdleTokens chooses which tickets in a batch go: all of them when smart deletion is
 * off, otherwise those with no cached last-access time or whose idle time exceeds a budget that
 * shrinks as days past expiry grow. Counters build up in a per-thread statistics map, which is
 * logged and cleared when each run ends.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.DBUtil;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAM2TicketCleanerJob extends SchedulerSetUp
{
	public static final Logger LOGGER = Logger.getLogger(IAM2TicketCleanerJob.class.getName());

	/**
	 * Per-thread counters keyed by TOTAL, IDLE_TOKENS, NON_IDLE_TOKENS and ACTIVE_DAYS_n. The map
	 * is null until the first increment and is reset by clearThreadLocalCache.
	 */
	static ThreadLocal<HashMap> statistics = new ThreadLocal<HashMap>();

	public IAM2TicketCleanerJob()
	{
	}

	public static void clearIAM2Tickets(long currentTime)
	{
		try
		{
			final int limit = 1000;
			int count = 0;
			int start = 0;
			int end = limit;

			String utTableName = AgentResource.RESOURCE.USERTICKET.sqlname();
			Criteria c = new Criteria(Column.getColumn(utTableName,AgentResource.RESOURCE.USERTICKET.VALID_UPTO.column().toUpperCase()),currentTime,com.zoho.resource.Criteria.Comparator.LESS_THAN.getOperatorType());
			SelectQuery selectQuery = QueryConstructor.get(utTableName, c);

			while(true) 
			{
				selectQuery.setRange(new Range(start, end));

				DataObject dataObject = DBUtil.getDataObjectForScheduler(selectQuery);
				if(dataObject == null || dataObject.isEmpty()) 
				{
					break;
				}

				Iterator<Row> rows = dataObject.getRows(utTableName);
				int size = dataObject.size(utTableName);
				// Keyed by ticket, so duplicate tickets in a page collapse into one entry.
				Map<String, Long> tokens = new HashMap<>();
				int deletedCount = 0;
				while(rows.hasNext()) 
				{
					Row row = rows.next();
					tokens.put((String) row.get(AgentResource.RESOURCE.USERTICKET.TICKET.column()), (Long) row.get(AgentResource.RESOURCE.USERTICKET.VALID_UPTO.column()));

					// Flushing every 300 entries caps the size of each IN criterion that
					// deleteTicket builds.
					if(tokens.size() == 300) 
					{
						deletedCount += deleteTicket(tokens);
						tokens.clear();
					}
				}

				if(!tokens.isEmpty()) 
				{
					deletedCount += deleteTicket(tokens);
				}

				count += deletedCount;
				// A page with fewer rows than the limit is the last one.
				if(size < limit)
				{
					break;
				}
				// Deleted rows drop out of the result set, so the offset advances only past the
				// rows that were kept. For example, with 700 of 1000 deleted, start moves by 300;
				// if all 1000 are deleted, start stays put.
				start += (limit - deletedCount);
				end = start + limit;
			}
			LOGGER.log(Level.INFO,"@@@@ Job :: clearing IAM2 Tickets count {0}",count);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in cleaning IAM2 tickets :: {0}",ex);
		}
		finally {
			LOGGER.log(Level.INFO,"@@@@ Job :: IAM2 User Tickets Stats");
			// Running in finally means the counters are logged and the thread-local is cleared
			// even after a failure, so they don't carry into the next run on the same thread.
			printStatsAndClearThreadLocalCache();
		}
	}

	public static void printStatsAndClearThreadLocalCache() {
		printStatistics();
		clearThreadLocalCache();
	}

	public static void printStatistics() {
		LOGGER.log(Level.INFO, "Ticket cleaner statistics : {0}", getThreadLocalCache());
	}

	/**
	 * Returns how many tickets were put in the delete request, or 0 when none were idle and no
	 * request is sent.
	 */
	private static int deleteTicket(Map<String, Long> tokens ) throws ResourceException {
		Collection<String> idleTokens = getIdleTokens(tokens);
		if(idleTokens != null && idleTokens.size() > 0){
			AgentResource.UserTicketURI utURI = AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@");
			utURI.getQueryString().setCriteria(new com.zoho.resource.Criteria(AgentResource.RESOURCE.USERTICKET.TICKET,com.zoho.resource.Criteria.Comparator.IN,idleTokens));
			utURI.addAttribute("exclude.account.audit", "true");
			utURI.DELETE();
			return idleTokens.size();
		}
		return 0;
	}

	/**
	 * A null map or a missing key yields defValue. A Long is returned as is; any other value is
	 * parsed from toString, so "1700" gives 1700 and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static long getLongValue(Map<String, Object> map, String key , long defValue)
	{
		Object l = ((map == null || !map.containsKey(key))?null:map.get(key));
		return l == null ? defValue : (l instanceof Long ? (Long) l : (Long.valueOf(l.toString())));
	}


	/**
	 * Returns null for null input, or in smart mode when no ticket is idle. With smart deletion
	 * off, an empty input gives an empty list.
	 */
	public static Collection<String> getIdleTokens(Map<String, Long> tokens){

		if(tokens == null) {
			return null;
		}
		incrementStatistics("TOTAL", tokens.size());
		List<String> idleTokens = null;

		if(!AccountsConfiguration.SMART_TICKET_DELETE.toBooleanValue())
		{
			// With smart deletion off, every expired ticket in the batch is deleted.
			idleTokens = new ArrayList<String>(tokens.keySet());
		}
		else
		{
			//get last accessed times from memcache for these tokens
			Map<String, Object> map = fetchIdleTimeFromMemcache(new ArrayList<String>(tokens.keySet()));
			boolean isIdle;
			long lastAccessedTime = 0;
			//loop with Validupto
			Iterator<Map.Entry<String, Long>> itr = tokens.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry<String, Long> next = itr.next();
				String token = next.getKey();
				// A null map, which happens whenever the cache lookup is skipped, yields 0 and so
				// marks the ticket idle.
				lastAccessedTime = getLongValue(map, token+"_lat", 0L);
				isIdle = false;

				if(lastAccessedTime == 0)
				{
					isIdle = true;
				}
				else
				{
					long idleTime = System.currentTimeMillis() - lastAccessedTime; 
					
					// Integer division truncates, so a ticket that expired 3.5 days ago counts as
					// 3 days.
					long exceededDays = (System.currentTimeMillis() - next.getValue()) / (24*60*60*1000); // days since VALIDUPTO
					incrementStatistics("ACTIVE_DAYS_"+exceededDays, 1);
					long allowedIdleDays  = AccountsConfiguration.SMART_TICKET_DELETE_MAX_DAYS.toLongValue();
					// The idle budget shrinks by one day per day past expiry: with a max of 10
					// and 3 days exceeded, it allows 7 days of idle time. A negative budget makes
					// any access count as idle.
					long allowedIdleTime = (allowedIdleDays - exceededDays) * 24 * 60 * 60 * 1000;

					// Idle time equal to the budget keeps the ticket.
					if(allowedIdleTime < idleTime) {
						isIdle = true;
					}
				}

				if(isIdle) {

					if(idleTokens == null)
					{
						// The list is created lazily, which is why a batch with no idle ticket
						// returns null.
						idleTokens = new ArrayList<String>(tokens.size());
					}
					idleTokens.add(next.getKey());
				}
				else 
				{
					incrementStatistics("NON_IDLE_TOKENS", 1);
				}		
			}
		}
		if(idleTokens != null) {
			incrementStatistics("IDLE_TOKENS", idleTokens.size());
		}
		return idleTokens;
	}

	@Override
	public void run(long l) throws Exception 
	{
		LOGGER.log(Level.INFO,"@@@@ Job :: clearing IAM2 Tickets started time :: scheduleId - {0},  CurrentTime - {1}",new Object[]{l,System.currentTimeMillis()});
		clearIAM2Tickets(System.currentTimeMillis());
		LOGGER.log(Level.INFO,"@@@@ Job :: clearing IAM2 Tickets ended time :: scheduleId - {0},  CurrentTime - {1}",new Object[]{l,System.currentTimeMillis()});
	}

	/**
	 * The first call on a thread creates the map and stores the value as given. Later calls add to
	 * any existing count read back through toString, so TOTAL 300 followed by 200 becomes 500.
	 */
	public static void incrementStatistics(String key, long value) {
		HashMap map = getThreadLocalCache();
		if(map == null) {
			map = new HashMap();
			statistics.set(map);
		}
		else if(map.containsKey(key)) {
			long stat = Long.valueOf(map.get(key).toString());
			value = stat + value;
		}
		map.put(key, value);
	}

	public static void clearThreadLocalCache() {
		statistics.set(null);
	}

	public static HashMap getThreadLocalCache() {
		return statistics.get();
	}

	/**
	 * Returns null unless smart ticket caching is enabled, tokens is non-empty and the IAM2
	 * memcache flag is set. Keys are token + "_lat", the same form getIdleTokens looks up.
	 */
	public static Map<String, Object> fetchIdleTimeFromMemcache(Collection<String> tokens)
	{
		Map<String, Object> map = null;
		if(Util.isSmartTicketCachingEnabled())
		{
			LOGGER.log(Level.FINE,"Smart ticket enabled");
			if(tokens != null && tokens.size() > 0)
			{
				String[] mcKeyArray = null;
				int i=0;
				mcKeyArray =  new String[tokens.size()];
				for(String token : tokens)
				{
					mcKeyArray[i] = token+"_lat";
					i++;
				}
				if(AccountsConfiguration.SMART_TICKET_DELETE_USE_IAM2_MC.toBooleanValue())
				{
					MemCacheKey[] iam2Keys = new MemCacheKey[mcKeyArray.length];
					i = 0;
					for(String iamKey : mcKeyArray)
					{
						iam2Keys[i] = new MemCacheKey(iamKey);
						i++;
					}		      
					map =  MemCacheUtil.get(MemCacheConstants.TICKET, iam2Keys);
				}
			}
		}
		return map;
	}
}
