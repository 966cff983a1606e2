/*
 * Reads authentication-domain data for an org or a user from the AUTHDOMAIN agent-cache region.
 * Each method builds a MemCacheConstants key and converts the cached value: protobuf message lists
 * through convertToMessageList, comma-separated strings split into zuids or names, a map, or a
 * single message. Methods that read the cache directly return null on a miss, or -1 for device
 * status. getAllAuthorizedIPsOfOrg chains two lookups: the org's domain list gives the names
 * passed to loadAuthDomainIPs. getUserAuthDomains filters the org's domains, fetched through
 * IAMProxy, by the names cached for the user.
 */
package com.zoho.accounts.cache.api;

import static com.zoho.accounts.cache.MemCacheConstants.AUTHDOMAIN;

import com.adventnet.iam.Arg;
import com.adventnet.iam.AuthDomainAPIAgentCache;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsProto.Account.AuthDomain;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.AuthorizedIp;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.MFAPolicy;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AuthDomainAPIAgentCacheImpl implements AuthDomainAPIAgentCache
{

	@Override
	public List<AuthorizedIp> getAuthorizedIPs(long zoid,String[] domainNames, String serviceName) throws IAMException 
	{
		// A null or empty array returns null before any cache call. Otherwise loading is left to
		// loadAuthDomainIPs with the flag false, whereas the org-wide variant passes true.
		if(domainNames==null || domainNames.length<1)
		{
			return null;
		}
		
		return MemCacheUtil.loadAuthDomainIPs(zoid, domainNames, serviceName, false);
	}
	
	@Override
	public List<AuthorizedIp> getAuthorizedIPs(long zoid,String domainName, String serviceName) throws IAMException 
	{
		// A single domain reads its own IP-list key directly and does not go through
		// loadAuthDomainIPs.
		Arg accessToken = MemCacheUtil.getArgForAgentCache(AUTHDOMAIN, MemCacheConstants.getAuthDomainIPListKey(zoid, domainName));

		if(accessToken == null)
			return null;
		
		return MemCacheUtil.convertToMessageList(accessToken);
	}

	@Override
	public List<AuthorizedIp> getAllAuthorizedIPsOfUser(long zoid, String serviceName, long zuid) throws IAMException 
	{
		return IAMUtil.getAuthorizedIPsOfUser(zoid, serviceName, zuid);
	}
	
	@Override
	public List<AuthorizedIp> getAllAuthorizedIPsOfOrg(long zoid, String serviceName) throws IAMException 
	{
		Arg accessToken = MemCacheUtil.getArgForAgentCache(AUTHDOMAIN, MemCacheConstants.getOrgAuthDomainsKey(zoid));

		if(accessToken == null)
			return null;
		
		// The domain names are copied into an array in list order, so cached domains [A, B] become
		// ["A", "B"]. An empty list gives an empty array.
		List<AuthDomain> authdomains = MemCacheUtil.convertToMessageList(accessToken);
		String[] authDomains = new String[authdomains.size()];
		for(int i=0;i<authdomains.size();++i)
		{
			authDomains[i] = authdomains.get(i).getDomainName();
		}
		
		return MemCacheUtil.loadAuthDomainIPs(zoid, authDomains, serviceName, true);
	}

	@Override
	public List<Long> getUsers(long zoid, String domainName, String serviceName)throws IAMException
	{
		String accessToken = MemCacheUtil.getStringForAgentCache(AUTHDOMAIN, MemCacheConstants.getAuthDomainUsersKey(zoid,domainName));

		if(accessToken == null)
			return null;
		
		// Empty tokens are skipped, so ",101,,102" gives [101, 102].
		String[] arr = accessToken.split(",");
		List<Long> zuids = new ArrayList<Long>(arr.length);
		for(String zuidStr : arr)
		{
			if(!zuidStr.isEmpty())
				zuids.add(IAMUtil.getLong(zuidStr));
		}
		
		return zuids;
	}
	
	
	@Override
	public Map<String, String> getAuthDomainPolicyValue(long zoid,String domainName)throws IAMException
	{
		return MemCacheUtil.getMapForAgentCache(AUTHDOMAIN, MemCacheConstants.getAuthDomainPolicyKey(zoid,domainName));

	}
	
	@Override
	public List<AuthDomain> getAllAuthDomains(long zoid) throws IAMException 
	{
		Arg accessToken = MemCacheUtil.getArgForAgentCache(AUTHDOMAIN, MemCacheConstants.getOrgAuthDomainsKey(zoid));

		if(accessToken == null)
			return null;

		return MemCacheUtil.convertToMessageList(accessToken);
	}
	


	@Override
	public List<AuthDomain> getUserAuthDomains(long zuid, boolean exclusionFlag) throws IAMException 
	{
		
		// The user is loaded first because the org id for the domain lookup comes from the user.
		// An unknown user returns null before the cache is read.
		final User user = IAMProxy.getInstance().getUserAPI().getUser(zuid);

		if (user == null)
			return null;

		String authDomainNames = null;

		String accessToken = MemCacheUtil.getStringForAgentCache(AUTHDOMAIN, MemCacheConstants.getUserAuthDomainsKey(zuid, exclusionFlag));
		
		if(accessToken == null)
			return null;
		
		authDomainNames = accessToken;
        // Matching against this list is exact and case-sensitive. The result follows the org's
        // order, not the cached order: cached "B,A" with org domains [A, B, C] gives [A, B].
        List<String> authDomains = Arrays.asList(authDomainNames.split(","));
        List<AuthDomain> orgauthDomains = IAMProxy.getInstance().getAuthDomainAPI().getAllAuthDomains(user.getZOID());
        if(orgauthDomains == null)
        {
            return null;
        }
        // keep only the org's auth domains that are listed for this user
        List<AuthDomain> authDs = new ArrayList<>();
        for(AuthDomain orgauthDomain : orgauthDomains)
        {
            if(authDomains.contains(orgauthDomain.getDomainName()))
            	authDs.add(orgauthDomain);
        }
		return authDs;
	}
	
	@Override
	public List<String> getAuthDomainNamesInOrder(long zoid) throws IAMException 
	{
		String accessToken = MemCacheUtil.getStringForAgentCache(AUTHDOMAIN, MemCacheConstants.getOrgAuthDomainNamesInOrderKey(zoid));

		if(accessToken == null)
			return null;

		return URI.split(accessToken, ",");
	
	}
		
	@Override
	public List<AuthDomain> getUserAuthDomains(long zuid) throws IAMException 
	{
		// The one-argument form uses true for exclusionFlag, which selects a different cache key.
		return getUserAuthDomains(zuid, true);
	}


	@Override
	public int getUserDeviceStatus(String zaid, String deviceToken) throws IAMException
	{
		// If either id fails isValid, or the status is not cached, the result is -1. A cached
		// value that is not an integer makes parseInt throw NumberFormatException.
		if(IAMUtil.isValid(zaid) && IAMUtil.isValid(deviceToken))
		{
			MemCacheKey key = MemCacheConstants.getAuthDomainDeviceStatusSuffix(zaid, deviceToken);
			String status = MemCacheUtil.getStringForAgentCache(AUTHDOMAIN, key);
			if(status != null)
				return Integer.parseInt(status);
		}
			
		return -1 ;
	}


	@Override
	public List<String> getAuthorizedDevicesForAuthDomain(long zoid, String authdomain) throws IAMException {

		// An invalid domain name and a cache miss both return null, not an empty list.
		if(IAMUtil.isValid(authdomain))
		{
			MemCacheKey key = MemCacheConstants.getAuthorizedDevicesForAuthDomainKey(zoid, authdomain);
			String authorizedDevices = MemCacheUtil.getStringForAgentCache(AUTHDOMAIN, key);
			if(authorizedDevices != null)
				return URI.split(authorizedDevices, ",");
		}
		
		return null;
	}


	@Override
	public MFAPolicy getMFAPolicy(String zaid, String domainName) throws IAMException 
	{
		// Both ids must pass isValid before the cache is read; otherwise the result is null.
		if(IAMUtil.isValid(zaid) && IAMUtil.isValid(domainName))
		{
			MemCacheKey key = MemCacheConstants.getAuthDomainMFAPolicyKey(zaid, domainName);
			return MemCacheUtil.getMessageForAgentCache(AUTHDOMAIN, key);
		}
			
		return null ;
	}


	
	
}
