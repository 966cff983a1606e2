/*
 * Creates java.lang.reflect proxies for the IAM API interfaces and turns each interface call into
 * an HTTP POST to the accounts server, after first trying a local agent-cache implementation where
 * that is enabled. getInstance lazily builds one IAMProxy, whose init loads the system
 * configuration through its own ServiceAPI proxy and then fills the static fields: server URLs,
 * agent-cache switches, load-balancer IP lists and the service-org and app-account settings. Every
 * proxy sends its calls through a ProxyHandler into invokeAPI. invokeAPI handles the photo and
 * listener special cases, checks the app's allowed-method list, returns lazy iterators, consults
 * the agent cache and finally calls executeRemoteMethod. The handler's subtype decides whether a
 * client zaid or a scheduler bearer token goes with the request. Most static getters call
 * getInstance first, so the configuration is loaded before they read it.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.MessageIterator;
import com.adventnet.iam.iterators.VOIterator;
import javax.net.ssl.X509ExtendedTrustManager;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.cache.AgentCacheReloader;
import com.zoho.accounts.cache.jvm.api.ServiceAPIAgentCacheImpl;
import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.HTTPTransfererImpl;
import com.zoho.resource.redis.RedisStats;
import com.zoho.resource.util.RESTUtil;
import com.zoho.resource.util.logs.LogsRequestThreadlocal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;

/**
 * This API help us to get required other customized APIs.
 */

public class IAMProxy
{
    /**
     * Invocation handler behind the default proxies. As an inner class it is bound to the IAMProxy
     * that created it, so every call it receives runs through that instance's invokeAPI, timeouts
     * and allowed-method map.
     */
    private class ProxyHandler implements InvocationHandler
    {
        /**
         * When true, invokeAPI skips the per-interface agent-cache lookup and fetches from the
         * server. The ServiceAPIAgentCache branch in invokeAPI does not read this flag.
         */
        private boolean ignoreAgentCache;

        public ProxyHandler(boolean ignoreAgentCache)
        {
            this.ignoreAgentCache = ignoreAgentCache;
        }

        public boolean isIgnoreAgentCache()
        {
            return ignoreAgentCache;
        }

        /**
         * Every call on a proxy arrives here and is passed on to invokeAPI together with this
         * handler, which lets invokeAPI and executeRemoteMethod tell default, client and scheduler
         * calls apart by the handler's type.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            return invokeAPI(this, proxy, method, args);
        }
    }

    /**
     * Handler for calls made on behalf of a client zaid. invokeAPI passes the zaid to the
     * agent-cache constructor, and executeRemoteMethod switches to the client server URLs and adds
     * a client_zaid parameter.
     */
    private class ClientPortalProxyhandler extends ProxyHandler
    {
        /**
         * Set once by the constructor. The getters that create this handler pass it only after
         * IAMUtil.isValid accepts it.
         */
        private String zaid = null;

        public ClientPortalProxyhandler(String zaid, boolean ignoreAgentCache)
        {
            super(ignoreAgentCache);
            this.zaid = zaid;
        }

        public String getZaid()
        {
            return zaid;
        }
    }

    /**
     * Handler for scheduler calls. Its token becomes a Bearer Authorization header in
     * executeRemoteMethod, and the agent cache stays enabled because the superclass flag is fixed
     * to false.
     */
    private class SchedulerProxyhandler extends ProxyHandler
    {
        private String schedulerToken = null;

        public SchedulerProxyhandler(String schedulerToken)
        {
            super(false);
            this.schedulerToken = schedulerToken;
        }

        public String getSchedulerToken()
        {
            return schedulerToken;
        }
    }

    String txProtocol="HTTP";

    /**
     * Lazily built shared proxies, one per interface, each using the default handler of the
     * instance that created it. They are public and static, so any code can read or overwrite
     * them.
     */
    public static UserAPI userAPI = null;
    public static UserAPI dbUserAPI = null;
    public static SearchAPI searchAPI = null;
    public static GroupAPI groupAPI = null;
    public static OrgAPI orgAPI = null;
    public static ServiceAPI serviceAPI =null;
    public static AuthAPI authAPI = null;
    public static OAuthAPI oauthAPI = null;
    public static ContactAPI contactAPI = null;
    public static CryptoAPI cryptoAPI = null;
    public static PhotoAPI photoAPI = null;
    public static EventAPI eventAPI = null;
    /**
     * The zaid getters for AuthAPI, OAuthAPI and ClientPortalAPI return clientAuthApi,
     * clientOAuthApi or clientPortalAPI whenever that field is non-null, whatever zaid is passed;
     * otherwise they build a fresh per-zaid proxy.
     */
    public static AuthAPI clientAuthApi = null;
    public static ServiceOrgAPI serviceOrgAPI = null;
    public static AuthDomainAPI authDomainAPI = null;
    public static AppAccountAPI appAccountAPI = null;
    public static AppAccountVOAPI appAccountVOAPI = null;
    public static OAuthAPI clientOAuthApi = null;
    public static ClientPortalAPI clientPortalAPI = null;
    public static AuditAPI auditAPI = null;

    /**
     * The singleton. getInstance sets it only after the constructor, and so init, has finished
     * without throwing; resetIAMProxyInstance clears it.
     */
    static IAMProxy proxyOverHTTP = null;

    /**
     * Connect timeout in milliseconds for executeRemoteMethod, updateLogo and both photo
     * transfers. init may override it from the com.adventnet.iam.connectionTimeout system
     * property.
     */
    private int connectionTimeout = 5000;
    /**
     * Read timeout in milliseconds, applied by executeRemoteMethod and updateLogo only. The photo
     * connections set only the connect timeout.
     */
    private int readTimeout = 60000;
    /**
     * System configuration VO fetched from the server in init. getProperty, isIteratorEnabled and
     * initServiceSpecificConfigurations read it, and it stays null until init succeeds.
     */
    private static VO configurations = null; // No I18N
    private static String iamCookieDomain = null;
    private static String chatInternalServerURL = "http://localhost:8080"; // No I18N
    /**
     * Used in the invoker path of every remote call and in the photo URLs. init reads the
     * service.name system property only if this has not been set to a valid value through
     * setServiceName.
     */
    private static String serviceName = null;
    // Accounts Server
    private static String iamInternalServerURL = "http://localhost:8080/iam"; // No I18N
    /**
     * These initializers run once at class load, so each default here copies the localhost value
     * chained before it. init later recomputes every URL from the configuration, where each falls
     * back to the internal server URL or to a value derived just before it.
     */
    private static String iamServerURL =  iamInternalServerURL;              
    private static String iamInternalApiServerURl = iamServerURL;
    private static String iamInternalClientServerURL = iamServerURL;
    private static String iamClientServerURL = iamInternalClientServerURL;
    private static String iamClientApiServerURL = iamClientServerURL;
    // Photo Server
    private static String photoServerURL = "http://localhost:8080/photo"; // No I18N
    private static String photoInternalServerURL = photoServerURL;
    private static String contactsServerURL = "http://localhost:8080/contacts"; // No I18N
    private static String contactsInternalServerURL = contactsServerURL;

    static final Logger logger = Logger.getLogger(IAMProxy.class.getName());
    /**
     * Static guard for init. It becomes true only at the very end of a successful init, and
     * resetIAMProxyInstance clears it so the next instance loads the configuration again.
     */
    static boolean initialized = false;

    /**
     * The service-org and app-account settings. They start false or -1 and only
     * initServiceSpecificConfigurations changes them; -1 means no org type could be resolved.
     */
    private static boolean isServiceOrgEnabled = false; // No i18N
    private static boolean isSingleServiceOrg = false;
    private static int serviceOrgType = -1; // No i18N
    private static int orgType = -1; // No i18N
    private static boolean isAppAccountEnabled = false;
    private static boolean clientIAML7Redirection = false;
    private static boolean isOptionalAuthEnabled = false; // No I18N
    /**
     * Per-instance handler created lazily by getDefaultProxyHandler and shared by all default
     * proxies of this instance.
     */
    private ProxyHandler defaultProxyHandler;

    /**
     * Exact load-balancer addresses, with IPv6 entries normalized, and "start-end" range strings.
     * initL7IPsConfigurations replaces both lists with freshly built ones rather than changing
     * them in place, so isLBSSLIP always iterates a complete list.
     */
    private static List<String> lbSSLIPCache = new ArrayList<String>(100);
    private static List<String> lbSSLIPRangeCache = new ArrayList<String>(100);


    /**
     * Only getInstance calls this. init runs after all instance field initializers, so the values
     * init assigns to the agent-cache and restriction fields declared further down are the ones
     * that stay.
     */
    private IAMProxy()
    { 
        init();
    }

    /**
     * To reset IAMProxy instance on demand.
     */
    public static void resetIAMProxyInstance()
    {
        // Only these two fields are reset. The static API proxies and the static URLs keep their
        // current values until the next getInstance runs init again.
        initialized = false;
        proxyOverHTTP = null;
        logger.log(Level.INFO, "\n\n\n\nIAM_INFO_STATEMENT - IAMProxy instance cleared\n\n\n\n"); // No I18N
    }

