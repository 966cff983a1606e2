/*
 * Scheduled job that removes user-all-domains token rows in two passes: first those whose validity
 * period has passed, then, when smart ticket caching and the delete.idle.sessions setting allow,
 * those unused for longer than a per-user idle session timeout. Each pass pages through a joined
 * token, user and account query 1000 rows at a time. It groups each user's tokens into batches of
 * at most 300 and deletes the chosen ones through a resource DELETE. Last-accessed times come from
 * a cache multi-get. Counters gathered in a thread-local map while filtering expired tokens are
 * logged and reset at the end of each pass.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.DBUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * run is the job entry point and every other member is static, so either pass can also be called
 * directly.
 */
public class TokenPairCleanerJob extends SchedulerSetUp{

	public static final Logger LOGGER = Logger.getLogger(TokenPairCleanerJob.class.getName());

	/**
	 * Per-thread counter map, null until incrementStatistics first runs on the thread; keys are
	 * names such as TOTAL or ACTIVE_DAYS_n.
	 */
	static ThreadLocal<HashMap> statistics = new ThreadLocal<HashMap>();

	@Override
	public void run(long l) throws Exception{
		// One timestamp is shared by both passes, so tokens that expire or go idle while the job
		// runs are left for the next run.
		long time= System.currentTimeMillis();
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing TokenPairTokens started time :: scheduleId - {0}, TokenPairTokensToBeDeletedTime - {1}", new Object[]{l,time});
		clearTokenPairTokens(time);
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing TokenPairTokens ended time :: scheduleId - {0}, TokenPairTokensToBeDeletedTime - {1}", new Object[]{l,time});
		// The idle pass needs cached last-accessed times, so it runs only with smart ticket
		// caching on; the setting defaults to true when absent.
		if(Util.isSmartTicketCachingEnabled() && "true".equals(AccountsConfiguration.getConfiguration("delete.idle.sessions", "true"))) {
			LOGGER.log(Level.INFO, "@@@@ Job :: clearing Idle TokenPairTokens based on Authdomain policy, started time :: scheduleId - {0}, TokenPairTokensToBeDeletedTime - {1}", new Object[]{l,time});
			deleteIdleTokens(time);
			LOGGER.log(Level.INFO, "@@@@ Job :: clearing Idle TokenPairTokens based on Authdomain policy, ended time :: scheduleId - {0}, TokenPairTokensToBeDeletedTime - {1}", new Object[]{l,time});
		}
	}

