/*
 * Stand-in for the security library's parameter rule (com.adventnet.iam.security.ParameterRule): a
 * <param> element of a URL rule, with its name, data type, JSON template and secrecy.
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

public class ParameterRule
{
	private final Element element;

	public ParameterRule(Element element)
	{
		this.element = element;
	}

	private String attr(String name)
	{
		String value = element.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	public String getParamName()
	{
		return attr("name");
	}

	public String getDataType()
	{
		return attr("type");
	}

	public String getJSONTemplate()
	{
		return attr("template");
	}

	public String getTemplateParam()
	{
		return attr("template-param");
	}

	public String getTemplatePrefix()
	{
		return attr("template-prefix");
	}

	public boolean isSecret()
	{
		return "true".equals(attr("secret"));
	}
}
