package com.adventnet.iam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the IAM data classes: built from a map of column values (initialize reads it into the
 * subclass's fields), written as XML by XMLData or as JSON here, with the number and text helpers
 * that the subclasses read their columns with. A value that is missing or not a number reads as
 * -1 (or the given default).
 */
public class VO extends XMLData
{
	public VO()
	{
	}

	public VO(Map<String, Object> data)
	{
		super(data);
	}

	public String getProperty(String key)
	{
		Map<String, Object> d = getData();
		Object value = d != null ? d.get(key) : null;
		return value != null ? value.toString() : null;
	}

	public String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * The data as JSON: each value as text, and each XMLData (alone or in a collection) as a JSON
	 * object in an array under its entity name, the way toXMLString writes child elements.
	 */
	public String toJSONString()
	{
		return toJSON(this).toString();
	}

	static JSONObject toJSON(XMLData xd)
	{
		JSONObject json = new JSONObject();
		Map<String, Object> d = xd.getData();
		if(d == null)
		{
			return json;
		}
		for(Map.Entry<String, Object> e : d.entrySet())
		{
			Object value = e.getValue();
			// Null values are left out, so they read back as missing keys.
			if(value == null)
			{
				continue;
			}
			// The map key of a collection is not written, only each child's entity name, so two
			// collections of one type end up in a single array.
			if(value instanceof Collection || value instanceof Object[])
			{
				Collection<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
				int i = 0;
				for(Object item : items)
				{
					XMLData child = item instanceof XMLData ? (XMLData) item : new Arg(i, item);
					// append always stores a JSONArray, even for a single child, and fromJSON
					// relies on that to tell children from plain values.
					json.append(child.getEntityName(), toJSON(child));
					i++;
				}
			}
			else if(value instanceof XMLData)
			{
				json.append(((XMLData) value).getEntityName(), toJSON((XMLData) value));
			}
			else if(value instanceof byte[])
			{
				json.put(e.getKey(), B2S((byte[]) value));
			}
			else if(value instanceof com.google.protobuf.Message)
			{
				json.put(e.getKey(), IAMUtil.BASE16_ENCODE(((com.google.protobuf.Message) value).toByteArray()));
			}
			else
			{
				json.put(e.getKey(), VAL(value));
			}
		}
		return json;
	}

	/**
	 * Reads the data back from toJSONString's form.
	 */
	public void initializeJSON(String jsonStr) throws IAMException
	{
		try
		{
			initialize(fromJSON(new JSONObject(jsonStr)));
		}
		catch(JSONException | ReflectiveOperationException ex)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	static Map<String, Object> fromJSON(JSONObject json) throws ReflectiveOperationException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for(Iterator<String> keys = json.keys(); keys.hasNext();)
		{
			String key = keys.next();
			Object value = json.get(key);
			if(value instanceof JSONArray)
			{
				List<XMLData> children = new ArrayList<XMLData>();
				JSONArray array = (JSONArray) value;
				for(int i = 0; i < array.length(); i++)
				{
					// The JSON key is loaded as a class name, so only children whose entity name
					// names an XMLData subclass with a no-argument constructor read back;
					// otherwise initializeJSON reports Z101.
					XMLData child = Class.forName(key, false, XMLData.class.getClassLoader()).asSubclass(XMLData.class).getDeclaredConstructor().newInstance();
					child.initialize(fromJSON(array.getJSONObject(i)));
					children.add(child);
				}
				map.put(key, children);
			}
			else
			{
				// Every plain value comes back as text whatever its JSON type, so the number and
				// flag getters, which parse text, restore them.
				map.put(key, String.valueOf(value));
			}
		}
		return map;
	}

	/**
	 * The values joined by the delimiter, a null value as an empty part.
	 */
	public static String concat(String delim, Object... values)
	{
		// Example: concat(",", "a", null, 3) gives "a,,3".
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < values.length; i++)
		{
			if(i > 0)
			{
				sb.append(delim);
			}
			if(values[i] != null)
			{
				sb.append(values[i]);
			}
		}
		return sb.toString();
	}

	public static String concatList(String delim, List<?> values)
	{
		// A null list gives null rather than a joined string.
		return values == null ? null : concat(delim, values.toArray());
	}

	public static Long getLong(Object value)
	{
		return getLongValue(value);
	}

	public static Long getLong(Map<String, Object> map, String key, long defaultValue)
	{
		return getLongValue(map, key, defaultValue);
	}

	public static long getLongValue(Object value)
	{
		if(value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		if(value instanceof Boolean)
		{
			// a flag that a proto gives as bool (IS_ACTIVE) is read as 1 or 0
			return ((Boolean) value) ? 1L : 0L;
		}
		try
		{
			// Text is trimmed before parsing: " 42 " gives 42, "4x" gives -1.
			return value != null ? Long.parseLong(value.toString().trim()) : -1L;
		}
		catch(NumberFormatException e)
		{
			return -1L;
		}
	}

	public static long getLongValue(Map<String, Object> map, String key, long defaultValue)
	{
		Object value = map.get(key);
		// Numbers and Booleans convert directly and never fall back to the default, so false gives
		// 0.
		if(value instanceof Number || value instanceof Boolean)
		{
			return getLongValue(value);
		}
		try
		{
			return value != null ? Long.parseLong(value.toString().trim()) : defaultValue;
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Integer getInteger(Object value)
	{
		return getIntValue(value);
	}

	public static Integer getInteger(Map<String, Object> map, String key, int defaultValue)
	{
		// The long is narrowed to int without a range check: 4294967297 gives 1.
		return (int) getLongValue(map, key, defaultValue);
	}

	public static int getIntValue(Object value)
	{
		return (int) getLongValue(value);
	}

	/**
	 * True for Boolean.TRUE, "true" and 1.
	 */
	public static Boolean getBoolean(Object value)
	{
		if(value instanceof Boolean)
		{
			return (Boolean) value;
		}
		// Text is trimmed first; any other value, such as "yes" or 2, is false.
		return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
	}

	public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue)
	{
		Object value = map.get(key);
		// Only a missing key or null value takes the default; a present but unrecognised value is
		// false.
		return value != null ? getBoolean(value) : defaultValue;
	}

	public static boolean getBooleanValue(Map<String, Object> map, String key, boolean defaultValue)
	{
		return getBoolean(map, key, defaultValue);
	}

	public static String getString(Object value)
	{
		return value != null ? value.toString() : null;
	}
}