    /**
     * Initilaize the proxy configuration
     */
    void init()
    {
        // A second instance, created after a reset or while another instance exists, skips loading
        // when the static flag is already set.
        if(initialized)
        {
            return;
        }

        logger.log(Level.INFO, "\n\n\n\nIAM_INFO_STATEMENT - Going to initialize IAMProxy instance\n\n\n\n"); // No I18N

        // Integer.parseInt throws NumberFormatException for a non-numeric property, and that
        // escapes the constructor, so getInstance fails and the singleton stays unset.
        connectionTimeout = Integer.parseInt(System.getProperty("com.adventnet.iam.connectionTimeout", ""+connectionTimeout)); // No I18N
        readTimeout = Integer.parseInt(System.getProperty("com.adventnet.iam.readTimeout", ""+readTimeout)); // No I18N
        if(!IAMUtil.isValid(serviceName))
        {
            serviceName = System.getProperty("service.name"); // No I18N
        }
        // Set before the first remote call because getSystemConfiguration below goes to
        // iamInternalServerURL. A system property overrides a value given earlier through
        // setIAMInternalServerURL.
        iamInternalServerURL = System.getProperty("com.adventnet.iam.internal.server",iamInternalServerURL); // No I18N

        try
        {
            // This works before any configuration exists because invokeAPI exempts ServiceAPI
            // methods from the allowed-method check and the agent cache. Also, since initialized
            // is still false, executeRemoteMethod adds no forwarded request headers to this call.
            configurations = getServiceAPI().getSystemConfiguration(serviceName);
            // A null VO, null data and empty data all count as a failed load.
            if((configurations == null) || (configurations.getData() == null) || (configurations.getData().isEmpty()))
            {
                throw new RuntimeException("Accounts System Configuratios are null");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, null, e);

            // Runtime exceptions, including the one thrown just above, are rethrown unchanged;
            // checked exceptions become a RuntimeException naming the server URL. Either way
            // initialized stays false and getInstance will try again on its next call.
            if(e instanceof RuntimeException)
            {
                throw ((RuntimeException) e);
            }

            throw new RuntimeException("Unable to connect to IAM Server "+iamInternalServerURL); // No I18N
        }

        // Example: if the configuration holds only iam.internal.server=X, then the photo,
        // contacts, api, internal-client and clientapi URLs all become X. iamServerURL keeps its
        // earlier value, and iamClientServerURL copies it.
        iamInternalServerURL = configurations.getProperty("iam.internal.server", iamInternalServerURL); // No I18N
        photoServerURL = configurations.getProperty("photo.server.url", iamInternalServerURL); // No I18N
        photoInternalServerURL = configurations.getProperty("internal.photo.server.url", photoServerURL); // No I18N
        contactsServerURL = configurations.getProperty("contacts.server.url", iamInternalServerURL); // No I18N
        contactsInternalServerURL = configurations.getProperty("internal.contacts.server.url", contactsServerURL); // No I18N
        chatInternalServerURL = configurations.getProperty("internal.chat.server.url", chatInternalServerURL); // No I18N
        iamServerURL = configurations.getProperty("iam.server.url", iamServerURL); // No I18N
        iamInternalApiServerURl = configurations.getProperty("api.server.url", iamInternalServerURL); // No I18N
        iamClientServerURL = configurations.getProperty("iam.client.server.url", iamServerURL); // No I18N
        iamInternalClientServerURL = configurations.getProperty("client.server.url", iamInternalServerURL); // No I18N
        iamClientApiServerURL = configurations.getProperty("clientapi.server.url", iamInternalClientServerURL); // No I18N
        // Only the text "true", ignoring case, enables the cache. Clearing
        // isACExcludeMethodsInited makes the next cache lookup fetch the excluded-method pattern
        // again.
        isAgentCacheEnabled = "true".equalsIgnoreCase(configurations.getProperty("agentcache.enabled", "false")); // No I18N
        isACExcludeMethodsInited = false;
        isMethodRestrictEnabled = "true".equalsIgnoreCase(configurations.getProperty("enable.agent.method.restriction", "false")); // No I18N
        // The API iterators' pages are at most the iterator threshold that the APIs allow (IAMUtil.getIteratorThreshold), as
        // the agent cache's reload sets it.
        VOIterator.setMaxLimit(IAMUtil.getInt(configurations.getProperty("iterator.threshold", "500"))); // No I18N
        // Must follow the iamServerURL assignment, because the default cookie domain is derived
        // from that URL.
        iamCookieDomain = configurations.getProperty("iam.cookie.domain", IAMUtil.getCookieDomain(iamServerURL)); // No I18N
        // Copied into a JVM system property so that code reading system properties sees the
        // server's read-only setting. It defaults to "false".
        System.setProperty("accounts.readonly.mode",configurations.getProperty("accounts.readonly.mode", "false")); // No I18N

        String lbsslips = configurations.getProperty("lb.ssl.remote.ips"); // No I18N
        // A missing or invalid value leaves the current load-balancer lists as they are.
        initL7IPsConfigurations(lbsslips);

        // Runs after configurations has been checked as non-null, so every service-specific flag
        // reads from the loaded VO.
        initServiceSpecificConfigurations();

        initialized = true;
    }

    private static void initL7IPsConfigurations(String lbsslips)
    {
        if(IAMUtil.isValid(lbsslips))
        {
            String[] lbsslipsArr = lbsslips.split(",");

            ArrayList<String> tempLbSSLIPCache = new ArrayList<String>();
            ArrayList<String> tempLbSSLIPRangeCache = new ArrayList<String>();
            for(String lbsslip:lbsslipsArr)
            {
                if(lbsslip.indexOf('-') != -1)
                {
                    tempLbSSLIPRangeCache.add(lbsslip.trim());
                }
                else
                {
                    String ip = lbsslip.contains(":") ? com.adventnet.iam.security.IPUtil.toIpv6FormattedAddress(lbsslip.trim()) : lbsslip.trim();
                    tempLbSSLIPCache.add(ip);
                }
            }

            // Both lists are swapped in only after the loop, so readers never see a half-built
            // list.
            lbSSLIPCache = tempLbSSLIPCache;
            lbSSLIPRangeCache = tempLbSSLIPRangeCache;
        }
    }

    /**
     * Get <code>IAMProxy</code> instance.
     *
     * @return      Returns <code>IAMProxy</code> instance
     */
    public static IAMProxy getInstance()
    {
        // Double-checked creation under the class lock. The field is assigned only after the
        // constructor returns, so a failed init leaves it null and the next caller tries again.
        if(proxyOverHTTP == null)
        {
            synchronized (IAMProxy.class)
            {
                if(proxyOverHTTP == null)
                {
                    IAMProxy proxy = new IAMProxy();
                    proxyOverHTTP = proxy;
                }
            }
        }

        return proxyOverHTTP;
    }

    /**
     * Get configured property from the system configurations.
     * Provide default configuration value
     *
     * @param key               configured key for getting configured value
     * @param defaultValue      default configuration if the <key> is not configured
     * @return                  Returns configured value
     */
    public static String getProperty(String key, String defaultValue)
    {
        // Called for its side effect: it makes sure init has loaded configurations before that
        // field is read.
        getInstance();
        return configurations.getProperty(key, defaultValue);
    }

    /**
     * Selects the IAMPDU encoding of requests and replies, and which parameters
     * executeRemoteMethod sends. It starts as XML_FORMAT.
     */
    int format = XML_FORMAT;
    /**
     * XML Format for remote method invocation
     */
    public static final int XML_FORMAT = 1;
    /**
     * JSON format for remote  method invocation 
     */
    public static final int JSON_FORMAT = 2;
    public static final int CS_INSTANCE = 3;

    /**
     * Get OrgAPI instance
     * @return Returns OrgAPI instance
     * @see OrgAPI
     */
    public OrgAPI getOrgAPI()
    {
        // Built on first use with the thread's context class loader. The check is not locked, so
        // concurrent first calls may each build a proxy, and the field keeps the one assigned
        // last.
        if(orgAPI == null)
        {
            orgAPI = (OrgAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { OrgAPI.class }, getDefaultProxyHandler());
        }
        return orgAPI;
    }

    /**
     * Get OrgAPI instance for the client.
     *
     * @param zaid      Sets zaid for which this OrgAPI must work on behalf of particular client
     *
     * @return Returns OrgAPI instance
     *
     * @see OrgAPI
     */
    public OrgAPI getOrgAPI(String zaid)
    {
        // An invalid zaid falls back to the shared default proxy. A valid one gets a new, uncached
        // proxy and handler on every call.
        if(!IAMUtil.isValid(zaid))
        {
            return getOrgAPI();
        }
        return (OrgAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { OrgAPI.class }, getClientProxyHandler(zaid));
    }
    /**
     * returns OrgAPI instance for the SchedulerToken.
     * @param schedulerToken
     * @return OrgAPI
     */
    public OrgAPI getSchedulerOrgAPI(String schedulerToken)
    {    
        // Unlike the zaid getters, an invalid scheduler token is rejected with
        // IllegalArgumentException instead of falling back to the default proxy.
        if(!IAMUtil.isValid(schedulerToken))
        {
            throw new IllegalArgumentException("Invalid Scheduler Token");
        }
        return (OrgAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { OrgAPI.class }, getSchedulerProxyHandler(schedulerToken));
    }

    /**
     * returns GroupAPI instance.
     * @return GroupAPI
     */
    public GroupAPI getGroupAPI()
    {
        if(groupAPI == null)
        {
            groupAPI = (GroupAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { GroupAPI.class }, getDefaultProxyHandler());
        }
        return groupAPI;
    }

    /**
     * returns UserAPI instance.
     * @return UserAPI
     */
    public UserAPI getUserAPI()
    {
        if(userAPI == null)
        {
            userAPI= (UserAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { UserAPI.class }, getDefaultProxyHandler());
        }
        return userAPI;
    }

    /**
     * Get UserAPI instance for the client.
     *
     * @param zaid      Sets zaid for which this UserAPI must work on behalf of particular client
     *
     * @return Returns UserAPI instance
     */
    public UserAPI getUserAPI(String zaid)
    {
        if(!IAMUtil.isValid(zaid))
        {
            return getUserAPI();
        }
        return (UserAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { UserAPI.class }, getClientProxyHandler(zaid));
    }

    /**
     * returns UserAPI instance for the SchedulerToken.
     * @param schedulerToken
     * @return UserAPI
     */
    public UserAPI getSchedulerUserAPI(String schedulerToken)
    {
        if(!IAMUtil.isValid(schedulerToken))
        {
            throw new IllegalArgumentException("Invalid Scheduler Token");
        }
        return (UserAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { UserAPI.class }, getSchedulerProxyHandler(schedulerToken));
    }

    /**
     * returns SearchAPI instance.
     * @return SearchAPI
     */
    public SearchAPI getSearchAPI()
    {
        if(searchAPI == null)
        {
            searchAPI= (SearchAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { SearchAPI.class }, getDefaultProxyHandler());
        }
        return searchAPI;
    }

    /**
     * returns ServiceAPI instance.
     * @return ServiceAPI
     */
    public ServiceAPI getServiceAPI()
    {
        if(serviceAPI == null)
        {
            serviceAPI= (ServiceAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ServiceAPI.class }, getDefaultProxyHandler());
        }
        return serviceAPI;
    }

