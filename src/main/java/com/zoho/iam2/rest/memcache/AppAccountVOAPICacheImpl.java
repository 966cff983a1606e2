/*
 * Wraps the REST/proto app-account lookups with memcache writes. Most overrides call a separate
 * parent-class instance for the actual read, then store the result, often even when it is null or
 * empty, under a key from MemCacheConstants, and return it unchanged. List lookups store each
 * element under its own key plus a comma-joined index of their identifiers, so later reads can
 * rebuild the list from single entries. Member lookups read through the MemCacheUtil and
 * MemCacheInternalUtil loaders instead; _getMembers falls back to the database only on a
 * cache-miss error code. verifyAppPassword records failed password hashes in an expiring set.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.AppAccountVOAPIRestProtoImpl;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Overrides the parent's read methods so that each fetched value also refreshes memcache; write
 * methods other than the favicon delete are inherited as they are.
 */
public class AppAccountVOAPICacheImpl extends AppAccountVOAPIRestProtoImpl {
    /**
     * A plain parent instance, not this object, so calls on it run the parent's uncached
     * implementations and never re-enter the caching overrides here.
     */
    private AppAccountVOAPIRestProtoImpl dbImpl = new AppAccountVOAPIRestProtoImpl();
    private static final Logger LOGGER = Logger.getLogger(AppAccountVOAPICacheImpl.class.getName());

