/*
 * Builds a JSON reply for AJAX calls and writes it to a servlet response. One JSONObject holds a
 * type tag under "t", an optional payload under "data" and an optional error map under "error".
 * Setters and adders change that object and return this so calls chain. print needs setResponse
 * first; it sets the content type from the Type and streams toString() to the response writer.
 */
package com.zoho.accounts.ajax;

import com.zoho.accounts.AccountsUtil;
import com.google.protobuf.Message;
import com.zoho.resource.Representation;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxResponse 
{
	private static final Logger LOGGER = Logger.getLogger(AjaxResponse.class.getName());

	public static final String FIELD_DATA = "data";
	public static final String FIELD_TYPE = "t";
	public static final String FIELD_ERROR = "error";
	
	/**
	 * Kinds of reply. The constructor stores the lower-cased constant name as the "t" value, e.g.
	 * PLAIN gives "plain"; MESSAGE reuses the JSON content type because addMessage produces JSON.
	 */
	public static enum Type
	{
		JSON("application/json"),
		PLAIN("text/plain"),
		MESSAGE(JSON.getContentType()),
		;
		
		private final String displayName;
		private final String contentType;
		
		Type(String contentType) {
			this.displayName = name().toLowerCase();
			this.contentType = contentType;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public String getContentType() {
			return contentType;
		}
	}
	
	private JSONObject jsonObject;
	private Type type;
	private HttpServletResponse response;
	
	public AjaxResponse(Type type) 
	{
		this.type = type;
		this.jsonObject = new JSONObject();
		put(FIELD_TYPE, type.name().toLowerCase());
	}
	
	public Type getType() {
		return type;
	}
	
	public AjaxResponse setResponse(HttpServletResponse response) {
		this.response = response;
		return this;
	}
	
	public HttpServletResponse getResponse() {
		return response;
	}
	
	/**
	 * The value passes through AccountsUtil.convertToJSON and replaces any earlier payload.
	 */
	public AjaxResponse setData(Object value) {
		return put(FIELD_DATA, AccountsUtil.convertToJSON(value));
	}
	
	public Object getData()
	{
		return jsonObject.opt(FIELD_DATA);
	}
	
	/**
	 * Merges one key into the payload: an existing object gains the key, an array gets a new
	 * one-entry object appended, and missing data becomes a fresh one-entry object. Any other
	 * payload type raises IllegalStateException.
	 */
	public AjaxResponse addToData(String key, Object value)
	{
		Object data = getData();
		boolean isArray = data instanceof JSONArray;
		
		if(data instanceof JSONObject)
		{
			put((JSONObject)data, key, value);
		}
		else if(data == null || isArray)
		{
			JSONObject entry = new JSONObject();
			put(entry, key, value);
			
			if(isArray) {
				((JSONArray)data).put(entry);
			} else {
				setData(entry);
			}
		}
		else
		{
			throw new IllegalStateException("Not able to add data, Data holds non JSONObject/JSONArray values.");
		}

		return this;
	}
	
	public AjaxResponse clearData() {
		jsonObject.remove(FIELD_DATA);
		return this;
	}
	
	public AjaxResponse addError(String errorMessage) {
		return addError("msg", errorMessage);
	}
	
	/**
	 * Replaces the whole error map, dropping entries added earlier.
	 */
	public AjaxResponse addError(JSONObject errors) {
		return put(FIELD_ERROR, errors);
	}
	
	/**
	 * Creates the error map on first use; a repeated fieldName overwrites its earlier message.
	 */
	public AjaxResponse addError(String fieldName, String errorMessage) 
	{
		JSONObject errors = getErrors();
		
		if(errors == null) {
			errors = new JSONObject();
			put(FIELD_ERROR, errors);
		}
		
		put(errors, fieldName, errorMessage);
		return this;
	}
	
	public JSONObject getErrors() {
		return jsonObject.optJSONObject(FIELD_ERROR);
	}
	
	public AjaxResponse clearErrors() {
		jsonObject.remove(FIELD_ERROR);
		return this;
	}
	
	private AjaxResponse put(String key, Object value) {
		return put(jsonObject, key, value);
	}
	
	/**
	 * A JSONException is logged and swallowed, so the object stays unchanged and the chain
	 * continues.
	 */
	private AjaxResponse put(JSONObject jsonObject, String key, Object value) 
	{
		try {
			jsonObject.put(key, value);
		} catch(JSONException e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		return this;
	}
	
	@Override
	public String toString() {
		return jsonObject.toString();
	}
	
	public AjaxResponse write(Writer writer) throws IOException 
	{
		writer.append(toString());
		return this;
	}
	
	/**
	 * Requires setResponse to have been called, since response starts out null.
	 */
	public AjaxResponse print() throws IOException
	{
		response.setContentType(getType().getContentType());
		return write(response.getWriter());
	}

	/**
	 * Drops the "errorClass" and "exceptionClass" keys from the message's JSON before storing it
	 * as the payload.
	 */
	public AjaxResponse addMessage(Message message) throws Exception
	{
		JSONObject json = new JSONObject(Representation.toJSONString(message));
		
		if(json.has("errorClass")) {
			json.remove("errorClass");
		}
		
		if(json.has("exceptionClass")) {
			json.remove("exceptionClass");
		}
		
		return setData(json);
	}
}
