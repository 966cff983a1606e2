/*
 * Stand-in for the security library's settings of one web application
 * (com.adventnet.iam.security.SecurityFilterProperties), read from its security files (the first, the root file,
 * gives the attributes of the root element; properties and rules of all the files are taken together):
 * <pre>
 * &lt;security authentication-provider="..." security-provider="..." development-mode="false"&gt;
 *   &lt;property name="..." value="..."/&gt;
 *   &lt;regex name="..." value="..."/&gt;
 *   &lt;jsontemplate name="..."&gt;&lt;key name="..." secret="true"/&gt;&lt;/jsontemplate&gt;
 *   &lt;url path="/signin" method="post" authentication="optional" csrf="true"&gt;&lt;param name="..."/&gt;&lt;/url&gt;
 *   &lt;url path="/saml2/idp/[^/]+" path-regex="true" authentication="optional"/&gt;
 * &lt;/security&gt;
 * </pre>
 */
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties
{
	public static final Map<String, SecurityFilterProperties> FILTER_INSTANCES = new ConcurrentHashMap<String, SecurityFilterProperties>();

	private final String contextName;
	private final List<File> securityFiles;
	private Properties securityProperties;
	private Map<String, ActionRule> rules;
	private List<ActionRule> patternRules;
	private Map<String, Pattern> regexPatterns;
	private Authenticator authenticationProvider;
	private SecurityProvider securityProvider;
	private boolean developmentMode;
	private long lastUpdatedTime;

	SecurityFilterProperties(String contextName, List<File> securityFiles) throws Exception
	{
		this.contextName = contextName;
		this.securityFiles = securityFiles;
		load();
		lastUpdatedTime = System.currentTimeMillis();
		FILTER_INSTANCES.put(contextName, this);
	}

	private void load() throws Exception
	{
		Element root = null;
		Properties props = new Properties();
		Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();
		Map<String, ActionRule> urlRules = new LinkedHashMap<String, ActionRule>();
		List<ActionRule> urlPatternRules = new ArrayList<ActionRule>();
		for(File securityFile : securityFiles)
		{
			Element file = SecurityUtil.getDocumentBuilder().parse(securityFile).getDocumentElement();
			root = root == null ? file : root;
			for(Element e : children(file, "property"))
			{
				props.setProperty(e.getAttribute("name"), e.getAttribute("value"));
			}
			for(Element e : children(file, "regex"))
			{
				patterns.put(e.getAttribute("name"), Pattern.compile(e.getAttribute("value")));
			}
			for(Element e : children(file, "jsontemplate"))
			{
				JSONTemplateRule.register(contextName, e.getAttribute("name"), new JSONTemplateRule(e));
			}
			String ruleClass = root.getAttribute("action-rule");
			for(Element e : children(file, "url"))
			{
				ActionRule rule = ruleClass.isEmpty() ? new ActionRule(this, e) : (ActionRule) Class.forName(ruleClass).getConstructor(SecurityFilterProperties.class, Element.class).newInstance(this, e);
				if(rule.isPatternURL())
				{
					urlPatternRules.add(rule);
				}
				else
				{
					urlRules.put(rule.getUniquePath(), rule);
				}
			}
		}
		securityProperties = props;
		regexPatterns = patterns;
		rules = urlRules;
		patternRules = urlPatternRules;
		developmentMode = "true".equals(root.getAttribute("development-mode"));
		String auth = root.getAttribute("authentication-provider");
		authenticationProvider = auth.isEmpty() ? null : (Authenticator) Class.forName(auth).getDeclaredConstructor().newInstance();
		String provider = root.getAttribute("security-provider");
		securityProvider = provider.isEmpty() ? new SecurityProvider() : (SecurityProvider) Class.forName(provider).getDeclaredConstructor().newInstance();
	}

	private static Iterable<Element> children(Element root, String tag)
	{
		NodeList nodes = root.getElementsByTagName(tag);
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	String getContextName()
	{
		return contextName;
	}

	public static SecurityFilterProperties getInstance(String contextName)
	{
		return FILTER_INSTANCES.get(contextName);
	}

	public static SecurityFilterProperties getInstance(SecurityRequestWrapper request)
	{
		return getInstance(request.getContextName());
	}

	/**
	 * The rule of the path for the method, else the rule of the path for any method; else the first rule whose
	 * path pattern (path-regex="true") matches the whole path, for the method or any method.
	 */
	ActionRule getActionRule(String path, String method)
	{
		ActionRule rule = rules.get(path + "#" + method.toLowerCase());
		rule = rule != null ? rule : rules.get(path);
		for(int i = 0; rule == null && i < patternRules.size(); i++)
		{
			ActionRule candidate = patternRules.get(i);
			if((candidate.getMethod() == null || candidate.getMethod().equalsIgnoreCase(method)) && path.matches(candidate.getPath()))
			{
				rule = candidate;
			}
		}
		return rule;
	}

	public Authenticator getAuthenticationProvider()
	{
		return authenticationProvider;
	}

	public SecurityProvider getSecurityProvider()
	{
		return securityProvider;
	}

	public Properties getSecurityProperties()
	{
		return securityProperties;
	}

	public Pattern getRegexPattern(String name)
	{
		return regexPatterns.get(name);
	}

	public boolean isDevelopmentMode()
	{
		return developmentMode;
	}

	public boolean isCSRFCheckDisabledForGetApi()
	{
		return "true".equals(securityProperties.getProperty("disable.csrf.check.for.get.api"));
	}

	public long getLastUpdatedTime()
	{
		return lastUpdatedTime;
	}

	/**
	 * Reads the security file again.
	 */
	public synchronized void reInit(long updatedTime) throws Exception
	{
		load();
		lastUpdatedTime = updatedTime;
	}
}
