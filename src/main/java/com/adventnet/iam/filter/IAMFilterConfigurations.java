/*
 * Holds one servlet filter's IAM settings and answers the special requests that filter passes to
 * it. init reads the filter parameters and builds the optional IAMHandler, and loadConfiguration
 * later pulls service, REST and Redis setup from IAMProxy. processControlMessage,
 * processOrgOAuthRequest and handleIAMActionRequest each parse request parameters and call the
 * stored handler, writing plain text, Properties or JSON back. handleLogin and removeCookie build
 * the login redirect and clear auth cookies. The handler, service name and login page set by init
 * or the setters are shared by all these paths, so init must run first.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.Service;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.messaging.RedisMessageHandler;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.Representation;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.redis.RedisStats;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAMFilterConfigurations 
{
    private static final Logger LOGGER = Logger.getLogger(IAMFilterConfigurations.class.getName());

    /**
     * Chooses in handleLogin between the IAM server's signin URL and loginPage; it is false unless
     * setRedirectToIAMLogin is called.
     */
    private boolean redirectToIAMLogin = false;
    /**
     * Null until loadConfiguration succeeds.
     */
    private Service service = null;
    private String serviceName = null;
    private String loginPage = null;
    private String logoutPage = null;
    private boolean iszuid = false;
    /**
     * Defaults to true; init changes it only when the disable.ie.nocache parameter is present.
     */
    private boolean disableIECache = true;
    /**
     * Stays null when no handler class is configured; the callback branches below check for that
     * before calling it.
     */
    private IAMHandler handler = null;
    /**
     * Static and set once to the production value; no code here changes it.
     */
    private static int environment = AccountsConstants.Environment.PRODUCTION.getasInt();

    /**
     * Copies service.name and the internal server URL into system properties as well, so code
     * reading System properties sees the same values as this object.
     */
    public void init(FilterConfig fc) throws ServletException{
        try {
            serviceName = fc.getInitParameter("service.name");
            if(serviceName != null)
            {
                System.setProperty("service.name", serviceName);
            }
            String internalIAMServer = fc.getInitParameter("com.adventnet.iam.internal.server");
            if(internalIAMServer != null)
            {
                System.setProperty("com.adventnet.iam.internal.server", internalIAMServer);
            }
            loginPage = fc.getInitParameter("login.page");
            logoutPage = fc.getInitParameter("logout.page");
            // Boolean.valueOf gives false for a missing parameter or any text other than "true" in
            // any case.
            iszuid = Boolean.valueOf(fc.getInitParameter("is.zuid"));
            String disableCache = fc.getInitParameter("disable.ie.nocache");
            if(disableCache!= null)
            {
                disableIECache = Boolean.valueOf(disableCache);
            }
            String handlerClassName = fc.getInitParameter("com.adventnet.iam.handler");
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The class is loaded through the thread's context class loader and needs a public
            // no-argument constructor; a missing class, a failed constructor or a failed cast ends
            // in the ServletException below.
            handler = handlerClassName != null ? (IAMHandler)cl.loadClass(handlerClassName).newInstance() : null;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            throw new ServletException("Exception while initializing IAM Agent",e);
        }
    }
    
    
    /**
     * Reads a JSON "details" parameter whose "action" selects the work: 0 returns the orgs the
     * handler accepts, 1 reports a handshake's OAuth result. Any other action writes nothing.
     */
    public void processOrgOAuthRequest(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
        String details = request.getParameter("details");
        // Malformed JSON throws the unchecked JSONException, which leaves this method uncaught.
        JSONObject jObj = new JSONObject(details);
        int action = jObj.getInt("action");
        if (action == 0) // get available orgs        
        {
            JSONArray orgs = jObj.getJSONArray("orgs");
            String zuid = jObj.getString("zuid");
            // This local serviceName hides the field, so the name sent in the request is passed to
            // the handler, not the configured one.
            String serviceName = jObj.getString("serviceName");
            try {
                org.json.JSONArray availableOrgs = handler.getAvailableOrgs(serviceName, zuid, orgs);
                LOGGER.log(Level.INFO, "avaliable orgs being sent {0}", availableOrgs);
                response.setContentType("application/json");
                response.getWriter().println(availableOrgs.toString());
            } catch (IAMException e)
            {
                LOGGER.log(Level.SEVERE, "Exception while getting availble orgs for cross org integration", e);
                // The body is plain "error" even though the content type was already set to JSON.
                response.getWriter().println("error");
                return;
            }
        } else if (action == 1 ) // oauth status
        {
            String handShakeId = jObj.getString("handshakeid");
            int status = jObj.getInt("status");
            // optString returns "" when orgId is absent, so a success without an org id sends an
            // empty string, not null.
            String orgId = status == 1 ? jObj.optString("orgId") : null;
            try {
                // Only status 1 counts as success; any other value, such as 0 or 2, is passed as a
                // failure with a null orgId.
                handler.handleTokenStatus(handShakeId, status == 1, orgId);
            } catch (IAMException ex) {
                LOGGER.log(Level.SEVERE, "Exception for setting status for handshakeId {0} : Exception {1}", new Object[]{handShakeId, ex});
                throw new ServletException(ex);
            }
        }
        return;
    }
    
	/**
	 * Checks run in a fixed order: monitor, cookie clearing, build number and version requests are
	 * answered before the private-IP check, while the user database and configuration actions come
	 * after it.
	 */
	public void processControlMessage(HttpServletRequest request,HttpServletResponse response) throws IOException {
		if ("true".equals(request.getParameter("monitor"))) 
        {
            response.getWriter().println("iamtrue");
            return;
        }
        else if("true".equals(request.getParameter("clearcookie")) || "true".equals(request.getParameter("logout")))  
        {
            // Passing true clears the auth cookies whatever the IAM cookie domain is.
            removeCookie(request, response, true);
            try 
            {
                // getSession() creates a session if none exists, so this call always has a session
                // to invalidate.
                request.getSession().invalidate();
            } 
            catch (Exception e) 
            {
                LOGGER.log(Level.WARNING, "@@@IAMFilterConfigurations Exception while invalidating session ", e);
            }
            return;
        }else if("true".equals(request.getParameter("buildnumber")))
        {  
           return;//no i18n        
        }
        else if("true".equals(request.getParameter("iamagentversion")))
        {  
            // No return follows, so after the Properties text is written the later checks,
            // including the IP check, still run.
            IAMUtil.getIAMAgentBuildDetails().store(response.getOutputStream(), "");
        }
        if("true".equals(request.getParameter("resetrmh"))){
        	// The returned value is turned into a string and encoded for JavaScript before it is
        	// written.
        	response.getOutputStream().print(IAMEncoder.encodeJavaScript(com.zoho.accounts.messaging.RedisMessageHandler.reInitMessageThread()+""));
        }
        
        // check if the request comes from authentic IPs
        String remoteAttr = request.getRemoteAddr();
        LOGGER.log(Level.FINE, "Verifying the control request {0} comes from authentic IPs", remoteAttr);
        // Callers from non-private addresses get 401 and reach neither the configuration reload
        // nor any user database action.
        if(!IAMUtil.isPrivateIP(remoteAttr))
        {
            LOGGER.log(Level.WARNING, "Hacking ip {0} request URL {1} and request queryString {2}", new Object[]{request.getRemoteAddr(),request.getRequestURI(),request.getQueryString()});
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Permission Denied");
            return;
        }
        
        String userdb = request.getParameter("userdb");
        // A reload failure is logged only at FINE, and nothing is written to the response either
        // way.
        if("true".equals(request.getParameter("downloadconf"))){
            LOGGER.log(Level.FINE," Download configuration called");
            try {
                this.loadConfiguration();
            } catch (IAMException ex) {
                LOGGER.log(Level.FINE,null,ex);
            }
        }else{
            // When a handler exists but userdb is none of DELETE, ADD or UPDATE, no response body
            // is written.
            if (handler != null) 
            {                         
                if("DELETE".equals(userdb)){
                    
                    // Def: Users Closing account workflow.
                    if("true".equals(request.getParameter("closedusernotify"))) {
                        this.deleteUserNotificationToServices(request, response);
                        return;
                    }
                    
                    Properties props = new Properties();
                    boolean result = false;
                    try {
                        // For app accounts the ZUID parameter is passed as a raw string id;
                        // otherwise it is parsed as a long user id.
                        if("appaccountdelete".equals(request.getParameter("type"))) 
                        {
                            String zaaid = request.getParameter("ZUID");
                            handler.deleteAppAccount(zaaid, request, response);
                        } 
                        else 
                        {
                            long zuid = (IAMUtil.getLong(request.getParameter("ZUID")));
                            handler.deleteUser(zuid, request, response);
                        }
                        result = true;
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, null, e);
                        // Concatenation with "" stores the text "null" when the exception has no
                        // message.
                        props.setProperty("CAUSE", ""+e.getMessage());
                    }
                    
                    props.setProperty("RESULT", ""+result);
                    // The reply is RESULT, plus CAUSE on failure, written in java.util.Properties
                    // text format.
                    props.store(response.getOutputStream(), "");
                }
                else if("ADD".equals(userdb)){
                    Properties props = new Properties();
                    boolean result = false;
                    String type = request.getParameter("type");
                    try{
                        // handleUserInParentAccount passes the dataJson parameter to the handler
                        // as a JSONObject; a missing or malformed value throws and is reported as
                        // CAUSE.
                        if("handleUserInParentAccount".equals(type))
                        {
                            String zaaid = request.getParameter("ZUID");
                            String json = request.getParameter("dataJson");
                            handler.handleUserInParentAccount(zaaid, new JSONObject(json));
                            result = true;
                        }
                        else
                        {
                            String username = request.getParameter("LOGIN_NAME");
                            // LOGIN_NAME wins; LOGIN_ID is used only when LOGIN_NAME is absent.
                            username = username == null ? request.getParameter("LOGIN_ID") : username;
                            
                            String emailid = request.getParameter("EMAIL_ID");
                            emailid = emailid == null ? request.getParameter("email") : emailid;

                            Org org = null;
                            User user = IAMProxy.getInstance().getUserAPI().getUser(username);
                            // A ZOID of -1 means the user has no org, so handleOrg is skipped.
                            if(user != null && user.getZOID() != -1){
                                org = IAMProxy.getInstance().getOrgAPI().getOrg(user.getZOID());
                            }

                            if(user != null)
                            {                       
                                //callback to service
                                handler.handleUser(user, request, response);
                                     
                                if(org != null)
                                {
                                    //callback to service
                                    handler.handleOrg(org, request, response);
                                }
                            }
                            // Only an exception clears the result, so a lookup that returns no
                            // user still reports RESULT=true.
                            result= true;
                        }
                        
                    }catch(Exception e){
                        LOGGER.log(Level.WARNING, null, e);
                        props.setProperty("CAUSE", ""+e.getMessage());
                    }
                    props.setProperty("RESULT", ""+result);
                    props.store(response.getOutputStream(), "");
                }
                else if("UPDATE".equals(userdb)) 
                {
                    // Same LOGIN_NAME then LOGIN_ID fallback as the ADD branch.
                    String username = request.getParameter("LOGIN_NAME");
                    username = username == null ? request.getParameter("LOGIN_ID") : username;
                    if(username == null){// without a login name the user cannot be looked up
                        LOGGER.log(Level.WARNING, "UPDATE: not supported for this version of IAM Server. LOGIN_NAME : {0} EMAIL_ID : {1} ", new Object[]{request.getParameter("LOGIN_ID"),request.getParameter("email")});
                        return;
                    }
                    
                    Properties props = new Properties();
                    boolean result = false;
                    if (handler != null) 
                    {                         
                        try {
                            // Only IAMException is caught here; any unchecked exception from the
                            // lookup or callback leaves the method with no body written.
                            User user = IAMProxy.getInstance().getUserAPI().getUser(username);
                            //callback to service
                            handler.handleUser(user, request, response);
                            result = true;
                        } 
                        catch (IAMException e) 
                        {
                            LOGGER.log(Level.WARNING, null, e);
                            props.setProperty("CAUSE", ""+e.getMessage());
                        }
                    }
                    props.setProperty("RESULT", ""+result);
                    props.store(response.getOutputStream(), "");
                }
            }
            else{
                // With no handler configured, a private caller asking for any user database action
                // is told it succeeded.
                Properties props = new Properties();
                if(handler == null)
                {
                    props.setProperty("RESULT", "true");
                    props.store(response.getOutputStream(), "");
                }
            }
        }
	}
    
    /**
     * Forwards a closing-account notice to the handler and writes RESULT, plus CAUSE on failure,
     * as Properties text.
     */
    private void deleteUserNotificationToServices(HttpServletRequest request , HttpServletResponse response) throws IOException{
        
        String zuid = request.getParameter("ZUID");
        String ticket = request.getParameter("ticket");
        
        // Error handling: zuid or ticket missing from the IAM params 
        if(zuid == null || ticket == null){
            // The ticket is masked before it is logged; it may be null here.
            String ticketReferer = TicketManager.maskTicket(ticket);
            LOGGER.log(Level.WARNING,"Error while pre close notifcatoin to services. ZUID : {0} CURRENT USER TICKET : {1} ",new Object[]{zuid,ticketReferer});
            return ;
        }
        
        Properties props = new Properties();
        boolean result = false;
        if (handler != null) 
        {                         
            try {
                // The third argument is always null from this path.
                handler.handlePreCloseAction(ticket, zuid, null);
                result = true;
            } 
            catch (IAMException e) 
            {
                LOGGER.log(Level.WARNING, null, e);
                props.setProperty("CAUSE", ""+e.getMessage());
            }
        }
        props.setProperty("RESULT", ""+result);
        props.store(response.getOutputStream(), "");
        
    }
    
	/**
	 * Steps run in order: fetch the service, init the REST client, update the build label, start
	 * the Redis message handler and set up the stats pool. The first step that throws skips the
	 * rest.
	 */
	public void loadConfiguration() throws IAMException {
		try {
			this.service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
                        String internalServer = IAMProxy._internalServerURL();
                        String restServer = internalServer + ((internalServer.endsWith("/") ? "" : "/") + "accounts/resource");
                        RESTProperties.init("accounts", restServer);
                        LOGGER.log(Level.INFO, "REST Inited with URL {0}",restServer);
            if(serviceName!=null)
            {
                // Runs only when a service name was configured, since the label lookup is keyed by
                // it.
                updateAccountsBuildLabelofService(serviceName);
            }
            RedisMessageHandler.createInstance();
            createRedisStatsThread();
		} 
        catch (Exception e) 
        {
			LOGGER.log(Level.WARNING,null,e);
			// Every failure becomes the same SU101 code; the real cause is only in the log.
			throw new IAMException(IAMException.IAMErrorCode.SU101);                
		}
	}
    
    /**
     * Finds the "statspool" cache cluster for this service, builds the stats pool from it and
     * points RedisStats at the cluster's first node. Failures are logged and never thrown.
     */
    public void createRedisStatsThread(){
        try{
            AppResourceProto.CacheCluster cluster = IAMProxy.getInstance().getServiceAPI().getCacheCluster("statspool",IAMProxy.getServiceName());
            if(cluster==null)
            {
                LOGGER.log(Level.WARNING,"cache cluster [statspool] not present in data space");
                return;
            }
            JedisPoolUtil.initClusterFromAgent(JedisPoolUtil.Pools.STATS_POOL.getPoolName(), Representation.toJSONString(cluster), "REDIS_CLUSTER_KEY_PLACEHOLDER");//No i18n

            // For a first node of "host:6379" the host is "host" and the port is 6379; a value
            // without a port makes getPort throw, which the catch below logs.
            HostAndPort hostPort  = HostAndPort.fromString(cluster.getClusterNode(0).getServerIpPort());
            String host = hostPort.getHost();
            int port = hostPort.getPort();

            RedisStats.setHostAndPort(host,port);
        }catch(Exception e){
            LOGGER.log(Level.WARNING,"redis stat service init failed",e);
        }
        
    }

    public void handleLogin(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
        String uri = request.getRequestURI();
        String queryString = request.getQueryString();
	String url = loginPage;
	String serviceurl = "";
	if(isRedirectToIAMLogin()){
        serviceurl = request.getScheme()+"://"+request.getServerName();//NO I18N
        // Only ports 80 and 443 are left out of the URL, whatever the scheme is.
        if(request.getServerPort() != 80 && request.getServerPort() != 443)
        {   
            serviceurl = serviceurl+":"+request.getServerPort();//No I18N
        }
        url = IAMProxy.getIAMServerURL() + "/signin?servicename=" + IAMProxy.getServiceName()+"&context="+request.getContextPath();
    }
	    
        
        // A bare "/" path is not appended, so the root page adds nothing.
        if(IAMUtil.isValid(uri) && !uri.equals("/")){
            serviceurl = serviceurl + uri;
        }
        if(IAMUtil.isValid(queryString)){
            // removeTicket strips the ticket from the query before it goes into the redirect.
            serviceurl = serviceurl + "?" + IAMUtil.removeTicket(queryString);
        }
	// When serviceurl is empty, for example "/" with no query and redirection off, the login page
	// is used unchanged.
	if(IAMUtil.isValid(serviceurl)){
	    if(isRedirectToIAMLogin()){
			url = url + "&serviceurl=" + encode(serviceurl);
	    }else{
			// Using "?" here means loginPage must not already hold a query string.
			url = url + "?serviceurl=" + encode(serviceurl);
	    }
	    
	}
	LOGGER.log(Level.FINE,"Redirecting to IAM server for authentication with the url {0}", url);
	response.sendRedirect(url);
    }
    
    /**
     * Update the accounts build label used by the service.
     * @throws IAMException 
     */
    private void updateAccountsBuildLabelofService(String serviceName) throws IAMException{
        //populate built version
        String label = IAMUtil.getAccountsBuildLabel(serviceName);
        // The label must split into exactly two parts: "a:b" gives key "a" and value "b", while
        // "a", "a:b:c" or "a:" are skipped, since split drops the trailing empty part of "a:" and
        // leaves one element.
        if(IAMUtil.isValid(label)){
                String[] labeldata = label.split(":");
                if(labeldata.length==2){
                        String key = labeldata[0];
                        String value = labeldata[1];
                        IAMProxy.getInstance().getServiceAPI().updateAccountsBuildLabelofService(serviceName, key, value);
                }
        }
    }
    public boolean removeCookie(HttpServletRequest request, HttpServletResponse response){
        // All cookies are cleared when no IAM cookie domain is set or the host lies outside it;
        // with domain ".x.com" and host "app.x.com", endsWith is true and nothing is removed.
        boolean removeAllCookies = IAMProxy.getIAMCookieDomain()!=null?!request.getServerName().endsWith(IAMProxy.getIAMCookieDomain()):true; 
        return removeCookie(request, response,removeAllCookies);
    }
    public boolean removeCookie(HttpServletRequest request, HttpServletResponse response,boolean removeAllCookies){
        return removeCookie(request,response,removeAllCookies,null);
    }

    /**
     * Clears the auth headers held in the request's cookie and writes the emptied cookie back for
     * the request's host name.
     */
    public boolean removeCookie(HttpServletRequest request, HttpServletResponse response,boolean removeAllCookies,String zaid){
        
        if(removeAllCookies)
        {
            // The zaid's validity is passed as a flag, so a null or invalid zaid selects the plain
            // cookie.
            TokenPairManager manager = TokenPairManager.initFromCookie(request,zaid,IAMUtil.isValid(zaid));
            // Acts only when the first auth header has a valid token, so a request without auth
            // cookies gets no Set-Cookie.
            if(manager.getAuthHeaders()!=null && manager.getAuthHeaders().size()>0 && IAMUtil.isValid(manager.getAuthHeaders().get(0).getAuthtoken()))
            {
                manager.setCookieDomain(request.getServerName());
                manager.removeAllAuthHeaders(false);
                manager.setCookie(request,response);
            }
        }
        // Returns true on every path, whether or not anything was removed.
        return true;
    }
    
    /**
     * Encodes in the form style, so "a b&c" becomes "a+b%26c"; on an encoding error the raw input
     * is returned.
     */
    public String encode(String input) {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.WARNING, null, e);
            return input;
        }
    }
    
    /**
     * Handles only the exact path /handleiamaction and returns false for anything else. On that
     * path it returns true even after an error, because the reply has already been attempted.
     */
    public boolean handleIAMActionRequest(HttpServletRequest request, HttpServletResponse response, String uri ) 
    {
        if(uri.equals("/handleiamaction")){
            try 
            {
                if(handler == null) 
                {
                    LOGGER.fine("handler is not configured");//No I18N
                    throw new IAMException("handler not configured");
                }
                
                IAMUtil.Action action = null;               
                String actionParam = request.getParameter("action");
                try {
                    // The action name is matched in any case; a missing parameter throws
                    // NullPointerException here, which is also turned into "No Such Action".
                    action = IAMUtil.Action.valueOf(actionParam.toUpperCase());
                }
                catch(Exception e) {
                    // No Such Enum Case
                    LOGGER.log(Level.WARNING, "Unsupported `action` : {0}",actionParam); //No I18N
                    throw new IAMException("No Such Action");
                }
                
                JSONObject responseData = new JSONObject();
                // A missing or malformed data parameter throws a non-IAM exception, which is only
                // logged, so the caller gets an empty body.
                JSONObject requestData = new JSONObject(request.getParameter("data"));
                switch(action) {
                    case GET_ORG_DATA : 
                        JSONObject resData = new JSONObject();
                        // A null result from the handler is reported as failure, with no response
                        // field.
                        resData = handler.getOrgInformation(requestData);
                        if(resData != null) {
                            responseData.put("result", "success");
                            responseData.put("response", resData.toString());
                        }
                        else {
                            responseData.put("result", "failure");
                        }
                        break;
                    case UPDATE_ZOID : 
                        // optString turns missing ids into "", which the handler receives
                        // unchanged.
                        boolean result = handler.updateZOID(requestData.optString("fromZoid"), requestData.optString("toZoid"));
                        responseData.put("result", "success");
                        responseData.put("response", result);
                        break;
                    default : 
                        // Unknown Action
                        LOGGER.log(Level.WARNING, "Unsupported `action` : {0}",actionParam); //No I18N
                        throw new IAMException("No Such Action");
                }
                
                if(IAMUtil.isValid(responseData)){
                    response.getWriter().print(responseData.toString());
                }
            }
            catch(Exception e)
            {
                try {
                    // Only IAMException is answered as a JSON failure with its error code; other
                    // exceptions are only logged.
                    if(e instanceof IAMException)
                    {
                        JSONObject errorJson = new JSONObject();
                        IAMException ex = (IAMException)e;
                        errorJson.put("result", "failure");
                        errorJson.put("error", ex.getErrorCodeObj().getErrorCode());
                        response.getWriter().print(errorJson.toString());
                    }
                    else
                    {
                        LOGGER.log(Level.WARNING, "Exception occured while handling IAM Action", e);
                    }
                }
                catch (Exception exec) {
                    // Exception in writing the response.
                    LOGGER.log(Level.WARNING, "Exception occured while handling IAM Action ", exec);
                }
            }
            return true; // Even though exception occured, request has been processed. So, return true
        }
        return false;
    }
    
    public boolean getIsSeviceOrgEnabled()
    {
        return IAMProxy.getInstance().isServiceOrgEnabled();
    }
    
    public boolean getIsSingleSeviceOrg()
    {
        return IAMProxy.getInstance().isSingleServiceOrg();
    }
    /**
     * Returns -1 when app accounts are disabled, otherwise the proxy's app account type.
     */
    public static int getOrgType(){
        if(IAMProxy.getInstance().isAppAccountEnabled())
            return IAMProxy.getInstance().getAppAccountType();
        return -1;
    }
    
    public int getSeviceOrgType()
    {
        // Same rule as getOrgType: -1 when service orgs are disabled.
        if(IAMProxy.getInstance().isServiceOrgEnabled())
            return IAMProxy.getInstance().getServiceOrgType();
        return -1;
    }
    
    
    public boolean getIsAppAccountEnabled()
    {
        return IAMProxy.getInstance().isAppAccountEnabled();
    }
    
    /**
     * 
     * @return the service
     */
    public Service getService(){
        return this.service;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param servicename the serviceName to set
     */
    public void setServiceName(String servicename) {
        this.serviceName = servicename;
    }

    /**
     * @return the loginPage
     */
    public String getLoginPage() {
        return loginPage;
    }

    /**
     * @param loginpage the loginPage to set
     */
    public void setLoginPage(String loginpage) {
        this.loginPage = loginpage;
    }

    /**
     * @return the logoutPage
     */
    public String getLogoutPage() {
        return logoutPage;
    }

    /**
     * @param logoutpage the logoutPage to set
     */
    public void setLogoutPage(String logoutpage) {
        this.logoutPage = logoutpage;
    }

    /**
     * 
     * @return boolean
     */
    public boolean isZuid() {
        return iszuid;
    }

    /**
     * @param isZuid the iszuid to set
     */
    public void setisZuid(boolean isZuid) {
        this.iszuid = isZuid;
    }

    /**
     * @return the disableIECache
     */
    public boolean isIECacheDisabled() {
        return disableIECache;
    }

    /**
     * @param isDiabled the disableIECache to set
     */
    public void setIECacheDisabled(boolean isDiabled) {
        this.disableIECache = isDiabled;
    }
    
    /**
     * @return the handler configured to handle callback
     */
    public IAMHandler getIAMHandler() {
        return handler;
    }

    /**
     * set the IAMHandler object
     * @param iamHandler 
     */
    public void setIAMHandler(IAMHandler iamHandler) {
        this.handler = iamHandler;
    }
    
    public static boolean isClientDomainRedirectionEnabled(){
        return IAMProxy.getInstance().isClientL7RedirectionEnabled();
    }

    /**
     * @param enableIamLogin the redirectToIAMLogin to set
     */
    public void setRedirectToIAMLogin(boolean enableIamLogin) {
        this.redirectToIAMLogin = enableIamLogin;
    }

    /**
     * @return the redirectToIAMLogin
     */
    public boolean isRedirectToIAMLogin() {
        return redirectToIAMLogin;
    }
    /**
     * Always the production value, as nothing here assigns the field.
     */
    public static int getEnvironment(){
        return environment;
    }

}
