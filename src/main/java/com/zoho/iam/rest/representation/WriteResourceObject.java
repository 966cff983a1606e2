package com.zoho.iam.rest.representation;

import com.zoho.iam.rest.ICRESTUri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What a create or update hands back: the written resource (its fields are this object's own), the
 * identifier of a created one, and properties that go into the response beside it.
 */
public class WriteResourceObject extends ResourceObject
{
	private final Object identifier;
	private ResourceObject resourceObject;
	/**
	 * These are separate from the resource's fields and do not appear in toJSONObject.
	 */
	private final Map<String, Object> customProperties = new LinkedHashMap<String, Object>();

	public WriteResourceObject(ICRESTUri uri)
	{
		this(uri, null);
	}

	public WriteResourceObject(ICRESTUri uri, Object identifier)
	{
		super(null);
		this.identifier = identifier;
	}

	public Object getIdentifier()
	{
		return identifier;
	}

	public WriteResourceObject setResourceObject(ResourceObject resourceObject)
	{
		this.resourceObject = resourceObject;
		// Shares the given resource's JSON rather than copying it, so edits on either side show in
		// both. Null resets to empty.
		this.json = resourceObject != null ? resourceObject.toJSONObject() : new JSONObject();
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
