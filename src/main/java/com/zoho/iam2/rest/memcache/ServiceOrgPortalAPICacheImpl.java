/*
 * Wraps a REST-backed service-org client so that every lookup first goes to the backend and then
 * writes its result into memcache under the SERVICEORG group, with keys built by
 * MemCacheConstants. Reads of a single object store that object under its own key. List reads also
 * store a comma-joined string of member IDs under a separate list key, so a later reader can
 * rebuild the list from per-item entries. Empty or not-found results are mostly written as null so
 * the absence is recorded too. Write methods clear the affected keys rather than refilling them,
 * leaving the next read to repopulate from the backend.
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
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.ServiceOrgPortalAPIRestProtoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delegates to the REST implementation and stores the fetched results in memcache.
 */
public class ServiceOrgPortalAPICacheImpl extends ServiceOrgPortalAPIRestProtoImpl {

	/**
	 * Every backend call goes through this separate instance rather than through super, so
	 * overridden methods never call back into this caching class.
	 */
	private ServiceOrgPortalAPIRestProtoImpl serviceOrgAPIImpl = new ServiceOrgPortalAPIRestProtoImpl();
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ServiceOrgAPICacheImpl.class.getName());

	/**
	 * Caches each org under its per-org key and then the comma-joined ZSOID list under a key
	 * scoped to orgType and zuid. A null or empty result writes null to the list key and leaves no
	 * per-org entries.
	 */
	@Override
	public List<ServiceOrg> getAllServiceOrgs(int orgType, long zuid) throws IAMException {
		List<ServiceOrg> serviceOrgs = serviceOrgAPIImpl.getAllServiceOrgs(orgType, zuid);
		if(serviceOrgs != null && serviceOrgs.size() > 0) {
			// Initial capacity is only a size hint of six characters per ID; the builder grows as
			// needed.
			StringBuilder sb = new StringBuilder(serviceOrgs.size() * 6);
			for (ServiceOrg serviceOrg : serviceOrgs) {
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, serviceOrg.getZSOID()), serviceOrg);
				if(sb.length() > 0) {
					sb.append(',');
				}
				sb.append(serviceOrg.getZSOID());
			}
			// For orgs with ZSOIDs 10 and 20 the stored list value is "10,20".
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid), sb.toString());
		}
		else {
                        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid), null);
                }
		return serviceOrgs;
	}

	/**
	 * The org is cached under the requested orgType key before the type check, so the stored value
	 * is whatever the backend returned, including null.
	 */
	@Override
	public ServiceOrg getServiceOrg (int orgType, long zsoid) throws IAMException {
		ServiceOrg serviceOrg = serviceOrgAPIImpl.getServiceOrg(orgType, zsoid);
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, zsoid), serviceOrg);
		// A returned org whose own type differs from the requested one is logged and reported to
		// the caller as null.
		if(serviceOrg != null && serviceOrg.getOrgType() != orgType) {
			LOGGER.log(Level.WARNING, "ZSOID is not part of the given OrgType. ZSOID : {0}, Org Type : {1}, Wrong Type : {2}", new Object[] {zsoid, serviceOrg.getOrgType(), orgType});
			serviceOrg = null;
		}
		return serviceOrg;
	}
	
	/**
	 * Caches only the default org's ZSOID as a string, not the org itself, keyed by orgType, zuid
	 * and environment.
	 */
	@Override
	public ServiceOrg getDefaultServiceOrg (int orgType,long zuid,int environment) throws IAMException {
		ServiceOrg serviceOrg =serviceOrgAPIImpl.getDefaultServiceOrg(orgType, zuid, environment);
		if(serviceOrg != null) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid,environment), String.valueOf(serviceOrg.getZSOID()));
			// For the production environment a second key without the environment part is also
			// written, holding the same ZSOID or null.
			if(environment == AccountsConstants.Environment.PRODUCTION.getasInt()) {
				MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheInternalUtil.getDefaultServiceOrgKey(orgType, zuid), String.valueOf(serviceOrg.getZSOID()));
			}
		}
		else {
                        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid,environment), null);
                        if(environment == AccountsConstants.Environment.PRODUCTION.getasInt()) {
                        	MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheInternalUtil.getDefaultServiceOrgKey(orgType, zuid), null);
                        }
                }
		return serviceOrg;
	}

	/**
	 * Writes two entries on success: a ZAID-to-ZSOID mapping, and the org under its ZSOID key, so
	 * a lookup by ZAID can be followed by an org lookup. A null result writes null only to the
	 * ZAID mapping.
	 */
	@Override
	public ServiceOrg getServiceOrgByZAID (int orgType, long zaid) throws IAMException {
		ServiceOrg serviceOrg = serviceOrgAPIImpl.getServiceOrgByZAID(orgType, zaid);
		if(serviceOrg != null) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgByZAIDKey(orgType, zaid), String.valueOf(serviceOrg.getZSOID()));
			MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, serviceOrg.getZSOID()), serviceOrg);
		}
		else {
                        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgByZAIDKey(orgType, zaid), null);
                }
		return serviceOrg;
	}

	/**
	 * Caches only a found invitation; a null result writes nothing, unlike most lookups here.
	 */
	@Override
	public Invitation getInvitation (int orgType, long zsoid, String emailId) throws IAMException {
		Invitation inv = serviceOrgAPIImpl.getInvitation(orgType, zsoid, emailId);
		if(inv != null) {
			MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceKey(zsoid, emailId, orgType), inv);
		}
		return inv;
	}

	/**
	 * Each invitation is cached under a key built from zsoid, email and orgType, and the list key
	 * stores the comma-joined emails. A non-null empty list stores an empty joined string, while a
	 * null list stores null.
	 */
	@Override
	public List<Invitation> getInvitations (int orgType, long zsoid) throws IAMException {
		List<Invitation> invList = serviceOrgAPIImpl.getInvitations(orgType, zsoid);
		if(invList != null) {
			StringBuilder sb = new StringBuilder();
			for(Invitation inv : invList) {
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceKey(zsoid, inv.getEmailId(), orgType), inv);
				if(sb.length() > 0) {
					sb.append(',');
				}
				sb.append(inv.getEmailId());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceListKey(zsoid, orgType), sb.toString());
		}
		else {
                MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceListKey(zsoid, orgType), null);
            }
		return invList;
	}

	/**
	 * The member is cached even when null. When the configuration flag
	 * "debug.appaccount.null.issue" is "true", a null member is also logged at SEVERE before being
	 * stored.
	 */
	@Override
	public ServiceOrgMember getMember (int orgType, long zsoid, long zuid) throws IAMException {
		ServiceOrgMember member = serviceOrgAPIImpl.getMember(orgType, zsoid, zuid);
		if (member == null && Boolean.valueOf(AccountsConfiguration.getConfiguration("debug.appaccount.null.issue", "false"))) {
			LOGGER.log(Level.SEVERE, "Setting Null for Account Member {0}, {1}, {2}", new Object[] {orgType, zsoid, zuid});
		}
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zsoid, zuid), member);
		return member;
	}

	/**
	 * The count is stored as its decimal string form, for example 42 becomes "42".
	 */
	@Override
	public long getMemberCount(int orgType, long zsoid) throws IAMException
	{
		long count = serviceOrgAPIImpl.getMemberCount(orgType, zsoid);
		MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMembersCountKey(orgType, zsoid), String.valueOf(count));
		return count;
	}
	
	/**
	 * The list key includes orgType, zsoid and userRole but not start or limit, so it holds the
	 * IDs of the most recently fetched page for that role. A null result stores null under the
	 * list key.
	 */
	@Override
	public List<ServiceOrgMember> getMembers (int orgType, long zsoid,int userRole,int start,int limit) throws IAMException {
		List<ServiceOrgMember> members = serviceOrgAPIImpl.getMembers(orgType, zsoid, userRole, start, limit);
		if(members == null) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, userRole), null);
		}
		else {
			// Members are gathered into one map and written with a single putMultiVO call instead
			// of one put per member.
			HashMap<MemCacheKey, VO> membersMap = new HashMap<MemCacheKey, VO>(members.size());
			StringBuilder zuidsSB = new StringBuilder();
			for (ServiceOrgMember member : members) {
				membersMap.put(MemCacheConstants.getServiceOrgMemberKey(orgType, zsoid, member.getZUID()), member);
				if(zuidsSB.length() > 0) {
					zuidsSB.append(',');
				}
				// For members with zuids 11 and 12 the list value becomes "11,12".
				zuidsSB.append(member.getZUID());
			}
			MemCacheInternalUtil.putMultiVO(MemCacheConstants.SERVICEORG, membersMap);
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberListKey(orgType, zsoid, userRole), zuidsSB.toString());
		}
		return members;
	}

	/**
	 * Unlike the other reads, this one tries the cache layer first and only calls the backend on a
	 * miss.
	 */
	@Override
	public List<ServiceOrgMember> getMembers (int orgType, long zsoid, Long[] zuids) throws IAMException
	{
		// An empty array returns null without any lookup; a null array fails here on the length
		// read.
		if(zuids.length < 1) {
			return null;
		}
		// More than 1000 IDs is rejected with U122 before any cache or backend access, so 1000 is
		// the largest accepted batch.
		if(zuids.length > 1000) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		try {
		
			// Loads the members through MemCacheUtil using the current client portal ZAID taken
			// from Util, passing false as the last argument.
			return MemCacheUtil.loadServiceOrgMembers(Util.getCurrentClientPortalZAID(), orgType, zsoid, Arrays.asList(zuids), false);
		}
		catch (IAMException ex) {
			// Only AGENT_CACHE_MISS_404 falls back to the backend; any other IAMException is
			// rethrown unchanged.
			if(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404 == ex.getErrorCodeObj()) {
				List<ServiceOrgMember> members = serviceOrgAPIImpl.getMembers(orgType, zsoid, zuids);
				if(members != null) {
					for (ServiceOrgMember som : members) {
						// Fallback results are cached per member only; no list key is written for
						// an arbitrary ID set.
						MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zsoid, som.getZUID()), som);
					}
				}
				return members;
			}
			else {
				throw ex;
			}
		}
	}

	/**
	 * The domain record is cached under its orgType and domain name key, null included.
	 */
	@Override
	public ServiceOrgDomain getDomain (int orgType, String domain) throws IAMException {
		ServiceOrgDomain sod = serviceOrgAPIImpl.getDomain(orgType, domain);
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainKey(orgType, domain), sod);
		return sod;
	}

	/**
	 * Each domain is cached under its own name key and the names are joined into the list key. A
	 * null or empty result goes through put rather than putString on the list key.
	 */
	@Override
	public List<ServiceOrgDomain> getDomains(int orgType, long zsoid) throws IAMException {
		List<ServiceOrgDomain> domainList = serviceOrgAPIImpl.getDomains(orgType, zsoid);
		if(domainList != null && domainList.size() > 0) {
			StringBuilder sb = new StringBuilder(domainList.size() * 6);
			for (ServiceOrgDomain sod : domainList) {
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainKey(orgType, sod.getDomain()), sod);
				if(sb.length() > 0) {
					sb.append(',');
				}
				sb.append(sod.getDomain());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainListKey(orgType, zsoid), sb.toString());
		}
		else {
                        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainListKey(orgType, zsoid), null);
                }
		return domainList;
	}

	@Override
	public VO getServiceOrgProperties(int orgType, long zsoid) throws IAMException {
		// The properties VO is stored as returned, null included.
		VO vo = serviceOrgAPIImpl.getServiceOrgProperties(orgType, zsoid);
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgProperties(orgType, zsoid), vo);
		return vo;
	}

	/**
	 * Only the comma-joined ZAIDs are cached, with no per-ZAID entries; a null list writes null.
	 */
	@Override
	public List<Long> getServiceOrgZAIDs(int orgType, long zsoid) throws IAMException {
		List<Long> serviceOrgZAIDs = serviceOrgAPIImpl.getServiceOrgZAIDs(orgType, zsoid);
		if(serviceOrgZAIDs != null) {
			StringBuilder sb = new StringBuilder();
			for (Long zaid : serviceOrgZAIDs) {
				if(sb.length() > 0) {
					sb.append(',');
				}
				sb.append(zaid);
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgZAIDListKey(orgType, zsoid), sb.toString());
		}
		else {
                        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgZAIDListKey(orgType, zsoid), null);
                }
		return serviceOrgZAIDs;
	}

	/**
	 * A backend result of -1 is taken as no ZAID and cached as null instead of the string "-1".
	 */
	@Override
	public long getZAID(int orgType, long zsoid) throws IAMException {
		long zaid = serviceOrgAPIImpl.getZAID(orgType, zsoid);
		if(zaid != -1) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDZAIDKey(orgType, zsoid), String.valueOf(zaid));
		}
		else {
                MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDZAIDKey(orgType, zsoid), null);
            }
		return zaid;
	}

	@Override
	public int getRunAsGroupServiceOrgType(long zsoid) throws IAMException {
		// Same -1 convention: -1 caches null, any other type is cached as its decimal string.
		int orgType = serviceOrgAPIImpl.getRunAsGroupServiceOrgType(zsoid);
		MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDOrgTypeKey(zsoid), orgType == -1 ? null : String.valueOf(orgType));
		return orgType;
	}

	@Override
	public List<String> getAccountNames (int orgType, long zsoid, int accountType) throws IAMException {
		// Names are joined with "," by VO.concatList. Names that contain commas would not split
		// back cleanly.
		List<String> properties = serviceOrgAPIImpl.getAccountNames(orgType, zsoid, accountType);
		if(properties != null) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAccountNamesKey(orgType, zsoid, accountType), VO.concatList(",", properties));
		}
		else {
                        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAccountNamesKey(orgType, zsoid, accountType), null);
                }
		return properties;
	}

	/**
	 * Only the comma-joined ZSOIDs are cached under the account-name key; the org objects
	 * themselves are not put into the cache here.
	 */
	@Override
	public List<ServiceOrg> getServiceOrgs (int orgType, int accountType, String accountName) throws IAMException {
		List<ServiceOrg> serviceOrgs = serviceOrgAPIImpl.getServiceOrgs(orgType, accountType, accountName);
		if(serviceOrgs != null) {
			StringBuilder zsoidsSB = new StringBuilder();
			for (ServiceOrg so : serviceOrgs) {
				if(zsoidsSB.length() > 0) {
					zsoidsSB.append(',');
				}
				zsoidsSB.append(so.getZSOID());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgListByAccountName(orgType, accountType, accountName), zsoidsSB.toString());
		}
		else {
                MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgListByAccountName(orgType, accountType, accountName), null);
            }
		return serviceOrgs;
	}

	@Override
	public boolean isServiceOrgLogoExist(int orgType,long zsoid) throws IAMException {
		boolean serviceOrgLogoExists = serviceOrgAPIImpl.isServiceOrgLogoExist(orgType, zsoid);
		MemCacheKey mkey = MemCacheConstants.getServiceOrgLogoKey(zsoid);
		// The boolean is stored as "true" or "false".
		MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, mkey, String.valueOf(serviceOrgLogoExists));
		return serviceOrgLogoExists;
	}

	@Override
	public VOMap<Object> getServiceOrgLogoInfo(int orgType, long zsoid) throws IAMException {
		VOMap<Object> logoInfo = serviceOrgAPIImpl.getServiceOrgLogoInfo(orgType, zsoid);
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgLogoInfoKey(orgType, zsoid), logoInfo);
		return logoInfo; 
	}
	
	/**
	 * The address key is cleared only on a successful update, so the next getServiceOrgAddress
	 * call refetches and recaches it. A failed update leaves any cached address in place.
	 */
	@Override
	public boolean updateServiceOrgAddress (int orgType, long zsoid, int addressType, Address address) throws IAMException {
		boolean result = serviceOrgAPIImpl.updateServiceOrgAddress(orgType, zsoid, addressType, address);
		if(result) {
			MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAddressKey(orgType, zsoid, addressType));
		}
		return result;
	}

	@Override
	public Address getServiceOrgAddress (int orgType, long zsoid, int addressType) throws IAMException {
		Address address = serviceOrgAPIImpl.getServiceOrgAddress(orgType, zsoid, addressType);
		MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAddressKey(orgType, zsoid, addressType), address);
		return address;
	}

	/**
	 * Batch org lookup that records both hits and misses in the per-org keys. A null or empty ID
	 * array returns null without calling the backend.
	 */
	@Override
	public List<ServiceOrg> _getServiceOrgs (int orgType, Long[] zsoids) throws IAMException {
		if(zsoids == null || zsoids.length < 1) {
			return null;
		}
		List<ServiceOrg> list = serviceOrgAPIImpl._getServiceOrgs(orgType, zsoids);
		// Collects the ZSOIDs actually returned so the misses can be found in the loop below.
		List<Long> fetchedZSOIDs = new ArrayList<Long>(zsoids.length);
		if(list != null) {
			for (ServiceOrg sorg : list) {
				fetchedZSOIDs.add(sorg.getZSOID());
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, sorg.getZSOID()), sorg);
			}
		}
		// ZSOIDs not returned by the backend are cached as null
		for (Long zsoid : zsoids) {
			// Example: requesting 5, 6 and 7 when the backend returns orgs 5 and 7 caches those
			// two orgs and writes null for 6. If the backend returns null, every requested ID gets
			// null.
			if(!fetchedZSOIDs.contains(zsoid)) {
				MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, zsoid), null);
			}
		}
		return list;
	}
	
	/**
	 * Caches the result as the literal string "true" or "false" under a key built from orgType and
	 * zsoid.
	 */
	@Override
	public boolean isServiceOrgFaviconExist(int orgType, long zsoid) throws IAMException {
		boolean isFavIconExist = serviceOrgAPIImpl.isServiceOrgFaviconExist(orgType, zsoid);
		if(isFavIconExist) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zsoid), "true");
		}
		else {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zsoid), "false");
		}
		return isFavIconExist;
	}
	
	@Override
	public boolean deleteServiceOrgFavicon(int orgType, long zsoid) throws IAMException {
		// A -1 zsoid or orgType is treated as invalid and returns false without calling the
		// backend or touching the cache.
		if(zsoid == -1L || orgType == -1) {
	    	   return false;
	    }
		boolean result = serviceOrgAPIImpl.deleteServiceOrgFavicon(orgType, zsoid);
	    // Both the favicon-existence key and the PHOTO group's last-modified-time key for this
	    // zsoid are cleared whatever the delete returned, so the next reads go to the backend.
	    MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zsoid));
        MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(String.valueOf(zsoid)));
        return result;
	}
}
