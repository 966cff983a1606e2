/*
 * Authenticates internal service-to-service calls in a servlet filter. It rejects callers whose IP
 * is not private, reads a credential from query parameters on /invoker/ paths or from the
 * Authorization header, and validates it by scheme into a Ticket. The caller's identity is then
 * stored in thread-bound state and the request is passed on. IAMUtil thread credentials are
 * cleared before setup and again in the finally block. Setup failures are logged and the request
 * continues without identity; exceptions from downstream are rethrown.
 */
package com.zoho.accounts.filter.internal;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PasswordValidateManager;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.RemoteRequest;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTConstants;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AccountsInternalAuthFilter implements Filter {
    
    private static final Logger LOGGER = Logger.getLogger(AccountsInternalAuthFilter.class.getName());
    
    public void destroy() {}
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
    	// A SecurityRequestWrapper supplies its own remote address; otherwise URI.getRemoteIP
    	// derives it. This IP, not the user IP stored below, decides access.
    	String ipaddress = req instanceof SecurityRequestWrapper ? ((SecurityRequestWrapper)req).getRemoteAddr(): URI.getRemoteIP((HttpServletRequest) request);

        // The IOException is thrown before the try block, so the fallback in the catch below never
        // runs and the chain is not called.
        if (!IAMUtil.isPrivateIP(ipaddress)) {
            LOGGER.log(java.util.logging.Level.WARNING, "IP {0} not allowed for the invocation {1}", new Object[]{ipaddress, req.getRequestURI()});
            throw new IOException("IP not allowed for this invocation.");
        }
        
        // Records whether fc.doFilter has been reached, so the catch block can tell setup failures
        // from downstream ones.
        boolean chained = false;
        try {
            String userIp = IAMUtil.getRemoteUserIPAddress(req);
            request.setAttribute("X_USER_IP", userIp);
            // Drops credentials left on this pooled thread by an earlier request before the
            // current request is bound.
            IAMUtil.cleanupThreadCredentials();
            IAMUtil.setCurrentRequest(req);
            boolean isProxyApi = req.getRequestURI().startsWith("/invoker/");
            
            String remoteService = request.getParameter("servicename");
            String zaaid = request.getParameter("zaaid");
            AuthHeader header = null;
            IAMUtil.TokenType tokentype = null;
            
            if (isProxyApi) {
                String contextPath = req.getContextPath();
                String uri = req.getRequestURI();
                String clientPortalZaid = request.getParameter("client_zaid");
                //for invoker calls
                //skip servlet path
                uri = uri.substring(contextPath.length());
                
                String[] splited = uri.split("/");
                // With the context path removed, /invoker/crm/x/y splits into "", invoker, crm, x,
                // y. That is five parts, so index 2 (crm) replaces the servicename parameter; any
                // other shape keeps the parameter.
                if (splited.length == 5) {
                    remoteService = splited[2];
                }
                
                String ticket = request.getParameter("ticket");
                String type   = request.getParameter("tokenType");
                
                AuthHeader.Scheme scheme = AuthHeader.Scheme.none;
                               
                // With no tokenType, the first valid value among ticket, isctickethash,
                // iscTicketHash and oauthToken picks the scheme. The assignments inside the
                // conditions leave ticket holding the last value tried.
                if (type == null) {
                    if (IAMUtil.isValid(ticket)) {		    
                        scheme = AuthHeader.Scheme.ticket;
                        tokentype = IAMUtil.TokenType.TICKET;
                    }
                    else if (IAMUtil.isValid(ticket = request.getParameter("isctickethash")) ||
                             IAMUtil.isValid(ticket = request.getParameter("iscTicketHash"))) {
                        scheme = AuthHeader.Scheme.iscticket;
                        tokentype = IAMUtil.TokenType.ISCTICKET;
                    }
                    else if (IAMUtil.isValid(ticket = request.getParameter("oauthToken"))) { // No I18N
                        scheme = AuthHeader.Scheme.oauthtoken;
                        tokentype = IAMUtil.TokenType.OAUTHTOKEN;
                    }
                }
                
                if (type != null) {
                    // An unknown name makes the enum valueOf throw. The catch below then treats it
                    // as a setup failure and the request continues unauthenticated.
                    tokentype = IAMUtil.TokenType.valueOf(type);
                    if (tokentype != null) {
                        scheme = tokentype.getScheme();
                        // ISC-style types read the credential from the hash parameter, preferring
                        // the lowercase name. Other types keep the ticket parameter's value.
                        switch (tokentype) {
                            case AUTHOKEN: 
                            case ISCTICKET:
                                ticket = request.getParameter("isctickethash");
                                if (ticket == null) {
                                    ticket = request.getParameter("iscTicketHash");
                                }
                            break;
                        }
                    }
                }
                if (IAMUtil.isValid(ticket)) {
                    header = AuthHeader.getInstance(ticket, scheme, null);
                }
                
                // The literal client-create-zaid is skipped. A value that RestProtoUtil maps to a
                // portal ZAID is stored in mapped form; otherwise it is stored as given.
                if (IAMUtil.isValid(clientPortalZaid) && !clientPortalZaid.equals("client-create-zaid")) {
                    String zaid = RestProtoUtil.getPortalZAIDFromZAAID(clientPortalZaid);
                    if (zaid == null) {
                    	Util.setCurrentClientPortalZAID(clientPortalZaid);
                    }
                    else {
                    	Util.setCurrentClientPortalZAID(zaid);
                    }
                }
            }
            
            Service service = null;
            // If no service name came from the parameter or the path, no current service is set,
            // and the remote request below falls back to AaaServer.
            if (remoteService != null) {
                service = Util.SERVICEAPI.getService(remoteService);
                Util.setCurrentService(service);
            }
            
            Util.setRequestPartnerAccountDomain(req);

            // Credentials from parameters take precedence; the Authorization header is read only
            // when none were found.
            if (header == null && IAMUtil.isValid(req.getHeader("Authorization"))) {
                header = AuthHeaderManager.initFromAuthorizationHeaderForAPI(req);
            }
            
            Ticket t = null;
            
            if (header != null) {
                // authentication
                switch (header.getScheme()) {
                    case ticket:      
                        t = Invoker.validateForTicket(header.getAuthtoken(), req);
                        break;
                        
                    case oauthtoken:
                        t = Invoker.getOAuthToken(header.getAuthtoken(), remoteService, req);
                        break;
                        
                    case zapikey:
                        t = Invoker.getOAuthAPIToken(header.getAuthtoken(), remoteService, req);
                        break;
                    
                    case authtoken:
                    case iscticket:
                        // ISC credentials pack four fields joined by -ZISC-: ticket, zuid, scope
                        // and internal flag, e.g. T-ZISC-123-ZISC-S-ZISC-true. Any other number of
                        // parts leaves t null.
                        String[] hashVals = header.getAuthtoken().trim().split("-ZISC-");
                        
                        if (hashVals != null && hashVals.length == 4) {
                            String iscTicket = hashVals[0];
                            long   zuid      = Util.getLong(hashVals[1]);
                            String iscScope  = hashVals[2];
                            boolean internal = Boolean.parseBoolean(hashVals[3]);
                            
                            t = Util.AUTHAPI.validateISC(iscTicket, zuid, remoteService, iscScope, internal, request.getRemoteAddr(),
                                                         IAMUtil.getUserAgent(req));
                        }
                    break;
                    
                    case basic:
                    case zuid:
                    case username:
                        t = PasswordValidateManager.validatePassword(header, req);
                    break;
                }
                
                // derive the token type from the header scheme when not given
                if (tokentype == null) {
                    // The scheme-derived type is used only when neither tokenType nor parameter
                    // detection set one.
                    tokentype = IAMUtil.TokenType.getTokenTypeFromScheme(header.getScheme());
                    if (tokentype == null) {
                        LOGGER.log(java.util.logging.Level.WARNING, "Token Type is null.AuthHeader wont be set.Scheme - {0}", new Object[]{header.getScheme()});
                    }
                }
            }
            
            // A remote-data header is forwarded as given. Otherwise the remote request is built
            // from the caller IP, the User-Agent and the service name.
            if(req.getHeader(RESTConstants.HTTPHeader.REMOTE_DATA.getName()) != null) {
            	AuthHeader.setRemoteRequest(new RemoteRequest(req.getHeader(RESTConstants.HTTPHeader.REMOTE_DATA.getName())));
            }
            else {
                String remoteIpAddress = Util.isValid(ipaddress)? ipaddress : null;
                String remoteUserAgent = req != null && req.getHeader("User-Agent") != null ? req.getHeader("User-Agent") : null;
                String remoteServiceName = service != null ? service.getServiceName() : "AaaServer";
            	AuthHeader.setRemoteRequest(new RemoteRequest(remoteServiceName, remoteIpAddress, remoteUserAgent));
            }
            
            // Only a validated ticket stamps its zaid and zuid onto the header and exposes it as
            // the authheader attribute. t is non-null only when header was non-null.
            if (t != null) {
                header.setZaid(t.getZaid());
                header.setZuid(String.valueOf(t.getZUID()));
                request.setAttribute("authheader", header);
                
                if (zaaid != null) {
                    // Any failure while resolving the app account is only logged at INFO, so
                    // authentication still stands and the request proceeds.
                    try {
                        int type =  CSUtil.getAppAccountTypeByServiceName(Util.getCurrentService().getServiceName()); 
                        AppAccount appAccount = Util.appAccountVOAPI.getAppAccount(type, IAMUtil.getLong(zaaid));
                        AccountMember accountMember = Util.appAccountVOAPI.getMember(type, IAMUtil.getLong(zaaid), t.getZUID());
                        IAMUtil.setCurrentAppAccount(appAccount, accountMember);
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.INFO, "Exception while setting current appaccount", e);
                    }
                }
                
                // Binds the ticket and token type as the invoker's credential for calls made while
                // handling this request.
                CSPersistenceAPIImpl.updateInvokerCredential(t, tokentype);
                LogsThreadLocal.setUserInfo(AuthenticationProviderImpl.encrypt(t.getTicket(), t.getZuid()), t.getZuid(), String.valueOf(t.getZOID()));
            }
            
            // Set just before the chain runs, so exceptions from downstream are rethrown rather
            // than swallowed.
            chained = true;
            fc.doFilter(request, response);
        }
        catch (Exception e) {
            // Downstream exceptions keep their type. A setup exception is logged, and the chain
            // then runs once with whatever thread state was set before the failure.
            if (chained) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                if (e instanceof ServletException) {
                    throw (ServletException) e;
                }
                throw (RuntimeException) e;
            }
            LOGGER.log(java.util.logging.Level.WARNING, "Exception while setting auth", e);
            fc.doFilter(request, response);
        }
        finally {
            // Runs on every exit path, so identity bound for this request does not reach the
            // thread's next request.
            IAMUtil.cleanupThreadCredentials();
        }
    }
    
    public void init(FilterConfig fc) throws ServletException {}
}
