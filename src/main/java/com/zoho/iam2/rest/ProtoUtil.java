/*
 * Static helpers over the accounts REST resources for sign-in audit history, role and IP
 * authorization, ticket issuing, password and TOTP checks, and service name and ID lookups. Ticket
 * issuers validate the user and each requested scope through getScopeID, reject a request that
 * would exceed a count per scope set, then build a proto message and POST it, returning the
 * generated ticket string. Three static maps hold system roles by role ID, role name and zarid
 * pairs per app, and role operations per app. Each is filled from a bulk GET, the last two lazily
 * on first read, and a clear method drops it so a later init reloads it.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.IPUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtoUtil
{

    private static final Logger LOGGER = Logger.getLogger(ProtoUtil.class.getName());

    /**
     * getServiceId compares names against this case-insensitively and maps a match to -1, so no
     * concrete service ID is looked up for it.
     */
    public static final String ZOHO_COMMON_SERVICE = "ZohoCommonService";

    /**
     * Maps each lowercased app name to one map that holds both directions of role lookup under
     * suffixed keys. initZaridCache builds it, and getZarid extends it when a role is missing.
     */
    private static Map<String, Map<String, String>> zaridCacheMap = null;

    /**
     * Maps each lowercased app name to its roles that have operations, keyed by zarid.
     * initOperationCacheMap replaces it whole.
     */
    private static Map<String, Map<String, Role>> roleCacheMap = null;

    /**
     * The suffixes keep the two kinds of key apart in one per-app map, so a role name cannot
     * collide with a zarid. For example, role "Admin" with zarid "42" gives "admin_rolen" -> "42"
     * and "42_zarid" -> the role name.
     */
    private static final String ZARID_SUFIX = "_zarid";

    private static final String ROLENAME_SUFIX = "_rolen";

    /**
     * Returns a fixed literal; no lookup is made.
     */
    public static String getDefaultZAID()
    {
        return "system";
    }

    /**
     * Fetches one page of a user's audit rows and flattens each row into a map with six upper-case
     * keys. Given an operation name, the criteria match that single operation after converting it
     * to its audit type; given null, they match every operation ID in the sign-in group. Rows are
     * sorted on creation time and paged with start and limit. Returns null, not an empty list,
     * when no row matches.
     */
    public static List<Map> getLoginHistory(long zuid, String operation, int start, int limit) throws Exception
    {
        AuditResource.AccountAuditTemplateURI aauri = AuditResource.getAccountAuditTemplateURI();
        Criteria c = new Criteria(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.ZUID, (zuid + ""));
        if(operation != null){
            String newOprn = ProtoConverterUtil.getAuditOperationType(operation);
            c.and(new Criteria(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.OPERATION_ID, AccountsConstants.AuditOperation.getOperationId(newOprn)));
        }else{
            List<Integer> operationList = AccountsConstants.AuditOperationConstants.getAuditOperationIDs(AccountsConstants.AuditOperationConstants.AUDIT_SIGN_IN);
            c.and(new Criteria(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.OPERATION_ID, Criteria.Comparator.IN, operationList));
        }
        // The query string carries the criteria, the creation-time sort and the page window
        // together, and it is written back on the URI before GETS runs.
        aauri.setQueryString(aauri.getQueryString().setCriteria(c).setOrderBy(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.CREATED_TIME.column(), false).setLimit(start, limit));
        AuditResourceProto.AccountAuditTemplate[] aas = RestProtoUtil.GETS(aauri);
        if(aas != null && aas.length > 0){
            ArrayList<Map> list = new ArrayList<Map>(aas.length);
            for(AuditResourceProto.AccountAuditTemplate aa : aas){
                // The capacity of 5 is only a sizing hint; the map receives six entries and
                // HashMap grows as needed.
                Map<String, Object> map = new HashMap<String, Object>(5);
                
                map.put("TIMESTAMP", aa.getCreatedTime());
                map.put("SERVICE_ID", aa.getAppId());
                map.put("IP_ADDRESS", aa.getIpAddress());
                // Stored as the operation name, mapped back from the numeric operation ID.
                map.put("OPERATION", AccountsConstants.AuditOperation.getOperationName(aa.getOperationId()));
                map.put("REFERRER", aa.getReferrer());
                map.put("USERAGENT", aa.getUserAgent());
                
                list.add(map);
            }
            return list;
        }
        return null;
    }

    /**
     * Holds the system roles of all apps, keyed by role ID as a string. Null means not loaded, and
     * getRoleCache returns the field as is, so callers see null until initRoles has run.
     */
    protected static Map<String, Role> roleCache = null;

    /**
     * Synchronized so that concurrent first calls load once. After the first load, later calls
     * return at once even if the GET came back empty, because an empty map is still assigned. The
     * map is built locally and assigned only when complete.
     */
    public static synchronized void initRoles() throws IAMException
    {
        if (roleCache != null) {
            return;
        }
        HashMap<String, Role> tempCache = new HashMap<String, Role>();

        AppResourceProto.App.AppSystemRole[] asrs = RestProtoUtil.getAllMessages(AppResource.getAppSystemRoleURI("_@DOUBLE_SLASH@"));

        if (asrs != null && asrs.length > 0) {
            for (AppResourceProto.App.AppSystemRole asr : asrs) {
                Role role = ProtoToZliteUtil.toRole(asr.getParent().getAppName(), asr);
                tempCache.put(role.getRoleId() + "", role);
            }
        }

        roleCache = tempCache;
    }

    /**
     * Only drops the reference; nothing is reloaded until initRoles runs again.
     */
    public static void clearRolesCache()
    {
        roleCache = null;
    }

    public static Map<String, Role> getRoleCache()
    {
        return roleCache;
    }

    /**
     * Returns the role IDs the user holds in the named service as a comma-joined string; roles 5
     * and 7 give "5,7". Returns null in four cases: the service name is not valid, neither the
     * user's account ID nor user ID is in the authorized list, no roles match, or any lookup
     * throws. A thrown exception is logged at FINE and swallowed.
     */
    public static String getUserRoleIds(User user, String serviceName)
    {
        try {
            if (!Util.isValid(serviceName) || !isAuthorizedForRole(user.getZaid(), user.getZUID() + "")) {
                return null;
            }
            AppResourceProto.App.AppSystemRole[] asrs = RestProtoUtil.GETS(AppResource.getAppSystemRoleURI(serviceName).getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.USERSYSTEMROLES.ZUID, user.getZUID())).build());
            if (asrs != null && asrs.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (AppResourceProto.App.AppSystemRole asr : asrs) {
                    sb.append(asr.getRoleId()).append(",");
                }
                String roles = sb.toString();
                // Drops the separator left after the last ID.
                return roles.endsWith(",") ? roles.substring(0, roles.length() - 1) : roles;
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return null;
    }

    /**
     * True when either the account ID or the user ID appears in the configured comma-separated
     * list. The second check runs only if the first fails.
     */
    public static boolean isAuthorizedForRole(String zaid, String zuid)
    {
        boolean isAuthorized = AccountsConfiguration.USER_ROLE_AUTHORIZED_ZIDS.checkCommaSpearatedList(zaid, true);
        isAuthorized = isAuthorized || AccountsConfiguration.USER_ROLE_AUTHORIZED_ZIDS.checkCommaSpearatedList(zuid, true);
        return isAuthorized;
    }

    /**
     * A null list means no IP restriction and returns true, while an empty list matches nothing
     * and returns false. The address is converted to a long once. Each authorized entry is then
     * turned into an IPRange and tested until one contains the address.
     */
    public static boolean isAuthorizedIPInRange(List<AccountsProto.Account.AuthDomain.AuthorizedIp> allowedIPs, String ipAddress) throws IAMException
    {
        if (allowedIPs == null) {
            return true;
        }

        long ipInLong = IPUtil.IP_LONG(ipAddress);

        for (AccountsProto.Account.AuthDomain.AuthorizedIp authIP : allowedIPs) {
            IPRange ipRange = ProtoToZliteUtil.toIPRange(authIP.getIpid(), authIP.getFromIp(), authIP.getToIp(), authIP.getModifiedTime(), authIP.getName(), null);
            if (ipRange.isWithinRange(ipInLong)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the same rule as isAuthorizedIPInRange, for ranges that are already IPRange objects:
     * null allows any address and an empty list allows none.
     */
    public static boolean isIPInRange(List<IPRange> ipRanges, String ipAddress) throws IAMException
    {
        if (ipRanges == null) {
            return true;
        }

        long ipInLong = IPUtil.IP_LONG(ipAddress);

        for (IPRange ipRange : ipRanges) {
            if (ipRange.isWithinRange(ipInLong)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the elements with commas using their string form, so {1, "a", null} gives "1,a,null"
     * and an empty array gives "". A null array throws NullPointerException.
     */
    public static String getStringWithCommas(Object[] params)
    {
        StringBuilder sb = new StringBuilder();
        for (Object param : params) {
            sb.append(param).append(",");
        }
        String retStr = sb.toString();
        retStr = retStr.endsWith(",") ? retStr.substring(0, retStr.length() - 1) : retStr;
        return retStr;
    }

    /**
     * Makes a shallow copy of the top-level keys into a HashMap sized to the key count. Nested
     * objects and arrays stay as org.json values, and null input gives null rather than an empty
     * map.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException
    {
        if (json != null) {
            Iterator itr = json.keys();
            Map<String, Object> retMap = new HashMap<String, Object>(json.length());
            while (itr.hasNext()) {
                String key = (String) itr.next();
                // opt returns the stored value, so an explicit JSON null arrives as
                // JSONObject.NULL rather than Java null.
                Object value = json.opt(key);
                retMap.put(key, value);
            }
            return retMap;
        }
        return null;
    }

    /**
     * Returns -1 for a name that is not valid, for the common service constant in any letter case,
     * and for a name the service API does not know. Otherwise returns the service's numeric ID.
     */
    public static int getServiceId(String serviceName)
    {
        if (!Util.isValid(serviceName) || ZOHO_COMMON_SERVICE.equalsIgnoreCase(serviceName)) {
            return -1;
        }
        Service s = Util.SERVICEAPI.getService(serviceName);
        return s != null ? s.getServiceId() : -1;
    }

    /**
     * The app ID is held as a string, so a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public static int getServiceId(AppResourceProto.App app)
    {
        return Integer.parseInt(app.getAppId());
    }

    /**
     * Reverses getServiceId: -1 and unknown IDs both give null.
     */
    public static String getServiceName(int serviceId)
    {
        if (serviceId != -1) {
            Service service = Util.SERVICEAPI.getService(serviceId);
            return service != null ? service.getServiceName() : null;
        }
        return null;
    }

    /**
     * Issues or reuses an ISC ticket for one scope name. The user must exist (an ID of -1 skips
     * the lookup and fails), must be active, and must be allowed ISC auth for the internal flag.
     * The scope must resolve to an ID without a service name. A missing account ID is taken from
     * the user record.
     */
    public static String generateISCTicket(String zaid, long zuid, String iscScope, boolean internal, String ipAddress) throws IAMException
    {
        User iscTicketUser = zuid != -1 ? Util.USERAPI.getUser(zuid) : null;
        if (iscTicketUser == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101, "ACCOUNT_DOES_NOT_EXIST");
        }

        if (!iscTicketUser.isActive()) {
            throw new IAMException(IAMException.IAMErrorCode.U120, "ACCOUNT_NOT_ACTIVE");
        }

        if (!Util.isISCAuthAllowedUser(iscTicketUser, internal)) {
            throw new IAMException(IAMException.IAMErrorCode.U121);
        }

        if (!IAMUtil.isValid(iscScope)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
        }

        Integer scopeID = ProtoUtil.getScopeID(iscScope, null, internal, zuid);
        if (!Util.isValid(scopeID)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
        }

        if (!Util.isValid(zaid)) {
            zaid = RestProtoUtil.getZAID(iscTicketUser);
        }

        // Looking up first means a matching ticket for the same user, scope and internal flag is
        // returned, instead of posting another row that would count toward the threshold.
        String iscTicket = getISCTicket(zaid, zuid, scopeID, internal);
        if (iscTicket != null) {
            LOGGER.log(Level.FINE, "ISCTicket : {0} exists for zuid : {1}  and scope : {2} internal : {3} ", new Object[]{iscTicket, zuid, iscScope, internal});
            return iscTicket;
        }

        // The single scope is wrapped in a one-element list, so the shared threshold check counts
        // tickets that carry exactly this one scope.
        List<Integer> scopeIdList = Arrays.asList(scopeID);
        if (ProtoUtil.isISCTicketThresholdLimitExceeded(zaid, zuid, scopeIdList, internal)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "EXCEEDS_ISCTICKETS_THRESHOLD");
        }

        AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope iscTktScope = AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope.newBuilder().setScopeId(scopeID).build();
        try {
            // The ticket value is generated from the account ID and user ID. A failure is logged
            // and rethrown as Z101 with the cause attached.
            iscTicket = com.zoho.accounts.internal.util.Util.generateMD5Ticket(zaid, zuid + "");
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
        // The stored row records the ticket, the internal flag as an int, the user ID, the request
        // address and the one scope. It is posted under the account and user, and the ticket
        // string is returned rather than the post result.
        AgentResourceProto.ZAID.ZUID.ISCTicket iscTkt = AgentResourceProto.ZAID.ZUID.ISCTicket.newBuilder().setIscTicket(iscTicket).setInternal(ProtoConverterUtil.booleanToInt(internal)).setZuid(zuid + "").setIpAddress(ipAddress).addISCTicketScope(iscTktScope).build();
        RestProtoUtil.POST(AgentResource.getISCTicketURI(zaid, zuid), iscTkt).getResourceInstance();
        return iscTicket;
    }

    /**
     * Writes a user ticket for the signed-in user, in the same form as generateISCTicket writes an
     * ISC ticket; a validity of -1 falls back to the minimum ticket validity, as the token pair does.
     * The address is the one sign-in saw; the ticket row keeps only its expiry.
     */
    public static String generateUserTicket(User user, String ipAddress, int validityInSec) throws IAMException
    {
        // Any value other than -1, including zero or a negative value, is used as given.
        validityInSec = validityInSec == -1 ? AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds() : validityInSec;
        String zaid = RestProtoUtil.getZAID(user);
        String ticket;
        try {
            ticket = com.zoho.accounts.internal.util.Util.generateMD5Ticket(zaid, user.getZUID() + "");
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
        // validUpto is an epoch-millisecond string. The 1000L multiplier makes the product a long:
        // 30 days is 2,592,000 s, and times 1000 that is 2,592,000,000, past the int maximum of
        // 2,147,483,647.
        AgentResourceProto.ZAID.ZUID.UserTicket userTicket = AgentResourceProto.ZAID.ZUID.UserTicket.newBuilder().setZuid(user.getZUID() + "").setTicket(ticket).setValidUpto(String.valueOf(System.currentTimeMillis() + (validityInSec * 1000L))).build();
        RestProtoUtil.POST(AgentResource.getUserTicketURI(zaid, user.getZUID()), userTicket);
        return ticket;
    }

    /**
     * Finds the stored ticket string for a user, scope and internal flag, or returns null.
     * Non-positive user or scope IDs return null without a request. Otherwise one GET filters on
     * the internal flag and the scope ID, and the ticket value of the returned row is read.
     */
    public static String getISCTicket(String zaid, long zuid, int scopeID, boolean internal) throws IAMException
    {
        String iscTicket = null;
        if (zuid <= 0 || scopeID <= 0) {
            return iscTicket;
        }

        AgentResource.ISCTicketURI iscTktUri = AgentResource.getISCTicketURI(zaid, zuid).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, ProtoConverterUtil.booleanToInt(internal)).and(new Criteria(AgentResource.RESOURCE.ISCTICKETSCOPE.SCOPE_ID, scopeID))).build();
        AgentResourceProto.ZAID.ZUID.ISCTicket iscTkt = RestProtoUtil.GET(iscTktUri);
        if (iscTkt != null) {
            iscTicket = iscTkt.getIscTicket();
        }
        return iscTicket;
    }

    /**
     * Counts the user's tickets with the given internal flag whose scopes are exactly the
     * requested set, and reports whether that count reaches the configured threshold. A user ID of
     * -1, or a null or empty list, returns false without a request; a missing account ID is looked
     * up from the user ID. The query returns tickets sharing any requested scope, and the loop
     * keeps only exact matches. For requested [10, 20], a ticket with {10, 20} counts, {10} is
     * skipped for size, and {10, 30} has only one matching scope so it does not count.
     */
    public static boolean isISCTicketThresholdLimitExceeded(String zaid, long zuid, List<Integer> scopeIds, boolean internal) throws IAMException
    {
        long ticketCount = 0;
        boolean isThresholdExceeded = false;
        if (zuid == -1 || scopeIds == null || scopeIds.isEmpty()) {
            return isThresholdExceeded;
        }
        if (!Util.isValid(zaid)) {
            zaid = RestProtoUtil.getZAIDFromZUID(zuid + "");
        }
        URI iscTicketUri = AgentResource.getISCTicketURI(zaid, zuid).addSubResource(AgentResource.RESOURCE.ISCTICKETSCOPE.table()).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, ProtoConverterUtil.booleanToInt(internal)).and(new Criteria(AgentResource.RESOURCE.ISCTICKETSCOPE.SCOPE_ID, Criteria.Comparator.IN, scopeIds))).build();
        AgentResourceProto.ZAID.ZUID.ISCTicket[] iscTickets = RestProtoUtil.getAllMessages(iscTicketUri);
        if (iscTickets != null && iscTickets.length > 0) {
            for (AgentResourceProto.ZAID.ZUID.ISCTicket iscTicket : iscTickets) {
                if (iscTicket == null) {
                    continue;
                }
                // count only tickets carrying exactly the requested set of scopes
                List<AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope> ticketScopes = iscTicket.getISCTicketScopeList();
                // Comparing sizes first rules out a ticket that holds the requested scopes plus
                // others; the inner count then requires each of its scopes to be in the list.
                if (ticketScopes != null && ticketScopes.size() == scopeIds.size()) {
                    int tmpScopeCount = 0;
                    for (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope ticketScope : ticketScopes) {
                        if (ticketScope != null && scopeIds.contains(ticketScope.getScopeId())) {
                            ++tmpScopeCount;
                        }
                    }
                    if (tmpScopeCount == scopeIds.size()) {
                        ++ticketCount;
                    }
                }
                // The check sits inside the loop, so counting stops as soon as the threshold is
                // reached. With a threshold of 3, the third exact match ends the scan and returns
                // true.
                if (ticketCount >= Util.getISCTicketsThreshold()) {
                    isThresholdExceeded = true;
                    break;
                }
            }
        }
        return isThresholdExceeded;
    }    

    /**
     * Issues a new ticket for several "service/scope" strings with a display description, after
     * the same user checks as the single-scope form. Each scope names its service, possibly by an
     * alias, and the user's account in that service must not be disabled. No existing ticket is
     * looked up, so each successful call posts a new row and only the threshold stops repeats.
     * Non-internal tickets are also queued for the user audit.
     */
    public static String generateISCTicket(String zaid, long zuid, String[] iscScopes, String description, boolean internal, String ipAddress, String useragent, String referrer) throws IAMException
    {
        if (iscScopes == null || iscScopes.length == 0) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
        }

        User iscTicketUser = zuid != -1 ? Util.USERAPI.getUser(zuid) : null;
        if (iscTicketUser == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101, "ACCOUNT_DOES_NOT_EXIST");
        }

        if (!iscTicketUser.isActive()) {
            throw new IAMException(IAMException.IAMErrorCode.U120, "ACCOUNT_NOT_ACTIVE");
        }

        if (!Util.isISCAuthAllowedUser(iscTicketUser, internal)) {
            throw new IAMException(IAMException.IAMErrorCode.U121);
        }

        Integer[] scopeIDs = new Integer[iscScopes.length];
        // Collects each scope's service ID followed by "-" for the audit entry; services 3 and 5
        // give "3-5-".
        String servicesused = "";
        AgentResourceProto.ZAID.ZUID.ISCTicket.Builder iscTktBuilder = AgentResourceProto.ZAID.ZUID.ISCTicket.newBuilder();
        // The address is set only when present, so a null address leaves the field unset instead
        // of failing.
        if (ipAddress != null) {
            iscTktBuilder.setIpAddress(ipAddress);
        }

        if (!Util.isValid(zaid)) {
            zaid = RestProtoUtil.getZAID(iscTicketUser);
        }

        for (int i = 0; i < iscScopes.length; i++) {
            String iscScope = iscScopes[i];

            if (!IAMUtil.isValid(iscScope)) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
            }
            // scope format: <serviceName>/<scopeName>
            String[] strs = iscScope.split("/");

            // Exactly one slash is required: "svc/read" passes, while "read", "svc/" and
            // "svc/read/all" are rejected before any lookup.
            if (strs.length != 2) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
            }
            String serviceName = strs[0].trim();
            String scope = strs[1].trim();
            Service service = Util.SERVICEAPI.getService(serviceName);

            // An unknown name is retried as an alias. When no alias is found, the original name is
            // looked up again and the next check fails.
            if (service == null) {
                String serviceNameForAliasName = CSPersistenceAPIImpl.getServiceNameForAliasName(serviceName);
                serviceName = serviceNameForAliasName != null ? serviceNameForAliasName : serviceName;
                service = Util.SERVICEAPI.getService(serviceName);
            }

            if (service == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "SERVICE_NOT_CONFIGURED");
            }
            UserAccount ua = Util.USERAPI.getAccount(iscTicketUser.getZUID(), service.getServiceId());
            servicesused = servicesused + service.getServiceId() + '-';
            // A missing account in the service is accepted; only an existing account that is
            // disabled fails with U120.
            if (ua != null && !ua.isEnabled()) {
                throw new IAMException(IAMException.IAMErrorCode.U120);
            }
            // The resolved service name is passed rather than the alias, so the scope is looked up
            // under that service's ID.
            Integer scopeID = ProtoUtil.getScopeID(scope, serviceName, internal, zuid);
            if (!Util.isValid(scopeID)) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
            }
            scopeIDs[i] = scopeID;
            iscTktBuilder.addISCTicketScope(AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope.newBuilder().setScopeId(scopeID));
        }

        // The resolved IDs, in input order, form the set the threshold check matches against.
        List<Integer> scopeIdList = Arrays.asList(scopeIDs);
        if (ProtoUtil.isISCTicketThresholdLimitExceeded(zaid, zuid, scopeIdList, internal)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "EXCEEDS_ISCTICKETS_THRESHOLD");
        }

        try {
            String iscTicket = com.zoho.accounts.internal.util.Util.generateMD5Ticket(zaid, String.valueOf(zuid));
            iscTktBuilder.setIscTicket(iscTicket).setDisplayName(description).setInternal(ProtoConverterUtil.booleanToInt(internal)).setZuid(String.valueOf(zuid));
            // The POST runs before the audit enqueue, so an audit entry is queued only after the
            // post returned without an exception.
            RestProtoUtil.POST(AgentResource.getISCTicketURI(zaid, zuid), iscTktBuilder.build()).getResourceInstance();
            if (!internal) {
                UserAuditTaskRunnableUpdater.enQ(1, zuid, description, System.currentTimeMillis(), "IC", ipAddress, referrer, -1, useragent, iscTicket, servicesused);
            }
            return iscTicket;
        }
        catch (IAMException ex) {
            throw ex;
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Looks up by scope name alone: no service, not internal, and -1 as the user ID. The -1 skips
     * the per-user check in the full overload.
     */
    public static Integer getScopeID(String scopeName) throws IAMException
    {
        return getScopeID(scopeName, null, false, -1);
    }

    /**
     * Same as the full overload with the client portal flag off.
     */
    public static Integer getScopeID(String scopeName, String serviceName, boolean internal, long zuid) throws IAMException
    {
        return getScopeID(scopeName, serviceName, internal, false, zuid);
    }

    /**
     * Resolves a scope name within a service to its ID, or returns null when no scope matches. A
     * scope whose exposed value is 3 passes on an internal call, meaning a current request from a
     * private IP whose "ticket" parameter equals the current ticket. Otherwise, a user ID other
     * than -1 that is not in the configured enabled-users list fails with OA107, unless the caller
     * is a client portal user. An exposed value of 2 only logs before the ID is returned.
     */
    public static Integer getScopeID(String scopeName, String serviceName, boolean internal, boolean isCLientPortalUser, long zuid) throws IAMException
    {
        // A name that getServiceId rejects becomes -1 here before the scope lookup.
        ISCScope isc = CSPersistenceAPIImpl.getISCScope(getServiceId(serviceName), scopeName, internal);
        if (isc != null) {
            if (isc.exposed == 3) {
                boolean isAPIRequest = IAMUtil.getCurrentRequest() != null && IAMUtil.isPrivateIP(IAMUtil.getCurrentRequest()) && IAMUtil.getCurrentTicket() != null && IAMUtil.getCurrentTicket().equals(IAMUtil.getCurrentRequest().getParameter("ticket"));
                if (isAPIRequest) {
                    LOGGER.log(Level.INFO, "Restricted Authtoken scope Internally invoked ");
                } else {
                    if (zuid != -1 && !AccountsConfiguration.AUTHTOKEN_DEPRECATED_ENABLED_USERS.checkCommaSpearatedList(String.valueOf(zuid),false) && !isCLientPortalUser){
                        throw new IAMException(IAMException.IAMErrorCode.OA107);
                    }
                }
            } else if (isc.exposed == 2) {
                LOGGER.log(Level.INFO, "Restricted Authtoken scope invoked ");
            }
            return isc.scopeID;
        }
        return null;
    }

    /**
     * Finds a stored ticket by its value and checks that it grants the requested scope of the
     * given service. Returns null when the ticket string is null, the scope is unknown, or the
     * ticket is missing or has no scopes. A ticket whose scopes include the scope's ID or its
     * parent scope's ID is returned.
     */
    public static AgentResourceProto.ZAID.ZUID.ISCTicket getISCTicket(String iscTicket, int serviceId, String requestedISCScopeName, boolean internal) throws IAMException
    {
        try {
            if (iscTicket != null) {
                ISCScope scope = CSPersistenceAPIImpl.getISCScope(serviceId, requestedISCScopeName, internal);
                if (scope != null) {
                    AgentResource.ISCTicketURI iscTktUri = (AgentResource.ISCTicketURI) AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket).addSubResource(AgentResource.RESOURCE.ISCTICKETSCOPE.table());
                    AgentResourceProto.ZAID.ZUID.ISCTicket iscObj = RestProtoUtil.GET(iscTktUri);
                    if (iscObj != null && iscObj.getISCTicketScopeCount() > 0) {
                        for (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope iscTktScope : iscObj.getISCTicketScopeList()) {
                            if (iscTktScope.getScopeId() == scope.scopeID || iscTktScope.getScopeId() == scope.parentScopeID) {
                                return iscObj;
                            }
                        }
                        // This IAMSecurityException is raised inside the try, so the catch below
                        // wraps it in an IAMException with code Z101 and the mismatch as the
                        // cause.
                        throw new IAMSecurityException("ISCSCOPE_MISMATCH");
                    }
                    return null;
                }
            }
            return null;
        }
        catch (Exception ex) {
            // Every failure, including lookup errors, leaves as Z101 with the original exception
            // attached.
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Sets the app's stored public key on the given Service and returns that same instance. When
     * no key store entry exists, the Service is returned unchanged.
     */
    public static Service loadISCPublicKey(Service s, String appName) throws IAMException
    {
        AppResource.AppKeyStoreURI appKeyStoreURI = AppResource.getAppKeyStoreURI(appName, "isc");
        AppResourceProto.App.AppKeyStore appKeyStore = RestProtoUtil.GET(appKeyStoreURI);
        if (appKeyStore != null) {
            s.setPublicKey(appKeyStore.getPublicKey());
        }
        return s;
    }

    /**
     * Passes empty strings for the address and user agent, so a failed check is still audited but
     * without request details.
     */
    public static boolean verifyPassword(String zaid, long ZUID, String password)
    {
        return verifyPassword(zaid, ZUID, password, "", "");
    }

    /**
     * Verifies through the auth API. On failure, it audits the attempt with the user's primary
     * email when the user can be found. Errors while fetching the user or writing the audit are
     * logged at WARNING and do not change the returned result.
     */
    public static boolean verifyPassword(String zaid, long ZUID, String password, String ipAddress, String userAgent)
    {
        boolean pwdVerify = Util.AUTHAPI.verifyPasswordInternal(zaid, ZUID, password);
        if (!pwdVerify) {
            try {
                User user = Util.USERAPI.getUser(ZUID);
                String emailID = (user != null) ? user.getPrimaryEmail() : null;
                Util.passwordVerifyFailureAudit(ZUID, zaid, emailID, password, ipAddress, userAgent);
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while fetching user object for Zuid - {0}, Exception - {1}", new Object[]{ZUID, e});
            }
        }
        return pwdVerify;
    }

    /**
     * Loads every app's roles into a map covering both lookup directions. The unsynchronized null
     * check skips the lock once the map is loaded, and the second check inside the lock stops a
     * thread that waited from loading again. The map is filled locally and assigned only when
     * complete.
     */
    private static void initZaridCache() throws IAMException
    {
        if (zaridCacheMap != null) {
            return;
        }
        synchronized (ProtoUtil.class) {
            if (zaridCacheMap == null) {
                // per app: "<rolename>_rolen" -> zarid and "<zarid>_zarid" -> role name
                Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

                AppResourceProto.App.Role[] roles = RestProtoUtil.getAllMessages(AppResource.getRoleURI("_@DOUBLE_SLASH@"));
                if (roles != null) {
                    for (AppResourceProto.App.Role role : roles) {
                        String appName = role.getParent().getAppName().toLowerCase();
                        Map<String, String> appRoleMap = map.get(appName);
                        if (appRoleMap == null) {
                            appRoleMap = new HashMap<String, String>();
                            map.put(appName, appRoleMap);
                        }
                        // The role-name key is lower-cased so lookups ignore case, while the zarid
                        // key maps back to the role name in the case stored.
                        appRoleMap.put(role.getRoleName().toLowerCase() + ROLENAME_SUFIX, role.getZarid());
                        appRoleMap.put(role.getZarid() + ZARID_SUFIX, role.getRoleName());
                    }
                }
                zaridCacheMap = map;
                // When FINER is enabled, the whole map is logged by a FINE-level call; otherwise
                // only the number of apps is logged at INFO.
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINE, "ZARID Cache initilized. Cache Map : {0}", zaridCacheMap);
                }
                else {
                    LOGGER.log(Level.INFO, "ZARID Cache initilized. Map Size : " + map.size());
                }
            }
        }
    }

    /**
     * Same as the three-argument form with autoAdd on, so a missing role is created.
     */
    public static String getZarid(String appName, String roleName) throws IAMException
    {
        return getZarid(appName, roleName, true);
    }

    /**
     * Returns the zarid for an app's role name, matching both names case-insensitively. On a cache
     * miss it locks on the interned app name, so one thread per app fetches or creates at a time.
     * It re-checks the cache, then GETs the role; a missing role gives null when autoAdd is off
     * and is created by POST otherwise. The result is cached in both directions. An unknown app
     * fails with S101, and a null app or role name throws NullPointerException.
     */
    public static String getZarid(String appName, String roleName, boolean autoAdd) throws IAMException
    {
        if (zaridCacheMap == null) {
            initZaridCache();
        }
        appName = appName.toLowerCase();
        String origRoleName = roleName;
        // The lookup key is lower-cased and suffixed, so "Admin" becomes "admin_rolen"; the
        // original name is kept for the GET and POST.
        roleName = roleName.toLowerCase() + ROLENAME_SUFIX;
        Map<String, String> roleMap = zaridCacheMap.get(appName);
        String zarid = roleMap != null ? roleMap.get(roleName) : null;

        if (zarid == null) {
            LOGGER.log(Level.INFO, "Gonna add AppRole. App : {0}, Role Name : {1}", new Object[]{appName, roleName});
            synchronized (appName.intern()) {
                roleMap = zaridCacheMap.get(appName);
                zarid = roleMap != null ? roleMap.get(roleName) : null;
                if (zarid == null) {
                    AppResourceProto.App app = com.zoho.accounts.internal.util.Util.getApp(appName);
                    if (app == null) {
                        throw new IAMException(IAMException.IAMErrorCode.S101, "Unknown App : " + appName);
                    }
                    AppResourceProto.App.Role role = RestProtoUtil.GET(AppResource.getRoleURI(appName, origRoleName));
                    if (role == null) {
                        if (!autoAdd) {
                            return null;
                        }
                        // The POST returns the new role's URI, which is read back to get the zarid
                        // the server assigned.
                        URI postURI = RestProtoUtil.POST(AppResource.getRoleURI(appName), AppResourceProto.App.Role.newBuilder().setRoleName(origRoleName).build());
                        role = RestProtoUtil.GET(postURI);
                    }
                    else {
                        LOGGER.log(Level.INFO, "AppRole already added. App : {0}, Role Name : {1}, ZARID : {2}", new Object[]{appName, roleName, zarid});
                    }
                    zarid = role.getZarid();
                    if (roleMap == null) {
                        roleMap = new HashMap<String, String>();
                        zaridCacheMap.put(appName, roleMap);
                    }
                    roleMap.put(roleName, zarid);
                    // This reverse entry stores the role name lower-cased.
                    roleMap.put(zarid + ZARID_SUFIX, origRoleName.toLowerCase());
                }
                return zarid;
            }
        }
        return zarid;
    }

    /**
     * Looks up a role name from a zarid using the suffixed key. It reads only the cache and
     * returns null for an unknown app or zarid, without fetching.
     */
    public static String getRoleName(String appName, String zarid) throws IAMException
    {
        if (zaridCacheMap == null) {
            initZaridCache();
        }
        appName = appName.toLowerCase();
        zarid = zarid + ZARID_SUFIX;
        Map<String, String> roleMap = zaridCacheMap.get(appName);
        return roleMap != null ? roleMap.get(zarid) : null;
    }

    /**
     * Drops the zarid cache so the next lookup reloads it lazily, and rebuilds the role-operation
     * cache at once.
     */
    public static void clearCache()
    {
        zaridCacheMap = null;
        initOperationCacheMap();
    }

    /**
     * Rebuilds the per-app map of roles that have at least one operation, keyed by lower-cased app
     * name and then by zarid. When the GET returns no roles, or any step throws, the previous map
     * is kept. An exception is logged at WARNING and not rethrown.
     */
    public static synchronized void initOperationCacheMap()
    {
        try {
            AppResourceProto.App.Role[] roles = RestProtoUtil.getAllMessages(AppResource.getRoleURI("_@DOUBLE_SLASH@").addSubResource(AppResource.RESOURCE.APPROLEOPERATIONS.table()));
            if (roles != null && roles.length > 0) {
                Map<String, Map<String, Role>> appRoleMap = new HashMap<String, Map<String, Role>>();
                for (AppResourceProto.App.Role role : roles) {
                    if (role.getAppRoleOperationsCount() > 0) {
                        String serviceName = role.getParent().getAppName().toLowerCase();
                        if (!appRoleMap.containsKey(serviceName)) {
                            appRoleMap.put(serviceName, new HashMap<String, Role>());
                        }
                        Map<String, Role> roleMap = appRoleMap.get(serviceName);
                        roleMap.put(role.getZarid(), ProtoToZliteUtil.toRole(role, 0));
                    }
                }
                roleCacheMap = appRoleMap;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in initializing AppRoleOperation :: ", e);
        }
    }

    /**
     * Loads the operation cache on first use and looks up the app name lower-cased. Returns null
     * when loading failed or returned nothing, or when the app has no role with operations.
     */
    public static Map<String, Role> getRoleOperation(String appName)
    {
        if (roleCacheMap == null) {
            initOperationCacheMap();
        }
        if (roleCacheMap != null && roleCacheMap.containsKey(appName.toLowerCase())) {
            return roleCacheMap.get(appName.toLowerCase());
        }
        return null;
    }

    /**
     * Decrypts the stored secret and validates with the key's own algorithm, time step and code
     * length, passing along the parent user's ID.
     */
    public static boolean validateTOTPCode(AccountsProto.Account.User.UserSecretKey usk, String code) throws Exception
    {
        String secretKey = CryptoUtil.decrypt("recovery_secret", usk.getSecretKey());
        return validateTOTPCode(usk.getParent().getZuid(), code, secretKey, usk.getHmacAlgorithm(), usk.getTimePeriod(), usk.getCodeSize());
    }

    /**
     * Accepts a code that matches any time step within the configured range around now; on a
     * match, it returns the user API's check, which takes the user ID and time period. For
     * example, with a 30-second period and a range of 1, at 95 s the current step is 3, so steps
     * 2, 3 and 4 are tried. A non-numeric or wrongly sized code matches nothing and returns false.
     */
    public static boolean validateTOTPCode(String zuid, String code, String secretKey, String hMacAlgo, int timePeriod, int codeSize) throws Exception
    {
        byte[] decodedKey = CodecUtil.BASE32_DECODE(secretKey);
        int tryPast = AccountsConfiguration.TFA_TOTP_TRY_RANGE.toIntValue();

        // accept codes from the configured number of time steps before and after the current one
        long t = System.currentTimeMillis() / 1000 / timePeriod;
        for (int i = -tryPast; i <= tryPast; i++) {
            String hash = getTOTPHashCode(decodedKey, t + i, codeSize, hMacAlgo);
            // The numeric code loses leading zeros when turned into a string, so it is left-padded
            // back to the code size: "1234" with size 6 becomes "001234".
            while (hash.length() != codeSize) {
                hash = "0" + hash;
            }
            if (hash.equals(code)) {
                return Util.USERAPI._validateTOTPWithUsedTOTP(zuid, code, timePeriod);
            }
        }
        return false;
    }

    /**
     * Computes one counter-based code. The time step is HMACed with the key, four bytes are read
     * from an offset taken from the hash's last byte, and the result is reduced to the given
     * number of digits.
     */
    private static String getTOTPHashCode(byte[] key, long t, int digits, String algo) throws Exception
    {
        // time step as 8-byte big-endian counter
        byte[] data = new byte[8];
        long value = t;
        // Fills from the last byte backwards, shifting right by 8 each time, so the lowest byte
        // lands at index 7. Step 1 gives seven zero bytes followed by 1.
        for (int i = 8; i-- > 0; value >>>= 8) {
            data[i] = (byte) value;
        }

        CodecUtil.HMAC hmac = CodecUtil.HMAC.valueOf(algo);
        byte[] hash = hmac.hash(key, data);

        // dynamic truncation of the HMAC to a numeric code
        int offset = hash[hash.length - 1] & 0xF;
        long truncatedHash = 0;
        for (int j = 0; j < 4; ++j) {
            truncatedHash <<= 8;
            truncatedHash |= (hash[offset + j] & 0xFF);
        }
        // Clearing the top bit keeps the value non-negative. The modulus then keeps the last
        // digits: 1,234,567,890 with 6 digits gives 567,890.
        truncatedHash &= 0x7FFFFFFF;
        // Math.pow returns a double, so the remainder is computed as a double and cast back to
        // long.
        truncatedHash = (long) (truncatedHash % Math.pow(10, digits));
        return String.valueOf(truncatedHash);
    }

    /**
     * Returns the service's configured build tag, or a fixed fallback string when that
     * configuration entry is absent.
     */
    public static String getIAMAgentBuildInfo(String serviceName) throws IAMException
    {
        AppResourceProto.App.Configuration c =  RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "zohoaccounts.build.tag"));
        return c != null ? c.getConfigValue() : "lesser than ZA_M3004";
    }

    
    
    /**
     * Issues an auth token for a client user over the given "service/scope" strings. The user is
     * fetched through the accounts resource and must have status 1. Each scope is parsed and
     * resolved as in the multi-scope ISC ticket, except that a disabled service account fails with
     * U107 and the scope lookup runs with the client portal flag on. The count check uses the
     * client auth token limit. The token is posted as type authtoken with validity -1, and the
     * value getResourceInstance gives for the posted URI is returned.
     */
    public static String generateISCTicketForClientUser(String zaid, String zuid, String[] iscScopes, String description, String ipAddress) throws IAMException, ResourceException
    {
        if (iscScopes == null || iscScopes.length == 0) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
        }

        // A null user ID skips the fetch and fails as a missing account.
        AccountsProto.Account.User authtokenUser = zuid != null ? Accounts.getUserURI(zaid, zuid).GET() : null;
        if (authtokenUser == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101, "ACCOUNT_DOES_NOT_EXIST");
        }

        if (authtokenUser.getUserStatus() != 1) {
            throw new IAMException(IAMException.IAMErrorCode.U120, "ACCOUNT_NOT_ACTIVE");
        }

        Integer[] scopeIDs = new Integer[iscScopes.length];
        AccountsProto.Account.User.AuthToken.Builder authTokenBuilder = AccountsProto.Account.User.AuthToken.newBuilder();
        if (ipAddress != null) {
            authTokenBuilder.setIpAddress(ipAddress);
        }

        for (int i = 0; i < iscScopes.length; i++) {
            String iscScope = iscScopes[i];

            if (!IAMUtil.isValid(iscScope)) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
            }
            String[] strs = iscScope.split("/");

            if (strs.length != 2) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
            }
            String serviceName = strs[0].trim();
            String scope = strs[1].trim();
            Service service = Util.SERVICEAPI.getService(serviceName);

            if (service == null) {
                String serviceNameForAliasName = CSPersistenceAPIImpl.getServiceNameForAliasName(serviceName);
                serviceName = (serviceNameForAliasName != null) ? serviceNameForAliasName : serviceName;
                service = Util.SERVICEAPI.getService(serviceName);
            }

            if (service == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "SERVICE_NOT_CONFIGURED");
            }

            UserAccount ua = Util.USERAPI.getAccount(Long.parseLong(authtokenUser.getZuid()), service.getServiceId());
            if (ua!=null && !ua.isEnabled()) {
                throw new IAMException(IAMException.IAMErrorCode.U107, "ACCOUNT_NOT_ACTIVE");
            }

            // Long.valueOf parses the user ID string here, so a non-numeric value throws
            // NumberFormatException.
            Integer scopeID = ProtoUtil.getScopeID(scope, serviceName, false, true, Long.valueOf(zuid));
            if (!Util.isValid(scopeID)) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
            }
            scopeIDs[i] = scopeID;
            authTokenBuilder.addAuthTokenScope(AccountsProto.Account.User.AuthToken.AuthTokenScope.newBuilder().setScopeId(scopeID));
        }

        List<Integer> scopeIdList = Arrays.asList(scopeIDs);
        
        if (ProtoUtil.isClientAuthTokeThresholdLimitExceeded(zaid, zuid, scopeIdList)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "EXCEEDS_ISCTICKETS_THRESHOLD");
        }
        try {
            
            // The description is attached only when Util.isValid accepts it; otherwise the details
            // stay unset.
            if(Util.isValid(description)){
                authTokenBuilder.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(description));
           }
            
            authTokenBuilder.setTokenType(AccountsConstants.TokenType.authtoken.dbValue()).setValidityPeriod(-1);
           
            String authTicket = Accounts.getAuthTokenURI(zaid, zuid).POST(authTokenBuilder.build()).getResourceInstance();
            return authTicket;
        }
        catch (ResourceException ex) {
            throw ex;
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    
    /**
     * Counts the client user's auth tokens whose scopes are exactly the requested set, and reports
     * whether the count reaches the configured limit, which is 10 when the configuration is
     * absent. Returns false without a request when the list is null or empty, or when the user ID
     * is null but the account ID is not. Tokens sharing any scope are fetched, and only those with
     * the same size and all scopes in the list count.
     */
    public static boolean isClientAuthTokeThresholdLimitExceeded(String zaid, String zuid, List<Integer> scopeIds) throws IAMException
    {
        long authTokenCount = 0;
        boolean isThresholdExceeded = false;
        if ((zuid == null && zaid != null) || scopeIds == null || scopeIds.isEmpty()) {
            return isThresholdExceeded;
        }
        long maximumAuthTokenLimit = Long.parseLong(AccountsConfiguration.getConfiguration("clientuser.authtoken.limit", "10"));
        URI authTokenUri = Accounts.getAuthTokenURI(zaid, zuid).addSubResource(Accounts.RESOURCE.AUTHTOKENSCOPE.table()).
                          getQueryString().setCriteria( new Criteria(Accounts.RESOURCE.AUTHTOKENSCOPE.SCOPE_ID, Criteria.Comparator.IN, scopeIds)).build();
        AccountsProto.Account.User.AuthToken[] authtokens = RestProtoUtil.getAllMessages(authTokenUri);
        if (authtokens != null && authtokens.length > 0) {
            for (AccountsProto.Account.User.AuthToken authtoken : authtokens) {
                if (authtoken == null) {
                    continue;
                }
                List<AccountsProto.Account.User.AuthToken.AuthTokenScope> authTokenScopes = authtoken.getAuthTokenScopeList();
                if (authTokenScopes != null && authTokenScopes.size() == scopeIds.size()) {
                    int tmpScopeCount = 0;
                    for (AccountsProto.Account.User.AuthToken.AuthTokenScope authTokenScope : authTokenScopes) {
                        // The scope ID is cast to int so contains compares Integer with Integer; a
                        // boxed Long never equals an Integer in the list.
                        int tmpScopeId = (int) authTokenScope.getScopeId();
                        if (authTokenScope != null && scopeIds.contains(tmpScopeId)) {
                            ++tmpScopeCount;
                        }
                    }
                    if (tmpScopeCount == scopeIds.size()) {
                        ++authTokenCount;
                    }
                }
                // Checked after each token, so with the default limit of 10 the tenth exact match
                // ends the scan and returns true.
                if (authTokenCount >= maximumAuthTokenLimit) {
                    isThresholdExceeded = true;
                    break;
                }
            }
        }
        return isThresholdExceeded;
    } 
    
    
    /**
     * Maps a sub-service type to a service name. The type is looked up as an org type with the
     * last flag true, then false, and fails with AA115 when neither matches. If that name has no
     * service ID and the common development mode configuration is "true", it fails with AA115.
     * Otherwise the type's app ID is fetched and its service name returned, or null when no app ID
     * is mapped.
     */
    public static String getServiceNameByType(int subServiceType) throws IAMException
    {
        String sname = null;
        AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(subServiceType, true,true);
        if(ot == null){
            AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(subServiceType, true,false);
            if(sot == null){
                throw new IAMException(IAMException.IAMErrorCode.AA115);
            }
            sname = sot.getServiceName();
        }else{
            sname = ot.getServiceName();
        }
        
        int sid = getServiceId(sname);
        if(sid == -1){
            if("true".equals(AccountsConfiguration.getConfiguration("is.common.development.mode","false"))){
                throw new IAMException(IAMException.IAMErrorCode.AA115);
            }
            String subt=CSUtil.getServiceAppID(subServiceType);
            // The app ID string is parsed as an int, and an unknown ID gives null through
            // getServiceName.
            if(subt!=null)return getServiceName(Integer.parseInt(subt));
            else
            return null;
        }
        return sname;

    }
}
