/*
 * Static helpers for the accounts layer: per-thread request credentials (OAuth token, portal,
 * user-space flag, team key), cookie and URL helpers, bit-mask packing of allowed auth types, JSON
 * conversion, a lazily loaded role cache, AES-CTR merging of an OAuth token with a team entry, and
 * API-key or OAuth token validation. validateToken, decrypt and the setters fill the thread-local
 * state while a request is handled, and cleanupThreadCredentials resets all of it; without that
 * reset, a pooled thread keeps the previous request's values. The role maps are built from the
 * service's role list and replaced whole; reInitRolesMap forces a reload. encrypt and decrypt
 * share one key that is fetched on first use, and decrypt leaves the team part of the merged
 * string in thread-local storage for getOAuthTeamKey.
 */
package com.zoho.accounts;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMSecretKey;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Role;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.adventnet.iam.filter.IAMFilterConfigurations;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsUtil {

    /**
     * Token accepted for the current thread; validateToken sets it through setCurrentOAuthToken
     * and clearOAuthToken empties it.
     */
    private static final ThreadLocal<OAuthToken> OAUTH_TOKEN = new ThreadLocal<OAuthToken>();
    /**
     * Portal for the current thread; null until setCurrentPortal is called and again after
     * cleanupThreadCredentials.
     */
    private static final ThreadLocal<String> CURRENT_PORTAL = new ThreadLocal<String>();
    /**
     * A Boolean wrapper, so null means "never set"; isUserSpaceRequest reads null as false.
     */
    private static final ThreadLocal<Boolean> IS_USER_SPACE = new ThreadLocal<Boolean>();

    /**
     * Key under which decrypt stores the team part in ThreadLocalObjects, read back by
     * getOAuthTeamKey.
     */
    private static final String OAUTH_TEAM_KEY = "OAUTH_TEAM_KEY";
    /**
     * Shared across all threads, unlike the ThreadLocal fields above.
     */
    private static String serviceName = null;
    /**
     * Holds both lookup directions, kept apart by suffix: lowercased role name + "_rname" maps to
     * a zarid, and zarid + "_rid" maps to a role name. initRolesMap replaces the map as a whole
     * instead of changing it, so readers see either the old set or the new one.
     */
    private static ConcurrentHashMap<String, String> zarid_roleName = new ConcurrentHashMap<String, String>(100);
    /**
     * zarid to Role. initRolesMap replaces it together with zarid_roleName.
     */
    private static Map<String,Role> zarid_role = new ConcurrentHashMap<String, Role> ();

    private static final Logger LOGGER = Logger.getLogger(AccountsUtil.class.getName());

    /**
     * Sets bit k for each k while i / 2^k is still positive. For i = 5 (binary 101), k runs 0..2
     * and bits 0 and 2 are set. Zero or a negative input fails the first test, so the result is
     * empty.
     */
    public static BitSet toBitSet(int i) {
        BitSet bs = new BitSet(32);
        for (int k = 0; i / (1 << k) > 0; k++) {
            if ((i & (1 << k)) != 0) {
                bs.set(k);
            }
        }
        return bs;
    }

    /**
     * ORs each set bit back into an int, which reverses toBitSet for non-negative values. Java
     * masks an int shift count to its low five bits, so a bit at index 32 or above folds onto
     * index (pos mod 32).
     */
    public static int toInt(BitSet bs) {
        int i = 0;
        int pos = -1;
        while ((pos = bs.nextSetBit(pos + 1)) != -1) {
            i |= (1 << pos);
        }
        return i;
    }

    /**
     * Configured accounts server, with its domain rewritten to the current request's partner
     * domain when there is one.
     */
    public static String getAccountsServerURL() {
        return getPartnerURL(AccountsConfiguration.ACCOUNTS_SERVER.getValue().toString());
    }

    public static String getPartnerURL(String url) {
        PartnerAccount partnerAccount = getCurrentPartnerAccount();
        if (partnerAccount != null) {
            String defaultDomain = IAMUtil.getDomain(url);
            int idx = defaultDomain.indexOf('.');
            defaultDomain = idx != -1 ? defaultDomain.substring(idx + 1, defaultDomain.length()) : defaultDomain;
            return url.replace(defaultDomain, partnerAccount.getPartnerDomain());
        }

        return url;
    }

    public static String getLogoutUrl() {
        // Built from the raw configured server, so unlike getAccountsServerURL it is not rewritten
        // for partner domains.
        return AccountsConfiguration.ACCOUNTS_SERVER.getValue() + "/logout";
    }

    public static String getAccountsServerURL(boolean secure) {
        String accountsServer = getAccountsServerURL();
        // The https form comes from RESTUtil.toHTTPS; when secure is false, the partner-rewritten
        // URL is returned as is.
        return secure ? toHTTPS(accountsServer) : accountsServer;
    }

    public static AuthHeader getCurrentAuthHeader() {
        return AuthHeader.getCurrentAuthHeader();
    }

    /** True while the IAM ticket cookie is not written: sign-in then rests on the token pair alone. */
    public static boolean isIAMTicketModelDisabled() {
        // String.valueOf turns a null setting into "null", which reads as false; both a Boolean
        // TRUE and the string "true" read as true.
        return "true".equals(String.valueOf((Object) AccountsConfiguration.DISABLE_IAMTICKET_MODEL.getValue()));
    }

    public static boolean isUserSpaceRequest() {
        return IS_USER_SPACE.get() != null ? IS_USER_SPACE.get() : false;
    }

    @Deprecated
    public static String getCurrentUserRole() {
        // A thread with no account member gets null. Otherwise the member's role zarid is resolved
        // through the role cache, and an unknown zarid also gives null.
        if (IAMUtil.getCurrentAccountMember()!=null) {
            return AccountsUtil.getRoleName(IAMUtil.getCurrentAccountMember().getUserRole());
        }
        return null;
    }

    @Deprecated
    public static AccountsProto.Account.AppAccount getCurrentDepAppAccount() {
        return DepAppAccountUtil.toProtoAppAccount(IAMUtil.getCurrentAppAccount());
    }

    @Deprecated
    public static AccountsProto.Account.AppAccount.AppAccountService.AccountMember getCurrentDepAccountMember() {
        return DepAppAccountUtil.toProtoAccountMember(IAMUtil.getCurrentAccountMember());
    }

    @Deprecated
    public static AccountsProto.Account.AppAccount[] getAllDepAppAccount() {
        AppAccount[] aps = IAMUtil.getAllAppAccount();
        List<AccountsProto.Account.AppAccount> aplis = new ArrayList<AccountsProto.Account.AppAccount>();
        if (aps != null) {
            for (AppAccount a : aps) {
                aplis.add(DepAppAccountUtil.toProtoAppAccount(a));
            }
        }
        // Gives null, not an empty array, when there are no app accounts.
        return aplis.isEmpty() ? null : aplis.toArray(new AccountsProto.Account.AppAccount[aplis.size()]);
    }

    public static void setUserSpace(Boolean value) {
        IS_USER_SPACE.set(value);
    }

    public static void cleanupThreadCredentials() {
        // Each reset has its own try block, so a failure in one only gets logged and the later
        // resets still run.
        try {
            AuthHeader.clearThreadLocals();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "@@@@CLEARTHREADLOCAL: Exception @ clearing thread local variable authheader ", ex);
        }
        try {
            setCurrentPortal(null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "@@@@CLEARTHREADLOCAL: Exception @ clearing thread local variable portal ", ex);
        }
        try {
            clearOAuthToken();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "@@@@CLEARTHREADLOCAL: Exception @ clearing thread local variable clearOAuthToken space ", ex);
        }
        try {
            clearOAuthTeamKey();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "@@@@CLEARTHREADLOCAL: Exception @ clearing thread local variable clearOAuthTeamKey space ", ex);
        }
        try {
            setUserSpace(null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "@@@@CLEARTHREADLOCAL: Exception @ clearing thread local variable user space ", ex);
        }

    }

    public static String getServiceName() {
        return serviceName;
    }

    public static void setServiceName(String aServiceName) {
        serviceName = aServiceName;
    }

    public static String getCurrentPortal() {
        return CURRENT_PORTAL.get();
    }

    public static void setCurrentPortal(String portal) {
        CURRENT_PORTAL.set(portal);
    }

    /**
     * Returns the first cookie whose name matches exactly, case included; null when the request
     * has no cookies or none matches.
     */
    public static Cookie getCookie(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();
        Cookie cookieValue = null;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    cookieValue = cookie;
                    return cookieValue;
                }
            }
            return cookieValue;
        }
        return cookieValue;
    }

    public static void addCookie(HttpServletResponse response, String name, String value, int remember, boolean secure) {
            IAMUtil.addCookie(response, name, value, remember, secure);
    }

    public static void addCookie(HttpServletResponse response, String domain, String name, String value, int remember, boolean secure) {
            IAMUtil.addCookie(response, name, value, domain, remember, secure,true,true,-1L);
    }

    public static void removeCookie(HttpServletResponse res, String name) {
        IAMUtil.removeCookie(res, name);
    }

    /**
     * Splits the patterns on commas. An entry matches on "*", on exact equality, or when it
     * matches the whole input as a regular expression, because Pattern.matches anchors both ends.
     * For example, "/a,/b/.*" with input "/b/c" matches through the second entry. Entries are not
     * trimmed, so " /b" does not equal "/b".
     */
    public static boolean isMatches(String patterns, String input) {
        if (!isValid(patterns)) {
            return false;
        }
        String[] urls = patterns.split(",");
        String pathInfo = input;
        for (String url : urls) {
            // Skips the empty pieces that split leaves for doubled commas such as "/a,,/b".
            if (url.isEmpty()) {
                continue;
            }
            if (url.equals("*") || pathInfo.equals(url) || Pattern.matches(url, pathInfo)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValid(Object value) {
        // Treats null, the literal string "null" and the empty string as invalid; any other value,
        // whitespace included, is valid.
        return (value == null || value.equals("null") || value.equals("")) ? false : true;
    }

    public static String encode(String input) {
        try {
            // If UTF-8 is reported as unsupported, the input comes back unencoded after the
            // failure is logged.
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return input;
    }

    /**
     * Adds each auth type's bit to an existing mask. For example, value 1 with a type at bit index
     * 2 gives 5; a type whose bit is already set leaves the mask unchanged.
     */
    public static int getAllowedLoginTypes(int value, AccountsConstants.AuthType... authTypes) {
        BitSet bs = AccountsUtil.toBitSet(value);
        for (AccountsConstants.AuthType authType : authTypes) {
            bs.set(authType.getBitIndex(), true);
        }
        return AccountsUtil.toInt(bs);
    }

    public static boolean isAllowed(AccountsProto.Account.AuthDomain authDomain, AccountsConstants.AuthType authType) {
        // The auth domain's allowed types are stored as an int mask, tested here at the type's bit
        // index.
        int allowed=authDomain.getAllowedAuthTypes();
        BitSet bs = AccountsUtil.toBitSet(allowed);
        return bs.get(authType.getBitIndex());
    }

    public static String getMainDomain() {
        return (String) AccountsConfiguration.MAIN_DOMAIN.getValue();
    }

    public static String toHTTPS(String url) {
        return RESTUtil.toHTTPS(url);
    }

    public static String computeAutoPermaLink(String value) {
        if (value != null) {
            // Every match of the configured unsupported-character pattern becomes "-"; a null
            // value gives an empty string instead.
            Pattern p = (Pattern) AccountsConfiguration.UNSUPPORTED_CHARS_PATTERN.getValue();
            return p.matcher(value).replaceAll("-");
        }
        return "";
    }

    /**
     * Keys go through String.valueOf and values are converted recursively through convertToJSON. A
     * null map gives an empty object, while any exception during conversion is logged and null is
     * returned.
     */
    public static <V> JSONObject toJSONObject(Map<String, V> map) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (map != null) {
                for (Map.Entry<String, V> e : map.entrySet()) {
                    jsonObject.put(String.valueOf(e.getKey()), convertToJSON(e.getValue()));
                }
            }
            return jsonObject;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        return null;
    }

    public static JSONArray toJSONArray(Collection c) {
        // A null collection gives an empty array.
        JSONArray jsonArray = new JSONArray();
        if (c != null) {
            for (Object o : c) {
                jsonArray.put(convertToJSON(o));
            }
        }
        return jsonArray;
    }

    /**
     * Maps become JSONObjects, while Collections and Object arrays become JSONArrays, converting
     * each element recursively. Primitive arrays, other values and null are returned as they are.
     */
    public static Object convertToJSON(Object value) {
        if (value != null) {
            if (value instanceof Map) {
                return toJSONObject((Map) value);
            } else if (value instanceof Collection) {
                return toJSONArray((Collection) value);
            } else if (value instanceof Object[]) {
                JSONArray jArray = new JSONArray();
                Object[] valueArr = (Object[]) value;
                for (Object o : valueArr) {
                    jArray.put(convertToJSON(o));
                }
                return jArray;
            }
        }
        return value;
    }

    public static String convertToString(InputStream is) throws IOException {
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            String eachLine = null;
            // No charset is given, so InputStreamReader decodes with the platform default.
            br = new BufferedReader(new InputStreamReader(is));
            for ( eachLine = br.readLine(); eachLine != null; eachLine = br.readLine()) {
                // Lines are joined with "\n" no matter what terminators the input used, and a
                // trailing line break is dropped.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(eachLine);
            }
            return sb.toString();
        } finally {
            // Both the reader and the caller's stream are closed, even when reading fails.
            RESTUtil.safeClose(br);
            RESTUtil.safeClose(is);
        }
    }

    public static Map<String, Object> convertToMap(JSONObject jsonObject) throws IOException, JSONException {
        Iterator<String> nameItr = jsonObject.keys();
        Map<String, Object> outMap = new HashMap<String, Object>();
        while (nameItr.hasNext()) {
            String name = nameItr.next();
            // Copies only the top level: nested JSONObject or JSONArray values go into the map
            // unconverted.
            outMap.put(name, jsonObject.get(name));
        }
        return outMap;
    }

    public static String getDomainFromEmail(String emailId) {
        if (emailId != null) {
            int atIndex = emailId.lastIndexOf('@');
            if (atIndex != -1) {
                return emailId.substring(atIndex + 1, emailId.length());
            }
        }
        return null;
    }

    /**
     * Rebuilds the URI, which is the given requestUri or else request.getRequestURI(), followed by
     * every parameter not named in params. All values of one parameter go under a single name,
     * joined by commas, with each value URL-encoded. For example, excluding [x] from a=1&a=2&x=3
     * gives "/path?a=1,2". If every parameter is excluded, no '?' is added.
     */
    public static String removeParamsFromQueryString(HttpServletRequest request, List<String> params, String requestUri) {
        Enumeration parameterNames = request.getParameterNames();
        StringBuilder sb = requestUri != null ? new StringBuilder(requestUri) : new StringBuilder(request.getRequestURI());
        if (parameterNames != null) {
            boolean firstTime = true;
            while (parameterNames.hasMoreElements()) {
                String paramName = (String) parameterNames.nextElement();
                if (!params.contains(paramName)) {
                    String[] values = request.getParameterValues(paramName);
                    if (values != null) {
                        // firstTime is cleared only once a parameter is actually written, so the
                        // first one kept gets '?' and the rest get '&'.
                        sb.append(firstTime ? '?' : '&').append(paramName).append('=');
                        firstTime = false;
                        boolean loopFirst = true;
                        for (String value : values) {
                            if (!loopFirst) {
                                sb.append(",");
                            }
                            loopFirst = false;
                            try {
                                sb.append(IAMEncoder.encodeURL(value));
                            } catch (Exception e) {
                                LOGGER.log(Level.INFO, "Exception while encoding params", e);
                                // When encoding fails, the raw value is appended so the parameter
                                // is still kept.
                                sb.append(value);
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();

    }

    public static String removeParamsFromQueryString(HttpServletRequest request, List<String> params) {
        return removeParamsFromQueryString(request, params, null);
    }

    public static boolean isTFAConfigurationEnabled() {
        // Two-factor configuration counts as enabled when the setting is missing, because the
        // default is "true".
        return "true".equals(AccountsConfiguration.getConfiguration("enable.tfa", "true"));
    }

    public static boolean startsWithHttp(String weburl) {
        // Case-sensitive prefix check; a null URL throws.
        return weburl.startsWith("http://") || weburl.startsWith("https://");
    }

    public static boolean isIAM2Ticket(String ticket) {
        // True for any 32-character ticket or any ticket without a dot, so a 32-character ticket
        // that contains a dot counts as both IAM2 and IAM3.
        return (ticket.length() == 32) || ticket.indexOf(".") == -1;
    }

    public static boolean isIAM3Ticket(String ticket) {
        return ticket.contains(".");
    }

    public static boolean isTokenPair(String ticket) {
        // '#' marks the cookie form and '-' the API form; a ticket containing either one counts as
        // a token pair.
        return isTokenPairCookie(ticket) || isTokenPairAPI(ticket);
    }

    public static boolean isTokenPairCookie(String ticket) {
        return ticket != null && (ticket.contains("#"));
    }

    public static boolean isTokenPairAPI(String ticket) {
        return ticket != null && (ticket.contains("-"));
    }

    /**
     * Takes the current request's server name, reduces it through IAMUtil.getDomain, drops the
     * first label and looks up a partner account for the rest. Without a current request, the
     * lookup is made with null. Any exception is logged and gives null.
     */
    public static PartnerAccount getCurrentPartnerAccount() {
        try {
            HttpServletRequest request = IAMUtil.getCurrentRequest();
            String partnerDomain = request != null ? request.getServerName() : null;

            if (IAMUtil.isValid(partnerDomain)) {
                partnerDomain = IAMUtil.getDomain(partnerDomain);
                int idx = partnerDomain.indexOf('.');
                partnerDomain = idx != -1 ? partnerDomain.substring(idx + 1, partnerDomain.length()) : partnerDomain;
            }

            return IAMUtil.getPartnerAccount(partnerDomain);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }


    /**
     * Becomes true only after a successful load, so a failed load is retried on the next lookup.
     */
    private static boolean isRolesMapInited = false;

    private static final String ROLE_NAME_SUFIX = "_rname";
    private static final String ROLE_ID_SUFIX = "_rid";


    public static String getRoleName(String zarid) {
        // Resolves a zarid to its role name through the "_rid" entries.
        return getFromZARIDMap(zarid, false);
    }
    public static String getZARID(String roleName) {
        // Lowercases the name to match how initRolesMap stores name keys; a null roleName throws
        // here, before getFromZARIDMap can check for null.
        return getFromZARIDMap(roleName.toLowerCase(), true);
    }

    /**
     * Loads the role maps on first use, then builds the key with the suffix for the requested
     * direction, so names and zarids never collide in the shared map.
     */
    private static String getFromZARIDMap(String roleINFO, boolean isRoleName) {

        if (roleINFO == null) {
            return null;
        }
        if (!isRolesMapInited) {
            initRolesMap();
        }
        String modifiedRoleInfo = isRoleName ? roleINFO + ROLE_NAME_SUFIX : roleINFO + ROLE_ID_SUFIX;

        return zarid_roleName.containsKey(modifiedRoleInfo) ? zarid_roleName.get(modifiedRoleInfo) : null;
    }

    public static void reInitRolesMap() {
        // Clearing the flag makes initRolesMap rebuild; until the new maps are assigned, readers
        // keep using the old ones.
        isRolesMapInited = false;
        initRolesMap();
    }

    public static void initRolesMap() {
        // The flag is rechecked under the lock, so threads that were waiting do not load again
        // once one of them has finished.
        synchronized (zarid_roleName) {
            if (!isRolesMapInited) {
                ConcurrentHashMap<String, String> app_zaridrole = new ConcurrentHashMap<String, String>(100);
                Map<String,Role> app_zarid= new ConcurrentHashMap<String, Role>();
                try {
                    // Fetches every role for this service and org type; the maps are built locally
                    // first, so a partly filled map is never visible.
                    Collection<Role> roles = IAMProxy.getInstance().getServiceAPI().getAllServiceRoles(IAMProxy.getServiceName(), IAMFilterConfigurations.getOrgType());
                    if (roles != null) {
                        for (Role role : roles) {
                            // Only default roles get a name-to-zarid entry, so getZARID returns
                            // null for a non-default role even though its zarid-to-name entry
                            // exists.
                            if (role.isDefault()) {
                                app_zaridrole.put(role.getRoleName().toLowerCase() + ROLE_NAME_SUFIX, role.getZarid());
                            }
                            app_zaridrole.put(role.getZarid() + ROLE_ID_SUFIX, role.getRoleName());
                            app_zarid.put((role.getZarid()),role);
                        }
                    }
                    // A null role list still installs empty maps and marks the cache loaded; a
                    // ResourceException leaves the old maps and the flag as they were.
                    zarid_roleName = app_zaridrole;
                    zarid_role=app_zarid;
                    isRolesMapInited = true;
                } catch (ResourceException e) {
                    LOGGER.log(Level.WARNING, "Unable to load Roles ", e);
                }
            }
        }
    }

    /**
     * Loads the maps on first use; gives null for an unknown zarid.
     */
    public static Role getAppRole(String zarid) {
        if (!isRolesMapInited) {
            initRolesMap();
        }
        return zarid_role.get(zarid);
    }

    /**
     * A rule with no required roles (null or empty) allows everyone. Otherwise the current role
     * must be non-empty and appear in the list exactly, case included.
     */
    public static boolean isAuthorizedAppAccRole(String[] secAppAccountMemberRoles, String currentUserRole) {
        if (secAppAccountMemberRoles != null && secAppAccountMemberRoles.length != 0) {
            if (currentUserRole != null && !"".equals(currentUserRole)) {
                List<String> uriRoles = Arrays.asList(secAppAccountMemberRoles);
                if (uriRoles.contains(currentUserRole)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static void clearOAuthToken() {
        OAUTH_TOKEN.set(null);
    }

    public static void setCurrentOAuthToken(OAuthToken token) {
        // A null token is ignored, so this cannot clear the slot; clearOAuthToken does that.
        if(token!=null){
        OAUTH_TOKEN.set(token);
        }
    }

    public static OAuthToken getCurrentOAuthToken() {
        return OAUTH_TOKEN.get();
    }
    
    public static long getLong(Object value) {
        if (value != null) {
            try {
                // Numbers are narrowed with longValue, so 2.9 gives 2; anything else is parsed
                // from its string form.
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.WARNING, "@@@AccountsUtil : Number Format Exception", ex);
                // A parse failure and a null value both give -1, which cannot be told apart from a
                // real -1.
                return -1L;
            }
        }
        return -1L;
    }

    public static int getInt(Object value) {
        if (value != null) {
            try {
                // Numbers are narrowed with intValue, so a Long beyond the int range wraps;
                // strings are parsed, and a failure gives -1 as in getLong.
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.WARNING, "@@@AccountsUtil : Number Format Exception", ex);
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * Process-wide cache from cookie-form token pairs to their stored values, shared by all
     * threads.
     */
    private static final LRUCacheMap<String,String> TOKEN_PAIR_DB_VALUES = new LRUCacheMap<String,String>(1000,100,10*60*1000,TimeUnit.MILLISECONDS);

    /**
     * Only cookie-form tickets (those with '#') are looked up. A cache hit is returned directly;
     * otherwise the value comes from the auth API and is cached when non-null. Any other ticket,
     * or a null stored value, returns the ticket itself, and null results are not cached, so they
     * are fetched again on each call.
     */
    public static String getTokenPairDBValue(String ticket) throws IAMException {
        if (isTokenPairCookie(ticket)) {
            if(TOKEN_PAIR_DB_VALUES.containsKey(ticket)){
               return  TOKEN_PAIR_DB_VALUES.get(ticket);
            }
            String dbValue = IAMProxy.getInstance().getAuthAPI().getTokenPairDBValue(ticket);
            if(dbValue!=null){
              TOKEN_PAIR_DB_VALUES.put(ticket,dbValue);
              return dbValue;
            }
        }
        return ticket;
    }
    
    /**************ENCRYPT-DECRYPT*****************/
    private static byte[] encryption_key = null;
    public static final String AES = "AES";
    /**
     * Joins the token and the team entry before encryption; decrypt splits the plaintext on it
     * again.
     */
    public static final String KEY_SEPERATOR = "__oapikey__";

    private static byte[] ivSpec1 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int ENCRYPTMODE = 1;
    private static final int DECRYPTMODE = 0;

    /**
     * Builds a new AES/CTR cipher on every call, since a Cipher holds state from one operation to
     * the next. Each JCE setup failure is logged and mapped to IAMErrorCode.E100.
     */
    public static Cipher getCipherInstance(int mode) throws IAMException {
        if (encryption_key == null) {
            IAMSecretKey sk = IAMProxy.getInstance().getCryptoAPI().getSecretKey("mergetoken_encryption_secret");
            encryption_key = sk.getSecretKey();
        }
        Cipher cipher = null;
        try {
            SecretKeySpec serverKey = new SecretKeySpec(encryption_key, AES);
            IvParameterSpec serverIV = new IvParameterSpec(ivSpec1);
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            if (mode == ENCRYPTMODE) {
                cipher.init(Cipher.ENCRYPT_MODE, serverKey, serverIV);
            } else if (mode == DECRYPTMODE) {
                cipher.init(Cipher.DECRYPT_MODE, serverKey, serverIV);
            }
            return cipher;
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.log(Level.SEVERE, "EAR:::NoSuchAlgorithmException while generating cipher:::");
            throw new IAMException(IAMException.IAMErrorCode.E100);
        } catch (NoSuchPaddingException ex) {
            LOGGER.log(Level.SEVERE, "EAR:::NoSuchPaddingException while generating cipher:::");
            throw new IAMException(IAMException.IAMErrorCode.E100);
        } catch (InvalidKeyException ex) {
            LOGGER.log(Level.SEVERE, "EAR:::InvalidKeyException while generating cipher:::");
            throw new IAMException(IAMException.IAMErrorCode.E100);
        } catch (InvalidAlgorithmParameterException ex) {
            LOGGER.log(Level.SEVERE, "EAR:::InvalidAlgorithmParameterException while generating cipher:::");
            throw new IAMException(IAMException.IAMErrorCode.E100);
        }
    }

    public static String mergeTokens(String oauthToken, String teamEntry) throws IAMException {
        // Another name for encrypt.
        return encrypt(oauthToken, teamEntry);
    }

    /**
     * Encrypts "token__oapikey__team" as UTF-8 with AES-CTR and Base64-encodes the result. CTR
     * adds no padding, so token "abc" and team "t1" give 3 + 11 + 2 = 16 bytes and 24 Base64
     * characters.
     */
    public static String encrypt(String oauthToken, String teamEntry) throws IAMException {
        Cipher cipher = getCipherInstance(ENCRYPTMODE);
        // The null check comes after the cipher is obtained, so a failure fetching the key still
        // throws even when the result would be null.
        if (oauthToken == null || teamEntry == null) {
            return null;
        }
        String plainText = oauthToken + KEY_SEPERATOR + teamEntry;
        byte[] encryptedBytes = null;
        LOGGER.log(Level.INFO, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
        try {
            // The plaintext is encoded twice, the second time only to pass its length.
            encryptedBytes = encryptBytes(cipher, plainText.getBytes(AccountsConstants.CharacterEncoding.UTF_8.getValue()), plainText.getBytes(AccountsConstants.CharacterEncoding.UTF_8.getValue()).length);
        } catch (UnsupportedEncodingException ex) {
            LOGGER.log(Level.SEVERE, "BadPaddingException while Encrypting/Decrypting::::", ex);
            throw new IAMException(IAMException.IAMErrorCode.E100);
        }
        LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");

        return CodecUtil.BASE64_ENCODE(encryptedBytes);
    }

    /**
     * Serves both directions, since the mode was fixed when the cipher was initialised.
     */
    public static byte[] encryptBytes(Cipher cipher, byte[] plainBytes, int bytes_read) throws IAMException {
        byte[] cipherBytes = null;
        try {
            cipherBytes = cipher.doFinal(plainBytes, 0, bytes_read);
            return cipherBytes;
        } catch (IllegalBlockSizeException ex) {
            LOGGER.log(Level.SEVERE, "IllegalBlockSizeException while Encrypting/Decrypting::::", ex);
            throw new IAMException(IAMException.IAMErrorCode.E100);
        } catch (BadPaddingException ex) {
            LOGGER.log(Level.SEVERE, "BadPaddingException while Encrypting/Decrypting::::", ex);
            throw new IAMException(IAMException.IAMErrorCode.E100);
        }
    }

    /**
     * Reverses encrypt: Base64-decodes, decrypts, then splits on the separator. The token part is
     * returned and the team part goes to thread-local storage.
     */
    public static String decrypt(String cipherText) throws IAMException {
        // Padded Base64 always has a length that is a multiple of 4, so other lengths are rejected
        // before any decryption.
        if (cipherText.length() % 4 != 0) {
            throw new IAMSecurityException("INVALID_OAUTHTOKEN");
        }
        Cipher cipher = null;
        cipher = getCipherInstance(DECRYPTMODE);
        byte[] decryptedBytes = null;
        LOGGER.log(Level.INFO, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
        decryptedBytes = encryptBytes(cipher, CodecUtil.BASE64_DECODE(cipherText), CodecUtil.BASE64_DECODE(cipherText).length);
        LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
        try {
            String result = new String(decryptedBytes, AccountsConstants.CharacterEncoding.UTF_8.getValue());
            // split uses a regex, but the separator is all letters and underscores, so it matches
            // literally. For example, "abc__oapikey__t1" gives "abc", and "t1" is stored as the
            // team key.
            String[] arr = result.split(KEY_SEPERATOR);
            // A team part that contains the separator gives three pieces, and an empty team part
            // is dropped by split, leaving one; both cases return null without storing anything.
            if (arr.length != 2) {
                return null;
            }
            ThreadLocalObjects.addToThreadLocal(OAUTH_TEAM_KEY, arr[1]);
            return arr[0];
        } catch (UnsupportedEncodingException ex) {
            LOGGER.log(Level.SEVERE, "BadPaddingException while Encrypting/Decrypting::::", ex);
            throw new IAMException(IAMException.IAMErrorCode.E101);
        }
    }

    public static void clearOAuthTeamKey() {
        // Stores null under the key instead of removing it, so getOAuthTeamKey returns null.
        ThreadLocalObjects.addToThreadLocal(OAUTH_TEAM_KEY, null);
    }

    public static String getOAuthTeamKey() {
        return (String) ThreadLocalObjects.getThreadLocal(OAUTH_TEAM_KEY);
    }

    public static boolean isAgentPasswordVerificationEnabled() {
        return "true".equalsIgnoreCase(IAMProxy.getProperty("enable.agent.mailclient.password.verify", "false"));
    }

    /**
     * Finds the key, resolves a token with the rule's user and org scopes, then fills the thread's
     * token, ticket and principal. Any path that ends without a token throws INVALID_OAUTHTOKEN.
     */
    public static OAuthToken validateToken(ActionRule rule, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        AuthHeader header = AuthenticationProviderImpl.getAuthrizationHeader(request);
        boolean isApiKey = AuthenticationProviderImpl.isAPIAuthRequest(rule);
        boolean isOAuthKey = AuthenticationProviderImpl.isOAuthRequest(rule, header);
        String apiKey = null;
        if (isApiKey) {
            apiKey = request.getParameter("zapikey");
            // For API-key rules, zapikey wins over apiKey.
            apiKey = apiKey == null ? request.getParameter("apiKey") : apiKey;
            // encapiKey is read only when both plain parameters are absent; decrypt also sets the
            // thread's team key as a side effect.
            if (apiKey == null && request.getParameter("encapiKey") != null) {
                apiKey = request.getParameter("encapiKey");
                apiKey = AccountsUtil.decrypt(apiKey);
            }
        } else if (isOAuthKey) {
            apiKey = header.getAuthtoken();
        }
        String ipAddress = request.getLocalAddr();
        String ipHeader = request.getHeader("REMOTE_USER_IP");
        // The REMOTE_USER_IP header replaces the address only when request.getLocalAddr() is a
        // private IP.
        if (ipHeader != null) {
            if (IAMUtil.isPrivateIP(ipAddress)) {
                ipAddress = ipHeader;
            }
        }
        List<String> userScopeList = rule.getOAuthScopeList();
        List<String> orgScopeList = rule.getOrgOAuthScopeList();
        String czaid = null;
        boolean isClientUser = "true".equalsIgnoreCase(request.getParameter("client_portal"));
        // client_portal=true, in any case, makes client_portal_zaid available to the token
        // lookups.
        if (isClientUser) {
            czaid = request.getParameter("client_portal_zaid");
        }
        OAuthToken token = null;
        // A missing key is rejected before any lookup.
        if (apiKey == null) {
            throw new IAMException("INVALID_OAUTHTOKEN");
        }
        if (isOAuthKey) {
            // getTicket is tried first; only when it gives null is loadOAuthToken called, with the
            // same arguments.
            token = OAuthTokenManager.getTicket(apiKey, userScopeList, orgScopeList, IAMProxy.getServiceName(), ipAddress, request, rule.getOperationType(),czaid);
            if (token == null) {
                token = OAuthTokenManager.loadOAuthToken(apiKey, userScopeList, orgScopeList, IAMProxy.getServiceName(), ipAddress, request, rule.getOperationType(),czaid);
            }
        } else if (isApiKey) {
            // The API-key path also falls back to a load call; czaid goes only to that load call.
            token = OAuthTokenManager.getApiOAuthToken(apiKey, userScopeList, orgScopeList, IAMProxy.getServiceName(), ipAddress, request, rule.getOperationType());
            if (token == null) {
                token = OAuthTokenManager.loadApiOAuthToken(apiKey, userScopeList, orgScopeList, IAMProxy.getServiceName(), ipAddress, request, rule.getOperationType(),czaid);
            }
        }
        if (token != null) {
            setCurrentOAuthToken(token);
            // The token type is set to ZAPIKEY on both the API-key path and the OAuth path.
            IAMUtil.setCurrentTokenType(IAMUtil.TokenType.ZAPIKEY);
            IAMUtil.setCurrentTicket(token.getAuthToken());
            if (token.getZIDType() == OAuthToken.ZIDType.USER) {
                IAMUtil.setCurrentUser(token.getUser());
            } else if (token.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
                // An app account whose status is not 1 is rejected with AA111 before it is set on
                // the thread.
                if (token.getAppAccount().getAccountStatus() != 1) {
                    throw new IAMException(IAMException.IAMErrorCode.AA111);
                }
                IAMUtil.setCurrentAppAccount(token.getAppAccount(), null);
            } else if (token.getZIDType() == OAuthToken.ZIDType.SERVICEORG) {
                // A null service org passes this check and is set on the thread as null.
                if (token.getServiceOrg() != null) {
                    if (!token.getServiceOrg().isEnabled()) {
                        throw new IAMException(IAMException.IAMErrorCode.SORG111);
                    }
                }
                IAMUtil.setCurrentServiceOrg(token.getServiceOrg());
            }
            return token;
        }
        throw new IAMException("INVALID_OAUTHTOKEN");
    }
    
    /**
     * Method to generate client credentials.
     * 
     * @param clientZid zid for whom the client credentials will be generated.
     * @param groupID Client Group Id of the user.
     * @param isclientId Boolean denotes whether clientID/clientsecret has to be generated. 
     * @return generated client credentials
     * @throws Exception generic exception
     */
	public static String generateClientCredentials(String clientZid,String groupID,
			boolean isclientId) throws Exception {
		if(isclientId){
			// Three random blocks of 12 + 5 + 12 = 29 characters, prefixed by the group id and a
			// dot; for example, group "g1" gives "g1." plus 29 characters.
			String clientId = AccountsUtil.generateRandomCode(12) + AccountsUtil.generateRandomCode(5) + AccountsUtil.generateRandomCode(12);
		    clientId = groupID+"."+clientId;
			return clientId;
		}else{
			// generateRandomCode(0) yields 36 characters, and concatenating with "" turns a null
			// clientZid into "null".
			String clientSecret=CodecUtil.sha512Hex(new String[]
				    {
				      clientZid+"", AccountsUtil.generateRandomCode(0)+"", 
				      String.valueOf(System.currentTimeMillis()), AccountsUtil.generateRandomCode(0)
				    });
	    // The two substrings join into the first third of the digest: for a 128-character hex
	    // string, 0..32 plus 32..42 gives 42 characters.
	    clientSecret = clientSecret.substring(0, clientSecret.length()/4) + clientSecret.substring(clientSecret.length()/4, clientSecret.length()/3);
		return clientSecret;
		}
	}
	/**
	 * Method to generate random code.
	 * 
	 * @param length length of client id/secret code
	 * @return generated random code
	 */
	public static String generateRandomCode(final int length) {
		final char[] validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
		String output = "";
		int len = validChars.length;
		// A length of 0 means the full alphabet size, 36; a negative length gives an empty string.
		final int len2 = (length != 0) ? length : len;
		final SecureRandom rand = new SecureRandom();
		for (int i = 0; i < len2; ++i) {
			// The remainder of nextInt() % 36 lies in -35..35, so Math.abs always gives a valid
			// index 0..35.
			output += validChars[Math.abs(rand.nextInt() % len)];
		}
		return output;
	}

}
