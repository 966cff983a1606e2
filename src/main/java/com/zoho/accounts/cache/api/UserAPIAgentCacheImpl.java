/*
 * Answers user, group, session, ticket and account lookups by reading values that MemCacheUtil
 * holds under keys built by MemCacheConstants, with each kind of data kept in its own pool (USER,
 * GROUP, TICKET, PARTNER and others). Several methods do not read the cache directly. They first
 * resolve the whole User through the proxy's user API and then take one field from it. The batch
 * methods (getUsers, getAccounts, getUsedAccounts, getUsersExtendedInfo) send one multi-key get
 * and pass only the missed keys on to the proxy's underscore-prefixed backend calls. A few lookups
 * signal an absent entry by throwing AGENT_CACHE_MISS_404 instead of returning null or a default.
 */
package com.zoho.accounts.cache.api;

import com.adventnet.iam.Address;
import com.adventnet.iam.Arg;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPIAgentCache;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserInfo;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructors hand the zaid to AgentCache. The lookups below build their cache keys only from
 * their own arguments.
 */
public class UserAPIAgentCacheImpl extends AgentCache implements UserAPIAgentCache
{
    public UserAPIAgentCacheImpl(){
        // The no-argument form passes a null zaid to the same constructor.
        this(null);
    }
    public UserAPIAgentCacheImpl(String zaid){
        super(zaid);
    }
    
