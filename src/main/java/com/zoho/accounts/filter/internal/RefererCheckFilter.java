/*
 * When the configuration disallows other-domain files, a request whose Referer domain differs from
 * the server name and is not in the PHOTO_ALLOWED_DOMAINS comma-separated list gets a 404 and is
 * not passed on. All other requests continue down the chain.
 */
package com.zoho.accounts.filter.internal;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RefererCheckFilter implements Filter{


	public void destroy() 
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException,ServletException
    {
        if(!AccountsConfiguration.IS_OTHER_DOMAIN_FILE_ALLOWED.toBooleanValue())
        {
        	HttpServletRequest req = (HttpServletRequest) request ;
	        String servName = req.getServerName();
	        String referer = req.getHeader("Referer");
	        String refereDomain = IAMUtil.getDomain(referer);
	        // Requests with no Referer pass, as do those whose Referer domain equals the server
	        // name; e.g. a Referer on a.example for server a.example passes.
	        if(referer!= null && !refereDomain.equals(servName))
	        {
	        	if(!AccountsConfiguration.PHOTO_ALLOWED_DOMAINS.checkCommaSpearatedList(refereDomain, false))
	        	{
	        		HttpServletResponse resp = (HttpServletResponse) response ;
	        		// Returning right after the error skips fc.doFilter, so the resource is never
	        		// served.
	        		resp.sendError(404);
	        		return;
	        	}
	        }
        }
        fc.doFilter(request, response);
    }

	public void init(FilterConfig fc) throws ServletException 
	{
	}
	
}
