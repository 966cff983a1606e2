/*
 * Puts a write-through cache in front of the REST-backed user API: most methods ask a plain
 * UserAPIRestProtoImpl instance for the value, store the result in memcache under a key from
 * MemCacheConstants, and return it unchanged. A few methods read the cache first and call the
 * backend only on a miss (batch user lookup, ISC ticket lists, announcement status, ZAID lookup).
 * Lists are flattened into comma-, colon- or semicolon-delimited strings, or JSON, before they are
 * stored. The TOTP and failed-signin methods work only on the AUDIT cache, and the two
 * federated-signin methods return null without any lookup.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.Address;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserInfo;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.cache.IAMCacheException;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.UserAPIRestProtoImpl;
import com.google.protobuf.Message;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAPICacheImpl extends UserAPIRestProtoImpl {

    private static final Logger LOGGER = Logger.getLogger(UserAPICacheImpl.class.getName());

    /**
     * Delegate that does the backend work; since it is a base-class instance rather than this, its
     * own internal calls run the base implementations and never re-enter the caching overrides
     * here.
     */
    private UserAPIRestProtoImpl userAPIRestImpl = new UserAPIRestProtoImpl();

    @Override
    public User getUser(long ZUID) throws IAMException {
        // The result is cached even when the backend returns null, so an absent user is written
        // under the ZUID key as well.
        User user = userAPIRestImpl.getUser(ZUID);
        MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserZUIDKey(ZUID), user);
        return user;
    }

    @Override
    public User getUserFromZUID(String ZUID) throws IAMException {
        User user = userAPIRestImpl.getUserFromZUID(ZUID);
        // A null user is only logged at FINE level; the put below still runs with the null value.
        if (user == null) {
            String msg = "User null key " + ZUID;
            LOGGER.log(Level.FINE, msg);
        }
        MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserZUIDKey(ZUID), user);
        return user;
    }

    @Override
    public User getUser(String emailId) throws IAMException {
        if (emailId == null) {
            return null;
        }
        emailId = emailId.toLowerCase();
        User user = userAPIRestImpl.getUser(emailId);

        // Logging of null results is off unless the configuration flag is set; the new Exception
        // is passed only to record the caller's stack trace in the log.
        if (AccountsConfiguration.getConfigurationTyped("useremail.nullcache.log", false)) {
            if (user == null) {
                String msg = "email cache set null for " + emailId;
                LOGGER.log(Level.INFO, msg, new Exception());
            }
        }

        MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserEmailKey(emailId), user);
        return user;
    }

    @Override
    public User getTicketUser(String ticket) throws IAMException {
        if (ticket == null || ticket.length() == 0) {
            return null;
        }

        // The backend is asked with the raw ticket before it is reassigned; only the cache key is
        // built from the value returned by getTokenPairDBValue.
        User user = userAPIRestImpl.getTicketUser(ticket);
        ticket = AccountsUtil.getTokenPairDBValue(ticket);
        MemCacheInternalUtil.put(MemCacheConstants.TICKET, MemCacheConstants.getTicketKey(ticket), user);
        return user;
    }

    @Override
    public User getISCTicketUser(String iscTicket, long ZUID, String iscScope, int serviceId, boolean internal) throws IAMException {
        if (iscTicket == null || iscTicket.length() == 0) {
            return null;
        }

        User user = userAPIRestImpl.getISCTicketUser(iscTicket, ZUID, iscScope, serviceId, internal);

        // The entry key depends on ticket, ZUID, service, scope and the internal flag, while the
        // list key depends on the ticket alone, so every variant looked up for one ticket is
        // grouped under the same list key.
        MemCacheKey mkey = MemCacheConstants.getISCTicketUserKey(iscTicket, ZUID, serviceId, iscScope, internal);
        MemCacheKey listKey = MemCacheConstants.getISCTicketClearableKeysListKey(iscTicket);

        MemCacheInternalUtil.putVOInMap(MemCacheConstants.TICKET, listKey, mkey, user);
        return user;
    }

    @Override
    public ISCTicket getISCTicket(String iscTicket, boolean internal) throws IAMException {
        if (iscTicket == null || iscTicket.length() == 0) {
            return null;
        }

        ISCTicket iscTicketObj = userAPIRestImpl.getISCTicket(iscTicket, internal);

        // Same grouping as getISCTicketUser: the ticket object's key is stored in the per-ticket
        // list, so it shares that list with the ticket-user entries.
        MemCacheKey mkey, listKey;
        mkey = MemCacheConstants.getISCTicketKey(iscTicket, internal);
        listKey = MemCacheConstants.getISCTicketClearableKeysListKey(iscTicket);

        MemCacheInternalUtil.putVOInMap(MemCacheConstants.TICKET, listKey, mkey, iscTicketObj);

        return iscTicketObj;
    }

    @Override
    public UserPreference getUserPreference(long zuid) throws IAMException {
        UserPreference pref = userAPIRestImpl.getUserPreference(zuid);
        MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserPreferenceKey(zuid), pref);
        return pref;
    }

    @Override
    public UserAccount getAccount(long ZUID, int serviceId) throws IAMException {
        UserAccount ua = userAPIRestImpl.getAccount(ZUID, serviceId);
        MemCacheInternalUtil.put(MemCacheConstants.USER_SERVICE, MemCacheConstants.getUserServiceKey(ZUID, serviceId), ua);
        return ua;
    }

    @Override
    public int getUserGroupsCount(long ZUID) throws IAMException {
        int count = userAPIRestImpl.getUserGroupsCount(ZUID);
        // The count is stored as its decimal string, so 7 becomes "7".
        MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getUserGroupsCountKey(ZUID), count + "");
        return count;
    }

    @Override
    public List<Long> getOrgGroupIds(long ZUID) throws IAMException {
        return loadUserOrgGroupIds(ZUID);
    }

    /**
     * Shared by getOrgGroupIds and internalGetUserOrgGroups, so paging through org groups also
     * refreshes the cached id list. Ids are joined with a trailing comma, for example 101 and 102
     * give "101,102,"; a null or empty list stores null instead.
     */
    private List<Long> loadUserOrgGroupIds(long zuid) throws IAMException {
        List<Long> orgGroupIds = userAPIRestImpl.getOrgGroupIds(zuid);
        if (orgGroupIds != null && orgGroupIds.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (long zgid : orgGroupIds) {
                sb.append(zgid + ",");
            }
            MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getUserOrgGroupZGIDsListKey(zuid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getUserOrgGroupZGIDsListKey(zuid), null);
        }
        return orgGroupIds;
    }

    @Override
    public List<Long> getPersonalGroupIds(long ZUID) throws IAMException {
        return loadUserPersonalGroupIds(ZUID);
    }

    /**
     * Same as the org-group loader, but for personal group ids and their own list key; the ids 7
     * and 8 give "7,8,", and a null or empty list stores null.
     */
    private List<Long> loadUserPersonalGroupIds(long zuid) throws IAMException {

        List<Long> personalGroupIds = userAPIRestImpl.getPersonalGroupIds(zuid);
        if (personalGroupIds != null && personalGroupIds.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (long zgid : personalGroupIds) {
                sb.append(zgid + ",");
            }
            MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getUserPersonalGroupZGIDsListKey(zuid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getUserPersonalGroupZGIDsListKey(zuid), null);
        }
        return personalGroupIds;
    }

    @Override
    public List<Group> getInvitedGroups(long ZUID) throws IAMException {
        List<Group> groups = userAPIRestImpl.getInvitedGroups(ZUID);
        // Each group is cached individually under its ZGID key, and the list key holds only the
        // ids, such as "5,9," for groups 5 and 9. An empty non-null list stores "", while a null
        // list stores null.
        if (groups != null) {
            String zgids = "";
            for (Group g : groups) {
                zgids += g.getZGID() + ",";
                MemCacheInternalUtil.put(MemCacheConstants.GROUP, MemCacheConstants.getGroupZGIDKey(g.getZGID()), g);
            }
            MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getUserInvitedGroupListKey(ZUID), zgids);
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.GROUP, MemCacheConstants.getUserInvitedGroupListKey(ZUID), null);
        }
        return groups;
    }

    @Override
    public List<UserSession> getAllSessions(long ZUID) throws IAMException {
        String[] sessionArray = null;
        List<UserSession> userSessions = userAPIRestImpl.getAllSessions(ZUID);
        if (userSessions != null && userSessions.size() > 0) {
            ArrayList<String> array = new ArrayList<String>();
            for (UserSession us : userSessions) {
                // Each session becomes "ticket,ip,startTime,userAgent,apiToken", so commas inside
                // the user agent are turned into dashes to keep the five fields aligned; "Foo
                // (X11, Linux)" becomes "Foo (X11- Linux)". A null user agent is written as an
                // empty field.
                String userAgent = (us.getUserAgent() == null ? "" : us.getUserAgent().replaceAll(",","-"));
                String sessionsStr = us.getTicket() + ',' + us.getFromIP() + ',' + us.getStartTime() + ',' + userAgent + ',' + us.getAPIToken();
                array.add(sessionsStr);
            }
            sessionArray = new String[array.size()];
            array.toArray(sessionArray);
        }
        // With no sessions the set still gets a single "null" string, so it is always written,
        // even for a user with no sessions.
        if (sessionArray == null) {
            sessionArray = new String[]{"null"};
        }
        MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.TICKET, MemCacheConstants.getUserSessionZUIDKey(ZUID), sessionArray);
        return userSessions;
    }

    @Override
    public List<ISCTicket> getAllISCTickets(long zuid, boolean internal) throws IAMException {
        // Read-through: the cached string is used when present, and the backend is queried and the
        // cache rewritten only when this returns null.
        List<ISCTicket> userISCTickets = MemCacheInternalUtil.getAllUserISCTickets(zuid, internal);
        if (userISCTickets == null) {
            String iscTicketsStr = null;
            userISCTickets = userAPIRestImpl.getAllISCTickets(zuid, internal);

            if (userISCTickets != null && userISCTickets.size() > 0) {
                // Each cached entry: ticket,ip,generatedTime,internal,scopeID1;scopeID2;...,displayName:
                iscTicketsStr = "";
                for (ISCTicket iscTicket : userISCTickets) {
                    List<ISCScope> scopes = iscTicket != null ? iscTicket.getScopes() : null;
                    // Tickets without scopes are left out of the cached string but stay in the
                    // returned list. If every ticket lacks scopes the stored value is "", while a
                    // null or empty backend list stores null.
                    if (scopes == null || scopes.isEmpty()) {
                        continue;
                    }
                    String scopesStr = "";
                    for (ISCScope scope : scopes) {
                        // Scope ids are each followed by a semicolon, so scopes 10 and 11 give
                        // "10;11;" as the fifth field.
                        scopesStr += scope.scopeID + ";";
                    }
                    // The fields are separated by commas and the entries by colons, so commas and
                    // colons in the display name become dashes.
                    String displayName = iscTicket.getDisplayName() == null ? null : iscTicket.getDisplayName().replaceAll("[,:]", "-");
                    // A null display name is written as the text "null". Each entry ends with ':',
                    // for example "t1,ip,time,false,10;11;,App- Inc:" for a display name "App,
                    // Inc".
                    iscTicketsStr += iscTicket.getTicket() + ',' + iscTicket.getIPAddress() + ',' + iscTicket.getGeneratedTime() + ',' + iscTicket.internal() + ',' + scopesStr + ',' + displayName + ':';
                }
            }
            MemCacheInternalUtil.putString(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketZUIDKey(zuid, internal), iscTicketsStr);
        }
        return userISCTickets;

    }

    @Override
    public List<User> getUsersInternal(List<String> uniqueZuids) throws IAMException {
        if (uniqueZuids != null) {
            // This variant passes a null zaid to Util.USERAPI, which, if that is this cache, lands
            // in the two-argument method below and falls back to the no-zaid backend call; a null
            // list returns null.
            return Util.USERAPI.getUsersInternal(null, uniqueZuids);
        } else {
            return null;
        }
    }

    @Override
    public List<User> getUsersInternal(String zaid, List<String> uniqueZuids) throws IAMException {
        if (uniqueZuids != null) {
            ArrayList<String> usersToFetchFromDB = new ArrayList<>();
            // All ZUID keys are built up front so that one batched cache read serves the whole
            // list.
            MemCacheKey[] keys = new MemCacheKey[uniqueZuids.size()];
            int i = 0;
            for (String user : uniqueZuids) {
                keys[i] = MemCacheConstants.getUserZUIDKey(user);
                i++;
            }
            Map userMap = MemCacheUtil.get(MemCacheConstants.USER, keys);
            List<User> usersToReturn = new ArrayList<User>(uniqueZuids.size());
            for (String zuid : uniqueZuids) {
                // Three outcomes per ZUID: a real cached user is added, a cached null marker is
                // skipped without a backend call, and a missing key queues the ZUID for fetching.
                // For [a,b,c] with a cached, b cached as null and c absent, only c is fetched.
                String xmlString = (String) userMap.get(MemCacheConstants.getUserZUIDKey(zuid).getKey());
                if (xmlString != null) {
                    VO vo = MemCacheUtil.convertToVO(xmlString);
                    if (!MemCacheUtil.isNullValue(vo)) {
                        usersToReturn.add((User) vo);
                    }
                } else {
                    usersToFetchFromDB.add(zuid);
                }
            }
            if (usersToFetchFromDB.size() > 0) {
                List<User> users;
                // A valid zaid selects the zaid-scoped backend call; otherwise the single-argument
                // backend form is used.
                if (Util.isValid(zaid)) {
                    users = userAPIRestImpl.getUsersInternal(zaid, usersToFetchFromDB);
                } else {
                    users = userAPIRestImpl.getUsersInternal(usersToFetchFromDB);
                }

                if (users != null) {
                    for (User user : users) {
                        // Each fetched user is cached and removed from the pending list by its
                        // ZUID string, so whatever remains was requested but not returned.
                        MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserZUIDKey(user.getZUID()), user);
                        usersToReturn.add(user);
                        usersToFetchFromDB.remove(String.valueOf(user.getZUID()));
                    }
                }
                if (!usersToFetchFromDB.isEmpty()) {
                    // ZUIDs the backend did not return are cached as null, so the next batch sees
                    // a null marker and skips them. Cached users come first in the result, then
                    // fetched ones.
                    for (String zuid : usersToFetchFromDB) {
                        MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserZUIDKey(zuid), null);
                    }
                }
            }
            return usersToReturn;
        } else {
            return null;
        }
    }

    @Override
    public List<UserAccount> getUsedAccounts(long zuid) throws IAMException {
        // -1 is treated as "no user": it returns null and touches neither the backend nor the
        // cache.
        if (zuid == -1) {
            return null;
        }
        List<UserAccount> usedAccounts = userAPIRestImpl.getUsedAccounts(zuid);

        if (usedAccounts != null) {
            StringBuilder serviceIdsSB = new StringBuilder();
            for (UserAccount ua : usedAccounts) {
                // Each account is also cached on its own, keyed by ZUID and service id.
                serviceIdsSB.append(ua.getServiceId()).append(',');
                MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUsedUserAccountKey(zuid, ua.getServiceId()), ua);
            }
            if (serviceIdsSB.length() > 0) {
                // Unlike the group lists, the trailing comma is removed: services 1 and 5 give
                // "1,5", and an empty list gives "".
                serviceIdsSB.deleteCharAt(serviceIdsSB.length() - 1);
            }
            String sids = serviceIdsSB.toString();
            MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getUsedUserAccountsListKey(zuid), sids);

        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getUsedUserAccountsListKey(zuid), null);
        }

        return usedAccounts;
    }

    @Override
    public List<IPRange> getAllowedIPRanges(long ZUID) throws IAMException {
        List<IPRange> ipRanges = userAPIRestImpl.getAllowedIPRanges(ZUID);
        MemCacheKey key = MemCacheConstants.getAllowedIPKey(ZUID);
        if (ipRanges != null && ipRanges.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                // Each range is stored as its XML string inside a JSON array, giving
                // {"ips":["<xml>",...]}.
                for (IPRange ipr : ipRanges) {
                    jsonArray.put(ipr.toXMLString());
                }
                JSONObject json = new JSONObject();
                json.put("ips", jsonArray);
                MemCacheInternalUtil.putString(MemCacheConstants.ALLOWED_IP, key, json.toString());
            } catch (JSONException ex) {
                // If JSON building fails, the error is logged and nothing is written for this key,
                // but the ranges are still returned.
                LOGGER.log(Level.WARNING, null, ex);
            }
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.ALLOWED_IP, key, null);
        }

        return ipRanges;
    }

    @Override
    public Address getUserAddress(long zuid) throws IAMException {
        // As in getUsedAccounts, -1 short-circuits to null with no backend call or cache write.
        if (zuid != -1) {
            Address userAddress = userAPIRestImpl.getUserAddress(zuid);
            MemCacheKey userAddressKey = MemCacheConstants.getUserAddressKey(zuid);
            MemCacheInternalUtil.put(MemCacheConstants.USER_ADDRESS, userAddressKey, userAddress);
            return userAddress;
        }
        return null;
    }

    @Override
    public OrgLocation getUserWorkAddress(long zuid) throws IAMException {
        // The work address goes in the same USER_ADDRESS cache as the home address, under a
        // separate key.
        if (zuid != -1) {
            OrgLocation userWorkAddress = userAPIRestImpl.getUserWorkAddress(zuid);
            MemCacheKey orgLocationKey = MemCacheConstants.getUserWorkAddressKey(zuid);
            MemCacheInternalUtil.put(MemCacheConstants.USER_ADDRESS, orgLocationKey, userWorkAddress);
            return userWorkAddress;
        }
        return null;
    }

    @Override
    public List<Group> internalGetUserOrgGroups(long zuid, int start, int limit) throws IAMException {
        List<Group> userOrgGroups = null;
        // Ids are reloaded from the backend through the loader, which also rewrites the cached id
        // list.
        List<Long> list = loadUserOrgGroupIds(zuid);
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            // Paging over the id list: with 25 ids, start 20 and limit 10, to is 30 and is capped
            // at 25, so ids 20 to 24 are fetched. Start 25 gives an empty sublist and start 26
            // skips the fetch.
            if (size >= start) {
                List<Long> subList = null;
                int to = start + limit;
                subList = list.subList(start, size >= to ? to : size);
                userOrgGroups = Util.GROUPAPI.getGroups(subList.toArray(new Long[subList.size()]));
            }
        }
        // An empty group list is turned into null, so callers get null both for no ids and for an
        // empty page.
        return userOrgGroups != null && !userOrgGroups.isEmpty() ? userOrgGroups : null;
    }

    @Override
    public List<Group> internalGetUserPersonalGroups(long zuid, int start, int limit) throws IAMException {
        List<Group> userPersonalGroups = null;
        List<Long> list = loadUserPersonalGroupIds(zuid);
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            // Same paging as the org-group method: 12 ids with start 10 and limit 5 fetch ids 10
            // and 11, and a start above 12 returns null.
            if (size >= start) {
                List<Long> subList = null;
                int to = start + limit;
                subList = list.subList(start, size >= to ? to : size);
                userPersonalGroups = Util.GROUPAPI.getGroups(subList.toArray(new Long[subList.size()]));
            }
        }
        return userPersonalGroups != null && !userPersonalGroups.isEmpty() ? userPersonalGroups : null;
    }

    @Override
    public List<User> _getUsers(Long[] zuids) throws IAMException {
        List<User> users = userAPIRestImpl._getUsers(zuids);
        // Null markers for missing ZUIDs are written only when at least one user came back; an
        // empty or null result writes nothing.
        if (users != null && users.size() > 0) {
            List<Long> fetchedZuids = new ArrayList<Long>(users.size());
            for (User user : users) {
                MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserZUIDKey(user.getZUID()), user);
                fetchedZuids.add(user.getZUID());
            }
            for (long zuid : zuids) {
                // contains works on the boxed Long list, so each requested zuid is autoboxed and
                // compared by value.
                if (!fetchedZuids.contains(zuid)) {
                    MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserZUIDKey(zuid), null);
                }
            }
        }
        return users;
    }

    @Override
    public List<String> getTrustedDomains(long zuid) throws IAMException {
        List<String> trustedDomains = userAPIRestImpl.getTrustedDomains(zuid);
        if (trustedDomains != null && trustedDomains.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String domain : trustedDomains) {
                // Domains are joined with a trailing comma, so "a.com" and "b.com" give
                // "a.com,b.com,"; a null or empty list stores null.
                sb.append(domain).append(",");
            }
            MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getTrustedDomainsKey(zuid), sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getTrustedDomainsKey(zuid), null);
        }
        return trustedDomains;
    }

    @Override
    public long getPartnerZUID(String partnerDomain) throws IAMException {
        long partnerZUID = userAPIRestImpl.getPartnerZUID(partnerDomain);
        MemCacheKey mkey = MemCacheConstants.getPartnerDomainKey(partnerDomain);
        // The ZUID is stored as its decimal string under the domain key; getPartnerDomain stores
        // the reverse mapping under the ZUID key.
        MemCacheInternalUtil.putString(MemCacheConstants.PARTNER, mkey, String.valueOf(partnerZUID));
        return partnerZUID;
    }

    @Override
    public String getPartnerDomain(Long partnerZUID) throws IAMException {
        String partnerDomain = userAPIRestImpl.getPartnerDomain(partnerZUID);
        MemCacheKey mkey = MemCacheConstants.getPartnerZUIDKey(partnerZUID);
        MemCacheInternalUtil.putString(MemCacheConstants.PARTNER, mkey, partnerDomain);
        return partnerDomain;
    }

    @Override
    public boolean isUserPhotoExist(long zuid) throws IAMException {
        boolean photoExist = userAPIRestImpl.isUserPhotoExist(zuid);
        MemCacheKey mkey = MemCacheConstants.getUserPhotoKey(zuid);
        // Booleans are cached as the strings "true" or "false", and the same form is used for the
        // TFA, mobile-verification and captcha flags below.
        MemCacheInternalUtil.putString(MemCacheConstants.USER, mkey, String.valueOf(photoExist));
        return photoExist;
    }

    @Override
    public List<String> getOpenIDEmailList(long zuid, int idp) throws IAMException {
        MemCacheKey mkey = MemCacheConstants.getUserOpenIDEmailsKey(zuid, idp);
        List<String> emailList = userAPIRestImpl.getOpenIDEmailList(zuid, idp);
        // An empty non-null list stores "", while null stores null, so the two cases stay apart in
        // the cache.
        if (emailList != null) {
            StringBuilder sb = new StringBuilder();
            for (String email : emailList) {
                sb.append(email).append(",");
            }
            MemCacheInternalUtil.putString(MemCacheConstants.IAM_OPENID, mkey, sb.toString());
        } else {
            MemCacheInternalUtil.putString(MemCacheConstants.IAM_OPENID, mkey, null);
        }
        return emailList;
    }

    @Override
    public List<AccountsProto.Account.User.Properties> getUserProperties(long zuid) throws IAMException {
        List<AccountsProto.Account.User.Properties> properties = userAPIRestImpl.getUserProperties(zuid);
        // The whole list of property messages is handed to putMessage under one key per user.
        MemCacheInternalUtil.putMessage(MemCacheConstants.USER, MemCacheConstants.getUserPropsKey(zuid), properties);
        return properties;
    }

    @Override
    public boolean isCaptchaEnteredUser(long zuid) throws IAMException {
        boolean isCaptchaEnteredUser = userAPIRestImpl.isCaptchaEnteredUser(zuid);
        // The captcha flag is kept under the user's system-properties key, as "true" or "false".
        MemCacheKey mkey = MemCacheConstants.getUserSystemPropsKey(zuid);
        MemCacheInternalUtil.putString(MemCacheConstants.USER, mkey, String.valueOf(isCaptchaEnteredUser));
        return isCaptchaEnteredUser;
    }

    @Override
    public VOMap getFederatedSigninProviderResponse(String zuid, String emailId, AccountsConstants.IdentityProvider idp) throws IAMException {
        return null;
    }

    @Override
    public String getFederatedSigninCredentials(String zuid, String emailId, AccountsConstants.IdentityProvider idp) throws IAMException {
        return null;
    }

    @Override
    public boolean hasVerifiedMobile(String ZUID) throws IAMException {
        boolean hasMobile = userAPIRestImpl.hasVerifiedMobile(ZUID);
        MemCacheKey key = MemCacheConstants.getHasVerifiedMobileKey(ZUID);
        MemCacheInternalUtil.putString(MemCacheConstants.USER, key, String.valueOf(hasMobile));
        return hasMobile;
    }

    @Override
    public SystemResourceProto.UserAnnouncementStatus getUserAnnouncementStatus(long zuid, String announcementId) throws ResourceException {
        MemCacheKey key = MemCacheInternalUtil.getUserAnnouncementKey(String.valueOf(zuid), announcementId);
        Message value = MemCacheUtil.getMessage(MemCacheConstants.ANNOUNCEMENT, key);
        // Read-through with three cases: a real status is returned from cache, a null marker
        // returns null without a backend call, and an absent value is fetched and cached, even
        // when the fetch returns null.
        if (value != null && !MemCacheUtil.isNullValue(value)) {
            return (SystemResourceProto.UserAnnouncementStatus) value;
        }
        if (value == null) {
            SystemResourceProto.UserAnnouncementStatus status = userAPIRestImpl.getUserAnnouncementStatus(zuid, announcementId);
            MemCacheInternalUtil.putMessage(MemCacheConstants.ANNOUNCEMENT, key, status);
            return status;
        }
        return null;
    }

    @Override
    public String getZAIDFromZUID(String zuid) throws IAMException {
        if (zuid != null) {
            MemCacheKey key = MemCacheConstants.getZAIDZUIDKey(zuid);
            String zaid = MemCacheUtil.get(MemCacheConstants.ORG, key);
            // A cached null marker does not short-circuit here: it falls through to the backend. A
            // null backend result is not cached, so a missing ZAID is looked up again on each
            // call.
            if (zaid != null && !MemCacheUtil.isNullValue(zaid)) {
                return zaid;
            }
            zaid = userAPIRestImpl.getZAIDFromZUID(zuid);
            if (zaid != null) {
                MemCacheInternalUtil.putString(MemCacheConstants.ORG, key, zaid);
            }
            return zaid;
        }
        return null;
    }

    @Override
    public boolean isTFAEnabled(long zuid) throws IAMException {
        boolean isEnabled = userAPIRestImpl.isTFAEnabled(zuid);
        MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getIsTFAEnabledKey(zuid), String.valueOf(isEnabled));
        return isEnabled;
    }

    @Override
    public String getZuidFromOpenID(String openID, AccountsConstants.IdentityProvider idp) throws IAMException {

        String zuid = userAPIRestImpl.getZuidFromOpenID(openID, idp);
        // The key combines the OpenID with the provider's db value; a null ZUID from the backend
        // is still written.
        MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getOpenIdToZuidKey(openID, idp.dbValue()), zuid);
        return zuid;
    }

    @Override
    public long getUserLastLoginTime(String zuid) throws IAMException, ResourceException {
        long loginTime = userAPIRestImpl.getUserLastLoginTime(zuid);
        // The login time is stored as its decimal string; getUserExpiryTimeInMillis stores its
        // value the same way.
        MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getUserLoginTimeKey(zuid), String.valueOf(loginTime));
        return loginTime;
    }

    @Override
    public VOMap<String> getCustomFields(String ZUID) throws IAMException {
        VOMap<String> customFields = userAPIRestImpl.getCustomFields(ZUID);
        MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserCustomFieldsKey(ZUID), customFields);
        return customFields;
    }

    @Override
    public boolean _validateTOTPWithUsedTOTP(String zuid, String verificationCode, int timePeriod) {
        // Replay check for TOTP codes: a code whose MD5 is already in the cached list is rejected,
        // and an accepted code's hash is put at the front of the list before the list is written
        // back.
        if (verificationCode != null) {
            MemCacheKey key = MemCacheConstants.getTOTPListKey(zuid);
            List<String> usedOtp = MemCacheUtil.getList(MemCacheConstants.AUDIT, key);
            String cacheHash = "";
            try {
                // Hashes are stored instead of the raw codes. If hashing throws, the error is
                // logged and the check goes on with the default value.
                cacheHash = CodecUtil.md5(new String[]{verificationCode});
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "exception while generating hash", e);
            }
            if(usedOtp == null){
            	usedOtp = new ArrayList<String>();
            	usedOtp.add(cacheHash);
            }
            else{
            	if(usedOtp.contains(cacheHash)){
            		return false;
            	}
            	else{
                	// A new list is built with the new hash first, so the list runs from newest to
                	// oldest and trimming from the end drops the oldest hashes.
                	List<String> temp = new ArrayList<String>();
                	temp.add(cacheHash);
                	temp.addAll(usedOtp);
                	usedOtp = temp;
            	}
            }
            // The list keeps a window of codes on both sides of the current one plus itself: a try
            // range of 1 gives 3 slots, and a fourth accepted code pushes out the oldest hash.
            int accpetedSlots = (AccountsConfiguration.TFA_TOTP_TRY_RANGE.toIntValue() * 2) + 1;
            if(usedOtp.size() > accpetedSlots){
            	usedOtp = usedOtp.subList(0,accpetedSlots);
            }
            // The expiry is timePeriod times the slot count, for example 30 × 3 = 90, so entries
            // live about as long as the window a code can be valid in.
            MemCacheInternalUtil.setList(MemCacheConstants.AUDIT, key, timePeriod*accpetedSlots, usedOtp);
        }
        else{
        	// A null code is rejected without reading or writing the cache; the method returns
        	// true only after an unseen code has been recorded.
        	return false;
        }
        return true;
    }

    @Override
    public UserInfo _getUserInfo(String ZUID) throws IAMException {
        UserInfo userInfo = userAPIRestImpl._getUserInfo(ZUID);
        MemCacheInternalUtil.put(MemCacheConstants.USER, MemCacheConstants.getUserInfoKey(ZUID), userInfo);
        return userInfo;
    }

    @Override
    public AccountsProto.Account.User.UserPhoto getUserLogo(String zaid, String zid) throws IAMException {
        AccountsProto.Account.User.UserPhoto userLogo = userAPIRestImpl.getUserLogo(zaid, zid);
        MemCacheKey mkey = MemCacheConstants.getUserLogoKey(zid);
        MemCacheInternalUtil.putMessage(MemCacheConstants.USER, mkey, userLogo);
        return userLogo;
    }

    @Override
    public AccountsProto.Account.User.UserExtendedInfo getUserExtendedInfo(String ZUID) throws IAMException {
        AccountsProto.Account.User.UserExtendedInfo info = userAPIRestImpl.getUserExtendedInfo(ZUID);
        MemCacheInternalUtil.putMessage(MemCacheConstants.USER, MemCacheConstants.getUserExtendedInfoKey(ZUID), info);
        return info;
    }

    @Override
    public VOMap<AccountsProto.Account.User.UserExtendedInfo> getUsersExtendedInfo(List<String> zuids) throws IAMException {
        VOMap<AccountsProto.Account.User.UserExtendedInfo> infos = userAPIRestImpl.getUsersExtendedInfo(zuids);
        if (infos != null) {
            Map<MemCacheKey, Message> dataMap = new HashMap<MemCacheKey, Message>();
            // Keys come from the returned map, not from the requested list, so ZUIDs the backend
            // left out get no cache entry; all entries are written in one multi-put.
            for (String ZUID : infos.keySet()) {
                dataMap.put(MemCacheConstants.getUserExtendedInfoKey(ZUID), infos.get(ZUID));
            }
            MemCacheInternalUtil.putMultiMessage(MemCacheConstants.USER, dataMap);
        }
        return infos;
    }

    @Override
    public VOMap<AccountsProto.Account.User.UserExtendedInfo> _getUsersExtendedInfo(List<String> zuids) throws IAMException {
        // Routes through the caching override, so this variant also fills the cache.
        return getUsersExtendedInfo(zuids);
    }

    @Override
    public List<User> _getUsers(String[] userNames) throws IAMException {
        // The backend returns a map keyed by user name; each requested name is lower-cased before
        // the lookup, so it matches only lower-case keys in that map.
        VOMap<User> users = userAPIRestImpl._getUsersInternal(userNames);
        List<User> toReturn = new ArrayList<User>();
        HashMap<MemCacheKey, VO> data = new HashMap<MemCacheKey, VO>();
        if (users != null) {
        	String msg = null;
                for (String userName : userNames) {
                userName = userName.toLowerCase();
                MemCacheKey key = MemCacheConstants.getUserEmailKey(userName);
                if (users.containsKey(userName)) {
                    data.put(key, users.get(userName));
                    toReturn.add(users.get(userName));
                } else {
                	// Missing names are collected into one comma-separated message and logged once
                	// after the loop, and only when the null-cache log flag is on.
                	if (AccountsConfiguration.getConfigurationTyped("useremail.nullcache.log", false)) {
                		if(msg == null){
                			msg = "email cache set null for " + userName;
                		}
                		else{
                			msg = msg +","+userName;
                		}
                	}
                    // Missing names are cached with a null value, and all entries, found and
                    // missing, go out in one multi-put. When the backend map is null, nothing is
                    // cached and an empty list is returned.
                    data.put(key, null);
                }
            }
            if(msg != null){
            	LOGGER.log(Level.INFO, msg, new Exception());
            }
            MemCacheInternalUtil.putMultiVO(MemCacheConstants.USER, data);
        }
        return toReturn;
    }

   
    @Override
    public List<UserAccount> _getAccounts(long zuid, List<Integer> serviceIds) throws IAMException {
        List<UserAccount> accs = userAPIRestImpl._getAccounts(zuid, serviceIds);
        if (accs != null) {
            HashMap<MemCacheKey, VO> dataMap = new HashMap<MemCacheKey, VO>();
            for (UserAccount ac : accs) {
                // Only returned accounts are cached, each under its ZUID and service key;
                // requested service ids with no account get no entry.
                dataMap.put(MemCacheConstants.getUserServiceKey(zuid, ac.getServiceId()), ac);
            }
            MemCacheInternalUtil.putMultiVO(MemCacheConstants.USER_SERVICE, dataMap);
        }
        return accs;
    }

    @Override
    public long getUserExpiryTimeInMillis(String zuid) throws IAMException {
        long userExpiryTime = userAPIRestImpl.getUserExpiryTimeInMillis(zuid);
        MemCacheInternalUtil.putString(MemCacheConstants.USER, MemCacheConstants.getUserExpiryTimeKey(zuid), String.valueOf(userExpiryTime));
        return userExpiryTime;
    }

    @Override
    public long getFailureAuditCount(String usecase, String ZUID, String startTime, String endTime) throws IAMException {
        try {
            // Counts the members of the failed-signin sorted set for this use case and user
            // between startTime and endTime.
            return MemCacheUtil.getCache(MemCacheConstants.AUDIT).getZCount(MemCacheConstants.getUserFailureSigninAuditKey(usecase, ZUID), startTime, endTime);
        } catch (IAMCacheException e) {
            LOGGER.log(Level.WARNING, "Redis Cluster error in ZCOUNT to SortedSet {0} exception {1}", new Object[]{MemCacheConstants.getUserFailureSigninAuditKey(usecase, ZUID), e}); //No I18N
            // A cache error gives -1, which no real count can be, instead of throwing.
            return -1;
        }
    }

    @Override
    public String getLastFailedAuditTime(String usecase, String ZUID) throws IAMException {
    	// Returns the first element of the set that the sorted-set read returns, or null when that
    	// set is null or empty.
    	Set<String> failedTimestamps = MemCacheUtil.getCache(MemCacheConstants.AUDIT).getFromSortedSet(MemCacheConstants.getUserFailureSigninAuditKey(usecase, ZUID), 0, 1, false);
        if(failedTimestamps != null && !failedTimestamps.isEmpty()) {
            return failedTimestamps.iterator().next();
        }
        return null;
    }

    @Override
    public void resetFailureAttempts(String usecase, String ZUID) throws IAMException {
    	// Resetting removes the whole failed-signin set for this use case and user.
    	MemCacheInternalUtil.clear(MemCacheConstants.AUDIT, MemCacheConstants.getUserFailureSigninAuditKey(usecase, ZUID));
    }

    @Override
    public void addLastFailureAudit(String usecase, String ZUID, String failedTime, long validity) throws IAMException {
        try {
        	// failedTime is both the member and its score, so it must parse as a number or
        	// Double.valueOf throws NumberFormatException. Validity is in minutes and is turned
        	// into milliseconds: 15 becomes 900000.
        	MemCacheUtil.getCache(MemCacheConstants.AUDIT).putIntoSortedSetWithExpiry(MemCacheConstants.getUserFailureSigninAuditKey(usecase, ZUID), failedTime, Double.valueOf(failedTime), validity * 60 * 1000);//validity in minutes
        } catch (IAMCacheException e) {
            // A cache error is logged and swallowed, so a failed audit write does not fail the
            // caller.
            LOGGER.log(Level.WARNING, "Redis Cluster error in ZADD to SortedSet {0} exception {1}", new Object[]{MemCacheConstants.getUserFailureSigninAuditKey(usecase, ZUID), e}); //No I18N
        }
    }
}
