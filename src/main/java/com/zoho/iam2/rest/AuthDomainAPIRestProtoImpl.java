/*
 * Implements the authentication-domain API on top of a REST resource layer. Each call builds a
 * protobuf message or resource URI, covering domains, authorized IP ranges, user and group
 * memberships, policies, device tokens and MFA policy, and sends it through RestProtoUtil or the
 * URI itself. Most write calls first pass CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole for
 * the org and throw ACL01 on refusal; most reads skip that check. Read paths turn returned arrays
 * into lists and return null, not an empty list, when nothing comes back. Some methods call back
 * through Util.authDomainAPI or IAMProxy rather than this instance, so they use whichever
 * implementation those point at.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AccountConfiguration;
import com.zoho.accounts.AccountsProto.Account.AuthDomain;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.AuthDomainPolicy;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.AuthorizedDevices;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.AuthorizedIp;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.MFAPolicy;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.UserDomain;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It has methods for Authentication Domain related operations.
 */
public class AuthDomainAPIRestProtoImpl extends Cacheable implements AuthDomainAPI
{
	private static final Logger LOGGER = Logger.getLogger(AuthDomainAPIRestProtoImpl.class.getName());

	/**
	 * Creates a domain carrying its initial IP ranges and members in one POST, and returns the
	 * resource instance string of the POST result. Each IP range is checked before any request is
	 * sent, so one bad range rejects the whole call with IP102. Member ids of -1 are dropped. Ids
	 * that the group API reports as existing groups are stored with the GROUP zid type, which is
	 * what lets getUsers expand them into members later.
	 */
	public String addAuthDomain(long zoid, String domainName, String serviceName, AuthorizedIp[] authorizedIps, Long[] zuids) throws IAMException {
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false, null)){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		AuthDomain.Builder authDomainB = AuthDomain.newBuilder().setDomainName(domainName);
		if(authorizedIps != null){
			for(AuthorizedIp authIP : authorizedIps){
				long fromIpInLong = IPUtil.IP_LONG(authIP.getFromIp());
				// -1 means no upper bound was given, so a single-address entry is accepted without
				// the order check.
				long toIpInLong = authIP.hasToIp() ? IPUtil.IP_LONG(authIP.getToIp()) : -1;
				if( (toIpInLong != -1) && (fromIpInLong > toIpInLong) ){
					throw new IAMException(IAMException.IAMErrorCode.IP102);
				}
				authDomainB.addAuthorizedIp(authIP);
			}
		}
		if(zuids != null){
			for (Long zuid : zuids) {
				if(zuid!=-1){
					UserDomain.Builder ud = UserDomain.newBuilder().setZuid(String.valueOf(zuid));
					if(Util.GROUPAPI.isGroupExist(zuid)) {
						ud.setZidType(IAMUtil.ZIDType.GROUP.getOperationType());
					}
					authDomainB.addUserDomain(ud);
				}
			}
		}
		return RestProtoUtil.POST(Accounts.getAuthDomainURI(zoid),authDomainB.build()).getResourceInstance();
	}

	public boolean deleteAuthDomain(long zoid, String domainName, String serviceName) throws IAMException {
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false, null)){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		// Deletion is addressed by org and domain name only, and the boolean comes straight from
		// RestProtoUtil.DELETE.
		return RestProtoUtil.DELETE(Accounts.getAuthDomainURI(zoid,domainName));
	}

	/**
	 * Adds IP to the Authentication domain.
	 */
	public boolean addAuthorizedIP(long zoid, String domainName, String serviceName, AuthorizedIp authorizedIp) throws IAMException{
		// Rejects input only when both ends are missing. The range check runs before the role
		// check, so malformed input fails the same way for any caller.
		if(!authorizedIp.hasFromIp() && !authorizedIp.hasToIp()) {
			throw new NullPointerException("Invalid From and To IP");
		}
		long fromIpInLong = IPUtil.IP_LONG(authorizedIp.getFromIp());
		long toIpInLong = authorizedIp.hasToIp() ? IPUtil.IP_LONG(authorizedIp.getToIp()):-1;
		if( (toIpInLong != -1) && (fromIpInLong > toIpInLong) ){
			throw new IAMException(IAMException.IAMErrorCode.IP102);
		}
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole
				(com.adventnet.iam.IAMUtil.getCurrentUser(), zoid, false, null))
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		// The result is always true once the POST returns without throwing; no response field is
		// read.
		RestProtoUtil.POST(Accounts.getAuthorizedIpURI(zoid, domainName), authorizedIp);
		return true;
	}

	public boolean deleteAuthorizedIP(long zoid, String domainName, String serviceName, String fromIp , String toIp) throws IAMException {
		// An invalid fromIp returns false before any role check or request.
		if(!IAMUtil.isValid(fromIp)){
			return false;
		}
		// Unlike the other write calls, this one passes an explicit role list to the permission
		// check instead of null.
		String []roles = {"IAMAdmininistrator","SupportAdmin","IAMSupportAdmin"};
		if(! CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false, roles)){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		Accounts.AuthorizedIpURI uri = Accounts.getAuthorizedIpURI(zoid, domainName, fromIp);
		// With a valid toIp the delete is narrowed by TO_IP, so only the range with both ends
		// matching is removed. Otherwise only fromIp selects the rows.
		if(Util.isValid(toIp)) {
			uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHORIZEDIP.TO_IP, toIp));
		}
		return RestProtoUtil.DELETE(uri);
	}


	public boolean updateAuthorizedIPName(long zoid, String domainName, String serviceName, String fromIp, String toIp, String name) throws IAMException {
		if(! CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false, null)){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		Accounts.AuthorizedIpURI uri = Accounts.getAuthorizedIpURI(zoid, domainName, fromIp);
		if(Util.isValid(toIp)){
			uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHORIZEDIP.TO_IP, toIp));
		}
		// Generated protobuf setters throw NullPointerException on null, so a null name is
		// replaced before the message is built.
		if(name == null) {name = "";}
		// Only the name field is set in the PUT body; the row is chosen by fromIp and, if given,
		// the TO_IP criteria.
		RestProtoUtil.PUT(uri, AuthorizedIp.newBuilder().setName(name).build());
		return true;
	}

	@Override
	public List<AuthorizedIp> getAuthorizedIPs(long zoid, String[] domainNames, String serviceName) throws IAMException {
		// At most 1000 domain names per call; more throws U122 before any request is made.
		if(domainNames.length > 1000) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		// The path gets a fixed placeholder instead of one domain name, and the IN criteria on
		// DOMAIN_NAME then picks every listed domain in a single request.
		URI uri = Accounts.getAuthorizedIpURI(zoid, "_@DOUBLE_SLASH@");
		uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHDOMAIN.DOMAIN_NAME, Criteria.Comparator.IN, (Object[]) domainNames));
		AuthorizedIp[] authorizedIps = (AuthorizedIp[]) RestProtoUtil.getAllMessages(uri);
		// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add to or
		// remove from it.
		return authorizedIps != null ? Arrays.asList(authorizedIps) : null;
	}

	/**
	 * Gets all IP of the Authentication domain.
	 * @param domainName name of the domain
	 */
	@Override
	public List<AuthorizedIp> getAuthorizedIPs(long zoid, String domainName, String serviceName) throws IAMException
	{
		// Unlike the batched overload, this one applies no size limit and reads a single domain by
		// path.
		AuthorizedIp[] authorizedIps = (AuthorizedIp[]) RestProtoUtil.getAllMessages(Accounts.getAuthorizedIpURI(zoid, domainName));
		return (authorizedIps != null) ? Arrays.asList(authorizedIps) : null;
	}


	/**
	 * Gets all IP Address of the User.
	 *
	 * @param zoid        ZAID of the organization
	 * @param zuid        user zuid
	 *
	 * @return List of AuthorizedIps
	 *
	 * @throws IAMException
	 *   if user not found or the user does not belong to the given organization
	 */
	@Override
	public List<AuthorizedIp> getAllAuthorizedIPsOfUser(long zoid, String serviceName, long zuid) throws IAMException
	{
		// The user is checked before the lookup: a missing user throws U101, and a user from
		// another org is logged and throws O121.
		User user = Util.USERAPI.getUser(zuid);
		if (user == null) {throw new IAMException(IAMException.IAMErrorCode.U101);}
		if (user.getZOID() != zoid)
		{
			LOGGER.log(Level.WARNING, "Invalid ZOID and User given. ZOID: {0}, ZUID: {1}, Actual ZOID : {2}", new Object[]{zoid, zuid, user.getZOID()});
			throw new IAMException(IAMException.IAMErrorCode.O121);
		}
		return IAMUtil.getAuthorizedIPsOfUser(zoid, serviceName, zuid);
	}

	public List<AuthorizedIp> getAllAuthorizedIPsOfOrg(long zoid, String serviceName) throws IAMException
	{
		// Gathers every domain name of the org and makes one batched IP query through the array
		// overload. An org with more than 1000 domains therefore gets U122 from that overload.
		List<AuthDomain> authdomains = Util.authDomainAPI.getAllAuthDomains(zoid);
		if(authdomains == null){
			return null;
		}
		String[] authDomains = new String[authdomains.size()];
		int i=0;
		for(AuthDomain authDomain : authdomains){
			authDomains[i] = authDomain.getDomainName();
			i++;
		}
		List<AuthorizedIp> authorizedIps = Util.authDomainAPI.getAuthorizedIPs(zoid, authDomains, serviceName);
		return (authorizedIps != null)?authorizedIps:null;
	}

	public boolean addUsers(long zoid, String domainName, String serviceName, Long[] zuids) throws IAMException {
		// An empty id array returns false before the permission check.
		if(zuids.length < 1){
			return false;
		}
		// Passes if the role check (with true as the third argument) succeeds, or if the caller
		// adds only themselves. Example: current user 42 passing [42] is allowed without the role;
		// [42, 43] is refused.
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, true, null) &&
			(zuids.length != 1 || IAMUtil.getCurrentUser() == null || IAMUtil.getCurrentUser().getZUID() != zuids[0])){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
			List<UserDomain> userDomains = new ArrayList<>(zuids.length);
			for(Long zuid : zuids){
				UserDomain.Builder ud = UserDomain.newBuilder().setZuid(String.valueOf(zuid));
				// Group ids are tagged the same way as in addAuthDomain, so later reads can tell
				// groups from users.
				if(Util.GROUPAPI.isGroupExist(zuid)) {
					ud.setZidType(IAMUtil.ZIDType.GROUP.getOperationType());
				}
				userDomains.add(ud.build());
			}
			Accounts.UserDomainURI uri = Accounts.getUserDomainURI(zoid,domainName);
			// A single entry is posted as one message, several as an array, in one request either
			// way.
			if(userDomains.size() == 1){
				RestProtoUtil.POST(uri, userDomains.get(0));
			}
			else{
				RestProtoUtil.POST(uri, userDomains.toArray(new UserDomain[userDomains.size()]));
			}
		return true;
	}

	public boolean deleteUsers(long zoid, String domainName, String serviceName, Long[] zuids) throws IAMException {
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, true, null)){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		// All listed ids are removed in one DELETE through an IN criteria on ZUID.
		URI uri = Accounts.getUserDomainURI(zoid,domainName).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDOMAIN.ZUID, Criteria.Comparator.IN, (Object[])zuids)).build();
		return RestProtoUtil.DELETE(uri);
	}

	/**
	 * Returns users assigned for a coresponding authentication domain.
	 * @return List<Long> zuids
	 */
	public List<Long> getUsers(long zoid, String domainName, String serviceName) throws IAMException {
		// The default domain returns null here, so it never yields a stored member list.
		if(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME.equalsIgnoreCase(domainName)){
			return null;
		}
		// The set merges duplicates: a user listed directly and also through a group appears once.
		Set<Long> zuids = new HashSet<>();
		// Role-based org domains store no member rows. Members are the users whose role maps to
		// this domain and whose USER_STATUS is 1. No match gives an empty list, not null.
		if(AccountsConstants.AuthDomain.isOrgAuthDomain(domainName)){
			AccountsProto.Account.User[] authDomainUsers = (AccountsProto.Account.User[]) RestProtoUtil.getAllMessages(Accounts.getUserURI(zoid).getQueryString()
			.setCriteria(new Criteria(Accounts.RESOURCE.USER.USER_ROLE, AccountsConstants.AuthDomain.getUserRole(domainName)).and(Accounts.RESOURCE.USER.USER_STATUS, 1)).build());
			if(authDomainUsers != null){
			for(AccountsProto.Account.User authDomainUser : authDomainUsers) {
					zuids.add(IAMUtil.getLong(authDomainUser.getZuid()));
			}
		}
		}
		else{
			// In the custom-domain branch, a null row result returns null, unlike the empty list
			// from the role branch.
			UserDomain[] userDomains = (UserDomain[]) RestProtoUtil.getAllMessages(Accounts.getUserDomainURI(zoid,domainName));
			if(userDomains == null){
				return null;
			}
			for(UserDomain ud : userDomains){
				// Excluded rows are skipped, not subtracted, so a user excluded in one row but
				// reached through another still appears.
				if(!ud.getIsExcluded())
				{
					// A group row is replaced by its current members from the group API; the group
					// id itself is not added.
					if(ud.getZidType() == IAMUtil.ZIDType.GROUP.getOperationType()){
						Iterator<GroupMember> groupIterator = Util.GROUPAPI.getGroupMembersIterator(IAMUtil.getLong(ud.getZuid()));
						while(groupIterator.hasNext()){
							zuids.add(groupIterator.next().getZUID());
						}
					}
					else{
					zuids.add(IAMUtil.getLong(ud.getZuid()));
					}
				}
			}
		}
		// The order of the result comes from the HashSet and is not specified.
		List<Long> zuidsL = new ArrayList<>(zuids);
		return zuidsL;
	}

	@Override
	public List<AuthDomain> getAllAuthDomains(long zoid) throws IAMException {
		AuthDomain[] authDomains = (AuthDomain[]) RestProtoUtil.GETS(Accounts.getAuthDomainURI(zoid));
		if(authDomains != null){
			return Arrays.asList(authDomains);
		}
		return null;
	}
	

	@Override
	public List<AuthDomain> getUserAuthDomains(long zuid, boolean exclusionFlag) throws IAMException {
		// Returns the enabled domains that apply to this user, or null for an unknown or non-org
		// user or when none apply. The default, role-based and custom domains each use their own
		// membership rule.
		User user = Util.USERAPI.getUser(zuid);
		if(user == null || !user.isOrgUser()){
			return null;
		}
		List<AuthDomain> authDomains = Util.authDomainAPI.getAllAuthDomains(user.getZOID());
		if(authDomains != null){
			ArrayList<AuthDomain> adlist = new ArrayList<>(authDomains.size());
			for (AuthDomain authDomain : authDomains) {
				if(!authDomain.getIsEnabled()){
					continue;
				}
				// The default domain applies to everyone unless a row naming the user, or a group
				// containing the user, is marked excluded. It has no rows also means it applies.
				// This branch honours exclusions even when exclusionFlag is false.
				if(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME.equalsIgnoreCase(authDomain.getDomainName())){
					UserDomain[] userDomainList = (UserDomain[]) RestProtoUtil.GETS(Accounts.getUserDomainURI(user.getZOID(),authDomain.getDomainName()));
					if(userDomainList != null){
						// Starts as "include"; the first matching excluded row flips it and stops
						// the scan.
						boolean excludedFlag = true;
						for(UserDomain ud : userDomainList){
							if((ud.getZuid().equals(String.valueOf(zuid)) || (ud.getZidType() == IAMUtil.ZIDType.GROUP.ordinal() && Util.GROUPAPI.isGroupMember(IAMUtil.getLong(ud.getZuid()), zuid))) && ud.getIsExcluded()){
								excludedFlag = false;
								break;
							}
						}
						if(excludedFlag)
						adlist.add(authDomain);
					}
					else{
						adlist.add(authDomain);
					}
					continue;
				}
				else if(AccountsConstants.AuthDomain.isOrgAuthDomain(authDomain.getDomainName())){
					// Role-based domains match when the name of the AuthDomain constant for the
					// user's role equals the domain name, ignoring case.
					String userRoleAuthDomain = AccountsConstants.AuthDomain.get(user.getUserRole()).name();
					if(userRoleAuthDomain.equalsIgnoreCase(authDomain.getDomainName())){
						adlist.add(authDomain);
					}
					continue;
				}
				// In custom domains, authDomainFlag records that membership was found (direct or
				// through a group), and notExcludedFlag records that no applicable exclusion was
				// seen.
				boolean notExcludedFlag = true;
				boolean authDomainFlag = false;

				UserDomain userDomain = (UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(user.getZaid(),authDomain.getDomainName(), zuid));
				if(userDomain != null){
					authDomainFlag = true;
					// Exclusions on rows count only when exclusionFlag is true; with false, an
					// excluded row still proves membership.
					if(exclusionFlag && userDomain.getIsExcluded()){
						notExcludedFlag = false;
					}
				}
				if(notExcludedFlag){
					// Group rows are fetched page by page with hasNext and next, filtered by the
					// GROUP zid type, and checked for membership one at a time.
					Accounts.UserDomainURI userDomainUri = Accounts.getUserDomainURI(user.getZaid(),authDomain.getDomainName()).
							getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDOMAIN.ZID_TYPE, IAMUtil.ZIDType.GROUP.ordinal())).build();
					while(userDomainUri.hasNext()){
						UserDomain[] userDomainList = null;
						try{
							userDomainList = userDomainUri.next();
						}catch (ResourceException e){
							LOGGER.log(Level.SEVERE,"Exception while fetching all userdomains associated to authdomain", e);
						}
						if(userDomainList != null){
							for(UserDomain ud : userDomainList){
								if(Util.GROUPAPI.isGroupMember(IAMUtil.getLong(ud.getZuid()), zuid)){
									authDomainFlag = true;
									if(exclusionFlag && ud.getIsExcluded()){
										notExcludedFlag = false;
										break;
									}
								}
							}
						}else {
							break;
						}
						// Keep scanning only while an exclusion could still be found
						if(authDomainFlag && (!exclusionFlag || !notExcludedFlag)){
							break;
						}
					}
				}
				// Example: the user has a direct row that is not excluded, but belongs to a group
				// whose row is excluded. With exclusionFlag true the domain is left out; with
				// false it is included.
				if(authDomainFlag && notExcludedFlag){
					adlist.add(authDomain);
				}
			}
			// An empty result becomes null, matching the other "nothing found" returns.
			if(!adlist.isEmpty()){
				return adlist;
			}
		}
		return null;
	}

	public List<String> getAuthDomainNamesInOrder(long zoid) throws IAMException {
		// The order is one comma-joined string stored in the org configuration under
		// "authdomains.order", and is split back into names on read.
		AccountConfiguration conf = (AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zoid, "authdomains.order"));
		if(conf != null){
			return URI.split(conf.getConfigValue(),",");
		}
		return null;
	}

	public boolean updateAuthDomainNamesInOrder(long zoid, List<String> authDomainNamesInOrder) throws IAMException {
		// Joins the names with commas and stores them under the same key through POSTonPUT. No
		// permission check is made here.
		String authDomainsString = URI.concat(authDomainNamesInOrder,",");
		RestProtoUtil.POSTonPUT(Accounts.getAccountConfigurationURI(zoid, "authdomains.order"), AccountConfiguration.newBuilder().setConfigValue(authDomainsString).build());
		return true;
	}

	@Override
	public List<AuthDomain> getUserAuthDomains(long zuid) throws IAMException {
		// Delegates with exclusions honoured, through Util.authDomainAPI rather than this
		// instance.
		return Util.authDomainAPI.getUserAuthDomains(zuid, true);
	}

	@Override
	public Map<String,String> getAuthDomainPolicyValue(long zoid, String domainName) throws IAMException {
		// Builds a key-to-value map from every policy row, where a repeated key keeps the last
		// value. No rows gives null.
		AuthDomainPolicy[] policies = (AuthDomainPolicy[]) RestProtoUtil.GETS(Accounts.getAuthDomainPolicyURI(zoid,domainName));
		if(policies != null && policies.length >= 1){
			Map<String,String> policyMap = new HashMap<>();
			for(AuthDomainPolicy policy : policies) {
				policyMap.put(policy.getPolicyKey(), policy.getPolicyValue());
			}
			return policyMap;
		}
		return null;
	}

	public boolean updateAuthDomainPolicy(long zoid, String domainName, String policyName, String policyValue) throws IAMException {
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false, null)){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		// The policy name sets both the URI segment and the message key, so the two always agree.
		RestProtoUtil.POSTonPUT(Accounts.getAuthDomainPolicyURI(zoid,domainName,policyName), AuthDomainPolicy.newBuilder().setPolicyKey(policyName).setPolicyValue(policyValue).build());
		return true;
	}

	public boolean deleteAuthDomainPolicy(long zoid, String domainName, String policyName, String policyValue) throws IAMException {
		if(! CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false, null)){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		return RestProtoUtil.DELETE(Accounts.getAuthDomainPolicyURI(zoid,domainName,policyName));
	}

	public boolean addUserToMultipleAuthDomains(long zoid, long zuid, List<String> authDomains) throws IAMException {
		// Passes for callers whose role check succeeds, or for a user adding themselves.
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false, null) &&
		(IAMUtil.getCurrentUser() == null || IAMUtil.getCurrentUser().getZUID() != zuid)){
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		UserDomain.Builder userDomain = UserDomain.newBuilder().setZuid(String.valueOf(zuid));
		if(authDomains != null){
				// Each domain gets its own POST. If one fails, the exception ends the loop, and
				// the earlier POSTs are not rolled back. A null list returns false.
				for(String authDomain: authDomains){
					Accounts.UserDomainURI uri = Accounts.getUserDomainURI(zoid,authDomain);
					RestProtoUtil.POST(uri, userDomain.build());
				}
				return true;
		}
		return false;
	}

	@Deprecated
	public String generateDeviceAppToken(long zaaid, String mdmDeviceID) throws IAMException {
		// Kept for older callers: uses orgType -1 and the default domain.
		return generateDeviceAppToken(-1, zaaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, mdmDeviceID);
	}

	public String generateDeviceAppToken(int orgType, long zaaid, String authDomain, String mdmDeviceID) throws IAMException {
		// An invalid id or device id throws Z103 before any lookup.
		if(!Util.isValid(zaaid) || !Util.isValid(mdmDeviceID)) {
			throw new IAMException(IAMException.IAMErrorCode.Z103);
		}
		try{
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			// An application id that maps to no org throws AA103.
			if(zaid == null) {
				throw new IAMException(IAMException.IAMErrorCode.AA103);
			}
			AuthorizedDevices.Builder auz = AuthorizedDevices.newBuilder().setMdmToken(mdmDeviceID);
			// If the target domain is missing, the default one is created on demand; any other
			// missing name is logged and throws Z103.
			if(RestProtoUtil.GET(Accounts.getAuthDomainURI(zaid, authDomain)) == null){
				if(authDomain.equalsIgnoreCase(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME)){
					RestProtoUtil.POST(Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME),AuthDomain.newBuilder().setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
				}else {
					LOGGER.log(Level.INFO,"NO such authdomain created {0}", authDomain);
					throw new IAMException(IAMException.IAMErrorCode.Z103);
				}
			}
			// Returns the resource instance string of the created device row.
			return RestProtoUtil.POST(Accounts.getAuthorizedDevicesURI(zaid, authDomain), auz.build()).getResourceInstance();
		}
		catch (Exception e){
			LOGGER.log(Level.WARNING, "Exception while generating app token", e);
			if(e instanceof IAMException){
				throw e;
			}
		}
		throw new IAMException(IAMException.IAMErrorCode.Z103);
	}

	public boolean deleteDeviceAppToken(long zaaid, String mdmDeviceID) throws IAMException {
		if(!Util.isValid(zaaid) || !Util.isValid(mdmDeviceID)) {
			throw new IAMException(IAMException.IAMErrorCode.Z103);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// The device is found by MDM_TOKEN across all domains of the org, with a placeholder in
		// place of the domain name.
		return RestProtoUtil.DELETE(Accounts.getAuthorizedDevicesURI(zaid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHORIZEDDEVICES.MDM_TOKEN,mdmDeviceID)).build());
	}

	public boolean updateDeviceAppTokenStatus(long zaaid, String mdmDeviceID, int status) throws IAMException {
		// A status that does not map to a known DeviceTokenStatus throws Z103 before any request.
		AccountsConstants.DeviceTokenStatus tokenStatus = AccountsConstants.DeviceTokenStatus.getDeviceTokenStatus(status);
		if(tokenStatus == null){
			throw new IAMException(IAMException.IAMErrorCode.Z103);
		}
		AuthorizedDevices.Builder auz = AuthorizedDevices.newBuilder().setStatus(status);
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		URI updatedURI = Accounts.getAuthorizedDevicesURI(zaid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHORIZEDDEVICES.MDM_TOKEN, mdmDeviceID)).build();
		try {
			updatedURI.PUT(auz.build());
			// Success is read back from the updated messages. It is true only if the first updated
			// row now holds the requested status. A null list returns false, and an empty one
			// throws inside the try and also returns false.
			List<Message> updatedMessage = updatedURI.getUpdatedMessages(false);
			if( updatedMessage == null){
				return false;
			}
			AuthorizedDevices updatedDeviceDetails = (AuthorizedDevices)updatedMessage.get(0);
			return updatedDeviceDetails.getStatus() == status;
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE," Exception while updating status ",e);
			return false;
		}
	}

	public String regenerateDeviceAppToken(long zaaid, String mdmDeviceID) throws IAMException {
		if(!Util.isValid(zaaid) || !Util.isValid(mdmDeviceID)) {
			return null;
		}
		try
		{
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			AuthorizedDevices.Builder auz = AuthorizedDevices.newBuilder();
			Accounts.AuthorizedDevicesURI uri = Accounts.getAuthorizedDevicesURI(zaid, "_@DOUBLE_SLASH@").getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.AUTHORIZEDDEVICES.MDM_TOKEN,mdmDeviceID)).build();
			// The PUT sends an empty message with the X-Change-ApiToken attribute set to true, and
			// the new token is then read with a fresh GET on the same URI. Invalid input or a
			// ResourceException returns null.
			RestProtoUtil.PUT(uri.addAttribute("X-Change-ApiToken","true"),auz.build());
			return uri.GET().getApiToken();
		}
		catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Exception while generating app token", e);
		}
		return null;
	}

	public List<String> getAuthorizedDevicesForAuthDomain(long zoid , String authdomain) throws IAMException{
		try {
			if (zoid == -1) {
				return null;
			}
			// Devices are listed only when the domain's RESTRICTED_DEVICE_ACCESS policy parses to
			// 1; otherwise, or for zoid -1, the result is null.
			Map<String, String> policies = IAMProxy.getInstance().getAuthDomainAPI().getAuthDomainPolicyValue(zoid, authdomain);
			if(policies != null && IAMUtil.getInt(policies.get("RESTRICTED_DEVICE_ACCESS")) == 1){
				List<String> authorizedDevices = new ArrayList<>();
				AuthorizedDevices[] devices = Accounts.getAuthorizedDevicesURI(zoid, authdomain).GETS();
				if( devices != null) {
					for (AuthorizedDevices dev : devices) {
						// Tokens are stored lower-cased, so any lookup against this list must
						// lower-case the token it checks.
						authorizedDevices.add(dev.getApiToken().toLowerCase());
					}
				}
				return authorizedDevices;
			}
		}	catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Exception while getting authorizedDevices ",e);
			// A ResourceException is logged and passed to the shared helper that converts it into
			// an IAMException.
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return null;
	}


	@Override
	public int getUserDeviceStatus(String zaid, String deviceToken) throws IAMException{
		// Returns -1 for blank input or an unknown device. A ResourceException is logged and then
		// throws Z101.
		if(!Util.isValid(zaid) || !Util.isValid(deviceToken)) {
			return -1;
		}
		try{
			AuthorizedDevices authdev = Accounts.getAuthorizedDevicesURI(zaid,"_@DOUBLE_SLASH@",deviceToken).GET();
			if(authdev == null){
				return -1;
			}
			return  authdev.getStatus();
		}
		catch (ResourceException e) {
			LOGGER.log(Level.WARNING,null,e);
		}
		throw new IAMException(IAMException.IAMErrorCode.Z101);
	}


	public boolean updateMFAPolicy(String zaid, String domainName, MFAPolicy policy) throws IAMException{
		try{
			// The policy is written with POSTonPUT on the domain's MFA URI. Failures are logged
			// and rethrown, so true means the write returned normally.
			RestProtoUtil.POSTonPUT(Accounts.getMFAPolicyURI(zaid,domainName),policy);
			return true;
		}
		catch(IAMException e){
			LOGGER.log(Level.WARNING,"Exception while Updateing MFA Policy ",e);
			throw e;
		}
	}

	public boolean deleteMFAPolicy(String zaid, String domainName) throws IAMException{
		// No permission check is made before the delete; the boolean comes from
		// RestProtoUtil.DELETE.
		return RestProtoUtil.DELETE(Accounts.getMFAPolicyURI(zaid,domainName));
	}

	@Override
	public MFAPolicy getMFAPolicy(String zaid, String domainName) throws IAMException {
		// Returns the fetched MFA policy, cast from whatever RestProtoUtil.GET yields for the
		// domain's MFA URI.
		return (MFAPolicy) RestProtoUtil.GET(Accounts.getMFAPolicyURI(zaid,domainName));

	}
}
