/*
 * Adds a memcache layer over the portal app-account REST implementation. Most overridden reads
 * call a separate uncached instance, write the result to memcache under SERVICEORG or APPACCOUNT
 * keys, and return it unchanged. List results are cached twice: each item under its own key, and a
 * comma-joined string of their IDs under a list key. Many methods write null for a missing result
 * as well. Batch member lookup works the other way round, trying the cache first and going to the
 * database only on a cache-miss error. Paged member lists come straight from MemCacheInternalUtil
 * loaders, and favicon deletion clears the related cache keys.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.AppAccountPortalAPIRestProtoImpl;
import com.zoho.iam2.rest.OrgModelPortalUtil;
import com.zoho.resource.ResourceException;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountPortalAPICacheImpl extends AppAccountPortalAPIRestProtoImpl
{
    /**
     * Reads go to a separate instance rather than super, so any calls the parent code makes to its
     * own overridable methods stay in the uncached implementation and do not come back into these
     * overrides.
     */
    private AppAccountPortalAPIRestProtoImpl dbImpl = new AppAccountPortalAPIRestProtoImpl();
    /**
     * Used only to resolve the zaid for a zaaid in the paged member lookups.
     */
    private OrgModelPortalUtil util = new OrgModelPortalUtil();
    private static final Logger LOGGER = Logger.getLogger(AppAccountVOAPICacheImpl.class.getName());

    @Override
    public AppAccount getAppAccount(int orgType, long zaaid) throws IAMException
    {
        // The org type passed in is also checked against the loaded record.
        AppAccount appAcc = dbImpl.getAppAccount(orgType, zaaid);
        // A record whose stored org type differs from the requested one counts as not found. For
        // example, a request with orgType 2 for an account stored with type 3 logs a warning,
        // caches null under the (2, zaaid) key and returns null.
        if (appAcc != null && appAcc.getOrgType() != orgType)
        {
            LOGGER.log(Level.WARNING, "Wrong Type ZAAID : {0}, Org Type : {1}, Wrong Type : {2}", new Object[]{zaaid, appAcc.getOrgType(), orgType});
            appAcc = null;
        }
        // Runs for null results too, so a missing or mismatched account is also written to the
        // cache.
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType,zaaid), appAcc );

        return appAcc;
    }

    @Override
    public List<AppAccount> getAllAppAccounts(int orgType,long zuid) throws IAMException
    {
        List<AppAccount> appAccounts = dbImpl.getAllAppAccounts(orgType,zuid);

        // Storing ListOfZaaids [orgType,zuid]->[ 123,233,455]
        if(appAccounts != null && appAccounts.size() > 0)
        {
            // 6 characters per ID is only an initial capacity guess; the builder grows if IDs are
            // longer.
            StringBuilder sb = new StringBuilder(appAccounts.size() * 6);
            for (AppAccount appAccount : appAccounts)
            {
                // Each account is cached under its own key, so a reader of the ID list can fetch
                // the objects one by one.
                MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType,appAccount.getZAAID()), appAccount);
                // A comma is added only before the second and later IDs, which gives "123,233,455"
                // with no leading or trailing comma.
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(appAccount.getZAAID());
            }

            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid), sb.toString());
        }
        else
        {
            // A null or empty result writes null to the list key instead of an empty ID string.
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid), null);
        }

        return appAccounts;
    }

    @Override
    public List<AppAccount> getAppAccountsForZAID(int orgType,long zaid) throws IAMException
    {
        List<AppAccount> appAccounts = dbImpl.getAppAccountsForZAID(orgType,zaid);

        // Storing ListOfZaaids [orgType,zaid]->[ 123,233,455]
        if(appAccounts != null && appAccounts.size() > 0)
        {
            StringBuilder sb = new StringBuilder(appAccounts.size() * 6);
            for (AppAccount appAccount : appAccounts)
            {
                // Uses the same per-account key as getAllAppAccounts, so both lists share the
                // cached account objects.
                MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType,appAccount.getZAAID()), appAccount);
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(appAccount.getZAAID());
            }

            // The list key here is built from orgType and zaid, separate from the per-user list
            // key.
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountServiceListKey(orgType, zaid), sb.toString());
        }
        else
        {
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountServiceListKey(orgType, zaid), null);
        }

        return appAccounts;
    }

    @Override
    public AccountMember getMember(int orgType, long zaaid, long zuid) throws IAMException
    {
        AccountMember member = dbImpl.getMember(orgType, zaaid, zuid);
        // The debug flag is read from configuration on every call and defaults to "false"; it only
        // controls logging and does not stop the null from being cached.
        if (member == null && Boolean.valueOf(AccountsConfiguration.getConfiguration("debug.appaccount.null.issue", "false"))) {
            LOGGER.log(Level.SEVERE, "Setting Null for Account Member {0}, {1}, {2}", new Object[]{orgType, zaaid, zuid});
        }
        // A null member is written under the member key as well.
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zaaid, zuid), member);
        return member;
    }

    @Override
    public List<AccountMember> _getMembers(int orgType, long zaaid, Long[] zuids) throws IAMException
    {
        // An empty array returns null without touching the cache or database; a null array would
        // throw NullPointerException here.
        if (zuids.length < 1)
        {
            return null;
        }
        // Batches of more than 1000 ZUIDs are rejected with U122; exactly 1000 is accepted.
        if (zuids.length > 1000)
        {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }

        try
        {
            // The cache lookup is tried first, scoped by the current client portal ZAID taken from
            // Util.
            return MemCacheUtil.loadAccountMembers(Util.getCurrentClientPortalZAID(), orgType, zaaid, Arrays.asList(zuids), false);
        }
        catch (IAMException ex)
        {
            // On a cache miss, load from the DB and populate the cache
            if (IAMException.IAMErrorCode.AGENT_CACHE_MISS_404.getErrorCode().equals(ex.getErrorCode()))
            {
                // On a cache miss the whole batch is reloaded from the database, not just the
                // missing ZUIDs.
                List<AccountMember> members = dbImpl._getMembers(orgType, zaaid, zuids);
                if (members != null)
                {
                    for (AccountMember accm : members)
                    {
                        // Each loaded member goes under the same per-member key that getMember
                        // writes, so later batch or single lookups can hit the cache.
                        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zaaid, accm.getZUID()), accm);
                    }
                }
                return members;
            }

            // Any error other than the cache-miss code reaches the caller unchanged.
            throw ex;
        }
    }

    @Override
    public boolean isAppAccountLogoExist(int orgType, long zaaid) throws IAMException
    {
        boolean appAccountLogoExists = dbImpl.isAppAccountLogoExist(orgType, zaaid);
        // This logo key is built from zaaid alone, while the logo-info and favicon keys also
        // include orgType.
        MemCacheKey mkey = MemCacheConstants.getServiceOrgLogoKey(zaaid);
        // The boolean is stored as the string "true" or "false".
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, mkey, String.valueOf(appAccountLogoExists));
        return appAccountLogoExists;
    }

    @Override
    public VOMap<Object> getAppAccountLogoInfo(int orgType, long zaaid) throws IAMException
    {
        VOMap<Object> logoInfo = dbImpl.getAppAccountLogoInfo(orgType, zaaid);
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgLogoInfoKey(orgType, zaaid), logoInfo);

        return logoInfo;
    }

    @Override
    public long getMemberCount(int orgType, long zaaid) throws IAMException
    {
        // The overload without a status passes -1, so its count shares a cache key with
        // getMemberCount(orgType, zaaid, -1).
        long count = dbImpl.getMemberCount(orgType, zaaid, -1);
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMembersCountKey(orgType, zaaid, -1), String.valueOf(count));
        return count;
    }

    @Override
    public long getMemberCount(int orgType, long zaaid, int status) throws IAMException
    {
        long count = dbImpl.getMemberCount(orgType, zaaid, status);
        // Each status value gets its own count key; the count is stored as a decimal string.
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMembersCountKey(orgType, zaaid, status), String.valueOf(count));
        return count;
    }

    @Override
    public boolean isAppAccountFaviconExist(int orgType, long zaaid) throws IAMException
    {
        boolean isFavIconExist = dbImpl.isAppAccountFaviconExist(orgType, zaaid);
        // Both branches store the same text that String.valueOf(isFavIconExist) would produce.
        if (isFavIconExist)
        {
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zaaid), "true");
        }
        else
        {
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zaaid), "false");
        }
        return isFavIconExist;
    }

    @Override
    public VO getAppAccountPolicies(int orgType, long zaaid) throws IAMException
    {
        VO vo = dbImpl.getAppAccountPolicies(orgType, zaaid);
        // The policies VO goes under the service-org properties key, and null is written too.
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgProperties(orgType, zaaid), vo);
        return vo;
    }

    @Override
    public Address getAppAccountAddress(int orgType, long zaaid, int addressType) throws IAMException
    {
        Address address = dbImpl.getAppAccountAddress(orgType, zaaid, addressType);
        // Addresses are cached per address type, so each type of address for one account has its
        // own entry.
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAddressKey(orgType, zaaid, addressType), address);
        return address;
    }

    @Override
    public Invitation getAppAccountInvitation(int orgType, long zaaid, String emailId) throws IAMException
    {
        Invitation inv = dbImpl.getAppAccountInvitation(orgType, zaaid, emailId);

        // Unlike the account lookups, a missing invitation is not cached, so every miss goes back
        // to the database.
        if (inv != null)
        {
            // Invitations are stored under the APPACCOUNT namespace and keyed by zaaid, email and
            // orgType.
            MemCacheInternalUtil.put(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, emailId,orgType), inv);
        }
        return inv;

    }

    @Override
    public List<Invitation> getAppAccountInvitations(int orgType, long zaaid) throws IAMException
    {
        List<Invitation> invList = dbImpl.getAppAccountInvitations(orgType, zaaid);
        if (invList != null)
        {
            // The list key holds the invitees' email IDs joined by commas; a non-null empty list
            // writes a zero-length string, while a null list writes null.
            StringBuilder sb = new StringBuilder();
            for (Invitation inv : invList)
            {
                MemCacheInternalUtil.put(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, inv.getEmailId(),orgType), inv);
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(inv.getEmailId());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid,orgType), sb.toString());
        }
        else
        {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid,orgType), null);
        }

        return invList;
    }

    /**
     * This overload loads accounts by zuid alone; zaid is used only in the cache key.
     */
    public List<AppAccount> getAllAppAccounts(int orgType, long zaid, long zuid) throws IAMException
    {
        // Unlike the two-argument version, the accounts themselves are not cached individually,
        // only the ID list under APPACCOUNT.
        List<AppAccount> appAccounts = dbImpl.getAllAppAccounts(orgType,zuid);

        // Storing ListOfZaaids [orgType,zaid,zuid]->[ 123,233,455]
        if(appAccounts != null && appAccounts.size() > 0)
        {
            StringBuilder sb = new StringBuilder(appAccounts.size() * 6);
            for (AppAccount appAccount : appAccounts)
            {
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(appAccount.getZAAID());
            }

            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAppAccountsListKey(orgType,zaid,zuid), sb.toString());
        }
        else
        {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAppAccountsListKey(orgType,zaid,zuid), null);
        }

        return appAccounts;
    }

    @Override
    public AppAccount getDefaultAppAccount(int orgType, long zuid, int environment) throws IAMException
    {
        AppAccount aa = dbImpl.getDefaultAppAccount(orgType,zuid, environment);
        if(aa != null)
        {
            // Only the ZAAID is cached, as a string, under the same default key that
            // getDefaultZaaid writes, so either method fills the entry for the other.
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType,zuid, environment), String.valueOf(aa.getZAAID()));
        }
        else
        {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType,zuid, environment), null);
        }

        return aa;
    }

    @Override
    public long getDefaultZaaid(int orgType, long zuid, int environment)
            throws IAMException
    {
        long zaaid = dbImpl.getDefaultZaaid(orgType, zuid, environment);
        // A return of -1 from the database means there is no default account, and null is written
        // to the key.
        if (zaaid != -1) {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType,zuid, environment), String.valueOf(zaaid));
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType,zuid, environment), null);
        }

        return zaaid;
    }

    @Override
    public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
        // Served entirely by the cache loader, with the zaid worked out from the zaaid through the
        // portal util.
        return MemCacheInternalUtil.loadAccountOrgMembers(util.getZaid(zaaid), orgType, zaaid, zarid, start, limit);
    }

    @Override
    public AppAccount getAppAccountByScreenName(int orgType, long zoid, String screenName) throws IAMException {
        AppAccount appAcc = dbImpl.getAppAccountByScreenName(orgType, zoid, screenName);
        if(appAcc != null)
        {
            // The screen-name key maps to the ZAAID string only, not to the account object.
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountByScreenNameKey(orgType, zoid, screenName), String.valueOf(appAcc.getZAAID()));
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountByScreenNameKey(orgType, zoid, screenName), null);
        }
        return appAcc;
    }

    @Override
    public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int type, int start, int limit) throws IAMException {
        // type 1 loads organisation members, 2 loads external members and 0 loads all members; any
        // other value returns null without a lookup.
        if(type == 1) {
            return MemCacheInternalUtil.loadAccountOrgMembers(util.getZaid(zaaid), orgType, zaaid, zarid, start, limit);
        } else if(type == 2) {
            return MemCacheInternalUtil.loadAccountExternalMembers(orgType, zaaid, zarid, start, limit);
        } else if(type == 0) {
            return MemCacheInternalUtil.loadAccountAllMembers(orgType, zaaid, zarid, start, limit);
        }
        return null;
    }

    @Override
    public List<AccountMember> getAccountMembers(int orgType, long zaaid, Long[] zuids) throws IAMException
    {
        // Goes through _getMembers, so the empty-array and 1000-ZUID rules and the
        // cache-then-database order apply here too.
        return _getMembers(orgType, zaaid, zuids);
    }

    @Override
    public boolean deleteAppAccountFavicon(int orgType, long zsoid) throws IAMException
    {
        // An ID or org type of -1 returns false without touching the database or the cache.
        if(zsoid == -1 || orgType == -1)
        {
            return false;
        }

        boolean result = dbImpl.deleteAppAccountFavicon(orgType, zsoid);

        // Both keys are cleared after the database delete whatever its result, so the next favicon
        // check and photo timestamp lookup are rebuilt from fresh data.
        MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zsoid));
        MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(String.valueOf(zsoid)));

        return result;
    }
    @Override
    public String getAppAccountUserLicense(int type, long zaaid) throws IAMException, ResourceException {

        String licValue = dbImpl.getAppAccountUserLicense(type, zaaid);
        // The license string is cached under SERVICEORG even when it is null.
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountUserLicenseKey(type, zaaid), licValue);

        return licValue;
    }
}
