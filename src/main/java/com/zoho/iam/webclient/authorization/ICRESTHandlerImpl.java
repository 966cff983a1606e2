/*
 * Adapts the REST framework's hooks to the IAM runtime by looking up localized messages,
 * converting protobuf messages to JSON and writing cookies. deserialize walks each populated field
 * of a generated protobuf message and hands each value to deserializeFieldValue. That helper
 * decodes byte fields as UTF-8 text and calls deserialize again for nested messages, so nested
 * messages become nested JSON objects. Repeated fields become JSON arrays whose elements are
 * converted one at a time.
 */
package com.zoho.iam.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.iam.rest.ICRESTHandler;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTCookie;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICRESTHandlerImpl extends ICRESTHandler
{
	private static final Logger LOGGER = Logger.getLogger(ICRESTHandlerImpl.class.getName());

	@Override
	public String getI18nMessage(HttpServletRequest request, String key, Object... params) throws ICRESTException
	{
		// When the caller passes null, the request bound to the current thread is used instead.
		request = request!=null ? request : IAMUtil.getCurrentRequest();
		
		String message = null;
		try
		{
			message = Util.getI18NMsg(request, key, params);
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so the caller gets null rather than an
			// exception.
			LOGGER.log(Level.WARNING, "Exception occured while getting the message", e);
		}
		return message;
	}

	@Override
	public JSONObject deserialize(Object message) throws ICRESTException
	{
		if(message == null)
		{
			return null;
		}
		try
		{
			JSONObject json = new JSONObject();
			// getAllFields lists only populated fields, so unset fields are left out of the JSON
			// rather than written as null. An object that is not a GeneratedMessage throws
			// ClassCastException, which is not wrapped.
			Map<Descriptors.FieldDescriptor, Object> allFields = ((GeneratedMessage) message).getAllFields();
			for(Map.Entry<Descriptors.FieldDescriptor, Object> e : allFields.entrySet())
			{
				Descriptors.FieldDescriptor fd = e.getKey();
				Object value = e.getValue();

				Descriptors.FieldDescriptor.JavaType javaType = fd.getJavaType();
				// A repeated int field holding 1 and 2 becomes the array [1,2].
				if(fd.isRepeated()) {
					List<Object> repeatedValues = (List<Object>) value;
					JSONArray jsonArray = new JSONArray();
					for(Object o : repeatedValues) {
						jsonArray.put(deserializeFieldValue(javaType, o));
					}
					value = jsonArray;
				}
				else
				{
					value = deserializeFieldValue(javaType, value);
				}
				// Keys are the proto field names exactly as declared.
				json.put(fd.getName() , value);
			}
			return json;
		}
		catch (JSONException ex)
		{
			// JSON failures are rethrown as a general REST error.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, ex);
		}
	}

	private Object deserializeFieldValue(Descriptors.FieldDescriptor.JavaType jt, Object value) throws ICRESTException
	{
		// Only bytes and message types are converted here; every other type, enums included, is
		// returned unchanged.
		if(jt == Descriptors.FieldDescriptor.JavaType.BYTE_STRING) {
			return ((ByteString) value).toStringUtf8();
		} else if(jt == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
			// Recursion goes back through deserialize, so a null nested value yields null.
			return deserialize((Message)value);
		}
		return value;
	}

	@Override
	public void setCookie(HttpServletResponse response, ICRESTCookie cookie)
	{
		// Every cookie attribute is passed straight to the IAM cookie helper.
		IAMUtil.addCookie(response, cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getRemember(), cookie.getIsSecure(), cookie.getHtppOnly(), cookie.getHighPriority());
	}
}