    @Override
    public AppAccount getAppAccount(int orgType, long zaaid) throws IAMException {
        AppAccount appAcc = dbImpl.getAppAccount(orgType, zaaid);
        // An account whose stored org type differs from the requested one counts as not found. For
        // example, asking with orgType 3 for an account of type 5 logs a warning and returns null.
        if (appAcc != null && appAcc.getOrgType() != orgType) {
            LOGGER.log(Level.WARNING, "Wrong Type ZAAID : {0}, Org Type : {1}, Wrong Type : {2}",
                    new Object[]{zaaid, appAcc.getOrgType(), orgType});
            appAcc = null;
        }
        // Runs after the type check, so a wrong-type account is written as null under the
        // requested orgType's key instead of being served from it later.
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, zaaid), appAcc);
        return appAcc;
    }

    @Override
    public List<AppAccount> getAllAppAccounts(int orgType, long zuid) throws IAMException {
        // Each account is cached under its single-account key, and the list key gets their ZAAIDs
        // joined by commas. For ZAAIDs 11 and 12 the index is "11,12".
        List<AppAccount> appAccounts = dbImpl.getAllAppAccounts(orgType, zuid);
        if (appAccounts != null && appAccounts.size() > 0) {
            // The size times 6 figure is only an initial capacity hint; the builder grows past it
            // as needed.
            StringBuilder sb = new StringBuilder(appAccounts.size() * 6);
            for (AppAccount appAccount : appAccounts) {
                MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, appAccount.getZAAID()), appAccount);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(appAccount.getZAAID());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid), sb.toString());
        } else {
            // A null or empty result writes null under the list key rather than an empty string.
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAllServiceOrgsListKey(orgType, zuid), null);
        }
        return appAccounts;
    }

    @Override
    public List<AppAccount> getAppAccountsForZAID(int orgType, long zaid) throws IAMException {
        // Same caching scheme as getAllAppAccounts, but the index is keyed by the ZAID instead of
        // a user.
        List<AppAccount> appAccounts = dbImpl.getAppAccountsForZAID(orgType, zaid);
        if (appAccounts != null && appAccounts.size() > 0) {
            StringBuilder sb = new StringBuilder(appAccounts.size() * 6);
            for (AppAccount appAccount : appAccounts) {
                MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(orgType, appAccount.getZAAID()), appAccount);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(appAccount.getZAAID());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountServiceListKey(orgType, zaid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountServiceListKey(orgType, zaid), null);
        }
        return appAccounts;
    }

    @Override
    public AccountMember getMember(int orgType, long zaaid, long zuid) throws IAMException {
        AccountMember member = dbImpl.getMember(orgType, zaaid, zuid);
        if (member == null) {
            // The log line appears only when the configuration flag parses as true. The null
            // member is cached either way.
            if (Boolean.valueOf(AccountsConfiguration.getConfiguration("debug.appaccount.null.issue", "false"))) {
                LOGGER.log(Level.SEVERE, "Setting Null for Account Member {0}, {1}, {2}", new Object[]{orgType, zaaid, zuid});
            }
        }
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zaaid, zuid), member);
        return member;
    }

    @Override
    public List<AccountMember> _getMembers(int orgType, long zaaid, Long[] zuids) throws IAMException {
        // An empty array returns null, not an empty list. A null array throws NullPointerException
        // here.
        if (zuids.length < 1) {
            return null;
        }
        // At most 1000 ZUIDs per call; exactly 1000 is still allowed, and 1001 raises U122.
        if (zuids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        try {
            // Reads the members from the cache first; a miss surfaces as an IAMException rather
            // than as an empty result.
            return MemCacheUtil.loadAccountMembers(null, orgType, zaaid, Arrays.asList(zuids), false);
        } catch (IAMException ex) {
            // Only the agent cache-miss code triggers the database fallback. Any other
            // IAMException is rethrown unchanged below.
            if (IAMException.IAMErrorCode.AGENT_CACHE_MISS_404.getErrorCode().equals(ex.getErrorCode())) {
                List<AccountMember> members = dbImpl._getMembers(orgType, zaaid, zuids);
                if(members != null) {
                    for (AccountMember accm : members) {
                        // Each member loaded from the database is cached under its per-member key,
                        // so the next loadAccountMembers call for these ZUIDs can be served from
                        // cache.
                        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMemberKey(orgType, zaaid, accm.getZUID()), accm);
                    }
                }
                return members;
            }
            throw ex;
        }
    }

    @Override
    public boolean isAppAccountLogoExist(int orgType, long zaaid) throws IAMException {
        boolean appAccountLogoExists = dbImpl.isAppAccountLogoExist(orgType, zaaid);
        MemCacheKey mkey = MemCacheConstants.getServiceOrgLogoKey(zaaid);
        // The flag is stored as the string "true" or "false". The logo key is built from zaaid
        // alone, so orgType does not separate these entries.
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, mkey, String.valueOf(appAccountLogoExists));
        return appAccountLogoExists;
    }

    @Override
    public VOMap<Object> getAppAccountLogoInfo(int orgType, long zaaid) throws IAMException {
        VOMap<Object> logoInfo = dbImpl.getAppAccountLogoInfo(orgType, zaaid);
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgLogoInfoKey(orgType, zaaid), logoInfo);
        return logoInfo;
    }

    @Override
    public long getMemberCount(int orgType, long zaaid) throws IAMException {
        // Uses status -1, so this overload and the three-argument one called with status -1 write
        // the same cache entry.
        long count = dbImpl.getMemberCount(orgType, zaaid, -1);
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMembersCountKey(orgType, zaaid, -1), String.valueOf(count));
        return count;
    }

    @Override
    public long getMemberCount(int orgType, long zaaid, int status) throws IAMException {

        long count = dbImpl.getMemberCount(orgType, zaaid, status);
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgMembersCountKey(orgType, zaaid, status), String.valueOf(count));

        return count;
    }


    @Override
    public boolean isAppAccountFaviconExist(int orgType, long zaaid) throws IAMException {
        // The result is cached as the literal "true" or "false", the same form
        // isAppAccountLogoExist writes.
        boolean isFavIconExist = dbImpl.isAppAccountFaviconExist(orgType, zaaid);
        if (isFavIconExist) {
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zaaid), "true");
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zaaid), "false");
        }
        return isFavIconExist;
    }


    @Override
    public VO getAppAccountPolicies(int orgType, long zaaid) throws IAMException {
        VO vo = dbImpl.getAppAccountPolicies(orgType, zaaid);
        // The policies VO goes under the service-org properties key, even when it is null.
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgProperties(orgType, zaaid), vo);
        return vo;
    }

    @Override
    public Address getAppAccountAddress(int orgType, long zaaid, int addressType) throws IAMException {
        Address address = dbImpl.getAppAccountAddress(orgType, zaaid, addressType);
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgAddressKey(orgType, zaaid, addressType), address);
        return address;
    }


    @Override
    public Invitation getAppAccountInvitation(int orgType, long zaaid, String emailId) throws IAMException {
        Invitation inv = dbImpl.getAppAccountInvitation(orgType, zaaid, emailId);
        // Unlike most lookups here, a missing invitation is not cached; only found invitations are
        // written, and they go into the APPACCOUNT namespace.
        if (inv != null) {
            MemCacheInternalUtil.put(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, emailId, orgType), inv);
        }
        return inv;
    }

    @Override
    public List<Invitation> getAppAccountInvitations(int orgType, long zaaid) throws IAMException {
        List<Invitation> invList = dbImpl.getAppAccountInvitations(orgType, zaaid);
        // A non-null empty list leaves the builder empty, so "" is written as the index, while a
        // null list writes null.
        if (invList != null) {
            StringBuilder sb = new StringBuilder();
            for (Invitation inv : invList) {

                // Each invitation is keyed by its email, and those emails form the comma-joined
                // index.
                MemCacheInternalUtil.put(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, inv.getEmailId(), orgType), inv);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(inv.getEmailId());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid, orgType), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid, orgType), null);
        }
        return invList;
    }

    public List<AppAccount> getAllAppAccounts(int orgType, long zaid, long zuid) throws IAMException {
        List<AppAccount> appAccounts = dbImpl.getAllAppAccounts(orgType, zuid);
        if (appAccounts != null && appAccounts.size() > 0) {
            StringBuilder sb = new StringBuilder(appAccounts.size() * 6);
            for (AppAccount appAccount : appAccounts) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(appAccount.getZAAID());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAppAccountsListKey(orgType, zaid, zuid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAppAccountsListKey(orgType, zaid, zuid), null);
        }
        return appAccounts;
    }

    @Override
    public AppAccount getDefaultAppAccount(int orgType, long zuid, int environment) throws IAMException {
        AppAccount aa = dbImpl.getDefaultAppAccount(orgType, zuid, environment);
        if (aa != null) {
            // Caches the default account's ZAAID as a string, not the account object itself.
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment), String.valueOf(aa.getZAAID()));
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment), null);
        }
        return aa;
    }

    @Override
    public long getDefaultZaaid(int orgType, long zuid, int environment) throws IAMException {
        long zaaid = dbImpl.getDefaultZaaid(orgType, zuid, environment);
        // A return of -1 means there is no default, and null is written in that case. This shares
        // its key with getDefaultAppAccount.
        if (zaaid != -1l) {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment), String.valueOf(zaaid));
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultServiceOrgKey(orgType, zuid, environment), null);
        }
        return zaaid;
    }

    @Override
    public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
        // Never calls dbImpl. Loading and caching are both left to the loader.
        return MemCacheInternalUtil.loadAccountOrgMembers(null, orgType, zaaid, zarid, start, limit);

    }


    /**
     * The screen-name key maps to the account's ZAAID string, or to null when no account matches.
     */
    @Override
    public AppAccount getAppAccountByScreenName(int orgType, long zoid, String screenName) throws IAMException {
        AppAccount appAcc = dbImpl.getAppAccountByScreenName(orgType, zoid, screenName);
        if (appAcc != null) {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountByScreenNameKey(orgType, zoid, screenName), String.valueOf(appAcc.getZAAID()));
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountByScreenNameKey(orgType, zoid, screenName), null);
        }
        return appAcc;
    }


    @Override
    public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int type, int start, int limit) throws IAMException {
        // Type 1 loads org members, 2 external members and 0 all members. Any other value returns
        // null without a lookup.
        if (type == 1) {
            return MemCacheInternalUtil.loadAccountOrgMembers(null, orgType, zaaid, zarid, start, limit);
        } else if (type == 2) {
            return MemCacheInternalUtil.loadAccountExternalMembers(orgType, zaaid, zarid, start, limit);
        } else if (type == 0) {
            return MemCacheInternalUtil.loadAccountAllMembers(orgType, zaaid, zarid, start, limit);
        }
        return null;
    }

    @Override
    public List<AccountMember> getAccountMembers(int orgType, long zaaid, Long[] zuids) throws IAMException {
        // Shares the empty-array and 1000-entry limits of _getMembers.
        return _getMembers(orgType, zaaid, zuids);
    }

    @Override
    public boolean deleteAppAccountFavicon(int orgType, long zsoid) throws IAMException {
        // A -1 in either argument returns false without touching the database or the cache.
        if (zsoid != -1L && orgType != -1) {
            boolean result = dbImpl.deleteAppAccountFavicon(orgType, zsoid);
            // Both the favicon flag and the favicon's last-modified photo entry are cleared after
            // the delete, so later reads fetch fresh values.
            MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(orgType, zsoid));
            MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(String.valueOf(zsoid)));
            return result;
        } else {
            return false;
        }
    }

    @Override
    public List<Long> getExternalZAAIDsForUser(int orgType, long zuid) throws IAMException {
        // A -1 in either argument returns null with no lookup.
        if (orgType == -1 || zuid == -1L) {
            return null;
        }
        List<Long> zaaids = dbImpl.getExternalZAAIDsForUser(orgType, zuid);
        // Null or empty results return null and write nothing. That also keeps the substring below
        // from running on an empty buffer.
        if (zaaids == null || zaaids.isEmpty()) {
            return null;
        }
        // Every ZAAID is followed by a comma, and the last one is cut off when stored. For
        // example, [7, 9] gives "7,9," and then "7,9".
        StringBuffer zaaidsStr = new StringBuffer();
        for (long zaaid : zaaids) {
            zaaidsStr.append(zaaid+",");
        }
        MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getExternalZaaidsListKey(orgType, zuid), zaaidsStr.substring(0, (zaaidsStr.length() - 1)));
        return zaaids;
    }

    @Override
    public String getAppAccountUserLicense(int type, long zaaid) throws IAMException, ResourceException {
        String licValue = dbImpl.getAppAccountUserLicense(type, zaaid);
        // The license string is cached as returned, including null.
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountUserLicenseKey(type, zaaid), licValue);
        return licValue;
    }

    @Override
    public ServiceOrgDomain getDomain(int orgType, String domain) throws IAMException {
        ServiceOrgDomain sod = dbImpl.getDomain(orgType, domain);
        MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainKey(orgType, domain), sod);
        return sod;
    }


    @Override
    public List<ServiceOrgDomain> getDomains(int orgType, long zsoid) throws IAMException {
        List<ServiceOrgDomain> domainList = dbImpl.getDomains(orgType, zsoid);
        // Domains are cached per domain name and as a comma-joined list. The empty case writes
        // null through put rather than putString.
        if (domainList != null && domainList.size() > 0) {
            StringBuilder sb = new StringBuilder(domainList.size() * 6);
            for (ServiceOrgDomain sod : domainList) {
                MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainKey(orgType, sod.getDomain()), sod);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(sod.getDomain());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainListKey(orgType, zsoid), sb.toString());
        } else {
            MemCacheInternalUtil.put(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgDomainListKey(orgType, zsoid), null);
        }
        return domainList;
    }

    @Override
    public boolean verifyAppPassword(int orgType, long zaaid, String password) throws IAMException {

        // Verification is always done by dbImpl; the cache is only written to afterwards.
        boolean verified = dbImpl.verifyAppPassword(orgType, zaaid, password);

        MemCacheKey appPwdHashKey = MemCacheConstants.getUserAppPasswordHashKey(zaaid);
        String passwordHash = null;
        try {
            // The SHA-512 hex of the password is what gets stored, never the password. If hashing
            // throws, the hash stays null and nothing is recorded.
            passwordHash = CodecUtil.sha512Hex(new String[]{password});
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting sha for zaaid {0}, exception - {1}", new Object[]{zaaid, e});
        }
        // Only failed attempts are recorded: the hash gets a "_failed" suffix and is added to the
        // USER-namespace set for this zaaid with a one-day expiry. A successful check writes
        // nothing.
        if (passwordHash != null && !verified) {
            int expirySec = 86400; // 1 day in seconds
            passwordHash = passwordHash + "_failed";
            MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.USER, appPwdHashKey, expirySec, new String[]{passwordHash});
        }
        return verified;

    }
}
