/*
 * Stand-in for the security library's URL rule (com.adventnet.iam.security.ActionRule): a <url>
 * element of the security file, read through its attributes (path, method, authentication,
 * authtype, oauthscope, roles, ...) and its <param> and <inputstream> children.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActionRule
{
	private final Element element;
	private final Map<String, ParameterRule> parameterRules = new LinkedHashMap<String, ParameterRule>();
	private ParameterRule inputStreamRule;
	public boolean hasJSONSecretParam;

	public ActionRule(SecurityFilterProperties securityProperties, Element element)
	{
		this.element = element;
		NodeList params = element.getElementsByTagName("param");
		for(int i = 0; i < params.getLength(); i++)
		{
			ParameterRule rule = new ParameterRule((Element) params.item(i));
			parameterRules.put(rule.getParamName(), rule);
			hasJSONSecretParam |= rule.isSecret() && rule.getJSONTemplate() != null;
		}
		NodeList streams = element.getElementsByTagName("inputstream");
		if(streams.getLength() > 0)
		{
			inputStreamRule = new ParameterRule((Element) streams.item(0));
		}
	}

	private String attr(String name)
	{
		String value = element.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	private boolean flag(String name)
	{
		return "true".equals(attr(name));
	}

	private List<String> list(String name)
	{
		String value = attr(name);
		return value == null ? null : new ArrayList<String>(Arrays.asList(value.split(",")));
	}

	public String getPath()
	{
		return attr("path");
	}

	/**
	 * The path with the method, which tells apart two rules of one path.
	 */
	public String getUniquePath()
	{
		return getMethod() == null ? getPath() : getPath() + "#" + getMethod();
	}

	public String getMethod()
	{
		return attr("method");
	}

	public String getCustomAttribute(String name)
	{
		return attr(name);
	}

	public ParameterRule getParameterRule(String name)
	{
		return parameterRules.get(name);
	}

	public ParameterRule getInputStreamRule()
	{
		return inputStreamRule;
	}

	public String getAuthType()
	{
		return attr("authtype");
	}

	public List<String> getAuthTypeList()
	{
		return list("authtype");
	}

	public List<String> getOAuthScopeList()
	{
		return list("oauthscope");
	}

	public List<String> getOrgOAuthScopeList()
	{
		return list("org-oauthscope");
	}

	public String getAPIScope()
	{
		return attr("apiscope");
	}

	public String[] getAppAccountMemberRoles()
	{
		String roles = attr("appaccount-member-roles");
		return roles == null ? null : roles.split(",");
	}

	public String getOperationType()
	{
		return attr("operation-type");
	}

	public String getOperationParam()
	{
		return attr("operation-param");
	}

	public String getOperationValue()
	{
		return attr("operation-value");
	}

	public String getRunAsGroupIdParam()
	{
		return attr("runas-gid-param");
	}

	public String getRunAsGroupTypeParam()
	{
		return attr("runas-gtype-param");
	}

	/**
	 * Authentication is required unless the rule says "false" or "optional".
	 */
	public boolean isAuthenticationRequired()
	{
		String authentication = attr("authentication");
		return !"false".equals(authentication) && !"optional".equals(authentication);
	}

	public boolean isOptionalURL()
	{
		return "optional".equals(attr("authentication"));
	}

	public boolean isPublicURL()
	{
		return "false".equals(attr("authentication"));
	}

	/**
	 * A rule with no roles lets every role in; role may be several, joined by ";" (the user's roles, as the
	 * authentication provider passes them): one of them in the rule's roles is enough.
	 */
	public boolean isAuthorized(String role)
	{
		List<String> roles = list("roles");
		return roles == null || (role != null && !java.util.Collections.disjoint(roles, Arrays.asList(role.split(";"))));
	}

	public boolean isAPI()
	{
		return flag("api");
	}

	public boolean isISC()
	{
		return flag("isc");
	}

	public boolean isSystemAuth()
	{
		return flag("system-auth");
	}

	public boolean isPatternURL()
	{
		return flag("path-regex");
	}

	/**
	 * Whether the rule takes uploaded files (<file> children): the files of a multipart request are then read first.
	 */
	public boolean isFileUploadAllowed()
	{
		return element.getElementsByTagName("file").getLength() > 0;
	}

	public boolean isCSRFProtected()
	{
		return flag("csrf");
	}

	public boolean isGetAccessForWebhookAllowed()
	{
		return flag("webhook-access");
	}

	public boolean loginThrowError()
	{
		return flag("login-throw-error");
	}

	/**
	 * Whether the CSRF parameter equals the CSRF cookie; a CSRF protected rule needs it to.
	 */
	public boolean validateCSRFToken(SecurityRequestWrapper request, HttpServletResponse response)
	{
		String cookie = SecurityUtil.getCSRFCookie(request);
		String param = request.getParameter(SecurityUtil.getCSRFParamName(request));
		boolean valid = cookie != null && cookie.equals(param);
		if(!valid && isCSRFProtected())
		{
			throw new IAMSecurityException("INVALID_CSRF_TOKEN", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer")); // No I18N
		}
		return valid;
	}
}
