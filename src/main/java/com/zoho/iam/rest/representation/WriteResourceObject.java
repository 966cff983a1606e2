package com.zoho.iam.rest.representation;

import com.zoho.iam.rest.ICRESTUri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a create or update hands back: the written resource, if any, and properties that go into
 * the response beside it.
 */
public class WriteResourceObject
{
	private final ICRESTUri uri;
	private ResourceObject resourceObject;
	private final Map<String, Object> customProperties = new LinkedHashMap<String, Object>();

	public WriteResourceObject(ICRESTUri uri)
	{
		this.uri = uri;
	}

	public ICRESTUri getURI()
	{
		return uri;
	}

	public WriteResourceObject setResourceObject(ResourceObject resourceObject)
	{
		this.resourceObject = resourceObject;
		return this;
	}

	public ResourceObject getResourceObject()
	{
		return resourceObject;
	}

	public WriteResourceObject addCustomProperty(String key, Object value)
	{
		customProperties.put(key, value);
		return this;
	}

	public Object removeCustomProperty(String key)
	{
		return customProperties.remove(key);
	}

	public Map<String, Object> getCustomProperties()
	{
		return customProperties;
	}
}