    private static final Logger LOGGER = Logger.getLogger(UserAPIAgentCacheImpl.class.getName());
	@Override
	public User getUser(long ZUID) throws IAMException {
		// Reads the cached User stored under the ZUID key. The string overload below uses the same
		// key family and differs only in the type of the argument.
		return (User)MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUserZUIDKey(ZUID));
	}

	@Override
	public User getUserFromZUID(String ZUID) throws IAMException {
		return (User)MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUserZUIDKey(ZUID));
	}

	@Override
	public User getUser(String emailIdOrUserName) throws IAMException {
		// The same key family serves both email addresses and user names, so either string finds
		// the user.
		return (User)MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUserEmailKey(emailIdOrUserName));
	}

	@Override
	public UserEmail getPrimaryEmail(long ZUID) throws IAMException {
		// The User comes from the proxy rather than from a cache key. The result is the email
		// entry that matches the user's primary address, or null when the user is unknown.
		User user=IAMProxy.getInstance().getUserAPI().getUser(ZUID);
		UserEmail email=null;
		if(user!=null){
			email = user.getEmail(user.getPrimaryEmail());
		}
		return email;
	}

	@Override
	public String getUserName(long ZUID) throws IAMException {
		User user=IAMProxy.getInstance().getUserAPI().getUser(ZUID);
		String userName=null;
		if(user!=null){
			userName=user.getLoginName();
			if(userName!=null){
				// Returns the login name only when it differs from the primary email. For example,
				// login "alice" with primary "a@x" gives "alice", but a login equal to "a@x" gives
				// null.
				if(userName.equals(user.getPrimaryEmail())){
					userName=null;
				}
			}
		}
		return userName;
	}

	@Override
	public List<UserEmail> getUserEmail(long ZUID) throws IAMException {
		User user=IAMProxy.getInstance().getUserAPI().getUser(ZUID);
		List<UserEmail> emails= null;
		if(user!=null){
			// Returns the user's email list as the User object holds it, or null when the user is
			// unknown.
			emails=user.getEmails();
		}
		return emails;
	}

	@Override
	public UserPreference getUserPreference(long ZUID) throws IAMException {
		return (UserPreference)MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUserPreferenceKey(ZUID));
	}

	@Override
	public int getUserRole(long ZUID, long ZOID) throws IAMException {
		User user=IAMProxy.getInstance().getUserAPI().getUser(ZUID);
		// A user who is found but whose ZOID differs from the requested one is treated like a
		// missing user, and both cases return -1.
		if(user!=null && user.getZOID()==ZOID){
			return user.getUserRole();
		}
		return -1;
	}

	@Override
	public long getZOID(long ZUID) throws IAMException {
		User user=IAMProxy.getInstance().getUserAPI().getUser(ZUID);
		if(user!=null){
			return user.getZOID();
		}
		// The -1 for an unknown user is the sentinel that isOrgUser tests against.
		return -1;
	}

	@Override
	public boolean isEmailExist(String emailId) throws IAMException {
		return IAMProxy.getInstance().getUserAPI().getUser(emailId) != null;
	}

	@Override
	public boolean isOrgUser(long ZUID) throws IAMException {
		// Returns false only when the ZOID lookup yields -1. Whatever ZOID a found user carries
		// counts as an org.
		return IAMProxy.getInstance().getUserAPI().getZOID(ZUID) != -1;
	}

	@Override
	public boolean isValidZUID(long ZUID) throws IAMException {
		User user=IAMProxy.getInstance().getUserAPI().getUser(ZUID);
		// A user counts as valid when found and when the status is any value other than 3 or 4.
		return ((user != null) && ((user.getUserStatus() != 3) && (user.getUserStatus() != 4)));	
	}

	@Override
	public UserEmail getEmail(String emailId) throws IAMException {
		UserEmail userEmail = null;
		if(emailId!=null){
			// The address is lowercased before both the user lookup and the match inside
			// User.getEmail, so "A@X" and "a@x" resolve to the same entry.
			emailId = emailId.toLowerCase();
			User user = IAMProxy.getInstance().getUserAPI().getUser(emailId);
			userEmail= user != null ? user.getEmail(emailId) : null;
		}
		return userEmail;
	}

	@Override
	public List<Group> getInvitedGroups(long ZUID) throws IAMException {
		// Invited group ids are stored as one string. An absent string returns null before any
		// groups are loaded.
		String zgids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.GROUP, MemCacheConstants.getUserInvitedGroupListKey(ZUID));
		if(zgids == null){
			return null;
		}
		return MemCacheUtil.loadGroups(zgids);
	}

	@Override
	public User getTicketUser(String ticket) throws IAMException {
		// The raw ticket is first converted to its stored form by getTokenPairDBValue, and the
		// cache key is built from that converted value.
		ticket = AccountsUtil.getTokenPairDBValue(ticket);
		return (User)MemCacheUtil.getVOForAgentCache(MemCacheConstants.TICKET, MemCacheConstants.getTicketKey(ticket));
	}

	@Override
	public int getUserGroupsCount(long ZUID) throws IAMException {
		String count = MemCacheUtil.getStringForAgentCache(MemCacheConstants.GROUP, MemCacheConstants.getUserGroupsCountKey(ZUID));
		if(count != null){
			// The cached count is parsed by IAMUtil.getInt. An absent count returns 0.
			return IAMUtil.getInt(count);
		}
		return 0;
	}

	@Override
	public List<UserEmail> getLoginNames(Long[] ZUIDs) throws IAMException {
		// Goes through getUsers, so the same size limit and de-duplication apply. It collects
		// every email with status 0 from every user, flattened into one list.
		List<User> users = getUsers(ZUIDs);
		if(users == null){
			return null;
		}
		List<UserEmail> userEmails = new ArrayList<UserEmail>(users.size());
		for(User user:users){
			if(user.getEmails()!=null){
				for(UserEmail email:user.getEmails()){
					if(email.getStatus()==0){
						userEmails.add(email);
					}
				}
			}
		}
		// Returns null rather than an empty list when no user has any status-0 email.
		if(userEmails.isEmpty()){
			return null;
		}
		return userEmails;
	}

	@Override
	public List<UserEmail> getPrimaryEmails(Long[] ZUIDs) throws IAMException {
		// Takes at most the first primary email of each user. Users without one add nothing, so
		// the result can be shorter than the input and does not line up with it by index.
		List<User> users = getUsers(ZUIDs); 
		if(users!=null){
			List<UserEmail> userList=new ArrayList<UserEmail>(users.size());
			for(User user:users){
				if(user.getEmails()!=null){
					for (UserEmail userEmail : user.getEmails()) {
						if(userEmail.isPrimary()){
							userList.add(userEmail);
							break;
						}
					}
				}
			}
			return userList.isEmpty()?null:userList;
		}
		return null;
	}

	@Override
	public boolean isUserExist(String userName) throws IAMException {
		return IAMProxy.getInstance().getUserAPI().getUser(userName) != null;
	}

	@Override
	public List<User> getUsers(Long[] longZUIDArray) throws IAMException {
		if (longZUIDArray != null) {
		    // The limit is read from configuration and defaults to 1000. Because the test is ">=",
		    // the default allows at most 999 ZUIDs. getUsersExtendedInfo uses ">" and so accepts
		    // exactly the limit.
		    int limit = Integer.parseInt( AccountsConfiguration.getConfiguration("getusers.api.array.value", "1000"));
			if (longZUIDArray.length >= limit) {
				throw new IAMException(IAMException.IAMErrorCode.U122);
			}
			return getUsersInternal(longZUIDArray);
		}
		return null;
	}
	/**
	 * Does no size check and unboxes each element, so the caller must pass a non-null array with
	 * non-null elements.
	 */
	protected static List<User> getUsersInternal(Long[] longZUIDArray) throws IAMException {

		List<Long> uniqueZuids = new ArrayList<Long>(longZUIDArray.length);

    	List<MemCacheKey> keys = new ArrayList<MemCacheKey>(longZUIDArray.length);
		for(long zuid : longZUIDArray){
			// Skips -1 and repeated ids. The contains check on a list is linear, so de-duplication
			// costs grow quadratically with the size of the input.
			if(zuid!=-1 && !uniqueZuids.contains(zuid)){
				uniqueZuids.add(zuid);
				keys.add(MemCacheConstants.getUserZUIDKey(zuid));
			}
		}
		// One multi-get covers every unique ZUID. Results are looked up by the key's string form.
		Map<String,Object> userMap = (Map<String,Object>)MemCacheUtil.get(MemCacheConstants.USER, keys.toArray(new MemCacheKey[keys.size()]));
		
		List<User> usersToReturn = new ArrayList<User>(uniqueZuids.size());
		
		List<Long> missedZuids = new ArrayList<Long>(uniqueZuids.size());
		for(long zuid : uniqueZuids){
			String xmlString = (String)userMap.get(MemCacheConstants.getUserZUIDKey(zuid).getKey());
			if(xmlString!=null){
				VO vo = MemCacheUtil.convertToVO(xmlString);
				// A hit that isNullValue reports means the user is cached as absent. It is dropped
				// without a backend call, while a true miss is queued in missedZuids.
				if(!MemCacheUtil.isNullValue(vo)){
					usersToReturn.add((User)vo);
				}
				
			}else{
				missedZuids.add(zuid);
			}
		}
		if(missedZuids.size()>0){
			// All misses go to the backend in one _getUsers call. Cached hits come first and
			// backend results after them, so the output order does not follow the input order.
			List<User> _getUsers = IAMProxy.getInstance().getUserAPI()._getUsers(missedZuids.toArray(new Long[missedZuids.size()]));
			if(_getUsers != null && _getUsers.size()>0)
			usersToReturn.addAll(_getUsers);
		}
		// An empty result becomes null.
		return usersToReturn.isEmpty()?null:usersToReturn;
	}

	@Override
	public List<User> getUsers(String[] userNames) throws IAMException {
		if(userNames == null){
			return null;
		}
		int limit = Integer.parseInt( AccountsConfiguration.getConfiguration("getusers.api.array.value", "1000"));
		if (userNames.length >= limit) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		List<String> uniqueUserName = new ArrayList<String>(userNames.length);
		for(String userName : userNames){
			if(userName!=null) {
				// A name that IAMUtil.getUserNameFromBlockedEmail maps to a valid user name is
				// replaced by that name. De-duplication happens after the mapping, so a blocked
				// form and its plain name collapse into one entry.
				String temp = IAMUtil.getUserNameFromBlockedEmail(userName);
				userName = IAMUtil.isValid(temp) ? temp : userName;
				if (!uniqueUserName.contains(userName)) {
					uniqueUserName.add(userName);
				}
			}
		}
		// Returns null when every element was null.
		if(uniqueUserName.size() <= 0){
			return null;
		}
    	MemCacheKey[] keys = new MemCacheKey[uniqueUserName.size()];
    	int i=0;
    	for(String key : uniqueUserName){
			keys[i] = MemCacheConstants.getUserEmailKey(key);
			i++;
		}
    	Map<String,Object> userMap = (Map<String,Object>)MemCacheUtil.get(MemCacheConstants.USER, keys);
		
		List<User> usersToReturn = new ArrayList<User>(userNames.length);
		
		List<String> missedUserNames = new ArrayList<String>(userNames.length);
		for(String userName : uniqueUserName){
			// Appending "" leaves the name unchanged, so this is the same key that was requested
			// above.
			String xmlString = (String)userMap.get(MemCacheConstants.getUserEmailKey(userName+"").getKey());
			if(xmlString!=null){
				VO vo = MemCacheUtil.convertToVO(xmlString);
				if(!MemCacheUtil.isNullValue(vo)){
					usersToReturn.add((User)vo);
				}
				
			}else{
				missedUserNames.add(userName);
			}
		}
		if(missedUserNames != null && !missedUserNames.isEmpty()){
			List<User> missedUsers = IAMProxy.getInstance().getUserAPI()._getUsers(missedUserNames.toArray(new String[missedUserNames.size()]));
			if(missedUsers != null && !missedUsers.isEmpty()){
				usersToReturn.addAll(missedUsers);
			}
		}
		
		// Unlike getUsersInternal, this returns the list even when it is empty, not null.
		return usersToReturn;
	}

	@Override
	public List<IPRange> getAllowedIPRanges(long ZUID) throws IAMException {
		MemCacheKey key = MemCacheConstants.getAllowedIPKey(ZUID);
		// The cached value is a JSON object whose "ips" array holds one string per range. Each
		// string is passed to IPRange.initialize. For example, {"ips":["r1","r2"]} yields two
		// ranges.
		String list = MemCacheUtil.getStringForAgentCache(MemCacheConstants.ALLOWED_IP, key);
		// An absent value returns null. A value that fails to parse, or that has no "ips" array,
		// is logged as needed and then reported as a cache miss.
		if(list==null){
			return null;
		}else{
			try {
				JSONObject json = new JSONObject(list);
				JSONArray jsonArray = json.optJSONArray("ips");
				if(jsonArray != null){
					List<IPRange> ipRanges = new ArrayList<IPRange>(jsonArray.length());
					for(int i=0;i<jsonArray.length();i++){
						IPRange ipr = new IPRange();
						ipr.initialize(jsonArray.getString(i));
						ipRanges.add(ipr);
					}
					return ipRanges;
				}
			} catch (JSONException ex) {
				LOGGER.log(Level.WARNING, null, ex);
			}
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
	}

	@Override
	public Address getUserAddress(long zuid) throws IAMException {
		MemCacheKey userAddressKey = MemCacheConstants.getUserAddressKey(zuid);
		// The home address and the work address below share the USER_ADDRESS pool and differ only
		// in their keys.
		return (Address) MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER_ADDRESS, userAddressKey);
	}

	@Override
	public OrgLocation getUserWorkAddress(long zuid) throws IAMException {
		MemCacheKey orgLocationKey = MemCacheConstants.getUserWorkAddressKey(zuid);
		return (OrgLocation) MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER_ADDRESS, orgLocationKey);
	}
	@Override
	public List<Group> getUserOrgGroups(long zuid, int start, int limit) throws IAMException {
		// Org and personal group ids are read from separate list keys. Paging by start and limit
		// is left to MemCacheUtil.loadGroups.
		String zgids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.GROUP, MemCacheConstants.getUserOrgGroupZGIDsListKey(zuid));
		if(zgids == null){
			return null;
		}
		return MemCacheUtil.loadGroups(zgids,start,limit);
	}
	@Override
	public List<Group> getUserPersonalGroups(long zuid, int start, int limit) throws IAMException {
		String zgids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.GROUP, MemCacheConstants.getUserPersonalGroupZGIDsListKey(zuid));
		if(zgids == null){
			return null;
		}
		return MemCacheUtil.loadGroups(zgids,start,limit);
	}
        
        @Override
	public List<Long>  getUserGroupIds(long ZUID) throws IAMException{
		// Both lists come through the proxy. Personal ids are appended to the org list object that
		// was returned. If there are no org ids, the personal list, or null, is returned as is.
		List<Long> groupList = IAMProxy.getInstance().getUserAPI().getOrgGroupIds(ZUID);
		List<Long> personalGroupList = IAMProxy.getInstance().getUserAPI().getPersonalGroupIds(ZUID);
		if(groupList == null) {
			return personalGroupList;
		}
		if(personalGroupList != null) {
			groupList.addAll(personalGroupList);
		}
		return groupList;
	}
        
       @Override
	public List<Long> getOrgGroupIds(long ZUID) throws IAMException{
		String zgids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.GROUP, MemCacheConstants.getUserOrgGroupZGIDsListKey(ZUID));
		if(zgids == null){
			return null;
		}
		// The cached value is a comma-separated list of ids. Empty pieces are skipped, so "12,,34"
		// yields [12, 34].
		String[] zgidsArr = zgids.split(",");
		List<Long> orgGroupIds = new ArrayList<Long>(zgidsArr.length);
		for(String zgidStr : zgidsArr){
			if(!"".equals(zgidStr)) {
				orgGroupIds.add(IAMUtil.getLong(zgidStr));
			}
		}
		return orgGroupIds;
	}

        @Override
	public List<Long> getPersonalGroupIds(long ZUID) throws IAMException{
		String zgids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.GROUP, MemCacheConstants.getUserPersonalGroupZGIDsListKey(ZUID));
		if(zgids == null){
			return null;
		}
		String[] zgidsArr = zgids.split(",");
		List<Long> personalGroupIds = new ArrayList<Long>(zgidsArr.length);
		for(String zgidStr : zgidsArr){
			if(!"".equals(zgidStr)) {
				personalGroupIds.add(IAMUtil.getLong(zgidStr));
			}
		}
		return personalGroupIds;
	}
	
	@Override
	public List<String> getTrustedDomains(long zuid) throws IAMException {
		String domains = MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER, MemCacheConstants.getTrustedDomainsKey(zuid));
		if(domains == null){
			return null;
		}
		// Domains are comma-separated, and any piece that IAMUtil.isValid rejects is dropped.
		String[] ds = domains.split(",");
		List<String> domainList = new ArrayList<String>(ds.length);
		for(String domain : ds){
			if(IAMUtil.isValid(domain)){
				domainList.add(domain);
			}
		}
		return domainList;
	}

	@Override
	public List<String> getScreenNames(long ZUID) throws IAMException {
		User user = IAMProxy.getInstance().getUserAPI().getUser(ZUID);
		if(user == null){
			return null;
		}
		List<UserEmail> emails = user.getEmails();
		if(emails == null){
			return null;
		}
		List<String> screenNames = null;
		for(UserEmail ue : emails){
			// Screen names are the email ids whose status is 5. The list is created lazily, so the
			// method returns null rather than an empty list when there are none.
			if(ue.getStatus()==5){
				if(screenNames == null){
					screenNames = new ArrayList<String>();
				}
				screenNames.add(ue.getEmailId());
			}
		}
		return screenNames;
	}
	
	@Override
	public List<UserAccount> getUsedAccounts(long zuid) throws IAMException {
		// A ZUID of -1 returns null before any cache access.
		if(zuid == -1){
			return null;
		}
		// The cached value lists service ids, separated by commas. Each id produces a key for one
		// multi-get.
		String serviceIds = MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUsedUserAccountsListKey(zuid));
		if(serviceIds == null){
			return null;
		}
                String[] serviceIdsArr = serviceIds.split(",");
		List<MemCacheKey> memKeys = new ArrayList<MemCacheKey>();
		for(String serviceId : serviceIdsArr){
			memKeys.add(MemCacheConstants.getUsedUserAccountKey(zuid, IAMUtil.getInt(serviceId)));
		}
		Map<String,Object> appsMap = (Map<String,Object>)MemCacheUtil.get(MemCacheConstants.USER, memKeys.toArray(new MemCacheKey[memKeys.size()]));
		// If the multi-get returns no map at all, the whole method returns null.
		if(appsMap != null){
			UserAccount userAccount;
			List<UserAccount> userAccounts = new ArrayList<UserAccount>(appsMap.size());
			for(String serviceIdStr : serviceIdsArr){
				int serviceId = IAMUtil.getInt(serviceIdStr);
				MemCacheKey mck = MemCacheConstants.getUsedUserAccountKey(zuid, serviceId);
				String xmlString = (String)appsMap.get(mck.getKey());
				if(xmlString!=null){
					// Here the null-marker test runs on the raw string before conversion. A marked
					// entry is skipped, and a true miss is fetched one service at a time through
					// getAccount.
					if(!MemCacheUtil.isNullValue(xmlString)){
						VO vo = MemCacheUtil.convertToVO(xmlString);
						userAccounts.add((UserAccount)vo);
					}
				}else{
					userAccount = IAMProxy.getInstance().getUserAPI().getAccount(zuid, serviceId);
					if(userAccount != null){
						userAccounts.add(userAccount);
					}
				}
			}
			return userAccounts;
		}
		return null;
	}

	@Override
	public UserAccount getUsedAccount(long zuid, String serviceName) throws IAMException {
		if(zuid == -1){
			return null;
		}
		// The service name is resolved to its id through the service API. An unknown service
		// returns null.
		Service service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
		return (service!=null)?(UserAccount)MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUsedUserAccountKey(zuid, service.getServiceId())):null;
	}
	
	@Override
	public UserAccount getAccount(long ZUID, int serviceId) throws IAMException {
		// Per-service accounts live in the USER_SERVICE pool under getUserServiceKey. These keys
		// are separate from the used-account keys above.
		return (UserAccount)MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER_SERVICE, MemCacheConstants.getUserServiceKey(ZUID, serviceId));
	}

	@Override
	public List<UserAccount> getAccounts(long ZUID) throws IAMException {
		List<UserAccount> accounts = new ArrayList<UserAccount>();
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>();
		// Builds one key for every service that the service API knows about, so the cost grows
		// with the total number of services, not with the user's accounts.
		Collection<Service> allServices = IAMProxy.getInstance().getServiceAPI().getAllServices();
		for(Service service : allServices ){
			keys.add(MemCacheConstants.getUserServiceKey(ZUID, service.getServiceId()));
		}
		Map<String,Object> voMap = (Map<String,Object>)MemCacheUtil.get(MemCacheConstants.USER_SERVICE, keys.toArray(new MemCacheKey[keys.size()]));
		if(voMap != null){
			List<Integer> missedServices = new ArrayList<Integer>(allServices.size());
			for(Service service : allServices){
				VO vo = MemCacheUtil.convertToVO((String)voMap.get(MemCacheConstants.getUserServiceKey(ZUID, service.getServiceId()).getKey()));
				// A null conversion result counts as a miss. A null-marker VO is skipped without
				// any backend call.
				if(vo==null){
					missedServices.add(service.getServiceId());
				}else if(!MemCacheUtil.isNullValue(vo)){
					accounts.add((UserAccount)vo);
				}
			}
			if(missedServices != null && !missedServices.isEmpty()){
				// Missed service ids are fetched in one batched _getAccounts call. A null
				// multi-get map leaves the method returning an empty list, not null.
				List<UserAccount> missedAccounts = IAMProxy.getInstance().getUserAPI()._getAccounts(ZUID, missedServices);
				if(missedAccounts != null && !missedAccounts.isEmpty()){
					accounts.addAll(missedAccounts);
				}
			}
		}
		return accounts;
	}
	
	@Override
    public List<UserSession> getAllSessions(long ZUID) throws IAMException {
        // Each member of the session set is a comma-separated record in the order ticket, IP
        // address, generated time, user agent, API token. Trailing fields may be absent.
        List<String> sessionsStr = MemCacheUtil.getSetForAgentCache(MemCacheConstants.TICKET, MemCacheConstants.getUserSessionZUIDKey(ZUID));
        if(sessionsStr == null){
            return null;
        }
        List<UserSession> userSessions = new ArrayList<UserSession>();
		HashMap<String, Object> map;
        for(String session : sessionsStr){
            // Empty members are skipped outright.
            if(session.length()==0) {
                continue;
            }
			map = new HashMap<String, Object>();
			map.put("ZUID", ZUID);
			String[] sessionDetails = session.split(",");
			if(sessionDetails.length>1){
				map.put("IP_ADDRESS", sessionDetails[1]);
			}
			if(sessionDetails.length>2){
				map.put("GENERATED_TIME", sessionDetails[2]);
			}
			if(sessionDetails.length>3){
				map.put("USER_AGENT", sessionDetails[3]);
			}
			if(sessionDetails.length>4){
				map.put("API_TOKEN", sessionDetails[4]);
			}
			// A record made only of commas splits to an empty array and produces no session. For
			// example, "T1,ip1" yields a session with ZUID, TICKET T1 and IP_ADDRESS ip1.
			if(sessionDetails.length>0){
				map.put("TICKET", sessionDetails[0]);
				UserSession userSession = new UserSession();
				userSession.initialize(map);
				userSessions.add(userSession);
			}
        }
        return userSessions;
    }
    
	@Override
	public User getISCTicketUser(String iscTicket,long zuid,String scope,int serviceID, boolean internal) throws IAMException {
		MemCacheKey key;
		MemCacheKey listKey;
		VO vo = null;
		try{
			// The user is first looked up inside the map that is stored under the ticket's
			// clearable-keys list. A null result there means "not found" and returns null.
			key = MemCacheConstants.getISCTicketUserKey(iscTicket, zuid, serviceID, scope, internal);
			listKey = MemCacheConstants.getISCTicketClearableKeysListKey(iscTicket);
			vo = MemCacheUtil.getVOFromMapForAgentCache(MemCacheConstants.TICKET, listKey, key);
			if(vo == null){
				return null;
			}
		}catch(IAMException ex){
			// On a cache-miss error, the code checks whether this ticket, ZUID, service, scope and
			// internal combination is a member of the ticket's key set. Only then does it read the
			// user stored under the plain ISC ticket key.
			if(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404 == ex.getErrorCodeObj()){
				String entry = MemCacheConstants.getTicketEntry(iscTicket,zuid,serviceID,scope, internal);
				MemCacheKey keysListKey = MemCacheConstants.getISCTicketKeysListKey(iscTicket);
				if(MemCacheUtil.isInSet(MemCacheConstants.TICKET, keysListKey, entry)){
					key = MemCacheConstants.getISCTicketKey(iscTicket);
					vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.TICKET, key);
					if(vo == null){
						return null;
					}
				}
			}else{
				// Any other IAMException is logged, and the method goes on to report a cache miss
				// below.
				LOGGER.log(Level.WARNING,"@@@@USERAPIAGENTCACHE: Exception @ getISCTicketUser : ",ex);
			}
		}
		if(vo != null){
			return (User)vo;
		}
		// Reached when the fallback found no matching entry, or when another error was logged.
		// Either way the caller sees AGENT_CACHE_MISS_404.
		throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
	}

	@Override
	public ISCTicket getISCTicket(String iscTicket, boolean internal) throws IAMException {
		// Uses the same map lookup as getISCTicketUser, with a key that includes the internal
		// flag. A null VO returns null.
		MemCacheKey key = MemCacheConstants.getISCTicketKey(iscTicket, internal);
		MemCacheKey listKey = MemCacheConstants.getISCTicketClearableKeysListKey(iscTicket);
		VO vo = MemCacheUtil.getVOFromMapForAgentCache(MemCacheConstants.TICKET, listKey, key);
		if(vo == null){
			return null;
		}
		return (ISCTicket)vo;
	}

    @Override
    public long getPartnerZUID(String partnerDomain) throws IAMException {
    	MemCacheKey mkey = MemCacheConstants.getPartnerDomainKey(partnerDomain);
		// Partner domain and partner ZUID are stored as two one-way keys in the PARTNER pool. A
		// domain with no entry gives -1.
		String partnerZuid = MemCacheUtil.getStringForAgentCache(MemCacheConstants.PARTNER, mkey);
		if(partnerZuid!=null){
				return IAMUtil.getLong(partnerZuid);
		}
		return -1;
    }
    @Override
    public String getPartnerDomain(Long zUID) throws IAMException {
       MemCacheKey mkey = MemCacheConstants.getPartnerZUIDKey(zUID);
       return MemCacheUtil.getStringForAgentCache(MemCacheConstants.PARTNER, mkey);
    }
	
	@Override
	public boolean isUserPhotoExist(long zuid) throws IAMException {
		MemCacheKey mkey = MemCacheConstants.getUserPhotoKey(zuid);
		// The photo flag is stored as a string. An absent value reads as false.
		String photoExists =  MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER, mkey);
		if(photoExists != null){
			return Boolean.parseBoolean(photoExists);
		}
		return false;
	}

	@Override
	public List<String> getOpenIDEmailList(long zuid, int idp) throws IAMException { 
		MemCacheKey mkey = MemCacheConstants.getUserOpenIDEmailsKey(zuid, idp);
		String emails = MemCacheUtil.getStringForAgentCache(MemCacheConstants.IAM_OPENID, mkey);
		if(emails==null){
			return null;
		}
		String[] es = emails.split(",");
		List<String> emailList = new ArrayList<String>(es.length);
		for(String email : es){
			if(IAMUtil.isValid(email)){
				emailList.add(email);
			}
		}
		return emailList;
	}

    @Override
    public boolean isCaptchaEnteredUser(long zuid) throws IAMException {
        MemCacheKey mkey = MemCacheConstants.getUserSystemPropsKey(zuid);
        // The captcha flag sits under the user's system-properties key. An absent value reads as
        // false.
        String captchaEntered =  MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER, mkey);
        if(captchaEntered != null){
            return Boolean.parseBoolean(captchaEntered);
        }
        return false;
    }
	
	@Override
	public List<AccountsProto.Account.User.Properties> getUserProperties(long zuid) throws IAMException {
		// Properties are cached as an Arg and converted into a list of protobuf Properties
		// messages.
		Arg arg = MemCacheUtil.getArgForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUserPropsKey(zuid));
		if(arg == null){
			return null;
		}
		return MemCacheUtil.convertToMessageList(arg);
	}

	@Override
	public boolean hasVerifiedMobile(String ZUID) throws IAMException {
		MemCacheKey key = MemCacheConstants.getHasVerifiedMobileKey(ZUID);
		String hasVerifiedMobile =  MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER, key);
		// Boolean.parseBoolean returns false for null, so an absent entry reads as "no verified
		// mobile".
		return Boolean.parseBoolean(hasVerifiedMobile);
	}
	
	@Override
	public VOMap getFederatedSigninProviderResponse(String zuid, String emailId, AccountsConstants.IdentityProvider idp) throws IAMException {
		// For TWITTER, the email part of the key is left empty whatever emailId is passed. This
		// reads through MemCacheUtil.getVO on OPTIONAL_POOL, not through the agent-cache helper.
		MemCacheKey key = MemCacheConstants.getFederatedSigninTokenKey(zuid, AccountsConstants.IdentityProvider.TWITTER==idp? "" : emailId, idp.dbValue());
		return (VOMap)MemCacheUtil.getVO(MemCacheConstants.OPTIONAL_POOL, key);
	}
	@Override
	public boolean isTrustedDomain(long zuid,String serviceurl) throws IAMException {
		// Delegated entirely to IAMUtil.isTrustedDomain.
		return IAMUtil.isTrustedDomain(zuid,serviceurl);
	}
	
	@Override
	public boolean isTFAEnabled(long zuid) throws IAMException {
		MemCacheKey key = MemCacheConstants.getIsTFAEnabledKey(zuid);
		String isTFAEnabled = MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER, key);
		// Unlike the other flags, a missing or invalid TFA value is reported as a cache miss
		// instead of defaulting to false.
		if(!IAMUtil.isValid(isTFAEnabled)) {
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		return Boolean.parseBoolean(isTFAEnabled);
	}
	@Override
	public String getZuidFromOpenID(String openID, AccountsConstants.IdentityProvider idp) throws IAMException {
		MemCacheKey key = MemCacheConstants.getOpenIdToZuidKey(openID, idp.dbValue());
		// An absent or invalid ZUID for the OpenID is reported as a cache miss rather than
		// returned as null.
		String zuid = MemCacheUtil.getStringForAgentCache(MemCacheConstants.OPTIONAL_POOL, key);
		if(!IAMUtil.isValid(zuid))
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
			
		return zuid;
	}
	@Override
	public long getUserLastLoginTime(String zuid) throws IAMException, ResourceException 
	{
		MemCacheKey key = MemCacheConstants.getUserLoginTimeKey(zuid);
		String loginTime =  MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER, key);
		// The cached login time string is parsed by IAMUtil.getLong.
		return IAMUtil.getLong(loginTime);
	}
	
	@Override
	public VOMap<String> getCustomFields(String ZUID) throws IAMException
	{
		// A null ZUID returns null without touching the cache. _getUserInfo below follows the same
		// rule.
		if(ZUID != null)
		{
			MemCacheKey key = MemCacheConstants.getUserCustomFieldsKey(ZUID);
			return (VOMap<String>) MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER, key);
		}		
		return null;
	}
	
	@Override
	public UserInfo _getUserInfo(String ZUID) throws IAMException
	{
		if (ZUID != null)
		{
			MemCacheKey key = MemCacheConstants.getUserInfoKey(ZUID);
			return (UserInfo) MemCacheUtil.getVOForAgentCache(MemCacheConstants.USER, key);
		}		
		return null;
	}
	@Override
	public AccountsProto.Account.User.UserPhoto getUserLogo(String zaid, String zid) throws IAMException {
		// The logo is read as a protobuf message under a key built from zid alone.
		MemCacheKey mkey = MemCacheConstants.getUserLogoKey(zid);
		return (AccountsProto.Account.User.UserPhoto) MemCacheUtil.getMessageForAgentCache(MemCacheConstants.USER, mkey);
	}

	@Override
	public AccountsProto.Account.User.UserExtendedInfo getUserExtendedInfo(String ZUID) throws IAMException {
		return (AccountsProto.Account.User.UserExtendedInfo) MemCacheUtil.getMessageForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUserExtendedInfoKey(ZUID));
	}

	@Override
	public VOMap<AccountsProto.Account.User.UserExtendedInfo> getUsersExtendedInfo(List<String> zuids)throws IAMException 
	{ 
		// A null list returns null. Unlike getUsers, ids are not de-duplicated, and exactly the
		// configured limit is still accepted.
		if (zuids == null) 
		{
			return null;
		}
        int limit = Integer.parseInt( AccountsConfiguration.getConfiguration("getusers.api.array.value", "1000"));
		if (zuids.size() > limit) 
		{
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
    	MemCacheKey[] keys = new MemCacheKey[zuids.size()];
    	int i=0;
    	for(String zuidstr : zuids){
			keys[i] = MemCacheConstants.getUserExtendedInfoKey(zuidstr);
			i++;
		}
    	Map<String,Object> cacheData = (Map<String,Object>) MemCacheUtil.get(MemCacheConstants.USER, keys);
		List<String> missedZuids = null;
		VOMap<AccountsProto.Account.User.UserExtendedInfo> infos = new VOMap<AccountsProto.Account.User.UserExtendedInfo>();
		for(String ZUID : zuids)
		{
			String data =  (String) cacheData.get(MemCacheConstants.getUserExtendedInfoKey(ZUID).getKey());
			Arg arg = MemCacheUtil.convertToArg(data);
			// An entry reported by isNullValue is skipped. Only a null Arg, meaning a true miss,
			// is queued for the backend.
			if(MemCacheUtil.isNullValue(arg))
			{
				continue;
			}
			if(arg == null)
			{
				if(missedZuids == null)
				{
					missedZuids = new ArrayList<String>();
				}
				missedZuids.add(ZUID);
				continue;
			}
			// The map is keyed by the ZUID string exactly as the caller gave it.
			infos.put(ZUID, (AccountsProto.Account.User.UserExtendedInfo) MemCacheUtil.convertToMessage(arg));
		}
		if(missedZuids != null && !missedZuids.isEmpty())
		{
			// Misses are fetched in one backend call and merged into the map. The result can be
			// empty but is never null.
			VOMap<AccountsProto.Account.User.UserExtendedInfo> serverInfo = IAMProxy.getInstance().getUserAPI()._getUsersExtendedInfo(missedZuids);
			if(serverInfo != null && !serverInfo.isEmpty())
			{
				infos.putAll(serverInfo.getAllData());
			}
		}
		return infos;
	}
	
	@Override
	public long getUserExpiryTimeInMillis(String zuid) throws IAMException{
		
		// The expiry time is stored as a string and parsed with IAMUtil.getLong.
		String userExpTime = MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER, MemCacheConstants.getUserExpiryTimeKey(zuid));
		return IAMUtil.getLong(userExpTime);
		
	}
}
