/*
 * Resolves which client portal a servlet request belongs to, checks portal domains and trusted
 * service URLs, builds portal sign-in redirects, enforces a portal's user limit, lists or deletes
 * a portal user's auth and OAuth tokens, and sends portal confirmation mails. Portal identity
 * moves through thread-local slots: getCurrentZAID prefers the "IAM_CLIENT_ZAID" value and falls
 * back to parsing the request URI, while checkAndGetZAID stores the alternate id under
 * "IAM_CLIENT_ZAAID" for getCurrentZAAID to read later on the same thread. Whether this server is
 * a client server comes from a YAML file that is loaded lazily, once, into a static map. Two
 * shared LRU maps count over-limit requests per portal so that alarms are throttled. Many lookups
 * catch resource errors, log them and return null or false instead of throwing.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.AccountsConstants.DigestType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.Digest;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup;
import com.zoho.accounts.TemplateMessageProto.TemplateMessage;
import com.zoho.accounts.internal.ClientUserAPILoginHandler;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.ThreadLocalObjects;

import static com.adventnet.iam.internal.Util.oAuthInternalAPI;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class ClientPortalUtil {
    private static final Logger LOGGER = Logger.getLogger(ClientPortalUtil.class.getName());

    /**
     * Returns null for every portal, so callers get no custom stylesheet URL.
     */
    public static String getCustomCssUrl(String zaid) {
        return null;
    }

    /**
     * The request's own server URL is returned only when a request is present and zaid is valid; a
     * null request or an invalid zaid falls back to the configured portal domain.
     */
    public static String getDomain(HttpServletRequest request, String zaid) {
        if (request != null) {

            String serverName = Util.getServerURL(request, true);

            if (Util.isValid(zaid)) {
                return serverName;
            }

        }
        return getClientPortalDomain();
    }

    public static String getClientPortalDomain() {
        // The key is read exactly as written here; the literal URL is used only when the key is
        // unset.
        return AccountsConfiguration.getConfiguration("clientportal.account.doamin",
                "https://accounts.portal.example");
    }

    /**
     * Holds the parsed client_properties.yml; it stays null when the file is missing and is never
     * reloaded once it is set.
     */
    private static Map<String, Object> clientPropertiesCache = null;

    /**
     * Set after the first load attempt whether or not it succeeded, so a missing file is not
     * retried on every isClientServer call.
     */
    private static boolean isCacheInited = false;

    /**
     * synchronized so that concurrent first callers load the file only once; the null check turns
     * any later call into a no-op.
     */
    public static synchronized void initClientPortalProperties() {
        try {
            if (clientPropertiesCache == null) {
                Yaml yaml = new Yaml();
                // The top-level YAML document must be a mapping for this cast to hold; values keep
                // whatever types the file gives them.
                clientPropertiesCache = (Map) yaml.load(
                        new FileInputStream(Main.getConfPath() + "/Accounts/client_properties.yml"));
            }
        } catch (FileNotFoundException e) {
            // Only a missing file is caught; any other failure while loading escapes before
            // isCacheInited is set, so the next call tries again.
            LOGGER.log(Level.WARNING, null, e);
        }
        isCacheInited = true;
    }

    /**
     * Loads the properties on first use. The result is true only when the file loaded and
     * "is_client_app" is present and true; the cast unboxes, so a non-Boolean value such as a
     * string throws.
     */
    public static boolean isClientServer() {
        if (!isCacheInited) {
            initClientPortalProperties();
        }
        return (clientPropertiesCache != null && clientPropertiesCache.containsKey("is_client_app")
                && (boolean) clientPropertiesCache.get("is_client_app"));
    }

    /**
     * Counted as shared when ACCOUNTS_CLIENT_SERVER holds no valid value; any configured value
     * means a dedicated client server.
     */
    public static boolean isSharedClientServer() {
        return !Util.isValid((String) AccountsConfiguration.ACCOUNTS_CLIENT_SERVER.getValue());
    }

    /**
     * True when all three ids are valid and domainName equals the portal's stored custom domain.
     * On a mismatch or with no stored domain, isMandate forces false; otherwise the result is true
     * only while CLIENT_DOMAIN_VALIDATION_ENABLED is off. A non-portal call or any missing id
     * gives false.
     */
    public static boolean isClientDomain(boolean isClientPortal, String zaid, String zuid, String domainName,
            boolean isMandate) {
        if (isClientPortal && Util.isValid(zaid) && Util.isValid(zuid) && Util.isValid(domainName)) {
            String clientDomain = getClientTrustedDomain(zaid);
            if (clientDomain != null && domainName.equals(clientDomain)) {
                return true;
            } else {
                return isMandate ? false : !AccountsConfiguration.CLIENT_DOMAIN_VALIDATION_ENABLED.toBooleanValue();
            }
        }
        return false;
    }

    /**
     * Reads the portal's "custom.domain.name" account configuration; returns null when it is unset
     * or the lookup fails.
     */
    public static String getClientTrustedDomain(String zaid) {
        try {
            AccountsProto.Account.AccountConfiguration conf = Accounts.getAccountConfigurationURI(zaid, "custom.domain.name").GET();
            if (conf == null) {
                return null;
            }
            return conf.getConfigValue();
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting domain", e);
        }
        return null;
    }

    /**
     * Acts only when a serviceurl parameter is present, its host differs from the request's server
     * name and it is not a trusted domain of the user. Then it throws invalid_redirect_uri if the
     * service (default "AaaServer") has enable.trusted.domain.check set to "true"; otherwise it
     * only logs.
     */
    public static void validatePortalTrustedDomain(HttpServletRequest request, AccountsProto.Account.User user)
            throws Exception {
        try {
            String servicename = Util.isValid(request.getParameter("servicename")) ? request.getParameter("servicename")
                    : "AaaServer";
            String serviceurl = request.getParameter("serviceurl");
            boolean isTrustedDomainEnabled = "true".equalsIgnoreCase(
                AppConfiguration.getConfiguration(servicename, "enable.trusted.domain.check", "false"));
            if (serviceurl != null) {
                String domain = IAMUtil.getDomain(serviceurl);
                if (IAMUtil.isValid(domain)
                        && IAMUtil.isValid(user)
                        && !request.getServerName().equals(domain)
                        && !IAMUtil.isTrustedDomain(IAMUtil.getLong(user.getZuid()), domain)) {
                    if (isTrustedDomainEnabled) {
                        throw new OAuthException(OAuthException.OAuthErrorCode.invalid_redirect_uri);
                    }
                    LOGGER.log(Level.INFO,
                        "Invalid trusted domain {0}.Trusted domain check not enabled for the service {1}",
                        new Object[] { domain, servicename });
                }
            }
        } catch (Exception e) {
            // Only the OAuthException reaches the caller; any other error, such as a null request
            // or an unparsable URL, is logged and the check passes.
            if (e instanceof OAuthException) {
                throw e;
            }
            LOGGER.log(Level.WARNING, "Exception occured during trusted domain check for client portal");
        }
    }

    /**
     * A portal id placed in the thread-local earlier in the request wins; otherwise the id is
     * parsed from the request path.
     */
    public static String getCurrentZAID(HttpServletRequest request) {
        return (ThreadLocalObjects.getThreadLocal("IAM_CLIENT_ZAID") != null)
                ? (String) ThreadLocalObjects.getThreadLocal("IAM_CLIENT_ZAID")
                : ClientPortalUtil.getZAIDFromURI(request);
    }

    /**
     * Handles four path shapes and returns null for all others. Example:
     * "/ctx/accounts/client/v2/123/users" gives surl "123/users", so zaid is "123" before it goes
     * through getPortalIdFromParam.
     */
    public static String getZAIDFromURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (uri != null && (uri.startsWith(contextPath + "/clientoauth/")
                || uri.startsWith(contextPath + "/accounts/client/v2"))) {
            int startIndex = uri.indexOf("/v2/");
            String surl = (startIndex != -1) ? uri.substring(startIndex + "/v2/".length(), uri.length()) : uri;
            // The id segment must be followed by another '/', since the end index comes from
            // indexOf.
            String zaid = surl.substring(0, surl.indexOf('/'));
            zaid = getPortalIdFromParam(zaid);
            return zaid;
        }
        // "/accounts/p/" paths go through checkAndGetZAID, which also records the id in the
        // thread-local when it is an alternate id. Example: "/accounts/p/789/signin" yields "789".
        if (uri != null && uri.startsWith(contextPath + "/accounts/p/")) {
            int startIndex = uri.indexOf("/accounts/p/");
            String surl = (startIndex != -1) ? uri.substring(startIndex + "/accounts/p/".length(), uri.length()) : uri;
            String zaid = surl.substring(0, surl.indexOf('/'));
            return ClientPortalUtil.checkAndGetZAID(zaid);
        }
        if (uri != null && uri.startsWith(contextPath + "/accounts/logout")) {
            // Logout carries the portal in the "zaid" query parameter instead of the path.
            String zaid = request.getParameter("zaid");
            zaid = getPortalIdFromParam(zaid);
            return zaid;
        }
        if (uri != null && uri.startsWith(contextPath + "/console/user")) {
            // With an empty context path, "/console/user/55/x" splits into "", "console", "user",
            // "55", "x", so index 3 is the segment after "user".
            String[] split = uri.split("/");
            String zaid = split[3];
            zaid = getPortalIdFromParam(zaid);
            return zaid;
        }
        return null;
    }

    /**
     * Treats the input as a possible alternate id. If RestProtoUtil maps it to a zaid, the
     * original is stored in the thread-local and the mapped zaid is returned; with no mapping or a
     * lookup error, the input comes back unchanged and nothing is stored.
     */
    public static String checkAndGetZAID(String zaid) {
        try {
            String nzaid = RestProtoUtil.getZAIDFromZAAID(zaid);
            if (nzaid == null) {
                return zaid;
            }
            ClientPortalUtil.setCurrentZAAID(zaid);
            return nzaid;
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, null, e);
            return zaid;
        }
    }

    private static void setCurrentZAAID(String zaaid) {
        ThreadLocalObjects.addToThreadLocal("IAM_CLIENT_ZAAID", zaaid);
    }

    /**
     * Applies the same mapping as checkAndGetZAID but leaves the thread-local alone. A null or
     * empty input, an invalid mapped value or a lookup error all return the input as it was.
     */
    public static String getPortalIdFromParam(String zaid) {
        if (Util.isValid(zaid)) {
            try {
                String newZaid = RestProtoUtil.getZAIDFromZAAID(zaid);
                if (!Util.isValid(newZaid)) {
                    return zaid;
                }
                return newZaid;
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "Exception while getting zaaid from zaid [new model]", e);
                return zaid;
            }
        }
        return zaid;
    }

    /**
     * A null zaid falls back to the thread-local value; if that is also null, no redirect is sent
     * and the response is left to the caller.
     */
    public static void redirectLogin(HttpServletRequest request, HttpServletResponse response, String zaid) {
        zaid = zaid == null ? (String) ThreadLocalObjects.getThreadLocal("IAM_CLIENT_ZAID") : zaid;
        if (zaid != null) {
            String uri = request.getRequestURI();
            String queryString = request.getQueryString();
            String contextPath = request.getContextPath();
            String sName = request.getParameter("servicename");
            sName = (sName != null) ? sName : "AaaServer";
            // Example: zaid "123" with no servicename gives contextPath +
            // "/accounts/signin?portal=123&client_portal=true&servicename=AaaServer".
            String url = contextPath + "/accounts/signin?portal=" + zaid + "&client_portal=true&servicename="
                    + ClientUserAPILoginHandler.encode(sName);
            String serviceurl = "";
            if (request.getParameter("newmobilepage") != null) {
                url = url + "&newmobilepage=true&load_css=false";
            }
            if (request.getParameter("hideidp") != null && "true".equals(request.getParameter("hideidp"))) {
                url = url + "&hideidp=true";
            }
            if (request.getParameter("hidetitle") != null && "true".equals(request.getParameter("hidetitle"))) {
                url = url + "&hidetitle=true";
            }
            // The current page is rebuilt as the return URL only when the request has a query
            // string; the query passes through IAMUtil.removeTicket first.
            if (IAMUtil.isValid(queryString)) {
                serviceurl = request.getScheme() + "://" + request.getServerName();
                if (IAMUtil.isValid(new Integer(request.getServerPort()))) {
                    serviceurl = serviceurl + ":" + request.getServerPort();
                }
                // For the root path "/" the serviceurl keeps only scheme, host and port, without
                // the query.
                if (IAMUtil.isValid(uri) && !uri.equals("/")) {
                    serviceurl = serviceurl + uri + "?" + IAMUtil.removeTicket(queryString);
                }
            }
            // This runs even when serviceurl is still empty, in which case serviceurl becomes just
            // this fragment and is still passed on.
            if ("true".equalsIgnoreCase(request.getParameter("flogout"))
                    && !"true".equalsIgnoreCase(request.getParameter("forcelogout"))) {
                serviceurl += "&forcelogout=true";
            }
            if (IAMUtil.isValid(serviceurl)) {
                // Encoded as one parameter value so that its own '?' and '&' do not split the
                // sign-in query.
                url = url + "&serviceurl=" + ClientUserAPILoginHandler.encode(serviceurl);
            }
            LOGGER.log(Level.FINE, "Redirecting to IAM server for authentication with the url {0}", url);
            try {
                response.sendRedirect(url);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "exception while Redirecting.. ", url);
            }
        }
    }

    /**
     * Only the exact, case-sensitive value "true" of the portal's allow.jwt.auto.provision.user
     * configuration enables auto-provisioning; a missing configuration or any error gives false.
     */
    public static boolean isAutoAddUserAllowedByJWT(String zaid) {
        try {
            AccountsProto.Account.AccountConfiguration conf = Accounts.getAccountConfigurationURI(zaid,
                    "allow.jwt.auto.provision.user").GET();
            if (conf == null || !"true".equals(conf.getConfigValue())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "exception while Getting conf.. ", e);
            return false;
        }
    }

    /**
     * Reads the client's JWT user-confirmation property; "true" in any letter case enables it, and
     * a missing value or any error gives false.
     */
    public static boolean isAutoConfirmAllowedByJWT(String zaid, OAuthAppGroup.OAuthClient oAuthClient) {
        try {
            String value = OAuth2Util.getClientPropertyValue(oAuthClient,
                    AccountsInternalConst.OAuthClientPropertiesConstants.JWT_USER_CONFIRMATION
                            .getOAuthClientProperty());
            if (value == null || !"true".equalsIgnoreCase(value)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "exception while Getting conf.. ", e);
            return false;
        }
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
     */
    static int ZAIDMAP_VALIDITY = 24 * 60 * 60 * 1000; // ONE_DAY

    /**
     * Number of requests per portal that hit the user limit in the current window. It is written
     * together with ZAIDVSTIME in isUserAllowedForMaxUsers, and both entries also expire after one
     * day.
     */
    public static final LRUCacheMap<String, Long> ZAIDVSREQCOUNT = new LRUCacheMap<String, Long>(5000, 500,
            ZAIDMAP_VALIDITY, TimeUnit.MILLISECONDS);
    /**
     * Start time of each portal's current one-day counting window.
     */
    public static final LRUCacheMap<String, Long> ZAIDVSTIME = new LRUCacheMap<String, Long>(5000, 500,
            ZAIDMAP_VALIDITY, TimeUnit.MILLISECONDS);

    /**
     * The limit defaults to 10000 when there is no MAX_USERS policy. If the policy or count lookup
     * fails, the defaults stand; a failed count leaves 0, so the user is allowed. Once the limit
     * is reached, the request is counted and false is returned.
     */
    public static boolean isUserAllowedForMaxUsers(String reqZAID) {
        int maxAllowed = 10000;
        int userCount = 0;
        try {
            AccountsProto.Account.Policy pol = Accounts.getPolicyURI(reqZAID, "MAX_USERS").GET();
            if (pol != null) {
                // A policy value of -1 keeps the default limit.
                int polValue = IAMUtil.getInt(pol.getPolicyValue());
                maxAllowed = polValue != -1 ? polValue : maxAllowed;
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "exception while Getting Policy.. ", e);
        }
        try {
            userCount = (int) Accounts.getUserURI(reqZAID).COUNT();
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "exception while Max users.. ", e);
        }
        // Example: with a limit of 50, 49 existing users returns true and 50 users falls through
        // to counting.
        if (userCount < maxAllowed) {
            return true;
        }
        try {
            long count = 0;
            long timeOfRequestOrigin = System.currentTimeMillis(); 
            boolean makeentry = true;
            if (ZAIDVSREQCOUNT.containsKey(reqZAID)) {
                // A window older than one day is dropped and restarted from this request;
                // otherwise the stored start time and count carry on.
                if ((System.currentTimeMillis() - ZAIDVSTIME.get(reqZAID)) > ZAIDMAP_VALIDITY) {
                    ZAIDVSREQCOUNT.remove(reqZAID);
                    ZAIDVSTIME.remove(reqZAID);
                } else {
                    timeOfRequestOrigin = ZAIDVSTIME.get(reqZAID);
                    count = ZAIDVSREQCOUNT.get(reqZAID);
                    makeentry = false;
                }
            }
            if (makeentry) {
                ZAIDVSTIME.put(reqZAID, timeOfRequestOrigin);
            }
            // count holds the total before this request, so the stored value becomes 1 on the
            // first request, and the alarm check fires on requests 1, 1001, 2001 and so on.
            ZAIDVSREQCOUNT.put(reqZAID, count + 1);
            // Alarm on the first request and then on every thousandth one
            if (count % 1000 == 0)
            { 
                com.zoho.accounts.AccountsProto.Account account = Accounts.getAccountURI(reqZAID).GET();
                // Stays "Unknown" when the account has no creator or the creator's zaid cannot be
                // resolved.
                String adminEmail = "Unknown";
                if (account.getCreatedBy() != null) {
                    String adminZaid = RestProtoUtil.getZAIDFromZUID(account.getCreatedBy());
                    adminEmail = adminZaid != null ? Accounts.getUserEmailURI(adminZaid, account.getCreatedBy()).GET().getEmailId() : adminEmail;
                }
                String info = "Hi<br><br>" + reqZAID + " has a maximum number of user configured as " + maxAllowed + ".<br>"
                        + "The actual count of the portal is <b>" + userCount + "<b>." + "<br>" + "Portal Admin email: <b>" + adminEmail
                        + "<b>(" + account.getCreatedBy() + ")." + "<br>" + "Portal Name :<b>" + account.getAccountName()+"<b>"+"Portal Display Name :<b>"+account.getDisplayName()
                        + "<b><br> A total number of <br>" + (count + 1) + "<b> request originated from <b>"
                        + new Date(timeOfRequestOrigin ) + "<b>";
                if (count > 0) 
                {
                    // Average gap between requests. Example: the 1001st request comes 500,000 ms
                    // after the window start with count 1000, giving 500.
                    info += "<br> request rate " + (System.currentTimeMillis() - timeOfRequestOrigin ) / count
                          + "(in milliseconds)";
                }
                Util.sendAlarm("Client Portal User Auto Provisioning limit reached for Portal " + reqZAID,info);
            }
        } catch (Exception e) {
            // Failures while counting or alarming are only logged; the caller still gets false.
            LOGGER.log(Level.WARNING, "Exception while sending notification email", e);
        }
        return false;
    }

    /**
     * True only when the account exists and its type equals CLIENT, ignoring case; lookup errors
     * give false.
     */
    public static boolean isClientAccount(String zaid) {
        try {
            Account acc = Accounts.getAccountURI(zaid).GET();
            if (acc == null || !AccountType.CLIENT.name().equalsIgnoreCase(acc.getAccountType())) {
                return false;
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while verifing client account", e);
            return false;
        }
        return true;
    }

    /**
     * Throws for a non-client portal and throws U104 when no user in the portal has that email.
     * Otherwise returns that user's tokens of the authtoken type, with their scope and detail
     * sub-resources attached.
     */
    public static AuthToken[] getClientPortalUserAuthtokens(String zaid, String email) throws Exception {
        if (!isClientAccount(zaid)) {
            throw new Exception("NOT A VALID ZAID");
        }
        Account.User user = Accounts.getUserURI(zaid).getQueryString()
                .setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, email)).build().GET();
        AuthToken[] authtokens = null;
        if (user != null) {
            authtokens = Accounts.getAuthTokenURI(zaid, user.getZuid()).getQueryString()
                    .setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.authtoken.dbValue()))
                    .addSubResource(Accounts.RESOURCE.AUTHTOKENSCOPE.table())
                    .addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build().GETS();
        } else {
            throw new IAMException(IAMErrorCode.U104);
        }
        return authtokens;
    }

    /**
     * With isOne false, every token of userId in portalId is deleted. With isOne true, portalId
     * and userId are not used: the token must have three dot-separated parts, and its first two
     * give the portal and user, e.g. "111.222.abc" means portal 111 and user 222.
     */
    public static boolean deleteClientPortalAuthtokens(String portalId,String userId,boolean isOne,String authtoken) {
        try {
            if(!isOne) {
                return Accounts.getAuthTokenURI(portalId,userId).DELETE();
            }
            if(!Util.isValid(authtoken)) {
                return false;
            }
            String[] authtokenSplit = authtoken.split("\\.");
            if(authtokenSplit.length != 3) {
                return false;
            }
            return Accounts.getAuthTokenURI(authtokenSplit[0],authtokenSplit[1],authtoken).DELETE();
        }catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while deleting token", e);
            return false;
        }
    }

    /**
     * A non-client zaid only puts "error" and the lookup still goes on, so that key stays next to
     * any later "is_user" and "tokenDetails" keys.
     */
    public static JSONObject getClientPortalOAuthTokens(String zaid, String userNameOrAppAccountId) throws JSONException {
        JSONObject tokenTypeToTokenList = new JSONObject();
        if (!isClientAccount(zaid)) {
            tokenTypeToTokenList.put("error", "INVALID ZAID");
        }
        try {
            AccountsProto.Account.User user = Accounts.getUserURI(zaid).getQueryString()
                    .setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, userNameOrAppAccountId))
                    .build().GET();
            // The identifier is tried first as an email in the portal, then as a numeric account
            // id; anything that is neither returns INVALID USER.
            String zid ="-1";
            boolean is_user = false;
            if (user != null) {
                zid = user.getZuid();
                is_user = true;
            } else {
                try {
                    // Parsing normalises the id, e.g. "0042" becomes "42".
                    zid = Long.parseLong(userNameOrAppAccountId) + "";
                } catch (NumberFormatException e) {
                return tokenTypeToTokenList.put("error", "INVALID USER");
                }
            }

            tokenTypeToTokenList.put("is_user", is_user);
            JSONArray clientList = new JSONArray();
            if (zid != "-1") {

                // First pass: the portal's clients that hold refresh tokens for this user, each
                // with the number of such tokens.
                Criteria crtUser = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zid);
                OAuthAppGroup.OAuthClient[] refTokenClients = OAuthResource.getOAuthClientURI(zaid, "_@DOUBLE_SLASH@").
                        getQueryString().setCriteria(crtUser).build().GETS();
                if (refTokenClients != null && refTokenClients.length > 0) {
                    for (OAuthAppGroup.OAuthClient refClient : refTokenClients) {
                        JSONObject refTokenObj = new JSONObject();
                        refTokenObj.put("clientId", refClient.getClientId());
                        refTokenObj.put("clientType",
                                AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(refClient.getClientType()).name());
                        refTokenObj.put("clientName", refClient.getClientName());
                        refTokenObj.put("token_type", AccountsInternalConst.ScopeType.OAUTH.name());
                        refTokenObj.put("count",
                                OAuthResource.getOAuthRefreshTokenURI(zaid, refClient.getClientId()).getQueryString()
                                        .setCriteria(
                                                new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zid))
                                        .build().COUNT());
                        clientList.put(refTokenObj);
                    }
                }

                // Second pass: clients holding API tokens for the user, added to the same array.
                // token_type ("OAUTH" or "APIKEY") tells the two kinds apart and is the value
                // deleteOAuthTokens expects as clientType.
                crtUser = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.ZID, zid);
                OAuthAppGroup.OAuthClient[] apiClients = OAuthResource.getOAuthClientURI(zaid, "_@DOUBLE_SLASH@").
                        getQueryString().setCriteria(crtUser).build().GETS();
                if (apiClients != null && apiClients.length > 0) {
                    for (OAuthAppGroup.OAuthClient apiClient : apiClients) {
                        JSONObject clientDetails = new JSONObject();
                        clientDetails.put("clientId", apiClient.getClientId());
                        clientDetails.put("clientName", apiClient.getClientName());
                        clientDetails.put("token_type", AccountsInternalConst.ScopeType.APIKEY.name());
                        clientDetails.put("clientType", AccountsInternalConst.OAuthConstants.OAuthClientType
                                .getClienType(apiClient.getClientType()).name());
                        clientDetails.put("count",
                                OAuthResource.getOAuthApiTokenURI(zaid, apiClient.getClientId()).getQueryString()
                                        .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.ZID, zid))
                                        .build().COUNT());
                        clientList.put(clientDetails);
                    }
                }
                return tokenTypeToTokenList.put("tokenDetails", clientList);
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting authtokens", e);
            // Returns a new object holding only the error message, dropping any partial results.
            return new JSONObject().put("error", e.getMessage());
        }
        return tokenTypeToTokenList.put("error", "INVALID USER");
    }

    /**
     * clientId must have exactly two dot-separated parts whose first part is a client portal, e.g.
     * "123.abc" means portal "123". Only "OAUTH" deletes refresh tokens and only "APIKEY" deletes
     * API tokens; any other type, invalid input or error returns false.
     */
    public static boolean deleteOAuthTokens(String clientId, String clientType, String zid) {
        try {
            if (!Util.isValid(clientId) ||
                    !Util.isValid(zid) ||
                    !Util.isValid(clientType)) {
                return false;
            }
            String[] clientportalSplit = clientId.split("\\.");
            if (clientportalSplit.length != 2 || !ClientPortalUtil.isClientAccount(clientportalSplit[0])) {
                return false;
            }
            if (clientType.equals("OAUTH")) {
                return OAuthResource.getOAuthRefreshTokenURI(clientportalSplit[0], clientId)
                        .getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zid))
                        .build().DELETE();
            } else if (clientType.equals("APIKEY")) {
                return OAuthResource.getOAuthApiTokenURI(clientportalSplit[0], clientId).getQueryString()
                        .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.ZID, zid))
                        .build().DELETE();
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the tokens", e);
        }
        return false;
    }

    /**
     * Returns true when any listed id equals the requested scope's id or its parent's id. An empty
     * or null list, or an unknown scope, returns false. A found scope with no match throws, and
     * the catch rewraps that, like any other error, as Z101.
     */
    public static boolean validateAuthTokenScope(String serviceName, List<Integer> iscScopeIdList,
            String requestedISCScopeName) throws IAMException {
        try {
            if (iscScopeIdList != null && iscScopeIdList.size() > 0) {
                ISCScope scope = CSPersistenceAPIImpl.getISCScope(ProtoUtil.getServiceId(serviceName),
                        requestedISCScopeName, false);
                if (scope != null) {
                    for (Integer scopeID : iscScopeIdList) {
                        if (scopeID == scope.scopeID || scopeID == scope.parentScopeID) {
                            return true;
                        }
                    }
                    throw new IAMSecurityException("ISCSCOPE_MISMATCH");
                }
            }
        } catch (Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
        return false;
    }

    /**
     * Finds the portal's client whose name equals the requested client id. If there is none, the
     * template client from its own group is copied into the portal, and the portal's app group is
     * created first when missing. With no template the result is null and params are left
     * unchanged.
     */
    public static OAuthAppGroup.OAuthClient createOrGetDefaultOAuthClient(String zaid, OAuthParams params)
            throws ResourceException {
        OAuthAppGroup.OAuthClient client = OAuthResource.getOAuthClientURI(zaid).getQueryString()
                .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_NAME, params.getClientId()))
                .build().GET();
        if (client == null) {
            OAuthAppGroup.OAuthClient sklClient = oAuthInternalAPI.getOAuthClient(
                    OAuth2Util.getOAuthGroupForClientID(params.getClientId()),
                    params.getClientId(),
                    false);
            if (sklClient != null) {
                OAuthAppGroup appGrp = (OAuthAppGroup) RestProtoUtil.GET(OAuthResource.getOAuthAppGroupURI(zaid));
                if (appGrp == null) {
                    RestProtoUtil.POSTonPUT(OAuthResource.getOAuthAppGroupURI(zaid),
                            OAuthAppGroup.newBuilder().setOauthAppGroupId(zaid).setOauthAppGroupName(zaid)
                                    .setDescription(zaid).build());
                }
                // The copy is tied to the portal through zid, with the template's client zid and
                // DC details cleared before it is stored.
                client = OAuthAppGroup.OAuthClient.newBuilder().mergeFrom(sklClient).setZid(zaid).clearClientZid().clearOAuthDcDetails().build();
                OAuthResource.OAuthClientURI oAuthuri = OAuthResource.getOAuthClientURI(zaid);
                URI nuri = RestProtoUtil.POST(oAuthuri,client);
                // The new client id is taken from the created resource URI and read back, so
                // callers get the stored form.
                String clientID  = nuri.getResourceInstance();
                client = oAuthInternalAPI.getOAuthClient(zaid, clientID,false);
            }
        }else {
            client = oAuthInternalAPI.getOAuthClient(zaid, client.getClientId(),false);
        }
        if(client != null) {
            // Order matters: the requested id is saved as the parent before it is overwritten with
            // the portal client's id.
            params.setParentClientId(params.getClientId());
            params.setClientId(client.getClientId());
        }
        return client;
    }


    /**
     * Returns the account only when its type is CLIENT; null when there is none or the lookup
     * fails.
     */
    public static Account getClientAccount(String zaid) {
        try {
            return Accounts.getAccountURI(zaid).getQueryString()
                    .setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNT.ACCOUNT_TYPE,
                            AccountsConstants.AccountType.CLIENT.name()))
                    .build().GET();
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while verifing client account", e);
        }
        return null;
    }

    /**
     * Set by checkAndGetZAID on this thread; null when no alternate id has been resolved.
     */
    public static String getCurrentZAAID() {
        return  (String) ThreadLocalObjects.getThreadLocal("IAM_CLIENT_ZAAID");
    }

    public static void sendConfirmMail(String emailId, String zaid, String zuid, String appName, String firstName,
            String lastName, String displayName, String country, String language, TemplateMessage tm) {
        try {
            JSONObject params = new JSONObject();
            // Template fields go into params first so that service_url can also be copied onto the
            // digest.
            initMailDataJson(params, tm);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailId);
            jsonObject.put(AccountsConstants.DigestParams.ZAID.dbValue(), zaid);
            jsonObject.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
            jsonObject.put("Generated_Time", System.currentTimeMillis());
            // The long literal makes the last multiply long: 30 days gives 2,592,000 * 1000 =
            // 2,592,000,000 ms, past the int range.
            long resetPeriodinMilliseconds = System.currentTimeMillis()
                    + (AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue() * 24 * 60 * 60 * 1000l);
            AccountsProto.Account.Digest.Builder digestBuilder = Digest.newBuilder().setZid(zuid)
                    .setExpiryTime(resetPeriodinMilliseconds).setArgsData(jsonObject.toString())
                    .setZidType("account").setEmailId(emailId).setAppName(appName)
                    .setDigestType(DigestType.ACCOUNT_CONFIRMATION.dbValue());
            if (params.has("service_url")) {
                digestBuilder.setServiceUrl(params.getString("service_url"));
            }
            SendMail sendMail = SendMail
                    .getNewInstance(SendMail.MailType.W_C_ACCOUNT, emailId, AccountType.CLIENT, params);
            sendMail.setZaid(zaid).setAppName(appName).setDigestBuilder(digestBuilder);
            sendMail.sendOperationMail();
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the caller cannot tell that no mail went out.
            LOGGER.log(Level.SEVERE, "Exception while sending confirm email to portal user", e);
        }
    }

    /**
     * Copies only the fields set on the template, renaming from to "sender", replyto to "reply-to"
     * and serviceurl to "service_url".
     */
    public static void initMailDataJson(JSONObject params, TemplateMessage tm) {
        if (tm.hasMessage()) {
            params.put("message", tm.getMessage());
        }
        if (tm.hasSubject()) {
            params.put("subject", tm.getSubject());
        }
        if (tm.hasFrom()) {
            params.put("sender", tm.getFrom());
        }
        if (tm.hasReplyto()) {
            params.put("reply-to", tm.getReplyto());
        }
        if (tm.hasServiceurl()) {
            params.put("service_url", tm.getServiceurl());
        }
    }

}
