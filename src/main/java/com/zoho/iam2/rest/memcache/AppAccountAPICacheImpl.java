/*
 * Puts a memcache layer in front of the database-backed app-account API. Most overrides call the
 * same method on a plain AppAccountAPIRestProtoImpl instance and write the result under a key from
 * MemCacheConstants, mostly in the APPACCOUNT namespace, before returning the database value
 * unchanged. List results are usually stored twice: each item under its own key, plus a
 * comma-joined string of item ids or names under a list key. Most batch methods, whose names start
 * with an underscore, also write a null entry for every requested id the database did not return.
 * Only getAppAccounts(long), getSamlApp(String) and isSamlAppLogoExist(long) read the cache before
 * going to the database. SAML methods that take no zaaid key their entries by the current user's
 * org ZOID.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountFinancialSettings;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPolicy;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPreference;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo;
import com.zoho.accounts.AccountsProto.Account.Invitation;
import com.zoho.accounts.AccountsProto.Account.Invitation.InvitationDetails;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.cache.api.AppAccountAPIAgentCacheImpl;
import com.zoho.iam2.rest.AppAccountAPIRestProtoImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Extends the class it delegates to, so callers holding this type get the cache-writing overrides.
 * Any method not overridden here runs the parent's code on this object, and this class writes no
 * cache entry for it.
 */
public class AppAccountAPICacheImpl extends AppAccountAPIRestProtoImpl {
    /**
     * A separate plain parent instance rather than super. Calls made inside the parent's methods
     * dispatch to the parent's own versions, not back into these overrides, so a database read
     * here cannot trigger a second cache write through this class.
     */
    private AppAccountAPIRestProtoImpl dbImpl;

    public AppAccountAPICacheImpl() {
        // Created once per instance; every override that reads the database goes through this
        // object.
        dbImpl = new AppAccountAPIRestProtoImpl();
    }

