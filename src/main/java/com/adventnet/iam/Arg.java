package com.adventnet.iam;

import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One value passed to or returned from a remote API call, or kept in the cache, as an XMLData
 * element: the attribute "type" names its class and "value" holds it as text (a protobuf message
 * as its bytes in hex, a byte array as in XMLData.B2S); an XMLData value, and the items of a
 * collection ("java.util.Collection"), are child elements, items that are not XMLData as nested
 * Args. An enum travels as its name. An automation also hands its context on in an Arg.
 */
public class Arg extends XMLData
{
	/**
	 * The type of any collection or array; decode always rebuilds it as a List, whatever the
	 * original class was.
	 */
	private static final String COLLECTION = "java.util.Collection"; // No I18N

	private Object value;
	private boolean decoded;

	private AuthHeader authHeader;
	private Message message;
	private Transferer.Method method;
	private URI uri;
	private JSONObject serviceParams;

	public Arg()
	{
	}

	public Arg(int order, Object value)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("order", order);
		// A null value is kept as type "null" and read back as null.
		if(value == null)
		{
			map.put("type", "null"); // No I18N
		}
		else if(value instanceof Collection || value instanceof Object[])
		{
			map.put("type", COLLECTION);
			List<Object> items = new ArrayList<Object>();
			if(value instanceof Collection)
			{
				items.addAll((Collection<?>) value);
			}
			else
			{
				items.addAll(java.util.Arrays.asList((Object[]) value));
			}
			map.put("items", items);
		}
		else if(value instanceof XMLData)
		{
			map.put("type", value.getClass().getName());
			map.put("data", value);
		}
		else if(value instanceof Enum)
		{
			// An enum is sent as a String of its name, so it reads back as that String, not as the
			// enum.
			map.put("type", String.class.getName());
			map.put("value", ((Enum<?>) value).name());
		}
		else
		{
			map.put("type", value.getClass().getName());
			map.put("value", value);
		}
		// An Arg built here is already decoded, so getValue returns the original object, not one
		// rebuilt from text.
		this.data = map;
		this.value = value;
		this.decoded = true;
	}

	@Override
	public void initialize(Map<String, Object> map)
	{
		super.initialize(map);
		// A value read from an element is decoded only on the first getValue.
		decoded = false;
		value = null;
	}

	public int getOrder()
	{
		// Order 0 when there is no data.
		return data != null ? VO.getIntValue(data.get("order")) : 0;
	}

	/**
	 * The value that this Arg holds, read back from its element.
	 */
	public Object getValue() throws Exception
	{
		if(!decoded)
		{
			value = decode(data);
			decoded = true;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Object decode(Map<String, Object> map) throws Exception
	{
		if(map == null)
		{
			return null;
		}
		String type = (String) map.get("type");
		if(type == null || "null".equals(type))
		{
			return null;
		}
		if(COLLECTION.equals(type))
		{
			List<Object> items = new ArrayList<Object>();
			List<Arg> args = new ArrayList<Arg>();
			for(Map.Entry<String, Object> e : map.entrySet())
			{
				if(e.getValue() instanceof List)
				{
					// Every List in the element is scanned, whatever its key.
					for(Object o : (List<Object>) e.getValue())
					{
						if(o instanceof Arg)
						{
							args.add((Arg) o);
						}
						else
						{
							items.add(o);
						}
					}
				}
			}
			// Nested Args are sorted by their order and come after any plain items, whatever order
			// the lists held them in.
			args.sort(Comparator.comparingInt(Arg::getOrder));
			for(Arg a : args)
			{
				items.add(a.getValue());
			}
			return items;
		}
		Object raw = map.get("value");
		// Class.forName with false loads the class without running its static initializers.
		Class<?> cls = "[B".equals(type) ? byte[].class : Class.forName(type, false, Arg.class.getClassLoader());
		if(XMLData.class.isAssignableFrom(cls))
		{
			Object child = map.get("data");
			if(child instanceof XMLData)
			{
				return child;
			}
			// An XMLData not kept under "data" is the first child listed under its type name; none
			// gives null.
			List<Object> children = (List<Object>) map.get(type);
			return children != null && !children.isEmpty() ? children.get(0) : null;
		}
		if(!(raw instanceof String))
		{
			// A value that is not text, e.g. one already a number, is returned as it is.
			return raw;
		}
		String text = (String) raw;
		if(cls == byte[].class)
		{
			return S2B(text);
		}
		if(Message.class.isAssignableFrom(cls))
		{
			Method parseFrom = cls.getMethod("parseFrom", byte[].class); // No I18N
			// A protobuf message is rebuilt by its class's static parseFrom(byte[]) from the hex
			// text.
			return parseFrom.invoke(null, (Object) IAMUtil.BASE16_DECODE(text));
		}
		if(cls == String.class)
		{
			return text;
		}
		if(cls == Character.class)
		{
			// An empty text gives null for a Character, not an exception.
			return text.isEmpty() ? null : text.charAt(0);
		}
		// Any other type needs a static valueOf(String), as Integer, Long and Boolean have; a
		// class without one throws NoSuchMethodException.
		return cls.getMethod("valueOf", String.class).invoke(null, text); // No I18N
	}

	/**
	 * The JSON form: an automation's context (its message, method, URI and service parameters),
	 * else the element's data as VO.toJSONString writes it.
	 */
	public String toJSONString()
	{
		// When a message or URI is set, the automation's context is written and the element's data
		// is left out. authHeader is never written.
		if(message != null || uri != null)
		{
			JSONObject json = new JSONObject();
			// putOpt leaves out each key whose value is null.
			json.putOpt("method", method != null ? method.name() : null); // No I18N
			json.putOpt("uri", uri != null ? uri.toString() : null); // No I18N
			// The message goes as hex of its bytes, with its class name so the reader can find its
			// parseFrom.
			json.putOpt("message", message != null ? IAMUtil.BASE16_ENCODE(message.toByteArray()) : null); // No I18N
			json.putOpt("message_type", message != null ? message.getClass().getName() : null); // No I18N
			json.putOpt("service_params", serviceParams); // No I18N
			return json.toString();
		}
		return VO.toJSON(this).toString();
	}

	public AuthHeader getAuthHeader()
	{
		return authHeader;
	}

	public void setAuthHeader(AuthHeader authHeader)
	{
		this.authHeader = authHeader;
	}

	public Message getMessage()
	{
		return message;
	}

	public void setMessage(Message message)
	{
		this.message = message;
	}

	public void setMethod(Transferer.Method method)
	{
		this.method = method;
	}

	public URI getUri()
	{
		return uri;
	}

	public void setUri(URI uri)
	{
		this.uri = uri;
	}

	public void setServiceParams(JSONObject serviceParams)
	{
		this.serviceParams = serviceParams;
	}
}