	public static void clearTokenPairTokens(long time){
		List<String> tableNames = new ArrayList<>(3);
		String adtTableName = Accounts.RESOURCE.USERALLDOMAINSTOKEN.sqlname();
		tableNames.add(adtTableName);
		tableNames.add(Accounts.RESOURCE.ACCOUNT.sqlname());
		tableNames.add(Accounts.RESOURCE.USER.sqlname());

		try {
			// Selects token rows whose VALIDITY_PERIOD is earlier than time, joined to their user
			// and account so each batch belongs to one zaid and zuid.
			Criteria c = new Criteria(Column.getColumn(adtTableName,Accounts.RESOURCE.USERALLDOMAINSTOKEN.VALIDITY_PERIOD.column().toUpperCase()),Long.valueOf(time), com.zoho.resource.Criteria.Comparator.LESS_THAN.getOperatorType());
			SelectQuery sq = QueryConstructor.get(tableNames, c);

			// Deleted rows drop out of later pages, so startIdx is advanced only by rows that were
			// kept; e.g. a 300-token batch with 280 deleted moves it by 20.
			int startIdx = 0;
			int limit = 1000;

			int count;
			do {

				sq.setRange(new Range(startIdx, limit));
				DataObject dO =DBUtil.getDataObjectForScheduler(sq);
				if (dO == null || dO.isEmpty()) {
					break;
				}
				// count tallies the token rows on this page; a page with fewer than 1000 is taken
				// as the last one.
				count = 0;
				Iterator<Row> rows = dO.getRows(Accounts.RESOURCE.USER.sqlname());
				while (rows.hasNext()) {
					Row userRow = rows.next();
					Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow);
					Object zaid = accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column());
					Object zuid = userRow.get(Accounts.RESOURCE.USER.ZUID.column());
					Iterator<Row> authTokenRow = dO.getRows(Accounts.RESOURCE.USERALLDOMAINSTOKEN.sqlname(), userRow);
					Map<String, Long> tokens = new HashMap<>();
					while (authTokenRow.hasNext()) {
						count++;
						Row row = authTokenRow.next();
						// Tokens are keyed by value, so a repeated token replaces the earlier
						// entry and the map can hold fewer entries than count.
						tokens.put((String) row.get(Accounts.RESOURCE.USERALLDOMAINSTOKEN.TOKEN.column()), (Long) row.get(Accounts.RESOURCE.USERALLDOMAINSTOKEN.VALIDITY_PERIOD.column()));
						// Flushing at 300 bounds the size of the IN list sent with each DELETE.
						if(tokens.size() == 300){
							int deletedCount = deleteTokenPairTokens(zaid, zuid, tokens);
							startIdx += (tokens.size() - deletedCount);
							tokens.clear();
						}
					}
					// Sends the rest of this user's tokens, fewer than 300.
					if(!tokens.isEmpty()){
						int deletedCount = deleteTokenPairTokens(zaid, zuid, tokens);
						startIdx += (tokens.size() - deletedCount);
					}
				}
			} while (count >= limit);

		} catch (Exception ex) {
			// Any failure ends the whole pass; the finally block still logs and resets the
			// counters.
			LOGGER.log(Level.SEVERE,"Exception in cleaning TokenPair tokens :: {0}",ex);
		}
		finally {
			LOGGER.log(Level.INFO,"@@@@ Job :: Token Pair Tokens Stats");
			printStatsAndClearThreadLocalCache();
		}

	}
	
	private static int deleteTokenPairTokens(Object zaid, Object zuid, Map<String, Long> tokens) throws ResourceException {
		// Filtering returns null for a null input, or in smart mode when no token is idle; both
		// skip the DELETE.
		Collection<String> idleTokens = getIdleTokens(tokens);
		try {
			if(idleTokens != null && idleTokens.size() > 0) {
				URI authtokenURI = Accounts.getUserAllDomainsTokenURI(zaid, zuid);
				// signout_type tags the deletion as a scheduler sign-out, and the IN criterion
				// limits the DELETE to the chosen tokens of this user.
				authtokenURI.addAttribute("signout_type", AccountsConstants.AuditOperation.SIGN_OUT_SCHEDULER.dbValue());
				authtokenURI.addAttribute("arm.only.exclude.sql", "true");
				authtokenURI.getQueryString().setCriteria(new com.zoho.resource.Criteria(Accounts.RESOURCE.USERALLDOMAINSTOKEN.TOKEN, com.zoho.resource.Criteria.Comparator.IN, idleTokens));
				authtokenURI.DELETE();
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in cleaning TokenPair tokens :: {0}",ex);
			String subject = "Exception at TokenPair Cleaner Job scheduler";
			Util.sendAlarm(subject, ex.getMessage());
			// Returning 0 makes the caller treat the whole batch as kept and step past it, so a
			// failing batch is not retried in this run.
			return 0;
		}
		// Returns the number of tokens deleted; a null list counts as 0.
		return (idleTokens != null) ? idleTokens.size() : 0;
	}
	
	public static void deleteIdleTokens(long time) {
		List<String> tableNames = new ArrayList<>(5);
		String userTPDetailsTableName = Accounts.RESOURCE.USERTOKENPAIRDETAILS.sqlname();
		tableNames.add(Accounts.RESOURCE.USERALLDOMAINSTOKEN.sqlname());
		tableNames.add(Accounts.RESOURCE.USER.sqlname());
		tableNames.add(Accounts.RESOURCE.ACCOUNT.sqlname());
		tableNames.add(userTPDetailsTableName);
		
		try {
			// Only users whose token-pair details carry a positive idle session timeout are
			// selected; the join adds that detail row to each token.
			Criteria c = new Criteria(Column.getColumn(userTPDetailsTableName,Accounts.RESOURCE.USERTOKENPAIRDETAILS.IDLE_SESSION_TIMEOUT.column().toUpperCase()),Integer.valueOf(0), com.zoho.resource.Criteria.Comparator.GREATER_THAN.getOperatorType());
			SelectQuery sq = QueryConstructor.get(tableNames, c);

			// This loop ends only when a page comes back empty; startIdx grows by the tokens that
			// were kept, as in the expiry pass.
			int startIdx = 1;
			int limit = 1000;
			while (true) {
				sq.setRange(new Range(startIdx, limit));
				DataObject dO =DBUtil.getDataObjectForScheduler(sq);
				if (dO == null || dO.isEmpty()) {
					break;
				}

				Iterator<Row> rows = dO.getRows(Accounts.RESOURCE.USER.sqlname());
				while (rows.hasNext()) {
					Row userRow = rows.next();
					Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow);
					Object zaid = accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column());
					Object zuid = userRow.get(Accounts.RESOURCE.USER.ZUID.column());
					Iterator<Row> adtRow = dO.getRows(Accounts.RESOURCE.USERALLDOMAINSTOKEN.sqlname(), userRow);
					Map<String, Long> tokens = new HashMap<>();
					while(adtRow.hasNext()) {
						Row row = adtRow.next();
						// The details row is found through the token row; its timeout is read as a
						// string, parsed, and converted from minutes to milliseconds, so 30
						// becomes 1,800,000.
						Row tpdRow = dO.getRow(Accounts.RESOURCE.USERTOKENPAIRDETAILS.sqlname(), row);

						tokens.put((String) row.get(Accounts.RESOURCE.USERALLDOMAINSTOKEN.TOKEN.column()), 
										IAMUtil.getLong(String.valueOf(tpdRow.get(Accounts.RESOURCE.USERTOKENPAIRDETAILS.IDLE_SESSION_TIMEOUT.column()))) * 60 * 1000);
						if(tokens.size() == 300){
							// zaid and zuid are passed as strings here, unlike in the expiry pass.
							int deletedCount = deleteIdleTokenPairTokens(String.valueOf(zaid), String.valueOf(zuid), tokens, time);
							startIdx += (tokens.size() - deletedCount);
							tokens.clear();
						}
					}
					if(!tokens.isEmpty()){
						int deletedCount = deleteIdleTokenPairTokens(String.valueOf(zaid), String.valueOf(zuid), tokens, time);
						startIdx += (tokens.size() - deletedCount);
					}
				}
			} 

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in cleaning TokenPair tokens :: {0}",ex);
		}
		finally {
			LOGGER.log(Level.INFO,"@@@@ Job :: Token Pair Tokens Stats");
			printStatsAndClearThreadLocalCache();
		}
	}
	
	private static int deleteIdleTokenPairTokens(String zaid, String zuid, Map<String, Long> tokens, long currTime) throws ResourceException {
		// Sized for the case where every token in the batch is idle.
		List<String> idleTokens = new ArrayList<>(tokens.size());
		try {
			// The map is null when smart ticket caching is off, and every lookup then falls back
			// to 0.
			Map<String, Object> map = fetchIdleTimeFromMemcache(tokens.keySet());
			for(String token : tokens.keySet()) {
            
				long lastAccessedTime = getLongValue(map, MemCacheConstants.getLastAccesedTimeSuffix(token).getKey(), 0);
				// A token is idle once its last access plus its timeout falls before currTime;
				// e.g. last access 1,000,000, timeout 1,800,000 and currTime 3,000,000 give
				// 2,800,000 < 3,000,000, so it is deleted. A missing cache entry reads as 0 and so
				// counts as idle for any realistic currTime.
				if(lastAccessedTime + tokens.get(token) < currTime) {
					idleTokens.add(token);
				}
			}
			if(idleTokens.size() > 0) {
				URI authtokenURI = Accounts.getUserAllDomainsTokenURI(zaid, zuid);
				authtokenURI.addAttribute("signout_type", AccountsConstants.AuditOperation.SIGN_OUT_SCHEDULER.dbValue());
				authtokenURI.addAttribute("arm.only.exclude.sql", "true");
				authtokenURI.getQueryString().setCriteria(new com.zoho.resource.Criteria(Accounts.RESOURCE.USERALLDOMAINSTOKEN.TOKEN, com.zoho.resource.Criteria.Comparator.IN, idleTokens));
				authtokenURI.DELETE();
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in cleaning Idle TokenPair tokens :: {0}",e);
			String subject = "Exception at Idle TokenPair Cleaner Job scheduler";
			Util.sendAlarm(subject, e.getMessage());
			return 0;
		}
		// Returns the number of tokens deleted; 0 if the DELETE threw.
		return idleTokens.size();
	}

	/**
	 * Adds value to this thread's counter for key, creating the map on first use; stored values
	 * are read back through toString, so any numeric object works.
	 */
	public static void incrementStatistics(String key, long value) {
		HashMap map = getThreadLocalCache();
		if (map == null) {
			// initialize thread local
			map = new HashMap();
			statistics.set(map);
		} else {
			if (map.containsKey(key)) {
				long value1 = Long.valueOf(map.get(key).toString());
				value = value+value1;
			}
		}
		map.put(key, value);
	}

	/**
	 * Drops the thread's map, so the next incrementStatistics starts from zero.
	 */
	public static void clearThreadLocalCache() {
		statistics.set(null);
	}

	public static HashMap getThreadLocalCache() {
		return statistics.get();
	}

	/**
	 * Builds one cache key per token and fetches all of them in a single multi-get; returns null
	 * when caching is disabled or tokens is empty.
	 */
	public static Map<String, Object> fetchIdleTimeFromMemcache(Collection<String> tokens) {
		Map<String, Object> map = null;

		if (Util.isSmartTicketCachingEnabled()) {

			LOGGER.log(Level.FINE, "Smart ticket enabled");
			if (tokens != null && tokens.size() > 0) {
				MemCacheKey[] mcKeyArray = new MemCacheKey[tokens.size()];
				int i = 0;

				for (String token : tokens) {
					// Each token gets its last-accessed key; getLongValue later looks up the
					// result by the same key's getKey string.
					mcKeyArray[i] = MemCacheConstants.getLastAccesedTimeSuffix(token);
					i++;
				}
				map = com.adventnet.iam.internal.Util.cacheInternalAPI.getCache(MemCacheConstants.TICKET,mcKeyArray);
			}
		}
		return map;
	}
	/**
	 * Returns defValue when the map is null, lacks the key or maps it to null. Otherwise a Long is
	 * used as is and any other value is parsed from its string form, which throws for non-numeric
	 * text.
	 */
	public static long getLongValue(Map<String, Object> map, String key, long defValue) {

		Object l = (map != null && map.containsKey(key)) ? map.get(key) : null;
		return (l == null) ? defValue : (l instanceof Long) ? (long) l : Long.valueOf(l.toString());
	}

	/**
	 * Picks which expired tokens to delete and records the TOTAL, IDLE_TOKENS, NON_IDLE_TOKENS and
	 * ACTIVE_DAYS_n counters. It returns null for null input, and in smart mode also when no token
	 * qualifies.
	 */
	public static Collection<String> getIdleTokens(Map<String, Long> tokens) {

		if (tokens == null) {
			return null;
		}
		incrementStatistics("TOTAL", tokens.size());
		List<String> idleTokens = null;

		// With smart ticket deletion off, every expired token is deleted whatever its use.
		if (!AccountsConfiguration.SMART_TICKET_DELETE.toBooleanValue()) {
			// All tickets are idle
			idleTokens = new ArrayList<>(tokens.keySet());
		} else {
			Map<String, Object> map = fetchIdleTimeFromMemcache(new ArrayList<>(tokens.keySet()));
			Iterator<Map.Entry<String, Long>> itr = tokens.entrySet().iterator();
			while (itr.hasNext()) {

				Map.Entry<String, Long> next = itr.next();
				String token = next.getKey();
				long lastAccessedTime = getLongValue(map, MemCacheConstants.getLastAccesedTimeSuffix(token).getKey(), 0);
				boolean isIdle = false;
				if (lastAccessedTime == 0) {
					// no last accessed time cached for this ticket
					isIdle = true;
				} else {
					long idleTime = System.currentTimeMillis() - lastAccessedTime;
					// The map value is the token's validity period, so exceededDays counts whole
					// days since expiry and reduces the idle allowance.
					long exceededDays = (System.currentTimeMillis() - next.getValue()) / 86400000L;
					incrementStatistics("ACTIVE_DAYS_" + exceededDays, 1);
					long allowedIdleDays = AccountsConfiguration.SMART_TICKET_DELETE_MAX_DAYS.toLongValue();
					// Example: with a 30-day maximum and expiry 10 days ago, the allowance is 20
					// days, so a token last used 25 days ago is idle. Once exceededDays reaches
					// the maximum, the allowance is zero or negative and any idle time qualifies.
					long allowedIdleTime = (allowedIdleDays - exceededDays) * 24 * 60 * 60 * 1000;
					if (allowedIdleTime < idleTime) {
						isIdle = true;
					}
				}
				if (isIdle) {
					// The list is created lazily, which is why null comes back when nothing is
					// idle.
					if (idleTokens == null) {
						idleTokens = new ArrayList<>(tokens.size());
					}
					idleTokens.add(next.getKey());
				}
				else {
					incrementStatistics("NON_IDLE_TOKENS", 1);
				}
			}
		}
		if (idleTokens != null) {
			incrementStatistics("IDLE_TOKENS", idleTokens.size());
		}
		return idleTokens;
	}
	
	/**
	 * Called from both passes' finally blocks, so each pass's counters are logged once and then
	 * cleared.
	 */
	public static void printStatsAndClearThreadLocalCache() {
		printStatistics();
		clearThreadLocalCache();
	}
	
	public static void printStatistics() {
		// Logs the raw map, which is null if no counter was recorded on this thread since the last
		// clear.
		LOGGER.log(Level.INFO, "Ticket cleaner statistics : {0}", TokenPairCleanerJob.getThreadLocalCache());
	}
	
}