    @Override
    public AppAccount getAppAccount(int type, long zaaid) throws IAMException {
        // The database value is written whether or not it is null. The static type is already
        // AppAccount, so no cast is needed to choose the putMessage overload.
        AppAccount aa = dbImpl.getAppAccount(type, zaaid);
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountKey(zaaid),
                aa);
        return aa;
    }

    @Override
    public AppAccountService.AccountMember getAccountMember(int type, long zaaid, long zuid, String serviceName)
            throws IAMException {
        // Per-service member entry. The key has the same zaaid, zuid and serviceName shape that
        // the list and batch member methods below fill for each member.
        AppAccountService.AccountMember aam = dbImpl.getAccountMember(type, zaaid, zuid, serviceName);
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                MemCacheConstants.getAccountMemberKey(zaaid, zuid, serviceName), aam);
        return aam;
    }

    @Override
    // service apps under a group aka accounts
    public List<AppAccount> getAppAccounts(long zuid) throws IAMException {
        // This is the one list method that reads the cache first. A null from MemCacheUtil.get
        // means the key is absent, and the method then falls through to the database.
        MemCacheKey memCacheKey = MemCacheConstants.getAppAccountsUserKey(zuid);
        String appAccountDetails = MemCacheUtil.get(MemCacheConstants.APPACCOUNT, memCacheKey);

        if (appAccountDetails != null) {
            // A stored null marker returns null straight away, without touching the database.
            if (MemCacheUtil.isNullValue(appAccountDetails)) {
                return null;
            }

            // The cached value is a comma-separated list of "type:zaaid" pairs written further
            // down in this method, for example "3:1001,3:1002,5:2001". A non-empty entry without a
            // colon makes appAccDet[1] throw ArrayIndexOutOfBoundsException.
            String[] appAccountArray = appAccountDetails.split(",");
            // Groups the cached ids by type so that each type needs only one batch fetch. For
            // "3:1001,3:1002,5:2001" the map becomes {3: ["1001","1002"], 5: ["2001"]}.
            Map<Integer, List<String>> appAccMap = new HashMap<>();
            for (String appAccDetail : appAccountArray) {
                if (appAccDetail.isEmpty()) {
                    continue;
                }
                String[] appAccDet = appAccDetail.split(":");
                // The type prefix comes from getServiceType in the write path below and is passed
                // back as the type argument of the batch fetch.
                int appAccType = IAMUtil.getInt(appAccDet[0]);
                String zaaid = appAccDet[1];
                List<String> zaaidList;
                if (appAccMap.containsKey(appAccType)) {
                    zaaidList = appAccMap.get(appAccType);
                } else {
                    zaaidList = new ArrayList<>();
                }
                zaaidList.add(zaaid);
                appAccMap.put(appAccType, zaaidList);
            }

            List<AppAccount> allAppAccounts = new ArrayList<>();
            // HashMap key order is unspecified, so the returned list follows the type groups in
            // that order, not the order of the cached string.
            for (Integer appAccType : appAccMap.keySet()) {
                // Each account is loaded through the agent cache implementation, built here with a
                // null argument, using the zaaid strings collected for that type.
                allAppAccounts.addAll(new AppAccountAPIAgentCacheImpl(null).getAllAppAccount(appAccType,
                        appAccMap.get(appAccType).toArray(new String[] {}), zuid));
            }
            // If the batch fetches return no accounts, the stale list is ignored and the database
            // path below rebuilds it.
            if (allAppAccounts.size() > 0) {
                return allAppAccounts;
            }
        }
        // Cache miss, or no account resolved from the cached ids: the database result is read and
        // its index string is written back.
        List<AppAccount> allAppAccounts = dbImpl.getAppAccounts(zuid);
        if (allAppAccounts != null) {
            StringBuilder sb = new StringBuilder();
            for (AppAccount aa : allAppAccounts) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Writes "type:zaaid" pairs, the format the read path above splits on "," and ":".
                sb.append(aa.getServiceType() + ":" + aa.getZaaid());
            }
            // An empty list is stored as "", not as the null marker. On the next read the empty
            // entry is skipped and the database is read again.
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, memCacheKey, sb.toString());
        } else {
            // A null database result is passed on as null. The read path then recognises it
            // through isNullValue.
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, memCacheKey, null);
        }
        return allAppAccounts;
    }

    @Override
    public boolean isServiceAdmin(long zuid) throws IAMException {
        // Stored as the text "true" or "false" from String.valueOf.
        boolean isServiceAdmin = dbImpl.isServiceAdmin(zuid);
        MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getIsServiceAdminKey(zuid),
                String.valueOf(isServiceAdmin));
        return isServiceAdmin;
    }

    @Override
    public List<AppAccount> getAllAppAccountsForService(int type, String serviceName, long zuid) throws IAMException {
        // Unlike getAppAccounts, this list key holds bare zaaids with no type prefix. The type
        // argument is used only for the database call.
        List<AppAccount> allAppAccounts = dbImpl.getAllAppAccountsForService(type, serviceName, zuid);
        if (allAppAccounts != null) {
            StringBuilder sb = new StringBuilder();
            for (AppAccount aa : allAppAccounts) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Only the ids are cached here; no per-account message is written by this method.
                sb.append(aa.getZaaid());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAppAccountsForAppKey(serviceName, zuid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAppAccountsForAppKey(serviceName, zuid), null);
        }
        return allAppAccounts;
    }

    @Override
    public List<AppAccount> getAllAppAccountsCredentialsForService(int type, String serviceName, long zuid)
            throws IAMException {
        // Reads dbImpl.getAllAppAccountsCredentialsForService and writes the same key as
        // getAllAppAccountsForService. Both methods therefore share one cached zaaid list per
        // serviceName and zuid.
        List<AppAccount> allAppAccounts = dbImpl.getAllAppAccountsCredentialsForService(type, serviceName, zuid);
        if (allAppAccounts != null) {
            StringBuilder sb = new StringBuilder();
            for (AppAccount aa : allAppAccounts) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(aa.getZaaid());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAppAccountsForAppKey(serviceName, zuid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAppAccountsForAppKey(serviceName, zuid), null);
        }
        return allAppAccounts;
    }

    @Override
    public long getDefaultZaaid(int type, long zuid, String serviceName, int environment) throws IAMException {
        // The zaaid is cached as a decimal string; the database value is written without checking
        // it for a sentinel.
        long zaaid = dbImpl.getDefaultZaaid(type, zuid, serviceName, environment);

        MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                MemCacheConstants.getDefaultAppAccountKey(zuid, serviceName, environment), String.valueOf(zaaid));
        // For the production environment the same zaaid is also written under a second key that
        // has no environment part. That key comes from MemCacheInternalUtil rather than
        // MemCacheConstants. Any other environment writes only the first key.
        if (environment == AccountsConstants.Environment.PRODUCTION.getasInt()) {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheInternalUtil.getDefaultAppAccountKey(zuid, serviceName),
                    String.valueOf(zaaid));
        }

        return zaaid;
    }

    @Override
    public List<AppAccountService> getAppAccountServices(int type, long zaaid) throws IAMException {
        // Each service is stored under a zaaid-plus-appName key. The comma-joined app names go
        // under the all-services key so that readers can rebuild the per-service keys from the
        // list.
        List<AppAccountService> aps = dbImpl.getAppAccountServices(type, zaaid);
        if (aps != null) {
            StringBuilder sb = new StringBuilder();
            for (AppAccountService ap : aps) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(ap.getAppName());
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                        MemCacheConstants.getAppAccountsServiceKey(zaaid, ap.getAppName()), ap);
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAppAccountsServiceKey(zaaid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAppAccountsServiceKey(zaaid), null);
        }
        return aps;
    }

    @Override
    public com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService getAppAccountService(int type, long zaaid,
            String serviceName) throws IAMException {
        // Same per-service key as the list method above, so this single read refreshes one entry
        // of that list.
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService ap = dbImpl.getAppAccountService(type, zaaid, serviceName);
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                MemCacheConstants.getAppAccountsServiceKey(zaaid, serviceName), ap);
        return ap;
    }

    @Override
    // account app detail
    public List<com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService> getAppAccountService(int type, long zaaid, long zuid)
            throws IAMException {
        // Per-user variant: the item keys include the zuid, so they do not overlap with the
        // account-wide service keys.
        List<com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService> aps = dbImpl.getAppAccountService(type, zaaid, zuid);
        if (aps != null) {
            StringBuilder sb = new StringBuilder();
            for (AppAccountService ap : aps) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(ap.getAppName());
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                        MemCacheConstants.getAppAccountsServiceKeyForUser(zaaid, zuid, ap.getAppName()), ap);
            }
            // The name list goes under getAllAccountsMemberForUser, the same key the member-list
            // method below writes. Whichever method runs last decides which names that key holds.
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAccountsMemberForUser(zaaid, zuid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAccountsMemberForUser(zaaid, zuid), null);
        }
        return aps;
    }

    @Override
    // app account member detail
    public List<AccountMember> getAccountMember(int type, long zaaid, long zuid) throws IAMException {
        // Member objects carry no service name here, so the name is derived from the parent's
        // sub-service type.
        List<AccountMember> aps = dbImpl.getAccountMember(type, zaaid, zuid);
        if (aps != null) {
            StringBuilder sb = new StringBuilder();
            for (AccountMember apm : aps) {
                // The derived name forms both the per-member key and the list entry. For the key
                // to be found again, it must equal the serviceName that the single-member lookup
                // receives.
                String sName = ServiceOrgUtil.getServiceNameFromOrgType(apm.getParent().getSubServiceType(), true);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(sName);
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                        MemCacheConstants.getAccountMemberKey(zaaid, zuid, sName), apm);
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAccountsMemberForUser(zaaid, zuid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAccountsMemberForUser(zaaid, zuid), null);
        }
        return aps;
    }

    @Override
    public List<AccountMember> getAccountMembers(int type, long zaaid, String appName, int appMemberStaus, int start,
            int limit) throws IAMException {
        // No direct database call: RestProtoUtil supplies a comma-separated zuid string, and
        // MemCacheUtil loads the members and applies the start and limit paging. When Util.isValid
        // rejects that string, the method returns null rather than an empty list.
        String zuids = RestProtoUtil.loadAccountmembers(zaaid, appName, appMemberStaus);
        if (Util.isValid(zuids)) {
            return MemCacheUtil.loadAccountMember(null, type, zaaid, appName, zuids, start, limit);
        }
        return null;
    }

    @Override
    public List<AccountMember> getAccountMembers(int type, long zaaid, String appName, int appMemberStatus, String zarid,
            int start, int limit) throws IAMException {
        // Same paging path with a zarid filter. Unlike the overload above, this lookup also
        // receives the type.
        String zuids = RestProtoUtil.loadAccountmembers(type, zaaid, appName, appMemberStatus, zarid);

        if (Util.isValid(zuids)) {
            return MemCacheUtil.loadAccountMember(null, type, zaaid, appName, zuids, start, limit);
        }
        return null;
    }

    @Override
    public List<AccountMember> _getAccountMembers(int type, long zaaid, String appName, Long[] zids) throws IAMException {
        // An unset zaaid of -1 or an invalid appName returns null without reading the database or
        // writing the cache.
        if (zaaid != -1 && Util.isValid(appName)) {
            List<AccountMember> appMembers = dbImpl._getAccountMembers(type, zaaid, appName, zids);
            List<Long> fetchedZids = new ArrayList<>();
            if (appMembers != null && appMembers.size() > 0) {
                for (AccountMember apm : appMembers) {
                    if (apm != null) {
                        // Member zids arrive as strings and are parsed with IAMUtil.getLong so
                        // that they can be matched against the requested Long values.
                        long zidLong = IAMUtil.getLong(apm.getZid());
                        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                                MemCacheConstants.getAccountMemberKey(zaaid, zidLong, appName), apm);
                        fetchedZids.add(zidLong);
                    }
                }
            }
            // zids must be non-null because this loop dereferences it. Each requested zid the
            // database did not return gets a null entry. For zids [11, 12, 13] with members for 11
            // and 13, only key 12 receives the null message.
            for (Long zuid : zids) {
                if (!fetchedZids.contains(zuid)) {
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                            MemCacheConstants.getAccountMemberKey(zaaid, zuid, appName), (Message) null);
                }
            }
            return appMembers;
        }
        return null;
    }

    @Override
    public AppAccount getAppAccountByScreenName(int type, long zaid, String serviceName, String screenName)
            throws IAMException {
        // Caches two things: the account under its zaaid key, and the screen-name lookup key that
        // points to the zaaid string.
        AppAccount appAcc = dbImpl.getAppAccountByScreenName(type, zaid, serviceName, screenName);
        if (appAcc != null) {
            // Long.parseLong throws NumberFormatException if the zaaid is not numeric, whereas the
            // other methods parse with IAMUtil.getLong.
            MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAppAccountKey(Long.parseLong(appAcc.getZaaid())), appAcc);
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAppAccountByScreenNameKey(zaid, serviceName, screenName), appAcc.getZaaid());
        } else {
            // A miss stores null under the screen-name key only; no zaaid key is touched.
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAppAccountByScreenNameKey(zaid, serviceName, screenName), null);
        }

        return appAcc;
    }

    @Override
    public List<AppAccount> _getAppAccountsCredentails(int type, Long[] zaaids) throws IAMException {
        // Credential-bearing accounts use their own key builder, so these entries do not overwrite
        // the plain account entries written by _getAppAccounts.
        List<AppAccount> apps = dbImpl._getAppAccountsCredentails(type, zaaids);
        List<Long> addedKeys = new ArrayList<>();
        if (apps != null) {
            for (AppAccount aa : apps) {
                long zaaid = IAMUtil.getLong(aa.getZaaid());
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                        MemCacheConstants.getAppAccountKeyCredentails(zaaid), aa);
                addedKeys.add(zaaid);
            }
        }
        // The loop unboxes every element, so zaaids and its elements must be non-null. Each
        // requested zaaid with no returned account gets a null entry under the credentials key.
        for (long zaaid : zaaids) {
            if (!addedKeys.contains(zaaid)) {
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                        MemCacheConstants.getAppAccountKeyCredentails(zaaid), (Message) null);
            }
        }
        return apps;
    }

    @Override

    public List<AppAccount> _getAppAccounts(int type, Long[] zaaids) throws IAMException {
        // Same fill-and-mark pattern as the credentials method, but using the plain account key
        // that getAppAccount also writes.
        List<AppAccount> apps = dbImpl._getAppAccounts(type, zaaids);
        List<Long> addedKeys = new ArrayList<>();
        if (apps != null) {
            for (AppAccount aa : apps) {
                long zaaid = IAMUtil.getLong(aa.getZaaid());
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountKey(zaaid),
                        aa);
                addedKeys.add(zaaid);
            }
        }
        // zaaids is dereferenced here, before the null check below, so it must be non-null on
        // entry.
        for (long zaaid : zaaids) {
            if (!addedKeys.contains(zaaid)) {
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountKey(zaaid), (Message) null);
            }
        }

        // The counts are compared rather than the id sets. With requests [5, 5] and one account
        // returned, the sizes are 1 and 2 and the message is logged even though nothing is
        // missing.
        if (zaaids != null && addedKeys.size() != zaaids.length) {
            LOGGER.log(Level.INFO,
                    "AppAccount Fetched mismtach. Valid AppAccounts : {0} , Null AppAccounts {1} , type {2}", new Object[] {
                            addedKeys, Arrays.toString(zaaids), type });
        }
        return apps;
    }

    @Override
    public List<AppAccountService> _getAppAccountServices(int type, long zaaid, String[] serviceNames)
            throws IAMException {
        // The database is called before serviceNames is checked. With null names the result is
        // returned but nothing is cached.
        List<AppAccountService> apps = dbImpl._getAppAccountServices(type, zaaid, serviceNames);
        if (serviceNames != null) {
            List<String> addedKeys = new ArrayList<>();
            if (apps != null) {
                for (AppAccountService aa : apps) {
                    String sName = aa.getAppName();
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                            MemCacheConstants.getAppAccountsServiceKey(zaaid, sName), aa);
                    addedKeys.add(sName);
                }
            }
            // Every requested name without a returned service gets a null entry, matched by exact
            // string equality with getAppName.
            for (String sName : serviceNames) {
                if (!addedKeys.contains(sName)) {
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                            MemCacheConstants.getAppAccountsServiceKey(zaaid, sName), (Message) null);
                }
            }
        }
        return apps;
    }

    @Override
    public List<AccountMember> _getAccountMember(int type, long zaaid, long zuid, String[] serviceNames)
            throws IAMException {
        // addedKeys holds names derived from each member's org type, not the names as requested.
        List<AccountMember> am = dbImpl._getAccountMember(type, zaaid, zuid, serviceNames);
        if (serviceNames != null) {
            List<String> addedKeys = new ArrayList<>();
            if (am != null) {
                for (AccountMember aa : am) {
                    String sName = ServiceOrgUtil.getServiceNameFromOrgType(aa.getParent().getSubServiceType(), true);
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                            MemCacheConstants.getAccountMemberKey(zaaid, zuid, sName), aa);
                    addedKeys.add(sName);
                }
            }
            // A requested name that differs from its derived name gets a null entry, even though a
            // member was cached under the derived name.
            for (String sName : serviceNames) {
                if (!addedKeys.contains(sName)) {
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                            MemCacheConstants.getAccountMemberKey(zaaid, zuid, sName), (Message) null);
                }
            }
        }
        return am;
    }

    @Override
    public List<AppAccountService> _getAppAccountServices(int type, long zaaid, long zuid, String[] serviceNames)
            throws IAMException {
        // Per-user service entries, with the same fill-and-mark rule as the account-wide batch
        // method.
        List<AppAccountService> apps = dbImpl._getAppAccountServices(type, zaaid, zuid, serviceNames);
        if (serviceNames != null) {
            List<String> addedKeys = new ArrayList<>();
            if (apps != null) {
                for (AppAccountService aa : apps) {
                    String sName = aa.getAppName();
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                            MemCacheConstants.getAppAccountsServiceKeyForUser(zaaid, zuid, sName), aa);
                    addedKeys.add(sName);
                }
            }
            for (String sName : serviceNames) {
                if (!addedKeys.contains(sName)) {
                    MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                            MemCacheConstants.getAppAccountsServiceKeyForUser(zaaid, zuid, sName), (Message) null);
                }
            }
        }
        return apps;
    }

    @Override
    public List<Invitation> _getAppAccountInvitations(int type, long zaaid, String[] emailIds, String serviceName)
            throws IAMException {
        // Unlike the other batch methods, emails with no invitation get no null entry. Each
        // returned invitation is keyed by its own email id.
        List<Invitation> invList = dbImpl._getAppAccountInvitations(type, zaaid, emailIds, serviceName);
        if (invList != null) {
            for (Invitation inv : invList) {
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                        MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, inv.getEmailId(), serviceName), inv);
            }
        }
        return invList;
    }

    @Override
    public Invitation getAppAccountInvitation(int type, long zaaid, String emailId, String serviceName)
            throws IAMException {
        // A null invitation is not cached, so the next lookup for that email reaches this method
        // again.
        Invitation inv = dbImpl.getAppAccountInvitation(type, zaaid, emailId, serviceName);
        if (inv != null) {
            MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, emailId, serviceName), inv);
        }
        return inv;
    }

    @Override
    public List<Invitation> getAppAccountInvitations(int type, long zaaid, String serviceName) throws IAMException {
        // Writes each invitation plus a comma-joined email list, so readers can resolve the
        // per-email keys.
        List<Invitation> invList = dbImpl.getAppAccountInvitations(type, zaaid, serviceName);
        if (invList != null) {
            StringBuilder sb = new StringBuilder();
            for (Invitation inv : invList) {
                MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                        MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, inv.getEmailId(), serviceName),
                        inv);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(inv.getEmailId());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid, serviceName), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid, serviceName), null);
        }

        return invList;
    }
    
    @Override
	public long getAccountMemeberCount(int type, long zaaid, String serviceName, int status) throws IAMException {
    	// Counts the entries in the comma-separated zid string from RestProtoUtil, with no
    	// database call. For "11,12,13" the count is 3. A null string gives 0, and type is not
    	// used.
    	String zids = RestProtoUtil.loadAccountmembers(zaaid, serviceName, status);
    	if(zids != null)
    	{
    		String[] zid = zids.split(",");
    		return zid.length;
    	}
    	
    	return 0L;
	}

    @Override
    public boolean isAppAccountLogoExist(int type, long zaaid) throws IAMException {
        // The boolean is cached as text under its own key, separate from the logo message written
        // by getAppAccountLogo.
        boolean appAccountLogoExists = dbImpl.isAppAccountLogoExist(type, zaaid);
        MemCacheKey mkey = MemCacheConstants.getAppAccountLogoExistKey(zaaid);
        MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, mkey,
                String.valueOf(appAccountLogoExists));
        return appAccountLogoExists;
    }

    @Override
    public AccountsProto.Account.AppAccount.AppAccountLogo getAppAccountLogo(int type, String zaaid)
            throws IAMException {
        // This logo key is built from the zaaid as a string, not from a long.
        AccountsProto.Account.AppAccount.AppAccountLogo appAccountLogo = dbImpl.getAppAccountLogo(type, zaaid);
        MemCacheKey mkey = MemCacheConstants.getAppAccountLogoKey(zaaid);
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, mkey, appAccountLogo);
        return appAccountLogo;
    }
    
    @Override
    // service apps under a group aka accounts
    public List<AppAccount> getAllAppAccountForAccount(int type, String zid, String serviceName) throws IAMException {
        // Each account is written under the zaaid-plus-service key that
        // getAppAccountWithAppAccService also uses. The zaaid list goes under a key built from zid
        // and serviceName.
        List <AppAccount> appAcc = dbImpl.getAllAppAccountForAccount(type, zid, serviceName);
        if (appAcc != null) {
            StringBuilder sb = new StringBuilder();
            for(AppAccount app : appAcc) {
            	MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                        MemCacheConstants.getAppAccountWithServiceKey(IAMUtil.getLong(app.getZaaid()), serviceName), app);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(app.getZaaid());
            }
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAppAccountWithServiceForAccount(zid, serviceName), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAllAppAccountWithServiceForAccount(zid, serviceName), null);
        }
        return appAcc;
    }

    @Override
    public AppAccount getAppAccountWithAppAccService(int type, long zaaid, String serviceName) throws IAMException {
        AppAccount app = dbImpl.getAppAccountWithAppAccService(type, zaaid, serviceName);

        // Written even when the database returns null.
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                MemCacheConstants.getAppAccountWithServiceKey(zaaid, serviceName), app);

        return app;
    }
    
    @Override
    public List<AppAccountPolicy> getAllAppAccountPolicy(int type, long zaaid) throws IAMException {
    	// The whole policy list is stored under one zaaid key; no per-policy entries are written.
    	List<AppAccountPolicy> app = dbImpl.getAllAppAccountPolicy(type, zaaid);
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
                MemCacheConstants.getAppAccountPolicyKey(zaaid), app);
        return app;
    }
    
    @Override
    public AppAccountFinancialSettings getAppAccountFinancialSettings(int type, long zaaid) throws IAMException {
    	// One message per zaaid, written whatever the database returns.
    	AppAccountFinancialSettings financialSettings = dbImpl.getAppAccountFinancialSettings(type, zaaid);
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
        		MemCacheConstants.getAppAccountFinancialSettingsKey(zaaid), financialSettings);
        return financialSettings;
    }
    
    @Override
    public AppAccountPreference getAppAccountPreference(int type, long zaaid) throws IAMException {
    	// One message per zaaid, written whatever the database returns.
    	AppAccountPreference preference = dbImpl.getAppAccountPreference(type, zaaid);
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
        		MemCacheConstants.getAppAccountPreferenceKey(zaaid), preference);
        return preference;
    }
    
    @Override
    public AppAccountConfiguration getAppAccountConfiguration(int type, long zaaid, String serviceName, 
    		String configName) throws IAMException 
    {
    	// The key combines zaaid, serviceName and configName, so each configuration entry is
    	// cached separately.
    	AppAccountConfiguration config = dbImpl.getAppAccountConfiguration(type, zaaid, serviceName, 
        		configName);
        MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
        		MemCacheConstants.getAppAccountConfigKey(zaaid, serviceName, configName), config);
        return config;
    }
    
    @Override
    public InvitationDetails getInvitaion(int type, long zaaid, String appName, String emailID) throws IAMException{
    	// Keyed by zaaid, appName and email, the same shape the batch and list invitation-detail
    	// methods use for each entry.
    	InvitationDetails det = dbImpl.getInvitaion(type, zaaid, appName, emailID);
    	MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
        		MemCacheConstants.getInvitationDetailsKey(zaaid, appName, emailID), det);
    	return det;
    }

    @Override
    public List<InvitationDetails> _getInvitaions(int type, long zaaid, String appName, String[] emails) throws IAMException{
    	// A null emails array, a null appName or a zaaid of -1 returns null with no database call.
    	if(emails != null && appName != null && zaaid != -1) {
    		List<String> emailLis = new ArrayList<>();
    		List<InvitationDetails> detlis = dbImpl._getInvitaions(type, zaaid, appName, emails);
    		if(detlis != null) {
    			for(InvitationDetails det : detlis) {
    				MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
    		        		MemCacheConstants.getInvitationDetailsKey(zaaid, appName, det.getParent().getEmailId()), det);
    				emailLis.add(det.getParent().getEmailId());
    			}
    		}
    		// Null entries are written only when the counts differ. For emails [a, b] with details
    		// only for a, key b gets a null message. With duplicates such as [a, a] and one
    		// result, the loop runs but writes nothing.
    		if(emailLis.size() != emails.length) {
    			for(String em : emails) {
    				if(!emailLis.contains(em)) {
    					MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
    			        		MemCacheConstants.getInvitationDetailsKey(zaaid, appName, em), (Message) null);
    				}
    			}
    		}
    		return detlis;
    	}
    	return null;
    }
    
    @Override
    public List<InvitationDetails> getInvitaions(int type, long zaaid, String appName) throws IAMException{
    	// The list key holds the comma-joined parent email ids; each detail is also stored under
    	// its own email key.
    	List<InvitationDetails> detlis = dbImpl.getInvitaions(type, zaaid, appName);
    	if(detlis != null) {
    		StringBuilder sb = new StringBuilder();
			for(InvitationDetails det : detlis) {
				MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT,
		        		MemCacheConstants.getInvitationDetailsKey(zaaid, appName, det.getParent().getEmailId()), det);
				if(sb.length() > 0)
					sb.append(",");
				sb.append(det.getParent().getEmailId());
			}
			MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
	        		MemCacheConstants.getInvitationDetailsListKey(zaaid, appName), sb.toString());
		}
		else {
			MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
	        		MemCacheConstants.getInvitationDetailsListKey(zaaid, appName), null);
		}
    	return detlis;
    }

    @Override
    public boolean isAppAccountFaviconExist(int type, long zaaid) throws IAMException {
        boolean isFavIconExist = dbImpl.isAppAccountFaviconExist(type, zaaid);
        // A true result goes to the APPACCOUNT namespace, while false goes to SERVICEORG under the
        // same key builder.
        if (isFavIconExist) {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAppAccountFavIconKey(zaaid), "true");
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG,
                    MemCacheConstants.getAppAccountFavIconKey(zaaid), "false");
        }
        return isFavIconExist;
    }
    
    @Override
    public boolean deleteAppAccountFavicon(int type, long zaaid) throws IAMException {
        // A zaaid of -1 returns false with no database or cache access.
        if(zaaid == -1) {
            return false;
        }
        boolean result = dbImpl.deleteAppAccountFavicon(type, zaaid);
        // Both cache entries are cleared after the delete, whatever its result: the favicon flag
        // and the PHOTO last-modified entry for the zaaid.
        MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountFavIconKey(zaaid));
        MemCacheInternalUtil.clear(MemCacheConstants.PHOTO,
                MemCacheConstants.getFavKeyForLastModifiedTime(String.valueOf(zaaid)));
        return result;
    }
    
    @Override 
    public long getZaid(int type, long zaaid) throws IAMException {
    	// Pure delegation; nothing is cached.
    	return dbImpl.getZaid(type, zaaid);
    }
    
    @Override 
    public List<UserEmail> getAppAccountEmails(int type, long zaaid) throws IAMException { 
        // Pure delegation; nothing is cached.
        return dbImpl.getAppAccountEmails(type, zaaid); 
    } 
    
    @Override
    public AppAccount getAppAccountDetails(int type, String zaaid, long zuid, String serviceName) throws IAMException {
    	// Pure delegation; nothing is cached.
    	return dbImpl.getAppAccountDetails(type, zaaid, zuid, serviceName);
    }
    
    @Override
    public long getAppAccountCount(int type, long zaaid, String serviceName) throws IAMException{

        // An invalid serviceName or a zaaid of -1 returns -1 before any lookup.
        if(!IAMUtil.isValid(serviceName) || zaaid == -1) {
            return -1;
        }

        // The count is cached per zaid rather than per zaaid, so the zaid must resolve before
        // anything is stored.
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

        if(!IAMUtil.isValid(zaid)) {
            return -1;
        }

        long count = dbImpl.getAppAccountCount(type, zaaid, serviceName);

        // A database result of -1 is returned but not cached. A count of 4 is stored as "4".
        if(count != -1) {
            MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT,
                    MemCacheConstants.getAppAccountCountKey(zaid, serviceName), count + "");

            return count;
        }

        return -1;
    }
    
    @Override
	public AccountsProto.Account.AppAccount.SAMLSpApp getSamlApp(String zaaid, String appid) throws IAMException
	{
		// Written even when null, under a key built from zaaid and appid.
		AccountsProto.Account.AppAccount.SAMLSpApp samlApp = dbImpl.getSamlApp(zaaid, appid);
		MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpApp(zaaid, appid), samlApp);
		return samlApp;
	}
	
	@Override
	public AccountsProto.Account.AppAccount.SAMLSpApp getSamlApp(String appid) throws IAMException
	{
		// With no current org the method returns null, without reading the cache or the database.
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		// The org's ZOID fills the first slot of the getSamlSpApp key builder, where the
		// two-argument overload passes zaaid.
		Message value = MemCacheUtil.getMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpApp(String.valueOf(org.getZOID()), appid));
		// Unlike getAppAccounts, a cached null marker does not short-circuit. It sends the call to
		// the database.
		if(value == null || MemCacheUtil.isNullValue(value))
		{
			AccountsProto.Account.AppAccount.SAMLSpApp app = dbImpl.getSamlApp(appid);
			// A null database result is not cached, so every later miss for this appid reaches the
			// database again.
			if(app != null)
			{
				MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpApp(String.valueOf(org.getZOID()), appid), app);
			}
			return app;
		}
		else
		{
			return (AccountsProto.Account.AppAccount.SAMLSpApp)value;
		}
	}
	
	@Override
	public List<AccountsProto.Account.AppAccount.SAMLSpApp> getAllSamlApp(String zaaid) throws IAMException 
	{
		List<AccountsProto.Account.AppAccount.SAMLSpApp> appsList = null;
		String appListString = null;
		// With a null zaaid the database is skipped, but the putString below still runs with a
		// null list string.
		if(zaaid != null)
		{
			appsList = dbImpl.getAllSamlApp(zaaid);
			if(appsList != null)
			{
				// peek writes each app under its own key as collect consumes the stream. The app
				// ids are then joined with commas for the list key.
				appListString = appsList.stream().peek(app -> MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpApp(zaaid, app.getAppId()), app)).map(app -> app.getAppId()).collect(Collectors.joining(","));
			}
		}
		MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpAppKey(zaaid), appListString);
		return appsList;
	}
	
	@Override
	public List<AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute> getSAMLAttributes(String appid) throws IAMException
	{
		// With no current org the method returns null before the database call.
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		List<AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute> sa = dbImpl.getSAMLAttributes(appid);
		if(sa !=null)
		{
			// The attribute list is stored as one entry keyed by org ZOID and appid; a null result
			// is not cached.
			MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpAppAttributekey(String.valueOf(org.getZOID()),appid), sa);
		}
		return sa;
	}
	
	@Override
	public boolean isSamlAppLogoExist(String zaaid, String appid) throws IAMException
	{
		boolean samlAppLogoExists = dbImpl.isSamlAppLogoExist(zaaid, appid);
		// The flag is stored as text under a key built from zaaid and appid.
		MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpAppLogoExistKey(zaaid, appid), String.valueOf(samlAppLogoExists));
		return samlAppLogoExists;
	}
	
	@Override
	public boolean isSamlAppLogoExist(long zsaid) throws IAMException
	{
		// With no current org the method returns false, without reading the cache or the database.
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		MemCacheKey mkey = MemCacheConstants.getSamlSpAppLogoExistKey(zoid, String.valueOf(zsaid));
		String value = MemCacheUtil.get(MemCacheConstants.APPACCOUNT, mkey);
		// A missing key or a null marker triggers the database read and writes the flag back.
		if(value == null || MemCacheUtil.isNullValue(value))
		{
			boolean samlAppLogoExists = dbImpl.isSamlAppLogoExist(zsaid);
			MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, mkey, String.valueOf(samlAppLogoExists));
			return samlAppLogoExists;
		}
		// Boolean.valueOf is true only for the text "true", ignoring case; any other cached text
		// gives false.
		return Boolean.valueOf(value);
	}
	
	@Override
	public List<AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser> getSamlUsers(String appid) throws IAMException
	{
		// With no current org the method returns null before the database call.
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		List<AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser> sa = dbImpl.getSamlUsers(appid);
		if(sa != null)
		{
			// Users are stored as one list entry keyed by org ZOID and appid.
			MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlUserKey(String.valueOf(org.getZOID()),appid), sa);
		}
		return sa;
	}
	
	@Override
	public List<AccountsProto.Account.AppAccount.SAMLSpApp> getSamlAppsofUser(String zuid, String zaaid) throws IAMException
	{
		List<AccountsProto.Account.AppAccount.SAMLSpApp> appsList = dbImpl.getSamlAppsofUser(zuid, zaaid);
		if(appsList != null)
		{
			// Only the comma-joined app ids are cached under a zaaid-and-zuid key; the app
			// messages themselves are not written. A null list writes nothing.
			String appListString = appsList.stream().map(app -> app.getAppId()).collect(Collectors.joining(","));
			MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlUserAppsKey(zaaid, zuid), appListString);
		}
		return appsList;
	}
	
	@Override
	public String getAccountAttribute(int orgType, long zaaid, String attributeKey) throws IAMException {
		// An invalid attributeKey returns null with no database call.
		if(!IAMUtil.isValid(attributeKey)) {
			return null;
		}
		String attrValue = dbImpl.getAccountAttribute(orgType, zaaid, attributeKey);
		// A null attribute value is not cached.
		if(attrValue != null) {
			MemCacheInternalUtil.putString(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountAttributeKey(zaaid, attributeKey), attrValue);
		}
		return attrValue;
	}

	@Override
	public SAMLSpAppLogo getSamlAppLogo(String zsaid) throws IAMException
	{
		// With no current org the method returns null before the database call.
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		String zoid = String.valueOf(org.getZOID());
		// The logo is cached under the org and zsaid logo key. isSamlAppLogoExist(long) keeps
		// its boolean under a separate key.
		SAMLSpAppLogo samlAppLogo = dbImpl.getSamlAppLogo(zsaid);
		MemCacheKey mkey = MemCacheConstants.getSamlSpAppLogoKey(zoid, zsaid);
		MemCacheInternalUtil.putMessage(MemCacheConstants.APPACCOUNT, mkey, samlAppLogo);
		return samlAppLogo;
	}
}
