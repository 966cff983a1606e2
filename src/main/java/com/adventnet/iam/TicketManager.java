/*
 * Caches validated login tickets in memory so repeated requests can skip the remote auth call.
 * loadTicket validates through the auth API, stamps the validation time and records the ticket in
 * four LRU maps: ticket to Ticket, ticket to remembered IPs, user id to its tickets, and API
 * ticket to cookie ticket. The public getTicket returns a cached Ticket only while it is younger
 * than the cache validity, belongs to the requested zaid, and the request comes from a remembered
 * IP or carries the matching MDM token header. Otherwise it returns null and the caller must load
 * again. clearCache, deleteTicket and deleteTickets drop entries from these maps and from the
 * related org caches.
 */
package com.adventnet.iam;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.resource.AuthHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TicketManager {

    /**
     * Size cap and eviction batch size passed to every LRUCacheMap below.
     */
    static final int MAX_ENTRIES = 5000;
    static final int EVICTION_BATCH_SIZE = 500;
    /**
     * Mutable through setTicketCacheValidity, but the maps below receive its value once, when the
     * class loads.
     */
    static int TICKET_CACHE_VALIDITY = 10 * 60 * 1000; // ten minutes
    static final Logger LOGGER = Logger.getLogger(TicketManager.class.getName());
    static final LRUCacheMap<String, Ticket> TICKETS = new LRUCacheMap(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
	static final LRUCacheMap<String, List<String>> IP_ADDRESS = new LRUCacheMap(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
	static final LRUCacheMap<String, String> API_TICKETS = new LRUCacheMap(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
	/**
	 * Lists under each user id are changed in place by changeZUIDMap while it holds a per-user
	 * lock.
	 */
	static final LRUCacheMap<Long, ArrayList<String>> ZUID_TICKET = new LRUCacheMap(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);

    /**
     * Tickets are "raw tickets" stored in cookies. This function tells you whether a ticket
     * of current application is authorised within Accounts.
     * @param ticket - raw ticket
     * @param serviceName external application name
     */
    public static boolean isValidTicket(String ticket, String serviceName) {
        try {
            // Any IAMException is logged and reported as false. The ticket is masked in every log
            // line.
            boolean result = IAMProxy.getInstance().getAuthAPI().isValidTicket(ticket, serviceName);
            LOGGER.log(Level.FINE, "isValidTicket {0} result {1}", new Object[]{maskTicket(ticket), result});
            return result;
        }
        catch (IAMException e) {
            LOGGER.log(Level.FINE, "isValidTicket failed. ticket is {0}", maskTicket(ticket));
            LOGGER.log(Level.WARNING, "", e);
        }
        return false;
    }

    /**
     * Retrieves internal cached object for the given ticket
     */
    public static Ticket getTicket(String ticket, HttpServletRequest request, String clientZaid) {
		// The private lookup has already discarded expired entries.
		Ticket t = getTicket(ticket);
		boolean isClientUser = IAMUtil.isValid(clientZaid);
		String ipAddress;
		//While using client ticket for a zaid, getTicket() should return only those tickets pertaining to the same zaid. It is needed to verify the same. 
		if(t != null && (!isClientUser || (isClientUser && t.getZaid().equals(clientZaid)))) {
			// When the request IP is blank, null is returned even if the ticket is cached.
			if(IAMUtil.isValid(ipAddress = IAMProxy.getInstance().getRemoteIPAddr(request))) {
				List<String> allowedIP = IP_ADDRESS.get(ticket);
				// IPs in this list come from loadTicket, which adds an IP only when it matched the
				// accessed IP of the validated ticket.
				if(allowedIP != null && allowedIP.contains(ipAddress)) {
					return t;
				}
				String mdmToken = request.getHeader("X-MDM-Token");
				// Fallback: the X-MDM-Token header is compared, ignoring case, with the token
				// stored on the Ticket.
				if(mdmToken != null && mdmToken.equalsIgnoreCase(t.getValidMDMToken())) {
					return t;
				}
			}
		}
		return null;
    }

    /**
     * For internal use
     */
    private static Ticket getTicket(String ticket) {

        if(!IAMUtil.isValid(ticket)) {
            return null;
        }
        Ticket t = TICKETS.get(ticket);
        LOGGER.log(Level.FINE, "getTicket {0} result {1}", new Object[]{maskTicket(ticket), t});
        // For example, with a validity of 600000 ms and validation at time T, a lookup at T+600001
        // is expired; the entry is cleared and null is returned to force revalidation.
        if (t != null && isCacheExpired(t.getValidatedTime())) {
            LOGGER.log(Level.FINE, "Ticket cache expired validating from server {0}", t);
            clearCache(ticket);
            return null;
        }
        return t;
    }

    /**
     * Tickets are "raw tickets" stored in cookies.
     * This function is to convert unauthenticated tickets to user orgObjects available locally
     * @param ticket the value of the cookie
     * @param serviceName internal name of the service (NOT VISIBLE TO END USER) used in integration
     * @param zaid 
     */
    public static Ticket loadTicket(String ticket, String serviceName, HttpServletRequest request, String zaid, String service) {
		// A null header sends the call down the ticket-validation path.
		return loadTicket(ticket, null, serviceName, request, zaid, service);
	}

	public static Ticket loadTicket(String ticket, AuthHeader header, String serviceName, HttpServletRequest request, String zaid, String service) {
		String ipAddress = IAMProxy.getInstance().getRemoteIPAddr(request);
        boolean isClientUser = IAMUtil.isValid(zaid);
		String userAgent = IAMUtil.getUserAgent(request);
		Ticket t = null;
		String mdmToken = request.getHeader("X-MDM-Token");
		try {
			// The password scheme validates the username and password. Otherwise the raw ticket is
			// validated through the auth API for the given zaid, which also receives the client
			// flag and the MDM token.
			if(header != null && header.isPasswordScheme()) {
				t = IAMProxy.getInstance().getAuthAPI().validatePassword(header.getUsername(), header.getPassword(), serviceName, ipAddress, userAgent);
			} else {
				t = IAMProxy.getInstance().getAuthAPI(zaid).validate(ticket, serviceName, service, ipAddress, userAgent, isClientUser, zaid, mdmToken);
			}
			if (t != null) {
				// Besides the time, this also marks the Ticket as validated from remote.
				t.setValidatedTime(System.currentTimeMillis());
				changeZUIDMap(t.getZUID(), ticket, true);
				List<String> allowedIP = IP_ADDRESS.get(ticket) == null ? new ArrayList<String>() : IP_ADDRESS.get(ticket);

				//Remember the current IP for this ticket when it matches the IP reported with the validated ticket.
				if(!allowedIP.contains(ipAddress) && ipAddress.equals(t.getAccessedIp())) {
					allowedIP.add(ipAddress);
					// The put is needed because the list may be newly created.
					IP_ADDRESS.put(ticket, allowedIP);
				}

				// This maps the API ticket back to its cookie ticket, so that clearing the API
				// ticket also removes the cookie's cached Ticket.
				if (AccountsUtil.isTokenPairCookie(ticket)
						&& AccountsUtil.isTokenPairAPI(t.getAPIServiceTicket())) {
					API_TICKETS.put(t.getAPIServiceTicket(), ticket);
				}
			}
			TICKETS.put(ticket, t);
			return t;
		}
		catch (IAMException ie) {
			LOGGER.log(Level.FINE, "Exception occured in loadTicket. ticket is {0}, serviceName is {1}", new Object[]{maskTicket(ticket), serviceName});
			LOGGER.log(Level.FINE, "Exception occured in loadTicket", ie);
			// The failure is rethrown as IAMSecurityException, carrying the request URI, IP and
			// Referer.
			throw new IAMSecurityException(ie.getErrorDescription(), request.getRequestURI(), ipAddress, request.getHeader("Referer"));//No I18N
		}
	}

    /**
     * When isLoad is true, the ticket is appended to the user's list, and the list is created on
     * first use. When it is false, the ticket is removed from the list if the list exists.
     */
    private static void changeZUIDMap(Long ZUID, String ticket, boolean isLoad)
    {
        if(ZUID != null)
        {
            // Interned strings with equal content are one object, so every update for the same
            // user id serializes on one lock, and different users do not block each other.
            synchronized (ZUID.toString().intern()) {
                try{
                    if(isLoad)
                    {
                        if(ZUID_TICKET.containsKey(ZUID))
                        {
                            (ZUID_TICKET.get(ZUID)).add(ticket);
                        }
                        else if( !ZUID_TICKET.containsKey(ZUID) )
                        {
                            ArrayList<String> tmp = new ArrayList<String>();
                            tmp.add(ticket);
                            ZUID_TICKET.put(ZUID, tmp);
                        }
                        else
                        {
                            (ZUID_TICKET.get(ZUID)).add(ticket);
                        }
                    }
                    else
                    {
                        if(ZUID_TICKET.get(ZUID) != null)
                        {
                            (ZUID_TICKET.get(ZUID)).remove(ticket);
                        }
                    }
                    }catch(Exception e){LOGGER.log(Level.WARNING, "cant load zuid map for zuid "+ZUID, e);}
                }
            }
    }
    /**
     * Removes the cached data of the current ticket and, if different, of the current cookie value.
     */
    public static void clearCurrentUserCache() {
        // The current ticket and the cookie value can differ, and both are cleared in that case.
        String ticket=IAMUtil.getCurrentTicket();
        clearCache(ticket);
        String cookie = IAMUtil.getCurrentCookieValue();
        if(cookie != null && !cookie.equals(ticket)) {
            clearCache(cookie);
        }
    }
    /**
     * Removes the cached data of the passed ticket, so the next lookup validates it again.
     */
    public static void clearCache(String ticket) {
        if(ticket==null) {
            return;
        }
        // The Ticket is read before it is removed so that its user id is still known for the
        // user-id map.
        Ticket ticketObj = TICKETS.get(ticket);
        if(ticketObj!=null) {
            changeZUIDMap(ticketObj.getZUID(), ticket, false);
        }
        TICKETS.remove(ticket);
        IP_ADDRESS.remove(ticket);
        // For a token-pair API ticket, the linked cookie ticket's cached Ticket and the link are
        // dropped as well.
        if(AccountsUtil.isTokenPairAPI(ticket)){
            String cookieTicket = getTokenPairCookieTicket(ticket);
            if(cookieTicket != null) {
                TICKETS.remove(cookieTicket);
                API_TICKETS.remove(ticket);
            }
        }
        AuthHeaderManager.clearOrgDataTicketCache(ticket, IAMUtil.TokenType.TICKET);
        AuthHeaderManager.clearServiceOrgTicketCache(ticket, IAMUtil.TokenType.TICKET);
        // Flags that the current user is no longer held in the ticket cache.
        IAMUtil.setCurrentUserInTicketCache(false);
    }

    /**
     * 
     * @param ticket
     * 
     * Clears the cached data of the ticket and deletes the ticket through the auth API.
     */
    public static void deleteTicket(String ticket) {
        if(!IAMUtil.isValid(ticket)) {
            return;
        }
        // The local cache is cleared only when present, and the remote delete is attempted either
        // way. A failure there is logged, not thrown.
        if(TICKETS.containsKey(ticket)) {
            clearCache(ticket);
        }
        try{
            IAMProxy.getInstance().getAuthAPI().deleteTicket(ticket);
        }
        catch (IAMException ie) 
        {
            String ticketReferer = maskTicket(ticket);
            LOGGER.log(Level.WARNING, "IAMAGENTTICKET deleted here. ticket is {0}", ticketReferer);
            LOGGER.log(Level.WARNING, "", ie);

        }
    }

    public static boolean isCacheExpired(long startTime) {
        // Example: with a start time of -1, which is the unset value, the difference is huge, so
        // the entry counts as expired.
        long validity = System.currentTimeMillis() - startTime;
        return (validity > TICKET_CACHE_VALIDITY);
    }

    public static void setTicketCacheValidity(int timeInMillis) {
        // This takes effect for isCacheExpired at once, but the maps keep the validity they were
        // built with.
        TICKET_CACHE_VALIDITY = timeInMillis;
    }
    
    public static int getTicketCacheValidity() {
        return TICKET_CACHE_VALIDITY;
    }
    
    public static void deleteTickets(Long ZUID){
        
        // Removes each of the user's tickets from the ticket and IP maps and from the org caches.
        // The user's list itself stays in ZUID_TICKET.
        if(ZUID_TICKET.containsKey(ZUID)){
            ArrayList<String> list = ZUID_TICKET.get(ZUID);
            for(int i=0 ; i < list.size() ;i++){
                String ticket = list.get(i);
                TICKETS.remove(ticket);
				IP_ADDRESS.remove(ticket);
				AuthHeaderManager.clearOrgDataTicketCache(ticket, IAMUtil.TokenType.TICKET);
                AuthHeaderManager.clearServiceOrgTicketCache(ticket, IAMUtil.TokenType.TICKET);
            }
        }
    }
	
	public static String getTokenPairCookieTicket(String apiTicket) {
		// Returns null when no cookie ticket was recorded for this API ticket.
		if(API_TICKETS.containsKey(apiTicket)){
			return API_TICKETS.get(apiTicket);
		}
		return null;
    }
    
    /**
     * 
     * @param ticket
     * @return last 5 characters joined with "***" if ticket is more than 5 characters else return "***" alone.
     */
    public static String maskTicket(String ticket) {
        // Example: "abcdefgh" gives "***defgh". A null ticket or one shorter than 5 gives "***",
        // and one of exactly 5 characters is shown in full after "***".
        return (ticket == null || ticket.length()<5) ? "***" : "***"+ticket.substring(ticket.length()-5);
    }
}
