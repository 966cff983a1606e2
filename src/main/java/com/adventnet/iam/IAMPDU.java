package com.adventnet.iam;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The wire form of a remote API call (IAMProxy sends it, Invoker serves it): an element whose
 * "Method" attribute names the method ("Interface-method(ParamType,...)") and whose Arg children
 * carry the arguments; the answer is one Arg. Format 1 is XML, 2 is JSON.
 */
public class IAMPDU
{
	public static final int XML_FORMAT = 1;
	public static final int JSON_FORMAT = 2;

	/**
	 * The method's name with its parameter types, which tells apart the overloads of an interface.
	 */
	public static String getUniqueId(Method method)
	{
		StringBuilder sb = new StringBuilder(method.getName()).append('(');
		Class<?>[] params = method.getParameterTypes();
		// For find(String, int) this gives "find(String,int)".
		for(int i = 0; i < params.length; i++)
		{
			if(i > 0)
			{
				sb.append(',');
			}
			sb.append(params[i].getSimpleName());
		}
		return sb.append(')').toString();
	}

	/**
	 * The id qualified by the declaring interface, as BeanUtil.getMethod reads it.
	 */
	public static String getNewUniqueId(Method method)
	{
		return method.getDeclaringClass().getCanonicalName() + "-" + getUniqueId(method);
	}

	public static String getNewRequestData(Method method, Object[] args, int format)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Method", getNewUniqueId(method)); // No I18N
		List<Arg> argList = new ArrayList<Arg>();
		if(args != null)
		{
			for(int i = 0; i < args.length; i++)
			{
				// Each Arg carries its position, so arguments keep their order; a null args array
				// sends none.
				argList.add(new Arg(i, args[i]));
			}
		}
		map.put(Arg.class.getName(), argList);
		VO request = new VO(map);
		// Any format other than JSON_FORMAT is sent as XML.
		return format == JSON_FORMAT ? request.toJSONString() : request.toXMLString();
	}

	/**
	 * The answer read back and fitted to the method's return type: a list becomes an array or a
	 * set where the method returns one, and a single value is taken out of a list.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object getReturnValue(String returnType, String response, int format) throws Exception
	{
		Arg arg = new Arg();
		if(format == JSON_FORMAT)
		{
			arg.initialize(VO.fromJSON(new org.json.JSONObject(response)));
		}
		else
		{
			arg.initialize(response);
		}
		Object value = arg.getValue();
		if(!(value instanceof List))
		{
			return value;
		}
		List list = (List) value;
		if(returnType.startsWith("["))
		{
			// returnType is a JVM array name such as "[Ljava.lang.String;"; false loads it without
			// running static initializers. Array.set unboxes into primitive arrays and throws
			// IllegalArgumentException when an element does not fit the component type.
			Class<?> component = Class.forName(returnType, false, IAMPDU.class.getClassLoader()).getComponentType();
			Object array = Array.newInstance(component, list.size());
			for(int i = 0; i < list.size(); i++)
			{
				Array.set(array, i, list.get(i));
			}
			return array;
		}
		// Class.forName cannot load "void", so it is read as Object and the list is returned as it
		// is.
		Class<?> cls = "void".equals(returnType) ? Object.class : Class.forName(returnType, false, IAMPDU.class.getClassLoader());
		if(Set.class.isAssignableFrom(cls))
		{
			return new HashSet(list);
		}
		if(Collection.class.isAssignableFrom(cls) || cls == Object.class)
		{
			return list;
		}
		// Any other type takes the first element; an empty list gives null.
		return list.isEmpty() ? null : list.get(0);
	}
}
