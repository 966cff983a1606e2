/*
 * Sends cookies and headers either straight to a servlet response or into the representation of a
 * REST URI, depending on which constructor built the object. Each constructor sets only one of the
 * two fields, and every method checks the servlet response first and falls back to the REST URI
 * when it is null.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.iam.rest.ICRESTUri;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class IAMResponse
{
	HttpServletResponse response = null;
	ICRESTUri restUri = null;
	
	public IAMResponse(HttpServletResponse response)
  {
  	this.response = response;
  }
	public IAMResponse(ICRESTUri restUri)
	{
		this.restUri = restUri;
	}
	
	public HttpServletResponse getServletResponse()
	{
		return response;
	}
	public ICRESTUri getRestUri()
	{
		return restUri;
	}
	
	@SuppressWarnings("deprecation")
	@Deprecated
	public void setCookie(String cookieName, String cookieValue, String cookieDomain, int remember, boolean isSecure, boolean httpOnly, boolean highPriority, long browser_time)
	{
		if(response != null)
		{
			IAMUtil.addCookie(response, cookieName, cookieValue, cookieDomain, remember, isSecure, httpOnly, highPriority, browser_time);
		}
		else
		{
			Map<String, Object> cookieMap = new HashMap<String, Object>();
			cookieMap.put("browser_time", browser_time);
			// On the REST path the browser time has no argument of its own, so it travels in the
			// side map under browser_time.
			restUri.getRESTRepresentation().setCookie(cookieName, cookieValue, cookieDomain, remember, isSecure, httpOnly, highPriority, cookieMap);
		}
	}
	
	public void setCookie(IAMCookie cookie)
	{
		if(response != null)
		{
			IAMUtil.addCookie(response, cookie);
		}
		else
		{
			Map<String, Object> cookieMap = new HashMap<String, Object>();
			cookieMap.put("IAMCookie", cookie);
			// The REST path has no domain or lifetime from the caller, so it sends an empty
			// domain, -1 and all flags on, and passes the cookie object itself in the map under
			// IAMCookie.
			restUri.getRESTRepresentation().setCookie(cookie.getName(), cookie.getValue(), "", -1, true, true, true, cookieMap);
		}
	}
	
	public void setCookie(String name, String value, int remember, boolean secure, boolean highPriority, long browser_time)
	{
		// Delegates to the eight-argument form with the configured IAM cookie domain, httpOnly off
		// and -1 as browser time.
		setCookie(name, value, IAMProxy.getIAMCookieDomain(), remember, secure, false, highPriority, -1);
	}
	
	public void removeCookie(String cookieName)
	{
		removeCookie(null, cookieName);
	}
	
	public void removeCookie(String domain, String cookieName)
	{
		if(response != null)
		{
			IAMUtil.removeCookie(cookieName, domain, response);
		}
		else if(IAMUtil.isValid(cookieName))
		{
			if( IAMUtil.isValid(domain))
			{
				// Expires the cookie at the given domain and at each parent: for a.b.com it sends
				// cookies for a.b.com and b.com, then one with no domain once no dot is left,
				// which ends the loop; a leading dot is stripped before the domain is used.
				int index = 0;
				while(index > -1)
				{
					index = domain.indexOf('.');
					IAMCookie ck = new IAMCookie(cookieName, "");
					
					if(index != -1)
					{
						if(domain.startsWith("."))
						{
							domain = domain.substring(1);
						}
						ck.setDomain(domain);
					}
					ck.setMaxAge(0);	
					ck.setPath("/");
					setCookie(ck);
					domain = domain.substring(index+1);
				}
			}
			else
			{
				IAMCookie ck = new IAMCookie(cookieName, "");
				// A max age of 0 with path / tells the client to drop the cookie.
				ck.setMaxAge(0);
				ck.setPath("/");
				setCookie(ck);
			}
		}
	}
	
	public void addHeader(String headerName, String headerValue)
	{
		if(response != null)
		{
			response.addHeader(headerName, headerValue);
		}
		else
		{
			restUri.getRESTRepresentation().setHeader(headerName, headerValue);
		}
	}
	
}
