/*
 * Collects what handlers decide about one request's answer and renders it in toJSONObject. The
 * status code starts at 200; setException replaces it with the error's HTTP status, so a
 * setStatusCode call made before it is lost while one made after it wins. Cookies and headers are
 * only stored here, for the response writer to read through their getters.
 */
package com.zoho.iam.rest.representation;

import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer to one REST request: the resource or resources, a message, properties beside them,
 * cookies and headers to set, or the error that stopped the request. Written as JSON with
 * "status_code", "code", "resource_name", the resource under its name, and "errors" on failure.
 */
public class ICRESTRepresentation
{
	private final ICRESTUri restUri;
	private int statusCode = 200;
	private String message;
	private Object resource;
	private ICRESTException exception;
	private final Map<String, Object> customProperties = new LinkedHashMap<String, Object>();
	/**
	 * A list rather than a map, so two cookies with the same name are both kept.
	 */
	private final List<ICRESTCookie> cookies = new ArrayList<ICRESTCookie>();
	/**
	 * Keyed by header name: setting a name again replaces its value, while the first setting's
	 * position is kept.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public ICRESTRepresentation(ICRESTUri restUri)
	{
		this.restUri = restUri;
	}

	public ICRESTUri getRestUri()
	{
		return restUri;
	}

	public ICRESTRepresentation setMessage(String message)
	{
		this.message = message;
		return this;
	}

	public ICRESTRepresentation addCustomProperty(String key, Object value)
	{
		customProperties.put(key, value);
		return this;
	}

	public void setCookie(String name, String value, String domain, int remember, boolean isSecure, boolean httpOnly, boolean highPriority, Map<String, Object> customCookieData)
	{
		cookies.add(new ICRESTCookie(name, value, domain, remember, isSecure, httpOnly, highPriority, customCookieData));
	}

	public List<ICRESTCookie> getCookies()
	{
		return cookies;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * A ResourceObject, a list of them, or a DownloadableResourceObject that is sent as a file.
	 */
	public void setResource(Object resource)
	{
		this.resource = resource;
	}

	public Object getResource()
	{
		return resource;
	}

	public void setException(ICRESTException exception)
	{
		this.exception = exception;
		// Fails if exception is null, since the status is read from its error code.
		this.statusCode = exception.getErrorCodeObj().getHttpStatus();
	}

	public ICRESTException getException()
	{
		return exception;
	}

	public JSONObject toJSONObject()
	{
		JSONObject json = new JSONObject();
		json.put("status_code", statusCode);
		// The name comes from the last resource of the path; putOpt leaves "resource_name" out
		// when it is null.
		String resourceName = restUri != null && restUri.getRMD() != null ? restUri.getRMD().getResourceName() : null;
		json.putOpt("resource_name", resourceName);
		// The error branch returns early, so message, resource and custom properties never reach
		// an error response.
		if(exception != null)
		{
			json.put("code", exception.getErrorCode());
			JSONObject error = new JSONObject();
			// The top-level "code" is always the framework code, while the entry prefers the
			// custom one; e.g. a custom code "X1" puts "X1" only inside errors[0].
			error.put("code", exception.getCustomErrorCode() != null ? exception.getCustomErrorCode() : exception.getErrorCode());
			error.putOpt("field", exception.getErrorColumn());
			error.putOpt("message", exception.getErrorMessage());
			json.put("errors", new JSONArray().put(error));
			json.putOpt("localized_message", exception.getCustomErrorMessage());
			for(Map.Entry<String, Object> e : exception.getCustomData().entrySet())
			{
				json.put(e.getKey(), e.getValue());
			}
			return json;
		}
		json.put("code", "SUCCESS"); // No I18N
		json.putOpt("message", message);
		// A DownloadableResourceObject is a ResourceObject too, so it lands here as its empty
		// JSON.
		if(resource instanceof ResourceObject && resourceName != null)
		{
			json.put(resourceName, ((ResourceObject) resource).toJSONObject());
		}
		else if(resource instanceof List && resourceName != null)
		{
			JSONArray array = new JSONArray();
			for(Object ro : (List<?>) resource)
			{
				// Elements that are not ResourceObjects are put in as they are.
				array.put(ro instanceof ResourceObject ? ((ResourceObject) ro).toJSONObject() : ro);
			}
			json.put(resourceName, array);
		}
		// Written last, so a property named like the resource or "code" replaces that value.
		for(Map.Entry<String, Object> e : customProperties.entrySet())
		{
			json.put(e.getKey(), e.getValue());
		}
		return json;
	}
}
