/*
 * Authenticates each servlet request for the security filter. authenticate detects which
 * credential the request carries (password header, OAuth token, API key, ISC ticket or authtoken,
 * token-pair cookie or ticket) and validates it through cache-then-remote ticket managers. It then
 * publishes the user, org, service org or app account as thread-local state and as remote user,
 * org user and roles on the SecurityRequestWrapper. A true return lets the chain continue; false
 * means a response was already written. init(SecurityFilterProperties) must run first, because
 * initProperties builds the handlers and service name that every branch reads.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicketManager;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PasswordValidateManager;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.VO;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultAuthenticationProviderImpl;
import com.adventnet.iam.security.DoSController;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.iam.security.RequestFirewall;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityResponseWrapper;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsTransferer;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.CSHandler;
import com.zoho.accounts.ClientHandler;
import com.zoho.accounts.Credential;
import com.zoho.accounts.EDiscoveryRequestHandler;
import com.zoho.accounts.HandlerInvoker;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.cache.AgentCacheReloader;
import com.zoho.accounts.cache.IAMCache;
import com.zoho.accounts.cache.IAMCacheFactory;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.URI;
import com.zoho.resource.util.ThreadLocalObjects;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request authenticator plugged into the security filter; the inherited
 * DefaultAuthenticationProviderImpl supplies the system-signature check used when a rule allows
 * system auth, and this class overrides the ticket, key, cache and trusted-domain hooks the filter
 * calls.
 */
public class AuthenticationProviderImpl extends DefaultAuthenticationProviderImpl {

    /**
     * Assigned by init(SecurityFilterProperties) and null before that; every authorize,
     * isAuthenticationRequired and getUserRoleForResource call in this class goes through its
     * security provider, and initProperties reads its security properties.
     */
    private SecurityFilterProperties securityFilterConfig = null;

    /**
     * Built in initProperties only when the client handler property names a class; while it stays
     * null the whole client-portal block of authenticate is skipped and client logins cannot be
     * routed through it.
     */
    public ClientHandler clientHandler = null;

    /**
     * Optional handler loaded from configuration; sub-scope OAuth requests and
     * updateUnAuthCredentils throw INVALID_CONFIGURATION without it, and it decides the current
     * app account and the user-space flag when present.
     */
    private CSHandler csHandler = null;

    /**
     * Optional handler loaded from configuration and handed to ZohoOneUtil.handleRequest after
     * each successful authentication; it may stay null.
     */
    private ZohoOneHandler zoHandler = null;

    /**
     * Static, so it is shared by every instance; when service orgs are enabled but no current
     * service org was found, true makes updateCredentials still set the zuid or login name as
     * remote user.
     */
    private static boolean isSoidMigrationMode = false;

    public static final Logger LOGGER = Logger.getLogger(AuthenticationProviderImpl.class.getName());
    static List<String> paramsToRemove = Arrays.asList(new String[]{"ticket"});

    /**
     * Initialized the Class which holds all the iamfilter specific configurations
     */
    private IAMFilterConfigurations filterConfig = new IAMFilterConfigurations();

    /**
     * Only forwards the servlet FilterConfig to filterConfig; handler and property setup happens
     * in the other init overload.
     */
    @Override
    public void init(FilterConfig fc) throws ServletException {
        filterConfig.init(fc);
    }

