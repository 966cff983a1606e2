/*
 * Validates ISC tickets through the remote auth API and caches the outcome in three shared static
 * LRU maps: the ticket itself, the service, scope and internal combinations it was validated for,
 * and the tickets seen per ZUID. loadISCTicket performs the remote check and fills all three maps.
 * getTicket later answers from cache only when that scope combination was recorded and the
 * validation is younger than ticketCacheValidity. clearCache, deleteTicket and deleteTickets drop
 * cached tickets and flush the matching AuthHeaderManager caches for both token types.
 */
package com.adventnet.iam;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AuthHeaderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ISCTicketManager {
	
	static final int MAX_ENTRIES = 5000;
	static final int EVICTION_BATCH_SIZE = 500;
	/**
	 * The three caches below received this value once at class load, so setTicketCacheValidity
	 * changes only the isCacheExpired check.
	 */
	private static int ticketCacheValidity = 10*60*1000;//10 minutes
	
	static final Logger LOGGER =  Logger.getLogger(ISCTicketManager.class.getName());
	
	/**
	 * A key mapped to null marks a ticket the server rejected, which loadISCTicket checks before
	 * calling out.
	 */
	static final LRUCacheMap<String, Ticket> TICKETS = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS);
	static final LRUCacheMap<String, List<String>> TICKET_SCOPES = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS);
	static final LRUCacheMap<Long, ArrayList<String>> ZUID_TICKET = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS);
	
	public static String getScopeHash(String serviceName, String scope, boolean internal) {
		// For example, (crm, read, true) gives crm#Z#read#Z#true, so one ticket holds separate
		// entries per service, scope and internal flag.
		return serviceName + "#Z#" + scope + "#Z#" + internal;
	}
	
	// Keeps only the last characters of the ticket for logging
	private static String maskTicket(String ticket) {
		// For abcdefgh this gives ***defgh; a null ticket or one shorter than five characters
		// gives ***.
		return ticket != null && ticket.length() >= 5 ? "***"+ticket.substring(ticket.length()-5) : "***";
	}
	
	public static Ticket getTicket(String ticket, long ZUID, String serviceName, String scope, boolean internal, String ipAddress) {
		Ticket t = TICKETS.get(ticket);
		LOGGER.log(Level.FINE, "getTicket {0} result {1}", new Object[] {maskTicket(ticket), t});
		List<String> scopeList = TICKET_SCOPES.get(ticket);
		// A ticket never loaded for this scope combination returns null so the caller validates it
		// remotely; a cached null marker here also returns null.
		if(scopeList != null && scopeList.contains(getScopeHash(serviceName, scope, internal))) {
			if(t != null) {
				if(ZUID != -1 && t.getZUID() != ZUID) {//t.getZUID() != ZUID is for security check
					LOGGER.log(Level.FINE, "ISCTicket ZUID mismatched. "
							+ "ISCTicket : {0}, ISCTicket ZUID : {1}, Requested ZUID : {2}", new Object[] {maskTicket(ticket), t.getZUID(), ZUID});
					return null;
				}
				// Expired entries are removed so that the next loadISCTicket call refreshes them
				// from the server.
				if(isCacheExpired(t.getValidatedTime())) {
					LOGGER.log(Level.FINE, "Ticket cache expired validating from server {0}", t);
					TICKETS.remove(ticket);
					return null;
				}
			}
		}
		else {
			return null;
		}
		return t;
	}
	
	public static void clearCache(String ticket) {
		// The ZUID index is updated first because it needs the cached ticket to find the owning
		// ZUID.
		if(TICKETS.get(ticket) != null)
			changeZUIDMap(TICKETS.get(ticket).getZUID() , ticket, false);
		TICKETS.remove(ticket);
		//Flush the ticket based caches
		AuthHeaderManager.clearOrgDataTicketCache(ticket, IAMUtil.TokenType.AUTHOKEN);
		AuthHeaderManager.clearServiceOrgTicketCache(ticket, IAMUtil.TokenType.AUTHOKEN);
		AuthHeaderManager.clearOrgDataTicketCache(ticket, IAMUtil.TokenType.ISCTICKET);
		AuthHeaderManager.clearServiceOrgTicketCache(ticket, IAMUtil.TokenType.ISCTICKET);
	}

	public static void deleteTicket(String ticket) {
		if(!IAMUtil.isValid(ticket)) {
			return;
		}
		if(TICKETS.containsKey(ticket)) {
			clearCache(ticket);
		}
		// A remote failure is only logged as a warning, so callers get no signal that the deletion
		// failed.
		try {
			IAMProxy.getInstance().getAuthAPI().deleteISCTicket(ticket);
		}
		catch(IAMException ie) {
			LOGGER.log(Level.WARNING, "", ie);
		}
	}
	
	public static boolean isCacheExpired(long startTime) {
		return (System.currentTimeMillis() - startTime) > ticketCacheValidity;
	}
	
	public static void setTicketCacheValidity(int timeInMillis) {
		ticketCacheValidity = timeInMillis;
	}
	
	public static int getTicketCacheValidity() {
		return ticketCacheValidity;
	}
	
	public static Ticket loadISCTicket(String ticket, long zuid, String serviceName, String iscScope, boolean isInternalAccessOnly, HttpServletRequest request) {
		String ipAddress = request.getRemoteAddr();
		String ipHeader = request.getHeader("REMOTE_USER_IP");
		// The REMOTE_USER_IP header replaces the socket address only when IAMUtil.isPrivateIP
		// accepts that address; otherwise the header is ignored.
		if(ipHeader != null && IAMUtil.isPrivateIP(ipAddress)) {
			ipAddress = ipHeader;
		}
		// A cached null value marks a ticket already known to be invalid
		if(TICKETS.containsKey(ticket) && TICKETS.get(ticket) == null) {
			String ticketReferer = ticket != null && ticket.length() >= 5 ? "***"+ticket.substring(ticket.length()-5) : "***";
			LOGGER.log(Level.WARNING, "iscTicket is {0}, iscScope is {1}, serviceName is {2}, ZUID is {3}, IP_ADDRESS is {4}, isInternalAccessOnly is {5}", new Object[] {ticketReferer, iscScope, serviceName, zuid, ipAddress, isInternalAccessOnly});
			throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), ipAddress, request.getHeader("Referer"));
		}
		Ticket t = null;
		try {
			t = IAMProxy.getInstance().getAuthAPI().validateISC(ticket, zuid, serviceName, iscScope, isInternalAccessOnly, ipAddress, IAMUtil.getUserAgent(request));
			if(t !=null) {
				// getTicket measures this validation time against ticketCacheValidity.
				t.setValidatedTime(System.currentTimeMillis());
				changeZUIDMap(t.getZUID(), ticket, true);
			}
			
			// A null result is stored as well, matching the null marker checked at the start of
			// this method.
			TICKETS.put(ticket, t);
			LOGGER.log(Level.FINE, "loadTicket {0} result {1}", new Object[] {maskTicket(ticket), t});
			List<String> scopeList = TICKET_SCOPES.get(ticket);
			if(scopeList == null) {
				scopeList = new ArrayList<>();
				TICKET_SCOPES.put(ticket, scopeList);
			}
			String scopeHash = getScopeHash(serviceName, iscScope, isInternalAccessOnly);
			// Keeps a repeated load for the same combination from adding a duplicate hash.
			if(!scopeList.contains(scopeHash)) {
				 scopeList.add(scopeHash);
			}
			
			return t;
		}
		catch(IAMException ie) {
			LOGGER.log(Level.WARNING, null, ie);
			if("INVALID_TICKET".equals(ie.getErrorDescription())) {
				// Only INVALID_TICKET is cached as null; other errors leave the cache untouched,
				// so the next call retries the server.
				TICKETS.put(ticket, null);
			}
			String ticketReferer = ticket !=null && ticket.length() >= 5 ? "***"+ticket.substring(ticket.length()-5) : "***";
			LOGGER.log(Level.WARNING, "iscTicket is {0}, iscScope is {1}, serviceName is {2}, ZUID is {3}, IP_ADDRESS is {4}, isInternalAccessOnly is {5}", new Object[] {ticketReferer, iscScope, serviceName, zuid, ipAddress, isInternalAccessOnly});
			throw new IAMSecurityException(ie.getErrorDescription(), request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
		}
	}
	
	private static void changeZUIDMap(Long ZUID, String ticket, boolean isLoad) {
 	   if(ZUID != null) {
 	     // Locking on the interned ZUID string serializes list changes for one ZUID across threads
 	     // without blocking other ZUIDs.
 	     synchronized (ZUID.toString().intern())
             {
 		   try {
 			if(isLoad) {
 		    	   if(ZUID_TICKET.containsKey(ZUID)) {
 			   ZUID_TICKET.get(ZUID).add(ticket);
 			}
 		    	   else if(!ZUID_TICKET.containsKey(ZUID)) {
 			    	   ArrayList<String> tmp = new ArrayList<String>();
 			    	   tmp.add(ticket);
 			    	   ZUID_TICKET.put(ZUID, tmp);
 		    	   }
 			   else {
 			   ZUID_TICKET.get(ZUID).add(ticket);
 			}
 		    }
 		    else {
 		    	   if (ZUID_TICKET.get(ZUID) != null) {
 	     		   ZUID_TICKET.get(ZUID).remove(ticket);
 	     		}
 		    }
 		   } catch(Exception e) {
 			   LOGGER.log(Level.WARNING, "cant load zuid map for zuid " + ZUID, e);
 			}
             }
 	   }
    }
	
	   /**
	    * Drops each cached ticket recorded for the ZUID and flushes its AuthHeaderManager caches,
	    * but leaves the ZUID's list and the recorded scope hashes in place; a ZUID that is not in
	    * the index does nothing.
	    */
	   public static void deleteTickets(Long zuid)
	    {
	      if(ZUID_TICKET.containsKey(zuid)) {
		  ArrayList<String> list = ZUID_TICKET.get(zuid);
		  for(int i=0;i<list.size();i++) {
		  String ticket = list.get(i);
		  TICKETS.remove(ticket);
		  //Flush the ticket based caches
		  AuthHeaderManager.clearOrgDataTicketCache(ticket, IAMUtil.TokenType.AUTHOKEN);
		  AuthHeaderManager.clearServiceOrgTicketCache(ticket, IAMUtil.TokenType.AUTHOKEN);
		  AuthHeaderManager.clearOrgDataTicketCache(ticket, IAMUtil.TokenType.ISCTICKET);
		  AuthHeaderManager.clearServiceOrgTicketCache(ticket, IAMUtil.TokenType.ISCTICKET);
		  }
		  }
	    }
}
