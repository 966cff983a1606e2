/*
 * Serves auth-domain lookups for an organisation by fetching each value from the REST-backed
 * parent implementation and writing it into the AUTHDOMAIN memcache pool before returning it, so
 * later reads can be answered from cache. Every override except the multi-domain IP lookup follows
 * the same fetch, store, return order. That lookup reads the cache first and falls back to
 * per-domain fetches only on an agent cache miss. Results are stored either as protobuf messages,
 * as a map or as comma-joined strings, depending on the method.
 */
package com.zoho.iam2.rest.memcache;

import static com.zoho.accounts.cache.MemCacheConstants.AUTHDOMAIN;
import static com.zoho.accounts.cache.MemCacheConstants.getAuthDomainIPListKey;
import static com.zoho.accounts.cache.MemCacheConstants.getAuthDomainPolicyKey;
import static com.zoho.accounts.cache.MemCacheConstants.getAuthDomainUsersKey;
import static com.zoho.accounts.cache.MemCacheConstants.getOrgAuthDomainsKey;
import static com.zoho.accounts.cache.MemCacheConstants.getUserAuthDomainsKey;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto.Account.AuthDomain;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.AuthorizedIp;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.MFAPolicy;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.AuthDomainAPIRestProtoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AuthDomainAPICacheImpl extends AuthDomainAPIRestProtoImpl{
	/**
	 * Separate uncached instance: calling the parent through it, rather than through this object,
	 * keeps any method the parent calls on itself from dispatching back into these caching
	 * overrides.
	 */
	private AuthDomainAPIRestProtoImpl dbImpl = new AuthDomainAPIRestProtoImpl();
	
	@Override
	public List<AuthorizedIp> getAuthorizedIPs(long zoid, String domainNames[] ,String serviceName) throws IAMException {
		// A null or empty domain array yields null with no cache access.
		if((domainNames!=null )&& domainNames.length>=1)
		{
			try
			{
			return MemCacheUtil.loadAuthDomainIPs(zoid, domainNames,serviceName,false);
			}
			catch(IAMException ex)
			{
				// Only an agent cache miss triggers the fallback; any other IAMException is
				// rethrown below. On a miss each domain is fetched in turn through
				// Util.authDomainAPI and the lists are concatenated, e.g. domain d1 with 2 IPs and
				// d2 with none give a 2-element list.
				if(IAMErrorCode.AGENT_CACHE_MISS_404 == ex.getErrorCodeObj())
				{
					List<AuthorizedIp> authIPs = new ArrayList<AuthorizedIp>();
					for(String domainName:domainNames)
					{
						List<AuthorizedIp>ips=Util.authDomainAPI.getAuthorizedIPs(zoid,domainName,serviceName);
						if(ips != null)
							authIPs.addAll(ips);
					}
					// An all-empty result is returned as null rather than an empty list, matching
					// the empty-input case.
					return (!authIPs.isEmpty()) ? authIPs : null;
				}
				throw ex;
			}
		}
		else
			return null;
	}
	
	@Override
	public List<AuthorizedIp> getAuthorizedIPs(long zoid, String domainName,String serviceName) throws IAMException {
		// The result is stored even when null, so a domain without IPs is still written under its
		// key.
		List<AuthorizedIp> ips=dbImpl.getAuthorizedIPs( zoid,domainName,serviceName);
		MemCacheInternalUtil.putMessage(AUTHDOMAIN, getAuthDomainIPListKey(zoid, domainName),ips);
		return ips;

	}

	@Override
	public List<Long> getUsers(long zoid, String domainName,String serviceName) throws IAMException {
		List<Long>zuids=dbImpl.getUsers(zoid, domainName,serviceName);
		// Users are cached as their ZUIDs joined by commas, e.g. [101, 202] becomes "101,202"; a
		// null result is stored as null.
		if(zuids!=null)
		{
			MemCacheInternalUtil.putString(AUTHDOMAIN, getAuthDomainUsersKey(zoid, domainName),VO.concatList(",", zuids));
		}
		else
		{
			MemCacheInternalUtil.putString(AUTHDOMAIN, getAuthDomainUsersKey(zoid, domainName),null);
		}
		return zuids;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public Map<String, String> getAuthDomainPolicyValue(long zoid, String domainName) throws IAMException {
		Map<String, String>policyValue=dbImpl.getAuthDomainPolicyValue(zoid, domainName);
		// The policy map is cast to HashMap for the cache call, so the parent's result is expected
		// to be a HashMap.
		MemCacheInternalUtil.putHashMap(AUTHDOMAIN, getAuthDomainPolicyKey(zoid, domainName),(HashMap<String, String>)policyValue);
		return policyValue;
	}

	@Override
	public List<AuthDomain> getUserAuthDomains(long zuid, boolean exclusionFlag) throws IAMException {
		List<AuthDomain> userAuthDomains = dbImpl.getUserAuthDomains(zuid, exclusionFlag);
		// Null and empty results both store null; otherwise only the domain names are cached,
		// comma-separated, e.g. domains a and b give "a,b". The key includes exclusionFlag, so the
		// two flag values are cached separately.
		if (userAuthDomains != null && userAuthDomains.size() != 0) 
		{
			StringBuilder value = new StringBuilder();
			for (AuthDomain userAuthDomain : userAuthDomains) 
			{
				if (value.length() != 0) 
				{
					value.append(",");
				}
				value.append(userAuthDomain.getDomainName());
			}
			MemCacheInternalUtil.putString(AUTHDOMAIN, getUserAuthDomainsKey(zuid, exclusionFlag), value.toString());
		} 
		else 
		{
			MemCacheInternalUtil.putString(AUTHDOMAIN, getUserAuthDomainsKey(zuid, exclusionFlag), null);
		}
		return userAuthDomains;
	}

	@Override
	public List<AuthDomain> getAllAuthDomains(long zoid) throws IAMException {
		List<AuthDomain> allAuthDomains=dbImpl.getAllAuthDomains(zoid);
		MemCacheInternalUtil.putMessage(AUTHDOMAIN, getOrgAuthDomainsKey(zoid), allAuthDomains);
		return allAuthDomains;
	}

	@Override
	public List<String> getAuthDomainNamesInOrder(long zoid) throws IAMException {
		List<String> authDomainNames = dbImpl.getAuthDomainNamesInOrder(zoid);
		// Joined in the order returned, so the cached string keeps the domain ordering;
		// StringUtils.join turns a null list into null.
		MemCacheInternalUtil.putString(AUTHDOMAIN, MemCacheConstants.getOrgAuthDomainNamesInOrderKey(zoid), StringUtils.join(authDomainNames, ","));
		return authDomainNames;
	}

	@Override
	public int getUserDeviceStatus(String zaid, String deviceToken) throws IAMException {
		// An invalid zaid or device token returns -1 without fetching or caching anything.
		if(Util.isValid(zaid) && Util.isValid(deviceToken))
		{
			int status=dbImpl.getUserDeviceStatus(zaid, deviceToken);
			MemCacheKey key=MemCacheConstants.getAuthDomainDeviceStatusSuffix(zaid, deviceToken);
			// The status is cached as its decimal string.
			MemCacheInternalUtil.putString(MemCacheConstants.AUTHDOMAIN, key,String.valueOf(status));
			return status;
		}
		return -1;
	}

	@Override
	public List<String> getAuthorizedDevicesForAuthDomain(long zoid, String authdomain) throws IAMException {
		List<String> authdevices=dbImpl.getAuthorizedDevicesForAuthDomain(zoid, authdomain);
		MemCacheInternalUtil.putString(AUTHDOMAIN, MemCacheConstants.getAuthorizedDevicesForAuthDomainKey(zoid, authdomain),StringUtils.join(authdevices, ","));
		return authdevices;
	}

	@Override
	public MFAPolicy getMFAPolicy(String zaid, String domainName) throws IAMException {
		MFAPolicy policy=dbImpl.getMFAPolicy(zaid, domainName);
		MemCacheInternalUtil.putMessage(AUTHDOMAIN, MemCacheConstants.getAuthDomainMFAPolicyKey(zaid, domainName), policy);
		return policy;
	
	}

}
