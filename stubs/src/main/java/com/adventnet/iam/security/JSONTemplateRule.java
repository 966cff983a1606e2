/*
 * Stand-in for the security library's JSON template (com.adventnet.iam.security.JSONTemplateRule):
 * a <jsontemplate> element of the security file, with a rule for each key (a key may be a pattern)
 * and for the array indexes.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JSONTemplateRule
{
	private static final Map<String, JSONTemplateRule> TEMPLATES = new ConcurrentHashMap<String, JSONTemplateRule>();

	private final Map<String, ParameterRule> keyRules = new LinkedHashMap<String, ParameterRule>();
	private final Map<String, ParameterRule> regexKeyRules = new LinkedHashMap<String, ParameterRule>();

	JSONTemplateRule(Element template)
	{
		NodeList keys = template.getElementsByTagName("key");
		for(int i = 0; i < keys.getLength(); i++)
		{
			Element key = (Element) keys.item(i);
			ParameterRule rule = new ParameterRule(key);
			if("true".equals(key.getAttribute("name-regex")))
			{
				regexKeyRules.put(rule.getParamName(), rule);
			}
			else
			{
				keyRules.put(rule.getParamName(), rule);
			}
		}
	}

	static void register(String contextName, String name, JSONTemplateRule rule)
	{
		TEMPLATES.put(contextName + "/" + name, rule);
	}

	public static JSONTemplateRule getKeyRule(String contextName, String templateName)
	{
		return templateName == null ? null : TEMPLATES.get(contextName + "/" + templateName);
	}

	public ParameterRule getParameterRule(String key)
	{
		ParameterRule rule = keyRules.get(key);
		if(rule == null)
		{
			for(Map.Entry<String, ParameterRule> e : regexKeyRules.entrySet())
			{
				if(key.matches(e.getKey()))
				{
					return e.getValue();
				}
			}
		}
		return rule;
	}

	/**
	 * The rule of the elements of a JSON array: the key "[index]" or, for all of them, "[]".
	 */
	public ParameterRule getJSONArrayIndexRule(int index)
	{
		ParameterRule rule = keyRules.get("[" + index + "]");
		return rule != null ? rule : keyRules.get("[]");
	}

	public List<String> getListOfJSONSecretParamNamesInNonRegex()
	{
		return secretNames(keyRules);
	}

	public List<String> getListOfJSONSecretParamNamesInRegex()
	{
		return secretNames(regexKeyRules);
	}

	private static List<String> secretNames(Map<String, ParameterRule> rules)
	{
		List<String> names = new ArrayList<String>();
		for(Map.Entry<String, ParameterRule> e : rules.entrySet())
		{
			if(e.getValue().isSecret())
			{
				names.add(e.getKey());
			}
		}
		return names;
	}
}
