/*
 * Holds the AuthHeaders carried by one request, read from the sign-in cookie or from the
 * Authorization header, and writes them back as one cookie value joined by "-". Static factories
 * build a manager or a single header from the cookie, from the Authorization or Z-Authorization
 * header, or from a "ticket" parameter. The add and remove methods raise a sticky modified flag,
 * and setCookie later writes toString() to the response. Removal can also clear the token through
 * IAMProxy's auth API and drop it from CREDENTIALS. Four static LRU caches, keyed by token string
 * plus token-type name, keep credentials, service orgs, orgs and org policies fetched through
 * IAMProxy.
 */
package com.zoho.accounts;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.filter.IAMFilterConfigurations;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.resource.AuthHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class manages the AuthHeaders for current HttpServletRequest
 */

public class AuthHeaderManager {

    //AuthHeader Cache size
    final static int MAX_ENTRIES = 1000;
    /**
     * Every cache below is built from these values in the same order: INITIAL_ENTRIES,
     * EVICTION_BATCH_SIZE, then TICKET_CACHE_VALIDITY in milliseconds.
     */
    final static int INITIAL_ENTRIES = 1000;
    final static int EVICTION_BATCH_SIZE = 100;
    /**
     * 600000 milliseconds is ten minutes, the validity given to each cache below.
     */
    public static final int TICKET_CACHE_VALIDITY = 600000;

