package com.zoho.iam.rest.representation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The fields of one resource, as the request sends them in or a handler hands them back.
 */
public abstract class ResourceObject
{
	protected JSONObject json;

	protected ResourceObject(JSONObject json)
	{
		// Never null, so the accessors need no null check.
		this.json = json != null ? json : new JSONObject();
	}

	public boolean has(String key)
	{
		return json.has(key);
	}

	/**
	 * The value of the field, or null when the resource does not hold it.
	 */
	public Object get(String key)
	{
		return json.opt(key);
	}

	public boolean getBoolean(String key)
	{
		// Throws org.json's JSONException when the key is missing or its value cannot be
		// converted.
		return json.getBoolean(key);
	}

	public int getInt(String key)
	{
		return json.getInt(key);
	}

	public JSONObject toJSONObject()
	{
		return json;
	}

	/**
	 * Keeps only the requested fields (the identifier always stays); a field that is itself an
	 * object or a list of objects is kept only when it is included.
	 */
	public ResourceObject filterResource(List<String> fields, List<String> includes, String identifier)
	{
		// The key set is backed by the JSON, so removing through the iterator removes the field.
		Iterator<String> keys = json.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			if(key.equals(identifier))
			{
				continue;
			}
			Object value = json.get(key);
			// An array counts as nested only when its first element is an object. An empty array
			// is a plain field.
			boolean nested = value instanceof JSONObject || (value instanceof org.json.JSONArray && ((org.json.JSONArray) value).optJSONObject(0) != null);
			// A null or empty fields list keeps every plain field. Nested fields are kept only
			// when listed in includes.
			boolean keep = nested ? includes != null && includes.contains(key) : fields == null || fields.isEmpty() || fields.contains(key);
			if(!keep)
			{
				keys.remove();
			}
		}
		return this;
	}

	@Override
	public String toString()
	{
		return json.toString();
	}
}
