/*
 * Wraps REST calls against the accounts resources and builds lookups and cached id lists on top of
 * them. The verb wrappers GETS, COUNT, DELETE, PUT, POST and POSTonPUT first pass the URI through
 * setAuthHeader, which attaches a mail-disabling header and the current request's credentials, and
 * they hand any ResourceException to throwIAMException. GET goes through GETS and keeps the first
 * result. The id lookups and user lookups build resource URIs and call these wrappers; several of
 * them read a cache through MemCacheUtil first and write the result back afterwards. The load*
 * methods collect users, groups, group members, app-account members or invitations, join their ids
 * into comma-terminated strings and store those strings in the cache under MemCacheConstants keys.
 * Group member loading merges direct members, sub-group members and, for department groups,
 * members of parent groups.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static helpers and no instance state; apart from the constants below, the shared
 * state it uses is the current request's user and ticket from IAMUtil and the cache.
 */
public class RestProtoUtil {
    
    private static final Logger LOGGER = Logger.getLogger(RestProtoUtil.class.getName());
    @Deprecated
    public static final String SAML_AUTH_DOMAIN_NAME = "saml";
    /**
     * Read once, when the class is initialised, from the max.authtoken.validity system property;
     * if the property is unset the default is 30*24*60*60*10 = 25,920,000. A non-numeric property
     * value makes Long.parseLong throw during class initialisation.
     */
    public static final long MAX_AUTHTOKEN_VALIDITY = Long.parseLong(System.getProperty("max.authtoken.validity", String.valueOf(30*24*60*60*10)));
    
    /**
     * Splits a full name at its first space into first and last name on the given builder; a null
     * name leaves the builder untouched. For example "Ada Lovelace King" gives first name "Ada"
     * and last name "Lovelace King", and "Ada" gives first name "Ada" and an empty last name.
     */
    public static void setName(AccountsProto.Account.User.Builder uB,String fullName){
        if(fullName != null){
            if(fullName.contains(" ")){
                // A leading space makes indexOf return 0, so " Ada" yields an empty first name and
                // "Ada" as the last name.
                uB.setFirstName(fullName.substring(0, fullName.indexOf(' ')));
                // The substring starts at the space itself, so trim is what removes it, together
                // with any trailing spaces.
                uB.setLastName(fullName.substring(fullName.indexOf(' '),fullName.length()).trim());
            }
            else{
                uB.setFirstName(fullName);
                uB.setLastName("");
            }
        }
    }

    /**
     * Converts the numeric ZUID to its decimal string and delegates to the String overload.
     */
    public static String getZAIDFromZUID(long zuid) throws IAMException {        
            return getZAIDFromZUID(String.valueOf(zuid));        
    }

    public static String getZAIDFromZUID(String ZUID) throws IAMException {
        return Util.USERAPI.getZAIDFromZUID(ZUID);
    }
    
