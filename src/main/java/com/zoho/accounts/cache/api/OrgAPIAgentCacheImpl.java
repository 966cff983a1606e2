package com.zoho.accounts.cache.api;

import com.adventnet.iam.Arg;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgAPIAgentCache;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgIPRange;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.AccountsProto.Account.Invitation;
import com.zoho.accounts.AccountsProto.Account.Logo;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgAPIAgentCacheImpl extends AgentCache implements OrgAPIAgentCache
{
    private static final Logger LOGGER = Logger.getLogger(OrgAPIAgentCacheImpl.class.getName());
    
    public OrgAPIAgentCacheImpl()
    {
        // Builds the cache with a null zaid, which the user and invitation loaders receive through
        // getZaid().
        super(null);
    }

    public OrgAPIAgentCacheImpl(String zaid)
    {
        super(zaid);
    }

    private static final MemCacheConstants CACHE_NAME = MemCacheConstants.ORG;

    /**
     * Returns the list of all the domains registered for an org
     * @param long orgId - zoid of the org
     * @return List<OrgDomain> - list of all domains for the org
     * @throws IAMException
     */
    @Override
    public List<OrgDomain> getAllOrgDomain(long ZOID) throws IAMException
    {
        String orgDomainList = MemCacheUtil.getStringForAgentCache(MemCacheConstants.ORG_DOMAIN, MemCacheConstants.getOrgDomainListKey(ZOID));
        if(orgDomainList == null)
        {
            return null;
        }
        // The cached list is comma separated; empty pieces, as from a trailing or doubled comma,
        // are skipped in both loops so no key is built for them.
        String[] orgDomainArray = orgDomainList.split(",");
        List<OrgDomain> orgDomainFinalList = new ArrayList<OrgDomain>(orgDomainArray.length);
        List<MemCacheKey> memCacheKeyList = new ArrayList<>(orgDomainArray.length);
        for (String orgDomain : orgDomainArray)
        {
            if(orgDomain != null && !"".equals(orgDomain))
            {
                memCacheKeyList.add(MemCacheConstants.getOrgDomainKey(orgDomain));
            }
        }
        // All domain keys are fetched in one batch call; the second loop below looks each one up
        // by key string, so both loops must build keys the same way.
        Map map = MemCacheUtil.get(MemCacheConstants.ORG_DOMAIN, memCacheKeyList.toArray(new MemCacheKey[memCacheKeyList.size()]));
        for (String orgDomain : orgDomainArray)
        {
            if(orgDomain != null && !"".equals(orgDomain))
            {
                // A domain whose entry is absent from the batch result falls back to the org API
                // lookup, which may itself add null to the list; an entry holding the cache's null
                // marker is skipped instead.
                VO domainVO = MemCacheUtil.convertToVO((String) map.get(MemCacheConstants.getOrgDomainKey(orgDomain).getKey()));
                if(domainVO == null)
                {
                    OrgDomain od = getOrgAPI().getOrgDomain(orgDomain);
                    orgDomainFinalList.add(od);
                    continue;
                }
                if(MemCacheUtil.isNullValue(domainVO))
                {
                    continue;
                }
                else
                {
                    orgDomainFinalList.add((OrgDomain) domainVO);
                }
            }
        }
        return orgDomainFinalList;
    }

    /**
     * Returns the list of all the location registered for an org
     * @param long orgId - zoid of the org
     * @return List<OrgLocation> - list of all locations for the org
     * @throws IAMException
     */
    @Override
    public List<OrgLocation> getAllOrgLocation(long ZOID) throws IAMException
    {
        String orgLocationList = MemCacheUtil.getStringForAgentCache(MemCacheConstants.ORG_LOCATION, MemCacheConstants.getOrgLocationListKey(ZOID));
        if (orgLocationList == null) {
            return null;
        }

        // Location ids are separated by a literal dollar sign, escaped because split takes a
        // regex; each id is resolved through the org API rather than read straight from this
        // cache.
        String[] locationIds = orgLocationList.split("\\$");
        List<OrgLocation> orgLocationFinalList = new ArrayList<>(locationIds.length);
        for (String locationId : locationIds) {
            if (locationId != null && !"".equals(locationId)) {
                OrgLocation ol = getOrgAPI().getOrgLocation(ZOID, locationId);
                orgLocationFinalList.add(ol);
            }
        }
        return orgLocationFinalList;
    }

    /**
     * Returns the Org object if it is cached. Else returns null
     * @param long orgId - zoid of the org
     * @return orgVO
     */

    @Override
    public Org getOrg(long ZOID) throws IAMException
    {
        // Reads only this cache; null means a cache miss, not that the org is absent.
        return (Org) MemCacheUtil.getVOForAgentCache(CACHE_NAME, MemCacheConstants.getOrgZOIDKey(ZOID));
    }
    
    @Override
    public Org getOrg(String screenName) throws IAMException
    {
        return (Org) MemCacheUtil.getVOForAgentCache(CACHE_NAME, MemCacheConstants.getOrgScreenNameKey(screenName));
    }
    
    /**
     * Returns the OrgDomain object if it is cached. Else returns null
     * @param orgdomain - domain registered for org
     * @return OrgDomain
     * @throws IAMException
     */
    @Override
    public OrgDomain getOrgDomain(String orgdomain) throws IAMException
    {
        return (OrgDomain) MemCacheUtil.getVOForAgentCache(MemCacheConstants.ORG_DOMAIN, MemCacheConstants.getOrgDomainKey(orgdomain));
    }

    /**
     * Returns the number of groups registered under the organization
     * @param ZOID- Org Id
     * @return long count
     * @throws IAMException
     */
    @Override
    public long getOrgGroupsCount(long ZOID) throws IAMException
    {
        String orgGroupCnt = MemCacheUtil.getStringForAgentCache(MemCacheConstants.ORG_GROUP, MemCacheConstants.getOrgGroupsCountKey(ZOID));
        // A missing count is reported as 0, so a cache miss cannot be told apart from an org with
        // no groups; a non-numeric value throws NumberFormatException.
        return orgGroupCnt!= null?Long.parseLong(orgGroupCnt):0;
    }

    /**
     * Returns the number of users registered under the organization
     * @param ZOID - Org Id
     * @return long count
     * @throws IAMException
     */
    @Override
    public long getOrgUsersCount(long ZOID) throws IAMException
    {
        // A status of -1 selects the count key that is not filtered by user status.
        return getOrgUsersCount(ZOID, -1);
    }

    @Override
    public long getOrgUsersCount(long ZOID, int userStatus) throws IAMException
    {
        String orgUsersCnt = MemCacheUtil.getStringForAgentCache(CACHE_NAME, MemCacheConstants.getOrgUsersCountKey(ZOID, userStatus));
        // As with the group count, a cache miss yields 0.
        return orgUsersCnt!= null?IAMUtil.getLong(orgUsersCnt):0;
    }

    /**
     * Returns the OrgLocation object if it is cached. Else returns null
     * @param long orgId - zoid of the org
     * @param String locationName - name of the location to be fetched against the org id
     * @return OrgLocation
     * @throws IAMException
     */
    @Override
    public OrgLocation getOrgLocation(long ZOID, String locationName) throws IAMException
    {
        return (OrgLocation) MemCacheUtil.getVOForAgentCache(MemCacheConstants.ORG_LOCATION, MemCacheConstants.getOrgLocationKey(ZOID, locationName));
    }
    
    /**
     * If orgDomain exists, then returns true. False otherwise
     * @param orgdomain - domain registered for org
     * @return Boolean
     * @throws IAMException
     */
    @Override
    public boolean isOrgDomainExist(String orgdomain) throws IAMException
    {
    	// Existence is checked through the org API, not this cache alone, so a cache miss does not
    	// read as "does not exist".
    	OrgDomain od = getOrgAPI().getOrgDomain(orgdomain);
    	return (od != null);
    }
    
    /**
     * If orgScreenName exists, then returns true. False otherwise
     * @param String screenName- screenName of org
     * @return Boolean
     * @throws IAMException
     */
    @Override
    public boolean isOrgScreenNameExist(String screenName) throws IAMException
    {
    	// Checked through the org API for the same reason as the domain check.
    	Org org = getOrgAPI().getOrg(screenName);
    	return (org != null);
    }

    /**
     * Returns the OrgPolicy object if it is cached. Else returns null.
     * @param Long orgId - zoid of the org
     * @return OrgPolicy
     */
    @Override
    public OrgPolicy getOrgPolicy(long ZOID) throws IAMException
    {
    	return (OrgPolicy) MemCacheUtil.getVOForAgentCache(MemCacheConstants.ORG_POLICY, MemCacheConstants.getOrgPolicyKey(ZOID));
    }

    @Override
    public OrgDomain getPrimaryOrgDomain(long ZOID) throws IAMException
    {
        // Domains come from the org API rather than this cache, so a miss here may be filled by
        // the backing lookup; the first domain marked primary is returned, or null if none is.
        List<OrgDomain> allDomains = getOrgAPI().getAllOrgDomain(ZOID);
        if (allDomains == null) {
            return null;
        }

        for (OrgDomain orgDomain : allDomains)
        {
            if (orgDomain.isPrimary()) {
                return orgDomain;
            }

        }
        return null;
    }

    /**
     * Return the list of AllowedIP for the org if it is cached. Else returns null.
     * @param orgId - zoid of the org
     * @return List<OrgIPRange> - list of all AllowedIP
     */
    @Override
    public List<OrgIPRange> getAllowedIPsForOrg(long ZOID) throws IAMException
    {
        List<OrgIPRange> orgAllowedIPList = null;
        try
        {
            String allowed_ips = MemCacheUtil.getStringForAgentCache(MemCacheConstants.ALLOWED_IP, MemCacheConstants.getOrgAllowedIPKey(ZOID));
            if (allowed_ips == null)
            {
                return null;
            }
            JSONObject orgAllowedIPJson = new JSONObject(allowed_ips);
            // A cached JSON object with "null" set to true records that the org has no allowed IPs
            // and yields null, unlike a missing cache entry, which also yields null here.
            if (orgAllowedIPJson.optBoolean("null"))
            {
                return null;
            }

            // When "ips" is absent the method returns null, not an empty list.
            JSONArray allowedIPJsonArr = orgAllowedIPJson.optJSONArray("ips");

            if (allowedIPJsonArr != null)
            {
                orgAllowedIPList = new ArrayList<>(allowedIPJsonArr.length());

                for (int arrIndx = 0; arrIndx < allowedIPJsonArr.length(); arrIndx++)
                {
                    OrgIPRange orgIPAddress = new OrgIPRange();
                    orgIPAddress.initialize(allowedIPJsonArr.getString(arrIndx));
                    orgAllowedIPList.add(orgIPAddress);
                }
            }
        }
        catch(JSONException ex)
        {
            LOGGER.log(Level.WARNING,null,ex);
        }
        return orgAllowedIPList;
    }

    @Override
    public PasswordPolicy getPasswordPolicy(long ZOID) throws IAMException
    {
        return (PasswordPolicy) MemCacheUtil.getVOForAgentCache(MemCacheConstants.PASSWORD_POLICY, MemCacheConstants.getPasswordPolicyKey(ZOID));
    }

    @Override
    public boolean isPasswordPolicyExists(long ZOID) throws IAMException
    {
    	// Checked through the org API so a cache miss does not read as "no policy".
    	PasswordPolicy passwordPolicy = getOrgAPI().getPasswordPolicy(ZOID);
    	return (passwordPolicy != null);
    }
    /**
     * Returns the list User objects for the specified range of the list
     * @param zoid - Org Id
     * @param start - Gives the start of the range
     * @param limit - Gives the end limit of the range
     * @return List<User> - list of all users for the org (from the specified start to the end limit)
     */
    @Override
    public Collection<User> getOrgUsers(long zoid, int start, int limit) throws IAMException
    {
        // A status of -1 selects the user list key not filtered by status.
        return getOrgUsers(zoid, -1, start, limit);
    }

    @Override
    public Collection<User> getOrgUsers(long zoid, int userStatus, int start, int limit) throws IAMException
    {
        MemCacheKey usersListKey = MemCacheConstants.getOrgUserListKey(zoid, userStatus);
        String userStr = MemCacheUtil.getStringForAgentCache(CACHE_NAME, usersListKey);
        if (userStr != null) {
            // Paging by start and limit is applied while loading the users from the cached id
            // list.
            return MemCacheUtil.loadUsers(getZaid(), userStr, start, limit);
        }
        return null;
    }

    /**
     * Returns the list UserLite objects for the specified range of the list
     * @param zoid - Org Id
     * @param start - Gives the start of the range
     * @param limit - Gives the end limit of the range
     * @return List<UserLite> - list of all users for the org (from the specified start to the end limit)
     */
    @Override
    public Collection<UserLite> getOrgUserLites(long zoid, int start, int limit) throws IAMException
    {
        // A status of -1 selects the user list key not filtered by status.
        return getOrgUserLites(zoid, -1, start, limit);
    }

    @Override
    public Collection<UserLite> getOrgUserLites(long zoid, int userStatus, int start, int limit) throws IAMException
    {
        MemCacheKey usersListKey = MemCacheConstants.getOrgUserListKey(zoid, userStatus);
        String userStr = MemCacheUtil.getStringForAgentCache(CACHE_NAME, usersListKey);
        if (userStr == null) {
            return null;
        }
        return MemCacheUtil.loadUserLites(getZaid(), zoid, userStr, start, limit);
    }

    /**
     * Returns the list of the groups under the org for the specified range of the list
     * @param zoid - Org Id
     * @param start - Gives the start of the range
     * @param limit - Gives the end limit of the range
     * @return List<Group> - list of groups under the org (from the specified start to the end limit)
     */
    @Override
    public List<Group> getOrgGroups(long zoid, int start, int limit) throws IAMException
    {
        MemCacheKey groupList = MemCacheConstants.getOrgGroupListKey(zoid);
        String zgidlist = MemCacheUtil.getStringForAgentCache(MemCacheConstants.ORG_GROUP, groupList); 
        if (zgidlist == null)
        {
           return null;
        }
        return MemCacheUtil.loadGroups(zgidlist, start, limit);
    }

    @Override
    public boolean isOrgLogoExist(long zoid) throws IAMException {
       MemCacheKey mkey = MemCacheConstants.getOrgLogoExistKey(zoid);
       String logoExists = MemCacheUtil.getStringForAgentCache(CACHE_NAME, mkey);
       // A missing entry reads as no logo, as does any value other than "true", ignoring case.
       if(logoExists!=null)
       {
           return Boolean.parseBoolean(logoExists);
       }
       return false;
    }
    /**
     * Returns the list Org Invitation objects for the specified org
     * @param zoid - Org Id
     * @return List<OrgInvitation> - list of organisation invitation objects for the specified org
     */
    @Override
    public List<OrgInvitation> getUserInvitations(long zoid) throws IAMException
    {
        MemCacheKey mkey = MemCacheConstants.getUserInvitationsKey(zoid);
        String invList = MemCacheUtil.getStringForAgentCache(CACHE_NAME, mkey);
        if(invList!=null)
        {
            // Invitations are resolved one by one through the org API; invalid email pieces and
            // invitations that come back null are left out, so the list may be shorter than the
            // cached id list.
            String[] emailIds = invList.split(",");
            List<OrgInvitation> invs = new ArrayList<OrgInvitation>(emailIds.length);
            for (String emailId : emailIds)
            {
            	if(IAMUtil.isValid(emailId)){
            		OrgInvitation invitation = getOrgAPI().getUserInvitation(zoid, emailId);
            		if(invitation!=null)
            		{
            			invs.add(invitation);
            		}
            	}
            	
            }
            // A cached but empty list yields an empty list, while a cache miss yields null.
            return invs;
        }
        return null;
    }

    @Override
    public OrgInvitation getUserInvitation(long zoid, String emailId) throws IAMException
    {
        MemCacheKey emailKey = MemCacheConstants.getUserInvitationKey(zoid, emailId);
        return (OrgInvitation) MemCacheUtil.getVOForAgentCache(CACHE_NAME, emailKey);
    }
    
    @Override
	public boolean isUserInDomain(long ZUID, String domainName) throws IAMException 
	{
		// Delegates with the ZUID passed as a decimal string.
		return IAMUtil.isUserInDomain(String.valueOf(ZUID), domainName);
	}
    
	/**
     * Returns the list of org ids for the specified email ID
     * @param emailId - email Id of the invited user
     * @param org_type - type of the org
     * @return List<Long> - list of organisation IDs for the specified email ID
     */
    @Override
    public List<Long> getEmailIDInvitedOrgs(String emailId, int org_type) throws IAMException
    {
        // Unlike most lookups here, a miss yields an empty list, never null.
        List<Long> orgIds = new ArrayList<Long>();
        MemCacheKey mCacheKey = MemCacheConstants.getInvitedUserDetailsKey(emailId, org_type);
        String invitedUserOrgList = MemCacheUtil.getStringForAgentCache(CACHE_NAME, mCacheKey);
        if(invitedUserOrgList != null)
        {
            String[] orgIDs = invitedUserOrgList.split(",");
            for(String orgID: orgIDs)
            {
                // Each comma-separated piece must be a decimal long; an empty or non-numeric piece
                // throws NumberFormatException.
                orgIds.add(Long.valueOf(orgID));
            }
        }
        
        return orgIds;
    }
    
    @Override
    public List<Invitation> getAllInvitedUserDetails(int orgType, long orgId) throws IAMException
    {
    	// A status of -1 selects the invitation list key not filtered by status.
    	return getAllInvitedUserDetails(orgType, orgId, -1);
    }
    
    @Override
    public List<Invitation> getAllInvitedUserDetails(int orgType, long orgId, int status) throws IAMException
    {
        MemCacheKey mck = MemCacheConstants.getAllInvitedUserDetailsKey(orgType, orgId, status);
        String value = MemCacheUtil.getStringForAgentCache(CACHE_NAME, mck);
        
        if(value == null)
        {
            return null;
        }
        return getInvitedUserDetails(orgType, orgId, value.split(","));
    }

    @Override
    public List<Invitation> getInvitedUserDetails(int orgType, long orgId, String[] emailIds) throws IAMException
    {
		// Null or empty input returns null before any cache access.
		if (emailIds == null || emailIds.length < 1) 
		{
			return null;
		}

		MemCacheKey[] invKeys = new MemCacheKey[emailIds.length];
		int i = 0;
		for (String emaild : emailIds) 
		{
			invKeys[i] = MemCacheConstants.getInvitedUserDetailsKey(orgType, orgId, emaild);
			i++;
		}

		List<String> missingEmailsList = null;
		List<Invitation> invList = new ArrayList<Invitation>(emailIds.length);
		Map<String, Object> map = MemCacheUtil.get(CACHE_NAME, invKeys);

		for (String emailId : emailIds) 
		{
			// Three outcomes per email: the null marker means the invitation is known not to exist
			// and is dropped, a missing entry is queued for one batched org API call, and a
			// present entry is converted to an Invitation.
			Arg arg = MemCacheUtil.convertToArg((String) map.get(MemCacheConstants.getInvitedUserDetailsKey(orgType, orgId, emailId).getKey()));
			if (MemCacheUtil.isNullValue(arg)) 
			{
				continue;
			} 
			else if (arg == null) 
			{
				if (missingEmailsList == null) 
				{
					missingEmailsList = new ArrayList<String>();
				}
				missingEmailsList.add(emailId);
			} 
			else 
			{
				invList.add((Invitation) MemCacheUtil.convertToMessage(arg));
			}
		}

		if (missingEmailsList != null) 
		{
			// Missing invitations are appended after the cached ones, so the result order does not
			// follow the order of emailIds.
			List<Invitation> list = getOrgAPI()._getInvitedUserDetails(orgType, orgId, missingEmailsList.toArray(new String[missingEmailsList.size()]));
			if (list != null) 
			{
				invList.addAll(list);
			}
		}
		
		// An empty result is reported as null rather than as an empty list, matching the null
		// return for absent or empty input.
		return !invList.isEmpty() ? invList:null;
	}

    @Override
    public Invitation getInvitedUserDetails(int orgType, long orgId, String emailId) throws IAMException
    {
        return (Invitation) MemCacheUtil.getMessageForAgentCache(CACHE_NAME, MemCacheConstants.getInvitedUserDetailsKey(orgType, orgId, emailId));
    }

	@Override
	public List<Invitation> getAllOrgMergeInvitations(Long ZOID) throws IAMException
	{
		MemCacheKey mCacheKey = MemCacheConstants.getOrgMergeInvitaionsKey(ZOID);
		Arg invArg = MemCacheUtil.getArgForAgentCache(MemCacheConstants.ORG, mCacheKey);
		
		if(invArg == null)
		{
			return null;
		}
		return MemCacheUtil.convertToMessageList(invArg);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VOMap<Object>> getUsersMigratedInOrgMerge(Long invitingZoid) throws IAMException
	{
		List<VOMap<Object>> migratedUserData = null;
		try 
		{
			MemCacheKey mCacheKey = MemCacheConstants.getOrgMergeMigratedUsersKey(invitingZoid);
			List<String> dataList = MemCacheUtil.getSetForAgentCache(MemCacheConstants.ORG, mCacheKey);
			if(dataList != null)
			{
				migratedUserData = new ArrayList<VOMap<Object>>();
				// Each set member is a JSON object whose top-level keys are copied as-is into a
				// VOMap.
				for (String data: dataList)
				{
					VOMap<Object> vo = new VOMap<Object>();
					JSONObject jobj = new JSONObject(data);
					for (Iterator<String> keys = jobj.keys(); keys.hasNext(); ) 
					{
						String key = keys.next();
						vo.put(key, jobj.get(key));
					}
					migratedUserData.add(vo);
				}
			}
		}
		catch (IAMException iamEx) 
		{
			// A 404 agent cache miss is reported as null so the caller treats it like any other
			// miss; every other IAMException is rethrown.
			if(iamEx.getErrorCodeObj() == IAMException.IAMErrorCode.AGENT_CACHE_MISS_404)
			{
				return null;
			}
			throw iamEx;
		}
		catch (JSONException je)
		{
			LOGGER.log(Level.WARNING,null,je);
		}
		return migratedUserData;
	}

    @Override
    public Collection<OrgInvitation> getOrgInvitations(long zoid, int start, int limit) throws IAMException
    {
        // Status 0 is passed here, unlike the user lookups, which pass -1.
        return getOrgInvitations(zoid, 0, start, limit);
    }

    @Override
    public Collection<OrgInvitation> getOrgInvitations(long zoid, int inviteStatus, int start, int limit) throws IAMException
    {
        MemCacheKey inviteListKey = MemCacheConstants.getOrgInvitationsKey(zoid, inviteStatus);
        String inviteList = MemCacheUtil.getStringForAgentCache(CACHE_NAME, inviteListKey);
        // An empty cached string is treated like a miss and yields null.
        if (inviteList == null || inviteList.isEmpty()) {
            return null;
        }
        return MemCacheUtil.loadOrgInvitations(getZaid(), zoid, inviteList, start, limit);
    }

    @Override
    public boolean hasUserDomainsforSAML(String ZOID) throws IAMException 
    {
        MemCacheKey mkey= MemCacheConstants.getHasSamlUserDomain(ZOID);
        String hasSamlUserDomain = MemCacheUtil.getStringForAgentCache(CACHE_NAME, mkey);
        // Only a valid cached string is parsed; a missing or invalid value reads as false.
        if(IAMUtil.isValid(hasSamlUserDomain))
        {
            return Boolean.parseBoolean(hasSamlUserDomain);
        }        
        return false;
    }
    
    @Override
    public Logo getOrgAccountLogo(String zaid) throws IAMException
    {
    	MemCacheKey mkey = MemCacheConstants.getOrgLogoKey(zaid);
    	return (Logo) MemCacheUtil.getMessageForAgentCache(CACHE_NAME, mkey);
    }
    
    @Override
    public Saml getSaml(String ZOID) throws IAMException
    {
       // The SAML entry is keyed by the ZOID together with the fixed type "saml".
       return (Saml) MemCacheUtil.getMessageForAgentCache(CACHE_NAME, MemCacheConstants.getSamlKey(ZOID,"saml"));
    }

	@Override
	public PartnerAccount getOrgPartnerAccount(String domainNameOrPartnerID) throws IAMException {
		return (PartnerAccount) MemCacheUtil.getVOForAgentCache(CACHE_NAME, MemCacheConstants.getPartnerAccountKey(domainNameOrPartnerID));
	}
}