    /**
     * returns AuthAPI instance.
     * @return AuthAPI
     */
    public AuthAPI getAuthAPI()
    {
        if(authAPI == null)
        {
            authAPI = (AuthAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AuthAPI.class }, getDefaultProxyHandler());
        }
        return authAPI;
    }

    /**
     * returns OAuthAPI instance.
     * @return OAuthAPI
    */
    public OAuthAPI getOAuthAPI()
    {
        if(oauthAPI == null)
        {
            oauthAPI= (OAuthAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { OAuthAPI.class }, getDefaultProxyHandler());
        }
        return oauthAPI;
    }

    /**
     * Get OAuthAPI instance for the client.
     *
     * @param zaid      Sets zaid for which this OAuthAPI must work on behalf of particular client
     *
     * @return Returns OAuthAPI instance
     */
    public OAuthAPI getOAuthAPI(String zaid)
    {
        if(!IAMUtil.isValid(zaid))
        {
            return getOAuthAPI();
        }
        // When clientOAuthApi has been set, it is returned for every valid zaid, and the zaid
        // argument is not used.
        if(clientOAuthApi != null){
            return clientOAuthApi;
        }
        return (OAuthAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { OAuthAPI.class }, getClientProxyHandler(zaid));
    }

    /**
     * Get AuthAPI instance for the client.
     *
     * @param zaid      Sets zaid for which this AuthAPI must work on behalf of particular client
     *
     * @return Returns AuthAPI instance
     */
    public AuthAPI getAuthAPI(String zaid)
    {
        if(!IAMUtil.isValid(zaid))
        {
            return getAuthAPI();
        }
        // Same rule as the OAuth variant: a non-null clientAuthApi is returned for every valid
        // zaid.
        if(clientAuthApi != null)
        {
            return clientAuthApi;
        }
        return (AuthAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AuthAPI.class }, getClientProxyHandler(zaid));
    }

    /**
     * returns EventAPI instance.
     * @return EventAPI
     */
    public EventAPI getEventAPI()
    {
        if(eventAPI == null)
        {
            eventAPI= (EventAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { EventAPI.class }, getDefaultProxyHandler());
        }
        return eventAPI;
    }

    /**
     * returns ContactAPI instance.
     * @return ContactAPI
     */
    public ContactAPI getContactAPI()
    {
        if(contactAPI == null)
        {
            contactAPI= (ContactAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ContactAPI.class }, getDefaultProxyHandler());
        }
        return contactAPI;
    }

    /**
     * returns CryptoAPI instance.
     * @return CryptoAPI
     */
    public CryptoAPI getCryptoAPI()
    {
        if(cryptoAPI == null)
        {
            cryptoAPI= (CryptoAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { CryptoAPI.class }, getDefaultProxyHandler());
        }
        return cryptoAPI;
    }

    /**
     * returns PhotoAPI instance.
     * @return PhotoAPI
     */
    public PhotoAPI getPhotoAPI()
    {
        if(photoAPI == null)
        {
            photoAPI = (PhotoAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { PhotoAPI.class }, getDefaultProxyHandler());
        }
        return photoAPI;
    }

    /**
     * return ServiceOrgAPI instance.
     * @return ServiceOrgAPI
     */
    public ServiceOrgAPI getServiceOrgAPI()
    {
        if(serviceOrgAPI == null)
        {
            serviceOrgAPI = (ServiceOrgAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ServiceOrgAPI.class }, getDefaultProxyHandler());
        }

        return serviceOrgAPI;
    }

    /**
     * Get ServiceOrgAPI instance for the client.
     *
     * @param zaid      Sets zaid for which this ServiceOrgAPI must work on behalf of particular client
     *
     * @return Returns ServiceOrgAPI instance
     */
    public ServiceOrgAPI getServiceOrgAPI(String zaid)
    {
        if(!IAMUtil.isValid(zaid))
        {
            return getServiceOrgAPI();
        }

        return (ServiceOrgAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ServiceOrgAPI.class }, getClientProxyHandler(zaid));
    }

    /**
     * return AuthDomainAPI instance.
     * @return AuthDomainAPI
     */
    public AuthDomainAPI getAuthDomainAPI()
    {
        if(authDomainAPI == null)
        {
            authDomainAPI = (AuthDomainAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AuthDomainAPI.class }, getDefaultProxyHandler());
        }

        return authDomainAPI;
    }

    /**
     * returns AuthDomainAPI instance for the SchedulerToken.
     * @param schedulerToken
     * @return AuthDomainAPI
     */
    public AuthDomainAPI getSchedulerAuthDomainAPI(String schedulerToken)
    {
        if(!IAMUtil.isValid(schedulerToken))
        {
            throw new IllegalArgumentException("Invalid Scheduler Token");
        }
        return (AuthDomainAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AuthDomainAPI.class }, getSchedulerProxyHandler(schedulerToken));
    }

    /**
     * return AppAccountAPI instance.
     * @return AppAccountAPI
     */
    public AppAccountAPI getAppAccountAPI()
    {
        if(appAccountAPI == null)
        {
            appAccountAPI = (AppAccountAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AppAccountAPI.class }, getDefaultProxyHandler());
        }
        return appAccountAPI;
    }

    /**
     * returns AppAccountAPI instance for the SchedulerToken.
     * @param schedulerToken
     * @return AppAccountAPI
     */
    public AppAccountAPI getSchedulerAppAccountAPI(String schedulerToken)
    {
        if(!IAMUtil.isValid(schedulerToken))
        {
            throw new IllegalArgumentException("Invalid Scheduler Token");
        }
        return (AppAccountAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AppAccountAPI.class }, getSchedulerProxyHandler(schedulerToken));
    }

    /**
     * Get AppAccountAPI instance for the client.
     *
     * @param zaid      Sets zaid for which this AppAccountAPI must work on behalf of particular client
     *
     * @return Returns AppAccountAPI instance
     */
    public AppAccountAPI getAppAccountAPI(String zaid)
    {
        if(!IAMUtil.isValid(zaid))
        {
            return getAppAccountAPI();
        }
        return  (AppAccountAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AppAccountAPI.class }, getClientProxyHandler(zaid));
    }

    /**
     * return AppAccountVOAPI instance.
     * @return AppAccountVOAPI
     */
    public AppAccountVOAPI getAppAccountVOAPI()
    {
        if(appAccountVOAPI == null)
        {
            appAccountVOAPI = (AppAccountVOAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AppAccountVOAPI.class }, getDefaultProxyHandler());
        }
        return appAccountVOAPI;
    }

    /**
     * Get AppAccountVOAPI instance for the client.
     *
     * @param zaid      Sets zaid for which this AppAccountVOAPI must work on behalf of particular client
     *
     * @return Returns AppAccountVOAPI instance
     */
    public AppAccountVOAPI getAppAccountVOAPI(String zaid)
    {
        if(!IAMUtil.isValid(zaid))
        {
            return getAppAccountVOAPI();
        }
        return (AppAccountVOAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AppAccountVOAPI.class }, getClientProxyHandler(zaid));
    }

    /**
     * Get ClientPortalAPI instance for the client.
     *
     * @param zaid      Sets zaid for which this ClientPortalAPI must work on behalf of particular client
     *
     * @return Returns ClientPortalAPI instance
     *
     * @throws IAMException
     */
    public ClientPortalAPI getClientPortalAPI(String zaid) throws IAMException
    {
        // There is no default fallback here: an invalid zaid raises IAMException CP102. A non-null
        // clientPortalAPI is returned for every valid zaid.
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMException.IAMErrorCode.CP102);
        }
        if(clientPortalAPI != null)
        {
            return clientPortalAPI;
        }
        return (ClientPortalAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{ClientPortalAPI.class}, getClientProxyHandler(zaid));
    }

    /**
     * Maps an interface's simple name to the class that serves its calls from a local cache.
     * invokeAPI looks up the constant with the simple name of the method's declaring interface, so
     * only methods declared in an interface named like a constant, such as OrgAPIAgentCache, can
     * be served from cache.
     */
    private static enum AgentCacheImpl
    {
        ServiceAPIAgentCache(ServiceAPIAgentCacheImpl.class.getName()),
        UserAPIAgentCache("com.zoho.accounts.cache.api.UserAPIAgentCacheImpl"),
        GroupAPIAgentCache("com.zoho.accounts.cache.api.GroupAPIAgentCacheImpl"),
        OrgAPIAgentCache("com.zoho.accounts.cache.api.OrgAPIAgentCacheImpl"),
        CryptoAPIAgentCache("com.zoho.accounts.cache.api.CryptoAPIAgentCacheImpl"),
        AuthAPIAgentCache("com.zoho.accounts.cache.api.AuthAPIAgentCacheImpl"),
        AuthDomainAPIAgentCache("com.zoho.accounts.cache.api.AuthDomainAPIAgentCacheImpl"),
        ServiceOrgAPIAgentCache("com.zoho.accounts.cache.api.ServiceOrgAPIAgentCacheImpl"),
        AppAccountAPIAgentCache("com.zoho.accounts.cache.api.AppAccountAPIAgentCacheImpl"),
        AppAccountVOAPIAgentCache("com.zoho.accounts.cache.api.AppAccountVOAPIAgentCacheImpl"),
        OAuthAPIAgentCache("com.zoho.accounts.cache.api.OAuthAPIAgentCacheImpl"),
        ClientPortalAPIAgentCache("com.zoho.accounts.cache.api.ClientPortalAPIAgentCacheImpl");

        private String className;
        /**
         * Cached no-zaid implementation. Enum constants live once per class loader, so this
         * instance is shared by every IAMProxy.
         */
        private Object instance;

        private AgentCacheImpl(String className)
        {
            this.className = className;
        }

        Object getInstance()
        {
            return getInstance(null);
        }

        /**
         * Without a valid zaid, the implementation is created through its no-arg constructor on
         * first use and then reused. With a valid zaid, a new instance is built through its String
         * constructor on every call and is not cached. If creation fails, the error is logged and
         * the cached field is returned as it stands, which is null if it was never built.
         */
        Object getInstance(String zaid)
        {
            boolean isValidZaid = IAMUtil.isValid(zaid);

            if(instance == null || isValidZaid)
            {
                try
                {
                    if(isValidZaid)
                    {
                        return RESTUtil.getClass(className).getDeclaredConstructor(String.class).newInstance(zaid);
                    }
                    else
                    {
                        instance = RESTUtil.getClass(className).newInstance();
                    }
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, "AgentCacheImpl @@@ getInstance @@@ className {0}", new Object[]{className});  // No I18N
                    logger.log(Level.SEVERE, "Error Occurred", e); // No I18N
                }
            }

            return instance;
        }

        /**
         * Wraps Enum.valueOf. An unknown name (IllegalArgumentException) or a null name
         * (NullPointerException) returns null when silent and is rethrown otherwise.
         */
        static AgentCacheImpl valueOf(String agentCache, boolean isSlient)
        {
            try
            {
                return valueOf(agentCache);
            }
            catch (Exception ex)
            {
                logger.log(Level.FINE, "Enum constant not found", ex);
                if(!isSlient)
                {
                    throw ex;
                }
                return null;
            }
        }
    }

    /**
     * Resolves one proxied call. Photo upload and contact-photo download short-circuit; the
     * allowed-method check follows; iterator-returning methods get a lazy iterator; other methods
     * try the agent cache, then optional page-by-page iteration, and finally a remote call whose
     * reply IAMPDU decodes into the method's return type.
     */
    public Object invokeAPI(ProxyHandler proxyHandler, Object proxy, Method method, Object[] args) throws Throwable
    {
        try
        {
            boolean isContactAPI = method.getDeclaringClass() == ContactAPI.class;
            boolean isPhotoAPI = method.getDeclaringClass() == PhotoAPI.class;
            boolean isEventAPI = method.getDeclaringClass() == EventAPI.class;
            String methodName = method.getName();

            // addPhoto never reaches the server invoker. It is answered by the multipart upload in
            // uploadPhoto.
            if(isPhotoAPI && "addPhoto".equals(methodName))
            {
                return uploadPhoto(args);
            }

            if(isContactAPI && "getContactPhoto".equals(methodName))
            {
                // The photo type 3 selects the contact-photo URL in downloadPhoto.
                return downloadPhoto(args, 3);
            }

            if(isEventAPI && "registerListener".equals(methodName))
            {
                // The caller's listener is registered locally with EventDispatcher. The argument
                // is then replaced with a new Listener built from the same data, so the remote
                // call that follows carries that copy instead of the caller's object.
                Listener listener = (Listener) args[0];
                EventDispatcher.addListener(listener);
                args[0] = new Listener(listener.getData());
            }

            //Skip allowed method check for Contact API.
            boolean isContactApi = (isContactAPI || (method.getDeclaringClass() == ContactAgentCacheAPI.class));
            // Contact and service interfaces skip the allow list. ServiceAPI must skip it because
            // loading the list itself calls ServiceAPI.
            boolean isServiceApi = (isServiceAPI(method.getDeclaringClass()) || (method.getDeclaringClass() == ServiceAPIAgentCache.class));
            // When restriction is on and the method's id is not in the map, the IAMAgentAPI
            // annotation decides. For example, an annotated method is allowed and an unannotated
            // one fails with ACL03.
            if(!isContactApi && !isServiceApi && !isAllowedMethod(IAMPDU.getNewUniqueId(method), method.isAnnotationPresent(IAMAPIAccessHandler.IAMAgentAPI.class)))
            {
                logger.log(Level.SEVERE, "Service Not Allowed to use this API :: Class: {0}, MethodName : {1}", new Object[]{method.getDeclaringClass().getCanonicalName(), IAMPDU.getUniqueId(method)}); // No I18N
                throw new IAMException(IAMException.IAMErrorCode.ACL03, "Service Not Allowed to use this API");
            }

            // Iterator-returning methods make no remote call here. They return a lazy iterator
            // that receives this handler, so its later page requests go out as the same client or
            // scheduler.
            if(Iterator.class.isAssignableFrom(method.getReturnType()))
            {
                try
                {
                    if(method.isAnnotationPresent(MessageIterator.UseMessageIterator.class))
                    {
                        // getIterator may supply an iterator for this method and arguments; a null
                        // means a new one is built.
                        Iterator<Message> iterator = MessageIterator.<Message>getIterator(method, args);
                        if(iterator == null)
                        {
                            iterator = new MessageIterator<Message>(proxyHandler, method, args);
                        }
                        return iterator;
                    }
                    else
                    {
                        Iterator<VO> iterator = VOIterator.<VO>getIterator(method, args); //No I18N
                        if(iterator == null)
                        {
                            iterator = new VOIterator(proxyHandler, method, args);
                        }
                        return iterator;
                    }
                }
                catch(Exception e)
                {
                    // An IAMException wrapped as the cause is rethrown as is, so callers see the
                    // server's error code; anything else becomes Z101 carrying the message.
                    if(e.getCause() != null && (e.getCause() instanceof IAMException))
                    {
                        throw ((IAMException)e.getCause());
                    }
                    throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
                }
            }

            // Only client handlers carry a zaid; it selects a per-zaid cache implementation below.
            String zaid = proxyHandler instanceof ClientPortalProxyhandler ? ((ClientPortalProxyhandler) proxyHandler).getZaid() : null;

            Object result = null;

            // ServiceAPI's own methods skip every cache branch and always go to the server. init
            // and the allowed-method loading rely on that.
            boolean isServiceAPI = isServiceAPI(method.getDeclaringClass());
            boolean fetchFromServer = true;
            if(!isServiceAPI)
            {
                // Methods declared on ServiceAPIAgentCache always try the JVM cache
                // implementation, whatever the agent-cache setting or the handler's ignore flag.
                // Any exception is logged, and the call falls through to the server.
                if(method.getDeclaringClass() == ServiceAPIAgentCache.class)
                {
                    try
                    {
                        AgentCacheImpl cacheImpl = AgentCacheImpl.ServiceAPIAgentCache;
                        Object instance = null;
                        if(cacheImpl != null && (instance = cacheImpl.getInstance()) != null)
                        {
                            result = method.invoke(instance, args);
                            fetchFromServer = false;
                        }
                    }
                    catch(Exception ex)
                    {
                        logger.log(Level.WARNING, "@@@@IAMAGENTJVMCACHE : Exception : ", ex); // No i18N
                    }
                }
                else
                {
                    // The string matched against the excluded pattern, such as
                    // "OrgAPIAgentCache.m" for method m declared in OrgAPIAgentCache.
                    String apiName = method.getDeclaringClass().getSimpleName() + "." + method.getName();
                    // The handler must not ignore the cache, the configuration must enable it, and
                    // the method must not match the excluded-method pattern.
                    if(!proxyHandler.isIgnoreAgentCache() && isAgentCacheEnabled() && !isAgentCacheMethodExcluded(apiName))
                    {
                        try
                        {
                            // Set to false before the lookup so that a found implementation
                            // answers the call. It returns to true when no implementation exists
                            // for the interface or when the cache throws.
                            AgentCacheReloader.checkAndInitAgentCacheConstants();
                            fetchFromServer = false;
                            // A silent lookup: interfaces without a matching constant give null
                            // and are fetched from the server.
                            AgentCacheImpl cacheImpl = AgentCacheImpl.valueOf(method.getDeclaringClass().getSimpleName(), true);
                            Object instance = null;
                            // method.invoke on the implementation means the cache class must
                            // declare the proxied interface's methods with the same signatures.
                            if(cacheImpl != null && (instance = cacheImpl.getInstance(zaid)) != null)
                            {
                                result = method.invoke(instance, args);
                            }
                            else
                            {
                                fetchFromServer = true;
                            }

                            // A null answer from the cache is recorded as NULL-HIT and, with
                            // fetchFromServer false, becomes the call's result; the server is not
                            // asked.
                            if(!fetchFromServer)
                            {
                                //Record stats JVM HIT or JVM_NULL HIT
                                RedisStats.serviceStats(getServiceName(), apiName, methodName, result != null ? "HIT" : "NULL-HIT");
                            }
                        }
                        catch (Exception e)
                        {
                            // Exceptions thrown by the cache arrive wrapped by method.invoke, so
                            // the cause is what gets inspected.
                            fetchFromServer = true;
                            Throwable cause = e.getCause();
                            if(cause != null && cause instanceof IAMException)
                            {
                                IAMException iamEx = (IAMException)cause;
                                // Only AGENT_CACHE_MISS_404 falls back to the server and is
                                // counted as MISS. Any other IAMException reaches the caller
                                // without a server call.
                                if(iamEx.getErrorCodeObj() != IAMException.IAMErrorCode.AGENT_CACHE_MISS_404)
                                {
                                    throw cause;
                                }
                                RedisStats.serviceStats(getServiceName(), apiName, methodName, "MISS");
                            }
                            else
                            {
                                // Failures other than IAMException are counted as EXCEPTION and
                                // logged, and the server is asked instead.
                                RedisStats.serviceStats(getServiceName(), apiName, methodName, "EXCEPTION");
                                logger.log(Level.WARNING, "@@@@IAMAGENTCACHE : Exception : ", e); // No i18N
                            }
                        }
                    }
                }

                // For annotated collection methods, when iteration is enabled, the full result is
                // gathered through VOIterator page by page. It replaces any cached result, and a
                // non-null result skips the single remote call below.
                if(method.isAnnotationPresent(VOIterator.UseVOIterator.class) && Collection.class.isAssignableFrom(method.getReturnType()) && !(proxy instanceof VOIterator) && isIteratorEnabled()) // Prevent Recursion
                {
                    result = VOIterator.iterateAndGetResults(proxyHandler, method, args);
                }
            }

            // Both conditions must hold, so a cache NULL-HIT returns null without a server call.
            if(fetchFromServer && result == null)
            {
                // Requests and replies use the same format field, so both must stay in step.
                String reqData = IAMPDU.getNewRequestData(method, args, format);
                String response = executeRemoteMethod(reqData,method, proxyHandler);
                // executeRemoteMethod encodes failures as text. Example: "IAMError:Z101:Connection
                // Error with code -- 500" splits into code Z101 and message "Connection Error with
                // code -- 500".
                if(response.startsWith("IAMError:"))
                {
                    String[] info =response.split(":");
                    throw new IAMException(info[1], info[2]);
                }
                else if("null".equals(response))
                {
                    return null;
                }
                result = IAMPDU.getReturnValue(method.getReturnType().getName(), response, format);
            }

            return result;
        }

        catch (Exception e)
        {
            // Logged at FINE and rethrown unchanged, so callers get the original exception type.
            logger.log(Level.FINE, "", e);
            throw e;
        }
    }

    /**
     * Compares exact class identity. A method inherited from a parent interface reports that
     * parent as its declaring class, so it does not count as ServiceAPI.
     */
    private boolean isServiceAPI(Class<?> declaringClass)
    {
        return (ServiceAPI.class == declaringClass);
    }

    boolean isAgentCacheEnabled = false;
    /**
     * Regular expression of API names to keep out of the agent cache. While null, no method is
     * excluded.
     */
    String agentCacheExcludedMethods = null;

    boolean isMethodRestrictEnabled = false;
    /**
     * Keyed by the method name the server reports, compared with IAMPDU.getNewUniqueId. It stays
     * null until the first successful load.
     */
    Map<String, AppResourceProto.App.AppAllowedMethods> allowedMethods = null;

    /**
     * Synchronized so that concurrent first lookups fetch the pattern once. A failure leaves the
     * flag false, so the next lookup tries again.
     */
    public synchronized void initAgentCacheConfiguration()
    {
        try
        {
            if(! isACExcludeMethodsInited)
            {
                String label = IAMUtil.getAccountsBuildLabel();
                // Fetched through ServiceAPI, which bypasses the agent cache, with the service
                // name and the accounts build label.
                agentCacheExcludedMethods = getServiceAPI().getAgentCacheExcludeMethods(getServiceName(), label);
                isACExcludeMethodsInited = true;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "@@@@IAMAGENTCACHEINIT: Exception at initializing service agent cache configurations : ", e);  // No i18N
        }
    }

    /**
     * With restriction off, every method is allowed. Otherwise the map is loaded lazily; if
     * loading failed and the map is still null, the caller's default applies and the load is
     * attempted again on the next call.
     */
    public boolean isAllowedMethod(String uniqueMethodId, boolean defaultValue)
    {
        if(!isMethodRestrictEnabled)
        {
            return true;
        }

        if(allowedMethods == null)
        {
            initAllowedMethods();
        }

        // An entry in the map decides through its isAllowed flag, even when the default says
        // otherwise.
        return allowedMethods != null && allowedMethods.containsKey(uniqueMethodId) ? allowedMethods.get(uniqueMethodId).getIsAllowed() : defaultValue;
    }

    /**
     * Builds a new map and assigns it at the end, so readers see either the old map or the
     * complete new one. A null list from the server gives an empty map, after which every method
     * uses its default.
     */
    private synchronized void initAllowedMethods()
    {
        try
        {
            // A ServiceAPI call, so it is exempt from the allowed-method check that this very map
            // serves.
            List<AppResourceProto.App.AppAllowedMethods> allowedMethods = getServiceAPI()._getAppAllowedMethods(getServiceName());

            Map<String, AppResourceProto.App.AppAllowedMethods> allowedMethodMap = new HashMap<String, AppResourceProto.App.AppAllowedMethods>();
            if(allowedMethods != null)
            {
                for(AppResourceProto.App.AppAllowedMethods allowedMethod : allowedMethods)
                {
                    allowedMethodMap.put(allowedMethod.getMethodName(), allowedMethod);
                }
            }
            this.allowedMethods = allowedMethodMap;
            logger.log(Level.INFO, "{0} allowed methods are loaded", allowedMethodMap.size()); // No i18N
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Error while initialize service allowed methods", ex); // No I18N
        }
    }

    public boolean isAgentCacheEnabled()
    {
        return this.isAgentCacheEnabled;
    }

    private boolean isACExcludeMethodsInited = false;
    /**
     * String.matches must match the whole name. Example: the pattern "A\\..*|B\\.m" excludes every
     * method of A and only method m of B.
     */
    public boolean isAgentCacheMethodExcluded(String apiName)
    {
        if(!isACExcludeMethodsInited)
        {
            initAgentCacheConfiguration();
        }
        return agentCacheExcludedMethods != null && apiName.matches(agentCacheExcludedMethods);
    }

    /**
     * Initializing with a null KeyStore gives the JVM's default trust store; the first
     * X509TrustManager found is returned.
     */
    private static X509TrustManager getPlatformTrustManager() throws GeneralSecurityException
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for(TrustManager tm : tmf.getTrustManagers())
        {
            if(tm instanceof X509TrustManager)
            {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No X509TrustManager available"); // No I18N
    }

    /**
     * Form-encodes as UTF-8, for example "a b&c" becomes "a+b%26c". A null input becomes the text
     * "null", and if encoding fails the raw input is returned.
     */
    private static String ENCODE(String input)
    {
        try
        {
            return input == null ? "null" :  URLEncoder.encode(input,"UTF-8");
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, null, e);
        }
        return input;
    }

    /**
     * Posts one encoded method call to the server invoker and returns the reply body as one
     * string. Non-200 responses come back as an "IAMError:Z101:" string, and transport failures
     * are thrown as RuntimeException.
     */
    public  String executeRemoteMethod(String methodData,Method method, ProxyHandler proxyHandler)
    {
        boolean isContactAPI =  method.getDeclaringClass() == ContactAPI.class || method.getDeclaringClass() == ContactAgentCacheAPI.class;
        boolean isOAuthAPI = method.getDeclaringClass() == OAuthAPI.class || method.getDeclaringClass() == OAuthAPIAgentCache.class;

        String className = method.getDeclaringClass().getSimpleName();
        String methodName = method.getName();

        // The URL is chosen in steps, and later steps win. Example: an OAuthAPI call through a
        // client handler uses iamClientApiServerURL, while a ContactAPI call always uses the
        // contacts URL, even from a client handler.
        String serverUrl = iamInternalServerURL;
        boolean isClientAPI = proxyHandler instanceof ClientPortalProxyhandler;

        if(isOAuthAPI)
        {
            serverUrl = iamInternalApiServerURl;
        }

        if(isClientAPI)
        {
            serverUrl = isOAuthAPI ? iamClientApiServerURL : iamInternalClientServerURL;
        }

        if(isContactAPI)
        {
            serverUrl = contactsInternalServerURL;
        }

        String ticket = IAMUtil.getCurrentTicket();
        String iscTicketHash = IAMUtil.getCurrentISCTicketHash();
        HttpServletRequest request = IAMUtil.getCurrentRequest();

        // Example: service S calling OrgAPI method m posts to the chosen server URL with
        // "/invoker/S/OrgAPI/m" appended.
        String invokerMethodStr = "/invoker/"+serviceName+"/"+className+"/"+methodName;

        logger.log(Level.FINE,"Invoker API url ::: {0}" ,invokerMethodStr); // No I18N
        serverUrl = serverUrl +invokerMethodStr;

        String generalParams = "";

        // Ticket data is sent only when a token type is current. The ISC ticket hash takes
        // priority over the plain ticket, and at most one of them is sent.
        if(IAMUtil.getCurrentTokenType() != null)
        {
            generalParams = "tokenType="+IAMUtil.getCurrentTokenType().name(); // No I18N
            if(iscTicketHash != null)
            {
                generalParams = generalParams+"&iscTicketHash="+iscTicketHash; // No I18N
            }
            else if(ticket != null)
            {
                generalParams = generalParams+"&ticket="+ticket; // No I18N
            }
        }
        
        if(isClientAPI)
        {
            String zaid =  ((ClientPortalProxyhandler) proxyHandler).getZaid();
            if(IAMUtil.isValid(zaid))
            {
                // An '&' is added only if something already precedes, so the parameter string
                // never starts with a separator.
                if(IAMUtil.isValid(generalParams))
                {
                    generalParams = generalParams + "&";
                }
                generalParams = generalParams + "client_zaid=" + zaid; // No I18N
            }
        }
        
        Map<String,String> headers = null;
        
        // Only scheduler handlers add headers, and only with a valid token.
        if(proxyHandler instanceof SchedulerProxyhandler)
        {
            String schedulerToken = ((SchedulerProxyhandler) proxyHandler).getSchedulerToken();
            if(IAMUtil.isValid(schedulerToken))
            {
                headers = new HashMap<String,String>();
                headers.put("Authorization", "Bearer "+schedulerToken);
            }
        }
        try
        {
            // A failure reading the request id is only logged; the call still goes ahead without
            // rsreq.
            String reqID = LogsRequestThreadlocal.getRequestID();
            if(IAMUtil.isValid(reqID))
            {
                if(IAMUtil.isValid(generalParams))
                {
                    generalParams = generalParams + "&";
                }

                generalParams = generalParams + "rsreq=" + reqID; // No I18N
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "@@@IAMProxy LogsRequestID Exception", ex); // No I18N
        }
        OutputStream os = null;
        InputStream is = null;
        BufferedReader br  = null;
        try
        {
            // Outside the accounts server the accounts configurations are loaded through this very
            // call, so "https.trust.all" is read only once they are loaded (false until then, and
            // when it is not set).
            String trustAll = AccountsConfiguration.isInited() ? AccountsConfiguration.getConfiguration("https.trust.all", "false") : "false";
            // Logged at INFO on every remote call.
            logger.log(Level.INFO, "@@@@@@Value of trust all configuration: {0}", trustAll);
            // When enabled, the JVM-wide default HTTPS socket factory is replaced on every remote
            // call. The replacement affects every HttpsURLConnection created afterwards anywhere
            // in the JVM, not only this one.
            if("true".equalsIgnoreCase(trustAll))
            {
                //Https validation through the platform trust manager
                final X509TrustManager platformTrustManager = getPlatformTrustManager();
                // Each check is handed to the platform trust manager. The socket and engine
                // variants ignore those extra arguments and call the two-argument checks.
                TrustManager[] trustAllCerts = {new X509ExtendedTrustManager() 
                {
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
                    {
                        platformTrustManager.checkServerTrusted(chain, authType);
                    }
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
                    {
                        platformTrustManager.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType, java.net.Socket socket) throws CertificateException 
                    {
                        platformTrustManager.checkServerTrusted(chain, authType);
                    }
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType, java.net.Socket socket) throws CertificateException 
                    {
                        platformTrustManager.checkClientTrusted(chain, authType);
                    }
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType, javax.net.ssl.SSLEngine engine) throws CertificateException 
                    {
                        platformTrustManager.checkServerTrusted(chain, authType);
                    }
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType, javax.net.ssl.SSLEngine engine) throws CertificateException 
                    {
                        platformTrustManager.checkClientTrusted(chain, authType);
                    }
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return platformTrustManager.getAcceptedIssuers();
                    }

                }
                };

                // Install the trust manager
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                // A static setter, so connections opened later by other code also use this
                // factory.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                logger.log(Level.INFO, "trust manager installed"); // No I18N
            }

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST"); // No I18N
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"); // No I18N
            // The caller's IP, user agent and auth header are forwarded only after init has
            // finished and only while a servlet request is current.
            if(initialized && request != null)
            {
                // The forwarded IP comes from getRemoteIPAddr, so a REMOTE_USER_IP header is
                // passed along only when the direct peer is a private address.
                String remoteIP = getRemoteIPAddr(request);
                urlConnection.addRequestProperty("X-Forwarded-For",remoteIP); // No I18N
                urlConnection.addRequestProperty("REMOTE_USER_IP",remoteIP); // No I18N
                String userAgent=request.getHeader("User-Agent"); // No I18N
                userAgent=IAMUtil.isValid(userAgent)?userAgent:"NOT_PRESENT"; // No I18N
                urlConnection.addRequestProperty("Z-UserAgent",userAgent); // No I18N
                AuthHeader header = AuthHeader.getCurrentAuthHeader();
                if(header != null)
                {
                    urlConnection.addRequestProperty("Authorization", header.toString());
                }
            }	
            // The ISC signature is always the last general parameter, with or without a leading
            // '&'.
            if(IAMUtil.isValid(generalParams))
            {
                generalParams = generalParams+"&iscsignature="+HTTPTransfererImpl.getISCSignature();						
            }
            else
            {
                generalParams = "iscsignature="+HTTPTransfererImpl.getISCSignature();
            }
            
            if(headers != null)
            {
                for(String key: headers.keySet())
                {
                    urlConnection.addRequestProperty(key, headers.get(key));
                }
            }
            os = urlConnection.getOutputStream();
            String invokerParams = null;

            // JSON sends only the encoded method and the format number. XML also sends the service
            // name, plus the ticket domain and zaaid when they are present.
            if(format == JSON_FORMAT)
            {
                invokerParams =  "invoker_method=" + ENCODE(methodData) + "&format=" + ENCODE(""+format);
            }
            else
            {
                invokerParams =  "servicename=" + getServiceName() + "&invoker_method=" + ENCODE(methodData);
                String domain = IAMUtil.getCurrentTicketDomain();

                if(IAMUtil.isValid(domain))
                {
                    invokerParams = invokerParams + "&domain=" + domain;
                }

                if(IAMUtil.getCurrentAppAccount() != null)
                {
                    invokerParams = invokerParams + "&zaaid=" + IAMUtil.getCurrentAppAccount().getZaaid();
                }
            }
            // Example XML body: "servicename=S&invoker_method=<encoded
            // data>&tokenType=T&ticket=K&iscsignature=G".
            if(IAMUtil.isValid(generalParams))
            {
                invokerParams = invokerParams+"&"+generalParams;
            }
            os.write(invokerParams.getBytes());
            os.flush();
            os.close();
            urlConnection.connect();
            // Any status other than 200 is returned as an IAMError string instead of being thrown,
            // and invokeAPI turns it into IAMException Z101.
            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
            {
                return "IAMError:Z101:Connection Error with code -- " + code; // No I18N
            }
            is = urlConnection.getInputStream();
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is));
            // Lines are joined without separators, so line breaks in the reply are dropped before
            // IAMPDU decodes it.
            String eachLine = br.readLine();
            while(eachLine != null)
            {
                sb.append(eachLine);
                eachLine = br.readLine();
            }
            br.close();
            is.close();
            return sb.toString();
        }
        catch (SocketTimeoutException se)
        {
            logger.log(Level.FINE, serverUrl, se);
            // Timeouts and every other failure are both wrapped in RuntimeException; the separate
            // catch only keeps them apart in the FINE log.
            throw new RuntimeException(se);
        }
        catch (Exception ioException)
        {
            logger.log(Level.FINE, serverUrl, ioException);
            throw new RuntimeException(ioException);
        }
        finally
        {
            // The finally block closes whatever an exception left open. Each close has its own
            // try, so one failed close does not stop the others.
            try
            {
                if(br!=null)
                {
                    br.close();
                }
            }
            catch (IOException ioe)
            {
                logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe); // No I18N
            }
            try
            {
                if(is!=null)
                {
                    is.close();
                }
            }
            catch (IOException ioe)
            {
                logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe); // No I18N
            }
            try
            {
                if(os != null)
                {
                    os.close();
                }
            }
            catch (IOException ioe)
            {
                logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe); // No I18N
            }
        }
    }

    /**
     * Gets ConnectionTimeout in mills.
     * @return int
     */
    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    /**
     * Sets ConnectionTimeout in mills.
     * @param connectionTimeout
     */
    public void setConnectionTimeout(int connectionTimeout)
    {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Gets ReadTimeout in mills.
     * @return int
     */
    public int getReadTimeout()
    {
        return readTimeout;
    }

    /**
     * Sets ReadTimeout in mills.
     * @param readTimeout
     */
    public void setReadTimeout(int readTimeout)
    {
        this.readTimeout = readTimeout;
    }

    /**
     *returns IAMCookieDomain.
     *  @return String
     */
    public static String getIAMCookieDomain()
    {        
        // While a partner account is current, its domain with a leading dot is returned, and the
        // configuration is not consulted.
        PartnerAccount partnerAccount = AccountsUtil.getCurrentPartnerAccount();
        if(partnerAccount != null) return "." + partnerAccount.getPartnerDomain();
        getInstance();
        return iamCookieDomain;
    }

    /** The name of the sign-in ticket cookie (iam.cookie.name). */
    public static String getIAMCookieName()
    {
        // Delegates to AuthHeaderManager; it does not call getInstance.
        return AuthHeaderManager.getIAMCookieName();
    }

    /** The name of the cookie that carries the ticket of native apps (iam.authtoken.cookiename). */
    public static String getIAMNativeCookieName()
    {
        return com.adventnet.iam.internal.Util.getIAMNativeCookieName();
    }

    /**
     * returns MailDomain.
     * @return String
     */
    public static String getMailDomain()
    {        
        // This and the next two domain getters read AccountsConfiguration directly with fixed
        // defaults, without calling getInstance.
        return AccountsConfiguration.getConfiguration("iam.mail.domain", "zoho.com");
    }

    /**
     * Get API ticket domain
     *
     * @return String
     */
    public static String getAPITicketDomain()
    {
        return AccountsConfiguration.getConfiguration("api.ticket.domain", "internalapi.zoho.com");
    }

    /**
     * Get CNAME verification domain
     *
     * @return String
     */
    public static String getCNAMEVerificationDomain()
    {
        return AccountsConfiguration.getConfiguration("iam.cname.verification.domain", "zoho.com");
    }

    /**
     * Get Accounts Server URL. The server URL depends on the current partner account
     *
     * @return String
     */
    public static String getIAMServerURL()
    {        
        getInstance();
        // Mapped through AccountsUtil.getPartnerURL, so a current partner account can change the
        // host.
        return AccountsUtil.getPartnerURL(iamServerURL);
    }

    /**
     * Get Accounts client server URL.
     *
     * @return String
     */
    public static String getClientServerURL()
    {
        getInstance();
        // Returned as configured, with no partner mapping, unlike getIAMServerURL.
        return iamClientServerURL; // Should not be partnerURL
    }

    public static void setIAMInternalServerURL(String _iamInternalServerURL)
    {
        // Has effect only before init runs. init lets the com.adventnet.iam.internal.server system
        // property and then iam.internal.server from the configuration override it.
        iamInternalServerURL = _iamInternalServerURL;        
    }

    public static void setServiceName(String serviceName)
    {
        // Call this before the first getInstance: init keeps a valid name and only otherwise reads
        // the service.name property.
        IAMProxy.serviceName = serviceName;
    }

    /**
     * Gets photo api server url
     *
     * @return String
     */
    public static String getPhotoServerURL(boolean secure)
    {        
        getInstance();
        String url = AccountsUtil.getPartnerURL(photoServerURL);
        // With secure set and no https prefix, "http" is replaced by "https", so a URL beginning
        // "http:" becomes "https:".
        return secure && !url.startsWith("https") ? url.replace("http", "https") : url;
    }
    
    /**
     * Gets contacts api server url
     *
     * @return String
     */
    public static String getContactsInternalServerURL()
    {
        getInstance();
        return contactsInternalServerURL;
    }

    /**
     * Gets accounts internal server url
     *
     * @return String
     */
    protected static String getIAMInternalServerURL()
    {
        // Neither this nor _internalServerURL calls getInstance, so both return the class-load
        // default or a set value until init runs.
        return iamInternalServerURL;
    }

    public static String _internalServerURL()
    {
        return iamInternalServerURL;
    }

    /**
     * Gets contacts api server url
     *
     * @return String
     */
    public static String getContactsServerURL(boolean secure)
    {
        getInstance();
        String url = AccountsUtil.getPartnerURL(contactsServerURL);
        // Same secure-scheme rule as getPhotoServerURL, applied to the partner-mapped contacts
        // URL.
        return secure && !url.startsWith("https") ? url.replace("http", "https") : url;
    }

    /**
     * Get Chat Internal URL
     *
     * @return String
     */
    public static String getChatInternalServerURL()
    {
        getInstance();
        return chatInternalServerURL;
    }

    /**
     * uploadGroupLogo.
     * @param ZGID
     * @param array
     * @return boolean
     * @throws Exception
     */
    public boolean uploadGroupLogo(long ZGID, byte[] array) throws Exception
    {
        // Each upload helper passes the id as a string together with a PhotoUtil type to
        // PhotoUtil.uploadPhoto, which returns the result.
        return PhotoUtil.uploadPhoto(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZGID), PhotoUtil.Type.GROUP), array);
    }

    /**
     * uploadUserPhoto.
     * @param ZUID
     * @param array
     * @return boolean
     * @throws Exception
     */
    public boolean uploadUserPhoto(long ZUID, byte[] array) throws Exception
    {
        return PhotoUtil.uploadPhoto(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZUID), PhotoUtil.Type.USER), array);
    }

    /**
     * uploadOrgLogo.
     * @param ZOID
     * @param array
     * @return boolean
     * @throws Exception
     */
    public boolean uploadOrgLogo(long ZOID, byte[] array) throws Exception
    {        
        return PhotoUtil.uploadPhoto(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZOID), PhotoUtil.Type.ACCOUNT), array);
    }

    /**
     * uploadAppAccountLogo.
     * @param type
     * @param zaaid
     * @param array
     * @return boolean
     * @throws Exception
     */
    public boolean uploadAppAccountLogo(int type, String zaaid, byte[] array) throws Exception
    {
        return PhotoUtil.uploadPhoto(new PhotoUtil.PhotoRequestInfo(type, String.valueOf(zaaid), PhotoUtil.Type.APPACCOUNT), array);
    }

    /**
     * uploadServiceOrgFavicon.
     * @param orgType
     * @param zsoid
     * @param array
     * @return boolean
     * @throws Exception
     */
    public boolean uploadServiceOrgFavicon(int orgType, long zsoid, byte[] array) throws Exception
    {
        // Same as the service-org logo upload, but requests the FAVICON size.
        return PhotoUtil.uploadPhoto(new PhotoUtil.PhotoRequestInfo(orgType, String.valueOf(zsoid), PhotoUtil.Type.SERVICEORG, PhotoUtil.Size.FAVICON), array);
    }

    /**
     * uploadServiceOrgLogo.
     * @param orgType
     * @param zsoid
     * @param array
     * @return boolean
     * @throws Exception
     */
    public boolean uploadServiceOrgLogo(int orgType, long zsoid, byte[] array) throws Exception
    {
        return PhotoUtil.uploadPhoto(new PhotoUtil.PhotoRequestInfo(orgType, String.valueOf(zsoid), PhotoUtil.Type.SERVICEORG), array);
    }
    
    @Deprecated
    public boolean uploadSamlAppLogo(int orgtype, long zsaid, byte[] array, String zaid) throws Exception
    {
        return PhotoUtil.uploadPhoto(new PhotoUtil.PhotoRequestInfo(orgtype, String.valueOf(zsaid), PhotoUtil.Type.SAMLORG, zaid),array);
    }
    
    public boolean uploadSamlAppLogo(int orgtype, String appId, byte[] array, String zaaid) throws Exception
    {
        return PhotoUtil.uploadPhoto(new PhotoUtil.PhotoRequestInfo(orgtype, String.valueOf(appId), PhotoUtil.Type.SAMLORG, zaaid),array);
    }

    /**
     * updateLogo.
     * @param type
     * @param zid
     * @param isDelete
     * @return boolean
     * @throws Exception
     */
    public boolean updateLogo(int type,long zid,boolean isDelete) throws Exception
    {
        // Posts type, delete flag, zid and ISC signature to the update/logo endpoint. "SUCCESS"
        // gives true and "NoLogo" gives false; any other reply text becomes IAMException Z101,
        // which the catch below rethrows unwrapped.
        String url = iamInternalServerURL+"/update/logo"; // No I18N
        OutputStream os = null;
        InputStream is = null;
        BufferedReader br  = null;
        try
        {            
            HttpServletRequest request = IAMUtil.getCurrentRequest();
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST"); // No I18N
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"); // No I18N

            // The same forwarded-IP, user-agent and auth headers as executeRemoteMethod, under the
            // same condition.
            if(initialized && request != null)
            {
                String remoteIP = getRemoteIPAddr(request);
                urlConnection.addRequestProperty("X-Forwarded-For",remoteIP); // No I18N
                urlConnection.addRequestProperty("REMOTE_USER_IP",remoteIP); // No I18N
                String userAgent=request.getHeader("User-Agent"); // No I18N
                userAgent=IAMUtil.isValid(userAgent)?userAgent:"NOT_PRESENT"; // No I18N
                urlConnection.addRequestProperty("Z-UserAgent",userAgent); // No I18N
                AuthHeader header = AuthHeader.getCurrentAuthHeader();
                if(header != null)
                {
                    urlConnection.addRequestProperty("Authorization", header.toString());
                }
            }

            String params = "type="+ENCODE(type+"")+"&isdel="+ENCODE(isDelete+"")+"&zid="+ENCODE(zid+"")+"&iscsignature="+HTTPTransfererImpl.getISCSignature(); // No I18N
            os = urlConnection.getOutputStream();
            os.write(params.getBytes());
            os.flush();
            os.close();
            urlConnection.connect();

            is = urlConnection.getInputStream();
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is));
            String eachLine = br.readLine();
            while(eachLine != null)
            {
                sb.append(eachLine);
                eachLine = br.readLine();
            }
            br.close();
            is.close();
            // Trimmed before comparing, so surrounding whitespace or a trailing newline does not
            // defeat the match.
            String resp = sb.toString().trim();
            // "SUCCESS" for Uploaded else Exception if error occurred or "NoLogo" for logo not found
            if(resp.equals("SUCCESS")) // No I18N
            {
                return true;
            }
            else if(resp.equals("NoLogo")) // No I18N
            {
                return false;
            }
            else
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101, sb.toString());
            }
        }
        catch (SocketTimeoutException se)
        {
            logger.log(Level.FINE, url, se);
            throw new RuntimeException(se);
        }
        catch (Exception ioException)
        {
            logger.log(Level.FINE, url, ioException);
            // IAMException is checked first so the reply-text error keeps its type; only other
            // failures are wrapped.
            if(ioException instanceof IAMException)
            {
                throw ((IAMException)ioException);
            }
            throw new RuntimeException(ioException);
        }
        finally
        {
            try
            {
                if(br!=null)
                {
                    br.close();
                }
            }
            catch (IOException ioe)
            {
                logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe); // No I18N
            }
            try
            {
                if(is!=null)
                {
                    is.close();
                }
            }
            catch (IOException ioe)
            {
                logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe); // No I18N
            }
            try
            {
                if(os != null)
                {
                    os.close();
                }
            }
            catch (IOException ioe)
            {
                logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe); // No I18N
            }
        }
    }

    /**
     * Expects args as [zid Long, contactId Long, photoType Integer, size, InputStream]. A wrong
     * type or length fails with ClassCastException or ArrayIndexOutOfBoundsException, which
     * becomes IAMException P100 like every other failure here, including a non-SUCCESS reply.
     */
    private boolean uploadPhoto(Object[] args) throws IAMException
    {
         DataOutputStream dstream = null;
         BufferedReader br = null;

         try{
         long zid = (Long)args[0];
         long contactId = (Long)args[1];
         int photoType = (Integer)args[2];
         //size of photo (args[3]) is not used here since the raw photo is passed
         InputStream  is = (InputStream)args[4];
         // The stream is read to its end, so the whole photo is uploaded.
         ByteArrayOutputStream photoBuffer = new ByteArrayOutputStream();
         int ret;
         // Reads one byte at a time into memory; the caller's stream is not closed here.
         while((ret = is.read()) != -1)
         {
             photoBuffer.write(ret);
         }
         byte[] photo = photoBuffer.toByteArray();
         // PHOTO_SIZE is always 2 for uploads; the photo type and ids come from the arguments.
         String url = photoInternalServerURL+"/w?PHOTO_API=true&PHOTO_TYPE="+photoType+"&PHOTO_SIZE="+2+"&PHOTO_ID="+contactId+"&ZID="+zid;

        if(IAMUtil.getCurrentTicket() != null)
        {
            url = url + "&ticket=" + IAMUtil.getCurrentTicket();
            String domain = IAMUtil.getCurrentTicketDomain();

            // The ticket is appended whenever one is current, but domain and service name are
            // appended only when both the domain and the ticket are valid.
            if(IAMUtil.isValid(domain) && IAMUtil.isValid(IAMUtil.getCurrentTicket()))
            {
                url = url + "&domain=" + domain + "&servicename="+ getServiceName();
            }
        }

        URL photoUrl=new URL(url);
        HttpURLConnection connection = (HttpURLConnection) photoUrl.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Only the connect timeout is set, so a slow reply is bounded only by HttpURLConnection's
        // default read timeout.
        connection.setConnectTimeout(connectionTimeout);
        connection.setRequestProperty("Connection","Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=__BOUNDARY__");
        dstream = new DataOutputStream(connection.getOutputStream());
        // A single-part multipart body: one field named myfile holding the raw bytes, then the
        // closing boundary.
        dstream.writeBytes("--__BOUNDARY__\r\n");
        dstream.writeBytes("Content-Disposition: form-data; name=\"myfile\"; filename=\"file\"\r\nContent-Type:application/octet-stream\r\n\r\n");
        dstream.write(photo, 0, photo.length);
        dstream.writeBytes("\r\n--__BOUNDARY__--\r\n\r\n");
        dstream.flush();
        dstream.close();
        connection.connect();
        StringBuilder sb = new StringBuilder();
        br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        for(String eachLine = br.readLine(); eachLine != null; eachLine = br.readLine())
        {
            sb.append(eachLine);
        }
        String response = sb.toString();
        logger.log(Level.INFO, " The addPhoto Response string is {0}", response);
        // Success requires the reply to begin with "SUCCESS:"; anything else raises Z101, which
        // the catch wraps as P100.
        if(response.startsWith("SUCCESS:")) // No I18N
        {
            return true;
        }
        else
        {
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
       }
       catch(Exception e){
           throw new IAMException(IAMException.IAMErrorCode.P100,e);
       }
       finally
       {
           if(dstream != null)
           {
               try
               {
                   dstream.close();
               }
               catch (IOException ex)
               {
                   logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ex); // No I18N
               }
           }
           if(br != null)
           {
               try
               {
                   br.close();
               }
               catch (IOException e)
               {
                   logger.log(Level.WARNING, "@@@IAMProxy IO Exception", e); // No I18N
               }
           }
       }
    }

    /**
     * Builds a photo URL and returns the body bytes, or null on HTTP 204. Every failure, including
     * bad arguments, becomes IAMException Z101.
     */
    public byte[] downloadPhoto(Object[] args, int photoType) throws IAMException
    {
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try
        {
            long zid = (Long)args[0];
            long parentZID = -1;
            String url=iamInternalServerURL+"/static/file"; // No I18N

            // Type 3 is the contact photo: args[1] is the contact id, args[2] the size, and
            // IAMUtil builds the URL. For other types args[1] is the size.
            if(photoType == 3)
            {
                long contactId = (Long)args[1];
                int photoSize = (Integer)args[2];
                url = IAMUtil.getPhotoURL(zid,contactId,photoType,photoSize,false)+"?API=true"; // No I18N
            }
            else
            {
                int photoSize = (Integer)args[1];
                String type = "user"; // No I18N

                // Types 4, 6, 5 and 9 map to group, org, publicgroup and samlorg; any other number
                // falls back to user. Only type 9 reads a parent id from args[2].
                if(photoType == 4)
                {
                    type ="group"; // No I18N
                }
                else if(photoType == 6)
                {
                    type ="org"; // No I18N
                }
                else if(photoType == 5)
                {
                    type ="publicgroup"; // No I18N
                }
                else if(photoType == 9)
                {
                    type ="samlorg"; // No I18N
                    parentZID = (Long)args[2];
                }

                String size ="";
                // Size 1 asks for the stamp and 2 for the thumbnail; any other size sends no fs
                // parameter. Example: type 4, zid 7, size 2 gives
                // "?ID=7&t=group&fs=thumb&API=true".
                if(photoSize == 1)
                {
                    size = "&fs=stamp"; // No I18N
                }
                else if(photoSize == 2)
                {
                    size = "&fs=thumb"; // No I18N
                }
                url = url +"?ID="+zid+"&t="+type+size+"&API=true"; // No I18N
                // -1 is the marker for no parent, so ParentZID is added only for type 9.
                url =  parentZID == -1 ? url : url + "&ParentZID="+parentZID;
        }
            // Logged before the ticket is appended so that the ticket is not written to the logs
            logger.log(Level.FINE,"Download photo URL ::: {0}",url); // No I18N
            if(IAMUtil.getCurrentTicket() != null)
            {
                url = url + "&ticket=" + IAMUtil.getCurrentTicket();
                String domain = IAMUtil.getCurrentTicketDomain();

                if(IAMUtil.isValid(domain) && IAMUtil.isValid(IAMUtil.getCurrentTicket()))
                {
                    url = url + "&domain=" + domain + "&servicename=" + getServiceName();
                }
            }

            URL photoUrl=new URL(url);
            HttpURLConnection connection = (HttpURLConnection) photoUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(connectionTimeout);
            connection.setRequestProperty("Connection","Keep-Alive");

            // Asking for the status code sends the request; 204 means no photo, and null is
            // returned without reading a body.
            if(connection.getResponseCode() == 204)
            {
                return null;
            }
            is = connection.getInputStream();
            baos = new ByteArrayOutputStream();
            int read;
            while ((read = is.read()) != -1)
            {
                baos.write(read);
            }
            return baos.toByteArray();
        }
        catch (Exception ex)
        {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
        finally
        {
            try
            {
                if(is != null)
                {
                    is.close();
                }
            }
            catch (IOException ex)
            {
                logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ex); // No I18N
            }
            try
            {
                if(baos != null)
                {
                    baos.close();
                }
            }
            catch (IOException ex)
            {
                logger.log(Level.WARNING, "@@@IAMProxy IO Exception", ex); // No I18N
            }
        }
    }

    /**
     * registerListener.
     * @param listener
     * @throws IAMException
     */
    public static void registerListener(Listener listener) throws IAMException
    {
        // Registers locally only. No server call is made, unlike EventAPI.registerListener through
        // the proxy.
        EventDispatcher.addListener(listener);
    }

    /**
     * returns currentServiceName
     * @return String
     */
    public static String getServiceName()
    {
        return serviceName;
    }

    /**
     * @deprecated getCurrentServiceName() is no longer use instead use IAMProxy.getServiceName().
     *
     * @return String
     */
    @Deprecated
    public String getCurrentServiceName()
    {
        return serviceName;
    }

    public static int getCurrentServiceId() throws Exception
    {
        // Calls the server through ServiceAPI; -1 means no service was found under the current
        // name.
        Service service = getInstance().getServiceAPI().getService(serviceName);

        if(service != null)
        {
            return service.getServiceId();
        }

        return -1;
    }

    /**
     * To refresh L7IPs configurations.
     *
     * @throws IAMException
     */
    public static void refreshL7IPsConfigurations() throws IAMException
    {
        // Fetched from the server; a null or invalid value keeps the current lists.
        String value = getInstance().getServiceAPI().getL7IPsConfiguration();
        initL7IPsConfigurations(value);
        logger.log(Level.INFO, "iamclearcache: L7 IPs cache re-updated");
    }

    /**
     * To refresh App specific configurations and allowed methods.
     *
     * @throws IAMException
     */
    public void refreshAppConfigurations() throws IAMException
    {
        // The configuration is reloaded first, then the service cache is cleared, then the allowed
        // methods are fetched again. URLs and flags from init are not recomputed.
        AccountsConfiguration.reinitConfiguration();
        ServiceAPIAgentCacheImpl.clearServiceCache();
        initAllowedMethods();
        logger.log(Level.INFO, "iamclearcache: App configurations cache cleared");
    }

    public boolean isLBSSLIP(String ipAddress)
    {
        try
        {
            // A null address is kept as null; the NullPointerException it then causes is caught
            // and the result is false.
            ipAddress = ipAddress != null ? ipAddress.trim() : ipAddress;

            // Exact matches are checked before ranges, and IPv6 input is normalized the same way
            // as the stored entries.
            if(!lbSSLIPCache.isEmpty())
            {
                if(ipAddress.contains(":"))
                {
                    if(lbSSLIPCache.contains(com.adventnet.iam.security.IPUtil.toIpv6FormattedAddress(ipAddress)))
                    {
                        return true;
                    }
                }
                else if(lbSSLIPCache.contains(ipAddress))
                {
                    return true;
                }
            }

            if(!lbSSLIPRangeCache.isEmpty())
            {
                for(String ipRange : lbSSLIPRangeCache)
                {
                    String[] ipRangeArr = ipRange.split("-");
                    if(IPUtil.IS_IP_IN_RANGE(ipAddress, ipRangeArr[0].trim(), ipRangeArr[1].trim()))
                    {
                        return true;
                    }
                }
            }
            return false;      
        }
        catch (Exception e)
        {
            // Any parsing or lookup error counts as not a load-balancer address.
            logger.log(Level.FINE, "Exception while checking LB SSL IP for {0}", ipAddress);
        }
        return false;
    }
    

    public String getRemoteIPAddr(HttpServletRequest request)
    {
            String ipAddress = request.getRemoteAddr();
            String ipHeader = request.getHeader("REMOTE_USER_IP");
            return (ipHeader!=null && IAMUtil.isPrivateIP(ipAddress))?ipHeader:ipAddress;
    }
    
    
    /**
     * False before the configuration is loaded or when enable.proxy.iteration is not "true",
     * ignoring case.
     */
    public boolean isIteratorEnabled()
    {
        if(configurations != null)
        {
            return "true".equalsIgnoreCase(configurations.getProperty("enable.proxy.iteration", "false"));
        }

        return false;
    }

    public ProxyHandler getDefaultProxyHandler()
    {
        // Double-checked creation locked on ProxyHandler.class, so each IAMProxy instance ends up
        // with one default handler.
        if(defaultProxyHandler == null)
        {
            synchronized (ProxyHandler.class)
            {
                if(defaultProxyHandler == null)
                {
                    ProxyHandler proxyHandler = new ProxyHandler(false);
                    defaultProxyHandler = proxyHandler;
                }
            }
        }

        return defaultProxyHandler;
    }

    public ProxyHandler getClientProxyHandler(String zaid)
    {
        // A new handler on every call; nothing is cached per zaid.
        return new ClientPortalProxyhandler(zaid, false);
    }
    
    public ProxyHandler getSchedulerProxyHandler(String schedulerToken)
    {
        return new SchedulerProxyhandler(schedulerToken);
    }

    /**
          *returns AuditAPI instance
          *@return AuditAPI
     */
    public AuditAPI getAuditAPI()
    {
        if(auditAPI != null)
        {
            return auditAPI;
        }

        if(auditAPI == null)
        {
            auditAPI = (AuditAPI)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { AuditAPI.class }, getDefaultProxyHandler());
        }

        return auditAPI;
    }

    public boolean isServiceOrgEnabled()
    {
        return isServiceOrgEnabled;
    }

    public boolean isSingleServiceOrg()
    {
        return isSingleServiceOrg;
    }

    public boolean isAppAccountEnabled()
    {
        return isAppAccountEnabled;
    }

    /**
     * Returns the app-account org type resolved in initServiceSpecificConfigurations, or -1 when
     * none was resolved.
     */
    public int getAppAccountType()
    {
        return orgType;
    }

    public int getServiceOrgType()
    {
        return serviceOrgType;
    }

    /**
     *Checks if client redirection to the service domain is enabled
     *@return boolean
     */
    public boolean isClientL7RedirectionEnabled()
    {
        return clientIAML7Redirection;
    }

    /**
     * The method helps us to get Optional auth status of service.
     *
     * @return true if optional auth is enabled, else false.
     */
    public boolean isOptionalAuthSpaceEnabled()
    {
        return isOptionalAuthEnabled;
    }

    /**
     * Reads the service-org, app-account, client-redirection and optional-auth settings from the
     * loaded configuration into static fields.
     */
    private void initServiceSpecificConfigurations()
    {
        if(configurations != null)
        {
            String sorgConfigValue = configurations.getProperty("soid.service");
            logger.log(Level.INFO,"SOID Configuration : {0}",sorgConfigValue); //No i18N

            if(sorgConfigValue != null)
            {
                // Only "single" or "multiple" enable service orgs; any other value leaves the
                // flags as they were.
                if("single".equals(sorgConfigValue)) //No i18N
                {
                    isSingleServiceOrg = true;
                    isServiceOrgEnabled = true;
                }

                else if("multiple".equals(sorgConfigValue)) //No i18N
                {
                    isSingleServiceOrg = false;
                    isServiceOrgEnabled = true;
                }

                if(isServiceOrgEnabled)
                {
                    String sorgTypeConfigValue = configurations.getProperty("soid.groupname"); //No i18N

                    if(sorgTypeConfigValue != null)
                    {
                        try
                        {
                            // The configured group name must exactly match an OrgType constant
                            // name. An unknown name is logged, and serviceOrgType stays -1 so the
                            // per-service default below applies.
                            AccountsConstants.OrgType apt = AccountsConstants.OrgType.valueOf(sorgTypeConfigValue);

                            if(apt != null)
                            {
                                serviceOrgType = apt.getType();
                            }

                        }
                        catch (Exception e)
                        {
                            logger.log(Level.WARNING,"Exception while setting soid group type :: ",e); //No i18N
                        }
                    }

                    // Falls back to the service's default service-org type, looked up by
                    // serviceName.
                    if(serviceOrgType == -1)
                    {
                        AccountsConstants.OrgType apt = AccountsConstants.OrgType.getServiceOrgType(serviceName);
                        if(apt != null)
                            serviceOrgType = apt.getType();
                    }
                }
            }

            String appAccountConfigValue = configurations.getProperty("appaccount.enabled");
            logger.log(Level.INFO,"AppAccount Configuration : {0}",appAccountConfigValue); //No i18N

            // Only the exact lowercase "true" enables app accounts, unlike agentcache.enabled,
            // which ignores case.
            if(appAccountConfigValue != null && "true".equals(appAccountConfigValue)) //No i18N
            {
                isAppAccountEnabled = true;

                String apptypeConfigValue = configurations.getProperty("appaccount.groupname");

                if(apptypeConfigValue != null)
                {
                    try
                    {
                        AccountsConstants.OrgType apt = AccountsConstants.OrgType.valueOf(apptypeConfigValue);

                        if(apt != null)
                        {
                            orgType = apt.getType();
                        }
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.WARNING,"Exception while setting soid group type :: ",e); //No i18N
                    }
                }

                // As with service orgs, an unresolved group name falls back to the per-service
                // app-account type.
                if(orgType == -1)
                {
                    AccountsConstants.OrgType apt = AccountsConstants.OrgType.getAppAccountOrgType(serviceName);

                    if(apt != null)
                    {
                        orgType = apt.getType();
                    }
                }
            }

            String clientRedirectionConfValue = configurations.getProperty("client.domain.redirection.enabled");
            logger.log(Level.INFO,"Client Redirection Configuration : {0}",clientRedirectionConfValue); //No i18N

            // These last two settings likewise need the exact text "true", and a missing setting
            // leaves the flag false.
            if(clientRedirectionConfValue != null && "true".equals(clientRedirectionConfValue)) //No i18N
            {
                clientIAML7Redirection = true;
            }

            String optionalAuthConfValue = configurations.getProperty("optional.auth.enabled");
            logger.log(Level.INFO,"Optional Auth Configuration : {0}",optionalAuthConfValue); //No i18N

            if(optionalAuthConfValue != null && "true".equals(optionalAuthConfValue)) //No i18N
            {
                isOptionalAuthEnabled = true;
            }
        }
    }

    /**
     * Marker annotation for methods only, kept at runtime so that it can be read by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface ProxyThreadLocalStore{}
}//end of IAMProxy
