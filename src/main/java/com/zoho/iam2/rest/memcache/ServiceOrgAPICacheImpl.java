/*
 * Caching layer over the service-org REST API: most overrides fetch through a private delegate of
 * the parent type and then write the result, or a null marker, into the SERVICEORG cache region.
 * List lookups are stored as comma-joined ids under a list key, and each element is usually stored
 * under its own key so later single-item reads can use it. The two member-list methods differ from
 * the rest: one calls the REST layer directly, and the other reads the cache first and falls back
 * to the delegate only on an agent cache miss. The update and favicon-delete methods clear keys
 * instead of writing them.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgAPIRestProtoImpl;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.Criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceOrgAPICacheImpl extends ServiceOrgAPIRestProtoImpl {
	/**
	 * Delegate that does the real REST fetch; the overrides below call it rather than super, then
	 * add the cache writes around its result.
	 */
	private ServiceOrgAPIRestProtoImpl serviceOrgAPIImpl = new ServiceOrgAPIRestProtoImpl();
	
	@Override
	public List<ServiceOrg> getAllServiceOrgs(int orgType, long zuid) throws IAMException {
		// A non-empty result caches each org under its own key plus an id list; a null or empty
		// result caches null under the list key instead.
		List<ServiceOrg> serviceOrgs = serviceOrgAPIImpl.getAllServiceOrgs(orgType, zuid);
		if (serviceOrgs != null && serviceOrgs.size() > 0) {
			// Six characters per org is only a starting capacity; the builder grows past it, so
			// long ids are not cut off.
			StringBuilder sb = new StringBuilder(serviceOrgs.size() * 6);
			for (ServiceOrg serviceOrg : serviceOrgs) {
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, serviceOrg.getZSOID()), serviceOrg);
				// The comma is added before every id except the first, so zsoids 11, 12, 13 become
				// "11,12,13" with no trailing separator.
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(serviceOrg.getZSOID());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid), sb.toString());
		} else {
			// Diagnostic logging runs only when the config value is exactly "true" and the org
			// type is PHONEBRIDGE; the new Exception is never thrown and only supplies the
			// caller's stack trace to the log.
			if ("true".equals(AccountsConfiguration.getConfigurationValue("debug.sorg.allsorg.type")) && (orgType == AccountsConstants.OrgType.PHONEBRIDGE.getType())) {
				String msg = "All Sorgs for Zuid : " + zuid + " Set null ";
				LOGGER.log(Level.INFO, msg, new Exception());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid), null);
		}
		return serviceOrgs;
	}

	@Override
	public ServiceOrg getServiceOrg(int orgType, long zsoid) throws IAMException {
		ServiceOrg serviceOrg = serviceOrgAPIImpl.getServiceOrg(orgType, zsoid);
		// The org is cached under the requested orgType and zsoid before the type check below, so
		// that write also happens when the method then returns null.
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, zsoid), serviceOrg);
		if(serviceOrg != null && serviceOrg.getOrgType() != orgType){
			LOGGER.log(Level.WARNING, "ZSOID is not part of the given OrgType. ZSOID : {0}, Org Type : {1}, Wrong Type : {2}", new Object[] {zsoid, serviceOrg.getOrgType(), orgType});
			serviceOrg = null;
		}
		return serviceOrg;
	}

	@Override
	public ServiceOrg getDefaultServiceOrg(int orgType, long zuid, int environment) throws IAMException {
		ServiceOrg serviceOrg = serviceOrgAPIImpl.getDefaultServiceOrg(orgType, zuid, environment);
		if (serviceOrg != null) {
			// Only the ZSOID is cached, as text, not the whole org object.
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment), String.valueOf(serviceOrg.getZSOID()));
			// Production lookups also fill a second key that has no environment part, so both key
			// forms resolve to the same ZSOID, or to null when no default org exists.
			if (environment == AccountsConstants.Environment.PRODUCTION.getasInt()) {
				MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheInternalUtil.getDefaultServiceOrgKey(orgType, zuid), String.valueOf(serviceOrg.getZSOID()));
			}
		} else {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment), null);
			if (environment == AccountsConstants.Environment.PRODUCTION.getasInt()) {
				MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheInternalUtil.getDefaultServiceOrgKey(orgType, zuid), null);
			}
		}
		return serviceOrg;
	}

	@Override
	public ServiceOrg getServiceOrgByZAID(int orgType, long zaid) throws IAMException {
		ServiceOrg serviceOrg = serviceOrgAPIImpl.getServiceOrgByZAID(orgType, zaid);
		// A hit fills two entries: ZAID to ZSOID as text, and the full org under its ZSOID key.
		if (serviceOrg != null) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgByZAIDKey(orgType, zaid), String.valueOf(serviceOrg.getZSOID()));
			MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, serviceOrg.getZSOID()), serviceOrg);
		} else {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgByZAIDKey(orgType, zaid), null);
		}
		return serviceOrg;
	}

	@Override
	public ServiceOrgMember getMember(int orgType, long zsoid, long zuid) throws IAMException {
		ServiceOrgMember member = serviceOrgAPIImpl.getMember(orgType, zsoid, zuid);
		// The config value defaults to "false" when unset, so the SEVERE log appears only when the
		// flag is enabled and the member was not found.
		if(member == null && (Boolean.valueOf(AccountsConfiguration.getConfiguration("debug.appaccount.null.issue",	"false")))){
			
			LOGGER.log(Level.SEVERE, "Setting Null for Account Member {0}, {1}, {2}", new Object[] {orgType, zsoid, zuid } );
		}
		// The member is cached even when null, so a missing member is recorded under its key too.
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zsoid, zuid), member);
		return member;
	}

	@Override
	public long getMemberCount(int orgType, long zsoid) throws IAMException {
		long count = serviceOrgAPIImpl.getMemberCount(orgType, zsoid);
		// The count is cached as its decimal text.
		MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMembersCountKey(orgType, zsoid), String.valueOf(count));
		return count;
	}

	@Override
	public List<ServiceOrgMember> getMembers(int orgType, long zsoid, int userRole, int start, int limit) throws IAMException {
		// The URI is built from the converted org type, while the original orgType is still passed
		// along and used for the cache keys.
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType);
		AccountsInternal.ServiceOrgMemberURI uri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, zsoid, orgType);
		// -1 means no role filter; any other value adds a USER_ROLE criteria, and that role value
		// is also part of the list cache key below.
		if (userRole != -1) {
			uri.getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.USER_ROLE, userRole));
		}
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] soms = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[]) RestProtoUtil.getAllMessages(uri);
		// A null REST result caches null for this role's list and returns null without calling the
		// loader.
		if (soms == null) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, userRole), null);
			return null;
		}
		StringBuilder zuidsSB = new StringBuilder();
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : soms) {
			if (zuidsSB.length() > 0) {
				zuidsSB.append(',');
			}
			zuidsSB.append(member.getZuid());
		}
		// Every matching zuid is cached as one comma-joined string; paging by start and limit is
		// applied afterwards by the loader, so the cached list is not limited to the requested
		// page.
		MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, userRole), zuidsSB.toString());
		return MemCacheUtil.loadServiceOrgMembers(null, orgType, zsoid, zuidsSB.toString(), start, limit, true);
	}

	@Override
	public List<ServiceOrgMember> getMembers(int orgType, long zsoid, Long[] zuids) throws IAMException {
		// An empty array returns null; more than 1000 zuids throws U122, while exactly 1000 is
		// accepted.
		if (zuids.length < 1) {
			return null;
		} else if (zuids.length > 1000) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		try {
			// Members are read from the cache first, and the delegate is called only if this load
			// throws.
			return MemCacheUtil.loadServiceOrgMembers(null, orgType, zsoid, Arrays.asList(zuids), false);
		} catch (IAMException ex) {
			// Only AGENT_CACHE_MISS_404 triggers the fallback fetch; any other IAMException is
			// rethrown unchanged.
			if (IAMException.IAMErrorCode.AGENT_CACHE_MISS_404 == ex.getErrorCodeObj()) {
				List<ServiceOrgMember> members = serviceOrgAPIImpl.getMembers(orgType, zsoid, zuids);
				if (members != null) {
					// Each fetched member is cached under its own zuid key, so a repeat call can
					// be served by the loader.
					for (ServiceOrgMember som : members) {
						MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zsoid, som.getZUID()), som);
					}
				}
				return members;
			}
			throw ex;
		}
	}

	@Override
	public ServiceOrgDomain getDomain(int orgType, String domain) throws IAMException {
		ServiceOrgDomain sod = serviceOrgAPIImpl.getDomain(orgType, domain);
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainKey(orgType, domain), sod);
		return sod;
	}

	@Override
	public List<ServiceOrgDomain> getDomains(int orgType, long zsoid) throws IAMException {
		List<ServiceOrgDomain> domainList = serviceOrgAPIImpl.getDomains(orgType, zsoid);
		if (domainList != null && domainList.size() > 0) {
			StringBuilder sb = new StringBuilder(domainList.size() * 6);
			for (ServiceOrgDomain sod : domainList) {
				// Each domain is cached under its domain-name key, and the names are joined with
				// commas for the list key.
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainKey(orgType, sod.getDomain()), sod);
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(sod.getDomain());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainListKey(orgType, zsoid), sb.toString());
		} else {
			// Null is stored for an empty or null domain list using put rather than putString.
			MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainListKey(orgType, zsoid), null);
		}
		return domainList;
	}

	@Override
	public VO getServiceOrgProperties(int orgType, long zsoid) throws IAMException {
		VO vo = serviceOrgAPIImpl.getServiceOrgProperties(orgType, zsoid);
		// The properties object is cached as returned, whether null or not.
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgProperties(orgType, zsoid), vo);
		return vo;
	}

	@Override
	public List<Long> getServiceOrgZAIDs(int orgType, long zsoid) throws IAMException {
		List<Long> serviceOrgZAIDs = serviceOrgAPIImpl.getServiceOrgZAIDs(orgType, zsoid);
		// A non-null but empty list is cached as an empty string, not as null, so it differs from
		// the null case below.
		if (serviceOrgZAIDs != null) {
			StringBuilder sb = new StringBuilder();
			for (Long zaid : serviceOrgZAIDs) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(zaid);
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgZAIDListKey(orgType, zsoid), sb.toString());
		} else {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgZAIDListKey(orgType, zsoid), null);
		}
		return serviceOrgZAIDs;
	}

	@Override
	public long getZAID(int orgType, long zsoid) throws IAMException {
		long zaid = serviceOrgAPIImpl.getZAID(orgType, zsoid);
		// -1 is the not-found value; it is cached as null rather than as the text "-1".
		if (zaid != -1) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDZAIDKey(orgType, zsoid), String.valueOf(zaid));
		} else {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDZAIDKey(orgType, zsoid), null);
		}
		return zaid;
	}

	@Override
	public int getRunAsGroupServiceOrgType(long zsoid) throws IAMException {
		int orgType = serviceOrgAPIImpl.getRunAsGroupServiceOrgType(zsoid);
		// The org-type key depends on zsoid alone; a result of -1 is stored as null, any other
		// value as its decimal text.
		MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDOrgTypeKey(zsoid), ((orgType == -1) ? null : String.valueOf(orgType)));
		return orgType;
	}

	@Override
	public List<String> getAccountNames(int orgType, long zsoid, int accountType) throws IAMException {
		List<String> properties = serviceOrgAPIImpl.getAccountNames(orgType, zsoid, accountType);
		if (properties != null) {
			// Account names are joined with "," through VO.concatList before caching.
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAccountNamesKey(orgType, zsoid, accountType), VO.concatList(",", properties));
		} else {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAccountNamesKey(orgType, zsoid, accountType), null);
		}
		return properties;
	}

	@Override
	public List<ServiceOrg> getServiceOrgs(int orgType, int accountType, String accountName) throws IAMException {
		List<ServiceOrg> serviceOrgs = serviceOrgAPIImpl.getServiceOrgs(orgType, accountType, accountName);
		// Only ZSOIDs are cached for this lookup, under a key made from orgType, accountType and
		// accountName; the org objects themselves are not written here.
		if (serviceOrgs != null) {
			StringBuilder zsoidsSB = new StringBuilder();
			for (ServiceOrg so : serviceOrgs) {
				if (zsoidsSB.length() > 0) {
					zsoidsSB.append(',');
				}
				zsoidsSB.append(so.getZSOID());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgListByAccountName(orgType, accountType, accountName), zsoidsSB.toString());
		} else {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgListByAccountName(orgType, accountType, accountName), null);
		}
		return serviceOrgs;
	}

	@Override
	public boolean isServiceOrgLogoExist(int orgType, long zsoid) throws IAMException {
		boolean serviceOrgLogoExists = serviceOrgAPIImpl.isServiceOrgLogoExist(orgType, zsoid);
		// This logo key is built from zsoid alone, while the info key in getServiceOrgLogoInfo
		// also uses orgType.
		MemCacheKey mkey = MemCacheConstants.getServiceOrgLogoKey(zsoid);
		// The boolean is cached as the text "true" or "false".
		MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, mkey, String.valueOf(serviceOrgLogoExists));
		return serviceOrgLogoExists;
	}

	@Override
	public VOMap<Object> getServiceOrgLogoInfo(int orgType, long zsoid) throws IAMException {
		VOMap<Object> logoInfo = serviceOrgAPIImpl.getServiceOrgLogoInfo(orgType, zsoid);
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgLogoInfoKey(orgType, zsoid), logoInfo);
		return logoInfo;
	}

	@Override
	public boolean updateServiceOrgAddress(int orgType, long zsoid, int addressType, Address address) throws IAMException {
		boolean result = serviceOrgAPIImpl.updateServiceOrgAddress(orgType, zsoid, addressType, address);
		// The address entry is cleared only after a successful update, so the next
		// getServiceOrgAddress call reloads it; a failed update leaves the cached address as it
		// was.
		if (result) {
			MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAddressKey(orgType, zsoid, addressType));
		}
		return result;
	}

	@Override
	public Address getServiceOrgAddress(int orgType, long zsoid, int addressType) throws IAMException {
		Address address = serviceOrgAPIImpl.getServiceOrgAddress(orgType, zsoid, addressType);
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAddressKey(orgType, zsoid, addressType), address);
		return address;
	}

	@Override
	public List<ServiceOrg> _getServiceOrgs(int orgType, Long[] zsoids) throws IAMException {
		// A null or empty zsoid array returns null without calling the delegate or touching the
		// cache.
		if (zsoids == null || zsoids.length < 1) {
			return null;
		}
		List<ServiceOrg> list = serviceOrgAPIImpl._getServiceOrgs(orgType, zsoids);
		// Holds the ZSOIDs the delegate actually returned, so each requested id that is absent can
		// be cached as null below.
		List<Long> fetchedZSOIDs = new ArrayList<Long>(zsoids.length);
		if (list != null) {
			for (ServiceOrg sorg : list) {
				fetchedZSOIDs.add(sorg.getZSOID());
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, sorg.getZSOID()), sorg);
			}
		}
		// add null to zsoids not fetched by _getServiceOrgs
		for (Long zsoid : zsoids) {
			// Example: requesting 5, 6 and 7 and getting back orgs 5 and 7 caches null for 6.
			// contains scans this list, so the cost grows with requested times fetched.
			if (!fetchedZSOIDs.contains(zsoid)) {
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, zsoid), null);
			}
		}
		return list;
	}

	@Override
	public boolean isServiceOrgFaviconExist(int orgType, long zsoid) throws IAMException {
		boolean isFavIconExist = serviceOrgAPIImpl.isServiceOrgFaviconExist(orgType, zsoid);
		// Both outcomes are cached as text, "true" or "false", so a missing favicon is recorded as
		// well.
		if (isFavIconExist) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zsoid), "true");
		} else {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zsoid), "false");
		}
		return isFavIconExist;
	}

	@Override
	public boolean deleteServiceOrgFavicon(int orgType, long zsoid) throws IAMException {
		// A -1 zsoid or org type returns false right away, with no delegate call and no cache
		// clear.
		if (zsoid == -1 || orgType == -1) {
			return false;
		}
		boolean result = serviceOrgAPIImpl.deleteServiceOrgFavicon(orgType, zsoid);
		// Both keys are cleared whatever the delete result is: the favicon flag in SERVICEORG and
		// the last-modified entry in the PHOTO region, which is keyed by the zsoid text.
		MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zsoid));
		MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(String.valueOf(zsoid)));
		return result;
	}

	@Override
	public Invitation getInvitation(int orgType, long zsoid, String emailId) throws IAMException {
		Invitation inv = serviceOrgAPIImpl.getInvitation(orgType, zsoid, emailId);
		// Only a found invitation is cached; a null result writes nothing, unlike getMember, which
		// caches null.
		if (inv != null) {
			MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceKey(zsoid, emailId, orgType), inv);
		}
		return inv;
	}

	@Override
	public List<Invitation> getInvitations(int orgType, long zsoid) throws IAMException {
		List<Invitation> invList = serviceOrgAPIImpl.getInvitations(orgType, zsoid);
		if (invList != null) {
			StringBuilder sb = new StringBuilder();
			// Each invitation is cached under its email id key, and the email ids are joined with
			// commas for the list key.
			for (Invitation inv : invList) {
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceKey(zsoid, inv.getEmailId(), orgType), inv);
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(inv.getEmailId());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceListKey(zsoid, orgType), sb.toString());
		} else {
			// A null list caches null for the list key, and no per-invitation entries are written.
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceListKey(zsoid, orgType), null);
		}
		return invList;
	}

	/**
	 * Shared by all instances; used by the debug logs in getAllServiceOrgs and getMember and by
	 * the warning in getServiceOrg.
	 */
	private static final Logger LOGGER = Logger.getLogger(ServiceOrgAPICacheImpl.class.getName());

}
