/*
 * Stand-in for the security library's servlet filter (com.adventnet.iam.security.SecurityFilter):
 * reads the web application's security files (init parameter "security-file", a comma-separated list of paths under
 * the application's root, the root file first), and for each request finds its URL rule, hands it on as the
 * request attribute "urlrule", lets the authentication provider check it, checks the CSRF token, reads the uploaded
 * files when the rule takes files (request attribute "MULTIPART_FORM_REQUEST") and passes it on
 * wrapped. A URL with no rule is refused. A request that carries no CSRF cookie gets one with a random value, on
 * its response and in the cookies the wrapped request shows (so the page answered holds the same value).
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter
{
	private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());
	private static final SecureRandom RANDOM = new SecureRandom();

	private SecurityFilterProperties properties;

	@Override
	public void init(FilterConfig fc) throws ServletException
	{
		String context = fc.getServletContext().getContextPath();
		String contextName = context == null || context.isEmpty() ? "ROOT" : context.substring(1); // No I18N
		String file = fc.getInitParameter("security-file"); // No I18N
		String root = fc.getServletContext().getRealPath("/");
		List<File> files = new ArrayList<File>();
		for(String name : file.split(","))
		{
			files.add(root == null ? new File(name.trim()) : new File(root, name.trim()));
		}
		try
		{
			properties = new SecurityFilterProperties(contextName, files);
		}
		catch(Exception e)
		{
			throw new ServletException("Cannot read the security file " + file, e);
		}
		if(properties.getAuthenticationProvider() != null)
		{
			properties.getAuthenticationProvider().init(fc);
			properties.getAuthenticationProvider().init(properties);
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		SecurityRequestWrapper request = new SecurityRequestWrapper(httpRequest, properties.getContextName());
		SecurityResponseWrapper response = new SecurityResponseWrapper((HttpServletResponse) resp);
		request.setAttribute(SecurityResponseWrapper.class.getName(), response);
		SecurityUtil.setCurrentRequest(request);
		if(SecurityUtil.getCSRFCookie(request) == null)
		{
			byte[] value = new byte[16];
			RANDOM.nextBytes(value);
			Cookie csrf = new Cookie(getCSRFCookieName(request), HexFormat.of().formatHex(value));
			csrf.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath()); // No I18N
			response.addCookie(csrf);
			request.setCSRFCookie(csrf);
		}
		try
		{
			Authenticator auth = properties.getAuthenticationProvider();
			String uri = request.getRequestURI();
			if(auth != null && auth.clearcache(uri, request, response, chain))
			{
				return;
			}
			ActionRule rule = properties.getActionRule(SecurityUtil.getRequestURI(request), request.getMethod());
			if(rule == null)
			{
				throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED", uri, request.getRemoteAddr(), request.getHeader("Referer")); // No I18N
			}
			request.setURLActionRule(rule);
			request.setAttribute("urlrule", rule); // No I18N
			if(auth != null && !auth.authenticate(request, response))
			{
				return;
			}
			rule.validateCSRFToken(request, response);
			if(rule.isFileUploadAllowed())
			{
				try
				{
					request.setAttribute("MULTIPART_FORM_REQUEST", request.getMultipartFiles()); // No I18N
				}
				catch(Exception e)
				{
					throw new ServletException("Cannot read the uploaded files", e);
				}
			}
			chain.doFilter(request, response);
		}
		catch(IAMSecurityException e)
		{
			LOGGER.log(Level.INFO, "Request {0} refused: {1}", new Object[]{request.getRequestURI(), e.getErrorCode()});
			if(!response.isCommitted())
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getErrorCode());
			}
		}
		finally
		{
			SecurityUtil.setCurrentRequest(null);
		}
	}

	@Override
	public void destroy()
	{
	}

	private static String property(HttpServletRequest request, String name, String defaultValue)
	{
		SecurityFilterProperties props = SecurityFilterProperties.getInstance(SecurityRequestWrapper.getInstance(request));
		return props == null ? defaultValue : props.getSecurityProperties().getProperty(name, defaultValue);
	}

	public static String getCSRFCookieName(HttpServletRequest request)
	{
		return property(request, "csrf.cookie.name", "_zcsr_tmp"); // No I18N
	}

	public static String getCSRFParamName(HttpServletRequest request)
	{
		return property(request, "csrf.param.name", "zcsrf_token"); // No I18N
	}
}
