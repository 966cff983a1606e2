/*
 * Builds one login request's parameters from either a servlet request or a resource URI, reading
 * every value through getParameter so both sources share one parsing path. The constructors run
 * init, which fills the fields in dependency order: the service name and its app first, then the
 * redirect URL, referer and client-auth flags that rely on them. Later calls validate the
 * credentials, resolve the requested portal to an account or id with remote lookups, and work out
 * a cookie domain. toJson and updateParams save and restore the OAuth-related fields, so the state
 * can be carried between requests.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationParams {

    private static final Logger LOGGER = Logger.getLogger(AuthenticationParams.class.getName());

    private String state = null;
    private String scope = null;
    private String serviceName = null;
    private String appname = null;
    private String zacode = null;
    private String requestedDomain = null;
    private String username = null;
    private String password = null;
    private String redirectUri = null;
    private AppResourceProto.App appObject = null;
    private AccountsProto.Account requestedAccount = null;
    private boolean isAjax = false;
    private boolean isClientUser = false;
    private HttpServletRequest request = null;
    private URI uri = null;
    /**
     * Set as the first step of validateParams, so it stays true even when validation then throws.
     */
    private boolean isValidated = false;
    private String referer = null;
    /**
     * Cache for getCookieDomain; it is only reused once it holds a valid value, so a failed
     * computation is retried on each call.
     */
    private String cookieDomain = null;
    private boolean frameLoaded = false;
    /**
     * Starts as zacode; initClientAuth or updateParams may replace it.
     */
    private AccountsInternalConst.OAuthProfile responseType = AccountsInternalConst.OAuthProfile.zacode;
    private boolean isClientAuth = false;
    private boolean isCallBack = false;

    public AuthenticationParams(HttpServletRequest request) {

        // Passes a null grant type; neither constructor uses the grant type.
        this(request, null);

    }

    public AuthenticationParams(URI uri, AccountsInternalConst.OAuthConstants.OAuthAccessGrantType grantType) {

        // With a URI source the request stays null, so init gives isCallBack the value false and
        // takes the referer from the app's default subdomain.
        this.uri = uri;

        init();
    }

    /**
     * AuthenticationParams Class is used to get the all needed parameters like
     * servicename,scope,redirect_url,password,username to set theSession
     * param.,
     *
     * @param request - HttpServletRequest
     * @param grantType - AccessGrantType
     */
    public AuthenticationParams(HttpServletRequest request, AccountsInternalConst.OAuthConstants.OAuthAccessGrantType grantType) {

        this.request = request;

        init();

    }

    private AuthenticationParams init() {

        String uname = getParameter("username");

        // A username parameter that fails Util.isValid falls back to the email parameter.
        this.username = Util.isValid(uname) ? uname : getParameter("email");

        this.password = getParameter("password");

        this.isAjax = "true".equalsIgnoreCase(getParameter("is_ajax"));

        this.requestedDomain = getPortalParameter("portal");

        this.redirectUri = getParameter("redirect_uri");

        this.scope = getParameter("scope");

        this.state = getParameter("state");

        this.appname = getParameter("app_name");

        isClientUser = "true".equalsIgnoreCase(getParameter("client_portal"));

        String sName = getParameter("servicename");

        // Any service name that fails Util.isValidString becomes "AaaServer". A name with no
        // registered app falls back to it on the next lines.
        this.serviceName = !Util.isValidString(sName) ? "AaaServer" : sName;

        appObject = Util.getApp(serviceName);

        if (appObject == null) {
            serviceName = "AaaServer";
            appObject = Util.getApp(serviceName);
        }

        // Runs after appObject is set, because setRedirectURL builds the URL from the app;
        // serviceurl is consulted only when redirect_uri is invalid.
        if (!Util.isValid(redirectUri)) {
            setRedirectURL(getParameter("serviceurl"));
        }

        this.referer = getReferer(request, appObject);

        // Must follow the isClientUser assignment, because initClientAuth checks that flag first.
        initClientAuth();

        if (isClientUser()) {
            frameLoaded = "true".equalsIgnoreCase(getParameter("load_iframe"));
        }

        // Compares the request attribute "ocb" with the String "true" case-sensitively, so a
        // Boolean attribute or "TRUE" gives false.
        isCallBack = request != null ? "true".equals(request.getAttribute("ocb")) : false;

        return this;
    }

    /*
     * Retrieining domain from referer url.
     */
    private String getReferer(HttpServletRequest request, AppResourceProto.App app) {

        if (request != null) {
            String referrer = request.getHeader("Referer");
            // Uses the app's default subdomain when there is no referrer, when it does not start
            // with "http", or when the app is not the IAM service and the referrer's domain is one
            // to skip. Otherwise the result is the referrer's domain.
            if (app != null && (referrer == null || !referrer.startsWith("http") || (!Util.getIAMServiceName().equalsIgnoreCase(app.getAppName()) && com.adventnet.iam.internal.Util.skipReferrerDomain(IAMUtil.getDomain(referrer))))) {
                referrer = app.getDefaultSubDomain();
            } else {
                referrer = IAMUtil.getDomain(referrer);
            }
            return referrer;
        } else {
            return app.getDefaultSubDomain();
        }
    }

    /**
     * Stores the value as given, without the conversion getPortalParameter applies; a
     * requestedAccount already cached is kept.
     */
    public void setPortal(String requestedDomain) {
        this.requestedDomain = requestedDomain;
    }

    /**
     * getScope
     *
     * @return scope
     */
    public String getScope() {
        return scope;
    }

    /**
     * getAppName
     *
     * @return serviceName
     */
    public String getAppName() {
        return serviceName;
    }

    public String getServiceAppName() {
        return appname;
    }

    /**
     * getApp
     *
     * @return appObject
     */
    public AppResourceProto.App getApp() {
        return appObject;
    }

    /**
     * getRedirectUri
     *
     * @return redirectUri
     */
    public String getRedirectUri() {
        return redirectUri;
    }

    public String getRedirectUriAPL() {
        // Returns whatever AccountsUtil.computeAutoPermaLink makes of the current redirect URI,
        // which may still be null before validateParams runs.
        return AccountsUtil.computeAutoPermaLink(redirectUri);
    }

    /**
     * whether it is an Accounts Service.
     *
     * @return boolean
     */
    public boolean isAccountsService() {
        return "AaaServer".equalsIgnoreCase(serviceName);
    }

    public void setRequest(HttpServletRequest req) {
        this.request = req;
    }

    /**
     * check whether all the needed parameters are available
     *
     * @throws com.zoho.accounts.internal.OAuthException
     * @throws ResourceException
     */
    public void validateParams() throws OAuthException, ResourceException {

        // Checks run in order (username, password, then client account), so the first failure
        // decides the error code.
        isValidated = true;

        if (!isValid(username)) {
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_username);
        }

        if (!isValid(password)) {
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_password);
        }

        AppResourceProto.App app = getApp();

        // A missing redirect URI defaults to the app's default subdomain followed by its home
        // page.
        redirectUri = redirectUri == null ? (app.getDefaultSubDomain() + app.getHomePage()) : redirectUri;

        // For client users this triggers the remote account lookup in getRequestedAccount. A
        // lookup failure is only logged there, so it also ends up as invalid_account.
        if (isClientUser() && getRequestedAccount() == null) {
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_account);
        }

    }

    /**
     * Returns Registered Code
     *
     * @return zacode
     */
    public String getCode() {
        return zacode;
    }

    /**
     * Returns user-name
     *
     * @return username
     */
    public String getUsername() {
        return username;
    }

    public boolean isEmail() {
        // Assumes username is non-null; "a@b" gives true and "alice" gives false.
        return username.contains("@");
    }

    /**
     * Returns Password
     *
     * @return password
     */
    public String getPassword() {
        return password;
    }

    public boolean getIsCallBack() {
        return this.isCallBack;
    }

    /**
     * check given string is valid
     *
     * @return boolean
     */
    private boolean isValid(String value) {
        // Whitespace-only strings count as invalid, so "  " fails while " x " passes.
        if (value != null && !value.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    public String getRequestedDomain() {
        // The fallback portal is returned but not stored, so the field stays null.
        if (requestedDomain == null) {
            return AccountsUtil.getCurrentPortal();
        }
        return requestedDomain;
    }

    public AccountsProto.Account getRequestedAccount() {
        // Loads the account lazily and caches it. A null result is not cached, so each later call
        // retries the lookup. The lookup uses the raw requestedDomain field, not the
        // getRequestedDomain fallback.
        if (requestedAccount == null) {
            try {
                requestedAccount = getAccount(requestedDomain, isClientUser);
            } catch (ResourceException e) {
                LOGGER.log(Level.WARNING, "Exception while getting Account ", e);
            }
        }
        return requestedAccount;
    }

    public static AccountsProto.Account getAccount(String portal, boolean isClientUser) throws ResourceException {

        AccountsProto.Account account = null;

        // A null portal yields a null account without any remote call.
        if (portal != null) {
            if (isClientUser) { // the portal is the client account's zaid
                account = Accounts.getAccountURI(portal).GET();
            } else { // resolve the portal name to its account, if one exists

                AgentResourceProto.ZAID.AccountName accName = AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", portal).GET();
                if (accName != null) {
                    account = Accounts.getAccountURI(accName.getZaid()).GET();
                }
            }
        }
        return account;
    }

    public boolean isAjax() {
        return this.isAjax;
    }

    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            // Writes only keys that updateParams reads back; username, password, isAjax,
            // frameLoaded and isClientAuth are left out.
            jObj.put("response_type", responseType);

            if (scope != null) {
                jObj.put("scope", scope);
            }

            if (state != null) {
                jObj.put("state", state);
            }

            if (serviceName != null) {
                jObj.put("servicename", serviceName);
            }

            if (appname != null) {
                jObj.put("app_name", appname);
            }

            if (requestedDomain != null) {
                jObj.put("portal", requestedDomain);
            }

            if (redirectUri != null) {
                jObj.put("redirect_uri", redirectUri);
            }

            // Always written, unlike the string fields, which are omitted when null.
            jObj.put("isClientUser", isClientUser);

            if (referer != null) {
                jObj.put("referer", referer);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "Exception while Converting to json", e);
        }

        return jObj;
    }

    public boolean isClientUser() {
        return isClientUser;
    }

    public void setClientUser(boolean isClientUser) {
        this.isClientUser = isClientUser;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getParameter(String name) {
        // The URI source takes precedence whenever it is set, even if a request was later attached
        // through setRequest.
        return uri != null ? uri.getQueryString().getParameter(name) : request.getParameter(name);
    }

    public String getPortalParameter(String name) {
        // A valid portal value is replaced by the result of RestProtoUtil.getZAIDFromZAAID. If
        // that result is invalid, or the call throws IAMException, the raw value is returned
        // instead.
        String portal = uri != null ? uri.getQueryString().getParameter(name) : request.getParameter(name);
        if (Util.isValid(portal)) {
            try {

                String zaid = RestProtoUtil.getZAIDFromZAAID(portal);
                if (!Util.isValid(zaid)) {
                    return portal;
                }
                return zaid;
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "Exception while getting zaaid from zaid [new model]", e);
                return portal;
            }
        }
        return portal;
    }

    public void setRedirectURL(String redirectUrl) {
        // Depends on appObject, so it must not run before init has resolved the app.
        redirectUri = Util.getAppURL(appObject, redirectUrl);
    }

    public AuthenticationParams setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public boolean isValidated() {
        return isValidated;
    }

    public String getUserAgent(int strSize) {
        String userAgent = request.getHeader("User-Agent");
        // Cuts the header to strSize characters: with strSize 10, a 25-character agent keeps its
        // first 10. A missing header returns null.
        if (userAgent != null && userAgent.length() > strSize) {
            userAgent = userAgent.substring(0, strSize);
        }
        return userAgent;
    }

    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    public String getCookieDomain() {
        // Recomputed only until a valid domain is cached. Both the server name and the redirect
        // URI must be valid, or the result stays null.
        if (!Util.isValid(cookieDomain)) {
            try {
                String iamdomain = request.getServerName();
                String domain = null;
                String serviceDomain = IAMUtil.getDomain(getRedirectUri());
                if (isValid(iamdomain) && isValid(getRedirectUri())) {
                    iamdomain = IAMUtil.getDomain(iamdomain);
                    if (iamdomain.equals(serviceDomain)) {
                        if (IAMUtil.isIP(iamdomain)) {//IP
                            cookieDomain = iamdomain;
                        }
                    }
                    // use the last two labels of the server domain
                    int tmpDomainIdx = iamdomain.lastIndexOf('.');
                    // Dotted host names, which are not IPs, use their last two labels. For
                    // "accounts.example.com", the first lastIndexOf finds the dot before "com" and
                    // the second finds the one before "example", giving "example.com". For
                    // "example.com", the second search returns -1, so substring(0) keeps the whole
                    // name.
                    if (tmpDomainIdx > 0 && !IAMUtil.isIP(iamdomain)) {//domain name
                        tmpDomainIdx = iamdomain.lastIndexOf('.', tmpDomainIdx - 1);
                        domain = iamdomain.substring(tmpDomainIdx + 1);
                        if (isValid(domain)) {
                            // The shared domain is used only if the redirect's domain equals it or
                            // is a subdomain of it. For example, "app.example.com" matches
                            // "example.com" but "example.org" does not.
                            if (serviceDomain.endsWith("." + domain) || serviceDomain.equals(domain)) {
                                cookieDomain = domain;
                            }
                        }
                    } else if (iamdomain.equals(serviceDomain)) {
                        // Reached for IPs and dotless hosts such as localhost, which are used only
                        // when they match the redirect's domain exactly.
                        cookieDomain = iamdomain;
                    }//localhost
                }
            } catch (Exception e) {
                // Any failure is logged and leaves the cookie domain as it was, often null.
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        return cookieDomain;
    }

    /**
     * Returns header request parameter
     *
     * @param headerName - Request Header name
     * @return Returns Requested Header pararmeter
     */
    public String getHeader(String headerName) {
        return request.getHeader(headerName);
    }

    /**
     * Returns Request IP
     *
     * @return request IP
     */
    public String getRequestIP() {
        return request.getRemoteAddr();
    }

    /**
     * Checks whether a ticket is required
     *
     * @return false if scopes are given without getticket=true, otherwise true
     */
    public boolean isTicketRequired() {
        String[] scopes = request.getParameterValues("scopes");
        // Returns false only when "scopes" is present and getticket does not parse as true;
        // Boolean.parseBoolean gives false for null or any text other than "true", ignoring case.
        if (scopes != null && !Boolean.parseBoolean(request.getParameter("getticket"))) {
            return false;
        }
        return true;
    }

    /**
     * Returns cookie value
     *
     * @param cookieName -cookie name
     * @return cookie.getValue;
     */
    public String getCookie(String cookieName) {
        // Returns null when the cookie is absent.
        Cookie cookies = AccountsUtil.getCookie(request, cookieName);
        if (cookies != null) {
            return cookies.getValue();
        }
        return null;
    }

    /**
     * Returns ServerName from Http Request
     *
     * @return request serverName
     */
    public String getIAMServerUrl() {
        return request.getServerName();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getContextPath() {
        return request.getContextPath();
    }

    public boolean isFrameLoaded() {
        return frameLoaded;
    }

    public String getState() {
        return state;
    }

    public AccountsInternalConst.OAuthProfile getResponseType() {
        return responseType;
    }

    public AccountsInternalConst.OAuthConstants.OAuthAccessGrantType getGrantType() {
        // Always reports the password grant, whatever grant type was given to the constructor.
        return AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.password;
    }

    public void updateParams(String oAuthParamjsonString) {
        try {
            // Malformed JSON is logged and leaves every field unchanged.
            updateParams(new JSONObject(oAuthParamjsonString));
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "exception while updating oAuthParams", e);
        }
    }

    public void updateParams(JSONObject oAuthParam) {
        try {
            if (oAuthParam.has("response_type")) {
                // Keys are applied in order, so a JSONException partway through keeps the fields
                // already set. An unknown response_type name makes valueOf throw
                // IllegalArgumentException, which propagates to the caller.
                responseType = AccountsInternalConst.OAuthProfile.valueOf(oAuthParam.getString("response_type"));
            }
            if (oAuthParam.has("scope")) {
                scope = oAuthParam.getString("scope");
            }
            if (oAuthParam.has("servicename")) {
                serviceName = oAuthParam.getString("servicename");
            }
            if (oAuthParam.has("app_name")) {
                appname = oAuthParam.getString("app_name");
            }
            if (oAuthParam.has("portal")) {
                requestedDomain = oAuthParam.getString("portal");
            }
            if (oAuthParam.has("redirect_uri")) {
                redirectUri = oAuthParam.getString("redirect_uri");
            }
            if (oAuthParam.has("isClientUser")) {
                isClientUser = oAuthParam.getBoolean("isClientUser");
            }
            if (oAuthParam.has("referer")) {
                referer = oAuthParam.getString("referer");
            }

        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "exception while updating oAuthParams", e);
        }
    }

    public String getZAID() {
        String zaid = null;
        try {
            // Unlike getRequestedAccount, this applies the current-portal fallback before
            // resolving.
            String requestedDomain = getRequestedDomain();
            if (requestedDomain != null) {
                // For client users the portal value is already the id and is returned without a
                // lookup. Other portals are resolved by account name, and null is returned when no
                // name matches.
                if (isClientUser()) {
                    zaid = requestedDomain;
                } else {
                    AgentResourceProto.ZAID.AccountName accName = AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", requestedDomain).GET();
                    if (accName != null) {
                        zaid = accName.getZaid();
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return zaid;
    }

    public void resetState() {
        state = null;
    }

    public void setClientZaid(String clientZaid) {
        try {
            AccountsProto.Account acc = Accounts.getAccountURI(clientZaid).GET();
            // Only an account whose type equals CLIENT, ignoring case, marks this as a client user
            // and caches the account. Otherwise, or on any exception, both fields stay as they
            // were.
            if (acc != null && acc.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
                this.isClientUser = true;
                this.requestedAccount = acc;

            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting clinet account", e);
        }
    }

    public void setAppName(String servicename) {
        // The service name is overwritten before the app check, so an unknown name still replaces
        // serviceName when the IllegalArgumentException is thrown.
        this.serviceName = servicename;
        this.appObject = Util.getApp(this.serviceName);
        if (this.appObject == null) {
            throw new IllegalArgumentException("Unknown App");
        }
    }

    public void initClientAuth() {
        // Client users get client auth only on a client server or a shared client server.
        if (isClientUser && !(ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer())) {
            return;
        }
        // Reads client_auth from the request only, so a URI-built instance never enables client
        // auth.
        if (request == null || !"true".equalsIgnoreCase(request.getParameter("client_auth"))) {
            return;
        }
        isClientAuth = true;
        // Switches the response type that toJson saves.
        this.responseType = AccountsInternalConst.OAuthProfile.client;

    }

    public boolean isClientAuth() {
        return isClientAuth;
    }

}
