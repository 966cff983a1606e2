/*
 * Keeps a shared cache of identity data in step with storage. It writes values into named pools:
 * VOs and protobuf messages as XML strings via Arg, plus raw strings, bytes, hash maps, lists and
 * sets. It also removes the entries tied to users, orgs, groups, tickets, OAuth tokens, service
 * orgs and app accounts. Most invalidators build a list of MemCacheKeys from MemCacheConstants
 * factories, often after reading related records through the user, org, group or REST APIs, and
 * hand the list to the batch clear. Cache failures are logged and swallowed rather than thrown.
 * The composite clearers call the narrower ones in a fixed sequence, and the load methods at the
 * end fetch member ids, cache them comma-joined and delegate to MemCacheUtil.loadAccountMembers.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.Arg;
import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.VO;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless holder of static helpers. The only state it touches is the cache pools reached through
 * MemCacheUtil.getCache and the cacheable flags on MemCacheSuffixConstants, which initConstants
 * sets.
 */
public class MemCacheInternalUtil {

    /**
     * Used by the auth domain, app account and constants-publishing methods; most other methods
     * log through MemCacheUtil.LOGGER instead.
     */
    public static final Logger LOGGER = Logger.getLogger(MemCacheInternalUtil.class.getName());
    // Clear operations
    public static void clear(MemCacheConstants poolType, MemCacheKey key) {
		// A null key, or one whose string is null or only whitespace, is ignored before any pool
		// is reached, so callers may pass a key without checking it first.
		String keyStr = key == null ? null : key.getKey();
        if(keyStr == null || keyStr.trim().length() == 0) {
            return;
        }
        try {
            // getCache can itself throw IAMException when the pool is not ready, so the lookup
            // sits inside the same try as the removal.
            MemCacheUtil.getCache(poolType).remove(key);
        } catch (IAMException e) {
            // An uninitialized pool is an expected state and is logged at INFO without a stack
            // trace; any other IAMException is logged at WARNING with its trace.
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else {
                MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
            }
        }
        catch (Exception e) {
            // Any other failure is logged only at FINE and treated as a key that was not present.
            // The method returns normally in every case.
            MemCacheUtil.LOGGER.log(Level.FINE, "No such key {0} to clear  in the pool {1}", new Object[] {key, poolType.getPoolName()});
        }
    }
    