    /**
     * getAppAccountDetails stores entries under the token followed directly by tokenType.name().
     * clearAuthToken and clearAuthTokenFromCache remove by the bare token string.
     */
    final static LRUCacheMap<String, Credential> CREDENTIALS = new LRUCacheMap<String,  Credential >(INITIAL_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    /**
     * Shared by getServiceOrgs, which stores the user's whole array, and getServiceOrg, which
     * reads single orgs out of that array.
     */
    final static LRUCacheMap<String, ServiceOrg[]> SERVICEORGS = new LRUCacheMap<String,  ServiceOrg[] >(INITIAL_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    final static LRUCacheMap<String, Org> ORGS = new LRUCacheMap<String,  Org >(INITIAL_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    final static LRUCacheMap<String, OrgPolicy> ORGPOLICIES = new LRUCacheMap<String,  OrgPolicy >(INITIAL_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);

    /**
     * Used by toString when joining tokens. The cookie parsers split on a literal "-" and must
     * agree with this value.
     */
    public static final String AUTH_HEADER_SEPARATOR = "-";

    /**
     * Becomes null after removeAllAuthHeaders, so every reader checks for null first, and
     * addAuthHeader creates a new list.
     */
    public List<AuthHeader> authHeaders = null;
    /**
     * Sticky flag that callers read through isCookieModified. setCookieModified can only turn it
     * on, never off.
     */
    public boolean setCookie = false;

    /**
     * When null, getCookieName falls back to the configured IAM cookie name.
     */
    private String cookieName = null;
    /**
     * Set by initFromCookie from the request cookie and passed to AccountsUtil.addCookie.
     * Otherwise it stays null.
     */
    private String cookieDomain = null;
    /**
     * When true, setCookie writes nothing. initFromAuthorizationHeader sets it for header- or
     * ticket-based requests.
     */
    private boolean isAPIRequest = false;

    private static final Logger LOGGER = Logger.getLogger(AuthHeaderManager.class.getName());
    
    public AuthHeaderManager(){
        authHeaders = new ArrayList<AuthHeader>();
    }

    /**
     * Returns AuthHeader for a specific user.
     * If no param passed and only one header exists, returns that one
     * @param zaid
     * @return AuthHeader
     */
    public AuthHeader getAuthHeader(String zaid){

        if(authHeaders==null){
            return null;
        }

        // A null zaid matches only in this single-header case. With two headers, the loop below
        // finds nothing, because header zaids must be non-null and equals(null) is false, so the
        // result is null.
        if(zaid==null && authHeaders.size()==1){
            return authHeaders.get(0);
        }

        for(AuthHeader authHeader : authHeaders){
            if(authHeader.getZaid()!=null && authHeader.getZaid().equals(zaid)){
                return authHeader;
            }
        }

        return null;
    }

    /**
     * add a AuthHeader to AuthHeaderManager
     * @param header
     */
    public void addAuthHeader(AuthHeader header){

        if(authHeaders==null){
            authHeaders = new ArrayList<AuthHeader>();
        }
        
        // A header without a zaid is appended without replacing anything, so several such headers
        // can coexist in the list.
        if( header.getZaid() != null )
        {
        	// The one-argument overload passes clearFromDB as true, so the replaced header's token
        	// is also cleared through the auth API and dropped from CREDENTIALS.
        	removeAuthHeaderByZaid(header.getZaid()); // if already exists, replace the old header
        }
        
        // Raised on every add, even when the new header is the same as the old one.
        setCookieModified(true);
        authHeaders.add(header);
    }

    /**
     * Returns the AuthHeader of the passed zuid.
     * @param zuid
     * @return AuthHeader
     */
    public AuthHeader getAuthHeaderByZuid(String zuid){

        if(authHeaders==null){
            return null;
        }

        for(AuthHeader authHeader : authHeaders){
            // Each stored header must have a non-null zuid here, because equals is called on it.
            if(authHeader.getZuid().equals(zuid)){
                return authHeader;
            }
        }

        return null;
    }


    public void removeAllAuthHeaders(){
    	removeAllAuthHeaders(true);
    }
    
    /**
     * Each header is cleared first. The list is then set to null rather than emptied, and the
     * cookie is marked modified so that the next setCookie writes an empty value.
     */
    public void removeAllAuthHeaders(boolean deleteFromDB){
        if(authHeaders!=null){
            for(AuthHeader authHeader : authHeaders){
                clearAuthToken(authHeader, deleteFromDB);
            }
        }
        authHeaders=null;
        setCookieModified(true);
    }

    /**
     * Clear the authtoken from DB and caches
     * @param authHeader
     */
    public static void clearAuthToken(AuthHeader authHeader){
    	clearAuthToken(authHeader, true);
    }
    /**
     * With deleteFromDB false, only the CREDENTIALS entry is removed. With true, the server-side
     * token is cleared as well, and any failure is logged and swallowed.
     */
    public static void clearAuthToken(AuthHeader authHeader, boolean deleteFromDB){
        if(authHeader!=null){
            String authtoken = authHeader.getAuthtoken();
            if( deleteFromDB) 
            {
            	// Token-pair headers are deleted as tickets with no further checks. Other headers
            	// need a zaid, a zuid and a token that all pass IAMUtil.isValid, or the server
            	// call is skipped.
            	if(authHeader instanceof TokenPairManager.TokenPairAuthHeader){
            		try {
            			IAMProxy.getInstance().getAuthAPI().deleteTicket( authHeader.getAuthtoken() );
            		}
            		catch(Exception e) {
            			LOGGER.log(Level.WARNING,"@@@@TOKENPAIRAUTH: Exception while clearing token pairs " , e);
            		}
            	}
            	else
            	{
	                if( IAMUtil.isValid( authHeader.getZaid() ) &&  IAMUtil.isValid( authHeader.getZuid() ) && IAMUtil.isValid( authtoken ) ) 
	                {
	                    try{
	                        IAMProxy.getInstance().getAuthAPI().clearAuthtoken( authHeader.getZaid(), authHeader.getZuid(), authtoken );
	                    }
	                    catch(IAMException e) {
	                        LOGGER.log(Level.INFO,"@@@@: Exception while clearing auth token " , e);
	                    }
	                }
            	}
            }

            if(CREDENTIALS!=null){
                // Runs whether or not the server-side clear succeeded.
                CREDENTIALS.remove(authtoken);
            }
        }
    }

    /**
     * Remove the authtoken from the AuthHeaderManager and Accounts DB
     * @param zaid
     * @return removed authheader
     */
    public AuthHeader removeAuthHeaderByZaid(String zaid){
    	return removeAuthHeaderByZaid(zaid, true);
    }
    /**
     * The flag is raised and the token is cleared before the header leaves the list.
     */
    public AuthHeader removeAuthHeaderByZaid(String zaid, boolean clearFromDB){

        if(authHeaders==null){
            return null;
        }

        for(AuthHeader authHeader : authHeaders){
            if(authHeader.getZaid()!=null && authHeader.getZaid().equals(zaid)){
                // If the authtoken in the cookie is removed, mark cookie as modifed
                setCookieModified(true);
                if( clearFromDB ) {
                	clearAuthToken(authHeader);
                }
                // Removing while iterating is only allowed because the method returns right away,
                // before the iterator advances again.
                authHeaders.remove(authHeader);
                return authHeader;
            }
        }

        return null;
    }

    /**
     * Remove the entry from AuthHeaderManager as well as Accounts DB
     * @param zuid
     * @return removed authheader
     */
    public AuthHeader removeAuthHeaderByZuid(String zuid){

        if(authHeaders==null){
            return null;
        }

        for(AuthHeader authHeader : authHeaders){
            // This path calls clearAuthToken with deletion on and leaves the cookie-modified flag
            // unchanged.
            if(authHeader.getZuid().equals(zuid)){
                clearAuthToken(authHeader);
                authHeaders.remove(authHeader);
                return authHeader;
            }
        }

        return null;
    }

    /**
     * Remove the entry from AuthHeaderManager and its authtoken from DB
     * @param authToken
     * @return removed authheader
     */
    public AuthHeader removeAuthHeaderByAuthToken(String authToken){

        if(authHeaders==null){
            return null;
        }

        for(AuthHeader authHeader : authHeaders){
            // Matches on the exact token string. Each stored header must have a non-null token.
            if(authHeader.getAuthtoken().equals(authToken)){
                clearAuthToken(authHeader);
                authHeaders.remove(authHeader);
                return authHeader;
            }
        }

        return null;
    }

    /**
     * Returns the AuthHeader initialized from cookie.
     * @param request
     * @return AuthHeader
     */
    public static AuthHeader getAuthHeaderFromCookie(HttpServletRequest request)
    {
        return TokenPairManager.initAuthHeaderFromCookieWithConfCheck(request,null, false);
    }
    

    public static AuthHeader initAuthHeaderFromCookie(HttpServletRequest request,String cookieName){

    	// The manager exists only to supply the default cookie name.
    	AuthHeaderManager manager = new AuthHeaderManager();

        if(cookieName==null){
            cookieName = manager.getCookieName();
        }

        //Get the cookie from the request
        Cookie cookie = AccountsUtil.getCookie(request, cookieName);

        if(cookie!=null){
            String cookieToken = cookie.getValue();
            if(!cookieToken.isEmpty()){
                    // The whole cookie value is passed to AuthHeader.getInstance unsplit, even
                    // when it holds several tokens joined by "-".
                    return AuthHeader.getInstance(cookieToken,request.getServerName());
            }
        }
        return null;
    }
    
    //Returns the authtoken for a particular zaid
    public static AuthHeader initFromCookie(HttpServletRequest request,String cookieName, boolean isClientUser, String zaid){

    	if(cookieName==null){
    		AuthHeaderManager manager = new AuthHeaderManager();
    		cookieName = manager.getCookieName();
    	}
    	Cookie cookie = AccountsUtil.getCookie(request, cookieName);
    	if(cookie!=null)
    	{
    		
    		String cookieToken = cookie.getValue();
    		if(!cookieToken.isEmpty())
    		{
    			// String.split takes a regex. "-" is literal here, and trailing empty parts are
    			// dropped, so "t1-t2-" gives two parts.
    			String[] authHeaders = cookieToken.split("-");
    		    for(String authHeaderStr : authHeaders){
    				AuthHeader authHeader = AuthHeader.getInstance(authHeaderStr, request.getServerName());
    				if(!isClientUser)
    				{
    					 return authHeader;
    				}
    				else
    				{
    					if(zaid!=null && !zaid.isEmpty()){
    						if(authHeader!=null && zaid.equalsIgnoreCase(authHeader.getZaid()))
    						{
    							return authHeader;
    						}
    					}
    				}	
    		    }
    		}
    	 }
    	return null;
	}
    
    /**
     * The cookie name, when given, is stored on the manager so that setCookie later writes the
     * same cookie.
     */
    public static AuthHeaderManager initFromCookie(HttpServletRequest request,String cookieName){

    	AuthHeaderManager manager = new AuthHeaderManager();

        if(cookieName!=null){
        	manager.setCookieName(cookieName);
        }
        else{
            cookieName = manager.getCookieName();
        }

        //Get the cookie from the request
        Cookie cookie = AccountsUtil.getCookie(request, cookieName);

        if(cookie!=null){
        	manager.setCookieDomain(cookie.getDomain());
            String cookieToken = cookie.getValue();
            if(!cookieToken.isEmpty()){
                //Multiple tokens in the iamcookie will be separated by -
                String[] authHeaders = cookieToken.split("-");
                for(String authHeaderStr : authHeaders){
                    // Each part goes through addAuthHeader, so a non-empty cookie leaves the
                    // manager flagged as modified. A later part whose zaid matches an earlier one
                    // replaces it and clears the earlier token.
                    AuthHeader authHeader = AuthHeader.getInstance(authHeaderStr,request.getServerName());
                    manager.addAuthHeader(authHeader);
                }
            }
        }
        return manager;
    }

    public static AuthHeader initFromAuthorizationHeaderForAPI(HttpServletRequest request){
    	
    	// Z-Authorization is read only when Authorization is absent or empty.
    	String authHeaderStr = request.getHeader("Authorization");
        if(authHeaderStr==null || authHeaderStr.isEmpty()){
        	authHeaderStr = request.getHeader("Z-Authorization");
        }
        
        
        AuthHeader header = null;
        // A value with the recognised AuthHeader prefix is parsed by the constructor. Anything
        // else is treated as a token for this server name.
        if(AuthHeader.isStartsWithAuthHeaderPrefix(authHeaderStr)){
           header = new AuthHeader(authHeaderStr);
        }else{
            header = AuthHeader.getInstance(authHeaderStr,request.getServerName());
        }
        
       return header;
       
    }

    public static AuthHeaderManager initFromAuthorizationHeader(HttpServletRequest request){
     	
        // Header sources are tried first, then the ticket parameter. A null result means no
        // manager is built.
        AuthHeader header = initAPITicketAuthHeader(request);
        
        if(header!=null){
            AuthHeaderManager manager = new AuthHeaderManager();
            manager.addAuthHeader(header);
            // Marks the manager so that setCookie never turns header credentials into a cookie.
            manager.setAPIRequest(true);
            return manager;
        }
        return null;
        
    }

    public static AuthHeader initAPITicketAuthHeader(HttpServletRequest request){
    	AuthHeader header = initFromAuthorizationHeaderForAPI(request);
        if(header==null){
            // Used only when no header produced an AuthHeader. It is resolved against the API
            // ticket domain rather than the request's server name.
            String ticket = request.getParameter("ticket");
            if(ticket!=null && !ticket.isEmpty())
            {
                header = AuthHeader.getInstance(ticket,IAMProxy.getAPITicketDomain());
            }
        }
        // A ticket-scheme header whose token AccountsUtil recognises as a token-pair API token is
        // rebuilt as a TokenPairAuthHeader.
        if( header != null && header.getScheme() == AuthHeader.Scheme.ticket && AccountsUtil.isTokenPairAPI( header.getAuthtoken() ) ) 
        {
        	header = TokenPairManager.TokenPairAuthHeader.getInstanceForAPIToken( header.getAuthtoken(), request.getServerName(), false );
        }   
        return header;
    }
    
    public static void clearAuthTokenFromCache(String authToken) {
    	// The containsKey check makes this a no-op for tokens that are not cached.
    	if(authToken!=null && CREDENTIALS!=null && CREDENTIALS.containsKey(authToken)) {
            CREDENTIALS.remove(authToken);
        }
    }
    
    /**
     * Set Cookie in response with the AuthHeaderManager token details
     * @param request
     * @param response
     */
    public void setCookie(HttpServletRequest request,HttpServletResponse response) {
    	setCookie(request, response, -1, true);
    }    
    public void setCookie(HttpServletRequest request,HttpServletResponse response, int remember, boolean isSecure) {
    	// API managers return before any cookie is written, whatever remember and isSecure say.
    	if( isAPIRequest() ) { //Don't Create cookie for API requests
    		return;
    	}
    	// The value is toString(), so a manager emptied by removeAllAuthHeaders writes an empty
    	// cookie value.
    	AccountsUtil.addCookie(response, getCookieDomain(), getCookieName(), this.toString(), remember, isSecure);
    }

    /**
     * @return The authtokens joined by the separator, in the format that will be set in the cookie
     */
    public String toString(){
        // Tokens are joined in list order. For example, "t1" and "t2" give "t1-t2", and a null or
        // empty list gives "".
        StringBuilder str = new StringBuilder();
        if(authHeaders!=null){
            for(AuthHeader authHeader : authHeaders){
                if(str.length()!=0){
                    str.append(AUTH_HEADER_SEPARATOR);
                }
                str.append(authHeader.getAuthtoken());
            }
        }
        return str.toString();
    }

    public List<AuthHeader> getAuthHeaders(){
        return authHeaders;
    }

    public boolean isCookieModified(){
        return setCookie;
    }
    
    public void setCookieModified(boolean b){
        // OR-ing keeps a true value, so setCookieModified(false) after any change leaves the flag
        // set.
        setCookie = (setCookie || b);
    }

    /**
     * Validates if the passed acount user has the authtoken or not
     * @param acount
     * @return
     */
    public boolean containsAuthHeader(AccountsProto.Account acount)
    {
    	// With an account, the check looks for a header with its zaid. Without one, any stored
    	// header counts.
    	if(acount != null) {
    		return getAuthHeader(acount.getZaid()) != null ;
    	}
    	return authHeaders != null && authHeaders.size() > 0 ; 
    }

    public boolean isAPIRequest() {
        return isAPIRequest;
    }

    public void setAPIRequest(boolean b) {
        isAPIRequest = b;
    }

    public String getCookieName(){
        return (String) ((cookieName==null)?AccountsConfiguration.IAM_COOKIE_NAME.getValue():cookieName);
    }

    public void setCookieName(String cookieName)
    {
        this.cookieName = cookieName;
    }
    
    public static String getIAMCookieName(){
    	 return (String) (AccountsConfiguration.IAM_COOKIE_NAME.getValue());
    }

    public String getCookieDomain()
    {
        return cookieDomain;
    }

    public void setCookieDomain(String cookieDomain)
    {
        this.cookieDomain = cookieDomain;
    }

    public static boolean isTemporaryTokenURI(HttpServletRequest request)
    {
        // Only the parameter value "true", in any case, counts. A missing parameter gives false.
        return "true".equalsIgnoreCase(request.getParameter("oauthorize"));
    }
    
    /**
     * Retrieves the app account details of the given user and initializes a Credential instance with the user's details
     * @param type
     * @param tokenStr
     * @param tokenType
     * @param userZuid
     * @return
     */
   public static Credential getAppAccountDetails(int type,String tokenStr,IAMUtil.TokenType tokenType, long userZuid)
    {
        List<AppAccount> apm = null;

        // A userZuid of -1 acts as the "no user" marker and returns null before any cache or API
        // access.
        if(tokenStr == null || userZuid == -1)
        {
            return null;
        }

        // The key is the token string followed directly by the type name. The same key is used by
        // the other overload and by clearOrgDataTicketCache.
        String cacheID = tokenStr + tokenType.name();
        
        // A hit is returned without checking type or userZuid, since neither is part of the key.
        if(CREDENTIALS.containsKey(cacheID))
        {
            return (CREDENTIALS.get(cacheID));
        }

        try
        {
        	apm = IAMProxy.getInstance().getAppAccountVOAPI().getAppAccounts(type,userZuid);
        	if(apm == null) {
        		return null;
        	}
        	int environment = IAMFilterConfigurations.getEnvironment();
        	// A default zaaid of -1 is passed on as null, meaning no default app account.
        	long defZaaid = IAMProxy.getInstance().getAppAccountVOAPI().getDefaultZaaid(type,userZuid,environment);
        	Credential credential = new Credential();
        	// The credential records the request's current AuthHeader, not the token it is cached
        	// under.
        	credential.setAuthHeader(AccountsUtil.getCurrentAuthHeader());
        	credential.updateAppAccountDetails(apm.toArray(new AppAccount[apm.size()]),defZaaid != -1?String.valueOf(defZaaid):null);
            // Only successful loads are cached. A null list or an IAMException leaves the cache
            // untouched and returns null.
            CREDENTIALS.put(cacheID, credential);
            return credential;
        }
        catch(IAMException e)
        {
            LOGGER.log(Level.WARNING,"Exception while loading appaccounts",e);
        }

        return null;
    }
   
   /**
    * Retrieves the given app account of the user and initializes a Credential instance with the user's details
    * @param type
    * @param tokenStr
    * @param tokenType
    * @param userZuid
    * @param zaaid
    * @return
    */
  public static Credential getAppAccountDetails(int type,String tokenStr,IAMUtil.TokenType tokenType, long userZuid,String zaaid)
   {
       AppAccount apm = null;

       if(tokenStr == null || userZuid == -1 || zaaid==null)
       {
           return null;
       }

       String cacheID = tokenStr + tokenType.name();
       
       // This overload shares its key with the other one, so a credential cached by either is
       // returned here whatever zaaid is asked for.
       if(CREDENTIALS.containsKey(cacheID))
       {
           return (CREDENTIALS.get(cacheID));
       }

       try
       {
           apm = IAMProxy.getInstance().getAppAccountVOAPI().getAppAccount(type,IAMUtil.getLong(zaaid),userZuid);
           
           if(apm == null) {
        	   return null;
            }
           
           if(!apm.isEnabled()) {
		       	// Thrown inside the try, so it is caught just below, logged as a warning, and
		       	// turned into a null return.
		       	throw new IAMException(IAMException.IAMErrorCode.AA111);
            }
        	Credential credential = new Credential();
        	credential.setAuthHeader(AccountsUtil.getCurrentAuthHeader());
           // The given zaaid is passed as the default app account, paired with the single loaded
           // account.
           credential.updateAppAccountDetails(new AppAccount[] {apm}, zaaid);
           CREDENTIALS.put(cacheID, credential);
           return credential;
       }
       catch(IAMException e)
       {
           LOGGER.log(Level.WARNING,"Exception while loading appaccounts",e);
       }

       return null;
   }

/**
 * Drops credential, org and policy entries for one token. Service orgs live in their own cache,
 * cleared by clearServiceOrgTicketCache.
 */
public static void clearOrgDataTicketCache(String tokenStr, IAMUtil.TokenType tokenType)
    {
        String cacheID = tokenStr + tokenType.name();
        CREDENTIALS.remove(cacheID);
        ORGS.remove(cacheID);
        ORGPOLICIES.remove(cacheID);
    }

    public static void clearServiceOrgTicketCache(String tokenStr, IAMUtil.TokenType tokenType)
    {
        String cacheID = tokenStr + tokenType.name();
        SERVICEORGS.remove(cacheID);
    }

    /**
     * Unlike getAppAccountDetails, this method lets IAMException from the service-org API reach
     * the caller.
     */
    public static ServiceOrg[] getServiceOrgs(String tokenStr, IAMUtil.TokenType tokenType, long userZuid,int seviceOrgType) throws IAMException
    {

        List<ServiceOrg> serviceOrgs = null;

        if(tokenStr == null || seviceOrgType == -1  || userZuid == -1)
        {
            return null;
        }

        String cacheID = tokenStr + tokenType.name();
        if(SERVICEORGS.containsKey(cacheID))
        {
            // The cached array itself is returned, so callers share it with the cache and with
            // getServiceOrg.
            return (SERVICEORGS.get(cacheID));
        }
        serviceOrgs = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrgs(seviceOrgType, userZuid);
        if(serviceOrgs!=null)
        {
            ServiceOrg[] orgArr  = serviceOrgs.toArray(new ServiceOrg[serviceOrgs.size()]);
            SERVICEORGS.put(cacheID, orgArr);
            return orgArr;
        }
        return null;
    }

    public static ServiceOrg getServiceOrg(String tokenStr, IAMUtil.TokenType tokenType, long userZuid,int seviceOrgType,long zsoid) throws IAMException
    {

    	ServiceOrg serviceOrg = null;

        if(tokenStr == null || seviceOrgType == -1  || userZuid == -1)
        {
            return null;
        }

        String cacheID = tokenStr + tokenType.name();
        // SERVICEORGS is shared with getServiceOrgs. A hit returns the element of that key's
        // array whose zsoid was requested; without one the org is fetched, and cached only when
        // the key holds nothing, so getServiceOrgs' list is kept.
        ServiceOrg[] sOrgs = SERVICEORGS.get(cacheID);
        if(sOrgs != null)
        {
        	for(ServiceOrg sOrg : sOrgs)
        	{
        		if(sOrg.getZSOID() == zsoid)
        		{
        			return sOrg;
        		}
        	}
        }
        // When the key holds an array without this zsoid, the fetched org is not cached, so each
        // such call reaches the API again.
        serviceOrg = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrg(seviceOrgType, zsoid, userZuid);
        if(serviceOrg!=null)
        {
            if(sOrgs == null)
            {
                SERVICEORGS.put(cacheID, new ServiceOrg[]{serviceOrg});
            }
            return serviceOrg;
        }
        return null;
    }

    public static Org getOrg(String tokenStr, IAMUtil.TokenType tokenType, long zoid) throws IAMException
    {
        if(tokenStr == null || zoid == -1)
        {
            return null;
        }
        String cacheID = tokenStr + tokenType.name();
        // zoid is not part of the key, so a hit returns whichever org was cached for this token
        // and type within the validity window.
        if( ORGS.containsKey(cacheID))
        {
            return (ORGS.get(cacheID));
        }

        Org org = IAMProxy.getInstance().getOrgAPI().getOrg(zoid);

        if(org!=null)
        {
            ORGS.put(cacheID, org);
            return org;
        }
        return null;
    }

    public static OrgPolicy getOrgPolicy(String tokenStr, IAMUtil.TokenType tokenType, long zoid) throws IAMException
    {
        if(tokenStr == null || zoid == -1)
        {
            return null;
        }
        String cacheID = tokenStr + tokenType.name();
        // As with ORGS, the key leaves out zoid. clearOrgDataTicketCache removes the entry along
        // with the org.
        if( ORGPOLICIES.containsKey(cacheID))
        {
            return (ORGPOLICIES.get(cacheID));
        }
        OrgPolicy orgPolicy = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(zoid);
        if(orgPolicy!=null)
        {
            ORGPOLICIES.put(cacheID, orgPolicy);
            return orgPolicy;
        }

        return null;
    }
    
    public static void removeAuthHeaderForAuthHeaderManager( HttpServletRequest request, HttpServletResponse response,AuthHeaderManager manager, String zaid ) {
    	// Defaults to clearing the removed tokens through the auth API as well.
    	removeAuthHeaderForAuthHeaderManager(request, response, manager, zaid, true);
    }
    public static void removeAuthHeaderForAuthHeaderManager( HttpServletRequest request, HttpServletResponse response,AuthHeaderManager manager, String zaid, boolean clearFromDB ) 
    {
    	if(manager == null) {
    		return ; 
    	}
        
    	// A null or empty zaid signs out every header, clearing them from the DB when clearFromDB
    	// is true.
    	if( zaid == null || zaid.isEmpty() ) 
		{	
    		manager.removeAllAuthHeaders(clearFromDB);
		} 
    	else
    	{
    		manager.removeAuthHeaderByZaid(zaid, clearFromDB);
    	}
		// The cookie is rewritten after either kind of removal. When every header is gone its
		// value is empty, and for API managers nothing is written.
		manager.setCookie(request, response);
		
    }
}
