/*
 * Validates client-portal auth tokens, caches the results, and defines the hooks a portal
 * implementation supplies for login, per-request user handling and ZAID lookup. getAuthTokenUser
 * serves a cached Ticket only when the token's scope hash was recorded and the cache time has not
 * run out. Otherwise it calls loadAuthTokenUser, which validates remotely and fills AUTHTOKENS,
 * AUTHTOKENS_SCOPES and, through changeZUIDMap, ZUID_AUTHTOKENS. The three static caches are
 * shared by every instance and thread. deleteTickets uses the ZUID index to evict a user's
 * tickets, and handleClientLogout clears token pairs and redirects to the logout page.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicketManager;
import com.adventnet.iam.Org;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.IAMFilterConfigurations;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ClientHandler {

	private static final Logger LOGGER = Logger.getLogger(ClientHandler.class.getName());
	
	static final int MAX_ENTRIES = 5000;

	static final int EVICTION_BATCH_SIZE = 500;

	/**
	 * 10 * 60 * 1000 = 600000 milliseconds, i.e. ten minutes, passed to each cache below with
	 * TimeUnit.MILLISECONDS.
	 */
	private static int ticketCacheValidity = 10 * 60 * 1000;

	/**
	 * A key present with a null value marks a token already found invalid, which loadAuthTokenUser
	 * rejects without a remote call.
	 */
	static final LRUCacheMap<String, Ticket> AUTHTOKENS = new LRUCacheMap<>(MAX_ENTRIES,EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS);

	/**
	 * Reverse index from a user's ZUID to the tokens loaded for that user, so deleteTickets can
	 * find them.
	 */
	static final LRUCacheMap<Long, ArrayList<String>> ZUID_AUTHTOKENS = new LRUCacheMap<>(MAX_ENTRIES,EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS);

	/**
	 * Per token, the scope hashes it has been validated for; a cached ticket is trusted only for a
	 * hash listed here.
	 */
	static final LRUCacheMap<String, List<String>> AUTHTOKENS_SCOPES = new LRUCacheMap<>(MAX_ENTRIES,EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS);

	
	/**
	 * To tell what is the client zaid they are using 
	 * @param request
	 * @return
	 */
	public abstract String getClientPortalZAID(HttpServletRequest request);
	
	/**
	 * To tell what to do after client login
	 * @param request
	 * @param response
	 * @param zaid
	 */
	public abstract void handleClientLogin(HttpServletRequest request, HttpServletResponse response, String zaid);
	/**
	 * This method is called every request to get client portal user from session and give the chance for the child class to modify the user with new methods as needed
	 * @param org
	 * @param user
	 * @param request
	 */
	public abstract void handleClientUser( Org org , User user , HttpServletRequest request);

    /**
     * Returns the portal user's ZUID as a string, or null when there is no portal user; subclasses
     * may override it.
     */
    public String getZid( HttpServletRequest request , Org org , User portalUser)
    {
    	String userZuid = null ;
		if ( portalUser != null )
		{
			userZuid =  String.valueOf(portalUser.getZUID());
		}
		return userZuid;
    }
	/**
	 * The cookie token pair for this zaid is removed first, with the cookie domain set to the
	 * request host, then any pair from the Authorization header, and only then is the redirect
	 * sent.
	 */
	public final void handleClientLogout(HttpServletRequest request, HttpServletResponse response, String zaid) throws Exception
	{
		AuthHeaderManager httpCookieHeader = TokenPairManager.initFromCookie(request, zaid, true);
		httpCookieHeader.setCookieDomain(request.getServerName());
		AuthHeaderManager.removeAuthHeaderForAuthHeaderManager(request, response, httpCookieHeader,zaid, false);
		
		//To remove the token pair sent in the Authorization header
		httpCookieHeader = AuthHeaderManager.initFromAuthorizationHeader(request);
		AuthHeaderManager.removeAuthHeaderForAuthHeaderManager(request, response, httpCookieHeader,zaid, false);
		
		// With client domain redirection the target stays on the request host as a scheme-relative
		// URL, e.g. host h gives "//h/accounts/logout"; otherwise the configured client server URL
		// is used.
		String serverURL = IAMFilterConfigurations.isClientDomainRedirectionEnabled() ? "//" + request.getServerName() : IAMProxy.getClientServerURL();
		String redirectURL = serverURL+"/accounts/logout";
		String serviceUrl = request.getParameter("serviceurl");
		if ( serviceUrl != null )
		{
			redirectURL = redirectURL +  "?client_portal=true&zaid="+zaid + "&serviceurl="+URLEncoder.encode(serviceUrl,"UTF-8");
		}
		else
		{
			redirectURL = redirectURL +  "?client_portal=true&zaid="+zaid +"&service="+IAMProxy.getServiceName();
		}
		response.sendRedirect(redirectURL);
	}
	
	public boolean isTemporaryTokenUri( HttpServletRequest request) throws Exception
	{
		return AuthHeaderManager.isTemporaryTokenURI(request);
	}
	public final void init(Properties props) {
		LOGGER.log(Level.INFO,"Init Called");
	}

	// Only the last characters of the token are kept for logging
	private static String maskAuthToken(String authtoken)
	{
		// For example "abcdefgh" becomes "***defgh"; null or a token under five characters becomes
		// just "***".
		return (authtoken != null && authtoken.length() >= 5) ? ("***"+ authtoken.substring(authtoken.length() - 5)) : "***";
	}

	private static User loadAuthTokenUser(String zaid, String authtoken, String iscService,  String iscScope, HttpServletRequest request)
	{
		String ipAddress = request.getRemoteAddr();
		String ipHeader = request.getHeader("REMOTE_USER_IP");
		// Trust the forwarded client IP only when the request comes from a private (internal) address
		if( ipHeader != null && IAMUtil.isPrivateIP(ipAddress) )
		{
			ipAddress = ipHeader;
		}
		
		// A token cached with a null ticket was rejected earlier, so it fails here without asking
		// the server again.
		if(AUTHTOKENS.containsKey(authtoken) && AUTHTOKENS.get(authtoken) == null) // check again for invalid ticket from remote
		{
			String ticketReferer = (authtoken != null && authtoken.length() >= 5) ? ("***"+ authtoken.substring(authtoken.length() - 5)) : "***";
			LOGGER.log(Level.WARNING, "iscTicket is {0}, iscScope is {1}, serviceName is {2}, IP_ADDRESS is {3}", new Object[] {ticketReferer, iscScope, iscService, ipAddress});
			throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), ipAddress, request.getHeader("Referer"));
		}
		Ticket t = null;
		try
		{
			// A null user is not an error here: t stays null and is cached as null, so the next
			// lookup of this token fails at the check above.
			User u = IAMProxy.getInstance().getClientPortalAPI(zaid).validateClientAuthToken(zaid, authtoken,iscService,iscScope);
			

			if( u != null )
			{
				t = new Ticket(u.getData());
				t.setValidatedTime(System.currentTimeMillis());
				
				changeZUIDMap(t.getZUID() , authtoken , true);
			}
			AUTHTOKENS.put(authtoken, t);
			LOGGER.log(Level.FINE,"loadTicket {0} result {1}", new Object[]{maskAuthToken(authtoken), t});
			// The scope hash is recorded even when t is null.
			List<String> scopeList = AUTHTOKENS_SCOPES.get(authtoken);
			if( scopeList == null)
			{
				scopeList = new ArrayList<>();
				AUTHTOKENS_SCOPES.put(authtoken, scopeList);
			}
			String scopeHash = ISCTicketManager.getScopeHash(iscService, iscScope, false);
			if( !( scopeList.contains(scopeHash) ) )
			{
				scopeList.add(scopeHash);
			}
			return t;
		}
		catch( IAMException ie)
		{
			LOGGER.log(Level.WARNING, null, ie);
			// Only INVALID_TICKET marks the token invalid in the cache; after other errors the
			// next call retries validation.
			if( "INVALID_TICKET".equals( ie.getErrorDescription() ) )
			{
				AUTHTOKENS.put(authtoken, null);
			}
			
			String ticketReferer = (authtoken != null && authtoken.length() >= 5) ? ("***"+ authtoken.substring(authtoken.length() - 5)) : "***";
			LOGGER.log(Level.WARNING, "iscTicket is {0}, iscScope is {1}, serviceName is {2}, IP_ADDRESS is {3}", new Object[] {ticketReferer, iscScope, iscService, ipAddress});
			throw new IAMSecurityException(ie.getErrorDescription(),request.getRequestURI(),request.getRemoteAddr(),request.getHeader("Referer"));
		}
	}
	
	/**
	 * Returns the cached ticket only when this service and scope were recorded for the token and
	 * ISCTicketManager.isCacheExpired reports it still fresh. An expired entry is removed before
	 * reloading. Any other miss, including a known-invalid token, goes through loadAuthTokenUser,
	 * which may throw.
	 */
	public final User getAuthTokenUser( String zaid, String authtoken, String serviceName, String scope , HttpServletRequest request)
	{
		Ticket t = AUTHTOKENS.get(authtoken);
		LOGGER.log(Level.FINE,"getTicket {0} result {1}", new Object[]{maskAuthToken(authtoken), t});
		
		List<String> scopeList = AUTHTOKENS_SCOPES.get(authtoken);
		if( (scopeList != null) && (scopeList.contains(ISCTicketManager.getScopeHash(serviceName, scope, false)) ) )
		{
			if ( t != null )
			{
				if( ISCTicketManager.isCacheExpired(t.getValidatedTime()))
				{
					LOGGER.log(Level.FINE,"Ticket cache expired validating from server {0}", t);
					AUTHTOKENS.remove(authtoken);
					return loadAuthTokenUser( zaid , authtoken, serviceName, scope ,  request);
				}
				return t;
			}
			return loadAuthTokenUser( zaid , authtoken, serviceName, scope , request);
		}
		else
		{
			return loadAuthTokenUser( zaid , authtoken, serviceName, scope , request);
		}
	}
	
	/**
	 * The ZUID list and scope hashes stay, so the user's next request with such a token finds no
	 * ticket and is validated again.
	 */
	public static void deleteTickets(long zUID) {

        // Remove the user's cached tokens and their org data cache
		if(ZUID_AUTHTOKENS.containsKey(zUID))
		{
			ArrayList<String> list  = ZUID_AUTHTOKENS.get(zUID);
			for(int i=0;i<list.size();i++)
			{
				String ticket = list.get(i);
				AUTHTOKENS.remove(ticket);

				IAMUtil.TokenType tokenType;
				tokenType = IAMUtil.TokenType.AUTHOKEN;
				AuthHeaderManager.clearOrgDataTicketCache(ticket, tokenType);
			}
		}

    }
	
	private static void changeZUIDMap(Long ZUID , String ticket , boolean isLoad)
	{
		if ( ZUID != null )
		{
			// Locking on the interned ZUID string serializes updates for one user, so two loads
			// cannot both create a list and lose a token, while different users do not block each
			// other.
			synchronized(ZUID.toString().intern())
			{
				try
				{
					if(isLoad)
					{
						if(ZUID_AUTHTOKENS.containsKey(ZUID) )
						{
							(ZUID_AUTHTOKENS.get(ZUID)).add(ticket);
						}
						else if(!ZUID_AUTHTOKENS.containsKey(ZUID) )
						{
							ArrayList<String> tmp = new ArrayList<String>();
							tmp.add(ticket);
							ZUID_AUTHTOKENS.put(ZUID, tmp);
						}
						else
						{
							(ZUID_AUTHTOKENS.get(ZUID)).add(ticket);
						}
					}
					else
					{
						if( ZUID_AUTHTOKENS.get(ZUID) != null )
						{
							(ZUID_AUTHTOKENS.get(ZUID)).remove(ticket);
						}
					}
				} 
				catch (Exception e)
				{
					// Failures are logged and swallowed, so validation still returns its ticket
					// without the index entry.
					LOGGER.log(Level.WARNING, "cant load zuid map for zuid "+ZUID,e);
				} 
			}
		}
	}
}