    /**
     * Keeps the properties for later use, then runs initProperties; any exception there, including
     * a bad class name or non-numeric cache validity, is wrapped so filter start-up fails as a
     * ServletException.
     */
    @Override
    public void init(SecurityFilterProperties secFilterProps) throws ServletException {
        securityFilterConfig = secFilterProps;

        try {
            initProperties();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * The FilterChain is not used; handling is identical to the three-argument form.
     */
    @Override
    public boolean clearcache(String uri, HttpServletRequest request, HttpServletResponse response, FilterChain fc) throws IOException {
        return clearcache(uri, request, response);
    }

    /**
     * Handles only the exact path context + "/iamclearcache", for example "/app/iamclearcache"
     * when the context is "/app"; any other URI returns false so authenticate carries on. The
     * flags are tested in a fixed order and only the first true one acts.
     */
    @Override
    public boolean clearcache(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!uri.equals(request.getContextPath() + "/iamclearcache")) {
            return false;
        }
        // Rejects callers outside private address ranges before any cache is touched.
        if (!IAMUtil.isPrivateIP(request)) {
            throw new IAMSecurityException("INTERNAL_IP_ACCESS_ONLY", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        if (Boolean.parseBoolean(request.getParameter("clearconfig"))) {
            try {
                IAMProxy.refreshL7IPsConfigurations();
                LOGGER.log(Level.INFO, "iamclearcache: L7 IPs cache re-updated");
            } catch (IAMException ex) {
                LOGGER.log(Level.WARNING, "iamclearcache: Unable to refresh the system configuration", ex);
            }
        } else if (Boolean.parseBoolean(request.getParameter("clearappconfig"))) {
            try {
                IAMProxy.getInstance().refreshAppConfigurations();
                // Replacing the static maps and nulling the pattern fields makes
                // getServicePublicKey, getRequestComponentBlackListPatterns and isTrustedDomain
                // rebuild them from the refreshed configuration on their next call.
                publicKeyMap = new HashMap<String, String>();
                RequestFirewall.resetReqFirewallPatternInitializationFlag();
                requestFirewallPatterns = null;
                isRequestFirewallPatternsUpdated = false;
                commonTrustedDomainPattern = null;
                LOGGER.log(Level.INFO, "iamclearcache: App configurations cache cleared");
            } catch (IAMException ex) {
                LOGGER.log(Level.WARNING, "iamclearcache: Unable to refresh the app configuration", ex);
            }
        } else if (Boolean.parseBoolean(request.getParameter("clearpartneraccountcache"))) {
            IAMUtil.clearPartnerAccountCache();
        } else if (Boolean.parseBoolean(request.getParameter("iamclearagentcache"))) {
            AgentCacheReloader.initAgentCacheConstants();
            AgentCacheReloader.initAgentAccountsConfigurations();
        } else if (Boolean.parseBoolean(request.getParameter("cleargeodetailscache"))) {
            IAMGeoDetails.clearCache();
        }
        // "Cleared" is written even when no flag matched or a refresh failed, and the true return
        // makes authenticate return false so the chain stops here.
        response.getWriter().write("Cleared");
        return true;
    }

    /**
     * Entry point for every filtered request. Its order matters: thread state is reset, special
     * URIs (clear cache, logout, control messages, oauthorize) are answered, then credentials are
     * tried in turn: password header, eDiscovery, client portal, OAuth, API key, ISC/authtoken and
     * finally ticket or cookie. The first branch that applies decides the result.
     */
    @Override
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A pooled thread may still hold the previous request's user, so thread credentials are
        // cleared before the new request is recorded and before any setter below writes into them.
        IAMUtil.cleanupThreadCredentials();
        IAMUtil.setCurrentRequest(request);
        // Marks the thread so later code can tell the request went through this filter.
        ThreadLocalObjects.addToThreadLocal("passed-thro-filter", Boolean.TRUE);
        String uri = request.getRequestURI();
        String queryString = request.getQueryString();

        // clearcache returns true only after writing its own response, so false is returned to
        // stop the chain.
        if (clearcache(uri, request, response)) {
            return false;
        }

        // Load the configuration only if the service is not loaded yet.
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        // The URL rule comes from the "urlrule" request attribute and is dereferenced without a
        // null check, so it must be set before this method runs. The service is loaded only while
        // still missing; an SU101 error on a non-public URL ends in 403, while any other
        // IAMException is swallowed and the null-service check below raises
        // SERVICE_NOT_CONFIGURED.
        if (filterConfig.getService() == null) {
            try {
                filterConfig.loadConfiguration();
            } catch (IAMException ex) {
                if (IAMException.IAMErrorCode.SU101 == ex.getErrorCodeObj()
                        && !rule.isPublicURL()) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return false;
                }
            }
        }
        // The control URL needs both the exact path and a private remote address; the result is
        // computed here but only acted on after the logout URIs below.
        boolean isIAMUrl = uri.equals(request.getContextPath() + "/internal/iamcontrolurl") &&
                IAMUtil.isPrivateIP(request.getRemoteAddr());
        // The service name falls back to the "service.name" system property and is stored back
        // into filterConfig, so the fallback happens at most once; with neither source the request
        // fails.
        if (filterConfig.getServiceName() == null && System.getProperty("service.name") == null ) {
            throw new IAMSecurityException("Servicename not configured");
        } else if (filterConfig.getServiceName() == null) {
            filterConfig.setServiceName(System.getProperty("service.name"));
            LOGGER.log(Level.WARNING, " Service name set from the system property is {0}", filterConfig.getServiceName());
        }

        String userAgent = request.getHeader("User-Agent");
        // The no-cache headers are skipped only when the IE-cache flag is set, the scheme is https
        // and the User-Agent contains "MSIE". For example, an MSIE request over http still gets
        // them.
        if (!filterConfig.isIECacheDisabled() || !"https".equals(request.getScheme()) || userAgent == null || userAgent.indexOf("MSIE") == -1) {
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setDateHeader("Expires", 1L);
        }
        LOGGER.log(Level.FINE, "The incoming URI is {0} and the params {1}", new Object[]{uri, queryString});
        // Reached when lazy loading failed with an error other than SU101, or failed on a public
        // URL.
        if (filterConfig.getService() == null) {
            LOGGER.log(Level.WARNING, "Service : {0} is not configured in IAM Agent", filterConfig.getServiceName());
            throw new IAMSecurityException("SERVICE_NOT_CONFIGURED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        } else if (uri.equals(request.getContextPath() + "/IAMMyAccount")) {
            response.sendRedirect(IAMProxy.getIAMServerURL());
            return false;
        } else if (uri.equals(request.getContextPath() + "/IAMCompleteLogout")) {
            // The logout URL carries the service name and, when given, the encoded serviceurl,
            // e.g. "<logout>?servicename=S&serviceurl=<encoded>".
            String lurl = IAMUtil.getLogoutURL() + "?servicename=" + filterConfig.getServiceName();
            if (request.getParameter("serviceurl") != null) {
                lurl += "&serviceurl=" + filterConfig.encode(request.getParameter("serviceurl"));
            }
            response.sendRedirect(lurl);
            return false;
        } else if (uri.equals(request.getContextPath() + "/IAMRemoteServiceLogout")) {
            // Ticket-cache errors are ignored so cookie removal and session invalidation still
            // run; any later failure is only logged, and false is returned with no body written
            // here.
            try {
                try {
                    IAMUtil.clearTicketCache(request, filterConfig.getServiceName());
                } catch (Exception e) {
                }
                filterConfig.removeCookie(request, response, true);
                request.getSession().invalidate();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while processing RemoteServiceLogout ", e);
            }
            return false;
        }

        LOGGER.log(Level.FINE, "Check whether the request carries control message.");
        if (isIAMUrl) {
            filterConfig.processControlMessage(request, response);
            return false;
        } else if (uri.equals(request.getContextPath() + "/oauthorize")) {
            try {
                boolean isAjax = Boolean.parseBoolean(request.getParameter("is_ajax"));
                if (IAMUtil.isValid(request.getParameter("zacode"))) {
                    handleTemporaryTokenForTokenPair(request, response, request.getParameter("zacode"), isAjax, request.getParameter("portal"));
                } else {
                    handleTemporaryTokenForTokenPair(request, response, request.getParameter("ticket"), isAjax, request.getParameter("portal"));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error while handling oauthorize url", e);
            }
            return false;
        }

        // Null unless an Authorization or Z-Authorization header is non-empty.
        AuthHeader header = getAuthrizationHeader(request);
        // Password auth applies only when the header uses the password scheme and the rule lists
        // "password" among its auth types. A failed check throws only on rules that require
        // authentication; otherwise the request drops through to the remaining schemes.
        if (header != null && header.isPasswordScheme() && rule.getAuthTypeList() != null && rule.getAuthTypeList().contains("password")) {
            Ticket t = PasswordValidateManager.validatePassword(header, request);
            if (t != null) {
                try {
                    // The parsed header is handed in as the AuthHeader, and the PASSWORD token
                    // type makes updateCredentials skip the cookie value and keep this header
                    // instead of building one.
                    updateCredentials(t.getTicket(), t.getTicket(), header, t, t.getRoles(), IAMUtil.TokenType.PASSWORD, rule, t.isValidatedFromRemote(), request, response, request.getServerName(), null, null, null);
                } catch (IAMException e) {
                    throw new RuntimeException(e); // Not expected
                }
                return true;
            } else if (rule.isAuthenticationRequired()) {
                throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        }

        // eDiscovery URIs under "/ediscovery/" that match the handler's pattern bypass every other
        // credential check, and the handler's verdict is returned directly.
        if (uri.startsWith("/ediscovery/") && EDiscoveryRequestHandler.getInstance() != null && EDiscoveryRequestHandler.getInstance().getURIPattern().matcher(uri).matches()) {
            return EDiscoveryRequestHandler.getInstance().validateRequest(request);
        }
        // isOAuthRequest is false whenever the rule lists apikeyauth, so at most one of the two
        // flags starts true. A rule that allows GET access for webhooks then counts as API-key
        // auth when the request carries a key but no OAuth header.
        boolean isOAuthRequest = isOAuthRequest(rule, header);
        boolean isApiKeyAuth = isAPIAuthRequest(rule);
        if (!isOAuthRequest && !isApiKeyAuth) {
            isApiKeyAuth = rule.isGetAccessForWebhookAllowed() && isValidWebhookRequest(request);
        }
        // Client-portal handling: the handler extracts a zaid, which is mapped through
        // getZAIDfromZAAID when a mapping exists. The branches are tried in order: temporary-token
        // URI, logout=true, API key or OAuth, token-pair cookie, API-ticket header, authtoken
        // header, then login or unauthenticated access.
        if (clientHandler != null) {
            try {
                String zaid = clientHandler.getClientPortalZAID(request);
                // The current client portal is recorded with the zaid as extracted, before the
                // mapping below replaces the local value.
                IAMUtil.setCurrentClientPortal(zaid);
                String newZaid = null;
                if (IAMUtil.isValid(zaid)) {
                    newZaid = IAMProxy.getInstance().getClientPortalAPI("client").getZAIDfromZAAID(zaid);
                    if (newZaid != null) {
                        zaid = newZaid;
                    }
                }
                // The temporary-token URI is handled even when no valid zaid was found; DoS
                // control runs before the token exchange.
                if (clientHandler.isTemporaryTokenUri(request)) {
                    DoSController.controlDoS(request, response, rule);
                    handleTemporaryTokenForTokenPair(request, response, request.getParameter("zacode"), false, "client");
                    return false;
                } else if (IAMUtil.isValid(zaid)) {
                    String logout = request.getParameter("logout");
                    if ("true".equalsIgnoreCase(logout)) {
                        DoSController.controlDoS(request, response, rule);
                        clientHandler.handleClientLogout(request, response, zaid);
                        return false;
                    } else if (isApiKeyAuth || isOAuthRequest) {
                        try {
                            if (isApiKeyAuth) {
                                handleApiAuthRequest(request, response, zaid, header);
                            } else if (isOAuthRequest) {
                                handleOAuthRequest(request, response, header, zaid);
                            }
                            return true;
                        } catch (IAMSecurityException ex) {
                            throw ex;
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occured while handleISCTicket", e);
                            throw new ServletException(e);
                        }
                    } else {
                        // The token-pair cookie is read scoped to this zaid, and the request
                        // server name becomes the ticket domain for validation.
                        TokenPairManager.TokenPairAuthHeader tokenPairAuth = TokenPairManager.initTokenPairAuthHeaderFromCookie(request, zaid, true);
                        if (tokenPairAuth != null && tokenPairAuth.getAuthtoken() != null) {
                            return validateRequest(request, response, tokenPairAuth.getAuthtoken(), null, rule, uri, zaid, request.getServerName());
                        } else {
                            AuthHeader header2 = AuthHeaderManager.initAPITicketAuthHeader(request);
                            // A token-pair API ticket in the header is validated as an explicit
                            // query ticket, with the API ticket domain instead of the server name.
                            if (header2 instanceof TokenPairManager.TokenPairAuthHeader && AccountsUtil.isTokenPairAPI(header2.getAuthtoken())) {
                                return validateRequest(request, response, null, header2.getAuthtoken(), rule, uri, zaid, IAMProxy.getAPITicketDomain());
                            } else if (header2 != null && header2.getScheme() == AuthHeader.Scheme.authtoken) {
                                // An authtoken header is resolved through the client handler with
                                // the rule's API scope. When a user is found, the client zid (if
                                // any) becomes remote user and the zuid the org user, and thread
                                // state is set before DoS control and authorize; a null user falls
                                // through.
                                String scope = rule.getAPIScope();
                                User user = clientHandler.getAuthTokenUser(zaid, header2.getAuthtoken(), filterConfig.getServiceName(), scope, request);
                                if (user != null) {
                                    Org org = AuthHeaderManager.getOrg(header2.getAuthtoken(), IAMUtil.TokenType.AUTHOKEN, user.getZOID());
                                    String zid = clientHandler.getZid(request, org, user);
                                    if (zid != null) {
                                        ((SecurityRequestWrapper) request).addRemoteUser(zid);
                                    }
                                    ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(user.getZUID()));
                                    LogsThreadLocal.setZUID(user.getZuid());
                                    IAMUtil.setCurrentUser(user);
                                    IAMUtil.setCurrentTokenType(IAMUtil.TokenType.AUTHOKEN);
                                    IAMUtil.setCurrentTicket(header2.getAuthtoken());
                                    DoSController.controlDoS(request, response, rule);
                                    securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                                    return true;
                                }
                            }
                            // With no usable credential the client handler's login page is used
                            // when authentication is required; otherwise client unauthenticated
                            // credentials are set and the request is authorised as anonymous.
                            if (securityFilterConfig.getSecurityProvider().isAuthenticationRequired(request, rule)) {
                                clientHandler.handleClientLogin(request, response, zaid);
                                return false;
                            }
                            updateUnAuthCredentils(request, response, true, rule);
                            DoSController.controlDoS(request, response, rule);
                            securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                            return true;
                        }
                    }
                }
            } catch (IAMSecurityException e) {
                LOGGER.log(Level.INFO, null, e);
                throw e;
            } catch (IOException e) {
                LOGGER.log(Level.INFO, null, e);
                throw e;
            } catch (ServletException e) {
                LOGGER.log(Level.INFO, null, e);
                throw e;
            } catch (Exception e) {
                // Security, IO and servlet exceptions are rethrown as they are; any other
                // exception is logged and rewrapped as a ServletException carrying its message.
                LOGGER.log(Level.INFO, null, e);
                throw new ServletException(e.getMessage());
            }
        }

        // Client portal given by parameters instead of the handler: only API-key or OAuth
        // credentials are handled here, and other requests fall through to normal ticket handling.
        String czaid = request.getParameter("client_portal_zaid");
        if ("true".equals(request.getParameter("client_portal")) && IAMUtil.isValid(czaid)) {
            try {
                if (isApiKeyAuth) {
                    handleApiAuthRequest(request, response, czaid, header);
                    return true;
                } else if (isOAuthRequest) {
                    handleOAuthRequest(request, response, header, czaid);
                    return true;
                }
            } catch (IAMSecurityException ex) {
                throw ex;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while validating client_portal  API ticket ", e);
                throw new ServletException(e);
            }
        }

        // After OAuth credentials are set, the org hook or the cross-org URL may write the
        // response themselves, in which case false stops the chain.
        if (isOAuthRequest) {
            try {
                handleOAuthRequest(request, response, header, null);
                if (ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)) {
                    return false;
                } else if (checkForCrossOrgCases(request, response)) {
                    return false;
                }
                return true;
            } catch (IAMSecurityException ex) {
                throw ex;
            } catch (ServletException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while handleOAuthToken", e);
                throw new ServletException(e);
            }
        } else if (isApiKeyAuth) {
            try {
                handleApiAuthRequest(request, response, null, header);
                if (ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)) {
                    return false;
                } else if (checkForCrossOrgCases(request, response)) {
                    return false;
                }
                return true;
            } catch (IAMSecurityException ex) {
                throw ex;
            } catch (ServletException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while handleOAuthToken", e);
                throw new ServletException(e);
            }
        }

        // ISC handling applies when an ISC rule gets an iscticket, or an API rule gets an
        // authtoken or AUTHTOKEN parameter or an authtoken-scheme header. For example, an API rule
        // called with AUTHTOKEN=x enters here.
        boolean isValidauthTokenHeader = header != null && header.getScheme() == AuthHeader.Scheme.authtoken;
        if ((rule.isISC() && IAMUtil.isValid(request.getParameter("iscticket"))) || (rule.isAPI() && (IAMUtil.isValid(request.getParameter("authtoken")) || IAMUtil.isValid(request.getParameter("AUTHTOKEN")) || isValidauthTokenHeader))) {
            try {
                handleISCRequest(request, response, header);
                if (ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)) {
                    return false;
                } else if (checkForCrossOrgCases(request, response)) {
                    return false;
                }
                return true;
            } catch (IAMSecurityException ex) {
                throw ex;
            } catch (ServletException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while handleISCTicket", e);
                throw new ServletException(e);
            }
        } else {
            // The ticket comes from a ticket-scheme header, otherwise from the "ticket" parameter;
            // a value in token-pair cookie format is dropped so a query string cannot present a
            // cookie token.
            String ticket = header != null && header.getScheme() == AuthHeader.Scheme.ticket ? header.getAuthtoken() : request.getParameter("ticket");
            if (AccountsUtil.isTokenPairCookie(ticket)) {
                ticket = null;
            }
            // queryTicket keeps the explicit ticket before any cookie substitution;
            // validateRequest uses it to decide whether the CSRF check on cookies applies.
            String queryTicket = ticket;
            String cookie_ticket = null;
            String serviceDomain = null;
            // Token-pair API tickets are accepted only from private addresses and are validated
            // against the API ticket domain.
            if (AccountsUtil.isTokenPairAPI(ticket)) {
                if (!IAMUtil.isPrivateIP(request)) {
                    throw new IAMSecurityException("INTERNAL_IP_ACCESS_ONLY", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
                serviceDomain = IAMProxy.getAPITicketDomain();
            } else {
                // Otherwise the token-pair cookie is read, with the server name as its domain.
                TokenPairManager.TokenPairAuthHeader cookieTokenPairAuth = TokenPairManager.initTokenPairAuthHeaderFromCookie(request, null, false);
                if (cookieTokenPairAuth != null) {
                    cookie_ticket = cookieTokenPairAuth.getAuthtoken();
                    serviceDomain = request.getServerName();
                }

                // API rules may use the cookie only after the CSRF rules in
                // getCSRFValidatedCookieTicket pass; ISC rules never use it; for other rules a
                // valid cookie replaces any query ticket below.
                if (rule.isAPI()) {
                    cookie_ticket = getCSRFValidatedCookieTicket(cookie_ticket, ticket, rule, request, response);
                } else if (rule.isISC()) {
                    cookie_ticket = null;
                }

                if (IAMUtil.isValid(cookie_ticket)) {
                    ticket = cookie_ticket;
                }
            }

            // This URI deletes the ticket from the ticket cache and redirects to "/", ending the
            // request.
            if (uri.equals(request.getContextPath() + "/IAMClearTicketCache")) {
                TicketManager.deleteTicket(ticket);
                response.sendRedirect("/");
                return false;
            }

            // The first auth type starting with "stateless" is chosen; for example, ["ticket",
            // "stateless-jwt"] gives "stateless-jwt". Only when that validation applies is the
            // token-pair path below skipped.
            boolean isStatelessValidationApplied = false;
            List<String> authtypelist = rule.getAuthTypeList();
            String authType = null;
            if (authtypelist != null) {
                for (String authtype : authtypelist) {
                    if (authtype.startsWith("stateless")) {
                        authType = authtype;
                        break;
                    }
                }
            }
            if (IAMUtil.isValid(authType)) {
                isStatelessValidationApplied = IAMUtil.isStatelessValidationApplied(request, response, authType);
            }
            // Token-pair tickets, from query or cookie, are validated by validateRequest.
            if (!isStatelessValidationApplied && AccountsUtil.isTokenPair(ticket)) {
                return validateRequest(request, response, ticket, queryTicket, rule, uri, null, serviceDomain);
            } else {
                Ticket t = null;
                boolean isTicketValidated = false;

                boolean isOptionalAndAccountNotActive = false;
                if (!isOptionalAndAccountNotActive && t == null && !isStatelessValidationApplied) {
                    // A cookie ticket that reached this point is removed from the response.
                    if (!isOptionalAndAccountNotActive && IAMUtil.isValid(cookie_ticket)) {
                        filterConfig.removeCookie(request, response, true);
                    }
                    // When authentication is required and the URI is not the login page,
                    // system-signature auth is tried first. Rules tied to API, ISC or OAuth scopes
                    // fail with INVALID_TICKET, loginThrowError rules fail with
                    // AUTHENTICATION_FAILED, and all others are sent to the login page.
                    if (securityFilterConfig.getSecurityProvider().isAuthenticationRequired(request, rule)) {
                        if (!filterConfig.getLoginPage().equals(uri)) {
                            if (rule.isSystemAuth() && super.authenticateViaSecuritySystemSignature(request)) {
                                DoSController.controlDoS(request, response, rule);
                                securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                                return true;
                            } else if (rule.isAPI() || rule.isISC() || (rule.getOAuthScopeList() != null && !rule.getOAuthScopeList().isEmpty()) || (rule.getOrgOAuthScopeList() != null && !rule.getOrgOAuthScopeList().isEmpty())) {
                                throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                            }
                            if (rule.loginThrowError()) {
                                throw new IAMSecurityException("AUTHENTICATION_FAILED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                            }
                            filterConfig.handleLogin(request, response);
                            LOGGER.log(Level.FINE, "Login in-progress ");
                            return false;
                        }
                    }
                }

                if (t != null) {
                    try {
                        updateCredentials(ticket, t.getAPIServiceTicket(), t, t.getRoles(), IAMUtil.TokenType.TICKET, rule, isTicketValidated, request, response, t.getDomain(), null);
                    } catch (IAMException e) {
                        throw new RuntimeException(e); // Not expected
                    }

                    if (handleCORS(request, response, uri, rule)) {
                        return false;
                    } else if (ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)) {
                        return false;
                    } else if (checkForCrossOrgCases(request, response)) {
                        return false;
                    } else if (filterConfig.handleIAMActionRequest(request, response, uri)) {
                        return false;
                    }
                    return true;
                } else {
                    // Unauthenticated access: optional-space identities are set first, then CORS,
                    // the org hook, the cross-org URL and IAM action URLs may take over the
                    // response; otherwise DoS control and authorize run and the chain continues.
                    updateUnAuthCredentils(request, response, false, rule);
                    if (handleCORS(request, response, uri, rule)) {
                        return false;
                    } else if (ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)) {
                        return false;
                    } else if (checkForCrossOrgCases(request, response)) {
                        return false;
                    } else if (filterConfig.handleIAMActionRequest(request, response, uri)) {
                        return false;
                    }
                    DoSController.controlDoS(request, response, rule);
                    securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                    return true;
                }
            }
        }
    }

    /**
     * Validates a token-pair ticket for authenticate and the client-portal branch. The ticket is
     * looked up in the cache, then loaded remotely. Failures either send the caller to login,
     * raise an error, or fall back to unauthenticated access, depending on the rule and error
     * code. On success the same credential and hook steps as the other branches follow.
     */
    private boolean validateRequest(HttpServletRequest request, HttpServletResponse response, String ticket, String queryTicket, ActionRule rule, String uri, String clientZaid, String serviceDomain) throws ServletException, IOException {
        Ticket t = null;
        boolean isOptionalAndAccountNotActive = false;
        // An explicit query ticket wins over the passed ticket unless it is in cookie format,
        // which becomes null. Without one, API rules keep the cookie ticket only if
        // getCSRFValidatedCookieTicket accepts it.
        if (queryTicket != null) {
            ticket = AccountsUtil.isTokenPairCookie(queryTicket) ? null : queryTicket;
        } else {
            ticket = rule.isAPI() ? getCSRFValidatedCookieTicket(ticket, queryTicket, rule, request, response) : ticket;
        }
        // A cache hit is marked as not validated remotely, so updateCredentials skips the
        // first-login handler calls for it.
        t = TicketManager.getTicket(ticket, request, clientZaid);
        if (t == null) {
            try {
                t = TicketManager.loadTicket(ticket, filterConfig.getServiceName(), request, clientZaid, serviceDomain);
            } catch (IAMSecurityException e) {
                String errCode = e.getErrorCode();
                // On optional URLs, ACCOUNT_NOT_ACTIVE, or USERNAME_NOT_SET on a non-API, non-ISC
                // rule, the request continues without a user and keeps its cookie.
                if (rule.isOptionalURL() && ("ACCOUNT_NOT_ACTIVE".equals(errCode) || (!(rule.isAPI() || rule.isISC()) && "USERNAME_NOT_SET".equals(errCode)))) {
                    isOptionalAndAccountNotActive = true;
                    t = null;
                }
                // USERNAME_NOT_SET on a web rule that requires authentication sends the user to
                // login (the client login when a zaid is given) and ends the request.
                if ((!rule.isAPI() && !rule.isISC() && rule.isAuthenticationRequired() && "USERNAME_NOT_SET".equals(errCode))) {
                    if (IAMUtil.isValid(clientZaid)) {
                        clientHandler.handleClientLogin(request, response, clientZaid);
                    } else {
                        filterConfig.handleLogin(request, response);
                    }
                    return false;
                } else if (!("INVALID_TICKET".equals(errCode) || "PASSWORD_EXPIRED".equals(errCode)) && !isOptionalAndAccountNotActive) {
                    ((IAMSecurityException.ErrorInfo) e.getErrorsList().get(0)).setRemoteAddr(IAMProxy.getInstance().getRemoteIPAddr(request));
                    throw e;
                }
            }
        } else {
            t.setIsValidatedFromRemote(false);
        }
        // No ticket: the cookie is removed if a ticket was sent. Unlike authenticate,
        // scope-bearing rules are rejected here before system-signature auth is tried, and login
        // goes to the client login when a zaid is present.
        if (!isOptionalAndAccountNotActive && t == null) {
            if (IAMUtil.isValid(ticket)) {
                filterConfig.removeCookie(request, response, true, clientZaid);
            }
            if (securityFilterConfig.getSecurityProvider().isAuthenticationRequired(request, rule) && !filterConfig.getLoginPage().equals(uri)) {
                if (rule.isAPI() || rule.isISC() || (rule.getOAuthScopeList() != null && !rule.getOAuthScopeList().isEmpty()) || (rule.getOrgOAuthScopeList() != null && !rule.getOrgOAuthScopeList().isEmpty())) {
                    throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                } else if (rule.isSystemAuth() && super.authenticateViaSecuritySystemSignature(request)) {
                    return true;
                } else if (rule.loginThrowError()) {
                    throw new IAMSecurityException("AUTHENTICATION_FAILED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
                if (IAMUtil.isValid(clientZaid)) {
                    clientHandler.handleClientLogin(request, response, clientZaid);
                } else {
                    filterConfig.handleLogin(request, response);
                }
                LOGGER.log(Level.FINE, "Login in-progress ");
                return false;
            }
        }
        // A resolved ticket sets credentials, then CORS, the org hook and the cross-org URL may
        // end the request with false.
        if (t != null) {
            try {
                updateCredentials(ticket, t.getAPIServiceTicket(), t, t.getRoles(), IAMUtil.TokenType.TICKET, rule, t.isValidatedFromRemote(), request, response, t.getDomain(), clientZaid);
            } catch (IAMException e) {
                throw new RuntimeException(e); // Not expected
            }
            if (handleCORS(request, response, uri, rule)) {
                return false;
            } else if (ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)) {
                return false;
            } else if (checkForCrossOrgCases(request, response)) {
                return false;
            }
            return true;
        } else {
            if (handleCORS(request, response, uri, rule)) {
                return false;
            } else if (ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)) {
                return false;
            } else if (checkForCrossOrgCases(request, response)) {
                return false;
            }
            DoSController.controlDoS(request, response, rule);
            securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
            return true;
        }
    }

    /**
     * True only when the header uses the oauthtoken scheme and the rule has user or org OAuth
     * scopes without listing apikeyauth. For example, a rule with scopes and auth types
     * ["apikeyauth"] yields false even with an OAuth header.
     */
    public static boolean isOAuthRequest(ActionRule rule, AuthHeader header) {
        boolean isValidOAuthHeader = header != null && header.getScheme() == AuthHeader.Scheme.oauthtoken;
        boolean isValidOAuthScope = (rule.getOAuthScopeList() != null && !rule.getOAuthScopeList().isEmpty()
                || rule.getOrgOAuthScopeList() != null && !rule.getOrgOAuthScopeList().isEmpty());
        boolean isapikeyauth = false;
        if (rule.getAuthTypeList() != null) {
            isapikeyauth = rule.getAuthTypeList().contains("apikeyauth");
        }
        isValidOAuthScope = isValidOAuthScope && !isapikeyauth;
        return isValidOAuthScope && isValidOAuthHeader;
    }

    /**
     * True exactly when the rule's auth types include "apikeyauth".
     */
    public static boolean isAPIAuthRequest(ActionRule rule) {
        boolean isValidApiRequest = true;
        boolean isValidApiUrl = rule.getAuthTypeList() != null && rule.getAuthTypeList().contains("apikeyauth");
        return isValidApiRequest && isValidApiUrl;
    }

    /**
     * Rules with the "oauth-sub" auth type need the sub-scope checks in
     * handleOAuthSubscopeRequest.
     */
    private boolean isSubOAuthRequest(ActionRule rule) {
        return rule.getAuthTypeList() != null && rule.getAuthTypeList().contains("oauth-sub");
    }

    /**
     * Handles OAuth tokens issued to an app account or service org. The rule must declare org
     * scopes and the token must be non-null, otherwise INVALID_ISCTICKET. App accounts with a
     * status other than 1 get AA111 and disabled service orgs get SORG111. The token's zid becomes
     * both remote user and org user, then DoS control and authorize run.
     */
    private void handleAppAccountOAuthRequest(String oAuthTokenStr, OAuthToken oauthTokenObj, ActionRule rule, IAMUtil.TokenType tokenType, List<String> oAuthScopeList, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        if (rule.getOrgOAuthScopeList() != null && !rule.getOrgOAuthScopeList().isEmpty()) {
            if (oauthTokenObj != null) {
                LOGGER.log(Level.FINE, "The iscticket is : {0}", oauthTokenObj);
                // The log entry uses the hashed form of the token from encrypt(ticket, zid), not
                // the raw token.
                LogsThreadLocal.setAppAccountInfo(encrypt(oauthTokenObj.getAuthToken(), oauthTokenObj.getUserZID()), oauthTokenObj.getUserZID());
                IAMUtil.setCurrentTokenType(tokenType);
                IAMUtil.setCurrentTicket(oauthTokenObj.getAuthToken());
                IAMUtil.setCurrentUserInTicketCache(true);
                if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
                    if (oauthTokenObj.getAppAccount().getAccountStatus() != 1) {
                        throw new IAMException(IAMException.IAMErrorCode.AA111);
                    }
                    IAMUtil.setCurrentAppAccount(oauthTokenObj.getAppAccount(), null);
                } else if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.SERVICEORG) {
                    if (oauthTokenObj.getServiceOrg() != null && !oauthTokenObj.getServiceOrg().isEnabled()) {
                        throw new IAMException(IAMException.IAMErrorCode.SORG111);
                    }
                    IAMUtil.setCurrentServiceOrg(oauthTokenObj.getServiceOrg());
                }
                ((SecurityRequestWrapper) request).addRemoteUser(oauthTokenObj.getUserZID());
                ((SecurityRequestWrapper) request).addOrgUser(oauthTokenObj.getUserZID());
                LogsThreadLocal.setZUID(String.valueOf(oauthTokenObj.getUserZID()));
                // The token's user is attached to the thread only when the CS handler asks for it
                // on org OAuth requests.
                if (csHandler != null && csHandler.getIsUserNeededForOrgOAuth(request)) {
                    User user2 = null;
                    if (oauthTokenObj.getUser() != null) {
                        user2 = oauthTokenObj.getUser();
                    }
                    if (user2 != null) {
                        IAMUtil.setCurrentUser(user2);
                    }
                }
                if (oauthTokenObj.getOrg() != null) {
                    IAMUtil.setCurrentOrg(oauthTokenObj.getOrg());
                }
                DoSController.controlDoS(request, response, rule);
                securityFilterConfig.getSecurityProvider().authorize(request, response, rule);

            } else {
                LOGGER.log(Level.WARNING, "AppAcc OAuth Validate Failed params :  Ticket : {0} SCOPE: {1} Remote Adress : {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oAuthTokenStr), oAuthScopeList, request.getRemoteAddr()});
                throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        } else {
            LOGGER.log(Level.WARNING, "AppAcc OAuth Validate Failed params :  Ticket : {0} SCOPE: {1} Remote Adress : {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oAuthTokenStr), oAuthScopeList, request.getRemoteAddr()});
            throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * Reads the OAuth token from the header only and rejects a missing one as INVALID_OAUTHTOKEN.
     * It then tries the token cache and falls back to a remote load, marking the result as freshly
     * validated, runs sub-scope checks when the rule requires them, and dispatches on the token's
     * zid type.
     */
    private void handleOAuthRequest(HttpServletRequest request, HttpServletResponse response, AuthHeader header, String clientZaid) throws IAMException {
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        String oAuthTokenStr = null;
        List<String> oAuthScopeList = rule.getOAuthScopeList();
        List<String> orgAuthScopeList = rule.getOrgOAuthScopeList();
        String ipAddress = request.getRemoteAddr();
        if (header != null) {
            oAuthTokenStr = header.getAuthtoken();
        }
        if (!IAMUtil.isValid(oAuthTokenStr)) {
            throw new IAMSecurityException("INVALID_OAUTHTOKEN", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        LOGGER.log(Level.FINE, "OAuth PARAMS : oAuthScopeList : {0} oAuthToken : {1} ", new Object[]{oAuthScopeList, OAuthTokenManager.maskOAuthToken(oAuthTokenStr)});
        OAuthToken oauthTokenObj;
        boolean isTicketValidated = false;
        oauthTokenObj = OAuthTokenManager.getTicket(oAuthTokenStr, oAuthScopeList, orgAuthScopeList, filterConfig.getServiceName(), ipAddress, request, rule.getOperationType(), clientZaid);

        if (oauthTokenObj == null) {
            oauthTokenObj = OAuthTokenManager.loadOAuthToken(oAuthTokenStr, oAuthScopeList, orgAuthScopeList, filterConfig.getServiceName(), ipAddress, request, rule.getOperationType(), clientZaid);
            isTicketValidated = true;
        }
        // Sub-scope checks run before credentials are set, and may themselves choose the current
        // service org or app account.
        if (isSubOAuthRequest(rule)) {
            handleOAuthSubscopeRequest(rule, oauthTokenObj, request, response);
        }
        LogsThreadLocal.setOAuthClientZID(oauthTokenObj.getClientZID());
        // USER tokens go through updateCredentials; SERVICEORG and APPACCOUNT tokens go through
        // handleAppAccountOAuthRequest.
        if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.USER) {
            handleUserOAuthRequest(oAuthTokenStr, oauthTokenObj, rule, isTicketValidated, oAuthScopeList, request, response, clientZaid);
        } else if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.SERVICEORG || oauthTokenObj.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
            handleAppAccountOAuthRequest(oAuthTokenStr, oauthTokenObj, rule, IAMUtil.TokenType.OAUTHTOKEN, oAuthScopeList, request, response);
        }
    }

    /**
     * Uses the same string as validated and thread-local token and the OAUTHTOKEN type.
     */
    private void handleUserOAuthRequest(String oAuthTokenStr, OAuthToken oauthTokenObj, ActionRule rule, boolean isTicketValidated, List<String> oAuthScopeList, HttpServletRequest request, HttpServletResponse response, String clientZaid) throws IAMException {
        handleUserOAuthRequest(oAuthTokenStr, oAuthTokenStr, oauthTokenObj, rule, IAMUtil.TokenType.OAUTHTOKEN, isTicketValidated, oAuthScopeList, request, response, clientZaid);
    }

    /**
     * Requires a token carrying a user, and forwards the token's org-user zid type and zid so
     * updateCredentials can pick that specific service org or app account.
     */
    private void handleUserOAuthRequest(String oAuthTokenStr, String threadLoaclOAuthToken, OAuthToken oauthTokenObj, ActionRule rule, IAMUtil.TokenType tokenType, boolean isTicketValidated, List<String> oAuthScopeList, HttpServletRequest request, HttpServletResponse response, String clientZaid) throws IAMException {
        // Ticket should not be null and should carry a user
        if (oauthTokenObj != null && oauthTokenObj.getUser() != null) {
            updateCredentials(oAuthTokenStr, threadLoaclOAuthToken, oauthTokenObj.getUser(), oauthTokenObj.getRoleString(), tokenType, rule, isTicketValidated, request, response, null, clientZaid, oauthTokenObj.getOrgUserZidType(), oauthTokenObj.getOrgUserZid());
        } else {
            LOGGER.log(Level.WARNING, "OAUTH Validate Failed params :  Ticket : {0} SCOPE: {1} Remote Adress  : {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oAuthTokenStr), oAuthScopeList, request.getRemoteAddr()});
            throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * Looks for the API key in this order: zapikey parameter, apiKey parameter, zapikey-scheme
     * header, then encapiKey parameter or enczapikey header, which is decrypted. A missing or
     * empty key fails with INVALID_OAUTHTOKEN, and the resolved token is dispatched like
     * handleOAuthRequest.
     */
    private void handleApiAuthRequest(HttpServletRequest request, HttpServletResponse response, String clientZaid, AuthHeader header) throws IAMException {
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        String oAuthTokenStr = null;
        List<String> oAuthScopeList = rule.getOAuthScopeList();
        List<String> orgAuthScopeList = rule.getOrgOAuthScopeList();
        String ipAddress = request.getRemoteAddr();
        oAuthTokenStr = request.getParameter("zapikey");
        oAuthTokenStr = (oAuthTokenStr == null) ? request.getParameter("apiKey") : oAuthTokenStr;
        if (oAuthTokenStr == null && (header != null && header.getScheme() == AuthHeader.Scheme.zapikey)) {
            oAuthTokenStr = header.getAuthtoken();
        }
        if (oAuthTokenStr == null && (request.getParameter("encapiKey") != null || (header != null && header.getScheme() == AuthHeader.Scheme.enczapikey))) {
            String encToken = request.getParameter("encapiKey") != null ? request.getParameter("encapiKey") : header.getAuthtoken();
            oAuthTokenStr = AccountsUtil.decrypt(encToken);
        }
        LOGGER.log(Level.FINE, "OAuth API key PARAMS : oAuthScopeList : {0} oAuthToken : {1} ", new Object[]{oAuthScopeList, IAMUtil.isValid(oAuthTokenStr) ? OAuthTokenManager.maskOAuthToken(oAuthTokenStr) : oAuthTokenStr});
        if (oAuthTokenStr == null || oAuthTokenStr.isEmpty()) {
            throw new IAMSecurityException("INVALID_OAUTHTOKEN");
        }
        OAuthToken oauthTokenObj;
        boolean isTicketValidated = false;
        oauthTokenObj = OAuthTokenManager.getApiOAuthToken(oAuthTokenStr, oAuthScopeList, orgAuthScopeList, filterConfig.getServiceName(), ipAddress, request, rule.getOperationType());
        if (oauthTokenObj == null) {
            oauthTokenObj = OAuthTokenManager.loadApiOAuthToken(oAuthTokenStr, oAuthScopeList, orgAuthScopeList, filterConfig.getServiceName(), ipAddress, request, rule.getOperationType(), clientZaid);
            isTicketValidated = true;
        }
        if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.USER) {
            // The validated-ticket argument gets an "_api" suffix (key "abc" becomes "abc_api")
            // while the thread-local ticket stays the raw key; the token type is ZAPIKEY.
            handleUserOAuthRequest(oAuthTokenStr + "_api", oAuthTokenStr, oauthTokenObj, rule, IAMUtil.TokenType.ZAPIKEY, isTicketValidated, oAuthScopeList, request, response, clientZaid);
        } else if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.SERVICEORG || oauthTokenObj.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
            handleAppAccountOAuthRequest(oAuthTokenStr + "_api", oauthTokenObj, rule, IAMUtil.TokenType.ZAPIKEY, oAuthScopeList, request, response);
        }
    }

    /**
     * Builds the zid that the CS handler uses to list sub-scopes. For users it is the current
     * ZSOID when service orgs are enabled, replaced by the ZAAID when app accounts apply (not user
     * space, zoid not -1), else the ZUID. Org tokens use the token's zid. The zid is also set as
     * remote user.
     */
    private void handleOAuthSubscopeRequest(ActionRule rule, OAuthToken token, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        boolean isSet = false;
        String zid = "";
        if (csHandler != null) {
            if (token.getZIDType() == OAuthToken.ZIDType.USER) {
                if (filterConfig.getIsSeviceOrgEnabled()) {
                    isSet = true;
                    if (token.getOrgUserZidType() == OAuthToken.ZIDType.SERVICEORG) {
                        setCurrentServiceOrg(token.getAuthToken(), IAMUtil.TokenType.OAUTHTOKEN, token.getUser().getZUID(), request, response, token.getOrgUserZid());
                    } else {
                        setCurrentServiceOrg(token.getAuthToken(), IAMUtil.TokenType.OAUTHTOKEN, token.getUser().getZUID(), request, response);
                    }
                    // Consider the ZSOID of the current ServiceOrg as ZID
                    if (IAMUtil.getCurrentServiceOrg() != null) {
                        zid = String.valueOf(IAMUtil.getCurrentServiceOrg().getZSOID());
                    }
                }
                if (filterConfig.getIsAppAccountEnabled() && !AccountsUtil.isUserSpaceRequest() && token.getUser().getZOID() != -1){
                    isSet = true;
                    if (token.getOrgUserZidType() == OAuthToken.ZIDType.APPACCOUNT) {
                        setCurrentAppAccount(token.getAuthToken(), IAMUtil.TokenType.OAUTHTOKEN, token.getUser().getZUID(), request, response, token.getOrgUserZid());
                    } else {
                        setCurrentAppAccount(token.getAuthToken(), IAMUtil.TokenType.OAUTHTOKEN, token.getUser().getZUID(), request, response);
                    }
                    // Consider the ZAAID of the current AppAccount as ZID
                    if (IAMUtil.getCurrentAppAccount() != null) {
                        zid = IAMUtil.getCurrentAppAccount().getZaaid();
                    }
                }
                if (!isSet) {
                    // Consider the ZUID of the current User as ZID
                    zid = String.valueOf(token.getUser().getZUID());
                }
            } else if (token.getZIDType() == OAuthToken.ZIDType.SERVICEORG || token.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
                // Consider the token's ZID as ZID
                zid = token.getUserZID();
            }
            ((SecurityRequestWrapper) request).addRemoteUser(zid);
            JSONArray subScope = csHandler.getOAuthSubScope(zid, request, response);
            LOGGER.log(Level.INFO, "Subscopes array returned {0}", subScope);
            // An empty or missing sub-scope list is treated as a configuration error.
            if (subScope == null || subScope.length() == 0) {
                throw new IAMSecurityException("INVALID_CONFIGURATION", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            } else {
                // Each entry needs "scopename"; its "operation" must map to an XML-configurable
                // operation or the configuration is rejected. Every scope is checked against the
                // token as a user scope for USER tokens or as an org scope for org tokens.
                OAuthTokenManager.OAuthScopeOperation ops = OAuthTokenManager.OAuthScopeOperation.getValue(rule.getOperationType());
                for (int i = 0; i < subScope.length(); i++) {
                    try {
                        JSONObject subObj = subScope.getJSONObject(i);
                        String scopeName = subObj.getString("scopename");
                        String subScopeOperationType = subObj.optString("operation");
                        OAuthTokenManager.OAuthScopeOperation subScopeOps = ops;
                        if (subScopeOperationType != null) {
                            subScopeOps = OAuthTokenManager.OAuthScopeOperation.getValue(subScopeOperationType);
                            if (subScopeOps == null || !subScopeOps.isXmlConfigurable()) {
                                throw new IAMSecurityException("INVALID_CONFIGURATION");
                            }
                        }
                        String[] oAuthUserScope = null;
                        String[] oAuthOrgScope = null;
                        if (token.getZIDType() == OAuthToken.ZIDType.USER) {
                            oAuthUserScope = new String[]{scopeName};
                        } else if (token.getZIDType() == OAuthToken.ZIDType.SERVICEORG || token.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
                            oAuthOrgScope = new String[]{scopeName};
                        }
                        OAuthTokenManager.checkForAllowedScopes(token, oAuthUserScope, oAuthOrgScope, subScopeOps);
                    } catch (JSONException e) {
                        LOGGER.log(Level.SEVERE, "Exception while parsing json for subscope handling: JSONArray returned {0}, exception trace {1}", new Object[]{subScope, e});
                        throw new IAMSecurityException("INVALID_CONFIGURATION", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                    }
                }
            }
        } else {
            LOGGER.log(Level.INFO, "For Sub scope requests CSHandler Implementation is must");
            throw new IAMSecurityException("INVALID_CONFIGURATION", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * The hash built in handleISCRequest is stored on the thread before the usual credential
     * update.
     */
    private void updateCredentialsForISCTicket(String validatedTicket, String threadLocalTicket, User user, String roleAsStr, IAMUtil.TokenType tokenType, ActionRule rule, boolean isTicketValidated, Object tokenSpecificObj, HttpServletRequest request, HttpServletResponse response, String domain, String clientZaid) throws IAMException {
        IAMUtil.setCurrentISCTicketHash((String) tokenSpecificObj);
        updateCredentials(validatedTicket, threadLocalTicket, user, roleAsStr, tokenType, rule, isTicketValidated, request, response, domain, clientZaid);
    }

    /**
     * No AuthHeader and no org-user target; updateCredentials builds the header itself unless the
     * type is PASSWORD.
     */
    private void updateCredentials(String validatedTicket, String threadLocalTicket, User user, String roleAsStr, IAMUtil.TokenType tokenType, ActionRule rule, boolean isTicketValidated, HttpServletRequest request, HttpServletResponse response, String domain, String clientZaid) throws IAMException {
        updateCredentials(validatedTicket, threadLocalTicket, null, user, roleAsStr, tokenType, rule, isTicketValidated, request, response, domain, clientZaid, null, null);
    }

    /**
     * Same, but passes the OAuth token's org-user zid type and zid through.
     */
    private void updateCredentials(String validatedTicket, String threadLocalTicket, User user, String roleAsStr, IAMUtil.TokenType tokenType, ActionRule rule, boolean isTicketValidated, HttpServletRequest request, HttpServletResponse response, String domain, String clientZaid, OAuthToken.ZIDType zidType, String orgZid) throws IAMException {
        updateCredentials(validatedTicket, threadLocalTicket, null, user, roleAsStr, tokenType, rule, isTicketValidated, request, response, domain, clientZaid, zidType, orgZid);
    }

    /**
     * Publishes an authenticated user. It applies the allowed-orgs header, sets cookie, header,
     * ticket and user thread state, then either the client-portal identities or the service-org,
     * app-account, org, principal and role setup with its authorization checks. DoS control and
     * authorize always close a call that did not return early.
     */
    private void updateCredentials(String validatedTicket, String threadLocalTicket, AuthHeader authHeader, User user, String roleAsStr, IAMUtil.TokenType tokenType, ActionRule rule, boolean isTicketValidated, HttpServletRequest request, HttpServletResponse response, String domain, String clientZaid, OAuthToken.ZIDType zidType, String orgZid) throws IAMException {
        // The header lists zoids separated by commas. With "101,202", a user in zoid 202 passes. A
        // user in 303 gets UNAUTHORIZED_ORG_NETWORK_ACCESS on required rules, and on other rules
        // returns with no credentials set and no authorize call.
        String temp = request.getHeader("X-Zoho-Allowed_Orgs");
        if (temp != null) {
            List<String> list = Arrays.asList(temp.split(","));
            String zoid = String.valueOf(user.getZOID());
            if (!list.contains(zoid)) {
                if (rule.isAuthenticationRequired()) {
                    throw new IAMSecurityException("UNAUTHORIZED_ORG_NETWORK_ACCESS");
                } else {
                    return;
                }
            }
        }
        LogsThreadLocal.setUserInfo(AuthenticationProviderImpl.encrypt(threadLocalTicket, user.getZuid()), user.getZuid(), String.valueOf(user.getZOID()));
        // For non-password tokens the validated ticket becomes the cookie value; token pairs also
        // expose their adt token, and a header is built from the user's zaid, zuid, thread-local
        // ticket and the token type's scheme.
        if (IAMUtil.TokenType.PASSWORD != tokenType) {
            IAMUtil.setCurrentCookieValue(validatedTicket);
            if (AccountsUtil.isTokenPair(validatedTicket)) {
                String dbValue = AccountsUtil.getTokenPairDBValue(validatedTicket);
                TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(dbValue, null, false);
                if (header != null) {
                    IAMUtil.setCurrentIAMTicketValue(header.getAdtToken());
                }
            }
            if (authHeader == null) {
                authHeader = new AuthHeader(user.getZaid(), String.valueOf(user.getZUID()), threadLocalTicket, tokenType.getScheme());
            }
        }
        AuthHeader.setCurrentAuthHeader(authHeader);

        IAMUtil.setCurrentTokenType(tokenType);
        IAMUtil.setCurrentTicketDomain(domain);
        IAMUtil.setCurrentUser(user);
        IAMUtil.setCurrentTicket(threadLocalTicket);
        IAMUtil.setCurrentUserInTicketCache(true);
        // Client-portal users get the handler's zid as remote user and their zuid as org user;
        // handleClientUser runs only after a fresh remote validation. This branch skips the
        // service-org, role and run-as steps below.
        if (IAMUtil.isValid(clientZaid)) {
            if (clientHandler != null) {
                Org org = AuthHeaderManager.getOrg(validatedTicket, tokenType, user.getZOID());
                String zid = clientHandler.getZid(request, org, user);
                if (zid != null) {
                    ((SecurityRequestWrapper) request).addRemoteUser(zid);
                }
                ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(user.getZUID()));
                if (isTicketValidated) {
                    clientHandler.handleClientUser(org, user, request);
                }
            }
        } else {
            // The IAMHandler's handleUser runs only for freshly validated tickets, and its
            // failures are logged without stopping the request.
            if ((isTicketValidated) && filterConfig.getIAMHandler() != null) {
                try {
                    filterConfig.getIAMHandler().handleUser(user, request, response);
                } catch (IAMException e) {
                    LOGGER.log(Level.WARNING, "", e);
                }
            }
            // An org zid carried by the OAuth token selects that exact service org or app account;
            // otherwise the account is chosen from the user's list.
            if (filterConfig.getIsSeviceOrgEnabled()) {
                if (zidType == OAuthToken.ZIDType.SERVICEORG && orgZid != null) {
                    setCurrentServiceOrg(validatedTicket, tokenType, user.getZUID(), request, response, orgZid);
                } else {
                    setCurrentServiceOrg(validatedTicket, tokenType, user.getZUID(), request, response);
                }
            }
            if (filterConfig.getIsAppAccountEnabled()) {
                if (zidType == OAuthToken.ZIDType.APPACCOUNT && orgZid != null) {
                    setCurrentAppAccount(validatedTicket, tokenType, user.getZUID(), request, response, orgZid);
                } else {
                    setCurrentAppAccount(validatedTicket, tokenType, user.getZUID(), request, response);
                }
                if ((isTicketValidated) && filterConfig.getIsAppAccountEnabled() && csHandler != null) {
                    try {
                        csHandler.handleAppAccount(IAMUtil.getCurrentAppAccount(), request, response);
                    } catch (IAMException e) {
                        LOGGER.log(Level.WARNING, "", e);
                    }
                }
            }
            // The thread is renamed to "ZUID-<zuid>-<uri>-<millis>_###_<old name>", e.g.
            // "ZUID-42-/api-<millis>_###_exec-1"; cleanupIAMCredentials restores the part after
            // "_###_".
            String threadStr = "ZUID-" + user.getZUID() + "-" + request.getRequestURI() + "-" + System.currentTimeMillis() + "_###_" + Thread.currentThread().getName();
            Thread.currentThread().setName(threadStr);

            setCurrentOrgInfo(validatedTicket, tokenType, user, request, response);
            // A run-as group applies only when the rule names the parameter and the request
            // supplies a value; it then replaces the normal principal choice.
            if (IAMUtil.isValid(rule.getRunAsGroupIdParam()) && IAMUtil.isValid(request.getParameter(rule.getRunAsGroupIdParam()))) {
                validateRunAsGroupID(request, rule, user.getZUID());
            } else {
                // Principal choice: by default the zuid or login name per is.zuid. With service
                // orgs enabled it is the ZSOID, or in migration mode the zuid or login name. With
                // app accounts enabled, outside user space and zoid not -1, it is the ZAAID, added
                // after the service-org value.
                boolean setZUIDInPrincipal = true;
                if (filterConfig.getIsSeviceOrgEnabled()) {
                    setZUIDInPrincipal = false;
                    if (IAMUtil.getCurrentServiceOrg() != null) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, "SOID Space switched for the OAuth user : {0} to the group : {1}", new Object[]{user.getZUID(), IAMUtil.getCurrentServiceOrg().getZSOID()});
                        }
                        ((SecurityRequestWrapper) request).addRemoteUser(IAMUtil.getCurrentServiceOrg().getZSOID() + "");
                    } else if (isSoidMigrationMode) {
                        ((SecurityRequestWrapper) request).addRemoteUser(filterConfig.isZuid() ? String.valueOf(user.getZUID()) : user.getLoginName());
                    }
                }
                if (filterConfig.getIsAppAccountEnabled()  && !AccountsUtil.isUserSpaceRequest() && user.getZOID() != -1) {
                    setZUIDInPrincipal = false;
                    if (IAMUtil.getCurrentAppAccount() != null) {
                        ((SecurityRequestWrapper) request).addRemoteUser(IAMUtil.getCurrentAppAccount().getZaaid());
                    }
                }
                if (setZUIDInPrincipal) {
                    ((SecurityRequestWrapper) request).addRemoteUser(filterConfig.isZuid() ? String.valueOf(user.getZUID()) : user.getLoginName());
                }
            }
            ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(user.getZUID()));
            LogsThreadLocal.setZUID(user.getZuid());
            // The role string is split on ";", so "Admin;Member" yields two roles.
            List userRole = URI.split(roleAsStr, ";");
            ((SecurityRequestWrapper) request).addRoles(userRole);
            // For cookie tickets, hitting the logout page removes the cookie but the request still
            // continues.
            if (tokenType == IAMUtil.TokenType.TICKET) {
                String uri = request.getRequestURI();
                if (uri.equals(filterConfig.getLogoutPage())) {
                    LOGGER.log(Level.FINE, "Logging out. Cookie is being removed : {0}", uri);
                    filterConfig.removeCookie(request, response);
                }
            }
            // The request is authorised if either the user's roles or the resource role from the
            // security provider satisfy the rule; otherwise it fails with UNAUTHORISED.
            String resourceRole = securityFilterConfig.getSecurityProvider().getUserRoleForResource(request, response, rule);
            if (!rule.isAuthorized(roleAsStr) && !rule.isAuthorized(resourceRole)) {
                String userPrincipalName = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
                LOGGER.log(Level.SEVERE, "Unauthorised request. USER \"{0}\" has invoked the request uri \"{1}\" from the IP \"{2}\". The configured rule is :\n{3}", new Object[]{userPrincipalName, request.getRequestURI(), request.getRemoteAddr(), rule.toString()});
                throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
            // With app accounts enabled, the current member role must also be among the rule's
            // allowed app-account roles.
            if ((filterConfig.getIsAppAccountEnabled() && !AccountsUtil.isAuthorizedAppAccRole(rule.getAppAccountMemberRoles(), AccountsUtil.getCurrentUserRole()))) {
                String userPrincipalName = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
                LOGGER.log(Level.SEVERE, "Unauthorised request for AppAccount. USER \"{0}\" has invoked the request uri \"{1}\" from the IP \"{2}\". The configured rule is :\n{3}", new Object[]{userPrincipalName, request.getRequestURI(), request.getRemoteAddr(), rule.toString()});
                throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        }
        DoSController.controlDoS(request, response, rule);
        securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
    }

    /**
     * No specific zaaid; the account is chosen from the credential.
     */
    private void setCurrentAppAccount(String tokenStr, IAMUtil.TokenType tokenType, long userZuid, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        setCurrentAppAccount(tokenStr, tokenType, userZuid, request, response, null);
    }

    /**
     * Does nothing without an IAMHandler. An org type of -1 gives AA115, and an explicit zaaid
     * that cannot be resolved gives AA120. Because the catch covers every exception, those and any
     * other failure reach the caller as AAP101. Without a zaaid a missing credential only logs,
     * possibly after marking user space.
     */
    private void setCurrentAppAccount(String tokenStr, IAMUtil.TokenType tokenType, long userZuid, HttpServletRequest request, HttpServletResponse response, String zaaid) throws IAMException {
        if (this.filterConfig.getIAMHandler() == null) {
            return;
        }
        try {
            if (IAMFilterConfigurations.getOrgType() == -1) {
                throw new IAMException(IAMException.IAMErrorCode.AA115);
            } else {
                if (zaaid != null) {
                    Credential credential = AuthHeaderManager.getAppAccountDetails(IAMFilterConfigurations.getOrgType(), tokenStr, tokenType, userZuid, zaaid);
                    if (credential != null) {
                        setCurrentAppAccount(credential, userZuid, request);
                    } else {
                        LOGGER.log(Level.WARNING, "Unable to get AppAccount from IAM :: ");
                        throw new IAMException(IAMException.IAMErrorCode.AA120);
                    }
                } else {
                    Credential credential = AuthHeaderManager.getAppAccountDetails(IAMFilterConfigurations.getOrgType(), tokenStr, tokenType, userZuid);
                    if (credential != null) {
                        setCurrentAppAccount(credential, userZuid, request);
                    } else {
                        if(csHandler != null && csHandler.isUserSpace(request, String.valueOf(userZuid))) {
                            AccountsUtil.setUserSpace(true);
                        }
                        LOGGER.log(Level.WARNING, "Unable to get AppAccount from IAM :: ");
                    }
                }

            }

        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to set AppAccount Ticket INF :: " + userZuid + tokenType, e);
            throw new IAMException(IAMException.IAMErrorCode.AAP101, e);
        }
    }

    /**
     * No explicit zsoid; the service org is chosen from the user's list.
     */
    private void setCurrentServiceOrg(String tokenStr, IAMUtil.TokenType tokenType, long userZuid, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        setCurrentServiceOrg(tokenStr, tokenType, userZuid, request, response, null);
    }

    /**
     * Does nothing without an IAMHandler, and a service-org type of -1 gives SORG101. An explicit
     * zsoid must resolve (else SORG108) and be enabled (else SORG111). The zuid and zsoid are
     * stored as request attributes so the error handling can read them.
     */
    private void setCurrentServiceOrg(String tokenStr, IAMUtil.TokenType tokenType, long userZuid, HttpServletRequest request, HttpServletResponse response, String zsoid) throws IAMException {
        if (filterConfig.getIAMHandler() == null) {
            return;
        }

        if (filterConfig.getSeviceOrgType() == -1) {
            throw new IAMException(IAMException.IAMErrorCode.SORG101);
        }

        if (zsoid != null) {
            ServiceOrg sOrg = AuthHeaderManager.getServiceOrg(tokenStr, tokenType, userZuid, filterConfig.getSeviceOrgType(), IAMUtil.getLong(zsoid));
            if (sOrg == null) {
                throw new IAMException(IAMException.IAMErrorCode.SORG108);
            } else {
                IAMUtil.setCurrentServiceOrg(sOrg);
                LogsThreadLocal.setCurrentOrgId(String.valueOf(sOrg.getZSOID()));
                if (!sOrg.isEnabled()) {
                    LOGGER.log(Level.WARNING, "User `{0}` is not allowed to access inactive ServiceOrg `{1}`", new Object[]{userZuid, sOrg.getZSOID()});
                    request.setAttribute("com.adventnet.iam.IAMException.SORG111.zuid", userZuid);
                    request.setAttribute("com.adventnet.iam.IAMException.SORG111.zsoid", sOrg.getZSOID());
                    throw new IAMException(IAMException.IAMErrorCode.SORG111);
                }
            }
        } else {
            ServiceOrg[] serviceOrgs = AuthHeaderManager.getServiceOrgs(tokenStr, tokenType, userZuid, filterConfig.getSeviceOrgType());
            setCurrentServiceOrg(serviceOrgs, userZuid, request);
        }
    }

    /**
     * Only org users get an org: the IAMHandler sees a non-null org, and the org and its policy
     * are set on the thread even when the lookups return null.
     */
    private void setCurrentOrgInfo(String tokenStr, IAMUtil.TokenType tokenType, User user, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        if (user.isOrgUser()) {
            Org org = AuthHeaderManager.getOrg(tokenStr, tokenType, user.getZOID());
            if (org != null && filterConfig.getIAMHandler() != null) {
                filterConfig.getIAMHandler().handleOrg(org, request, response);
            }
            IAMUtil.setCurrentOrg(org);
            OrgPolicy orgPolicy = AuthHeaderManager.getOrgPolicy(tokenStr, tokenType, user.getZOID());
            IAMUtil.setCurrentOrgPolicy(orgPolicy);
        }
    }

    /**
     * Completes the oauthorize exchange. With a temporary ticket it is traded for a token pair and
     * the cookie is set. Without one, an existing cookie is validated remotely, and failing that
     * the caller is sent to the oauthorize callback. Ajax callers get TRUE or FALSE instead of
     * redirects.
     */
    private void handleTemporaryTokenForTokenPair(HttpServletRequest request, HttpServletResponse response, String ticket, boolean isAjax, String czaid) throws Exception {
        boolean isClientUser = IAMUtil.isValid(czaid);
        // The redirect target is resolved first, so a bad state parameter throws before any token
        // work, even for Ajax calls.
        String redirecturl = getRedirectUrl(request, response);
        String cookieTicket;

        //if it is a temporary token.
        if (IAMUtil.isValid(ticket)) {
            String tokenPair = IAMProxy.getInstance().getAuthAPI(czaid).validateTokenPairTempTicket(ticket, request.getServerName());
            boolean isSuccess = false;
            if (IAMUtil.isValid(tokenPair)) {
                // The validated value must split on ":" into more than three parts. For "z:x:t:1",
                // ids[0] is the zaid, ids[2] the token and ids[3] the remember value used for the
                // cookie; shorter values leave isSuccess false.
                String[] ids = tokenPair.split(":");
                if (ids.length > 3) {
                    String zaid = ids[0];
                    TokenPairManager.TokenPairAuthHeader tokenPairAuth = TokenPairManager.TokenPairAuthHeader.getInstance(zaid, ids[2], request.getServerName(), isClientUser);
                    TokenPairManager tpm = new TokenPairManager(zaid, isClientUser);
                    // The cookie domain follows the redirect URL's domain, and the secure flag is
                    // decided from the zaid and the request URL.
                    tpm.setCookieDomain(IAMUtil.getDomain(redirecturl));
                    tpm.addAuthHeader(tokenPairAuth);
                    int remember = IAMUtil.getInt(ids[3]);
                    boolean isSecure = IAMUtil.isSecure(IAMUtil.getLong(zaid), request.getRequestURL().toString());
                    tpm.setCookie(request, response, remember, isSecure);
                    isSuccess = true;
                }
            }
            if (isAjax) {
                response.getWriter().print(isSuccess ? "TRUE" : "FALSE");
            } else {
                // Non-Ajax callers are redirected to the target whether or not the exchange
                // succeeded.
                response.sendRedirect(IAMUtil.removeHTTPSplittingChar(redirecturl));
            }
        } else {
            TokenPairManager.TokenPairAuthHeader cookieTokenPairAuth = TokenPairManager.initTokenPairAuthHeaderFromCookie(request, czaid, isClientUser);
            cookieTicket = cookieTokenPairAuth != null ? cookieTokenPairAuth.getAuthtoken() : null;
            if (IAMUtil.isValid(cookieTicket)) {
                String ipAddress = request.getRemoteAddr();
                Ticket ct = IAMProxy.getInstance().getAuthAPI(czaid).validate(cookieTicket, IAMProxy.getServiceName(), request.getServerName(), ipAddress, null, isClientUser, czaid, request.getHeader("X-MDM-Token"));
                if (ct != null) {
                    if (isAjax) {
                        response.getWriter().print("TRUE");
                    } else {
                        response.sendRedirect(IAMUtil.removeHTTPSplittingChar(redirecturl));
                    }
                    return;
                }
            }
            if (isAjax) {
                response.getWriter().print("FALSE");
            } else {
                // The callback goes to the client server for client users, otherwise to the IAM
                // server, with the original query string appended.
                redirecturl = (isClientUser ? IAMProxy.getClientServerURL() : IAMProxy.getIAMServerURL()) + "/oauthorize/callback?" + request.getQueryString();
                response.sendRedirect(redirecturl);
            }
        }
    }

    private String getRedirectUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A state parameter becomes the redirect only if its domain equals the request's server
        // name. The exception is when exclusion is enabled and the server name ends with the
        // configured domain. For example, server a.b with a state on host c.d throws
        // SecurityException; without state the service's web URL is used.
        String state = request.getParameter("state");
        String redirecturl;
        if (IAMUtil.isValid(state)) {
            redirecturl = state;
            // Domain validation can be skipped for a configured domain
            boolean excludeDomainValidation = false;
            if ("true".equals(IAMProxy.getProperty("exclude.tptmpticket.domain.validation", "false"))) {
                String excludedDomain = IAMProxy.getProperty("exclude.tptmpticket.domain.validation.domain", null);
                excludeDomainValidation = IAMUtil.isValid(excludedDomain) && request.getServerName().endsWith(excludedDomain);
            }
            if (!excludeDomainValidation && !request.getServerName().equals(IAMUtil.getDomain(redirecturl))) {
                throw new SecurityException("Invalid redirect URL");
            }
        } else {
            redirecturl = filterConfig.getService().getWebUrl();
        }
        return redirecturl;
    }

    /**
     * Handles ISC Request using an iscticket
     */
    public void handleISCRequest(HttpServletRequest request, HttpServletResponse response, AuthHeader header) throws Exception {
        // Validates ISC tickets and API authtokens. ISC rules read iscticket with iscscope (or
        // iscservicename); API rules read the authtoken from the header, then authtoken, then
        // AUTHTOKEN, with the rule's API scope. An incomplete ISC pair falls back to a complete
        // API pair, which turns off internal-only mode.
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        String iscTicket = null;
        String iscScope = null;
        String apiAuthToken = null;
        String apiScope = null;
        String ipAddress = request.getRemoteAddr();
        boolean isInternalAccessOnly = true;
        if (rule.isISC()) {
            iscTicket = request.getParameter("iscticket");
            iscScope = IAMUtil.isValid(request.getParameter("iscscope")) ? request.getParameter("iscscope") : request.getParameter("iscservicename");
        }
        if (rule.isAPI()) {
            if (header != null) {
                apiAuthToken = header.getAuthtoken();
            }
            if (!IAMUtil.isValid(apiAuthToken)) {
                apiAuthToken = request.getParameter("authtoken");
                if (!IAMUtil.isValid(apiAuthToken)) {
                    apiAuthToken = request.getParameter("AUTHTOKEN");
                }
            }
            apiScope = rule.getAPIScope();
        }
        LOGGER.log(Level.FINE, "ISC/API PARAMS : apiScope : {0} apiAuthToken : {1} iscScope : {2} iscTicket : {3}", new Object[]{apiScope, TicketManager.maskTicket(apiAuthToken), iscScope, TicketManager.maskTicket(iscTicket)});
        String ticketReferer = TicketManager.maskTicket(iscTicket);
        // Error cases: a ticket without its scope gives INVALID_SCOPE, and no ticket at all gives
        // INVALID_ISCTICKET.
        if (!IAMUtil.isValid(iscTicket) || !IAMUtil.isValid(iscScope)) {
            if (IAMUtil.isValid(apiAuthToken) && IAMUtil.isValid(apiScope)) {
                isInternalAccessOnly = false;
                iscTicket = apiAuthToken;
                iscScope = apiScope;
            } else {
                if (IAMUtil.isValid(iscTicket) || IAMUtil.isValid(apiAuthToken)) {
                    if ((IAMUtil.isValid(iscTicket) && !IAMUtil.isValid(iscScope)) || (IAMUtil.isValid(apiAuthToken) && !IAMUtil.isValid(apiScope))) {
                        LOGGER.log(Level.WARNING, "INVALID ISC/API SCOPE : apiScope : {0} iscScope : {1}", new Object[]{apiScope, iscScope});
                        throw new IAMSecurityException("INVALID_SCOPE", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                    } else {
                        LOGGER.log(Level.WARNING, "ISC/API PARAMS MISSING : apiScope : {0} apiAuthToken : {1} iscScope : {2} iscTicket : {3}", new Object[]{apiScope, TicketManager.maskTicket(apiAuthToken), iscScope, ticketReferer});
                        throw new IAMSecurityException("ISC_PARAMS_MISSING", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                    }
                } else {
                    LOGGER.log(Level.WARNING, "INVALID ISC/API TICKET : apiAuthToken : {0} iscTicket : {1}", new Object[]{TicketManager.maskTicket(apiAuthToken), ticketReferer});
                    throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
            }
        }
        // Internal ISC calls must come from a private address and carry an isczuid; a value of -1
        // is treated as missing. API authtokens skip both checks and may pass -1 on.
        long zuid = IAMUtil.getLong(request.getParameter("isczuid"));
        // Validating the compulsory params.
        if (isInternalAccessOnly) {
            if (!IAMUtil.isPrivateIP(request)) {
                throw new IAMSecurityException("INTERNAL_IP_ACCESS_ONLY", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
            if (zuid == -1) {
                LOGGER.log(Level.WARNING, "ISCZUID INVALID : {0}", zuid);
                throw new IAMSecurityException("INVALID_ISCZUID", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        }
        boolean isTicketValidated = false;
        // Cache lookup first; only a remote load counts as freshly validated.
        Ticket iscTicketObj = ISCTicketManager.getTicket(iscTicket, zuid, filterConfig.getServiceName(), iscScope, isInternalAccessOnly, ipAddress);
        if (iscTicketObj == null) {
            iscTicketObj = ISCTicketManager.loadISCTicket(iscTicket, zuid, filterConfig.getServiceName(), iscScope, isInternalAccessOnly, request);
            isTicketValidated = true;
        }
        if (iscTicketObj != null) {
            // The hash joins ticket, zuid, scope and mode with "-ZISC-", e.g.
            // "t-ZISC-42-ZISC-s-ZISC-true". Internal calls get the ISCTICKET type and API calls
            // AUTHOKEN.
            String iscHash = iscTicket + "-ZISC-" + zuid + "-ZISC-" + iscScope + "-ZISC-" + isInternalAccessOnly;
            IAMUtil.TokenType tokType = isInternalAccessOnly ? IAMUtil.TokenType.ISCTICKET : IAMUtil.TokenType.AUTHOKEN;
            updateCredentialsForISCTicket(iscTicket, iscTicket, iscTicketObj, iscTicketObj.getRoles(), tokType, rule, isTicketValidated, iscHash, request, response, iscTicketObj.getDomain(), null);
        } else {
            LOGGER.log(Level.WARNING, "ISC Validate Failed ISC/API params :  Ticket : {0} SCOPE: {1} INTERNAL : {2}", new Object[]{ticketReferer, iscScope, isInternalAccessOnly});
            throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * With a CS handler, the handler picks the zaaid (and may mark user space); without one, an
     * account is chosen only when exactly one exists. When nothing is chosen only an info log
     * follows. Otherwise the org id is logged and thread credentials include the matching account
     * member.
     */
    private void setCurrentAppAccount(Credential credential, long zuid, HttpServletRequest request) throws IAMException {
        if (credential != null) {
            AppAccount[] appAccountArr = credential.getAppAccounts();
            AppAccount currentAppAcc = null;
            String zaaid;
            if (csHandler != null) {
                if(csHandler.isUserSpace(request, String.valueOf(zuid))) {
                    AccountsUtil.setUserSpace(true);
                }
                zaaid = csHandler.getCurrentAppAccount(request, appAccountArr, String.valueOf(zuid), credential.getDefaultAppAccountID());
                currentAppAcc = credential.getAppAccountForZaaid(zaaid);
            } else if (appAccountArr != null && appAccountArr.length == 1) {
                currentAppAcc = appAccountArr[0];
            }
            if (currentAppAcc == null) {
                String currentAppDetails;
                if (appAccountArr == null) {
                    currentAppDetails = " Appaccount null";
                } else {
                    currentAppDetails = " Appaccount Size : " + appAccountArr.length;
                }
                LOGGER.log(Level.INFO, "Unable to get current AppAccount " + zuid + currentAppDetails);
            } else {
                LogsThreadLocal.setCurrentOrgId(currentAppAcc.getZaaid());
                IAMUtil.setThreadCredentials(credential, currentAppAcc, credential.getAccountMember(currentAppAcc, zuid));
            }
        }
    }

    /**
     * In multi-service-org mode the IAMHandler picks a zsoid that must be in the list (else Z120);
     * a null pick only logs. In single mode more than one org gives SORG106. Whatever service org
     * is then current, including one set earlier on the thread, must be enabled or SORG111 is
     * raised.
     */
    private void setCurrentServiceOrg(ServiceOrg[] serviceOrgs, long zuid, HttpServletRequest request) throws IAMException {
        if (serviceOrgs != null) {
            if (!filterConfig.getIsSingleSeviceOrg()) {
                String zsoid = filterConfig.getIAMHandler().getCurrentServiceOrg(request, serviceOrgs);
                ServiceOrg currentServiceOrg = null;
                for (ServiceOrg sorg : serviceOrgs) {
                    if (sorg.getZsoid().equals(zsoid)) {
                        currentServiceOrg = sorg;
                        break;
                    }
                }
                if (zsoid != null && currentServiceOrg == null) {
                    throw new IAMException(IAMException.IAMErrorCode.Z120);
                }
                if (currentServiceOrg != null) {
                    IAMUtil.setCurrentServiceOrg(currentServiceOrg);
                } else {
                    LOGGER.log(Level.WARNING, "IAMHandler.getCurrentServiceOrg method doesn't return Current ServiceOrg.");
                }

            } else {
                if (serviceOrgs.length > 1) {
                    LOGGER.log(Level.WARNING, "{0}. ZUID : {1}, ServiceOrgs : {2}", new Object[]{IAMException.IAMErrorCode.SORG106.getDescription(), zuid, Arrays.asList(serviceOrgs)});
                    throw new IAMException(IAMException.IAMErrorCode.SORG106);
                } else {
                    IAMUtil.setCurrentServiceOrg(serviceOrgs[0]);
                }
            }
        }
        ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
        if (currentServiceOrg != null) {
            LogsThreadLocal.setCurrentOrgId(String.valueOf(currentServiceOrg.getZSOID()));
        }
        if (currentServiceOrg != null && !currentServiceOrg.isEnabled()) {
            LOGGER.log(Level.WARNING, "User `{0}` is not allowed to access inactive ServiceOrg `{1}`", new Object[]{zuid, currentServiceOrg.getZSOID()});
            request.setAttribute("com.adventnet.iam.IAMException.SORG111.zuid", zuid);
            request.setAttribute("com.adventnet.iam.IAMException.SORG111.zsoid", currentServiceOrg.getZSOID());
            throw new IAMException(IAMException.IAMErrorCode.SORG111);
        }
    }

    // validate the run as group id with the current user
    public void validateRunAsGroupID(HttpServletRequest request, ActionRule rule, long zuid) {
        // The group type comes from the type parameter when given, otherwise from a lookup.
        // App-account types are checked with the app-account API and others with the service-org
        // API. On success the group id becomes remote user and the current user is replaced by the
        // group's user. Any exception, or a failed check, ends in UNAUTHORISED.
        String runAsGIDStr = request.getParameter(rule.getRunAsGroupIdParam()), runAsGIDTypeStr = request.getParameter(rule.getRunAsGroupTypeParam()), serviceName = request.getParameter("servicename");
        long runAsZGID = IAMUtil.getLong(runAsGIDStr);
        int groupType = -1;
        boolean runAsGroupAuthorized = false;
        try {
            if (runAsGIDTypeStr != null) { // If grouptype is given, it need not be looked up
                groupType = IAMUtil.getInt(runAsGIDTypeStr);
            } else {
                groupType = IAMProxy.getInstance().getServiceOrgAPI().getRunAsGroupServiceOrgType(runAsZGID);
            }
            boolean isValidRunAsGroup = false;
            if (AccountsConstants.OrgType.isAppAccountType(groupType)) {
                isValidRunAsGroup = IAMProxy.getInstance().getAppAccountVOAPI().validateRunAsAppAccount(groupType, runAsZGID, zuid);

            } else {
                isValidRunAsGroup = IAMProxy.getInstance().getServiceOrgAPI().validateRunAsGroup(groupType, runAsZGID, zuid);
            }
            if (isValidRunAsGroup) {
                ((SecurityRequestWrapper) request).addRemoteUser(runAsZGID + "");
                IAMUtil.setCurrentUser(IAMProxy.getInstance().getUserAPI().getUser(runAsZGID));
                runAsGroupAuthorized = true;
            }
        } catch (Exception gex) {
            LOGGER.log(Level.WARNING, null, gex);
        }
        if (!runAsGroupAuthorized) {
            LOGGER.log(Level.SEVERE, "Unauthorised request for Group runas-groupid-param : {0}, runas-grouptype-param : {1} - {2}. USER \"{3}\" has invoked the request uri \"{4}\" from the IP \"{5}\". The configured rule is :\n{6}", new Object[]{runAsGIDStr, runAsGIDTypeStr, groupType, zuid, request.getRequestURI(), request.getRemoteAddr(), rule.toString()});
            throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * Applies the security properties in order: IAM server URLs and system properties, handlers,
     * service name, pages and flags, cache validities. IAMProxy is reset last, after all system
     * properties above are set.
     */
    public void initProperties() throws Exception {
        Properties properties = securityFilterConfig.getSecurityProperties();

        if (properties.containsKey("com.adventnet.iam.internal.server")) {
            String internalServer = properties.getProperty("com.adventnet.iam.internal.server");
            IAMProxy.setIAMInternalServerURL(internalServer);
            System.setProperty("com.adventnet.iam.internal.server", internalServer);
            // The resource server is the internal server plus "accounts/resource", with a "/"
            // inserted only when the base lacks a trailing slash.
            String restServer = internalServer + (internalServer.endsWith("/") ? "" : "/") + "accounts/resource";
            System.setProperty("com.zoho.resource.accounts.server", restServer);
        }
        URI.setTransferer(new AccountsTransferer());

        if (properties.containsKey("com.adventnet.iam.apikey")) {
            System.setProperty("com.adventnet.iam.apikey", properties.getProperty("com.adventnet.iam.apikey"));
        }

        /**
         * This is used to create an instance of the IAMHandler
         */
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Handlers are loaded through the context class loader and built with their no-arg
        // constructor; a missing class or constructor fails initialisation.
        String handlerClass = properties.getProperty("com.adventnet.iam.handler");
        if (handlerClass != null) {
            filterConfig.setIAMHandler((IAMHandler) classLoader.loadClass(handlerClass).newInstance());
        }
        String clientHandlerClass = properties.getProperty("com.zoho.client.handler");
        if (clientHandlerClass != null) {
            clientHandler = (ClientHandler) classLoader.loadClass(clientHandlerClass).newInstance();
            clientHandler.init(properties);
        }
        String csHandlerClass = properties.getProperty("com.zoho.cs.handler");
        if (csHandlerClass != null) {
            csHandler = (CSHandler) classLoader.loadClass(csHandlerClass).newInstance();
        }
        String zoHandlerClass = properties.getProperty("com.zoho.zohoone.handler");
        if (zoHandlerClass != null) {
            zoHandler = (ZohoOneHandler) classLoader.loadClass(zoHandlerClass).newInstance();
        }
        String ediscHandlerName = properties.getProperty("com.zoho.ediscovery.handler");
        if (IAMUtil.isValid(ediscHandlerName)) {
            EDiscoveryRequestHandler.init(ediscHandlerName);
        }

        /**
         * This is used to detect the service to use this filter
         */
        if (properties.containsKey("service.name")) {
            // A configured service name also seeds the "service.name" system property when that is
            // unset; without the property, the system property is used as the service name.
            filterConfig.setServiceName(properties.getProperty("service.name"));
            IAMProxy.setServiceName(properties.getProperty("service.name"));
            if (System.getProperty("service.name") == null) {
                System.setProperty("service.name", filterConfig.getServiceName());
            }
        } else {
            filterConfig.setServiceName(System.getProperty("service.name"));
        }
        URI.setCurrentAppName(filterConfig.getServiceName());

        if (securityFilterConfig.isDevelopmentMode()) {
            URI.setDevelopmentMode(securityFilterConfig.isDevelopmentMode());
        }

        if (properties.containsKey("login.page")) {
            filterConfig.setLoginPage(properties.getProperty("login.page"));
        }

        if (properties.containsKey("logout.page")) {
            filterConfig.setLogoutPage(properties.getProperty("logout.page"));
        }

        if (properties.containsKey("is.zuid")) {
            filterConfig.setisZuid("true".equals(properties.getProperty("is.zuid")));
        }

        if(properties.containsKey("disable.ie.nocache")) {
            filterConfig.setIECacheDisabled("true".equals(properties.getProperty("disable.ie.nocache")));
        }

        if (properties.containsKey("enable.currentuser.cache")) {
            System.setProperty("enable.currentuser.cache", properties.getProperty("enable.currentuser.cache"));
        }

        if(IAMUtil.isValid(properties.getProperty("com.adventnet.iam.cryptolendelim"))) {
            CryptoUtil.setLengthDelimiter(properties.getProperty("com.adventnet.iam.cryptolendelim"));
        }

        if (properties.containsKey("ticket.cache.validity")) {
            // Values are in seconds; a non-numeric value makes parseInt throw, which init reports
            // as a ServletException.
            setTicketCacheValidity(Integer.parseInt(properties.getProperty("ticket.cache.validity")));
        }

        if (properties.containsKey("iscticket.cache.validity")) {
            setISCTicketCacheValidity(Integer.parseInt(properties.getProperty("iscticket.cache.validity")));
        }
        if (properties.containsKey("soid.migration.mode")) {
            isSoidMigrationMode = "true".equals(properties.getProperty("soid.migration.mode"));
        }
        if (properties.containsKey("use.iam.login")) {
            filterConfig.setRedirectToIAMLogin("true".equals(properties.getProperty("use.iam.login")));
        }
        LOGGER.log(Level.INFO, "\n\n\n\nSECURITY_INFO_STATEMENT - SecurityFilterProperties initialized\n\n\n\n");
        IAMProxy.resetIAMProxyInstance();
    }

    /**
     * Restores the thread name by keeping what follows "_###_" (5 characters), so
     * "ZUID-42-/x-<millis>_###_exec-1" becomes "exec-1". The request reset sits in its own try so
     * it runs even if the first cleanup fails.
     */
    public void cleanupIAMCredentials(HttpServletRequest request) {
        try {
            IAMUtil.cleanupThreadCredentials();
            String threadName = Thread.currentThread().getName();
            int idx = -1;
            if ((threadName != null) && (idx = threadName.indexOf("_###_")) != -1) {
                Thread.currentThread().setName(threadName.substring(idx + 5));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while cleaning up credentials", e);
        }

        try {
            IAMUtil.setCurrentRequest(null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while setting the current request as null", e);
        }
    }

    public boolean isTrustedIP(HttpServletRequest request) {
        return IAMUtil.isTrustedIP(request.getRemoteAddr());
    }

    /**
     * Any failure reading the token-pair cookie is logged and reported as null.
     */
    public String GET_IAM_COOKIE(HttpServletRequest request) // No I18N
	{
        try {
            return IAMUtil.GET_TOKENPAIR_COOKIE(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            return null;
        }
    }

    /**
     * A null label uses the default key; otherwise the labelled key decrypts the value.
     */
    public String decrypt(String decrypt_label, String parameterValue) throws Exception {
        if (decrypt_label != null) {
            return CryptoUtil.decrypt(decrypt_label, parameterValue, false);
        }
        return CryptoUtil.decrypt(parameterValue, false);
    }

    public String getIAMCookieDomain() // No I18N
	{
        return IAMProxy.getIAMCookieDomain();
    }

    public String getCookieDomain(String domain) {
        return IAMUtil.getCookieDomain(domain);
    }

    public String getRemoteAddr(HttpServletRequest request, String remoteIp) {
        // The load-balancer header (name configurable, default "LB_SSL_REMOTE_IP") is trusted only
        // when the direct peer is a known load-balancer SSL address and its value parses as an IP;
        // otherwise the peer address is returned.
        String LBHeader = request.getHeader(IAMProxy.getProperty("lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP"));
        String ipAddress = ((LBHeader != null) && IAMProxy.getInstance().isLBSSLIP(remoteIp)) ? LBHeader : remoteIp;
        return IAMUtil.isIP(ipAddress) ? ipAddress : remoteIp;
    }

    public String sha512Hex(String input) {
        return CryptoUtil.sha512Hex(input);
    }

    /**
     * This method is used to get an valid token from cookie, Also for API authentication cookie will be used only in safe mode
     */
    private String getCSRFValidatedCookieTicket(String cookieTicket, String queryTicket, ActionRule rule, HttpServletRequest request, HttpServletResponse response) {
        // An explicit query ticket means the cookie is ignored. A cookie is accepted on GET when
        // GET CSRF checks are disabled, or when the rule is CSRF-protected or its CSRF token
        // validates (the response is then flagged as cookie-authenticated). An optional GET falls
        // back to anonymous, and anything else fails with INVALID_TICKET.
        if (IAMUtil.isValid(queryTicket)) {
            return null;
        }
        if (IAMUtil.isValid(cookieTicket)) {
            if (securityFilterConfig.isCSRFCheckDisabledForGetApi() && "get".equalsIgnoreCase(request.getMethod())) {
                return cookieTicket;
            } else if (rule.isCSRFProtected() || rule.validateCSRFToken((SecurityRequestWrapper) request, response)) {
                ((SecurityResponseWrapper) response).setApiAuthenticatedViaCookie();
                return cookieTicket;
            } else if (rule.isOptionalURL() && "get".equalsIgnoreCase(request.getMethod())) {
                return null;
            }
            throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        } else {
            return null;
        }
    }

    /**
     * This method is used to set the cache validity in milliseconds for ticket
     * cache
     *
     * @param seconds time in seconds
     */
    public void setTicketCacheValidity(int seconds) {
        // Seconds are converted to milliseconds in int arithmetic, so values above 2147483 seconds
        // overflow.
        TicketManager.setTicketCacheValidity(seconds * 1000);
    }

    /**
     * This method is used to set the cache validity in milliseconds for iscticket
     * cache
     *
     * @param seconds time in seconds
     */
    public void setISCTicketCacheValidity(int seconds) {
        // Same conversion for the ISC ticket cache, with the same int range.
        ISCTicketManager.setTicketCacheValidity(seconds * 1000);
    }

    private boolean handleCORS(HttpServletRequest request, HttpServletResponse response, String uri, ActionRule rule) throws IOException {
        // Cross-service URIs are answered entirely here; a DoS rejection is written as an error
        // response, and true is returned in both cases so the chain stops.
        if (HandlerInvoker.isCrossServiceRequest(uri)) {
            try {
                DoSController.controlDoS(request, response, rule);
            } catch (IAMSecurityException ex) {
                HandlerInvoker.handleSecurityException(request, response, ex);
                return true;
            }
            HandlerInvoker.handleCrossServiceRequst(csHandler, request, response);
            return true;
        }
        return false;
    }

    public long getUserRegisteredTime(String ticket) {
        // The cached ticket is tried first, then the user API; -1 is returned for an empty ticket
        // or an unknown user.
        if (IAMUtil.isValid(ticket)) {
            User user = TicketManager.getTicket(ticket, IAMUtil.getCurrentRequest(), null);
            if (user == null) {
                try {
                    user = IAMProxy.getInstance().getUserAPI().getTicketUser(ticket);
                } catch (IAMException e) {
                    LOGGER.log(Level.SEVERE, "INVALID TICKET");
                }
            }
            if (user != null) {
                return user.getRegisteredTime();
            }
        }
        return -1;
    }

    public long getUserRegisteredTime(String ticket, HttpServletRequest request, HttpServletResponse response) {
        if (IAMUtil.isValid(ticket)) {
            // Unlike the one-argument form, an unresolvable ticket clears both token-pair cookies
            // for the server name and throws INVALID_TICKET.
            User user = TicketManager.getTicket(ticket, IAMUtil.getCurrentRequest(), null);
            if (user == null) {
                try {
                    user = IAMProxy.getInstance().getUserAPI().getTicketUser(ticket);
                } catch (IAMException e) {
                    LOGGER.log(Level.SEVERE, "INVALID TICKET");
                }
            }
            if (user != null) {
                return user.getRegisteredTime();
            } else {
                IAMUtil.removeCookie(AccountsConfiguration.IAM_ADT_COOKIE_NAME.toStringValue(), request.getServerName(), response);
                IAMUtil.removeCookie(AccountsConfiguration.IAM_BDT_COOKIE_NAME.toStringValue(), request.getServerName(), response);
                throw new IAMSecurityException("INVALID_TICKET");
            }
        }
        return -1;
    }

    public String encrypt(String password, String salt, String algorithm) {
        // "MD5" selects MD5 and any other non-empty algorithm name selects SHA512; a null or empty
        // name uses IAMUtil's default.
        if (IAMUtil.isValid(algorithm)) {
            if ("MD5".equals(algorithm)) {
                return IAMUtil.encrypt(password, salt, IAMUtil.EncryptionAlgorithm.MD5);
            }
            return IAMUtil.encrypt(password, salt, IAMUtil.EncryptionAlgorithm.SHA512);
        }

        return IAMUtil.encrypt(password, salt);
    }

    /**
     * Static plain HashMap shared by every instance, keyed by service name or "service_label";
     * replaced wholesale by the clear-cache paths.
     */
    private static Map<String, String> publicKeyMap = new HashMap<String, String>();

    @Override
    public String getServicePublicKey(String serviceName) {
        // The first lookup per service goes to the service API, and later ones are served from the
        // map until it is replaced.
        if (publicKeyMap.containsKey(serviceName)) {
            return publicKeyMap.get(serviceName);
        }
        String publicKey = IAMProxy.getInstance().getServiceAPI().getService(serviceName).getPublicKey();
        publicKeyMap.put(serviceName, publicKey);
        return publicKey;
    }

    @Override
    public String getServicePublicKey(String serviceName, String keyLabel) {
        // A failed fetch is logged and returns null without caching, so the next call tries again.
        if (publicKeyMap.containsKey(serviceName + "_" + keyLabel)) {
            return publicKeyMap.get(serviceName + "_" + keyLabel);
        }
        String publicKey = null;
        try {
            publicKey = IAMProxy.getInstance().getServiceAPI().getServicePublicKey(serviceName, keyLabel);
        } catch (IAMException e) {
            String log = "Exception while fetching public key for service " + serviceName + " label " + keyLabel; // No I18N
            LOGGER.log(Level.WARNING, log, e);
        }
        if (publicKey != null) {
            publicKeyMap.put(serviceName + "_" + keyLabel, publicKey);
        }
        return publicKey;
    }

    /**
     * Delegates with the zuid as text.
     */
    public static String encrypt(String ticket, long zuid) {
        return encrypt(ticket, String.valueOf(zuid));
    }

    public static String encrypt(String ticket, String zid) {
		// Hashes the first half of the ticket (integer division) joined to the zid with "_", using
		// MD5, and returns 32 lowercase hex characters. For example, "abcdef" with zid 7 hashes
		// "abc_7". A null ticket or any failure gives null.
		if (ticket != null) {
			try {
				ticket = ticket.substring(0, ((ticket.length()) / 2));
				ticket = ticket + "_" + zid;
				byte[] p = ticket.getBytes("UTF-8"); // No I18N
				MessageDigest md = CodecUtil.MD5();
				md.reset();
				md.update(p);
				return STRING(md.digest());
			} catch (Exception e) {
				Logger.getLogger(AuthenticationProviderImpl.class.getName()).log(Level.WARNING, null, e);
				return null;
			}
		}
		return null;
    }
    /**
     * Filled lazily by getRequestComponentBlackListPatterns and reset to null, together with the
     * flag below, by the clear paths.
     */
    private static Map<String, String> requestFirewallPatterns = null;
    private static boolean isRequestFirewallPatternsUpdated = false;
    /**
     * Size limit and eviction batch for the per-user trusted-domain pattern cache.
     */
    static final int MAX_ENTRIES = 5000;
    static final int EVICTION_BATCH_SIZE = 500;

    private void addRequestFirewallPatterns(String key, String value) {
        // Null keys or values are skipped, so unset configurations never appear in the map.
        if (key != null && value != null) {
            if (requestFirewallPatterns == null) {
                requestFirewallPatterns = new HashMap<>();
            }
            requestFirewallPatterns.put(key, value);
        }
    }

    private void addServiceRequestFirewallPatterns() {
        // The service named "AaaServer" gets no service-level patterns; for others, any lookup
        // failure is logged and leaves the map as it was.
        if("AaaServer".equals(filterConfig.getServiceName())) {
            return;
        }
        try {
            VO serviceSystemConfigs = IAMProxy.getInstance().getServiceAPI().getFriewallSystemConfiguration(filterConfig.getServiceName());
            Map<String, Object> configurations = serviceSystemConfigs.getData();
            if (configurations != null && configurations.size() > 0) {
                for (String key : configurations.keySet()) {
                    addRequestFirewallPatterns(key, configurations.get(key).toString());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, " Exception occurred while getting Service level configuration ", e.getMessage());
        }
    }

    private void addCommonRequestFirewallPatterns() {
        // Adds the common value for each known pattern name, skipping names without configuration.
        for (String key : RequestFirewall.REQUEST_FIREWALL_PATTERN_NAMES_LIST) {
            addRequestFirewallPatterns(key, AccountsConfiguration.getConfiguration(key, null));
        }
    }

    @Override
    public Map<String, String> getRequestComponentBlackListPatterns() {
        try {
            // Service patterns are tried first and common ones only when the service supplied
            // none. The flag is set even when both yield nothing, so null is returned until a
            // clear resets it.
            if (!isRequestFirewallPatternsUpdated) {
                addServiceRequestFirewallPatterns();
                if (requestFirewallPatterns == null || requestFirewallPatterns.isEmpty()) {
                    addCommonRequestFirewallPatterns();
                }
                isRequestFirewallPatternsUpdated = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting Black listed patterns from IAM", e);
        }
        return requestFirewallPatterns;
    }

    /**
     * One hour in milliseconds: how long a user's compiled trusted-domain pattern stays cached.
     */
    static int CACHE_VALIDITY = 3600000;
    private static final LRUCacheMap<Long, Pattern> TRUSTEDDOMAINS = new
            LRUCacheMap<Long, Pattern>(MAX_ENTRIES, EVICTION_BATCH_SIZE, CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    /**
     * Compiled on first use; only the common pattern is reset by the clear paths shown here.
     */
    private static Pattern commonTrustedDomainPattern = null;
    private static Pattern portalTrustedDomainPattern = null;
    private static Pattern corsTrustedDomainPattern = null;

    /**
     * Checks the domain in turn against the common pattern, the client-portal pattern (only for a
     * valid client portal), and the CORS pattern (only under the vfields/ufields rule path). Last
     * comes a per-user pattern built from the user's trusted domains and verified org domains.
     * Each check uses matches(), so the whole domain must match.
     */
    public boolean isTrustedDomain(String domain) {
        if (commonTrustedDomainPattern == null) {
            String trustedDomainPatternStr = AccountsConfiguration.getConfiguration("trusted.domain.pattern", ".*\\.corp\\.example");
            commonTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
        }
        boolean isTrustedDomain = commonTrustedDomainPattern.matcher(domain).matches();
        if (isTrustedDomain) {
            return true;
        }
        if (IAMUtil.isValidClientPortal()) {
            if (portalTrustedDomainPattern == null) {
                String trustedDomainPatternStr = ".*\\.corpportal\\.example";
                // The configured pattern is joined to the built-in one with "|", and the
                // configuration default is the built-in one itself.
                trustedDomainPatternStr = trustedDomainPatternStr + "|" + AccountsConfiguration.getConfiguration("trusted.portal.domain.pattern", trustedDomainPatternStr);
                portalTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
            }
            boolean isPortalTrustedDomain = portalTrustedDomainPattern.matcher(domain).matches();
            if (isPortalTrustedDomain) {
                return true;
            }
        }
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        ActionRule rule;
        if (request != null && ((rule = (ActionRule) request.getAttribute("urlrule")) != null) && "/~za~/[a-zA-Z0-9]+/(vfields|ufields)".equals(rule.getPath())) {
            if (corsTrustedDomainPattern == null) {
                String trustedDomainPatternStr = ".*\\.corp\\.example";
                trustedDomainPatternStr = trustedDomainPatternStr + "|" + AccountsConfiguration.getConfiguration("trusted.cors.domain.pattern", trustedDomainPatternStr);
                corsTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
            }
            if (corsTrustedDomainPattern.matcher(domain).matches()) {
                return true;
            }
        }
        // Without a current user no per-user check is made and false is returned.
        if (IAMUtil.getCurrentUser() != null) {
            long zuid = IAMUtil.getCurrentUser().getZUID();
            Pattern userTrustedDomainPattern = TRUSTEDDOMAINS.get(zuid);
            if (userTrustedDomainPattern == null) {
                List<String> list = null;
                try {
                    list = IAMProxy.getInstance().getUserAPI().getTrustedDomains(zuid);
                    if (IAMUtil.getCurrentUser().getZOID() != -1) {
                        // getting org domains along with user domains
                        List<OrgDomain> domains = IAMProxy.getInstance().getOrgAPI(IAMUtil.getCurrentClientPortal()).getAllOrgDomain(IAMUtil.getCurrentUser().getZOID());
                        if (domains != null && !domains.isEmpty()) {
                            for (OrgDomain d : domains) {
                                if (d.isVerified()) {
                                    if (list == null) {
                                        list = new ArrayList<String>();
                                    }
                                    // Dots are escaped, so the verified domain a.b becomes
                                    // ".*\\.a\\.b|a\\.b", matching both x.a.b and a.b.
                                    String domainPattern = d.getDomainName().replaceAll("\\.", "\\\\.");
                                    domainPattern = ".*\\." + domainPattern + "|" + domainPattern;
                                    list.add(domainPattern);
                                }
                            }
                        }
                    }
                } catch (IAMException e) {
                    // A lookup failure is logged and whatever list was gathered before it is still
                    // used.
                    LOGGER.log(Level.SEVERE, "Exception occurred while getting user trusted domains. ZUID is {0}, CAUSE is {1}", new Object[]{zuid, e.getMessage()});
                }
                if (list != null && !list.isEmpty()) {
                    // Each entry is prefixed with "|", so ["x", "y"] gives "|x|y". Only non-empty
                    // results are cached, so users with no domains are looked up on every call.
                    String trustedDomainPatternStr = "";
                    for (String uDomain : list) {
                        trustedDomainPatternStr = trustedDomainPatternStr + "|" + uDomain;
                    }
                    userTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
                    TRUSTEDDOMAINS.put(zuid, userTrustedDomainPattern);
                }
            }
            if (userTrustedDomainPattern != null) {
                return userTrustedDomainPattern.matcher(domain).matches();
            }
        }
        return false;
    }
    /**
     * Lowercase hexadecimal digits indexed by nibble value.
     */
    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte becomes two characters, high nibble first, so 0x3C gives "3c". Masking before the
     * shift drops the sign, so byte -1 gives "ff".
     */
    public static String STRING(byte[] input) {
        char[] toReturn = new char[(input.length) * 2];
        int i = 0;
        for (byte c : input) {
            int low = (c & 0x0F), high = ((c & 0xF0) >> 4);
            toReturn[i] = HEX[high];
            i++;
            toReturn[i] = HEX[low];
            i++;
        }

        return new String(toReturn);
    }

    /**
     * The refresh is attempted and a failure only logged. The public-key map, firewall patterns,
     * update flag and common trusted-domain pattern are then cleared anyway so they rebuild on
     * next use.
     */
    public static void redisMessageClearAppConfig() {
        try {
            IAMProxy.getInstance().refreshAppConfigurations();
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "refresh clear app configuration failed via redis message");
        }
        AuthenticationProviderImpl.requestFirewallPatterns = null;
        AuthenticationProviderImpl.publicKeyMap = new java.util.HashMap<String, String>();
        AuthenticationProviderImpl.commonTrustedDomainPattern = null;
        AuthenticationProviderImpl.isRequestFirewallPatternsUpdated = false;
    }

    @Override
    public boolean isSecurityCacheEnabled() {
        // Read from app configuration on each call; false when unset.
        return AccountsConfiguration.getConfigurationTyped(AccountsConfiguration.IS_SECURITY_CACHE_ENABLED.getConfigName(), false);
    }

    @Override
    public boolean putInSecurityCache(String key, String value) {
        try {
            // Failures are logged and reported as false instead of being thrown.
            getSecurityCacheInstance().put(new MemCacheKey(key), value);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception when putting to security redis cache :::: " + key);
            return false;
        }
    }

    @Override
    public Object getFromSecurityCache(String key) {
        Object value = null;
        try {
            // Failures are logged and reported as a null value.
            value = getSecurityCacheInstance().get(new MemCacheKey(key));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception when getting to security redis cache");
        }
        return value;
    }

    @Override
    public boolean clearFromSecurityCache(String key) {
        try {
            // Failures are logged and reported as false.
            getSecurityCacheInstance().remove(new MemCacheKey(key));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception when clearing security redis cache :::: " + key);
            return false;
        }
    }

    private IAMCache getSecurityCacheInstance() throws Exception {
        // The cache is resolved by its configured name on each call.
        return IAMCacheFactory.getCache((String) AccountsConfiguration.SECURITY_CACHE_NAME.getValue());
    }

    public List<String> getAuthCommonConfigurationFiles() {
        // A new list is returned on each call, so callers may change it.
        List<String> iamFiles = new ArrayList<String>();
        iamFiles.add("security-iamagent.xml");
        return iamFiles;
    }

    public IAMFilterConfigurations getIAMFilterConfig() {
        return this.filterConfig;
    }

    public String getIAMAppSystemConfigurationValue(String key) {
        return AccountsConfiguration.getConfigurationValue(key);
    }

    private void updateUnAuthCredentils(HttpServletRequest request,
            HttpServletResponse response, boolean isClientPortalUser, ActionRule rule) {
        // A no-op unless optional-auth space is enabled; it then requires a CS handler.
        // Client-portal requests take the client handler's zid as identity. Other requests get a
        // service org or app account from the unauthenticated identification parameter, a renamed
        // thread, and a resource-role check that raises UNAUTHORISED.
        if (!IAMProxy.getInstance().isOptionalAuthSpaceEnabled()) {
            return;
        }
        if (csHandler == null) {
            throw new IAMSecurityException("INVALID_CONFIGURATION");
        }
        if (isClientPortalUser) {
            if (clientHandler != null) {

                String zid = clientHandler.getZid(request, null, null);
                if (zid != null) {
                    ((SecurityRequestWrapper) request).addRemoteUser(zid);
                }
                ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(zid));
            }
        } else {
            if (filterConfig.getIsSeviceOrgEnabled()) {
                setCurrentServiceOrg(request);
                ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
                if (currentServiceOrg != null) {
                    ((SecurityRequestWrapper) request).addRemoteUser(String.valueOf(currentServiceOrg.getZSOID()));
                    ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(currentServiceOrg.getZSOID()));
                    LogsThreadLocal.setCurrentOrgId(String.valueOf(currentServiceOrg.getZSOID()));
                }
            }
            if (filterConfig.getIsAppAccountEnabled()) {
                setCurrentAppAccount(request);
                AppAccount appAcc = IAMUtil.getCurrentAppAccount();
                if (appAcc != null) {
                    ((SecurityRequestWrapper) request).addRemoteUser(String.valueOf(appAcc.getZAAID()));
                    ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(appAcc.getZAAID()));
                    LogsThreadLocal.setCurrentOrgId(String.valueOf(appAcc.getZAAID()));
                }
            }
            // Renamed to "UNAUTH<uri>-<millis>_###_<old name>" so cleanupIAMCredentials can
            // restore the original name.
            String threadStr = "UNAUTH" + request.getRequestURI() + "-" + System.currentTimeMillis() + "_###_" + Thread.currentThread().getName();
            Thread.currentThread().setName(threadStr);
            String resourceRole = securityFilterConfig.getSecurityProvider().getUserRoleForResource(request, response, rule);
            if (!rule.isAuthorized(resourceRole)) {
                String userPrincipalName = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
                LOGGER.log(Level.SEVERE, "Unauthorised request. USER \"{0}\" has invoked the request uri \"{1}\" from the IP \"{2}\". The configured rule is :\n{3}", new Object[]{userPrincipalName, request.getRequestURI(), request.getRemoteAddr(), rule.toString()});
                throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        }
    }

    private void setCurrentServiceOrg(HttpServletRequest request) {
        // A disabled service org is reported as a RuntimeException wrapping SORG111 because this
        // method declares no checked exceptions.
        String identyParam = csHandler.getUnAuthIdentificationParam(request);
        if (identyParam != null) {
            ServiceOrg currentServiceOrg = csHandler.getInternalServiceOrg(request, identyParam);
            IAMUtil.setCurrentServiceOrg(currentServiceOrg);
        }
        ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
        if (currentServiceOrg != null && !currentServiceOrg.isEnabled()) {
            LOGGER.log(Level.WARNING, "UnAuth is not allowed to access inactive ServiceOrg `{0}`", new Object[]{currentServiceOrg.getZSOID()});
            request.setAttribute("com.adventnet.iam.IAMException.SORG111.zsoid", currentServiceOrg.getZSOID());
            throw new RuntimeException(new IAMException(IAMException.IAMErrorCode.SORG111));
        }
    }

    private void setCurrentAppAccount(HttpServletRequest request) {
        // Only the app account is placed in the thread credentials; the credential and member are
        // null.
        String identyParam = csHandler.getUnAuthIdentificationParam(request);
        if (identyParam != null) {
            AppAccount appAcc = csHandler.getInternalAppAccount(request, identyParam);
            IAMUtil.setThreadCredentials(null, appAcc, null);
        }
    }

    @Override
    public boolean isValidWebhookRequest(HttpServletRequest request) {
        // An OAuth header excludes webhook handling; otherwise a zapikey or enczapikey header, or
        // a zapikey, apiKey or encapiKey parameter, qualifies.
        AuthHeader header = getAuthrizationHeader(request);
        if (isOAuthRequest(header)) {
            return false;
        }
        return isWebhookParamPresent(request, header);
    }

    private boolean isWebhookParamPresent(HttpServletRequest request, AuthHeader header) {
        // Check the header first, then the params
        if (header != null) {
            if (header.getScheme() == AuthHeader.Scheme.zapikey
                    || header.getScheme() == AuthHeader.Scheme.enczapikey) {
                return true;
            }
        }
        String oAuthTokenStr = request.getParameter("zapikey");
        oAuthTokenStr = (oAuthTokenStr == null) ? request.getParameter("apiKey") : oAuthTokenStr;
        // The encrypted parameter is only checked for presence here; decryption happens in
        // handleApiAuthRequest.
        if (oAuthTokenStr == null && request.getParameter("encapiKey") != null) {
            oAuthTokenStr = request.getParameter("encapiKey");
        }
        return IAMUtil.isValid(oAuthTokenStr);
    }

    private boolean isOAuthRequest(AuthHeader header) {
        return header != null && header.getScheme() == AuthHeader.Scheme.oauthtoken;
    }

    public static AuthHeader getAuthrizationHeader(HttpServletRequest request) {
        // Parsing is skipped and null returned when neither header has a value.
        if (!IAMUtil.isValid(request.getHeader("Authorization")) &&
                !IAMUtil.isValid(request.getHeader("Z-Authorization"))) {
            return null;
        }
        return AuthHeaderManager.initFromAuthorizationHeaderForAPI(request);
    }

    @Override
    public String getIAMSecureCookieName() {
        return null;
    }

    @Override
    public List<String> getClientOAuthTrustedDomains() {
        // Trusted JS domains are returned only for the current OAuth token of an external-JS
        // client; otherwise null.
        if (AccountsUtil.getCurrentOAuthToken() != null &&
                AccountsConstants.OAuthClientCategory.getOAuthClientCategory(AccountsUtil.getCurrentOAuthToken().getClientType()) == AccountsConstants.OAuthClientCategory.EXTERNAL_JS) {
            if (AccountsUtil.getCurrentOAuthToken().getTrustedJSDomains() != null) {
                return AccountsUtil.getCurrentOAuthToken().getTrustedJSDomains();
            }
        }
        return null;
    }

    public boolean checkForCrossOrgCases(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Validating for cross org oauth request. Cross org oauth request is an OAuth request where the user is not
        // in the current ZID of the OAuth token
        boolean isCrossOrgOauth = request.getRequestURI().equals(request.getContextPath() + "/internal/handleCrossOrgOAuth") && IAMUtil.isPrivateIP(request.getRemoteAddr());
        // The cross-org OAuth URL must be hit exactly and from a private address; it is then
        // answered here and true stops the chain.
        if (isCrossOrgOauth) {
            filterConfig.processOrgOAuthRequest(request, response);
            return true;
        }
        return false;
    }
}
