/*
 * Connects the REST framework to account services through localized messages, protobuf-to-JSON
 * conversion, per-user node identifiers and cookie writing. deserialize and deserializeFieldValue
 * call each other recursively, so nested messages become nested JSON objects. getI18nMessage and
 * getNodeIdentifier log their failures and return null instead of throwing.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTHandler;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTCookie;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.Message;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICRESTHandlerImpl extends ICRESTHandler {

	private static final Logger LOGGER = Logger.getLogger(ICRESTHandlerImpl.class.getName());
	public String getI18nMessage(HttpServletRequest request, String key, Object... params) throws ICRESTException {
		// A null request falls back to the thread's current request so that a locale can still be
		// resolved. A formatting failure leaves the result null.
		request = request != null ? request : IAMUtil.getCurrentRequest();
		String message = null;
		try {
			message = I18NUtil.getICRESTFromatMessage(null, Util.getLocale(request), key, params);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured while getting the message",e);
		}
		return message;
	}
	public JSONObject deserialize(Object message) throws ICRESTException {
		if(message == null) return null;
		try {
			JSONObject json = new JSONObject();
			// Only fields that are set are returned, so unset optional fields do not appear in the
			// JSON. An argument that is not a Message fails here with a ClassCastException, which
			// is not wrapped.
			Map<FieldDescriptor, Object> allFields = ((Message) message).getAllFields();
			Iterator<Entry<FieldDescriptor, Object>> entryItr = allFields.entrySet().iterator();
			while (entryItr.hasNext()){
				Entry<FieldDescriptor, Object> e = entryItr.next();
				FieldDescriptor fd = e.getKey();
				Object value = e.getValue();
				JavaType javaType = fd.getJavaType();
				// Each element is converted separately, so a repeated bytes field with two entries
				// becomes an array of two UTF-8 strings.
				if(fd.isRepeated()){
					List<Object> repeatedValues = (List) value;
					JSONArray jsonArray = new JSONArray();
					for(Object o :  repeatedValues){
						jsonArray.put(deserializeFieldValue(javaType, o));
					}
					value = jsonArray;	
				}else{
					value = deserializeFieldValue(javaType, value);
				}
				json.put(fd.getName(), value);	
			}
			return json;
		} catch (JSONException ex) {
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, ex);
		}
	}

	public String getNodeIdentifier(String indentfier) {
		User user = IAMUtil.getCurrentUser();
		String result = null;
		try {
			// Finds a static method named getCurrentUser plus the identifier that takes a User;
			// for example, identifier X calls getCurrentUserX(User). Any reflective failure gives
			// null.
			Method m = DynamicResourceIdentifier.class.getDeclaredMethod("getCurrentUser"+indentfier,new Class[]{User.class});
			if(m != null){
				result = (String) m.invoke(null,user);
			}
			return result;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured while getting the identifier from the user",e);
			return null;
		}
	}

	private Object deserializeFieldValue(JavaType jt, Object value) throws ICRESTException{
		// Bytes become UTF-8 text and nested messages recurse through deserialize. Every other
		// type passes through unchanged.
		if(jt == JavaType.BYTE_STRING){
			return ((ByteString)value).toStringUtf8();
		}else if(jt == JavaType.MESSAGE){
			return deserialize((Message)value);
		}
		return value;
	}
	public void setCookie(HttpServletResponse response, ICRESTCookie cookie) {
		IAMCookie iamcookie = (IAMCookie) cookie.getCustomCookieData("IAMCookie");
		if(iamcookie != null){
			IAMUtil.addCookie(response, iamcookie);
		}else{
			// Without a prepared IAMCookie, the cookie is built from the ICRESTCookie fields. An
			// absent browser_time reaches getLong as the text null.
			long browserTime = IAMUtil.getLong(String.valueOf((Object) cookie.getCustomCookieData("browser_time")));
			IAMUtil.addCookie(response, cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getRemember(), cookie.getIsSecure(), cookie.getHtppOnly(), cookie.getHighPriority(), browserTime);
		}
	}
}