    /**
     * Batch form of clear: all keys go to the pool in one remove call. Unlike the single-key form,
     * the elements are not checked for null or blank strings.
     */
    public static void clear(MemCacheConstants poolType, List<MemCacheKey> keys) {
        // A null or empty list returns at once, so the composite clearers can pass lists that
        // built up no keys.
        if(keys == null || keys.isEmpty()) {
            return;
        }
        try {
            MemCacheUtil.getCache(poolType).remove(keys);
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.FINE, "No such keys {0} to clear  in the pool {1}", new Object[] {keys, poolType.getPoolName()});
        }
    }
    
    /**
     * Removes the entry of OrgLocation object by ZOID and locationName in the cache
     * 
     * @param ZOID                      the id to identify the org
     * @param locationName              the location name
     */
    public static void clearOrgLocationObject(long ZOID, String locationName) {
        // Each location has its own entry keyed by ZOID and location name. Clearing one location
        // leaves the org's location list key alone; clearAllOrgLocationObject removes that one.
        clear(MemCacheConstants.ORG_LOCATION, MemCacheConstants.getOrgLocationKey(ZOID, locationName));
    }

    /**
     * Clears all the cached entries related to orgLocations.
     * 
     * @param ZOID                      the id to identify the org
     */
    public static void clearAllOrgLocationObject(long ZOID) {
        try {
            // The org's locations are read from the org API to learn which per-location keys
            // exist. A failure is logged, and the method still goes on to clear the list key.
            List<OrgLocation> locations = MemCacheUtil.getOrgAPI().getAllOrgLocation(ZOID);
            // When the API returns null the method returns here, before the list key clear at the
            // end. When the API throws, the catch blocks let execution reach that clear.
            if (locations == null) {
                return;
            }
            for (OrgLocation location : locations) {
                clearOrgLocationObject(ZOID, location.getLocationName());
            }
        } 
        catch(IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else {
                MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
        
        // The list key is removed after the per-location keys, so the list and the per-location
        // entries are both gone when the method ends on the normal path.
        clear(MemCacheConstants.ORG_LOCATION, MemCacheConstants.getOrgLocationListKey(ZOID));
    }
	
    // Put operations
    public static void put(MemCacheConstants poolType, MemCacheKey key, VO vo) {
		// -1 makes putString take the pool put overload without a validity argument.
		put(poolType, key, vo, -1l);
    }
	
    public static void put(MemCacheConstants poolType, MemCacheKey key, VO vo, long validity) {
        // An empty key string is skipped. Unlike clear, whitespace-only keys are not trimmed and
        // so are passed through.
        if (key == null || "".equals(key.getKey())) {
            return;
        }
        // A null VO is stored as the literal string "null". The read paths in this class test for
        // this with MemCacheUtil.isNullValue, so a cached absence can be told apart from a key
        // that is missing.
        String xmlString = vo == null ? "null" : new Arg(0, vo).toXMLString();
        putString(poolType, key, xmlString, validity);
    }
	
    public static void putString(MemCacheConstants poolType, MemCacheKey key, String value) {
        putString(poolType, key, value, -1l);
    }
    /**
     * validity -1 selects the pool's plain put. Any other value, including 0, goes to the put
     * overload that takes a validity.
     */
    public static void putString(MemCacheConstants poolType, MemCacheKey key, String value, long validity) {
        if(key == null || "".equals(key.getKey())) {
            return;
        }
        try {
            // A null value becomes the "null" marker string, matching what put writes for a null
            // VO.
            value = value == null ? "null" : value;
            if (validity == -1){
                MemCacheUtil.getCache(poolType).put(key, value);
            }
            else{
                MemCacheUtil.getCache(poolType).put(key, value, validity);
            }
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
    }

   
    
    /**
     * Byte arrays have no validity overload here. A null array is replaced by
     * MemCacheUtil.NULLBYTE, so a cached absence is still stored as a value.
     */
    public static void putBytes(MemCacheConstants poolType, MemCacheKey key, byte[] value) {
        if(key == null || "".equals(key.getKey())) {
            return;
        }
        try {
            value = value == null ? MemCacheUtil.NULLBYTE : value;
            MemCacheUtil.getCache(poolType).put(key, value);
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
    }
    
    public static void putHashMap(MemCacheConstants poolType, MemCacheKey key, HashMap<String, String> hash) {
        putHashMap(poolType, key, hash, -1);
    }
    
    /**
     * expirySec -1 means no expiry argument. A null map is stored as MemCacheUtil.NULLMAP, so
     * reads can tell a cached empty result from a missing key.
     */
    public static void putHashMap(MemCacheConstants poolType, MemCacheKey key, HashMap<String, String> hash, int expirySec) {
    	if(key == null || "".equals(key.getKey())) {
    		return;
    	}
		try {
			hash = hash == null? MemCacheUtil.NULLMAP : hash;
			if(expirySec == -1) {
				MemCacheUtil.getCache(poolType).putHashMap(key, hash);
			}
			else {
				MemCacheUtil.getCache(poolType).putHashMap(key, hash, expirySec);
			}
		}
		catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "Exception while putting map in redis", e);
            }
		}
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
	}
    
    /**
     * A null list removes the key instead of storing a marker, unlike putString. An empty list is
     * passed to the pool as it is.
     */
    public static void addToList(MemCacheConstants poolType, MemCacheKey key, List<String> values) {
        if(key == null || "".equals(key.getKey())) {
            return;
        }
        try {
            if(values != null) {
                MemCacheUtil.getCache(poolType).addToList(key, values);
            }
            else {
                clear(poolType, key);
            }
        }
        catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "Exception while putting map in redis", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
    }
    
    /**
     * Same as the other addToList except that expirySec is handed to the pool. Note that the
     * expiry comes before the values in the argument order.
     */
    public static void addToList(MemCacheConstants poolType, MemCacheKey key, int expirySec, List<String> values) {
        if(key == null || "".equals(key.getKey())) {
            return;
        }
        try {
            if(values != null) {
                MemCacheUtil.getCache(poolType).addToList(key, expirySec, values);
            }
            else {
                clear(poolType, key);
            }
        }
        catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "Exception while putting map in redis", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
    }
    
    
    /**
     * Calls the pool's setList rather than addToList. A null list again clears the key.
     */
    public static void setList(MemCacheConstants poolType, MemCacheKey key, List<String> values) {
        if(key == null || "".equals(key.getKey())) {
            return;
        }
        try {
            if(values != null) {
                MemCacheUtil.getCache(poolType).setList(key, values);
            }
            else {
                clear(poolType, key);
            }
        }
        catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "Exception while putting map in redis", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
    }
    
    /**
     * Expiring form of setList. A null list clears the key regardless of expirySec.
     */
    public static void setList(MemCacheConstants poolType, MemCacheKey key, int expirySec, List<String> values) {
        if(key == null || "".equals(key.getKey())) {
            return;
        }
        try {
            if(values != null) {
                MemCacheUtil.getCache(poolType).setList(key, expirySec, values);
            }
            else {
                clear(poolType, key);
            }
        }
        catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "Exception while putting map in redis", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
    }
    
    

    /**
     * Clears the OrgDomain object for the given Domain Name in the cache.
     * 
     * @param domainName the domain name of the Org
     */
    public static void clearOrgDomainObject(String domainName) {
        // The domain entry is keyed by domain name alone, so the ZOID is not needed to remove it.
        clear(MemCacheConstants.ORG_DOMAIN, MemCacheConstants.getOrgDomainKey(domainName));
    }

    
    public static void clearOrgPolicyObject(long ZOID) {
        clear(MemCacheConstants.ORG_POLICY, MemCacheConstants.getOrgPolicyKey(ZOID));
    }

    /**
     * For every group the user belongs to, three GROUP-pool keys are gathered: the user's
     * membership, the user's invited membership (keyed by the ZUID as a string) and the group's
     * own entry. For example, two groups give six keys in a single batch.
     */
    public static void clearAllUserGroups(long ZUID) {
        try {
            // A lookup failure is only logged, and control then falls through to
            // clearUserGroupsListKey.
            List<Long> groups = Util.USERAPI.getUserGroupIds(ZUID);
            if(groups != null) {
                List<MemCacheKey> groupKey = new ArrayList<MemCacheKey>(groups.size() *3);
                for(long zgid: groups) {
                	groupKey.add(MemCacheConstants.getGroupMemberKey(zgid, ZUID));
                	groupKey.add(MemCacheConstants.getGroupInvitedMemberKey(zgid, ZUID+""));
                	groupKey.add(MemCacheConstants.getGroupZGIDKey(zgid));
                }
                clear(MemCacheConstants.GROUP, groupKey);
            }
        }
        catch(Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
        // Runs after the try, so the user's group list and count keys are dropped even when the
        // group ids could not be read.
        clearUserGroupsListKey(ZUID);
    }
    

	/**
	 * Mirrors clearAllOrgLocationObject. The per-domain keys are found by listing the org's
	 * domains; a null list returns before the list key clear, while an exception still reaches it.
	 */
	public static void clearAllOrgDomainObject(long ZOID) {
        try {
        	List<OrgDomain> allOrgDomain = MemCacheUtil.getOrgAPI().getAllOrgDomain(ZOID);
        	if(allOrgDomain == null) {
        		return;
        	}
        	for(OrgDomain domain: allOrgDomain) {
        	    clearOrgDomainObject(domain.getDomainName());
        	}
        }
        catch (Exception ex) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "Error in clearing the org domain objects in memcache", ex);
        }
        
    	clear(MemCacheConstants.ORG_DOMAIN, MemCacheConstants.getOrgDomainListKey(ZOID));
	}
    
    /**
     * Removes the org's own entry plus one screen-name key per domain. Domains are listed only
     * when the org exists in the org API.
     */
    public static void clearAllOrgObject(long ZOID) {
        try {
            Org org = MemCacheUtil.getOrgAPI().getOrg(ZOID);
            List<MemCacheKey> keys = new ArrayList<MemCacheKey>();
            
            if(org != null) {
                List<OrgDomain> domains = MemCacheUtil.getOrgAPI().getAllOrgDomain(ZOID);
                if(domains!= null) {
                    for(OrgDomain domain : domains) {
                        MemCacheKey m= MemCacheConstants.getOrgScreenNameKey(domain.getDomainName());
                        // getOrgScreenNameKey may return null; such keys are left out so that the
                        // batch clear never receives a null element.
                        if(m != null) {
                            keys.add(m);
                        }
                    }
                }
            }
            // The ZOID key is added whether or not the org was found. If getOrg or getAllOrgDomain
            // throws, though, nothing is cleared.
            keys.add(MemCacheConstants.getOrgZOIDKey(ZOID));
            clear(MemCacheConstants.ORG, keys);
        }
        catch (Exception ex) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "Error in clearing the org object in memcache", ex);
        }
    }
    
    /**
     * Removes the entry of ticket from cache.
     * ticket may be a token or tokenpair autoken 
     * 
     * @param ticket        the ticket in string format
     */
    public static void removeTicket(String ticket) {
    	// Four keys are always removed for a ticket. Token-pair tickets, detected by
    	// AccountsUtil.isTokenPairAPI, add a fifth, so the capacity of 4 can grow.
    	List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
        keys.add(MemCacheConstants.getTicketKey(ticket));
        keys.add(MemCacheConstants.getTicketVOKey(ticket));
        keys.add(MemCacheConstants.getTicketAuditKey(ticket));
        keys.add(MemCacheConstants.getTicketKeysListKey(ticket));
        if(AccountsUtil.isTokenPairAPI(ticket)) {
        	keys.add(MemCacheConstants.getTokenPairAPITokenKey(ticket));
        }
        clear(MemCacheConstants.TICKET,keys);
    }
    
    /**
     * Removes the entry of tickets from cache.
     * tickets may be a token or tokenpair token 
     * 
     * @param tickets        the tickets in string format
     */
    public static void removeTickets(List<String> tickets) {
        if(tickets == null || tickets.isEmpty()) {
            return;
        }
        
        // Up to five keys per ticket go into one TICKET-pool batch. For example, three tickets of
        // which one is token-pair give 3×4+1 = 13 keys.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(tickets.size()*4);
        for(String ticket: tickets) {
        	keys.add(MemCacheConstants.getTicketAuditKey(ticket));
        	keys.add(MemCacheConstants.getTicketKey(ticket));
            keys.add(MemCacheConstants.getTicketVOKey(ticket));
            keys.add(MemCacheConstants.getTicketKeysListKey(ticket));
            if(AccountsUtil.isTokenPairAPI(ticket)) {
            	keys.add(MemCacheConstants.getTokenPairAPITokenKey(ticket));
            }
        }
        clear(MemCacheConstants.TICKET, keys);
    }
    
    /**
     * Removes the entry of access token from cache.
     * access token may be a itoken or a token 
     *
     * @param oauthToken        the oauthToken in string format
     */
    public static void removeOAuthAccessToken(String oauthToken) {
    	// The set under this key holds the service names the token was used with. It must be read
    	// before the key is cleared at the end, otherwise the per-service entries could no longer
    	// be found.
    	MemCacheKey key = MemCacheConstants.getOAuthServiceListKey(oauthToken);
        Iterator<String> servEntry = MemCacheUtil.getValuesFromSet(MemCacheConstants.OAUTH,key);
        if(servEntry != null ) {
            List<MemCacheKey> oauthServiceTokenKey = new ArrayList<MemCacheKey>();
            // Each service name yields three OAUTH keys: the per-service token entry (built by the
            // local deprecated builder), the org id for that service and the scopes for that
            // service.
            while (  servEntry.hasNext() )
            {
                String lisVal = servEntry.next();
                oauthServiceTokenKey.add(getOAuthServiceTokenKey(oauthToken, lisVal));
                oauthServiceTokenKey.add(MemCacheConstants.getOauthTokenOrgIdForService(oauthToken, lisVal));
                oauthServiceTokenKey.add(MemCacheConstants.getOAuthTokenScopesKey(oauthToken, lisVal));
            }
            clear(MemCacheConstants.OAUTH, oauthServiceTokenKey);
        }

        // After the per-service entries, the token-wide keys go in a second batch: the service
        // list itself, the IP list built locally, the token's IP list, its authorized device and
        // the token entry.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);
        keys.add(key);
        keys.add(getOAuthServiceTokenListKey(oauthToken));
        keys.add(MemCacheConstants.getOAuthTokenIPListKey(oauthToken));
        keys.add(MemCacheConstants.getOAuthTokenAuthorizedDeviceKey(oauthToken));
        keys.add(MemCacheConstants.getOAuthTokenKey(oauthToken));

        clear(MemCacheConstants.OAUTH,keys);
    }
    
    /**
     * Removes the entry of api token from cache.
     * 
     * @param oauthToken        the oauthToken in string format
     */
    public static void removeOAuthApiToken(String oauthToken) {
    	// API-token counterpart of removeOAuthAccessToken. The service set is read first, then
    	// three keys per service (token entry, scopes, audit) are cleared, then the token-wide
    	// keys.
    	MemCacheKey key = MemCacheConstants.getOAuthServiceListApiKey(oauthToken);
        Iterator<String> servEntry = MemCacheUtil.getValuesFromSet(MemCacheConstants.OAUTH,key);
        if(servEntry != null) {
            List<MemCacheKey> oauthServiceTokenKey = new ArrayList<MemCacheKey>();
            while (  servEntry.hasNext() )
            {
                String lisVal = servEntry.next();
                oauthServiceTokenKey.add(getOAuthServiceApiTokenKey(oauthToken, lisVal));
                oauthServiceTokenKey.add(MemCacheConstants.getApiTokenScopesKey(oauthToken, lisVal));
                oauthServiceTokenKey.add(MemCacheConstants.getApiTokenAuditKey(oauthToken, lisVal));

            }
            clear(MemCacheConstants.OAUTH, oauthServiceTokenKey);
        }
        // Holds the service list key, the locally built IP list key and the API token key.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
        keys.add(key);
        keys.add(getOAuthServiceTokenListApiKey(oauthToken));
        keys.add(MemCacheConstants.getApiTokenKey(oauthToken));

        clear(MemCacheConstants.OAUTH,keys);
    }
    
    /**
     * clears all isc ticket keys in cache for the given user id.
     * 
     * @param zuid        the user id
     */
    public static void clearISCTickets(long zuid) {
        try {
            // -1 is treated as "no user" and skipped.
            if(zuid != -1l) {
                AgentResource.ISCTicketURI iscTicketURI = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", zuid);
                // Reads the user's ISC ticket records through the REST layer and removes the cache
                // entries of each ticket by its ticket string.
                AgentResourceProto.ZAID.ZUID.ISCTicket[] iscts = (AgentResourceProto.ZAID.ZUID.ISCTicket[]) RestProtoUtil.GETS(iscTicketURI);
                if(iscts != null) {
                    for(AgentResourceProto.ZAID.ZUID.ISCTicket isct :iscts) {
                        removeISCTicket(isct.getIscTicket());
                    }
                }
                // Only the page returned by GETS is processed. When hasNext reports more, the
                // method just logs an INFO line with the zuid and does not fetch the rest.
                if (iscTicketURI.hasNext()) {
                    MemCacheUtil.LOGGER.log(Level.INFO,"@@@@ISCTICKETREMOVEDEBUG: user isctickets more than limit zuid : {0}",zuid);
                }
            }
        }
        catch(Exception ex) {
            MemCacheUtil.LOGGER.log(Level.WARNING,"Error in clearing the isc ticket objects for removing user ticket in memcache", ex);
        }
    }
    
    /**
     * Clears every per-ticket ISC entry: last-accessed time, keys list, ticket, audit, usage info
     * and the clearable-keys list key. The list key is removed as a whole; the keys named inside
     * it are not read here.
     */
    public static void removeISCTicket(String iscTicket) {
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(5);
        keys.add(MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket));
        keys.add(MemCacheConstants.getISCTicketKeysListKey(iscTicket));
        keys.add(MemCacheConstants.getISCTicketKey(iscTicket));
        keys.add(MemCacheConstants.getTicketAuditKey(iscTicket));
        keys.add(MemCacheConstants.getISCTicketUsageInfokey(iscTicket));
        MemCacheKey listKey = MemCacheConstants.getISCTicketClearableKeysListKey(iscTicket);
        keys.add(listKey);
        clear(MemCacheConstants.TICKET, keys);
    }
    
    
    /**
     * Invalidates a group in three phases. If the group still exists, the org group lists and
     * invited-member entries are removed. Then the member entries and each member's group lists
     * are removed. Finally, outside the try, the group-level count, ZGID, logo-exists and logo
     * keys are removed even if an earlier phase failed.
     */
    public static void deleteGroup(long zgid) {
        try
        {
            Group g = Util.GROUPAPI.getGroup(zgid);
            if(g != null){
                // Only org groups appear in the org's group list and count, so those keys are
                // cleared only for them.
                if(g.isOrgGroup()) {
                    clearAllOrgGroupsListKeys(g.getZOID());
                }
                List<GroupMember> gms = Util.GROUPAPI.getInvitedMembers(zgid);
                if(gms != null) {
                    List<MemCacheKey> invMemberKey = new ArrayList<MemCacheKey>(gms.size()*2+1);
                    invMemberKey.add(MemCacheConstants.getGroupInvitedMemberIDsKey(g.getZGID()));
                    for(GroupMember m : gms) {
                        // Invited members with a real ZUID also have user-side invited-group and
                        // group-list keys to drop. -1 marks an invitee without one.
                        if(m.getZUID() != -1) {
                            clearUserGroupsListKey(m.getZUID());
                            invMemberKey.add(MemCacheConstants.getUserInvitedGroupListKey(m.getZUID()));
                        }
                        // The invitation key takes the ZUID as a string, or the user name when the
                        // ZUID is -1. For example, invitees (7) and (-1, "a") give invited-member
                        // keys for "7" and "a".
                        String memberId = m.getZUID() == -1? m.getUserName() : m.getZUID() + "";
                        invMemberKey.add(MemCacheConstants.getGroupInvitedMemberKey(g.getZGID(), memberId));
                    }
                    clear(MemCacheConstants.GROUP, invMemberKey);
                }
            }
            // The member ids are read, from the cache or else from storage, before the member
            // ZUIDs key is cleared in the same phase. Reversing this would force a storage load.
            List<Long> groupMemberIDs = loadGroupMemberIDs(zgid);
            if(groupMemberIDs != null) {
                List<MemCacheKey> groupMemberKey = new ArrayList<MemCacheKey>(groupMemberIDs.size()+1);
                groupMemberKey.add(MemCacheConstants.getGroupMemberZUIDsKey(zgid));
                for(long m : groupMemberIDs) {
                    groupMemberKey.add(MemCacheConstants.getGroupMemberKey(zgid, m));
                    clearUserGroupsListKey(m);
                }
                clear(MemCacheConstants.GROUP, groupMemberKey);
            }
        }       
        catch(Exception e)
        {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception at clearing all group cache ", e);
        }
            
        // Runs after the catch, so these four group-level entries are removed whatever happened
        // above.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);
        keys.add(MemCacheConstants.getGroupMembersCountKey(zgid));
        keys.add(MemCacheConstants.getGroupZGIDKey(zgid));
        keys.add(MemCacheConstants.getGroupLogoExistKey(zgid));
        keys.add(MemCacheConstants.getGroupLogoKey(String.valueOf(zgid)));
        clear(MemCacheConstants.GROUP, keys);
    }
    
    /**
     * Puts the PHOTO byte[] object into the cache
     * 
     * @param userid        the username/zuid
     * @param fileSizeType  type of photo 
     * @param file          photo byte[]
     */
	public static void addPhoto(String userid, int fileSizeType, byte[] file) {
		try {
            // No key check here; a null photo is cached as MemCacheUtil.NULLBYTE.
            file = file == null ? MemCacheUtil.NULLBYTE : file;
            MemCacheUtil.getCache(MemCacheConstants.PHOTO).put(MemCacheConstants.getPhotoKey(userid, fileSizeType), file);
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else{
                MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
        }
	}
	
	/**
     * Deletes the stored PHOTO byte[] object from the cache
     * 
     * @param id username/zuid
     */
    public static void deletePhoto(String id) {
        // One key per PhotoUtil.Size, plus the last-modified-time key, all removed in a single
        // PHOTO batch.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(PhotoUtil.Size.values().length + 1);
        
        for(PhotoUtil.Size size :PhotoUtil.Size.values()) {
            keys.add(MemCacheConstants.getPhotoKey(id, size.fileSizeType));
        }
	keys.add(MemCacheConstants.getPhotoKeyForLastModifiedTime(id));
        
        clear(MemCacheConstants.PHOTO, keys);
    }
    
     /**
     * Removes the entry of userapps serviceNames list from the cache.
     * 
     * @param zuid            the zuid of the user
     */
    public static void clearUsedUserAccounts(long zuid) {
        // The comma-separated service id list must be read before its key is cleared, because it
        // names the per-service keys to remove next.
        String serviceIds = MemCacheUtil.get(MemCacheConstants.USER, MemCacheConstants.getUsedUserAccountsListKey(zuid));
        clear(MemCacheConstants.USER, MemCacheConstants.getUsedUserAccountsListKey(zuid));

        if(serviceIds == null || MemCacheUtil.isNullValue(serviceIds)) {
            return;
        }
        
        // For example, a cached value of "3,5" yields used-account keys for services 3 and 5. Each
        // id is parsed with IAMUtil.getInt.
        String[] serviceIdsArr = serviceIds.split(",");
        List<MemCacheKey> usedUserAccountKey = new ArrayList<MemCacheKey>(serviceIdsArr.length);
        for(String serviceId: serviceIdsArr) {
            usedUserAccountKey.add(MemCacheConstants.getUsedUserAccountKey(zuid, IAMUtil.getInt(serviceId)));
        }        
        clear(MemCacheConstants.USER, usedUserAccountKey);
    }    
    
    /**
     * Clear the keys used for SO scope operations
     * 
     * @param orgType                   The orgType of the service
     * @param zsoid                     The scope id
     * @param zuid                      The user id
     */
    public static void clearSerivceOrgMember(int orgType, long zsoid, long zuid) {
        // Removes the member entry for one scope and user, then the user's service-org lists for
        // the five role values passed to getUserServiceOrgsRoleBased, then the scope's member
        // count and four member-list variants. All are removed in one SERVICEORG batch.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(8);
        //SERVICEORG scope specific key
        keys.add(MemCacheConstants.getServiceOrgMemberKey(orgType, zsoid, zuid));
        
        //User related zsoid list keys
        keys.add(MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, 2));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, 1));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, 0));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, 5));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, -1));
        
        //Zsoid related keys
        keys.add(MemCacheConstants.getServiceOrgMembersCountKey(orgType, zsoid));
        keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, -1));
        keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, 2));
        keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, 1));
        keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, 0));

        clear(MemCacheConstants.SERVICEORG,keys);
    }   
    
    /**
     * Clear the keys used for SO scope operations
     * 
     * @param orgType                   The orgType of the service
     * @param zsoid                     The scope id
     * @param zuid                      The user id
     * @param status                    The member status whose count key is cleared
     * @param zarid                     The role for which the member list is cleared
     * @param isServiceOrg              Whether the member lists of a service org are cleared
     */
    public static void clearServiceOrgMember(int orgType, long zsoid, long zuid, int status, String zarid, boolean isServiceOrg) {
        // Extends the member clear with two status-aware count keys: -1 and the given status. The
        // scope's member lists are keyed by role id: both "-1" and the given zarid.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(8);
        //SERVICEORG scope specific key
        keys.add(MemCacheConstants.getServiceOrgMemberKey(orgType, zsoid, zuid));
        
        //User related zsoid list keys
        keys.add(MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, 2));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, 1));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, 0));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, 5));
        keys.add(MemCacheConstants.getUserServiceOrgsRoleBased(zuid, -1));
        
        //Zsoid related keys
        keys.add(MemCacheConstants.getServiceOrgMembersCountKey(orgType, zsoid));
        keys.add(MemCacheConstants.getServiceOrgMembersCountKey(orgType, zsoid, -1));
        keys.add(MemCacheConstants.getServiceOrgMembersCountKey(orgType, zsoid, status));
        
        //Memcache key based on roles
        if(isServiceOrg) {
            keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, "-1",0));
            keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, zarid,0));
            keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, "-1",2));
            keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, zarid,2));
        }
        else {
            keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, "-1",0));
            keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, zarid,0));
            keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, "-1",1));
            keys.add(MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, zarid,1));
        }
        
        clear(MemCacheConstants.SERVICEORG,keys);
    }
    
    public static void clearSerivceOrgDomain(int orgType, long zsoid, String domain) {
        // The org type is expanded into its child types, and keys are built for each child. When
        // there are none the method returns without clearing anything.
        AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(orgType, true, true, true);
        List<AccountsConstants.OrgType> types = AccountsInternalConst.OrgTypeDetail.getChildOrgTypes(ot);

        if(types == null || types.isEmpty()) {
            return;
        }

        // Two keys per child type: the domain lookup and the scope's domain list. For example,
        // three child types give six keys.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(types.size()*2);
        for(AccountsConstants.OrgType type : types) {
            keys.add(MemCacheConstants.getServiceOrgDomainKey(type.getType(), domain));
            keys.add(MemCacheConstants.getServiceOrgDomainListKey(type.getType(), zsoid));
        }
        clear(MemCacheConstants.SERVICEORG, keys);
    }
    
    public static void clearSerivceOrgProperties(int orgType, long zsoid) {
        AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(orgType, true, true, true);
        List<AccountsConstants.OrgType> types = AccountsInternalConst.OrgTypeDetail.getChildOrgTypes(ot);

        if(types == null || types.isEmpty()) {
            return;
        }

        // One properties key per child org type for the scope.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(types.size());
        for(AccountsConstants.OrgType type : types) {
            keys.add(MemCacheConstants.getServiceOrgProperties(type.getType(), zsoid));
        }
        clear(MemCacheConstants.SERVICEORG, keys);
    }
    
    public static void clearSerivceOrgZAID(int orgType, long zsoid, long zaid) {
        AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(orgType, true, true, true);
        List<AccountsConstants.OrgType> types = AccountsInternalConst.OrgTypeDetail.getChildOrgTypes(ot);

        if(types == null || types.isEmpty()) {
            return;
        }

        // Per child org type, the lookup by ZAID and the scope's ZAID list are both removed.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(types.size()*2);
        for(AccountsConstants.OrgType type : types) {
            keys.add(MemCacheConstants.getServiceOrgByZAIDKey(type.getType(), zaid));
            keys.add(MemCacheConstants.getServiceOrgZAIDListKey(type.getType(), zsoid));
        }
        clear(MemCacheConstants.SERVICEORG, keys);
    }
    
    /**
     * Clears serviceOrgnames based keys for given scope id
     * 
     * @param orgType                   The org type
     * @param zsoid                     The scope id
     * @param accountType               The type of accountName
     * @param accountName               The name of account
     */
    public static void clearServiceOrgAccountMapping(int orgType, long zsoid, int accountType, String accountName) {
        AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(orgType, true, true, true);
        List<AccountsConstants.OrgType> types = AccountsInternalConst.OrgTypeDetail.getChildOrgTypes(ot);

        if(types == null || types.isEmpty()) {
            return;
        }

        // Per child org type, both the scope's account-name list for the given account type and
        // the reverse lookup by account name are removed.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(types.size()*2);
        for(AccountsConstants.OrgType type : types) {
            keys.add(MemCacheConstants.getServiceOrgAccountNamesKey(type.getType(), zsoid, accountType));
            keys.add(MemCacheConstants.getServiceOrgListByAccountName(type.getType(), accountType, accountName));
        }
        clear(MemCacheConstants.SERVICEORG,keys);
    }
    
    

    /**
     * Clears the user vo keys and the user's email keys from cache for the given ZUID
     * 
     * @param ZUID      the ZUID
     */
    public static void clearUserVOKeys(long ZUID) {
        try {
            // The user is read before anything is cleared, because the email list is needed to
            // build the email keys.
            User user = Util.USERAPI.getUser(ZUID);
            
            List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);
            keys.add(MemCacheConstants.getUserZUIDKey(ZUID));
            keys.add(MemCacheConstants.getUserLiteKey(ZUID + ""));
            keys.add(MemCacheConstants.getUserInfoKey(ZUID + ""));
            // The id-based keys are dropped even when the user turns out to be null or the later
            // email handling throws.
            clear(MemCacheConstants.USER, keys);
            
            if(user == null){
                return;
            }
            
            if(user.getEmails() != null) {
                List<MemCacheKey> userEmailKey = new ArrayList<MemCacheKey>(user.getEmails().size()*2);
                for(UserEmail email : user.getEmails()) {
                    // Such an email gets one key for each domain in the blocked-domain pattern,
                    // split on '|'. For example, id x with pattern "a|b" yields keys for "x@a" and
                    // "x@b".
                    if(email.isZohoEmail()) {
                        for(String bDomain : IAMUtil.getBlockedEmailDomainsPattern().split("\\|")) {
                            userEmailKey.add(MemCacheConstants.getUserEmailKey(email.getEmailId() + "@" + bDomain));
                        }
                    }
                    // Login-name emails have only the plain email key. Other emails are also
                    // cached per client under the user's ZAID, so both keys are removed.
                    if(email.isLoginName()) {
                        userEmailKey.add(MemCacheConstants.getUserEmailKey(email.getEmailId()));
                    }
                    else {
                        userEmailKey.add(MemCacheConstants.getClientUserKey(user.getZaid(), email.getEmailId()));
                        userEmailKey.add(MemCacheConstants.getUserEmailKey(email.getEmailId()));
                    }
                }
                clear(MemCacheConstants.USER, userEmailKey);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "Error in clearing the users in memcache", e);
        }
    }
    
    /**
     * Clears the address object of the user.
     * 
     * @param zuid the zuid of the user
     */
    public static void clearAddressObjects(long zuid) {
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
    	// The home and work address entries live in the USER_ADDRESS pool and are cleared
    	// together.
    	keys.add(MemCacheConstants.getUserAddressKey(zuid));
        keys.add(MemCacheConstants.getUserWorkAddressKey(zuid));
        clear(MemCacheConstants.USER_ADDRESS, keys);
    }

    /**
     * Clears ISC tickets, token-pair tickets and then password caches. Each step catches its own
     * failures, so a later step still runs when an earlier one fails.
     */
    public static void clearAllTickets(long ZUID) {
        clearISCTickets(ZUID);
        clearTokenPairTokens(ZUID);
        clearPasswordCache(ZUID);
    }
    
    public static List<ISCTicket> getAllUserISCTickets(long zuid, boolean internal) {
 	   // The cached value packs all of the user's ISC tickets, for internal or external use as
 	   // selected, into one string. A missing value or the null marker makes the method return
 	   // null.
 	   String userIscTicketStr = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketZUIDKey(zuid, internal));
 	   List<ISCTicket> iscTickets = null;
        	
        if(userIscTicketStr != null && !MemCacheUtil.isNullValue(userIscTicketStr)) {
        	// Records are separated by ':' and fields by ','. For example, "t1,ip,100,true,3;4"
        	// gives ticket t1 with the IP, generated time 100, internal "true" and scope ids 3 and
        	// 4.
        	String[] iscTicketStrs = userIscTicketStr.split(":");
        	iscTickets = new ArrayList<ISCTicket>(iscTicketStrs.length);
        		
        	for(String iscTicketStr : iscTicketStrs) {
        		if(iscTicketStr.length() != 0) {
        			HashMap<String, Object> map = new HashMap<String, Object>();
        			map.put("ZUID", zuid);
        				
        			String[] iscTicketDetails = iscTicketStr.split(",");
        			map.put("TICKET", iscTicketDetails[0]);
        			map.put("IP_ADDRESS", iscTicketDetails[1]);
        			map.put("GENERATED_TIME",iscTicketDetails[2]);
        			
        			map.put("INTERNAL", iscTicketDetails[3]);
        			
        			// Scope ids are separated by ';'. A scope whose lookup throws IAMException is
        			// logged and left out, so the ticket keeps its other scopes.
        			String[] scopeIDs = iscTicketDetails[4].split(";");
        			List<ISCScope> scopeList = new ArrayList<ISCScope>();
        			for (String scopeID : scopeIDs) {
                                    try {
                                        ISCScope scope = CSPersistenceAPIImpl.getISCScope(IAMUtil.getInt(scopeID));
                                        scopeList.add(scope);
                                    } catch(IAMException e) {
                                        MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
                                    }
				}
        			map.put("SCOPES", scopeList);
        				
                    // The sixth field, the display name, is optional and is used only when present
                    // and valid.
                    if(iscTicketDetails.length>5 && Util.isValid(iscTicketDetails[5])) {
                        map.put("DISPLAY_NAME",iscTicketDetails[5]);
                    }		
        			
        			ISCTicket userISCTicket = new ISCTicket();
        			// ISCTicket is filled from the map keys ZUID, TICKET, IP_ADDRESS,
        			// GENERATED_TIME, INTERNAL, SCOPES and, if present, DISPLAY_NAME.
        			userISCTicket.initialize(map);
        			iscTickets.add(userISCTicket);
        		}
        	}
        }
        return iscTickets;
    }

    public static void clearZAIDZUIDCache(String ZUID){
        clear(MemCacheConstants.ORG, MemCacheConstants.getZAIDZUIDKey(ZUID));
    }
    
    public static MemCacheKey getUserAnnouncementKey(String zuid, String announcementId) {
        // For example, zuid "5" and announcement "a1" give the key "5_a1_announcement". No suffix
        // constant is attached.
        String key = zuid  + "_" + announcementId + "_announcement";
        return new MemCacheKey(key);
    }
    
    public static void clearAllOrgUsersListKeys(long zoid) {
    	// Covers both the list and the count keys for the values -1 and 0 through 7, giving
    	// eighteen ORG-pool keys in one batch.
    	List<MemCacheKey> keys = new ArrayList<MemCacheKey>(19);
    	keys.add(MemCacheConstants.getOrgUserListKey(zoid, -1));
    	keys.add(MemCacheConstants.getOrgUserListKey(zoid, 1));
    	keys.add(MemCacheConstants.getOrgUserListKey(zoid, 0));
    	keys.add(MemCacheConstants.getOrgUserListKey(zoid, 2));
    	keys.add(MemCacheConstants.getOrgUserListKey(zoid, 3));
    	keys.add(MemCacheConstants.getOrgUserListKey(zoid, 4));
    	keys.add(MemCacheConstants.getOrgUserListKey(zoid, 5));
    	keys.add(MemCacheConstants.getOrgUserListKey(zoid, 6));
        keys.add(MemCacheConstants.getOrgUserListKey(zoid, 7));
    	
        keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, -1));
    	keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, 1));
    	keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, 0));
    	keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, 2));
    	keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, 3));
    	keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, 4));
    	keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, 5));
    	keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, 6));
        keys.add(MemCacheConstants.getOrgUsersCountKey(zoid, 7));
        
        clear(MemCacheConstants.ORG, keys);
    }
    
    public static void clearAllOrgGroupsListKeys(long zoid) {
    	List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
    	keys.add(MemCacheConstants.getOrgGroupListKey(zoid));
    	keys.add(MemCacheConstants.getOrgGroupsCountKey(zoid));
        clear(MemCacheConstants.ORG_GROUP, keys);
    }
    
    /**
     * If the group has subgroups, each subgroup's parent-ZGIDs key is cleared, along with the
     * group list keys of every member of each subgroup. Group API failures propagate as
     * IAMException.
     */
    public static void clearParentGroupsListKey(long zgid) throws IAMException {
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>();      
        
        if(Util.GROUPAPI.hasSubGroups(zgid)) {
            List<Group> sub_groups = Util.GROUPAPI.getAllSubGroups(zgid);
            for(Group g : sub_groups) {
                keys.add(MemCacheConstants.getParentZGIDsKey(g.getZGID()));
                // Member ids come from the cache or from storage through loadGroupMemberIDs. A
                // null result skips that subgroup's members.
                List<Long> zuids = loadGroupMemberIDs(g.getZGID());
                if(zuids != null) {
                    for(long zuid : zuids) {
                        clearUserGroupsListKey(zuid);
                    }
                }
            }
            clear(MemCacheConstants.GROUP, keys);
        }
    }
    
    public static void clearSubGroupsListKey(long zgid) throws IAMException {
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>();      
        
        // If the group is a subgroup, every ancestor's all-subgroups key is removed. A group with
        // no parents leaves the keys untouched.
        if(Util.GROUPAPI.isSubGroup(zgid)) {
            List<Group> parentGrps = Util.GROUPAPI.getAllParentGroups(zgid);
            for(Group p : parentGrps) {
                keys.add(MemCacheConstants.getAllSubGroupZGIDsKey(p.getZGID()));
            }
            clear(MemCacheConstants.GROUP, keys);
        }
    }
    
    /**
     * Clears member ZUID lists and counts for the group's ancestors and, for a department group,
     * for the subgroups tied to it. Ancestor ids are collected first because a subgroup's DEPT_ID
     * may point at an ancestor instead of the group itself.
     */
    public static void clearGroupMemberListKey(long zgid) throws IAMException {
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>();      
        List<Long> parent_zgids = new ArrayList<Long>();

        if(Util.GROUPAPI.isSubGroup(zgid)) {
            List<Group> parentGrps = Util.GROUPAPI.getAllParentGroups(zgid);
            for(Group p : parentGrps) {
                parent_zgids.add(p.getZGID());
                keys.add(MemCacheConstants.getGroupMemberZUIDsKey(p.getZGID()));
                keys.add(MemCacheConstants.getGroupMembersCountKey(p.getZGID()));
            }
        }
        Group grp=Util.GROUPAPI.getGroup(zgid);
        if(grp!=null && grp.getType() == AccountsConstants.GroupType.DEPARTMENT.getType()) {
            List<Group> subGrps = Util.GROUPAPI.getAllSubGroups(zgid);
            if(subGrps!=null) {
                for(Group g : subGrps) {
                    // A subgroup with a DEPT_ID property is matched by that value against this
                    // group and its ancestors. Subgroups without it fall back to walking up the
                    // parent chain.
                    String deptIDStr = Util.GROUPAPI.getGroupProperty(g.getZGID(), AccountsConstants.GroupPropertiesName.DEPT_ID.getPropName());
                    if(IAMUtil.isValid(deptIDStr)) {
                        long deptID = Long.valueOf(deptIDStr);
                        if(deptID==zgid || parent_zgids.contains(deptID)) {
                            keys.add(MemCacheConstants.getGroupMemberZUIDsKey(g.getZGID()));
                            keys.add(MemCacheConstants.getGroupMembersCountKey(g.getZGID()));
                        }
                    }
                    else {
                        String deptLevelsStr = Util.GROUPAPI.getGroupProperty(g.getZGID(), AccountsConstants.GroupPropertiesName.NO_OF_DEPT_LEVELS.getPropName());
                        if(IAMUtil.isValid(deptLevelsStr)) {
                            long grpID=g.getZGID();
                            int deptLevels=Integer.valueOf(deptLevelsStr);
                            int i=0;
                            // The walk rises at most NO_OF_DEPT_LEVELS steps and follows only when
                            // there is exactly one direct parent. For example, with 2 levels: g's
                            // parent p1 is not zgid, so the walk moves to p1; p1's parent is zgid,
                            // so g's keys are added.
                            while(i<deptLevels) {
                            List<Group> parentDept=Util.GROUPAPI.getDirectParentGroups(grpID);
                                if(parentDept !=null && parentDept.size()==1) {
                                    long pGrpID=parentDept.get(0).getZGID();
                                    if(pGrpID==zgid) {
                                        keys.add(MemCacheConstants.getGroupMemberZUIDsKey(g.getZGID()));
                                        keys.add(MemCacheConstants.getGroupMembersCountKey(g.getZGID()));
                                        break;
                                    }
                                    else{
                                       // When the parent is not the target, the walk continues
                                       // from it. With no single parent, grpID stays the same and
                                       // only the counter advances.
                                       grpID=pGrpID;  
                                    }
                                }
                                i++;
                            }
                        }
                    }
                }
            }
        }
        clear(MemCacheConstants.GROUP, keys);
        return;
    }
    
    /**
     * Drops the user's personal and org group id lists, the group count and the SOID group list in
     * one GROUP batch.
     */
    public static void clearUserGroupsListKey(long zuid) {
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
    	keys.add(MemCacheConstants.getUserPersonalGroupZGIDsListKey(zuid));
    	keys.add(MemCacheConstants.getUserOrgGroupZGIDsListKey(zuid));
    	keys.add(MemCacheConstants.getUserGroupsCountKey(zuid));
    	keys.add(MemCacheConstants.getUserSOIDGroupListKey(zuid));
        clear(MemCacheConstants.GROUP, keys);
    }
    
    /**
     * Gets the group member zuid from the cache.
     * If not present in cache loads from storage and returns it
     * 
     * @throws IAMException 
     */
    public static List<Long> loadGroupMemberIDs(long zgid) throws IAMException {
        // The cache is tried first. On a miss or the null marker, the group's ZAID is resolved and
        // the ids are loaded from storage. If no ZAID is found the cached string is parsed as it
        // stands.
        String zuids = MemCacheUtil.get(MemCacheConstants.GROUP, MemCacheConstants.getGroupMemberZUIDsKey(zgid));
        if(zuids == null || MemCacheUtil.isNullValue(zuids)) {
            String zaid = RestProtoUtil.getZAIDFromZGID(zgid+"");
            if(zaid != null) {
                zuids = RestProtoUtil.loadGroupMemberIDs(zaid, zgid);
            }
        }
        return getZIDs(zuids);
    }
    
    /**
     * Splits on commas and skips blank entries. An entry containing "-g-" keeps only the part
     * before it. For example, "11,12-g-5, ,13" gives [11, 12, 13]. A null input gives null and ""
     * gives an empty list.
     */
    private static List<Long> getZIDs(String zids) {
        if(zids != null) {
            String[] strings = zids.split(",");
            List<Long> zidsLong = new ArrayList<Long>(strings.length);
            for(String string : strings) {
                if(!string.trim().isEmpty()) {
                    if(string.contains("-g-")) {
                        String[] g_uid = string.split("-g-");
                        if(!g_uid[0].trim().isEmpty()) {
                            zidsLong.add(IAMUtil.getLong(g_uid[0]));
                        }
                    }
                    else {
                        zidsLong.add(IAMUtil.getLong(string));
                    }
                }
            }
            return zidsLong;
        }
        return null;
    }
    
    
    /**
     * Wraps any object, such as a protobuf message or a list of them, in an Arg XML string and
     * stores it without validity. A null object becomes the "null" marker.
     */
    private static void putArg(MemCacheConstants pool, MemCacheKey key, Object obj) {
        if(key == null || "".equals(key.getKey())) {
            return;
        }
        String xmlString = obj == null ? "null" : new Arg(0, obj).toXMLString();
        putString(pool, key, xmlString);
    }
    
    public static void putMessage(MemCacheConstants poolType, MemCacheKey key, List<? extends com.google.protobuf.Message> messages) {
        putArg(poolType, key, messages);
    }
    
    public static void putMessage(MemCacheConstants poolType, MemCacheKey key, com.google.protobuf.Message message) {
        putArg(poolType, key, message);
    }

    
    public static void clearAuthDomainKey(long zoid, String domainName) {
        // Removes the domain's IP list, its user list and MFA policy, and the org's domain list,
        // all in the AUTHDOMAIN pool.
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
        
        keys.add(MemCacheConstants.getAuthDomainIPListKey(zoid, domainName));
        keys.add(MemCacheConstants.getAuthDomainUsersKey(zoid, domainName));
        keys.add(MemCacheConstants.getOrgAuthDomainsKey(zoid));
        keys.add(MemCacheConstants.getAuthDomainMFAPolicyKey(String.valueOf(zoid),domainName));
        
        clear(MemCacheConstants.AUTHDOMAIN, keys);
    }
    
    public static void clearAllUsersAuthDomainListForUserKey(long zoid, String domainName) {
        try {
            // The DEFAULT domain has no explicit user rows, so the affected users are taken from
            // the org's user list for value 1. The cached list is used first, and storage is the
            // fallback.
            if(AccountsConstants.AuthDomain.DEFAULT.name().equalsIgnoreCase(domainName)) {
                MemCacheKey usersListKey = MemCacheConstants.getOrgUserListKey(zoid, 1);
                String zuidlist = MemCacheUtil.getStringForAgentCache(MemCacheConstants.ORG, usersListKey);
                if(zuidlist == null || zuidlist.isEmpty()) {
                    zuidlist = RestProtoUtil.loadOrgUserZUIDs(zoid, 1);

                    // With no users found in the cache or in storage, the method logs and returns
                    // without clearing anything.
                    if(zuidlist == null || zuidlist.isEmpty()) {
                        LOGGER.log(Level.WARNING, "Unable to Clear AllUsersAuthDomainList for Zoid "+zoid);
                        return;
                    }
                }
                String[] zuids = zuidlist.split(",");
                List<MemCacheKey> defaultAuthDomainUsers = new ArrayList<MemCacheKey>(zuids.length);
                for(String zuid : zuids) {
                    // Each user has two auth-domain list entries, one for each boolean variant, so
                    // both are removed.
                    defaultAuthDomainUsers.add(MemCacheConstants.getUserAuthDomainsKey(IAMUtil.getLong(zuid), true));
                    defaultAuthDomainUsers.add(MemCacheConstants.getUserAuthDomainsKey(IAMUtil.getLong(zuid), false));
                }
                clear(MemCacheConstants.AUTHDOMAIN, defaultAuthDomainUsers);
                return;
            }
            // For other domains, the explicit user-domain rows are read. Each row's id also has
            // getGroupMembers applied, so members reached through it get their two keys removed as
            // well.
            AccountsProto.Account.AuthDomain.UserDomain[] userDomains = (AccountsProto.Account.AuthDomain.UserDomain[])RestProtoUtil.getAllMessages(Accounts.getUserDomainURI(zoid, domainName));
            if(userDomains != null && userDomains.length > 0) {
                List<MemCacheKey> authDomainListForUserKey = new ArrayList<MemCacheKey>(userDomains.length);
                for(AccountsProto.Account.AuthDomain.UserDomain ud : userDomains) {
                    // A null row yields -1 and is skipped.
                    long zuid = ud != null ? IAMUtil.getLong(ud.getZuid()) : -1;
                    if(zuid != -1){
                        List<GroupMember> gmembers = Util.GROUPAPI.getGroupMembers(zuid);
                        if(gmembers != null) {
                            for (GroupMember gmember : gmembers) {
                                authDomainListForUserKey.add(MemCacheConstants.getUserAuthDomainsKey(gmember.getZUID(), true));
                                authDomainListForUserKey.add(MemCacheConstants.getUserAuthDomainsKey(gmember.getZUID(), false));
                            }
                        }
                        authDomainListForUserKey.add(MemCacheConstants.getUserAuthDomainsKey(zuid, true));
                        authDomainListForUserKey.add(MemCacheConstants.getUserAuthDomainsKey(zuid, false));
                    }
                }
                clear(MemCacheConstants.AUTHDOMAIN, authDomainListForUserKey);
            }
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occured while clearing AuthDomainListForUserKey."
                    + " ZOID is {0}, domainName is {1}", new Object[]{zoid,domainName});
               LOGGER.log(Level.WARNING, "Exception occured while clearing AuthDomainListForUserKey", ex);
        }
    }
    
    public static void clearAllUserAccounts(long zuid) {
        // One key per registered service, so the cost grows with the number of services and not
        // with the user's actual accounts.
        Collection<Service> allServices = Util.SERVICEAPI.getAllServices();
        List<MemCacheKey> userServiceKey = new ArrayList<MemCacheKey>(allServices.size());
        for(Service service : allServices) {
            userServiceKey.add(MemCacheConstants.getUserServiceKey(zuid, service.getServiceId()));
        }
        clear(MemCacheConstants.USER_SERVICE, userServiceKey);
    }
    
    public static void clearAppAccountMember(long zaid,long zaaid,long zuid){
            List<MemCacheKey> keys = new ArrayList<MemCacheKey>(7);
            // These five keys need only the ids. The two per-app keys need the app name and are
            // added only if the app account can be read.
            keys.add(MemCacheConstants.getAppAccountMemberKey(zaid, zaaid, zuid));
            keys.add(MemCacheConstants.getAllAppAccountsKey(zaid, zuid));
            keys.add(MemCacheConstants.getAppAccountsUserKey(zuid));
            keys.add(MemCacheConstants.getIsServiceAdminKey(zaid, zuid));
            keys.add(MemCacheConstants.getIsServiceAdminKey(zuid));
            AccountsProto.Account.AppAccount app;
            try {
                app = Util.appAccountAPI.getAppAccount(zaid, zaaid);
                if(app != null) {
                    keys.add(MemCacheConstants.getAllAppAccountsForServiceKey(zaid, app.getAppName(), zuid));
                    keys.add(MemCacheConstants.getAllAppAccountsForAppKey(app.getAppName(), zuid));
                }
            }
            catch (IAMException e) {
                LOGGER.log(Level.WARNING, "Exception whilw clearing appaccount", e);
            }
            clear(MemCacheConstants.APPACCOUNT, keys);
    }
    
    /**
     * The app name is supplied by the caller, so no lookup is needed. All nine per-member keys are
     * removed in one batch.
     */
    public static void clearAllAccountMember(long zaid,long zaaid,long zuid, String appname){
            List<MemCacheKey> keys = new ArrayList<MemCacheKey>(9);
            keys.add(MemCacheConstants.getAccountMemberKey(zaaid, zuid, appname));
            keys.add(MemCacheConstants.getAllAppAccountsKey(zaid, zuid));
            keys.add(MemCacheConstants.getAppAccountsUserKey(zuid));
            keys.add(MemCacheConstants.getIsServiceAdminKey(zaid, zuid));
            keys.add(MemCacheConstants.getIsServiceAdminKey(zuid));
            keys.add(MemCacheConstants.getAllAppAccountsForServiceKey(zaid, appname, zuid));
            keys.add(MemCacheConstants.getAllAppAccountsForAppKey(appname, zuid));
            keys.add(MemCacheConstants.getAppAccountsServiceKeyForUser(zaaid, zuid, appname));
            keys.add(MemCacheConstants.getAllAccountsMemberForUser(zaaid, zuid));
            clear(MemCacheConstants.APPACCOUNT, keys);
    }

    public static void clearAppAccount(long zaid,long zaaid){
            List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
            // Removes the app account's entries keyed by ZAID and ZAAID, its credentials, the
            // ZAAID-only entry and the ZAAID-to-ZAID mapping.
            keys.add(MemCacheConstants.getAppAccountKey(zaid,zaaid));
            keys.add(MemCacheConstants.getAppAccountKeyCredentails(zaaid));
            keys.add(MemCacheConstants.getAppAccountKey(zaaid));
            keys.add(MemCacheConstants.getZAAIDZAIDKey(zaaid));
            clear(MemCacheConstants.APPACCOUNT, keys);
    }

    public static void putStringsIntoSet(MemCacheConstants poolType, MemCacheKey key, String... value) {
        try {
            // Unlike the put methods, the key is not validated. Any failure, including a null key
            // or pool, is just logged.
            MemCacheUtil.getCache(poolType).addToSet(key,  value);
        }catch(Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception while put string into set ", e);
        }
    }
    
    public static void putStringsIntoSet(MemCacheConstants poolType, MemCacheKey key,int expireSec, String... value) {
        try {
            MemCacheUtil.getCache(poolType).addToSet(key, expireSec, value);
        }catch(Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception while put string into set ", e);
        }
    }
    
    public static Set<String> fetchAndRemoveFromSet(MemCacheConstants poolType, MemCacheKey key, int count) {
        try {
            // Returns null for a blank key, a null pool or any failure, so null does not tell an
            // error apart from a missing set. count is passed to the pool unchanged.
            if(key == null || key.getKey().trim().length() == 0 || poolType == null) {
                return null;
            }
            return MemCacheUtil.getCache(poolType).fetchAndRemoveFromSet(key, count);
        }
        catch(Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception white spop from set", e);
            return null;
        }
    }
    
    /**
     * Removes string from set in MemCacheKey.
     *
     * @param poolType pool where the set is stored
     * @param key the key of the set
     * @param value the value to remove from the set
     */
    public static void removeStringFromSet(MemCacheConstants poolType, MemCacheKey key, String value){
        try {
            // The value is wrapped in a one-element array to match the pool's removeFromSet
            // signature.
            MemCacheUtil.getCache(poolType).removeFromSet(key, new String[]{value});
        }
        catch(Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception while removing string from set ", e);
        }
    }
    
    public static void putVOInMap(MemCacheConstants poolType, MemCacheKey key, MemCacheKey entryKey, VO vo){
        try {
            // A null pool, a null or empty outer key, or a null or empty entry key makes the call
            // do nothing.
            if(poolType == null || key == null || "".equals(key.getKey()) || entryKey == null || "".equals(entryKey.getKey())) {
                return;
            }
            // The VO is serialized the same way as in put, and the entry is stored under the entry
            // key's string inside the hash at key.
            String xmlString = vo == null ? "null" : new Arg(0, vo).toXMLString();
            MemCacheUtil.getCache(poolType).putInHashMap(key, entryKey.getKey(), xmlString);
        }catch(Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception at put VO into map ", e);
        }
    }
    
    /**
     * Put String in Map in mencache hash corresponding to key.
     *
     * @param poolType pool where the value should be put
     * @param key the key for which the value is set
     * @param entryKey key in  the map 
     * @param value the value to be put corresponding to the key
     */
    
    public static void putStringInMap(MemCacheConstants poolType, MemCacheKey key, String entryKey, String value){
        putStringInMap(poolType, key, entryKey, value, -1);
    }
    
    public static void putStringInMap(MemCacheConstants poolType, MemCacheKey key, String entryKey, String value, int expirySec){
        try {
            // A null value is passed to the pool as it is, with no "null" marker, unlike
            // putString.
            if(poolType == null || key == null || "".equals(key.getKey()) || entryKey == null || "".equals(entryKey)) {
                return;
            }
            // -1 selects the pool's non-expiring putInHashMap; any other value is passed as the
            // expiry.
            if(expirySec == -1) {
                MemCacheUtil.getCache(poolType).putInHashMap(key, entryKey, value);
            }
            else {
                MemCacheUtil.getCache(poolType).putInHashMap(key, entryKey, value, expirySec);
            }
        }catch(Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception at put string into map ", e);
        }
    }
    
    public static void publishMemCacheConstants() {
        try {
            // Nothing happens when caching is disabled.
            if(BeanProxy.isCacheEnabled()) {
                // The configured cacheable flags are applied before the stored suffixes are
                // compared.
                initConstants();
                VO vo = MemCacheUtil.getVO(MemCacheConstants.GENERAL, MemCacheConstants.getMemCacheConstantsKey());
                // With nothing stored, or only the NULL_VO marker, the default suffixes are
                // written.
                if(vo == null || MemCacheUtil.NULL_VO == vo) {
                    putSuffixConstantsInCache();
                }
                else {
                    Map<String, Object> constants = vo.getData();
                    if(constants != null) {
                        boolean mismatch = false;
                        MemCacheConstants.MemCacheSuffixConstants[] values = MemCacheConstants.MemCacheSuffixConstants.values();
                        // Compares each suffix constant's default with the stored value by name. A
                        // missing entry reads as null and counts as a mismatch, and the first
                        // mismatch stops the loop.
                        for(MemCacheConstants.MemCacheSuffixConstants sufConst : values) {
                            String suffix = (String)constants.get(sufConst.name());
                            if(!sufConst.getDefaultSuffix().equals(suffix)) {
                                mismatch = true;
                                break;
                            }
                        }
                        // On a mismatch the defaults overwrite the stored map, and a
                        // clear-agent-cache notification is sent to "AaaServer".
                        if(mismatch) {
                            putSuffixConstantsInCache();
                            Util.notifyViaRedisMessage("AaaServer", "iamclearagentcache", true);
                        }
                    }
                    else {
                        putSuffixConstantsInCache();
                    }
                }
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while publishing memcache constants to all services ", e);
        }
    }
    
    /**
     * Synchronized so that concurrent calls do not interleave flag updates. The flags are only
     * ever set to false here; nothing resets them to true.
     */
    public static synchronized void initConstants() {
        // A missing setting defaults to "DUMMY". Both the pattern and each suffix are lowercased,
        // and String.matches needs the whole suffix to match. For example, ".*_user" disables
        // every suffix ending in _user, while "dummy" disables only a suffix equal to "dummy".
        String regex = AccountsConfiguration.getConfiguration("disable.cache.constants", "DUMMY").toLowerCase();
        String nullregex = AccountsConfiguration.getConfiguration("disable.nullcache.constants", "DUMMY").toLowerCase();
        MemCacheConstants.MemCacheSuffixConstants[] values = MemCacheConstants.MemCacheSuffixConstants.values();
        for(MemCacheConstants.MemCacheSuffixConstants sufConst : values) {
            String con = sufConst.getSuffix().toLowerCase();
            if(con.matches(regex)) {
                sufConst.setIsCacheable(false);
            }
            String nullcon = sufConst.getSuffix().toLowerCase();
            if(nullcon.matches(nullregex)) {
                sufConst.setIsNullCacheable(false);
            }
        }
        // The constants are marked as initialized once every suffix has been checked.
        MemCacheConstants.MemCacheSuffixConstants.setInited(true);
        LOGGER.log(Level.INFO, "@@@@IAMMEMCACHELOADER: Memcache suffix constants loaded. ");
    }
    
    private static void putSuffixConstantsInCache() {
        MemCacheConstants.MemCacheSuffixConstants[] values = MemCacheConstants.MemCacheSuffixConstants.values();
        // Maps each constant's enum name to its default suffix, the same shape that
        // publishMemCacheConstants reads back and compares.
        HashMap<String, Object> constMap = new HashMap<String, Object>(values.length);
        for(MemCacheConstants.MemCacheSuffixConstants value : values) {
            constMap.put(value.name(), value.getDefaultSuffix());
        }
        VO vo = new VO(constMap);
        MemCacheInternalUtil.put(MemCacheConstants.GENERAL, MemCacheConstants.getMemCacheConstantsKey(), vo);
    }
    
    public static void clearAllUserVOs(long zuid) {
        // -1 is treated as "no user", and nothing is cleared for it.
        if (zuid != -1) {
            clearUserVOKeys(zuid);
            clearAllTickets(zuid);
        }
    }
    
    public static void clearAllOpenIDs(long zuid) {
        try {
            // One open-id email key per identity provider the user has linked. Failures are logged
            // and no keys are cleared.
            AccountsProto.Account.User.OpenId[] openids = CSPersistenceAPIImpl.getOpenIdByZuid(zuid);
            
            if (openids != null) {
                List<MemCacheKey> openIDKeys = new ArrayList<MemCacheKey>(openids.length);
                for (AccountsProto.Account.User.OpenId m : openids) {
                    openIDKeys.add(MemCacheConstants.getUserOpenIDEmailsKey(zuid, m.getIdp()));
                }
                clear(MemCacheConstants.IAM_OPENID, openIDKeys);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception at clearing all open id cache - ", e);
        }
    }
    
    /**
     * The composite user clear. Helpers that work in other pools run in sequence, while the plain
     * USER keys collect in one list that is cleared at the end.
     */
    public static void clearAllUserCache(long zuid) {
    	String zuidStr = String.valueOf(zuid);
    	List<MemCacheKey> keys = new ArrayList<MemCacheKey>(7);
        
    	clearZAIDZUIDCache(zuidStr);
        clearAllUserVOs(zuid);
        clearAddressObjects(zuid);
        
    	keys.add(MemCacheConstants.getUserPropsKey(zuid));

    	clear(MemCacheConstants.ALLOWED_IP, MemCacheConstants.getAllowedIPKey(zuid));
    	clearAllUserGroups(zuid);
        clearAllUserAccounts(zuid);
        clearUsedUserAccounts(zuid);
    	
        //completely deletable keys
    	keys.add(MemCacheConstants.getUserPreferenceKey(zuid));
    	keys.add(MemCacheConstants.getUserPasswordSetTimeKey(zuid));
    	
    	clear(MemCacheConstants.GROUP, MemCacheConstants.getUserInvitedGroupListKey(zuid));
        clearAllOpenIDs(zuid);
        keys.add(MemCacheConstants.getUserPrimaryMobileKey(zuid));
        keys.add(MemCacheConstants.getTrustedDomainsKey(zuid));
        keys.add(MemCacheConstants.getUserPhotoKey(zuid));
        keys.add(MemCacheConstants.getUserSystemPropsKey(zuid));
        // The collected user props, preference, password set time, primary mobile, trusted
        // domains, photo and system props keys are removed together.
        clear(MemCacheConstants.USER, keys);
    }

    public static void clearAllOrgInvitations(long zoid) {
        try {
            // Per-email invitation keys need the org's invitation list. Only IAMException is
            // caught, so any other exception ends the method before the fixed keys below.
            List<OrgInvitation> invitations = Util.ORGAPI.getUserInvitations(zoid);
            
            if(invitations != null) {
                List<MemCacheKey> userInvitationKey = new ArrayList<MemCacheKey>(invitations.size());
                for(OrgInvitation inv: invitations) {
                    userInvitationKey.add(MemCacheConstants.getUserInvitationKey(zoid, inv.getEmailId()));
                }
                clear(MemCacheConstants.ORG, userInvitationKey);
            }
        }
        catch(IAMException e) {
         MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception at clearing all org invitations cache - ", e); 
        }
        // The invitation list keys for the values 1, 0, 3 and 2 are removed after the per-email
        // ones, even if the list could not be read.
        clear(MemCacheConstants.ORG,MemCacheConstants.getUserInvitationsKey(zoid));
        clear(MemCacheConstants.ORG,MemCacheConstants.getOrgInvitationsKey(zoid,1));
        clear(MemCacheConstants.ORG,MemCacheConstants.getOrgInvitationsKey(zoid,0));
        clear(MemCacheConstants.ORG,MemCacheConstants.getOrgInvitationsKey(zoid,3));
        clear(MemCacheConstants.ORG,MemCacheConstants.getOrgInvitationsKey(zoid,2));
    }
    
    public static void clearAllOrgCache(long zoid)
    {
        // Runs every org-level clearer in turn, then the password policy, allowed-IP and
        // logo-exists keys. Each helper handles its own failures.
        clearAllOrgObject(zoid);
        clearAllOrgDomainObject(zoid);
        clearAllOrgUsersListKeys(zoid);
        clearAllOrgGroupsListKeys(zoid);
        clearAllOrgLocationObject(zoid);
        clearOrgPolicyObject(zoid);
        clearAllOrgInvitations(zoid);
        clear(MemCacheConstants.PASSWORD_POLICY,MemCacheConstants.getPasswordPolicyKey(zoid));
        clear(MemCacheConstants.ALLOWED_IP, MemCacheConstants.getOrgAllowedIPKey(zoid));
        clear(MemCacheConstants.ORG,MemCacheConstants.getOrgLogoExistKey(zoid));
    }
    
    public static void clearAppAccountService(String zaid, long zaaid,String serviceName,String oldServiceName){
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
        // These service-level keys are removed before the members are paged. If paging fails,
        // these keys are already gone.
        keys.add(MemCacheConstants.getAppAccountsServiceKey(zaaid, serviceName));
        keys.add(MemCacheConstants.getAppAccountWithServiceKey(zaaid, serviceName));
        keys.add(MemCacheConstants.getAllAppAccountWithServiceForAccount(zaid, serviceName));
        keys.add(MemCacheConstants.getAllAppAccountsServiceKey(zaaid));
        clear(MemCacheConstants.APPACCOUNT, keys);
        
        // The service name is mapped to an org type, so that the members of that service can be
        // listed.
        int serviceType = ServiceOrgUtil.getTypeFromServiceName(serviceName, true);
        Accounts.AccountMemberURI accMem = Accounts.getAccountMemberURI(zaid, zaaid, serviceType);
        try {
            // Members arrive in pages: GETS returns the first page and next gives the rest until
            // hasNext is false. Each page is cleared as it arrives.
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMemBS = accMem.GETS();
            clearAllAccountMember(accMemBS, serviceName, oldServiceName);
            while(accMem.hasNext()) {
                accMemBS = accMem.next();
                clearAllAccountMember(accMemBS, serviceName, oldServiceName);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception at clearing all account memeber cache - ", e);
        }
    }

    private static void clearAllAccountMember(AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMemBS, String serviceName, String oldServiceName) {
        if(accMemBS != null) {
            for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember acc : accMemBS) {
                clearAllAccountMember(IAMUtil.getLong(acc.getParent().getZaid()), IAMUtil.getLong(acc.getParent().getZaaid()), IAMUtil.getLong(acc.getZid()), serviceName);
                // When a service is renamed, the member entries cached under the old name are also
                // removed. For example, old "a" and new "b" clear both sets; an equal or invalid
                // old name clears only "b".
                if (IAMUtil.isValid(oldServiceName) && !serviceName.equals(oldServiceName)) {
                        clearAllAccountMember(IAMUtil.getLong(acc.getParent().getZaid()), IAMUtil.getLong(acc.getParent().getZaaid()), IAMUtil.getLong(acc.getZid()), oldServiceName);
                }
            }
        }
    }
    
    
    
    public static void clearPartnerAccount(Message domainOrAccount) {
        // A Domain message clears its own partner key. Otherwise the message is treated as an
        // Account, and only its first domain flagged primary is cleared.
        if(domainOrAccount instanceof AccountsProto.Account.Domain) {
            AccountsProto.Account.Domain domain = (AccountsProto.Account.Domain)domainOrAccount;
            clear(MemCacheConstants.ORG, MemCacheConstants.getPartnerAccountKey(domain.getDomain()));
        }
        else {
            AccountsProto.Account a = (AccountsProto.Account)domainOrAccount;
            for(AccountsProto.Account.Domain domain : a.getDomainList()) {
                if(domain.getIsPrimary()==1) {
                    clear(MemCacheConstants.ORG, MemCacheConstants.getPartnerAccountKey(domain.getDomain()));
                    return;
                }
            }
        }
    }
    
    public static void clearAppAccountInvitationcache(String zaaid, String emailId, String serviceName){
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);

        // The ZAAID string is parsed with IAMUtil.getLong. The keys cover the per-email
        // invitation, the service's invitation list and the invitation details entry and list.
        keys.add(MemCacheConstants.getAppAccountInvitationForServiceKey(IAMUtil.getLong(zaaid), emailId, serviceName));
        keys.add(MemCacheConstants.getAppAccountInvitationForServiceListKey(IAMUtil.getLong(zaaid), serviceName));

        MemCacheKey mkey = MemCacheConstants.getInvitationDetailsKey(IAMUtil.getLong(zaaid), serviceName, emailId);
        MemCacheKey lisKey = MemCacheConstants.getInvitationDetailsListKey(IAMUtil.getLong(zaaid), serviceName);

        keys.add(mkey);
        keys.add(lisKey);

        clear(MemCacheConstants.APPACCOUNT, keys);
    }

    public static void clearAppAccountInvitationcache(AccountsProto.Account.Invitation inv, Transferer.Method operation)
    {
        String emailID = inv.getEmailId();
        // On DELETE the invitation details come from the message itself. For other methods they
        // are fetched fresh through the invitation details URI of the parent ZAID and the email.
        if(operation == Transferer.Method.DELETE)
        {
            List<AccountsProto.Account.Invitation.InvitationDetails> invDetails = inv.getInvitationDetailsList();
            if(invDetails != null)
            {
                for(AccountsProto.Account.Invitation.InvitationDetails invdet : invDetails) {
                    clearAppAccountInvitationcache(invdet.getZaaid(), emailID, invdet.getAppName());
                }
            }
        }
        else
        {
            try
            {
                AccountsProto.Account.Invitation.InvitationDetails[] invDetails = Accounts.getInvitationDetailsURI(inv.getParent().getZaid(), emailID).GETS();
                if(invDetails != null) {
                    for(AccountsProto.Account.Invitation.InvitationDetails invdet : invDetails) {
                        clearAppAccountInvitationcache(invdet.getZaaid(), emailID, invdet.getAppName());
                    }
                }
            }
            catch(ResourceException e)
            {
                MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception at clearing org invitations cache for appaccount - ", e);
            }
        }
    }
    
    public static void clearTokenPairTokens(long ZUID) {
    	try {
            // The user's all-domains tokens are read with their base-domain and token-pair auth
            // token sub-resources attached, so that both kinds of ticket string can be rebuilt.
            AccountsProto.Account.User.UserAllDomainsToken[] uadts = (AccountsProto.Account.User.UserAllDomainsToken[]) Accounts.getUserAllDomainsTokenURI(RestProtoUtil.getZAIDFromZUID(ZUID), ZUID)
            		.addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table())
            		.addSubResource(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.table()).GETS();
        	
            if(uadts != null) {
                List<String> tickets = new ArrayList<String>();
                for(AccountsProto.Account.User.UserAllDomainsToken uadt : uadts) {
            		if(uadt.getUserBaseDomainTokenCount() > 0) {
            			for(AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken ubdt : uadt.getUserBaseDomainTokenList()) {
            				// A base-domain ticket is the token and base-domain token joined by
            				// '#'. For example, token "T" with base tokens "b1" and "b2" gives
            				// "T#b1" and "T#b2".
            				tickets.add(uadt.getToken()+"#"+ubdt.getBaseDomainToken());
            			}
            		}
            		if(uadt.getTokenPairAuthTokenCount() > 0) {
            			for(AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tpat : uadt.getTokenPairAuthTokenList()) {
                			tickets.add(tpat.getAuthToken());
                		}
            		}
            	}
            	removeTickets(tickets);
            }
    	}
    	catch (Exception e) {
    	    // Failures are logged only at FINE, so missing tokens do not stop clearAllTickets.
    	    MemCacheUtil.LOGGER.log(Level.FINE, "Exception while clearing TokenPairToken cache", e);
        }
    }
    public static void clearPasswordCache(long zuid) {
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>();
        
        keys.add(MemCacheConstants.getUserPasswordHashKey(zuid));
        keys.add(MemCacheConstants.getUserAppPasswordHashKey(zuid));
        keys.add(MemCacheConstants.getPwdVerifyInputsKey(zuid));
        // The used-IP set key is queued for removal in the same batch, but it is read next, before
        // that batch runs, so the per-IP keys can still be found.
        keys.add(MemCacheConstants.getUserUsedipListKey(String.valueOf(zuid)));
        
        Iterator<String> ipSet = MemCacheUtil.getValuesFromSet(MemCacheConstants.USER, MemCacheConstants.getUserUsedipListKey(String.valueOf(zuid)));
        
        if(ipSet !=null ) {
            while(ipSet.hasNext()) {
                // One password hash key per IP the user logged in from. For example, a set {ip1,
                // ip2} adds two keys.
                keys.add(MemCacheConstants.getPasswordHashKey(String.valueOf(zuid), ipSet.next()));
            }
        }
        
        clear(MemCacheConstants.USER, keys);
        // The password ticket entry is in the TICKET pool, so it needs its own clear.
        clear(MemCacheConstants.TICKET, MemCacheConstants.getUserPasswordTicketKey(zuid));
    }
    
    public static void clearOAuthTickets(String zuid, String oauthToken, boolean clearOauth, boolean clearAPI) {
        // With a specific token, it is removed only from the user's OAuth and/or API token sets;
        // the token's own entries stay.
        if(Util.isValid(oauthToken)) {
            if(clearOauth) {
                MemCacheKey userKey = MemCacheConstants.getOAuthServiceHashTokenListKey(zuid);
                removeStringFromSet(MemCacheConstants.OAUTH, userKey, oauthToken);
            }
            if(clearAPI) {
                MemCacheKey apiSetKey = MemCacheConstants.getOAuthServiceAPITokenListKey(zuid);
                removeStringFromSet(MemCacheConstants.OAUTH, apiSetKey, oauthToken);
            }
        } 
        else {
            // Without a token, every token in the user's OAuth set has its IP list and token
            // entries cleared, and then the set itself is cleared.
            if(clearOauth) {
                MemCacheKey hashSetKey = MemCacheConstants.getOAuthServiceHashTokenListKey(zuid);
                Iterator<String> set1 = MemCacheUtil.getValuesFromSet(MemCacheConstants.OAUTH, hashSetKey);


                if(set1 != null) {
                    List<MemCacheKey> keysToClear = new ArrayList<MemCacheKey>();
                    while(set1.hasNext()) {
                        String oauth_token = set1.next();
                        MemCacheKey listKey = getOAuthServiceTokenListKey(oauth_token);
                        keysToClear.add(listKey);
                        listKey = MemCacheConstants.getOAuthTokenKey(oauth_token);
                        keysToClear.add(listKey);
                    }
                    keysToClear.add(hashSetKey);
                    clear(MemCacheConstants.OAUTH, keysToClear);
                }
            }
            // The API set is handled the same way: each entry's service list and IP list keys are
            // removed, and then the set.
            if(clearAPI) {
                MemCacheKey apiSetKey = MemCacheConstants.getOAuthServiceAPITokenListKey(zuid);
                Iterator<String> set2 = MemCacheUtil.getValuesFromSet(MemCacheConstants.OAUTH, apiSetKey);

                if(set2 != null) {
                    List<MemCacheKey> keysToClear = new ArrayList<MemCacheKey>();
                    while(set2.hasNext()) {
                        String apiKey = set2.next();
                        MemCacheKey listKey = MemCacheConstants.getOAuthServiceListApiKey(apiKey);	
                        keysToClear.add(listKey);
                        listKey = getOAuthServiceTokenListApiKey(apiKey);	
                        keysToClear.add(listKey);
                    }
                    keysToClear.add(apiSetKey);
                    clear(MemCacheConstants.OAUTH, keysToClear);
                }
            }
        }
    }
    
    public static void clearUserAuthDomainKeys(AccountsProto.Account.AuthDomain ad, boolean isTFAClearanceNeeded) {
        try {
            List<MemCacheKey> keys = new ArrayList<MemCacheKey>();
            List<MemCacheKey> userKeys = new ArrayList<MemCacheKey>();
            // The two-factor keys are included only when the caller asks for them and the domain
            // has an MFA policy.
            isTFAClearanceNeeded = isTFAClearanceNeeded ? Util.authDomainAPI.getMFAPolicy(ad.getParent().getZaid(), ad.getDomainName())!=null : false;
            // The DEFAULT domain applies to every org user, so all the org's user lites are
            // iterated instead of explicit domain rows.
            if(ad.getDomainName().equalsIgnoreCase(AccountsConstants.AuthDomain.DEFAULT.name())) {
                Iterator<UserLite> orgIterator = IAMProxy.getInstance().getOrgAPI().getOrgUserLitesIterator(IAMUtil.getLong(ad.getParent().getZaid()));
                while(orgIterator.hasNext()) {
                    UserLite user = orgIterator.next();
                    keys.add(MemCacheConstants.getUserAuthDomainsKey(user.getZuid(), true));
                    keys.add(MemCacheConstants.getUserAuthDomainsKey(user.getZuid(), false));
                    if(isTFAClearanceNeeded) {
                        userKeys.add(MemCacheConstants.getIsTFAEnabledKey(user.getZuid()));
                    }
                    // The growing key lists are handed to HandlerUtil.clearMemcacheKeys on each
                    // iteration, and again cleared at the end of the method in the AUTHDOMAIN and
                    // USER pools.
                    HandlerUtil.clearMemcacheKeys(userKeys, keys);
                }
            }
            else {
                Accounts.UserDomainURI uri = Accounts.getUserDomainURI(ad.getParent().getZaid(), ad.getDomainName());
                while(uri.hasNext()) {
                    AccountsProto.Account.AuthDomain.UserDomain[] uds = uri.next();
                    if(uds != null) {
                        for(AccountsProto.Account.AuthDomain.UserDomain ud : uds) {
                            // Rows of group id type are expanded to the group's members, so that
                            // each member's auth-domain and two-factor keys are collected.
                            if(IAMUtil.ZIDType.GROUP.getOperationType() == ud.getZidType()) {
                                List<GroupMember> gmembers = Util.GROUPAPI.getGroupMembers(IAMUtil.getLong(ud.getZuid()));
                                if(gmembers != null) {
                                    for (GroupMember gmember : gmembers) {
                                        keys.add(MemCacheConstants.getUserAuthDomainsKey(gmember.getZUID(), true));
                                        keys.add(MemCacheConstants.getUserAuthDomainsKey(gmember.getZUID(), false));
                                        if(isTFAClearanceNeeded) {
                                            userKeys.add(MemCacheConstants.getIsTFAEnabledKey(gmember.getZUID()));
                                        }
                                        HandlerUtil.clearMemcacheKeys(userKeys,keys);
                                    }
                                }
                            }
                            else {
                        	keys.add(MemCacheConstants.getUserAuthDomainsKey(IAMUtil.getLong(ud.getZuid()), true));
                            keys.add(MemCacheConstants.getUserAuthDomainsKey(IAMUtil.getLong(ud.getZuid()), false));
                            if(isTFAClearanceNeeded) {
                                userKeys.add(MemCacheConstants.getIsTFAEnabledKey(IAMUtil.getLong(ud.getZuid())));
                            }
                            }
                        }
                        HandlerUtil.clearMemcacheKeys(userKeys,keys);
                    }
                }
            }
            // The auth-domain list keys and the user-pool two-factor keys live in different pools,
            // hence two separate clears.
            clear(MemCacheConstants.AUTHDOMAIN, keys);
            clear(MemCacheConstants.USER,userKeys);
        }
        catch(Exception e) {
            MemCacheUtil.LOGGER.log(Level.WARNING, "@@@@Exception at clearing user auth domains  ", e);
        }
    }
    
    /**
     * Returns the pool's new counter value. A blank key or any failure gives -1.
     */
    public static long increment(MemCacheConstants poolType, MemCacheKey key) {
        
        String keyStr = key == null ? null : key.getKey();
        
        if(keyStr == null || keyStr.trim().length() == 0) {
            return -1;
        }
        try {
            return MemCacheUtil.getCache(poolType).increment(key);
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else {
                MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.FINE, "No such key {0} to clear  in the pool {1}", new Object[] {key, poolType.getPoolName()});
        }
        return -1;
    }
    
    /**
     * Counterpart of increment: the pool's new value, or -1 for a blank key or a failure.
     */
    public static long decrement(MemCacheConstants poolType, MemCacheKey key) {
        String keyStr = key == null ? null : key.getKey();
        if(keyStr == null || keyStr.trim().length() == 0) {
            return -1;
        }
        try {
            return MemCacheUtil.getCache(poolType).decrement(key);
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else {
                MemCacheUtil.LOGGER.log(Level.WARNING, "", e);
            }
        }
        catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.FINE, "No such key {0} to clear  in the pool {1}", new Object[] {key, poolType.getPoolName()});
        }
        return -1;
    }
    
    /**
     * The strings are written as they are: null values are not turned into the "null" marker, and
     * the keys are not checked.
     */
    public static void putMulti(MemCacheConstants poolType, HashMap<MemCacheKey, String> data) {
        if(data == null || data.size() == 0) {
            return;
        }
        try {
            MemCacheUtil.getCache(poolType).putMulti(data);
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else {
                MemCacheUtil.LOGGER.log(Level.WARNING, "exception during putmulti ",e);
            }
        }catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.FINE, "Error while put multi in redis " + data.size() + " keys in pool " + poolType.getPoolName(), e);
        }
    }
    
    public static void putMultiVO(MemCacheConstants poolType, HashMap<MemCacheKey, VO> data) {
        if(data == null || data.size() == 0) {
            return;
        }
        try {
            // Each non-null, non-empty key gets its VO serialized, with null VOs stored as "null".
            // The whole map is then written in one putMulti.
            HashMap<MemCacheKey, String> dataSet= new HashMap<MemCacheKey, String>();
            for(MemCacheKey key :data.keySet()) {
                if(key != null && !key.getKey().isEmpty()) {
                    String xmlString = data.get(key) == null ? "null" : new Arg(0, data.get(key)).toXMLString();
                    dataSet.put(key, xmlString);
                }
            }
            MemCacheUtil.getCache(poolType).putMulti(dataSet);
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else {
                MemCacheUtil.LOGGER.log(Level.WARNING, "exception during putmulti ", e);
            }
        }catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.FINE, "Error while put multi in redis " + data.size() + " keys in pool " + poolType.getPoolName(), e);
        }
    }
    
    /**
     * Same serialization as put: Arg XML for a VO, or "null".
     */
    public static String convertVOtoString(VO vo) {
        return vo == null ? "null" : new Arg(0, vo).toXMLString();
    }
    
    public static void putMultiMessage(MemCacheConstants poolType, Map<MemCacheKey, Message> data) {
        if(data == null || data.size() == 0) {
            return;
        }
        try {
            // Like putMultiVO, but the values are protobuf messages. They are wrapped in Arg, so
            // reads decode them the same way.
            HashMap<MemCacheKey, String> dataSet= new HashMap<MemCacheKey, String>();
            for(MemCacheKey key :data.keySet()) {
                if(key != null && !key.getKey().isEmpty()) {
                    String xmlString = data.get(key) == null ? "null" : new Arg(0, data.get(key)).toXMLString();
                    dataSet.put(key, xmlString);
                }
            }
            MemCacheUtil.getCache(poolType).putMulti(dataSet);
        } catch (IAMException e) {
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED) {
                MemCacheUtil.LOGGER.log(Level.INFO, e.getMessage());
            }
            else {
                MemCacheUtil.LOGGER.log(Level.WARNING, "exception during putmulti ", e);
            }
        }catch (Exception e) {
            MemCacheUtil.LOGGER.log(Level.FINE, "Error while put multi in redis " + data.size() + " keys in pool " + poolType.getPoolName(), e);
        }
    }
    
    
    public static MemCacheKey getDefaultServiceOrgKey(int orgType,long zuid)
    {
        MemCacheConstants.MemCacheSuffixConstants suffix = MemCacheConstants.MemCacheSuffixConstants.SERVICEORG_DEFAULT_SUFFIX;
        // For example, org type 3 and zuid 42 give "3_42" plus the suffix. The suffix constant is
        // also given to MemCacheKey, unlike the internal keys below.
        return new MemCacheKey(orgType+"_"+zuid +suffix.getSuffix(),suffix);
    }
    public static MemCacheKey getDefaultAppAccountKey(long zuid,String serviceName)
    {
        MemCacheConstants.MemCacheSuffixConstants suffix = MemCacheConstants.MemCacheSuffixConstants.USER_DEFAULT_APPACCOUNTS_APP_SUFFIX;
        return new MemCacheKey(serviceName+"_"+zuid+suffix.getSuffix(), suffix );
    }
    
    /**
     * Removes the entry of OAuth2 RefreshToken of an org from the cache
     * @param clientId         the clientId to which refresh token is related to
     * @param refreshToken     the refreshToken to remove from cache
     */
    public static void removeIAM2RefreshTokenCache(String clientId, String refreshToken) {
        // The refresh token is removed from the client's token set first, and then its own entry.
        removeStringFromSet(MemCacheConstants.OAUTH, MemCacheConstants.getOAuthClientIdToRefreshTokenKey(clientId), refreshToken);
        clear(MemCacheConstants.OAUTH, MemCacheConstants.getOAuthRefreshTokenKey(refreshToken));
    }
    
    /**
     * Removes the entry of OAuth2 Client from the cache
     * @param clientId      the clientId of the client to remove from cache     
     */
    public static void removeIAM2OAuthClientCache(String clientId) {
        clear(MemCacheConstants.OAUTH, getOAuthClientKey(clientId));
    }
    
    public static String getOAuthTokenFromOAuthTokenHash(String oauthTokenHash,boolean delete) {
        String oauthtoken = null;
        try {
            MemCacheKey hashSetKey = MemCacheConstants.getOAuthTokenHashedToOAuthTokenKey(oauthTokenHash);
            // The stored token is read before the optional delete, so a one-time read still
            // returns it. An IAMException gives null.
            oauthtoken = MemCacheUtil.getStringForAgentCache(MemCacheConstants.OAUTH, hashSetKey);
            if(delete) {
                clear(MemCacheConstants.OAUTH, hashSetKey);
            }
        } catch (IAMException e) {
            LOGGER.log(Level.FINE, "No value to OAuthToken from OauthTokenHash", e);
        }
        return oauthtoken;
    }
    
    /**
     * Suffixes for keys built in this class. These keys are created without a suffix constant, and
     * initConstants only handles MemCacheSuffixConstants, so its flags never apply to these
     * values.
     */
    public static enum InternalMemCacheSuffixConstants {
        
        HANDSHAKEID_TOKEN_MAPPING("_handshkId"),
        OAUTHTOKEN_SERVICE_TOKEN_SUFFIX("_oauth_token"),
        OAUTHTOKEN_SERVICE_IP_LIST_SUFFIX("_oauth_token_le"),
        OAUTH_CLIENT_SUFFIX("_client"),
        OAUTHTOKEN_SERVICE_API_IP_LIST_SUFFIX("_oauth_api_token_le"),
        OAUTHTOKEN_SERVICE_API_TOKEN_SUFFIX("_oauth_api_token"),
        OAUTH_CLIENT_OPEN_ID_CLAIM("_open_id")
        , OAUTH_DEVICE_CODE_GENERATION_FROM_IP("_dev_code")
	    ;
        
        String suffix;
        
        InternalMemCacheSuffixConstants(String suffix){
            this.suffix = suffix;
        }
        
        public String getSuffix(){
            return this.suffix;
        }
    }
    public static MemCacheKey getHandShakeToTokenMapping(String handshakeId) {
        InternalMemCacheSuffixConstants suffix = InternalMemCacheSuffixConstants.HANDSHAKEID_TOKEN_MAPPING;
        // For example, handshake "h1" gives "h1_handshkId".
        return new MemCacheKey(handshakeId+suffix.getSuffix());
    }
    
    @Deprecated
    public static MemCacheKey getOAuthServiceTokenKey(String oauthToken,String serviceName) {
        InternalMemCacheSuffixConstants suffix = InternalMemCacheSuffixConstants.OAUTHTOKEN_SERVICE_TOKEN_SUFFIX;
        // For example, token "t" and service "s" give "t_s_oauth_token".
        return new MemCacheKey(oauthToken+"_"+serviceName+suffix.getSuffix());
    }

    @Deprecated
    public static MemCacheKey getOAuthServiceTokenListKey(String oauthToken) {
        InternalMemCacheSuffixConstants suffix = InternalMemCacheSuffixConstants.OAUTHTOKEN_SERVICE_IP_LIST_SUFFIX;
        return new MemCacheKey(oauthToken+suffix.getSuffix());
    }
    
    public static MemCacheKey getOAuthClientKey(String clientId) {
        InternalMemCacheSuffixConstants suffix = InternalMemCacheSuffixConstants.OAUTH_CLIENT_SUFFIX;
        return new MemCacheKey(clientId+suffix.getSuffix());
    }
    
    @Deprecated
    public static MemCacheKey getOAuthServiceApiTokenKey(String apiKey, String serviceName) {
        InternalMemCacheSuffixConstants suffix = InternalMemCacheSuffixConstants.OAUTHTOKEN_SERVICE_API_TOKEN_SUFFIX;
        // The service name is lowercased. For example, key "k" and service "SvcA" give
        // "k_svca_oauth_api_token".
        return new MemCacheKey(apiKey+"_"+serviceName.toLowerCase()+suffix.getSuffix());
    }

    @Deprecated
    public static MemCacheKey getOAuthServiceTokenListApiKey(String oauthToken) {
        InternalMemCacheSuffixConstants suffix = InternalMemCacheSuffixConstants.OAUTHTOKEN_SERVICE_API_IP_LIST_SUFFIX;
        return new MemCacheKey(oauthToken+suffix.getSuffix());
    }
    
    public static MemCacheKey getOAuthOpenIdClaim(String clientZid, String userZuid) {
        InternalMemCacheSuffixConstants suffix = InternalMemCacheSuffixConstants.OAUTH_CLIENT_OPEN_ID_CLAIM;
        // Keyed by both the client and user ids joined with '_', followed by the open-id suffix.
        return new MemCacheKey(clientZid+"_"+userZuid+suffix.getSuffix());
    }
    
	public static MemCacheKey getOAuthDeviceCodeGenerationCount(String key) {
        InternalMemCacheSuffixConstants suffix = InternalMemCacheSuffixConstants.OAUTH_DEVICE_CODE_GENERATION_FROM_IP;
        // The caller's key is only followed by the device-code suffix, with no separator added.
        return new MemCacheKey(key+suffix.getSuffix());
    }
    
    public static List<AccountMember> loadAccountOrgMembers(String zaid, int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
        if(zaid == null) {
            // A null ZAID is resolved from the ZAAID before the member URI can be built.
            zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        }
        Accounts.AccountMemberURI uri = Accounts.getAccountMemberURI(zaid, zaaid, orgType);
        Accounts.AccountMemberURI.AccountMemberURIQueryString qs = uri.getQueryString();

        // With a role id, only members holding that role are requested, by joining the member-role
        // sub-resource and filtering on ZARID.
        if(zarid != null) {
            qs.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
            qs.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, zarid));
        }
        
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] mems = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[])RestProtoUtil.GETS(uri);
        
        // An empty result is cached as the null marker under the list key with variant 1. This
        // write goes to the APPACCOUNT pool, while a non-empty list is written to SERVICEORG.
        if(mems == null || mems.length == 0) {
            putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getServiceOrgMemberListKey(orgType, zaaid, zarid != null ? zarid :"-1", 1), null);
            return null;
        }

        StringBuilder zuidsSB = new StringBuilder();
        for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : mems) {
            if(zuidsSB.length() > 0) {
                zuidsSB.append(',');
            }
            zuidsSB.append(member.getZid());
        }
        
        // Later pages are appended in the same comma-joined form. For example, pages [5, 6] and
        // [7] give "5,6,7".
        if(uri.hasNext()) {
            while(uri.hasNext()) {
                mems = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[])RestProtoUtil.next(uri);
                for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : mems) {
                    if(zuidsSB.length() > 0) {
                        zuidsSB.append(',');
                    }
                    zuidsSB.append(member.getZid());
                }
            }
        }

        putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberListKey(orgType, zaaid, zarid != null ? zarid : "-1", 1), zuidsSB.toString());
        // The full id list is cached, and then only the requested start and limit window is loaded
        // as AccountMember objects.
        return MemCacheUtil.loadAccountMembers(zaid, orgType, zaaid, zuidsSB.toString(), start, limit, true);
    }

    /**
     * Loads account's external users and puts them in cache
     */
    public static List<AccountMember> loadAccountExternalMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
        // The app account must exist; otherwise the method returns null without caching anything.
        AppAccount appa = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if(appa == null) {
            return null;
        }
        // External members are stored under a converted org type, so the service-org member URI is
        // built from it, with the original type as the sub-service.
        int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType);
        
        AccountsInternal.ServiceOrgMemberURI uri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, zaaid, orgType);
        AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] mems = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[])RestProtoUtil.GETS(uri);
        
        if(mems == null || mems.length == 0) {
            putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getServiceOrgMemberListKey(orgType, zaaid, zarid != null ? zarid :"-1", 2), null);
            return null;
        }

        StringBuilder zuidsSB = new StringBuilder();
        for(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : mems) {
            if(zuidsSB.length() > 0) {
                zuidsSB.append(',');
            }
            zuidsSB.append(member.getZuid());
        }
        
        if(uri.hasNext()) {
            while(uri.hasNext()) {
                mems = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[])RestProtoUtil.next(uri);
                for(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : mems) {
                    if(zuidsSB.length() > 0) {
                        zuidsSB.append(',');
                    }
                    zuidsSB.append(member.getZuid());
                }
            }
        }

        putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberListKey(orgType, zaaid, zarid != null ? zarid : "-1", 2), zuidsSB.toString());
        // External members are loaded against the current client portal ZAID rather than the
        // account's own ZAID.
        return MemCacheUtil.loadAccountMembers(Util.getCurrentClientPortalZAID(), orgType, zaaid, zuidsSB.toString(), start, limit, true);
    }

    /**
     * Loads all account's members and puts them in cache
     */
    public static List<AccountMember> loadAccountAllMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        Accounts.AccountMemberURI auri = Accounts.getAccountMemberURI(zaid, zaaid, orgType);
        Accounts.AccountMemberURI.AccountMemberURIQueryString aqs = auri.getQueryString();
        if(zarid != null) {
            aqs.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
            aqs.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, zarid));
        }
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] amems = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[])RestProtoUtil.GETS(auri);

        // An empty account-member result caches the null marker and returns without checking the
        // external members.
        if(amems == null || amems.length == 0) {
            putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getServiceOrgMemberListKey(orgType, zaaid, zarid != null ? zarid :"-1", 0), null);
            return null;
        }

        StringBuilder zuidsSB = new StringBuilder();
        for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : amems) {
            if(zuidsSB.length() > 0) {
                zuidsSB.append(',');
            }
            zuidsSB.append(member.getZid());
        }
        if(auri.hasNext()) {
            while(auri.hasNext()) {
                amems = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[])RestProtoUtil.next(auri);
                for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : amems) {
                    if(zuidsSB.length() > 0) {
                        zuidsSB.append(',');
                    }
                    zuidsSB.append(member.getZid());
                }
            }
        }
        
        // External members are appended after the account members into the same string, so the
        // cached list with variant 0 holds both kinds of id.
        int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType);
        AccountsInternal.ServiceOrgMemberURI uri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, zaaid, orgType);
        AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] mems = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[])RestProtoUtil.GETS(uri);

        if(mems != null && mems.length > 0) {
            for(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : mems) {
                if(zuidsSB.length() > 0) {
                    zuidsSB.append(',');
                }
                zuidsSB.append(member.getZuid());
            }
            if(uri.hasNext()) {
                while(uri.hasNext()) {
                    mems = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[])RestProtoUtil.next(uri);
                    for(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : mems) {
                        if(zuidsSB.length() > 0) {
                            zuidsSB.append(',');
                        }
                        zuidsSB.append(member.getZuid());
                    }
                }
            }
        }
        
        putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberListKey(orgType, zaaid, zarid != null ? zarid : "-1", 0), zuidsSB.toString());
        // The combined list is cached, and then the start and limit window is loaded against the
        // current client portal ZAID.
        return MemCacheUtil.loadAccountMembers(Util.getCurrentClientPortalZAID(), orgType, zaaid, zuidsSB.toString(), start, limit, true);
    }

}
