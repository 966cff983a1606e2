/*
 * Answers app-account lookups from the memcache layer through MemCacheUtil, using keys built by
 * MemCacheConstants from the org type and ids such as ZAAID, ZUID and ZAID. The lookups cover
 * accounts, members, member counts, logos, invitations, domains, default accounts and app
 * passwords. Single lookups read one key and cast the stored VO, while list lookups read a
 * comma-separated id string and then batch-load each referenced entry. Several batch methods send
 * entries absent from the cache result to getAppAccountVOAPI(), and many methods are built on
 * other lookups made through that API. The ZAID given to the constructor is held by AgentCache and
 * handed by getZaid() to the MemCacheUtil loaders.
 */
package com.zoho.accounts.cache.api;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.AppAccountVOAPIAgentCache;
import com.adventnet.iam.AppService;
import com.adventnet.iam.AppServiceMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountVOAPIAgentCacheImpl extends AgentCache implements AppAccountVOAPIAgentCache {
   public AppAccountVOAPIAgentCacheImpl()
    {
        // Passes a null ZAID to AgentCache, so getZaid() later hands null to the MemCacheUtil
        // loaders.
        super(null);
    }

    /**
     * The ZAID kept by AgentCache is what getZaid() passes to loadAppAccounts, loadVOAppAccounts
     * and loadAccountMembers.
     */
    public AppAccountVOAPIAgentCacheImpl(String zaid) {
        super(zaid);
    }
	/**
	 * Used to log an org-type mismatch in getAppAccount and a hashing failure in
	 * verifyAppPassword.
	 */
	private static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIAgentCacheImpl.class.getName());

    /**
     * Reads the service-org VO for the ZAAID, casts it to AppService and converts it with
     * toAppAccount. Returns null when the key is absent.
     */
    @Override
    public AppAccount getAppAccount(int orgType, long zaaid) throws IAMException
    {
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, zaaid));
        if(vo == null) {
            return null;
        }
        AppService app = (AppService) vo;
        AppAccount appAcc = app.toAppAccount();
        // The key already includes orgType, but the converted account's type is checked again. For
        // example, a request for type 2 that finds a stored type 1 logs a warning and returns null
        // rather than an account of another type.
        if (appAcc.getOrgType() != orgType) {
            LOGGER.log(Level.WARNING, "Wrong OrgType ZAAID : {0}, Org Type : {1}, Wrong Type : {2}", new Object[]{zaaid, appAcc.getOrgType(), orgType});
            return null;
        }
        return appAcc;
    }

    /**
     * Reads the user's comma-separated ZAAID list, and returns null when that key is absent. A
     * value such as "11,12" is split into ["11","12"] and loaded together with getZaid(). Disabled
     * accounts are not filtered out here.
     */
    @Override
    public List<AppAccount> getAllAppAccounts(int orgType, long zuid) throws IAMException {
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid));
        if (value == null) {
            return null;
        }
        return MemCacheUtil.loadAppAccounts(getZaid(), orgType, value.split(","));
    }

    /**
     * Filters the full list from getAllAppAccounts down to the accounts whose isEnabled is true.
     * An empty result becomes null: three accounts with one enabled give a list of one, while all
     * disabled gives null.
     */
    @Override
    public List<AppAccount> getAppAccounts(int orgType, long zuid) throws IAMException {
        List<AppAccount> appAccList = getAppAccountVOAPI().getAllAppAccounts(orgType, zuid);
        if (appAccList == null) {
            return null;
        }
        List<AppAccount> activeAppAccounts = new ArrayList<AppAccount>();
        for(AppAccount so: appAccList) {
            if (so.isEnabled()) {
                activeAppAccounts.add(so);
            }
        }
        return activeAppAccounts.isEmpty()? null: activeAppAccounts;
    }

    /**
     * Keeps each enabled account in which the user is a member holding the role zarid. An invalid
     * zarid returns null before any lookup, and an empty result is also returned as null.
     */
    @Override
    public List<AppAccount> getAppAccounts(int orgType, long zuid, String zarid) throws IAMException
    {
        if (!IAMUtil.isValid(zarid)) {
            return null;
        }
        List<AppAccount> appAccounts = getAppAccountVOAPI().getAppAccounts(orgType, zuid);
        if(appAccounts != null) {
            List<AppAccount> returnList = new ArrayList<AppAccount>(appAccounts.size());
            for(AppAccount ac : appAccounts) {
                // Makes one member lookup per enabled account. A user without a membership in that
                // account is skipped.
                AccountMember member = getAppAccountVOAPI().getMember(orgType, ac.getZAAID(), zuid);
                if (member == null) {
                    continue;
                }
                for (String userRole : member.getZarids()) {
                    // The role match ignores case. The break makes sure the account is added only
                    // once, even if several roles match.
                    if (zarid.equalsIgnoreCase(userRole)) {
                        returnList.add(ac);
                        break;
                    }
                }
            }
            return returnList.isEmpty() ? null : returnList;
        }
        return null;
    }

    @Override
    public List<AppAccount> getAppAccounts(int orgType, Long[] zaaids) throws IAMException {
        // Rejects more than 1000 ids with U122 before any cache read. The ids are converted to
        // strings for the loader.
        if(zaaids != null && zaaids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return MemCacheUtil.loadAppAccounts(getZaid(), orgType, IAMUtil.convertToStringArray(zaaids));
    }


    /**
     * Maps each ZUID, written as a String key, to the list of ZAAIDs cached for it. ZUIDs missing
     * from the cache are filled in one at a time through the API.
     */
    @Override
    public VOMap<List<Long>> getZAAIDS(int orgType,
            Long[] zuids) throws IAMException {

        // A null or empty array returns null before the size limit is checked.
        if (zuids == null || zuids.length < 1)
            return null;

        // More than 1000 ZUIDs is rejected with U122 before any cache call.
        if (zuids != null && zuids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }

        List<MemCacheKey> keys = new ArrayList<MemCacheKey>();
        for (Long zuid : zuids) {
            keys.add(MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid));
        }

        // A single batch get fetches every ZUID's list key. The results are then matched back by
        // each key's getKey() string.
        Map map = MemCacheUtil.get(MemCacheConstants.SERVICEORG, keys.toArray(new MemCacheKey[keys.size()]));
        VOMap<List<Long>> returnVoMap = new VOMap<List<Long>>();
        List<Long> missingZUIDs = new ArrayList<Long>();

        for (Long zuid : zuids) {

            String zaaids = (String) map.get(MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid).getKey());
            // A key absent from the map sends the ZUID to the fallback. A value flagged by
            // isNullValue is skipped, so that ZUID gets no entry in the result.
            if (zaaids == null) {
                missingZUIDs.add(zuid);
            } else if (!MemCacheUtil.isNullValue(zaaids)) {
                // A cached "5,9" becomes [5, 9] through IAMUtil.getLong.
                String[] arr = zaaids.split(",");
                List<Long> list = new ArrayList<Long>(arr.length);
                for (String s : arr) {
                    list.add(IAMUtil.getLong(s));
                }
                returnVoMap.put(String.valueOf(zuid), list);
            }
        }

        // The fallback calls getAppAccounts(orgType, zuid), which keeps only enabled accounts and
        // returns null when there are none. A ZUID resolved this way therefore lists only enabled
        // ZAAIDs, and a ZUID with no enabled accounts gets no entry.
        if (!missingZUIDs.isEmpty()) {
            for (Long zuid : missingZUIDs) {
                List<AppAccount> appAccounts = getAppAccountVOAPI().getAppAccounts(orgType, zuid);
                if (appAccounts != null) {
                    List<Long> list = new ArrayList<Long>(appAccounts.size());
                    for (AppAccount app : appAccounts) {
                        list.add(app.getZAAID());
                    }
                    returnVoMap.put(String.valueOf(zuid), list);
                }
            }
        }

        return returnVoMap;

    }



    /**
     * Returns the account only when zuid is an active member of it. A missing or inactive member
     * gives null, and the account itself is then never loaded.
     */
    @Override
    public AppAccount getAppAccount(int orgType, long zaaid, long zuid) throws IAMException {
        AccountMember accMem = getAppAccountVOAPI().getMember(orgType, zaaid, zuid);
        if (accMem != null && accMem.isActive()) {
            return getAppAccountVOAPI().getAppAccount(orgType, zaaid);
        }
        return null;
    }
    
    /**
     * Reads the comma-separated ZAAID list stored for the ZAID and loads those accounts with
     * loadVOAppAccounts. Returns null when the key is absent.
     */
    @Override
    public List<AppAccount> getAppAccountsForZAID(int orgType, long zaid) throws IAMException{
    	String servList = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountServiceListKey(orgType, zaid));
    	if (servList != null) {
    	  String[] zaaids = servList.split(",");
    	  return MemCacheUtil.loadVOAppAccounts(getZaid(), orgType, zaaids);
    	}
        return null;
    }

    /**
     * orgType is ignored: the ZAAID is passed as the only argument to the user API's getUserEmail.
     */
    @Override
    public List<UserEmail> getAppAccountEmails(int orgType, long zaaid) throws IAMException {
        return getUserAPI().getUserEmail(zaaid);
    }

    /**
     * True for any member record found, whether active or not. This differs from
     * getAppAccount(orgType, zaaid, zuid), which also requires isActive.
     */
    @Override
    public boolean isMember(int orgType, long zaaid, long zuid) throws IAMException
    {
        return getAppAccountVOAPI().getMember(orgType, zaaid, zuid) != null;
    }


    @Override
    public AccountMember getMember(int orgType, long zaaid, long zuid) throws IAMException {
        // The stored value is an AppServiceMember, which is converted with toAccountMember. An
        // absent key returns null.
        AppServiceMember m = (AppServiceMember) MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zaaid, zuid));
        if (m == null) {
            return null;
        }
        return m.toAccountMember();
    }

    @Override
    public long getMemberCount(int orgType, long zaaid) throws IAMException {
        // Passes status -1, which becomes part of the member-count key.
        return getAppAccountVOAPI().getMemberCount(orgType, zaaid, -1);
    }

    /**
     * Returns the cached count parsed by IAMUtil.getLong. An absent key returns 0, so a missing
     * count cannot be told apart from zero members.
     */
    @Override
    public long getMemberCount(int orgType, long zaaid, int status) throws IAMException {
        String count = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMembersCountKey(orgType, zaaid, status));
        if (count != null) {
            return IAMUtil.getLong(count);
        }
        return 0L;
    }

    @Override
    public boolean isAppAccountLogoExist(int orgType, long zaaid) throws IAMException {
        // The logo key is built from the ZAAID alone, so orgType has no effect here.
        // Boolean.parseBoolean means only "true", in any case, yields true, and an absent key
        // yields false.
        MemCacheKey mkey = MemCacheConstants.getServiceOrgLogoKey(zaaid);
        String logoExists = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, mkey);
        if (logoExists != null) {
            return Boolean.parseBoolean(logoExists);
        }
        return false;
    }

    /**
     * The favicon flag is read only after the account is found through the API. A missing account,
     * a missing flag or any value other than "true" (case ignored) returns false.
     */
    @Override
    public boolean isAppAccountFaviconExist(int orgType, long zaaid) throws IAMException {
        AppAccount appAccount = getAppAccountVOAPI().getAppAccount(orgType, zaaid);
        if (appAccount != null) {
            MemCacheKey mkey = MemCacheConstants.getServiceOrgFavIconKey(orgType, zaaid);
            String isExistTr = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, mkey);
            if (isExistTr != null && "true".equalsIgnoreCase(isExistTr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the logo-info VO cast to VOMap, or null when the key is absent.
     */
    @Override
    public VOMap<Object> getAppAccountLogoInfo(int orgType, long zaaid) throws IAMException {
        MemCacheKey mkey = MemCacheConstants.getServiceOrgLogoInfoKey(orgType, zaaid);
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, mkey);
        if(vo == null) {
            return null;
        }
        return (VOMap) vo;
    }

    @Override
    public VO getAppAccountPolicies(int orgType, long zaaid) throws IAMException {
       // Returns the stored properties VO as it is, which is null when the key is absent.
       return MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgProperties(orgType, zaaid));
    }

    /**
     * Each address type is stored under its own key. The stored VO is cast to Address, and an
     * absent key returns null.
     */
    @Override
    public Address getAppAccountAddress(int orgType, long zaaid, int addressType) throws IAMException {
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAddressKey(orgType, zaaid, addressType));
        if(vo == null) {
            return null;
        }
        return (Address) vo;
    }

    @Override
    public Invitation getAppAccountInvitation(int orgType, long zaaid, String emailId) throws IAMException {
        // The invitation key takes its arguments in the order zaaid, email, orgType. This same
        // order is rebuilt in getAppAccountInvitations to match entries.
        VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, emailId, orgType));
        if(vo == null) {
            return null;
        }
        return (Invitation) vo;
    }

    /**
     * Reads the invitation email list from the APPACCOUNT namespace and batch-gets one invitation
     * key per email. Invitations missing from the cache are fetched through the API in one call. A
     * missing list key gives null, but an existing list with no invitations found gives an empty
     * list.
     */
    @Override
    public List<Invitation> getAppAccountInvitations(int orgType, long zaaid) throws IAMException
    {
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid, orgType));
        if(value == null) {
            return null;
        }
        String[] emailIDS = value.split(",");
        // One key is built per email, in the same order, so that each result can be looked up
        // again by its getKey() string.
        MemCacheKey[] invKeys = new MemCacheKey[emailIDS.length];
        int ki = 0;
        for(String email: emailIDS) {
            invKeys[ki] = MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, email, orgType);
            ki++;
        }
        List<String> missingEmailIDS = null;
        List<Invitation> invList = new ArrayList<Invitation>(); 
        Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT, invKeys);
        for (String email : emailIDS) {
            VO vo = MemCacheUtil.convertToVO((String) aaMap.get(MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, email, orgType).getKey()));
            Invitation inv = null;
            // Values flagged by isNullValue are dropped. Otherwise a null VO marks the email as
            // missing, and any other VO is cast to Invitation and kept.
            if (!MemCacheUtil.isNullValue(vo)) {
                if (vo == null) {
                    if(missingEmailIDS == null) {
                        missingEmailIDS = new ArrayList<String>();
                    }
                    missingEmailIDS.add(email);
                }
                else {
                    inv = (Invitation)vo;
                    invList.add(inv);
                }
            }
        }
            // All missing emails are sent in a single _getAppAccountInvitations call. Its results
            // are appended after the cached invitations, so cached entries come first in the list.
            if(missingEmailIDS != null) {
                List<Invitation> missInv = getAppAccountVOAPI()._getAppAccountInvitations(orgType, zaaid, missingEmailIDS.toArray(new String[missingEmailIDS.size()]));
                if(missInv != null) {
                    invList.addAll(missInv);
                }
            }
        return invList;
    }

    /**
     * zaid is not used. Unlike the three-argument version, this one goes through all accounts
     * including disabled ones, skips the validity check on zarid, and matches roles with a
     * case-sensitive contains. A member whose role list is null is skipped, and an empty result
     * returns null.
     */
    @Override
    public List<AppAccount> getAppAccounts(int orgType, long zaid, long zuid, String zarid) throws IAMException, ResourceException
    {
        AppAccountVOAPI appAccountVOAPI = getAppAccountVOAPI();
        List<AppAccount> appAccounts = appAccountVOAPI.getAllAppAccounts(orgType, zuid);
        
        if(appAccounts != null)
        {
            List<AppAccount> returnList = new ArrayList<AppAccount>(appAccounts.size());
            
            for (AppAccount aa : appAccounts)
            {
                AccountMember member = appAccountVOAPI.getMember(orgType, aa.getZAAID(), zuid);
                if(member == null)
                {
                    continue;
                }
                List<String> zarids = member.getZarids();
                if(zarids!= null && zarids.contains(zarid))
                {
                    returnList.add(aa);
                }
            }
            return returnList.isEmpty() ? null : returnList;
        }
        return null;
    }
    @Override
    public AppAccount getDefaultAppAccount(int orgType, long zuid) throws IAMException
    {
       // Looks up the default account for the PRODUCTION environment value.
       return getAppAccountVOAPI().getDefaultAppAccount(orgType, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
    }

    @Override
    public AppAccount getDefaultAppAccount(int orgType, long zuid, int environment) throws IAMException
    {
        // The default key stores a ZAAID string, and the account is then loaded through the API.
        // Long.parseLong throws NumberFormatException if that string is not numeric.
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment));
        if(value != null) {
            return getAppAccountVOAPI().getAppAccount(orgType, Long.parseLong(value));
        }
        return null;
    }

    /**
     * Reads the same default key as getDefaultAppAccount but returns only the ZAAID, or -1 when
     * none is cached.
     */
    @Override
    public long getDefaultZaaid(int orgType, long zuid, int environment) throws IAMException
    {
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment));
        if(value != null) {
            return IAMUtil.getLong(value);
        }
        return -1;
    }

    /**
     * Returns true only when the member exists, the account is found, its account status equals 1
     * and the member is active. For example, an active member of an account with status 0 gives
     * false.
     */
    @Override
    public boolean validateRunAsAppAccount(int orgType, long zaaid, long zuid) throws IAMException
    {
        AccountMember member = getAppAccountVOAPI().getMember(orgType, zaaid, zuid);
        AppAccount appAccount = member != null ? getAppAccountVOAPI().getAppAccount(orgType, zaaid) : null;
        // The account lookup runs only when a member exists; a member whose account is not found
        // returns false.
        return appAccount != null && appAccount.getAccountStatus() == 1 && member.isActive();
    }

    @Override
    public List<AccountMember> getMembers(int orgType, long zaaid, int start, int limit) throws IAMException {
        // A null zarid is mapped by the next overload to "-1" in the key.
        return getMembers(orgType, zaaid, null, start, limit);
    }

    @Override
    public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
        // Uses the member list of type 1 for the role, or for "-1" when zarid is null. The whole
        // ZUID string is passed, with start and limit, to loadAccountMembers, and an absent key
        // returns null.
        String zuids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getServiceOrgMemberListKey(orgType, zaaid, zarid != null ? zarid : "-1", 1));
        if (zuids != null) {
            return MemCacheUtil.loadAccountMembers(getZaid(), orgType, zaaid, zuids, start, limit, true);
        }
        return null;
    }

    @Override
    public AppAccount getAppAccountByScreenName(int orgType, long zoid, String screenName) throws IAMException {
        // The screen-name key stores a ZAAID string. That ZAAID is resolved by this class's
        // getAppAccount(orgType, zaaid), which also applies its org-type check.
        String zaaid =  MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountByScreenNameKey(orgType,zoid,screenName));
        if(zaaid == null)
        {
            return null;
        }
        return getAppAccount(orgType, Long.parseLong(zaaid));
    }

    /**
     * Unlike the five-argument getMembers, zarid is passed to the key unchanged, so a null zarid
     * is not mapped to "-1".
     */
    @Override
    public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int type, int start, int limit) throws IAMException {
        String zuids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getServiceOrgMemberListKey(orgType,zaaid,zarid, type));
        if (zuids != null) {
            return MemCacheUtil.loadAccountMembers(getZaid(), orgType, zaaid, zuids, start, limit, true);
        }
        return null;
    }

    @Override
    public List<AccountMember> getExternalMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
        // Reads the type 2 member list for the role, using the same paging as getMembers.
        return getMembers(orgType, zaaid, zarid, 2, start, limit);
    }



    @Override
    public List<AccountMember> getAccountMembers(int orgType, long zaaid, Long[] zuids) throws IAMException {
        // A null or empty array returns null. The size limit here is
        // IAMUtil.getIteratorThreshold() rather than the fixed 1000 used elsewhere, and going over
        // it throws U122.
        if (zuids == null || zuids.length == 0) {
            return null;
        }
        if (zuids.length > IAMUtil.getIteratorThreshold()) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }

        return MemCacheUtil.loadAccountMembers(getZaid(), orgType, zaaid, Arrays.asList(zuids), true);
    }

    @Override
    public List<Long> getExternalZAAIDsForUser(int orgType, long zuid) throws IAMException {

        // An id of -1 for either argument returns null without reading the cache.
        if ((orgType == -1) || (zuid == -1)) {
            return null;
        }

        String zaaidsStr = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getExternalZaaidsListKey(orgType,zuid));
        if (zaaidsStr == null) {
            return null;
        }
        // Splits a value such as "3,7" into [3, 7] with Long.valueOf. A non-numeric piece throws
        // NumberFormatException.
        String[] zaaids = zaaidsStr.split(",");
        ArrayList<Long> zaaidsList = new ArrayList<Long>();
        for (String zaaid : zaaids) {
            zaaidsList.add(Long.valueOf(zaaid));
        }
        return zaaidsList;
    }
	
	@Override
    public String getAppAccountUserLicense(int type, long zaaid) throws IAMException, ResourceException
    {
       // Returns the cached license string as it is, or null when the key is absent.
       String licValue = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountUserLicenseKey(type, zaaid));
	   if(licValue != null){
		   return licValue;
	   }
        return null;
    };

    @Override
    public ServiceOrgDomain getDomain(int orgType, String domain) throws IAMException {
        // A null domain returns null before any key is built.
        if(domain == null) {
            return null;
        }
        return (ServiceOrgDomain)MemCacheUtil.getVOForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainKey(orgType, domain));
    }

    /**
     * Reads the comma-separated domain list for the account and batch-gets each domain's entry. If
     * the batch map itself is null, the whole call returns null.
     */
    @Override
    public List<ServiceOrgDomain>  getDomains(int orgType, long zaaid) throws IAMException {
        String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainListKey(orgType, zaaid));
        if(value == null) {
            return null;
        }
        String[] domains = value.split(",");
        List<MemCacheKey> keys = new ArrayList<MemCacheKey>();
        for(String domain: domains) {
            keys.add(MemCacheConstants.getServiceOrgDomainKey(orgType, domain));
        }
        Map<String,Object> map = MemCacheUtil.get(MemCacheConstants.SERVICEORG, keys.toArray(new MemCacheKey[keys.size()]));
        if(map == null) {
            return null;
        }
        List<ServiceOrgDomain> domainList = new ArrayList<ServiceOrgDomain>(domains.length);
        List<String> missingKeys = new ArrayList<String>();        
        for(String domain: domains) {
            String xmlString = (String)map.get(MemCacheConstants.getServiceOrgDomainKey(orgType, domain).getKey());
            // A domain absent from the map is queued for the fallback. A value flagged by
            // isNullValue is skipped, and any other value is converted and cast to
            // ServiceOrgDomain.
            if(xmlString == null) {
                missingKeys.add(domain);
            }
            else {
                if (!MemCacheUtil.isNullValue(xmlString)) {
                    domainList.add((ServiceOrgDomain) MemCacheUtil.convertToVO(xmlString));
                }
            }
        }
        // Each missing domain costs one getDomain call through the API. The fetched domains are
        // appended after the cached ones.
        if(missingKeys.size() > 0) {
            for(String domain: missingKeys) {
                ServiceOrgDomain member = getAppAccountVOAPI().getDomain(orgType, domain);
                if(member != null) {
                    domainList.add(member);
                }
            }
        }
        return domainList;
    }

    @Override
    public AppAccount getAppAccount(int orgType, String domain) throws IAMException {

        // Resolves the domain first, then loads the account by that domain's ZSOID. An unknown
        // domain returns null.
        ServiceOrgDomain sod = getAppAccountVOAPI().getDomain(orgType, domain);
        if(sod == null) {
            return null;
        }
        return getAppAccountVOAPI().getAppAccount(orgType, sod.getZSOID());
    }

    @Override
    public boolean isDomainExists(int orgType, String domain) throws IAMException {

        // A domain exists exactly when getDomain returns a non-null value for it.
        return getAppAccountVOAPI().getDomain(orgType, domain) != null;
    }


    /**
     * Resolves domains to accounts in two batch stages: first domain entries, then account entries
     * for the resolved ZSOIDs. Misses in either stage fall back to the API one id at a time.
     */
    @Override
    public VOMap<AppAccount> getAppAccounts(int orgType,
            String[] domains) throws IAMException {

        // A null or empty array returns null, and more than 1000 domains throws U122, both before
        // any cache call.
        if (domains == null || domains.length < 1)
            return null;

        if (domains != null && domains.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }

        List<MemCacheKey> domainKeys = new ArrayList<MemCacheKey>(domains.length);
        for (String domain : domains) {
            domainKeys.add(MemCacheConstants.getServiceOrgDomainKey(orgType, domain));
        }

        Map domainCache = MemCacheUtil.get(MemCacheConstants.SERVICEORG, domainKeys.toArray(new MemCacheKey[domainKeys.size()]));
        Map<String, Long> domainVsZaaid = new HashMap<String, Long>(domains.length);
        List<MemCacheKey> zaaidsKeys = new ArrayList<MemCacheKey>(domains.length);

        for (String domain : domains) {
            String xmlString = (String) domainCache.get(MemCacheConstants.getServiceOrgDomainKey(orgType, domain).getKey());
            ServiceOrgDomain sod = null;
            // An absent domain entry is fetched through the API. A null-flagged entry is skipped,
            // so that domain drops out of the result.
            if (xmlString == null) {
                sod = getAppAccountVOAPI().getDomain(orgType, domain);
            } else if (!MemCacheUtil.isNullValue(xmlString)) {
                sod = (ServiceOrgDomain) MemCacheUtil.convertToVO(xmlString);
            }

            if (sod != null) {
                zaaidsKeys.add(MemCacheConstants.getServiceOrgKey(orgType, sod.getZSOID()));
                // The map is keyed by the domain the ServiceOrgDomain reports. Two inputs that
                // resolve to the same domain therefore produce only one entry.
                domainVsZaaid.put(sod.getDomain(), sod.getZSOID());
            }
        }

        // The second batch get covers only the domains that resolved. Its results are matched by
        // rebuilding the service-org key from each ZSOID.
        Map map = MemCacheUtil.get(MemCacheConstants.SERVICEORG, zaaidsKeys.toArray(new MemCacheKey[zaaidsKeys.size()]));
        VOMap<AppAccount> returnVoMap = new VOMap<AppAccount>();

        for (Map.Entry<String, Long> e : domainVsZaaid.entrySet()) {

            String xmlString = (String) map.get(MemCacheConstants.getServiceOrgKey(orgType, e.getValue()).getKey());

            AppAccount app = null;

            // An absent account entry is loaded through the API, and a null-flagged entry is
            // skipped. Only accounts that are found are put into the result under their domain.
            if (xmlString == null) {
                app = getAppAccountVOAPI().getAppAccount(orgType, e.getValue());
            } else if (!MemCacheUtil.isNullValue(xmlString)) {
                app = (AppAccount) MemCacheUtil.convertToVO(xmlString);
            }

            if (app != null) {
                returnVoMap.put(e.getKey(), app);
            }
        }

        return returnVoMap;
    }
	
	 /**
	  * Always throws AGENT_CACHE_MISS_404, whatever the arguments.
	  */
	 @Override
    public AccountsProto.Account.AccountJoinRequests getAccountJoinRequests(int orgType, String zaaid, String zuid) throws IAMException {
        throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
    }

    /**
     * Always throws AGENT_CACHE_MISS_404, whatever the arguments or paging.
     */
    @Override
    public List<AccountsProto.Account.AccountJoinRequests> getAllAccountJoinRequests(int orgType, String zaaid, int start, int limit) throws IAMException {
        throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
    }

    @Override
    public boolean verifyAppPassword(int orgType, long zaaid, String password) throws IAMException {

        // 1. Check if the org type supports app passwords, else throw.
        // 2. Compute the SHA-512 hash of the password.
        // 3. Get the userAppPasswordHash cache for the zaaid.
        //  3.1. If in cache:
        //      - hash present -> true
        //      - hash with "_failed" suffix present -> false
        //      - otherwise throw a cache miss
        //  3.2. Not in cache -> false.

        if (!IAMUtil.isAppPasswordSupported(orgType)) {
            throw new IAMException(IAMException.IAMErrorCode.AA121);
        }
        String passwordHash = null;
        try {
            passwordHash = CodecUtil.sha512Hex(password);
        } catch (Exception e) {
            // A hashing failure is logged with the ZAAID and then raised as a cache miss rather
            // than returned as false.
            LOGGER.log(Level.WARNING, "Exception while getting sha for zaaid {0}, exception - {1}", new Object[]{zaaid, e});
            throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
        }
        // The hash set is read from the USER namespace under a key built from the ZAAID alone.
        // orgType only takes part in the support check.
        List<String> pwdList = MemCacheUtil.getSetForAgentCache(MemCacheConstants.USER,
                MemCacheConstants.getUserAppPasswordHashKey(zaaid));
        if (pwdList != null) {
            if (pwdList.contains(passwordHash)) {
                return true;
            }
            if(pwdList.contains(passwordHash + "_failed")) {
                return false;
            }
            throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
        }
        else {
            return false;
        }
    }
}
