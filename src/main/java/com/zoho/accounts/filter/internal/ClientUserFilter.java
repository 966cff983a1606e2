/*
 * Passes every request down the chain unchanged. For public-URL rules on /oauth/ paths with
 * client_portal=true, it only logs the portal parameter at FINE level.
 */
package com.zoho.accounts.filter.internal;

import com.adventnet.iam.security.ActionRule;
import com.zoho.accounts.internal.Authenticator;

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

public class ClientUserFilter implements Filter{
    
    private static final Logger LOGGER = Logger.getLogger(ClientUserFilter.class.getName()); 
    public void destroy() 
    {
    }
    
    static final ThreadLocal<Authenticator> CURRENT_AUTH_HEADER = new ThreadLocal<Authenticator>();

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException,ServletException 
    {
        // Expects an earlier filter to have stored an ActionRule under urlrule; if the attribute
        // is missing, isPublicURL throws a NullPointerException.
        ActionRule rule = (ActionRule)request.getAttribute("urlrule");
        if(rule.isPublicURL())
        {
            HttpServletRequest req = (HttpServletRequest) request ;
            String uri = req.getRequestURI();
            if(uri!= null && uri.startsWith("/oauth/"))
            {
                String isClientPortal = request.getParameter("client_portal");
                // Only the exact lowercase string true matches; True or 1 do not.
                if("true".equals(isClientPortal))
                {
                    String zaid = request.getParameter("portal");
                    LOGGER.log(Level.FINE,"@@@ Client Fileter ::"+ zaid);
                   
                }
            }
        }
        // Reached on every path, so nothing in this filter blocks a request.
        fc.doFilter(request, response);
    }
    
    public void init(FilterConfig fc) throws ServletException 
    {
    }

}