    /**
     * To get user password set time in ms
     * @param ZUID
     * @return time in ms
     */
    public static long getUserPasswordSetTime(long ZUID) 
    {
    	// Any exception in the lookup is caught, logged at WARNING and turned into -1, so a caller
    	// cannot tell a failed lookup from a user with no password record.
    	try
    	{
    		// A ZUID of -1 returns at once, with no cache read and no remote call.
    		if(ZUID == -1L)
    		{
    			return -1L;
    		}
    		if(BeanProxy.isCacheEnabled()) 
    		{
				// With caching enabled, a cache hit returns without any remote call; only a miss
				// falls through to the resource lookup below.
				String passwordSetTimeStr = MemCacheUtil.get(MemCacheConstants.USER, MemCacheConstants.getUserPasswordSetTimeKey(ZUID));
				if(passwordSetTimeStr != null) 
				{
					LOGGER.log(Level.FINE, "getUserPasswordSetTime: From memcache passwordSetTimeStr is {0}, ZUID is {1}", new Object[] {passwordSetTimeStr, ZUID});
					// A cached null marker stands for an earlier lookup that found no password set
					// time, so it maps back to -1; any other cached text is parsed as the long
					// value.
					return MemCacheUtil.isNullValue(passwordSetTimeStr) ? -1L : Util.getLong(passwordSetTimeStr);
				}
				else
				{
					LOGGER.log(Level.FINE, "getUserPasswordSetTime: password set time is not available in memcache. ZUID is {0}", ZUID);
				}
			}
    		String zaid = getZAIDFromZUID(String.valueOf(ZUID));
    		// The password sub-resource is requested so the returned user carries its password
    		// record; when no ZAID is found for the ZUID, u stays null and the method goes on with
    		// -1.
    		AccountsProto.Account.User u = zaid != null ? (AccountsProto.Account.User) GET(Accounts.getUserURI(zaid, ZUID).addSubResource(Accounts.RESOURCE.PASSWORD.table())) : null;
    		long passwordSetTime = -1L;
    		if(u != null && u.hasPassword()) {
    			AccountsProto.Account.User.Password p = u.getPassword();
    			// When the stored password string is exactly 32 characters long, the salt field is
    			// read as the set time; otherwise the password's modified time is used if present,
    			// and failing that the user's created time. For example a 40-character password
    			// with no modified time and a created time of 12345 gives 12345.
    			passwordSetTime = p.getPassword().length() == 32 ? VO.getLong(p.getSalt()).longValue() : (p.hasModifiedTime() ? p.getModifiedTime() : u.getCreatedTime());
    			LOGGER.log(Level.FINE, "getUserPasswordSetTime: From DB password set time is {0}, ZUID is {1}", new Object[] {passwordSetTime, ZUID});
    		}
    		else
    		{
    			LOGGER.log(Level.FINE, "getUserPasswordSetTime: Password object is not present in DB. ZUID is {0}, user is {1}", new Object[] {ZUID, u});
    		}
    		if(BeanProxy.isCacheEnabled())
    		{
    			// A result of -1 is written as the text "null" so the isNullValue check on the
    			// next read returns -1 without a remote call; any other value is stored as its
    			// decimal string.
    			MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getUserPasswordSetTimeKey(ZUID), passwordSetTime == -1 ? "null" : String.valueOf(passwordSetTime));
    		}
    		
    		return passwordSetTime;
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING, "Exception occurred while getting the password set time. ZUID " + ZUID, e);
    	}
    	return -1;
    }
    
    /**
     * Resolves a login name to a ZUID record: a name containing "@" is matched against the email
     * field, any other name against the user name field. A null name returns null without a query.
     */
    public static AgentResourceProto.ZAID.ZUID getActualZUIDFromUserName(String userName) throws ResourceException
    {
    	if(userName != null)
    	{
    		Criteria c;
    		if(userName.contains("@")){
    			c = new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID, userName);
    		}
    		else{
    			c = new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME, userName);
    		}
    		// Calls GETS on the URI directly rather than through the wrappers here, so
    		// setAuthHeader is not applied and a ResourceException reaches the caller unchanged.
    		AgentResourceProto.ZAID.ZUID [] zUIDs = AgentResource.getZUIDURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build().GETS();
    		// Returns the first record whose primary ZUID is not valid or equals its own ZUID, so
    		// a record pointing at a different primary ZUID is skipped; if no record qualifies,
    		// the method returns null.
    		if(zUIDs != null && zUIDs.length > 0)
    			for(AgentResourceProto.ZAID.ZUID zUID : zUIDs)
    				if(!Util.isValid(zUID.getPrimaryZuid()) || zUID.getZuid().equals(zUID.getPrimaryZuid()))
    					return zUID;    		
    	}
    	return null;
    }

    /**
     * Returns only the ZUID string of the record chosen by getActualZUIDFromUserName, or null when
     * none qualifies.
     */
    public static String getZUIDFromEmail(String emailid) throws ResourceException{
    	AgentResourceProto.ZAID.ZUID zUID = getActualZUIDFromUserName(emailid);
    	if(zUID != null)
    		return zUID.getZuid();
        return null;        
    }

    public static String getZUIDFromScreenName(String zaid, String screenName) throws IAMException{
        // GET keeps the first matching screen name; the ZUID is read from its parent user, and no
        // match gives null.
        AccountsProto.Account.User.ScreenName sname = (AccountsProto.Account.User.ScreenName) GET(Accounts.getScreenNameURI(zaid, "_@DOUBLE_SLASH@", screenName));
            return sname != null ? sname.getParent().getZuid() : null;
        
    }

    public static User getUserFromScreenName(String zaid, String screenName) throws IAMException{
        // Returns null unless the ZAID is valid and the screen name resolves to a valid ZUID; only
        // then is the user loaded through Util.USERAPI.
        if(IAMUtil.isValid(zaid)){
            String zuid = getZUIDFromScreenName(zaid, screenName);
            if(IAMUtil.isValid(zuid))
                return Util.USERAPI.getUserFromZUID(zuid);
        }
        return null;
    }

    public static User getUser(String zaid, String loginID) throws IAMException{
        // Both the ZAID and the login id must pass IAMUtil.isValid before the client portal API is
        // asked; otherwise the result is null.
        if(IAMUtil.isValid(zaid))
            if(IAMUtil.isValid(loginID))
                return Util.clientPortalAPI.getUser(zaid, loginID);
        return null;
    }

    public static String getZAIDFromZGID(String zgid) throws IAMException {
        if(zgid == null){
            return null;
        }
        // Fetches the ZGID record and returns the ZAID it belongs to, or null when no record is
        // found.
        AgentResourceProto.ZAID.ZGID Zgid = (AgentResourceProto.ZAID.ZGID) GET(AgentResource.getZGIDURI("_@DOUBLE_SLASH@", zgid));
            return Zgid == null ? null : Zgid.getZaid();        
    }
    
    public static String getZAIDFromZGID(long zgid) throws IAMException {
        return getZAIDFromZGID(String.valueOf(zgid));
    }    

    public static String getZAIDFromZAAID(long zaaid) throws IAMException {
        return getZAIDFromZAAID(String.valueOf(zaaid));
    }
    
    /**
     * Maps a ZAAID to its ZAID, consulting the cache first when caching is enabled. A null ZAAID
     * returns null without any lookup.
     */
    public static String getZAIDFromZAAID(String zaaid) throws IAMException {
        if(zaaid == null){
            return null;
        }
        String zaid=null;
        if(BeanProxy.isCacheEnabled()) {
            // The cache key is built from the ZAAID parsed with IAMUtil.getLong, so the String and
            // long overloads share one cache entry.
            zaid= MemCacheUtil.get(MemCacheConstants.APPACCOUNT, MemCacheConstants.getZAAIDZAIDKey(IAMUtil.getLong(zaaid)));
            // A cached null marker ends the lookup with null, without querying the resource.
            if(MemCacheUtil.isNullValue(zaid)) {
                return null;
            }
        }
        // When isValidFromCache rejects the cached value, the ZAAID record is fetched and its ZAID
        // is taken, null when no record exists.
        if(!IAMUtil.isValidFromCache(zaid)) {
            AgentResourceProto.ZAID.ZAAID zaaidObj = (AgentResourceProto.ZAID.ZAAID) GET(AgentResource.getZAAIDURI("_@DOUBLE_SLASH@",zaaid));
                zaid= zaaidObj == null ? null : zaaidObj.getZaid();
                if(BeanProxy.isCacheEnabled()) {
                    // String.valueOf turns a null ZAID into the text "null", so a lookup that
                    // found nothing is still written to the cache.
                    MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getZAAIDZAIDKey(IAMUtil.getLong(zaaid)), String.valueOf(zaid));
                }
        }
        return zaid;
    }

    /**
     * Follows the same cache-then-fetch pattern as getZAIDFromZAAID but under the client portal
     * key, and finds the account by querying the ZAID resource with a ZAAID criterion.
     */
    public static String getPortalZAIDFromZAAID(String zaaid) throws IAMException {
        if(zaaid == null){
                return null;
        }
        String zaid=null;
        if(BeanProxy.isCacheEnabled()) {
            zaid = MemCacheUtil.get(MemCacheConstants.APPACCOUNT, MemCacheConstants.getClientPortalZaidkey(zaaid));
            if(MemCacheUtil.isNullValue(zaid)) {
                return null;
            }
        }
        if(!IAMUtil.isValidFromCache(zaid)) {
                Criteria crit= new Criteria(AgentResource.RESOURCE.ZAAID.ZAAID,zaaid);
                AgentResourceProto.ZAID zaidObj = (AgentResourceProto.ZAID) GET(AgentResource.getZAIDURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(crit).build());
                    // The result is null when no account matches or when its auth type equals
                    // "PORTAL" ignoring case; otherwise it is the matched account's ZAID. For
                    // example an account with auth type "portal" yields null, which is then cached
                    // as the text "null".
                    zaid= zaidObj == null || zaidObj.getAuthType().equalsIgnoreCase("PORTAL") ? null : zaidObj.getZaid();
                    if(BeanProxy.isCacheEnabled()) {
                        MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getClientPortalZaidkey(zaaid), String.valueOf(zaid));
                    }
        }	
        return zaid;
    }
    
    /**
     * Resolves through getActualZUIDFromUserName and returns the ZAID of the chosen record; every
     * exception is logged at INFO and turned into null.
     */
    public static String getZAIDFromEmail(String emailid) {
        try {
            if (emailid == null) {
                return null;
            }
            AgentResourceProto.ZAID.ZUID zUID = getActualZUIDFromUserName(emailid);
            if (zUID == null) {
                return null;
            }
            return zUID.getZaid();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, null, ex);
        }
        return null;
    }

    /**
     * A name failing IAMUtil.isValid returns null without a query; lookup exceptions are logged at
     * INFO and also give null.
     */
    public static String getZAIDFromAccountName(String acname){
        try {
            if (!IAMUtil.isValid(acname)) {
                return null;
            }
            AgentResourceProto.ZAID.AccountName a = (AgentResourceProto.ZAID.AccountName) GET(AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", acname));
            return a == null ? null : a.getZaid();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, null, ex);
        }
        return null;
    }

    /**
     * Returns the first element of the GETS result, or null for a null or empty result. The cast
     * to T is unchecked, so asking for the wrong message type fails with a ClassCastException
     * where the caller assigns the value.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Message> T GET(URI uri) throws IAMException {
        Message [] m = GETS(uri);                

        return m != null && m.length > 0 ? (T) m[0] : null;
    }
    
    /**
     * Mutates the given URI in place and returns it, so callers can chain the verb call. A null
     * URI is returned as null.
     */
    public static URI setAuthHeader(URI uri){
        if(uri != null) {
            //Mails are disabled unless the URI asks for them
            if(!"true".equalsIgnoreCase((String)uri.getAttribute("send.mail")))
            uri.addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(), "true");
            // When the URI carries no auth header, or one that prints as an empty string, and a
            // current ticket exists, a header is built from the ticket and the configured cookie
            // domain and stamped with the current user's ZAID and ZUID if a user is set.
            if((uri.getAuthHeader() == null || "".equals(uri.getAuthHeader().toString())) && IAMUtil.getCurrentTicket()!=null){
                AuthHeader ah = AuthHeader.getInstance(IAMUtil.getCurrentTicket(), (String) AccountsConfiguration.COOKIE_DOMAIN.getValue()); 
                if(IAMUtil.getCurrentUser() != null) {
                    ah.setZaid(IAMUtil.getCurrentUser().getZaid());
                    ah.setZuid(IAMUtil.getCurrentUser().getZUID()+"");
                }
                return uri.setAuthHeader(ah);
            }else if(AccountsUtil.getCurrentAuthHeader() != null && !"".equals(AccountsUtil.getCurrentAuthHeader().toString())){
                return uri.setAuthHeader(AccountsUtil.getCurrentAuthHeader());
            }
        }
        return uri;
    }
    
    /**
     * Builds the same ticket-based header as the first branch of setAuthHeader without attaching
     * it to a URI; with no current ticket it returns null.
     */
    public static AuthHeader getAuthHeader(){
         if(IAMUtil.getCurrentTicket()!=null){
                AuthHeader ah = AuthHeader.getInstance(IAMUtil.getCurrentTicket(), (String) AccountsConfiguration.COOKIE_DOMAIN.getValue()); 
                if(IAMUtil.getCurrentUser() != null) {
                    ah.setZaid(IAMUtil.getCurrentUser().getZaid());
                    ah.setZuid(IAMUtil.getCurrentUser().getZUID()+"");
                }
                return ah;
         }
         return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Message> T [] GETS(URI uri) throws IAMException{
        try {
            return (T[]) setAuthHeader(uri).GETS();
        }catch(ResourceException ex){
            LOGGER.log(Level.FINE, null, ex);        
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);        
        }
        return null;
    }

    /**
     * Returns the server's count for the prepared URI; -1 is only reached when throwIAMException
     * returns instead of throwing.
     */
    public static long COUNT(URI uri) throws IAMException {
        try {
            return setAuthHeader(uri).COUNT();
        } catch (ResourceException ex) {
            LOGGER.log(Level.FINE, null, ex);
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return -1;
    }

    /**
     * A failure whose response representation carries HTTP 404 is reported as false instead of an
     * exception, so deleting something already gone does not raise an error; every other failure
     * goes to throwIAMException.
     */
    public static boolean DELETE(URI uri) throws IAMException{
        try {
            return setAuthHeader(uri).DELETE();
        }catch(ResourceException ex) {
            if(uri.getRepresentation() != null && uri.getRepresentation().getPBROrBuilder().getHttpResponseCode() == 404){
                return false;
            }
            LOGGER.log(Level.FINE, null, ex);        
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);        
        }
        return false;
    }

    /**
     * Sends the message with POSTONPUT on the prepared URI and returns the URI the call gives
     * back.
     */
    public static URI POSTonPUT(URI uri, Message m) throws IAMException{
        try {
            return setAuthHeader(uri).POSTONPUT(m);
        }catch(ResourceException ex){
            LOGGER.log(Level.FINE, null, ex);
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return null;
    }

    public static URI PUT(URI uri, Message m) throws IAMException{
        try {
            return setAuthHeader(uri).PUT(m);
        }catch(ResourceException ex){
            LOGGER.log(Level.FINE, null, ex);
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return null;
    }
    
     /**
      * Unlike the other wrappers this does not call setAuthHeader, so the URI should already have
      * been prepared by an earlier call such as GETS; the log message falls back to " Null URI"
      * when the URI is null.
      */
     public  static Message [] next(URI uri) throws IAMException{
         try {
            return uri.next();
        }catch(ResourceException ex){
            LOGGER.log(Level.FINE,"Exception while getting next for uri " + (uri != null ? uri.toString() : " Null URI"), ex );
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return null;
     }
    
    public static URI POST(URI uri, Message m) throws IAMException{
        try {
            return setAuthHeader(uri).POST(m);
        }catch(ResourceException ex){
            LOGGER.log(Level.FINE, null, ex);
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return null;
    }
    
    /**
     * Behaves like POST except that a failure with error code Z102 is logged at FINE and answered
     * with the request URI itself instead of the POST result; any other error goes to
     * throwIAMException.
     */
    public static URI POST_NoDuplicateError(URI uri, Message m) throws IAMException{
        try {
            return setAuthHeader(uri).POST(m);
        }catch(ResourceException ex){
            if((ResourceException.ResourceErrorCode.Z102).equals(ex.getErrorCodeObj())){
                LOGGER.log(Level.FINE, null, ex);
                return uri;
            }
            else {
                LOGGER.log(Level.FINE, null, ex);
                com.zoho.accounts.internal.util.Util.throwIAMException(ex);
            }
        }
        return null;
    }
    
     /**
      * Batch form of POST that sends an array of messages in one call, with the same header
      * preparation and error handling.
      */
     public static URI POST(URI uri, Message[] m) throws IAMException{
        try {
            return setAuthHeader(uri).POST(m);
        }catch(ResourceException ex){
            LOGGER.log(Level.FINE, null, ex);
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return null;
    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-numeric input; the result is
     * boxed into a Long.
     */
    public static Long castZID(String createdBy) {
        return Long.parseLong(createdBy);
    }
    
    /**
     * Performs no lookup: the ZAID is simply the decimal string of the ZOID, so 42 gives "42".
     */
    public static String getZAIDFromZOID(long ZOID) {
        return String.valueOf(ZOID);
    }

    /**
     * Builds the account-user path with the same ZUID used as both the account id and the user id.
     */
    public static URI getUserURI(long ZUID) {
        return Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table() + "." + Accounts.RESOURCE.USER.table(), ZUID, 
                                Accounts.RESOURCE.USER.table(), ZUID);
    }
    
    /**
     * Tries three sources in order: the current user's ZOID when it is not -1, then the part of
     * the current ticket before its first dot, then the account named "system". For example a
     * ticket "111.222" yields "111".
     */
    public static String getCurrentZAID() throws Exception {
        if(IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZOID() != -1) {
            return getZAIDFromZOID(IAMUtil.getCurrentUser().getZOID());
        }
        else if (IAMUtil.getCurrentTicket() != null) {
            return IAMUtil.getCurrentTicket().split("\\.")[0];
        }
        // This fallback calls GET on the account name URI directly, so it gets no header from
        // setAuthHeader and its exceptions reach the caller.
        AgentResourceProto.ZAID.AccountName accName = AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", "system").GET();
        return accName != null ? accName.getZaid() : null;
    }

    /**
     * Uses the current user's ZUID when it is not -1, otherwise the second dot-separated part of
     * the ticket, otherwise null.
     */
    public static String getCurrentZUID() throws Exception{
        if(IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZUID() != -1) {
            return String.valueOf(IAMUtil.getCurrentUser().getZUID());
        }
        else if (IAMUtil.getCurrentTicket() != null) {
            // A ticket without a dot splits into a single element, so reading index 1 throws
            // ArrayIndexOutOfBoundsException; for "111.222" the result is "222".
            return IAMUtil.getCurrentTicket().split("\\.")[1];
        }
        return null;
    }
    
     /**
      * Resolves the email through getActualZUIDFromUserName, then loads that user with the
      * sub-resources added by ProtoToZliteUtil.toUserURIWithSubResources; any exception is logged
      * at FINE and gives null.
      */
     public static AccountsProto.Account.User getUser(String emailid){
        try {
            if (emailid == null) {
                return null;
            }
            AgentResourceProto.ZAID.ZUID zUID = getActualZUIDFromUserName(emailid);
            if (zUID == null) {
                return null;
            }
            URI uri = Accounts.getUserURI(zUID.getZaid(), zUID.getZuid());
            return (AccountsProto.Account.User) GET(ProtoToZliteUtil.toUserURIWithSubResources(uri));
        } 
        catch (Exception e) {
            LOGGER.log(Level.FINE, null, e);
        }
        return null;
     }
     
    /**
     * Needs both a valid ZUID and a ZAID resolved from it before fetching the user; any failure is
     * logged at FINE and yields null.
     */
    public static AccountsProto.Account.User getUserByZUID(String ZUID){
        try {
            if(!Util.isValid(ZUID)) {
                return null;
            }
            String ZAID = getZAIDFromZUID(ZUID);
            if(!Util.isValid(ZAID)) {
                return null;
            }
            URI uri = Accounts.getUserURI(ZAID, ZUID);
           return (AccountsProto.Account.User) GET(uri); 
        }
        catch (Exception e) {
           LOGGER.log(Level.FINE, null, e); 
        }
        return null;
    }
    
    
    /**
     * Creates the app account of the service if it does not exist and adds the user to it with the admin role
     * @param zaid
     * @param zuid
     * @param servicename
     * @param type
     * @return zaaid of the app account
     * @throws IAMException 
     */
    public static String createAppAccount(String zaid, String zuid, String servicename,int type) throws IAMException {
        try {
            String zaaid;
            Accounts.AppAccountURI apuri = Accounts.getAppAccountURI(zaid);
            // Looks for an existing app account of this ZAID whose app name equals the service
            // name, so a repeated call reuses it instead of creating a second one.
            apuri = apuri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, servicename)).build();
            AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(apuri);
            if(aa == null) {
                // A new app account uses the service name as both app name and screen name, with
                // the given ZUID and service type; its ZAAID is read from the resource instance of
                // the URI that POST returns.
                aa= AccountsProto.Account.AppAccount.newBuilder().setAppName(servicename).setScreenName(servicename).setZuid(zuid).setServiceType(type).build();
                zaaid=RestProtoUtil.POST(Accounts.getAppAccountURI(zaid), aa).getResourceInstance();
            } else {
                zaaid = aa.getZaaid();
            }
            Accounts.AccountMemberURI aamuri;
            aamuri = Accounts.getAccountMemberURI(zaid, zaaid,type,zuid);
            // Calls GET on the member URI directly, without setAuthHeader, to see whether the user
            // already belongs to the app account.
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember aam = aamuri.GET();
            if(aam == null) {
                // The role id comes from ProtoUtil.getZarid for the "Admin" role of the service; a
                // missing role stops the call with Z101 before any member is posted.
                String zarid = ProtoUtil.getZarid(servicename, "Admin");
                if(zarid == null) {
                    LOGGER.log(Level.SEVERE, "@@@@ Admin ZARID not exists for this service :: {0}", new Object[]{servicename});
                    throw new IAMException(IAMException.IAMErrorCode.Z101, "Admin ZARID not exists for "+servicename);
                }
                // The member is posted with zid type "user" and exactly one role, the admin ZARID
                // found above.
                AccountsProto.Account.AppAccount.AppAccountService.AccountMember member = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(zuid).setZidType("user").addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid)).build();
                aamuri.POST(member);
            }
            return zaaid;
        } catch(IAMException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    /**
     * This creates user app accounts
     * @param ZUID
     * @param serviceName
     * @return 
     * @throws IAMException
     */
    public static boolean createAccount(long ZUID, String serviceName) throws IAMException {
        Service service = Util.SERVICEAPI.getService(serviceName);
        // Delegates with status 1; a service name unknown to SERVICEAPI arrives as a null service
        // and ends in S101.
        return createAccount(ZUID, service, 1);
    }
    
    /**
     * This creates user app accounts
     * @param ZUID
     * @param serviceId
     * @param status
     * @return 
     * @throws IAMException
     */
    public static boolean createAccount(long ZUID, int serviceId, int status) throws IAMException {
        Service service = Util.SERVICEAPI.getService(serviceId);
        return createAccount(ZUID, service, status);
    }
    
    /**
     * Writes a user service details record for the service with the given status through POSTonPUT
     * and returns true. A null service raises S101, which the IAMException handler below rethrows
     * because it is not API109.
     */
    public static boolean createAccount(long ZUID, Service service, int status) throws IAMException{		
        try {
            if(service == null) {
                throw new IAMException(IAMException.IAMErrorCode.S101);
            }
            String zuid = String.valueOf(ZUID);
            String zaid = getZAIDFromZUID(zuid);
            String serviceIDStr = String.valueOf(service.getServiceId());
            Accounts.UserServiceDetailsURI usduri = Accounts.getUserServiceDetailsURI(zaid, zuid, serviceIDStr);
            POSTonPUT(usduri, AccountsProto.Account.User.UserServiceDetails.newBuilder().setIsActive(status).setAppId(serviceIDStr).build());
            return true;
        } catch(IAMException ex) {
            // Error code API109 from the write is reported as false rather than thrown; other
            // IAMExceptions are rethrown and non-IAM exceptions become Z101.
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
                return false;
            }
            throw ex;
        } catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    public static AccountsProto.Account.User.UserServiceDetails getAccounts(String zaid, String zuid, String serviceId) throws IAMException{
            return (AccountsProto.Account.User.UserServiceDetails) RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, serviceId));
    }

    /**
     * A null ZAID is first resolved from the ZUID, so callers that already know the ZAID save one
     * lookup.
     */
    public static AccountsProto.Account.User.UserServiceDetails [] getAllUserServiceDetails(String zaid, long ZUID) throws IAMException{
        if(zaid == null) {
            zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
        }
        String zuid = String.valueOf(ZUID);
        return (AccountsProto.Account.User.UserServiceDetails[]) RestProtoUtil.GETS(Accounts.getUserServiceDetailsURI(zaid, zuid));    
    }

    /**
     * The token is parsed by AuthHeader.getInstance with no cookie domain, and the ZAID and ZUID
     * read from that header form the token's path.
     */
    public static Accounts.AuthTokenURI getAuthTokenURI(String authToken) {
        AuthHeader ah = AuthHeader.getInstance(authToken, null);
        return Accounts.getAuthTokenURI(ah.getZaid(), ah.getZuid(), authToken);
    }

    /**
     * Returns -1 for a null account or one whose type matches PERSONAL or ED ignoring case; any
     * other account yields its ZAID parsed with IAMUtil.getLong.
     */
    public static long checkPersonalAccount(AccountsProto.Account account){
    	if(account != null){
    		if(account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.PERSONAL.toString()) || account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.ED.toString()))
    			return -1;
    		return IAMUtil.getLong(account.getZaid());
    	}
    	return -1;
    }

	public static int getUserStatus(String zuid) throws IAMException {
		if(zuid != null) {
			// Uses the same account-user path as getUserURI with the ZUID in both positions, and
			// returns -1 when the ZUID is null or no user is found.
			AccountsProto.Account.User user = (AccountsProto.Account.User) GET(Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table() + "." + Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid));
			return user != null ? user.getUserStatus() : -1;
		}
		return -1;
	}
	
	/**
	 * Maps DELETE to "delete" and PUT to "update"; every other method, including POST and null,
	 * falls back to "insert".
	 */
	public static String getOperation(Transferer.Method method) 
	{
		String operation = "insert";
		if(method == Transferer.Method.DELETE)
		{
			operation = "delete";
		}
		else if(method == Transferer.Method.PUT)
		{
			operation = "update";
		}
		return operation;
	}
	
	/**
	 * Renames two resource types before joining: "account" becomes "org" and "screenname" becomes
	 * "useremail". For example ("account", "update") gives "org.update", while ("user", "delete")
	 * gives "user.delete".
	 */
	public static String getListenerStatement(String resourceType, String operation) 
	{
		String iamResType = resourceType;
		if("account".equals(resourceType))
		{
			iamResType = "org";
		}
		else if("screenname".equals(resourceType)) 
		{
			iamResType = "useremail";
		}
		return iamResType + "." + operation;
	}
	
    /**
     * Reads the first page through GETS, which also prepares the URI, then keeps calling uri.next
     * while hasNext is true and appends each page. A null or empty first page returns null without
     * paging.
     */
    public static <T> T[] getAllMessages(URI uri) throws IAMException {
        T[] retArray = (T[]) GETS(uri);

        if(retArray != null && retArray.length > 0) {
            while(uri.hasNext()) {
                try {
                    T[] nextVals =  (T[])uri.next();
                    if(nextVals != null) {
                        // The merged array takes its component type from the first page's array,
                        // so a first page of 1000 and a next page of 500 give a 1500-element array
                        // of the same type.
                        T[] dest = (T[]) java.lang.reflect.Array.newInstance(retArray.getClass().getComponentType(), retArray.length+nextVals.length);
                        System.arraycopy(retArray, 0, dest, 0, retArray.length);
                        System.arraycopy(nextVals, 0, dest, retArray.length, nextVals.length);
                        retArray = dest;
                    }
                } catch(ResourceException rex) {
                    // A page that throws is logged at FINE and skipped, and the loop asks hasNext
                    // again.
                    LOGGER.log(Level.FINE, rex.getMessage(), rex);
                }
            }
            return retArray;
        }
        return null;
    }
    
    /**
     * Fetches rows from start up to limit in slices of at most 1000 per request, stopping at the
     * first empty slice. For example start 0 and limit 2500 request offsets 0, 1000 and 2000 with
     * sizes 1000, 1000 and 500.
     */
    public static <T> T[] getAllMessages(URI uri, int start, int limit) throws IAMException {
        int l = 1000;
        ArrayList<Message> list = null;
        for(int idx=0; idx < limit; idx=idx+l) {
            int d = limit - idx;
            uri.getQueryString().setLimit(start+idx, d > l ? l : d).build();
            Message[] messages = GETS(uri);
            if(messages == null || messages.length == 0) {
                break;
            }
            if(list == null) {
                // The list is only created once a slice returns data, so a limit of zero or less,
                // or an empty first slice, makes the method return null.
                list = new ArrayList<>(limit);
            }
            list.addAll(Arrays.asList(messages));
        }
        if (list != null) {
            // The result array's type is the runtime class of the first collected message.
            return list.toArray((T[])java.lang.reflect.Array.newInstance(list.get(0).getClass(),list.size()));
        }
        return null;
    }

    public static String getMessage(ResourceException ex){
        // Joins the error code, the error message and the exception message with colons.
        return ex.getErrorCodeObj().getErrorCode()+":"+ex.getErrorMessage()+":"+ex.getMessage();
    }
    
    public static String getZAID(User user){
        if(user != null)
            return user.getZaid();
        return null;
    }
    
        
    /**
     * Picks the status filter: -1 matches statuses 1, 0, 5, 7 and 6, a status of 0 matches 0, 5, 7
     * and 6, and any other status matches only itself.
     */
    public static String loadOrgUserZUIDs(long zoid, int userStatus) throws IAMException {
        Accounts.UserURI userURI = Accounts.getUserURI(zoid);
        if(userStatus != -1) {
            Criteria statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, userStatus);
            if(userStatus == 0){
                statusCri = statusCri.or(Accounts.RESOURCE.USER.USER_STATUS, 5).
                or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).
                or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
            }
            userURI=userURI.getQueryString().setCriteria(statusCri).build();
        }
        else {
            Criteria cri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1).
                            or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0)).
                            or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 5)).
                            or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).
                            or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
            userURI=userURI.getQueryString().setCriteria(cri).build();
        }
        // All pages are read through getAllMessages, and the ZUIDs are joined with a trailing
        // comma, so users 11 and 22 give "11,22,".
        AccountsProto.Account.User[] users = getAllMessages(userURI);
        if(users != null && users.length > 0) {
            StringBuilder sb = new StringBuilder();
            for(AccountsProto.Account.User user : users) {
                sb.append(user.getZuid()).append(",");
            }
            String zuids = sb.toString();
            if(Util.isValid(zuids)) {
                // The list is cached under a key built from both the ZOID and the requested
                // status, so status -1 and status 0 have separate entries.
                MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getOrgUserListKey(zoid, userStatus), zuids);
                return zuids;
            }
        }
        else {
            // When no users match, null is written to the same key and the method returns null.
            MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getOrgUserListKey(zoid, userStatus), null);
            
        }
        return null;
    }

    public static String loadOrgGroupZGIDs(long zoid) throws IAMException {
        Accounts.GroupURI groupURI = Accounts.getGroupURI(zoid);
        
        // Only groups whose type is IAM or DEPARTMENT are included in the list.
        groupURI = groupURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType())).build();
        AccountsProto.Account.Group[] groups = getAllMessages(groupURI);
        if(groups != null && groups.length > 0) {
            StringBuilder sb = new StringBuilder();
            for(AccountsProto.Account.Group group : groups) {
                sb.append(group.getZgid()).append(",");
            }
            
            String zgids = sb.toString();
            if(Util.isValid(zgids)) {
                // Group ids are joined with trailing commas and cached under the org group list
                // key for this ZOID; no groups writes null there instead.
                MemCacheInternalUtil.putString(MemCacheConstants.ORG_GROUP, MemCacheConstants.getOrgGroupListKey(zoid), zgids);
                return zgids;
            }
        }
        else {
            MemCacheInternalUtil.putString(MemCacheConstants.ORG_GROUP, MemCacheConstants.getOrgGroupListKey(zoid), null);
        }
        return null;
    }
    
    public static String loadDirectGroupMembers(String zaid, long ZGID) throws IAMException {
        String zgid = String.valueOf(ZGID);
        // Members are filtered to type 1 and paged with gmuri.next directly, so this URI is never
        // passed through setAuthHeader.
        Accounts.GroupMemberURI gmuri = Accounts.getGroupMemberURI(zaid, zgid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 1)).build();
        StringBuilder sb = new StringBuilder();
        // When the first hasNext is false, null is cached for the group and the method returns
        // null without reading anything.
        if(gmuri.hasNext()) {
            while(gmuri.hasNext()) {
                AccountsProto.Account.Group.GroupMember[] gms = null;
                try {
                    gms = gmuri.next();
                    if(gms != null && gms.length > 0) {
                        for(AccountsProto.Account.Group.GroupMember gm : gms) {
                            sb.append(gm.getZuid()).append(",");
                        }
                    }
                } catch(ResourceException e) {
                    // A page that fails is logged at WARNING and skipped, so the cached string may
                    // cover only the pages that succeeded.
                    LOGGER.log(Level.WARNING, "Exception while getting direct group members", e);
                }
            }
            String zuids = sb.toString();
           if(Util.isValid(zuids)) {
                MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getDirectGroupMemberZUIDsKey(ZGID), zuids);
                return zuids;
            }
        }
        else {
            MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getDirectGroupMemberZUIDsKey(ZGID), null);
        }
        return null;
    }
    
    public static String loadGroupMemberIDs(String zaid, long ZGID) throws IAMException {
        // The map links each member ZUID to the group it was found through, in insertion order.
        LinkedHashMap<String,String> u_grpID =loadMemberIDsWithSubGroups(zaid, ZGID);
        if(u_grpID!= null && !u_grpID.isEmpty()){
            String zgid = String.valueOf(ZGID);
            StringBuilder sb = new StringBuilder();
            for(String zuid:u_grpID.keySet()){
                // Members found directly in this group are written as "zuid,", members found
                // through another group as "zuid-g-zgid,". For example ZGID 10 with entries 1 to
                // 10 and 2 to 20 gives "1,2-g-20,".
                if(u_grpID.get(zuid).equals(zgid)){
                  sb.append(zuid).append(",");
                }
                else{
                    sb.append(zuid).append("-g-").append(u_grpID.get(zuid)).append(",");
                }
            }
            
            String zuids = sb.toString();
           if(Util.isValid(zuids)) {
                MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getGroupMemberZUIDsKey(ZGID), zuids);
                return zuids;
            }
        }
        else {
            MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getGroupMemberZUIDsKey(ZGID), null);
        }
        return null;
    }
    
    /**
     * Collects members in a fixed order: direct type 1 members of the group, then direct members
     * of each sub-group, then for department groups members of parent groups. Each ZUID keeps the
     * first group it was seen in, because later sources only add absent keys.
     */
    public static LinkedHashMap<String,String> loadMemberIDsWithSubGroups(String zaid, long ZGID) throws IAMException {
       try {
            String zgid = String.valueOf(ZGID);
            Accounts.GroupMemberURI guri = Accounts.getGroupMemberURI(zaid, zgid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 1)).build();
            AccountsProto.Account.Group.GroupMember[] gms = getAllMessages(guri);
            LinkedHashMap<String,String> zuidsMap= new LinkedHashMap<String,String>();
            if(gms != null) {
                for( AccountsProto.Account.Group.GroupMember gm : gms) {
                    zuidsMap.put(gm.getZuid(),gm.getParent().getZgid());   
                }         
            }
            List<Group> sub_groups = Util.GROUPAPI.getAllSubGroups(ZGID);
            if(sub_groups !=null){
                for(Group grp:sub_groups){ 
                    // Sub-group members are read through GROUPAPI with at most
                    // Util.getProxyAPIResultsThreshold() results per sub-group.
                    List<GroupMember> gmems= Util.GROUPAPI.getDirectGroupMembers(grp.getZGID(), 0, Util.getProxyAPIResultsThreshold());
                    if(gmems !=null){
                        for(GroupMember gm:gmems){
                            if(!zuidsMap.containsKey(gm.getZUID().toString()))
                                zuidsMap.put(String.valueOf(gm.getZUID()), String.valueOf(gm.getZGID()));
                        }
                    }
                }
            }
            
            com.zoho.accounts.AccountsProto.Account.Group grp = (com.zoho.accounts.AccountsProto.Account.Group) GET(Accounts.getGroupURI(zaid, zgid));            
            if(grp.getGroupType() == AccountsConstants.GroupType.DEPARTMENT.getType()){
                // A department group with a DEPT_ID property walks up its parent chain, at most 20
                // steps, until the parent equals that id, recording every parent passed including
                // the target. For example group 5 with parent 6 whose parent is 7, with DEPT_ID 7,
                // records 6 and 7.
                String deptID = Util.GROUPAPI.getGroupProperty(ZGID, AccountsConstants.GroupPropertiesName.DEPT_ID.getPropName());
                if(IAMUtil.isValid(deptID)){
                    long dept_ID = Long.valueOf(deptID);
                    Group dept = Util.GROUPAPI.getGroup(dept_ID);
                    if(dept != null){
                        List<String> parent_zgids = new ArrayList<>();
                        boolean isFound=false;
                        long zgid1=ZGID;
                        for(int i=0;i<20;i++){
                            com.zoho.accounts.AccountsProto.Account.Group.ParentGroup pg = (com.zoho.accounts.AccountsProto.Account.Group.ParentGroup) GET(Accounts.getParentGroupURI(zaid, zgid1));
                            if(pg == null){
                                break;
                            }
                            parent_zgids.add(pg.getParentZgid());
                            zgid1 = Long.valueOf(pg.getParentZgid());
                            if(dept_ID == zgid1){
                                isFound=true;
                                break;
                            }                            
                        }
                        // If the chain ends or 20 steps pass without reaching DEPT_ID, D104 is
                        // thrown and nothing is returned.
                        if(!isFound){
                            throw new IAMException(IAMException.IAMErrorCode.D104);
                        }
                        // Direct members of each recorded parent are added in chain order, so
                        // nearer parents claim a shared ZUID first.
                        for(String p_zgid:parent_zgids){
                            List<GroupMember> gmem = Util.GROUPAPI.getDirectGroupMembers(Long.valueOf(p_zgid), 0,Util.getProxyAPIResultsThreshold());
                            if(gmem != null){
                                 for(GroupMember gm:gmem){
                                     if(!zuidsMap.containsKey(String.valueOf(gm.getZUID())))
                                        zuidsMap.put(gm.getZUID().toString(), String.valueOf(gm.getZGID()));
                                 }
                            }
                        }                        
                    }
                }
                else{
                    // Without DEPT_ID, the NO_OF_DEPT_LEVELS property bounds how many parent
                    // lookups are made; only a parent that is itself a department group becomes
                    // the next step and contributes its direct members.
                    String propValue = Util.GROUPAPI.getGroupProperty(ZGID, AccountsConstants.GroupPropertiesName.NO_OF_DEPT_LEVELS.getPropName());
                    if(IAMUtil.isValid(propValue)){
                        int no_of_levels = Integer.valueOf(propValue);
                        if(no_of_levels > 0){
                            long zgid1 = ZGID;
                            for(int i=0;i<no_of_levels;i++){
                                com.zoho.accounts.AccountsProto.Account.Group.ParentGroup pg = (com.zoho.accounts.AccountsProto.Account.Group.ParentGroup) GET(Accounts.getParentGroupURI(zaid, zgid1));
                                if(pg == null){
                                    break;
                                }
                                com.zoho.accounts.AccountsProto.Account.Group g = (com.zoho.accounts.AccountsProto.Account.Group) GET(Accounts.getGroupURI(zaid, pg.getParentZgid()));
                                if(IAMUtil.isValid(g) && g.getGroupType() == AccountsConstants.GroupType.DEPARTMENT.getType()) {
                                    zgid1 = Long.valueOf(pg.getParentZgid());
                                    List<GroupMember> gmem = Util.GROUPAPI.getDirectGroupMembers(zgid1, 0,Util.getProxyAPIResultsThreshold());
                                    if(gmem != null){
                                        for(GroupMember gm:gmem){
                                            if(!zuidsMap.containsKey(gm.getZUID().toString()))
                                                zuidsMap.put(String.valueOf(gm.getZUID()), String.valueOf(gm.getZGID()));
                                        }
                                    }
                                }                                
                            }
                        }
                    }
                }
            }
            // An empty map is returned as null, which loadGroupMemberIDs turns into a null cache
            // entry.
            return zuidsMap.isEmpty() ? null :zuidsMap;
       }
        catch(Exception ex){
            // IAMExceptions such as D104 pass through unchanged; anything else is wrapped in Z101.
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            else
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }  
    
   /**
    * Builds one page of members: start is 1-based and limit is the page size. A shared set of seen
    * ZUIDs makes each member count once across the group, its sub-groups and its department
    * parents.
    */
   public static List<GroupMember> loadGroupMembers(String zaid, long ZGID, int start, int limit) throws IAMException {
        String zgid = String.valueOf(ZGID);
        if(zaid == null){
            return null;
        }
        // A start of 0 is treated as 1, so both select the first member.
        start = start == 0 ? 1 : start;
        AccountsProto.Account.Group g = null;
        // A null ZAID or a group that cannot be found yields null before any member query.
        g = (AccountsProto.Account.Group) GET(Accounts.getGroupURI(zaid, ZGID));
        if(g != null){
            Set<String> zuids =new HashSet<>();
            List<GroupMember> list =new ArrayList<>();
            Accounts.GroupMemberURI gmuri = Accounts.getGroupMemberURI(zaid, zgid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 1)).build();
            AccountsProto.Account.Group.GroupMember[] gms = (AccountsProto.Account.Group.GroupMember[]) GETS(gmuri);
            // Members are converted with the creator of the group they came from, and later
            // sources stop as soon as the list reaches limit.
            list = checkForLimit(gms, g.getCreatedBy(), zuids, list, start, limit);
            List<Group> sub_groups = Util.GROUPAPI.getAllSubGroups(ZGID);
            if(sub_groups !=null){
                for(Group grp:sub_groups){
                    Accounts.GroupMemberURI uri =  Accounts.getGroupMemberURI(grp.getZaid(), grp.getZGID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 1)).build();
                    AccountsProto.Account.Group.GroupMember[] gmem =  (AccountsProto.Account.Group.GroupMember[]) GETS(uri);
                    list = checkForLimit(gmem, String.valueOf(grp.getGroupOwnerZUID()), zuids, list, start, limit);
                    if(list != null && list.size() == limit)
                        break;
                }
            }
            if(g.getGroupType() == AccountsConstants.GroupType.DEPARTMENT.getType()){
                String deptID = Util.GROUPAPI.getGroupProperty(ZGID, AccountsConstants.GroupPropertiesName.DEPT_ID.getPropName());
                if(IAMUtil.isValid(deptID)){
                    long dept_ID = Long.valueOf(deptID);
                    Group dept = Util.GROUPAPI.getGroup(dept_ID);
                    if(dept != null){
                        List<String> parent_zgids = new ArrayList<>();
                        boolean isFound=false;
                        long zgid1=ZGID;
                        for(int i=0;i<20;i++){
                            com.zoho.accounts.AccountsProto.Account.Group.ParentGroup pg = (com.zoho.accounts.AccountsProto.Account.Group.ParentGroup) GET(Accounts.getParentGroupURI(zaid, zgid1));
                            if(pg == null){
                                break;
                            }
                            parent_zgids.add(pg.getParentZgid());
                            zgid1 = Long.valueOf(pg.getParentZgid());
                            if(dept_ID == zgid1){
                                isFound=true;
                                break;
                            }                            
                        }
                        if(!isFound){
                            throw new IAMException(IAMException.IAMErrorCode.D104);
                        }
                        for(String p_zgid:parent_zgids){
                            // Each recorded parent's ZAID is looked up from its ZGID, so parents
                            // in other accounts are queried under their own ZAID.
                            String p_zaid = getZAIDFromZGID(p_zgid);
                            com.zoho.accounts.AccountsProto.Account.Group g1 = (com.zoho.accounts.AccountsProto.Account.Group) GET(Accounts.getGroupURI(p_zaid, p_zgid));
                            AccountsProto.Account.Group.GroupMember[] gmem = (AccountsProto.Account.Group.GroupMember[]) GETS(Accounts.getGroupMemberURI(p_zaid, p_zgid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 1)).build());
                            if(gmem != null){
                                list = checkForLimit(gmem, g1.getCreatedBy(), zuids, list, start, limit);
                                if(list != null && list.size() == limit)
                                    break;
                            }
                        }                        
                    }
                }
                else{
                    String propValue = Util.GROUPAPI.getGroupProperty(ZGID, AccountsConstants.GroupPropertiesName.NO_OF_DEPT_LEVELS.getPropName());
                    if(IAMUtil.isValid(propValue)){
                        int no_of_levels = Integer.valueOf(propValue);
                        // More than 20 levels is rejected with U122 before any parent lookup.
                        if(no_of_levels > 20)
                            throw new IAMException(IAMException.IAMErrorCode.U122);
                        if(no_of_levels > 0){
                            long zgid1 = ZGID;
                            for(int i=0;i<no_of_levels;i++){
                                com.zoho.accounts.AccountsProto.Account.Group.ParentGroup pg = (com.zoho.accounts.AccountsProto.Account.Group.ParentGroup) GET(Accounts.getParentGroupURI(zaid, zgid1));
                                if(pg == null){
                                    break;
                                }
                                com.zoho.accounts.AccountsProto.Account.Group grp = (com.zoho.accounts.AccountsProto.Account.Group) GET(Accounts.getGroupURI(zaid, pg.getParentZgid()));
                                if(IAMUtil.isValid(grp) && grp.getGroupType() == AccountsConstants.GroupType.DEPARTMENT.getType()) {
                                    zgid1 = Long.valueOf(pg.getParentZgid());
                                    com.zoho.accounts.AccountsProto.Account.Group.GroupMember[] gmem = (AccountsProto.Account.Group.GroupMember[]) GETS(Accounts.getGroupMemberURI(g.getParent().getZaid(), zgid1).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 1)).build());
                                    if(gmem != null){
                                        list = checkForLimit(gmem, grp.getCreatedBy(), zuids, list, start, limit);
                                        if(list != null && list.size() == limit)
                                            break;
                                    }                                
                                }                                
                            }
                        }
                    }
                }
            }
            // An empty page returns null instead of an empty list.
            if(!list.isEmpty())
                return list;
            
        }
        return null;
    }   
    
    
     /**
      * Counts unique ZUIDs across calls through the shared set: the counter starts at the number
      * already seen, and each new ZUID is recorded and counted before the page check. For example
      * start 3 and limit 2 over new ZUIDs a to e adds c and d, records e, then returns. The
      * members list must not be null.
      */
     public static List<GroupMember> checkForLimit(AccountsProto.Account.Group.GroupMember[] gms,String createdBy,Set<String> zuids,List<GroupMember> members, int start, int limit) throws IAMException{
        int i=zuids.size();
        if(gms != null) {
            for( AccountsProto.Account.Group.GroupMember gm : gms) {
                if(!zuids.contains(gm.getZuid())){
                    i++;
                    zuids.add(gm.getZuid());
                    if(i >= start) {
                        // A full page returns immediately, so the rest of this array is neither
                        // counted nor recorded.
                        if(members.size() == limit) {
                            return members;
                        }
                        members.add(ProtoToZliteUtil.toGroupMember(createdBy,gm));
                    }
                }                
            }         
        }
        // An empty members list is replaced by a new empty list, so callers must use the returned
        // list rather than the one they passed in.
        return members != null && !members.isEmpty() ? members : new ArrayList<>(); 
    }  

    public static String loadAccountmembers(long zaaid, String appName, int appMemberStaus) throws IAMException{
        // The service type comes from the client portal mapping; -1 there means the app name is
        // not known and raises AA100.
        String zaid = getZAIDFromZAAID(zaaid+"");
        int serviceType = CSUtil.getAppAccountTypeForClientPortalByServiceName(appName);
        if(serviceType == -1) 
        {
            throw new IAMException(IAMException.IAMErrorCode.AA100);
        }
        Accounts.AccountMemberURI accMemUri = Accounts.getAccountMemberURI(zaid, zaaid,serviceType);
        // A status of -1 matches every member whose IS_ACTIVE is not 2; any other status matches
        // exactly that value.
        if(appMemberStaus != -1)
            accMemUri = accMemUri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,appMemberStaus)).build();
        else{
            accMemUri = accMemUri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Criteria.Comparator.NOT_EQUALS,2)).build();
        }
        // The role sub-resource is requested so each member cached below carries its roles.
        accMemUri.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) GETS(accMemUri);
        if(accMembers != null && accMembers.length > 0) {
            StringBuilder sb = new StringBuilder();
            for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMem:accMembers) {
                long zuid=-1;
                // A member whose zid parses to a number is also cached individually under its
                // ZAAID, ZUID and app name; a zid for which getLong yields -1 is only added to the
                // list string.
                if((zuid=IAMUtil.getLong(accMem.getZid())) != -1) {
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberKey(zaaid,zuid,appName), accMem);
                }
                sb.append(accMem.getZid()).append(",");
            }
            // Further pages are fetched through next, which does not re-run setAuthHeader but
            // reuses the URI already prepared by GETS.
            while(accMemUri.hasNext()) {
                accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) next(accMemUri);
                if(accMembers != null && accMembers.length > 0) {
                    for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMem:accMembers) {
                        long zuid=-1;
                        if((zuid=IAMUtil.getLong(accMem.getZid())) != -1) {
                            MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberKey(zaaid,zuid,appName), accMem);
                        }
                        sb.append(accMem.getZid()).append(",");
                    }
                }
            }
            String zids = sb.toString();
            if(Util.isValid(zids)) {
                // The id list is cached under the ZAAID, app name and status; an empty first page
                // caches null there instead.
                MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberListKey(zaaid,appName,appMemberStaus), zids);
                return zids;
            }
        }
        else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberListKey(zaaid,appName,appMemberStaus), null);
        }
        return null;
    }

    public static String loadAccountmembers(int type, long zaaid, String appName, int appMemberStatus, String zarid) throws IAMException{
        // Returns null without any query when the app name or ZARID is invalid, the ZAAID is -1 or
        // the ZARID is "-1".
        if(!IAMUtil.isValid(appName) || !IAMUtil.isValid(zarid) || zaaid == -1 || "-1".equalsIgnoreCase(zarid))return null;
        // The ZARID must resolve to a role name for the app and the ZAAID to a valid ZAID; either
        // failing returns null.
        String role = ProtoUtil.getRoleName(appName, zarid);
        if(role == null) return null;
        String zaid = getZAIDFromZAAID(zaaid+"");
        if(!IAMUtil.isValid(zaid)) return null;
        // Unlike the other overload, the service type comes from getAppAccountTypeByServiceName,
        // not the client portal mapping.
        int serviceType = CSUtil.getAppAccountTypeByServiceName(appName);
        if(serviceType == -1){
            throw new IAMException(IAMException.IAMErrorCode.AA100);
        }
        Accounts.AccountMemberURI accMemUri = Accounts.getAccountMemberURI(zaid, zaaid,serviceType);
        Criteria criteria  = null;
        if(appMemberStatus != -1) {
            criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,appMemberStatus);
        } else {
            criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Criteria.Comparator.NOT_EQUALS,2);
        }
        // The status filter is ANDed with a role filter, so only members holding this ZARID are
        // listed.
        criteria = criteria.and(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, zarid));
        accMemUri.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
        accMemUri = accMemUri.getQueryString().setCriteria(criteria).build();
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) GETS(accMemUri);
        if(accMembers != null && accMembers.length > 0) {
            StringBuilder sb = new StringBuilder();
            for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMem:accMembers) {
                long zuid=-1;
                if((zuid=IAMUtil.getLong(accMem.getZid())) != -1) {
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberKey(zaaid,zuid,appName), accMem);
                }
                sb.append(accMem.getZid()).append(",");
            }
            while(accMemUri.hasNext()) {
                accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) next(accMemUri);
                for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMem:accMembers) {
                    long zuid=-1;
                    if((zuid=IAMUtil.getLong(accMem.getZid())) != -1) {
                        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberKey(zaaid,zuid,appName), accMem);
                    }
                    sb.append(accMem.getZid()).append(",");
                }
            }
            String zids = sb.toString();
            if(Util.isValid(zids)) {
                // The cache key also includes the ZARID, keeping role-filtered lists apart from
                // the unfiltered list of the other overload.
                MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberListKey(zaaid,appName,appMemberStatus, zarid), zids);
                return zids;
            }
        }
        else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberListKey(zaaid,appName,appMemberStatus,zarid), null);
        }
        return null;
    }
    
     public static String loadOrgInvitedEmails(long zoid, int inviteStatus) throws IAMException {
        Accounts.InvitationURI invURI = Accounts.getInvitationURI(zoid);
        // A status of -1 matches invitations with status 1, 3, 0 or 2; any other value matches
        // only itself.
        if(inviteStatus != -1) {
            Criteria statusCri = new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, inviteStatus);
            invURI=invURI.getQueryString().setCriteria(statusCri).build();
        }
        else{
            Criteria cri = new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, 1).
                            or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, 3)).
                            or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, 0)).
                            or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, 2));
            invURI=invURI.getQueryString().setCriteria(cri).build();
        }
        StringBuilder sb = new StringBuilder();
        // Invitations are paged with invURI.next directly; when there is no first page, null is
        // cached under the ZOID and status key.
        if(invURI.hasNext()) {
            while(invURI.hasNext()) {
                AccountsProto.Account.Invitation[] invites=null;
                try {
                     invites = invURI.next();
                    if(invites != null && invites.length > 0) {
                        for(AccountsProto.Account.Invitation inv : invites) {
                           sb.append(inv.getEmailId()).append(",");
                        }
                    }
                } catch(ResourceException e) {
                    // A failing page ends the method with null and skips the cache write, so
                    // emails from earlier pages are discarded.
                    LOGGER.log(Level.WARNING, "Exception while getting orginvite email list for zoid "+zoid, e);
                    return null;
                }
            }            
            String invEmails = sb.toString();
            if(Util.isValid(invEmails)) {
                // Email ids are joined with trailing commas and cached under the ZOID and the
                // requested status.
                MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getOrgInvitationsKey(zoid, inviteStatus), invEmails);
                return invEmails;
            }
        }
        else {
            MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getOrgInvitationsKey(zoid, inviteStatus), null);
        }
        return null;
    }
     
   }
