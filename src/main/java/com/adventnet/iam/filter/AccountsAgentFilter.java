/*
 * Enforces recent re-authentication on URLs whose security rule asks for it, and handles the
 * callback that sets the re-auth cookie. A request to the authorize path exchanges a temporary
 * token for a re-auth token, stores it in a cookie and redirects to the service URL. Any other
 * request reads the "urlrule" attribute, which must already be set on the request. If that rule
 * lists a re-auth type, the filter checks the age of the current ticket or of the re-auth cookie
 * before passing the request on. Stale requests are sent to a relogin page or rejected.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.Transferer;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountsAgentFilter implements Filter {


	private static final Logger LOGGER = Logger.getLogger(AccountsAgentFilter.class.getName());

	/**
	 * Nothing is configured here; the only state is the static logger.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
    	
 
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request  =  (HttpServletRequest)servletRequest;
		HttpServletResponse response  =  (HttpServletResponse)servletResponse;
		
		String uri = request.getRequestURI();
		// The whole authorize exchange happens inside this filter, and the chain is never called
		// for this path.
		if (uri.equals(request.getContextPath()+"/reauth/authorize")) {
			try {
				String serviceUrl = request.getParameter("serviceurl");
				String authToken = request.getParameter("ticket");
				serviceUrl = request.getParameter("serviceurl");
				// When a service URL is given, its domain must match this server's name, so the
				// redirect and cookie stay on the host that served the request.
				if (IAMUtil.isValid(serviceUrl) && !request.getServerName().equals(IAMUtil.getDomain(serviceUrl))) {
					throw new SecurityException("Invalid redirect URL");
				}
				String token = IAMProxy.getInstance().getAuthAPI().validateReAuthTempToken(authToken, serviceUrl);
				// An invalid token yields no cookie and no redirect, and the method still returns.
				if (IAMUtil.isValid(token)) {
					IAMCookie cookie = new IAMCookie(AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString(), token);
					String cookieDomain = IAMUtil.getDomain(serviceUrl);
					if (IAMUtil.isValid(cookieDomain)) {
						cookie.setDomain(cookieDomain);
					}
					cookie.setMaxAge(AccountsConfiguration.PASSWORD_COOKIE_TOKEN_VALIDITY.toIntValue());
					cookie.setSecure(true);
					cookie.setHttpOnly(true);
					cookie.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
					cookie.setCookiePriority(IAMCookie.CookiePriority.MEDIUM);
					IAMUtil.addCookie(response, cookie);
		            response.sendRedirect(serviceUrl);
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Exception while handling temp password token",e);
			}
			// Errors are logged and swallowed, so the client gets whatever response state exists
			// at this point.
			return;
		}
		
		ActionRule rule = (ActionRule) request.getAttribute("urlrule");
		
		boolean isReAuthEnabled = false;
		
		if(rule != null){
			List<String> authtypelist =rule.getAuthTypeList();
			
			String authType = null;
			if(authtypelist != null) {
				for(String authtype: authtypelist) {
					// Accepts either plain "reauth" or "reauth_<seconds>", and the first match
					// wins.
					if(authtype.equals("reauth") || authtype.startsWith("reauth_")) {
						isReAuthEnabled = true;
						authType = authtype;
						break;
					}
				}
			}
			if(isReAuthEnabled) {
				try {
					if(IAMUtil.getCurrentUser() == null) {
						throw new IAMException(IAMException.IAMErrorCode.Z115);
					}
					// For "reauth_300", the split gives two parts, so the window is 300 seconds;
					// plain "reauth" keeps -1 and falls back to the configured token validity.
					String[] urlParamValue = authType.split("_");
					long time = -1;
					if(urlParamValue.length == 2) {
						time = IAMUtil.getLong(urlParamValue[1]);
					}
					time = time == -1 ? AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() : time;
						
					Ticket ticket = null;
					if(IAMUtil.getCurrentUser() instanceof Ticket) {
						ticket = (Ticket) IAMUtil.getCurrentUser();
					}
					// Without a Ticket, createdTime is -1, so the elapsed time is huge and the
					// re-auth cookie is always consulted.
					long createdTime = ticket != null ? ticket.getCreatedTime() : -1;
					// The window is in seconds: a ticket created 400 s ago against a 300 s window
					// gives 400000 > 300000 and triggers the check.
					if((System.currentTimeMillis() - createdTime) > (time * 1000)) {
						String authToken = IAMUtil.getCookie(request, AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString());
						AccountsProto.Account.User.AuthToken at = null;
						if(IAMUtil.isValid(authToken)) {
							at = IAMProxy.getInstance().getAuthAPI().validateReAuthToken(authToken);
						}
						
						if(at != null) {
							// The re-auth token itself must also be younger than the same window.
							boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= time * 1000;
							if(!isValid) {
								LOGGER.log(Level.FINE, "@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[] {at.getTokenId(), at.hasAuthTokenDetails(), isValid});
								at = null;
							}
						}
						if(at == null && IAMUtil.isValid(authToken)) {
							//If reauth token is invalid then need to remove reauth_cookie
							IAMUtil.removeCookie(request, response, AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString());
						}
						
						if(at == null) {
							// A redirect is issued only for GET requests without the "code"
							// response attribute; other requests fail with Z223.
							if ("code".equals(rule.getCustomAttribute("reauth-response")) || !Transferer.Method.GET.name().equalsIgnoreCase(request.getMethod())) {
								throw new IAMException(IAMException.IAMErrorCode.Z223);
							}
							String url = request.getRequestURL().toString();
							String queryString = request.getQueryString();
							// The original query string is kept, so after relogin the user returns
							// to the exact URL.
							url = queryString != null ? url + "?" + queryString : url;
							if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.newsignin", "false"))){	
							    response.sendRedirect(IAMProxy.getIAMServerURL() + "/signin/v1/relogin?serviceurl=" + AccountsUtil.encode(url));
							} else {
								response.sendRedirect(IAMProxy.getIAMServerURL() + "/account/relogin?serviceurl=" + AccountsUtil.encode(url));
							}
							return;
						}
					}
				} catch(IAMException e){
					// Known IAM errors keep their own code; anything else is logged and reported
					// as Z101 with URI, client address and Referer.
					throw new IAMSecurityException(e.getErrorCodeObj().getErrorCode());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in ReAuth Flow ",e);
					throw new IAMSecurityException(IAMException.IAMErrorCode.Z101.getErrorCode(), request.getRequestURI(), request.getRemoteAddr(),request.getHeader("Referer"));
				}
			}
		}
		// Reached when no rule applies, no re-auth type is listed, the ticket is recent enough, or
		// a valid re-auth token was found.
		filterChain.doFilter(request, response);
	}

	@Override
	public void destroy() {
    	
	}

}
