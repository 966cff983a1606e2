/*
 * Serves read-only service-org lookups for an agent, reading each answer from the SERVICEORG
 * memcache namespace. Single lookups read one cache key and return null, 0 or -1 when the key is
 * absent. Other methods chain calls through getServiceOrgAPI(), for example domain to zsoid to
 * org, or membership check then org fetch. Batch lookups fetch every key in one multi-get and
 * then, for each cache miss, fall back to getServiceOrgAPI(). In these batch lookups a null entry
 * counts as a miss, while an entry that MemCacheUtil.isNullValue flags is a recorded absence that
 * is skipped without any fallback.
 */
package com.zoho.accounts.cache.api;

import com.adventnet.iam.Address;
import com.adventnet.iam.AppService;
import com.adventnet.iam.AppServiceMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.ServiceOrgAPIAgentCache;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own apart from the logger; the zaid given to AgentCache is read back
 * through getZaid() whenever service orgs are bulk-loaded.
 */
public class ServiceOrgAPIAgentCacheImpl extends AgentCache implements ServiceOrgAPIAgentCache
{

    public ServiceOrgAPIAgentCacheImpl()
    {
        super(null);
    }

    public ServiceOrgAPIAgentCacheImpl(String zaid)
    {
        super(zaid);
    }

    private static final Logger LOGGER = Logger.getLogger(ServiceOrgAPIAgentCacheImpl.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceOrg> getAllServiceOrgs(int orgType, long zuid) throws IAMException
    {
        // The list key holds this user's zsoids for the org type as one comma-separated string, so
        // "101,102" is split into two ids before loading.
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid));
        if(value == null)
        {
            // A missing list key returns null at once; nothing here rebuilds the list from another
            // source.
            return null;
        }
        return MemCacheUtil.loadServiceOrgs(getZaid(), orgType, value.split(","));
    }


    @Override
    public List<ServiceOrg> getServiceOrgs(int orgType, long zuid) throws IAMException
    {
        // Goes through getServiceOrgAPI() to get every org for the user, enabled or not, and then
        // keeps only the enabled ones.
        List<ServiceOrg> soList = getServiceOrgAPI().getAllServiceOrgs(orgType, zuid);

        if (soList == null)
        {
            return null;
        }

        List<ServiceOrg> activeServiceOrgs = new ArrayList<>();

        for(ServiceOrg so:soList)
        {
            if(so.isEnabled())
            {
                activeServiceOrgs.add(so);
            }
        }
        // An empty result becomes null, so a user whose orgs are all disabled looks the same to
        // callers as a user with no orgs.
        return (!activeServiceOrgs.isEmpty()) ? activeServiceOrgs : null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceOrg> getServiceOrgs(int orgType,long zuid, int userRole) throws IAMException
    {

        // A role of -1 is rejected outright, so this overload cannot be used to ask for every
        // role.
        if(userRole == -1)
        {
            return null;
        }

        ServiceOrgAPI sorgAPI = getServiceOrgAPI();

        List<ServiceOrg> serviceOrgs = sorgAPI.getServiceOrgs(orgType, zuid);

        if (serviceOrgs != null)
        {
            List<ServiceOrg> returnList = new ArrayList<>(serviceOrgs.size());
            for (ServiceOrg so : serviceOrgs)
            {
                // Costs one member lookup per org, so a user in N orgs triggers N member reads.
                ServiceOrgMember member = sorgAPI.getMember(orgType, so.getZSOID(), zuid);
                if(member == null)
                {
                    continue;
                }
                // A stored member role of -1 is compared as 0. A member with role -1 therefore
                // matches a request for role 0.
                int memberRole = member.getUserRole() != -1 ? member.getUserRole() : 0;
                if (memberRole == userRole)
                {
                    returnList.add(so);
                }
            }
            return (!returnList.isEmpty()) ? returnList : null;
        }

        return null;
    }

    @Override
    public VOMap<ServiceOrg> getServiceOrgs(int orgType,String[] domains) throws IAMException
    {
        // Null or empty input returns null before any cache access.
        if(domains == null || domains.length < 1)
            return null;

        // More than 1000 domains is rejected with U122 before any key is built, which caps the
        // size of both multi-gets.
        if(domains.length > 1000)
        {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }

        List<MemCacheKey> domainKeys = new ArrayList<>(domains.length);

        for(String domain : domains)
        {
            domainKeys.add(MemCacheConstants.getServiceOrgDomainKey(orgType, domain));
        }

        // One multi-get for all domain keys. The returned map is keyed by MemCacheKey.getKey()
        // strings, which is why each key is built again below to read its entry.
        Map<String,Object> domainCache = MemCacheUtil.get(MemCacheConstants.SERVICEORG,domainKeys.toArray(new MemCacheKey[domainKeys.size()]));
        Map<String,Long> domainVsZsoid = new HashMap<>(domains.length);
        List<MemCacheKey> zsoidsKeys = new ArrayList<>(domains.length);

        for(String domain: domains)
        {
            String xmlString = (String) domainCache.get(MemCacheConstants.getServiceOrgDomainKey(orgType, domain).getKey());
            ServiceOrgDomain sod = null;
            // A null entry is a cache miss and falls back to one getDomain call per domain. A
            // flagged null value means the domain is known to be absent, so it is skipped.
            if(xmlString == null)
            {
                sod = getServiceOrgAPI().getDomain(orgType, domain);
            }
            else if(!MemCacheUtil.isNullValue(xmlString))
            {
                sod = (ServiceOrgDomain) MemCacheUtil.convertToVO(xmlString);
            }
            if(sod != null)
            {
                zsoidsKeys.add(MemCacheConstants.getServiceOrgKey(orgType, sod.getZSOID()));
                // Keys the result by the stored domain name, not by the caller's string, and
                // duplicate names collapse into one entry.
                domainVsZsoid.put(sod.getDomain(), sod.getZSOID());
            }
        }

        // Second multi-get, this time for the org records of every domain that resolved.
        Map<String,Object> map = MemCacheUtil.get(MemCacheConstants.SERVICEORG,zsoidsKeys.toArray(new MemCacheKey[zsoidsKeys.size()]));
        VOMap<ServiceOrg> returnVoMap = new VOMap<>();

        for(Map.Entry <String,Long> e : domainVsZsoid.entrySet())
        {
            String xmlString = (String) map.get(MemCacheConstants.getServiceOrgKey(orgType, e.getValue()).getKey());
            ServiceOrg serviceOrg = null;
            if(xmlString == null)
            {
                serviceOrg = getServiceOrgAPI().getServiceOrg(orgType, e.getValue());
            }
            else if(!MemCacheUtil.isNullValue(xmlString))
            {
                // Orgs are cached as AppService XML and converted to ServiceOrg after parsing.
                serviceOrg = ((AppService)MemCacheUtil.convertToVO(xmlString)).toServiceOrg();
            }
            if(serviceOrg != null)
            {
                returnVoMap.put(e.getKey(), serviceOrg);
            }
        }

        // Domains that did not resolve are left out, so the map can be empty but is never null.
        return returnVoMap;

    }

    @Override
    public List<ServiceOrg> getServiceOrgs(int orgType,Long[] zsoids) throws IAMException
    {
        // Applies the same 1000-item cap as the other batch calls; the string ids are loaded for
        // this agent's zaid.
        if (zsoids != null && zsoids.length > 1000)
        {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return MemCacheUtil.loadServiceOrgs(getZaid(), orgType, IAMUtil.convertToStringArray(zsoids));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceOrg getServiceOrg(int orgType, long zsoid) throws IAMException
    {
        // The org record is cached as an AppService and is converted before its type is checked.
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, zsoid));
        if(vo == null)
        {
            return null;
        }
        AppService app = (AppService) vo;
        ServiceOrg serviceOrg = app.toServiceOrg();
        // Guards against a key that resolves to an org of another type: the mismatch is logged and
        // null is returned.
        if(serviceOrg.getOrgType() != orgType)
        {
            //return null for other orgType. ideally key wouldn't be found for other orgType
            LOGGER.log(Level.WARNING,"ZSOID is not part of the given OrgType. ZSOID : {0}, Org Type : {1}, Wrong Type : {2}",new Object[]{zsoid,serviceOrg.getOrgType(),orgType});
            return null;
        }
        return serviceOrg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceOrg getDefaultServiceOrg(int orgType, long zuid) throws IAMException
    {
        // Fixes the environment to PRODUCTION and resolves the call through getServiceOrgAPI()
        // with the three-argument form.
        return getServiceOrgAPI().getDefaultServiceOrg(orgType, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
    }

    @Override
    public ServiceOrg getServiceOrgByZAID(int orgType, long zaid) throws IAMException
    {
        // The cached value is the zsoid as text; it is parsed and then resolved through
        // getServiceOrgAPI().
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getServiceOrgByZAIDKey(orgType, zaid));
        if (value == null)
        {
            return null;
        }
        return getServiceOrgAPI().getServiceOrg(orgType, IAMUtil.getLong(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VOMap<List<Long>> getZSOIDs(int orgType,Long[] zuids) throws IAMException
    {
        // Null or empty input returns null; more than 1000 ids is rejected with U122.
        if(zuids == null || zuids.length < 1)
            return null;

        if(zuids.length > 1000)
            throw new IAMException(IAMException.IAMErrorCode.U122);

        List<MemCacheKey> keys = new ArrayList<>();

        for(Long zuid : zuids)
        {
            keys.add(MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid));
        }
        // A single multi-get covers every user's zsoid-list key.
        Map<String,Object> map = MemCacheUtil.get(MemCacheConstants.SERVICEORG,keys.toArray(new MemCacheKey[keys.size()]));

        VOMap<List<Long>> returnVoMap = new VOMap<>();
        List<Long> missingZUIDs = new ArrayList<>();

        for(Long zuid : zuids)
        {
            String zsoids = (String) map.get(MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid).getKey());
            // A missing key is queued for a fallback after this loop. A flagged null value leaves
            // that user out of the result.
            if(zsoids == null)
            {
                missingZUIDs.add(zuid);
            }
            else if(!MemCacheUtil.isNullValue(zsoids))
            {
                String[] arr = zsoids.split(",");
                List<Long> list = new ArrayList<>(arr.length);
                for (String s : arr)
                {
                    list.add(IAMUtil.getLong(s));
                }
                // Result keys are the decimal form of each zuid, so zuid 42 is stored under "42".
                returnVoMap.put(String.valueOf(zuid), list);
            }
        }

        if (!missingZUIDs.isEmpty())
        {
            for (Long zuid : missingZUIDs)
            {
                // Each missing user costs one getServiceOrgs call. Only the zsoids of the returned
                // orgs are kept, and a null result leaves the user out.
                List<ServiceOrg> serviceOrgs = getServiceOrgAPI().getServiceOrgs(orgType, zuid);
                if (serviceOrgs != null)
                {
                    List<Long> list = new ArrayList<>(serviceOrgs.size());
                    for (ServiceOrg s : serviceOrgs)
                    {
                        list.add(s.getZSOID());
                    }
                    returnVoMap.put(String.valueOf(zuid), list);
                }
            }
        }
        // Users with no cached or fallback entry are absent from the map rather than mapped to an
        // empty list.
        return returnVoMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceOrgMember getMember(int orgType, long zsoid, long zuid) throws IAMException
    {
        // Members are cached as AppServiceMember and converted before they are returned.
        AppServiceMember m = (AppServiceMember) MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zsoid, zuid));
        if(m == null)
        {
            return null;
        }
        return m.toServiceOrgMember();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceOrgMember> getMembers(int orgType, long zsoid, int start, int limit) throws IAMException
    {
        // Passes -1 as the role, which selects the member-list key built for role -1.
        return getMembers(orgType,zsoid, -1, start, limit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceOrgMember> getMembers(int orgType,long zsoid, int userRole,int start, int limit) throws IAMException
    {
        // The list key holds the member zuids as one string. MemCacheUtil.loadServiceOrgMembers
        // applies start and limit to that string.
        String zuids =  MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,	MemCacheConstants.getServiceOrgMemberListKey(orgType,zsoid, userRole));
        if(zuids != null)
        {
            return MemCacheUtil.loadServiceOrgMembers(getZaid(),orgType,zsoid, zuids, start, limit, true);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMemberCount(int orgType,long zsoid) throws IAMException
    {
        // A missing count key returns 0, so an uncached org reads the same as an org with no
        // members.
        String count = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,
          MemCacheConstants.getServiceOrgMembersCountKey(orgType,zsoid));
        if(count != null)
        {
            return IAMUtil.getLong(count);
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceOrgDomain getDomain(int orgType,String domain) throws IAMException
    {
        // Returns null for a null domain before any cache key is built from it.
        if(domain == null)
        {
            return null;
        }
        return (ServiceOrgDomain)MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getServiceOrgDomainKey(orgType,domain));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceOrgDomain> getDomains(int orgType,long zsoid) throws IAMException
    {
        // The value is a comma-separated list of domain names; the domain records themselves live
        // under separate keys.
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getServiceOrgDomainListKey(orgType, zsoid));

        if (value == null)
        {
           return null;
        }

        String domains[] = value.split(",");

        List<MemCacheKey> keys = new ArrayList<>();

        for(String domain : domains)
        {
            keys.add(MemCacheConstants.getServiceOrgDomainKey(orgType, domain));
        }

        Map<String,Object> map = MemCacheUtil.get(MemCacheConstants.SERVICEORG,keys.toArray(new MemCacheKey[keys.size()]));

        // A null multi-get result returns null rather than falling back for each domain.
        if (map == null)
        {
            return null;
        }

        List<ServiceOrgDomain> domainList = new ArrayList<>(domains.length);

        List<String> missingKeys = new ArrayList<>();

        for (String domain : domains)
        {
            String xmlString = (String) map.get(MemCacheConstants.getServiceOrgDomainKey(orgType, domain).getKey());
            // A null entry queues the domain for a getDomain fallback; a flagged null value is
            // dropped.
            if(xmlString == null)
            {
                missingKeys.add(domain);
            }
            else if(!MemCacheUtil.isNullValue(xmlString))
            {
                domainList.add((ServiceOrgDomain)MemCacheUtil.convertToVO(xmlString));
            }
        }

        if(missingKeys.size() > 0)
        {
            for(String domain:missingKeys)
            {
                ServiceOrgDomain member = getServiceOrgAPI().getDomain(orgType, domain);
                if(member != null)
                {
                    domainList.add(member);
                }
            }
        }
        // Cached hits come first in list order and fallback results are added after them, so the
        // output order can differ from the stored list.
        return domainList;
    }


    @Override
    public VO getServiceOrgProperties(int orgType,long zsoid) throws IAMException
    {
        return MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgProperties(orgType,zsoid));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Long> getServiceOrgZAIDs(int orgType,long zsoid) throws IAMException
    {
        String zaids =  MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgZAIDListKey(orgType, zsoid));
        if(zaids == null)
        {
            return null;
        }
        // Entries that IAMUtil.isValid rejects are dropped. The list is only created on the first
        // valid entry, so a value with no valid ids returns null, not an empty list.
        String[] zaidarr = zaids.split(",");
        List<Long> list = null;
        for (String zaid : zaidarr)
        {
            if(IAMUtil.isValid(zaid))
            {
                if(list == null)
                {
                    list = new ArrayList<>(zaidarr.length);
                }
                list.add(Long.parseLong(zaid));
            }
        }
        return list;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateRunAsGroup(int orgType,long zsoid, long zuid) throws IAMException
    {
        // Both conditions are needed. The && skips the org fetch when the user is not a member.
        ServiceOrgMember member = getServiceOrgAPI().getMember(orgType, zsoid, zuid);
        return (member != null && getServiceOrgAPI().getServiceOrg(orgType, zsoid).isEnabled());
    }


    @Override
    public long getZAID(int orgType, long zsoid)throws IAMException
    {
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getZSOIDZAIDKey(orgType, zsoid));

        if (value == null)
        {
            // -1 signals that no zaid is cached for this zsoid.
            return -1;
        }

        return IAMUtil.getLong(value);
    }

    @Override
    public int getRunAsGroupServiceOrgType(long zsoid) throws IAMException
    {
        String orgTypeFromCache = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getZSOIDOrgTypeKey(zsoid));

        if (orgTypeFromCache != null)
        {
            // Integer.parseInt throws NumberFormatException if the cached text is not numeric; a
            // missing key returns -1 instead.
            return Integer.parseInt(orgTypeFromCache);
        }

        return -1;
    }

    @Override
    public List<String> getAccountNames(int orgType, long zsoid, int accountType) throws IAMException
    {
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getServiceOrgAccountNamesKey(orgType, zsoid, accountType));

        if (value == null)
        {
            return null;
        }

        // Arrays.asList returns a fixed-size list backed by the split array, so callers cannot add
        // or remove names.
        return Arrays.asList(value.split(","));
    }

    @Override
    public List<ServiceOrg> getServiceOrgs(int orgType,int accountType, String accountName) throws IAMException
    {
        // A null account name returns null before it reaches key construction.
        if (accountName == null)
        {
            return null;
        }
        String zsoids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getServiceOrgListByAccountName(orgType, accountType, accountName));

        if (zsoids == null)
        {
            return null;
        }

        // The cached value lists zsoids, which are bulk-loaded for this agent's zaid.
        return MemCacheUtil.loadServiceOrgs(getZaid(), orgType, zsoids.split(","));
    }


    @Override
    public boolean isServiceOrgExists(int orgType, long zsoid) throws IAMException
    {
        // Existence means the org resolves through getServiceOrgAPI(), whichever source that reads
        // from.
        return getServiceOrgAPI().getServiceOrg(orgType, zsoid) != null;
    }

    @Override
    public ServiceOrg getServiceOrg(int orgType, String domain) throws IAMException
    {
        // Resolves in two steps, domain to zsoid and then zsoid to org; either step can end in
        // null.
        ServiceOrgDomain sod = getServiceOrgAPI().getDomain(orgType, domain);

        if (sod == null)
        {
            return null;
        }

        return getServiceOrgAPI().getServiceOrg(orgType, sod.getZSOID());
    }


    @Override
    public boolean isMember(int orgType, long zsoid, long zuid) throws IAMException
    {
        // Membership is true exactly when a member record resolves for this zsoid and zuid.
        return getServiceOrgAPI().getMember(orgType, zsoid, zuid) != null;
    }

    @Override
    public boolean isDomainExists(int orgType, String domain) throws IAMException
    {
        return getServiceOrgAPI().getDomain(orgType, domain) != null;
    }

    @Override
    public List<UserEmail> getServiceOrgEmails(int orgType, long zsoid) throws IAMException
    {
        // orgType is not used; emails are looked up through the user API with the zsoid as the id.
        return getUserAPI().getUserEmail(zsoid);
    }


    @Override
    public boolean isServiceOrgLogoExist(int orgType, long zsoid) throws IAMException
    {
        // The logo key is built from the zsoid alone, so the answer is the same for every org
        // type.
        MemCacheKey mkey = MemCacheConstants.getServiceOrgLogoKey(zsoid);
        String logoExists = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, mkey);
        if (logoExists != null)
        {
            // Boolean.parseBoolean gives true only for "true" in any case; any other text, like a
            // missing key, gives false.
            return Boolean.parseBoolean(logoExists);
        }
        return false;
    }

    @Override
    public VOMap<Object> getServiceOrgLogoInfo(int orgType, long zsoid) throws IAMException
    {
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgLogoInfoKey(orgType,zsoid));
        if (vo == null)
        {
            return null;
        }
        // The cached VO is cast to VOMap without type checking, so a record of another type fails
        // with ClassCastException here.
        return (VOMap)vo;
    }

    @Override
    public Address getServiceOrgAddress(int orgType, long zsoid, int addressType) throws IAMException
    {
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAddressKey(orgType, zsoid, addressType));
        if (vo == null)
        {
            return null;
        }
        return (Address)vo;
    }

    @Override
    public ServiceOrg getServiceOrg(int orgType, long zsoid, long zuid) throws IAMException
    {
        // The org is fetched only after a member record for this user is found.
        ServiceOrgMember sOrgMem = getServiceOrgAPI().getMember(orgType, zsoid, zuid);

        if (sOrgMem != null)
        {
            return getServiceOrgAPI().getServiceOrg(orgType, zsoid);
        }
        return null;
    }

    @Override
    public boolean isServiceOrgFaviconExist(int orgType, long zsoid) throws IAMException
    {
        // The favicon flag is only read when the org itself resolves; otherwise the result is
        // false.
        ServiceOrg sorg = getServiceOrgAPI().getServiceOrg(orgType, zsoid);

        if (sorg != null)
        {
            String isExistTr = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getServiceOrgFavIconKey(orgType,zsoid));
            // Accepts "true" in any letter case; any other value counts as no favicon.
            if (isExistTr != null && "true".equalsIgnoreCase(isExistTr))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public ServiceOrg getDefaultServiceOrg(int orgType, long zuid, int environment) throws IAMException
    {
        // The default-org key is separate for each environment, and its value is the zsoid as
        // text.
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment));
        if(value == null)
        {
            return null;
        }
        // Resolves through this class's own getServiceOrg, so the org-type guard there also
        // applies to the default org.
        return getServiceOrg(orgType,IAMUtil.getLong(value));
    }

    @Override
    public Invitation getInvitation(int orgType,long zaaid,String emailId) throws IAMException
    {
        // Each invitation is keyed by account id, email and org type, so one email can hold
        // separate invitations per org type.
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, emailId, orgType));
        if (vo == null)
        {
            return null;
        }

        return (Invitation)vo;
    }

    @Override
    public List<Invitation> getInvitations(int orgType,long zaaid) throws IAMException
    {
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG,MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid, orgType));

        if (value == null)
        {
            return null;
        }

        // The list key holds the invited emails, and one invitation key is built for each of them.
        String[] emailIDS = value.split(",");

        MemCacheKey[] invKeys = new MemCacheKey[emailIDS.length];
        int ki=0;

        for (String email : emailIDS)
        {
            invKeys[ki] = MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, email, orgType);
            ki++;
        }

        List<String> missingEmailIDS = null;
        List<Invitation> invList = new ArrayList<>();

        Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.SERVICEORG,invKeys);

        for (String email : emailIDS)
        {
            // Each cached string is converted first. A VO that isNullValue flags is dropped, a
            // null VO is a miss queued for fallback, and anything else is cast to Invitation.
            VO vo = MemCacheUtil.convertToVO((String) aaMap.get(MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, email, orgType).getKey()));
            Invitation inv = null;
            if (!MemCacheUtil.isNullValue(vo))
            {
                if (vo == null)
                {
                    if (missingEmailIDS == null)
                    {
                        missingEmailIDS = new ArrayList<>();
                    }
                    missingEmailIDS.add(email);
                }
                else
                {
                    inv = (Invitation) vo;
                    invList.add(inv);
                }
            }
        }

        if (missingEmailIDS != null)
        {
            // All misses are fetched in one _getInvitations call, and its results are added after
            // the cached invitations.
            List<Invitation> missInv = getServiceOrgAPI()._getInvitations(orgType,zaaid, missingEmailIDS.toArray(new String[missingEmailIDS.size()]));
            if (missInv != null)
            {
                invList.addAll(missInv);
            }
        }
        // Returns an empty list, not null, when the email list exists but yields no invitations.
        return invList;
    }

}
