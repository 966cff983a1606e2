/*
 * Decides whether a cross-domain request may be answered and shapes the answer. getOriginForCORS
 * takes the Origin or else the Referer and treats same-host requests as allowed without CORS
 * headers. It accepts sibling or parent domains of the server, or domains matching the configured
 * trusted pattern, and throws SecurityException for the rest. setAccessControlHeaders writes the
 * CORS headers for an accepted foreign origin and stores it as a request attribute. getResponse
 * wraps a value for postMessage, a parent-frame function call or a plain CORS body, and its
 * postMessage path reads that attribute, so the origin check must run first.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.xss.IAMEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CrossDomainUtil {

	/**
	 * Browser script that tries a probe cookie on ever longer suffixes of the hostname, starting
	 * with the last two labels, until the cookie is readable. It then deletes the cookie and sets
	 * document.domain to that suffix so frames on sibling hosts can call each other.
	 */
	private static final String FIRST_LEVEL_DOMAIN_SCRIPT = "(function() { function getSubDomain(domain) {  var i = 0,sdomain = domain,p = sdomain.split('.'),s = '_zagd' + (new Date()).getTime();  while (i < (p.length - 1) && document.cookie.indexOf(s + '=' + s) == -1) {sdomain = p.slice(-1 - (++i)).join('.');document.cookie = s + \"=\" + s + \";domain=\" + sdomain + \";\";  }  document.cookie = s + \"=;expires=Thu, 01 Jan 1970 00:00:01 GMT;domain=\" + sdomain + \";\";  return sdomain; } var domain = location.hostname; var subdomain = getSubDomain(domain); if (document.domain != subdomain) {  document.domain = subdomain;  return subdomain; }})();"; //NO I18N
	private static final Logger LOGGER = Logger.getLogger(CrossDomainUtil.class.getName());

	public static boolean isTrustedOrigin(HttpServletRequest request)
	{
		String origin = request.getHeader("Origin");
		return isTrustedOrigin(request, origin);
	}
	
	/**
	 * Drops the first label of the origin's domain and accepts if the server's domain equals the
	 * rest or ends with a dot plus the rest. For example, origin domain a.b.c gives b.c, which
	 * matches server domains b.c and x.b.c. If the rest has no dot, as a.c gives c, only an exact
	 * match passes.
	 */
	public static boolean isTrustedOrigin(HttpServletRequest request, String origin)
	{
		String originDomain = IAMUtil.getDomain(origin);
		int idx = originDomain.indexOf('.');
		if(idx != -1)
		{
			originDomain = originDomain.substring(idx+1);
		}
		String serverDomain = IAMUtil.getDomain(request.getServerName());
		
		if(originDomain.indexOf('.')== -1) {
		  LOGGER.log(Level.FINE, "Invalid Origin Domain. Origin : {0}", origin);
		}
		
		return ( (serverDomain.equals(originDomain)) || ((originDomain.indexOf('.') != -1) && (serverDomain.endsWith("."+originDomain))) );
			
	}

	public static void setAccessControlHeaders(HttpServletRequest request, HttpServletResponse response)
	{
		// The allowed headers come from configuration; 172800 seconds lets browsers cache the
		// preflight result for 48 hours.
		setAccessControlHeaders(request, response, AccountsConfiguration.getConfiguration("trusted.cors.header.values", "Content-Type,Z-Authorization"), "POST, OPTIONS", "172800");
	}
	
	public static void setAccessControlHeaders(HttpServletRequest request, HttpServletResponse response, String allowedHeaders, String allowedMethods, String  maxAgeInSeconds )
	{
		// getOriginForCORS throws for untrusted origins and returns null for same-domain requests,
		// which need no headers because it has already set the trusted-origin attribute.
		String origin = getOriginForCORS(request);
		
		if( !IAMUtil.isValid(origin) )
		{
			return;
		}
		
		request.setAttribute("zoho_cors_trusted_origin", origin);
		
		response.addHeader("Access-Control-Allow-Origin", origin);
		response.addHeader("Access-Control-Allow-Headers", allowedHeaders);
		response.addHeader("Access-Control-Allow-Methods", allowedMethods);
		response.addHeader("Access-Control-Allow-Credentials", "true");
		response.addHeader("Access-Control-Max-Age", maxAgeInSeconds);
		
	}

	public static String getOriginForCORS(HttpServletRequest request)
	{
		String origin = request.getHeader("Origin");
		
		String referer = request.getHeader("Referer");
		String serverHost = request.getServerName();
		if( origin == null )
		{
			origin = referer;
		}
		
		if( origin == null)
		{
			throw new SecurityException("Either `Origin` or `Referer` header is mandatory to process Cross Domain Request");
		}
		
		if(isSameDomain(serverHost, origin))
		{
			request.setAttribute("zoho_cors_trusted_origin", origin);
			return null; //because it is taken care by the zoho_cors_trusted_origin attribute
		}
		
		if( !(isTrustedOrigin(request, origin)))
		{
			String originDomain = IAMUtil.getDomain(origin);
			// Rejects the origin unless the request attribute turns the check off, or unless a
			// trusted CORS domain pattern is configured and matches the whole origin domain.
			if( !("false".equals(request.getAttribute("access_control_header_check"))) &&
					( !(AccountsConfiguration.TRUSTED_CORS_DOMAINS.hasValue()) || 
							!(((Pattern) AccountsConfiguration.TRUSTED_CORS_DOMAINS.getValue()).matcher(originDomain).matches()) ) )  //NO I18N
			{
				throw new SecurityException("Untrusted Origin is requesting the resource. Origin : "+origin);
			}
		}
		return origin;
	}

	/**
	 * Equal domains still differ if their ports differ. A port is read from just after "domain:"
	 * up to the next slash, and when only one side has such a port the hosts count as different.
	 */
	public static boolean isSameDomain(String serverHost, String origin)
	{
		String domain = IAMUtil.getDomain(serverHost);
		boolean sameDomain = domain.equals(IAMUtil.getDomain(origin));
		if( sameDomain )
		{
			// getOriginForCORS passes getServerName(), which holds no port, so there an Origin
			// with an explicit port after the domain never counts as the same domain.
			int portIdx = serverHost.indexOf(domain+":"); //NO I18N
			int originPortIdx = origin.indexOf(domain+":"); //NO I18N
			if( (portIdx != -1) && (originPortIdx != -1) )
			{
				int slashIdx = serverHost.indexOf('/',portIdx);
				String port = serverHost.substring(portIdx+domain.length()+1,(slashIdx != -1)? slashIdx : serverHost.length());
				int originSlashIdx = origin.indexOf('/',originPortIdx);
				String originPort = origin.substring(originPortIdx+domain.length()+1,(originSlashIdx != -1)? originSlashIdx : origin.length());
				sameDomain = port.equals(originPort);					
			}
			else
			{
				sameDomain = (portIdx == -1 && originPortIdx == -1);
			}
		}
		return sameDomain;
	}
	
	public static String getFirstLevelDomainScript()
	{
	  return FIRST_LEVEL_DOMAIN_SCRIPT;
	}

	public static boolean isPostMessage(HttpServletRequest req) {
		return "true".equals(req.getParameter("_pmsg"));
	}

	public static String getCrossDomainJSFunctionName(HttpServletRequest req) {
		return req.getParameter("_corsfn");
	}
	
	public static String getResponse(HttpServletRequest request, HttpServletResponse response, String value, boolean encloseWithSingleQuote)
	{
		String crossDomainJSFunction = CrossDomainUtil.getCrossDomainJSFunctionName(request);
		// _pmsg=true selects postMessage: the value is always quoted and JavaScript-encoded, and
		// the target origin comes from the trusted-origin attribute.
		if(CrossDomainUtil.isPostMessage(request))
		{
			LOGGER.log(Level.FINE, "Sending response using PostMessage. URI : ", request.getRequestURI());
			response.setContentType("text/html");
			StringBuilder sb = new StringBuilder("<script>");
			value = "'"+IAMEncoder.encodeJavaScript(value)+"'";
			String origin = (String) request.getAttribute("zoho_cors_trusted_origin");
		    sb.append("window.onload=function(){window.parent.postMessage(").append(value).append(", '").append(IAMEncoder.encodeJavaScript(origin)).append("');};");
		    sb.append("</script>");
		    return sb.toString();
		}
		else if ( crossDomainJSFunction != null )
		{
			// The script first aligns document.domain with the parent, then calls the named parent
			// function. The value is quoted only when encloseWithSingleQuote is set, so otherwise
			// the caller must pass a valid JavaScript expression.
			LOGGER.log(Level.FINE, "Sending response using Javascript Same Origin Policy. URI : ", request.getRequestURI());
			response.setContentType("text/html");
			StringBuilder sb = new StringBuilder();
			sb.append("<script>").append(CrossDomainUtil.getFirstLevelDomainScript());
			if(encloseWithSingleQuote)
			{
				value = "'"+IAMEncoder.encodeJavaScript(value)+"'";
			}
		    sb.append("parent.").append(IAMEncoder.encodeJavaScript(crossDomainJSFunction)).append('(').append(value).append(");");
		    sb.append("</script>");
		    return sb.toString();
	    }
		LOGGER.log(Level.FINE, "Sending response using CORS. URI : ", request.getRequestURI());
		// Otherwise the value is the body unchanged, with the type defaulting to JSON only when
		// none was set.
		if(response.getContentType() == null)
		{
			response.setContentType("application/json");
		}
		return value;
	}
	
	/**
	 * Checks whether the request is a CORS pre-flight request, i.e. uses the OPTIONS method.
	 *  
	 * @param request, the servlet request object
	 * @return returns boolean to tell if the request is a Pre-Flight Request
	 */
	public static boolean isPreflightedRequest(HttpServletRequest request)
	{
		return request.getMethod().equals("OPTIONS");
	}
}
