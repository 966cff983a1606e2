/*
 * Turns each HTTP request into one call on a resource handler from ICRESTConfiguration and writes
 * the result. service reads the path, the query options and the whole body. invoke resolves the
 * URI, authorizes it and dispatches through call. Every failure inside invoke becomes the
 * representation's exception instead of a thrown error. The current service is held in a
 * thread-local only while invoke runs, so ICRESTConfiguration.getICRESTHandler returns that
 * service's handler during the handler call. The answer is either a file download or the
 * representation as JSON.
 */
package com.zoho.iam.rest;

import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.DownloadableResourceObject;
import com.zoho.iam.rest.representation.ICRESTCookie;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves the REST services of resources.yml: reads the path into an ICRESTUri, lets the service's
 * URI handler authorize it, calls the resource handler for the method and writes the answer.
 */
public class ICRESTServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ICRESTServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Removing the context path leaves a path such as /webclient/v1/account/5, which is
		// matched against the service prefixes.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		StringBuilder body = new StringBuilder();
		BufferedReader reader = request.getReader();
		// readLine drops line terminators, and each line gets '\n' back, so a body "a\r\nb" is
		// read as "a\nb\n".
		for(String line; (line = reader.readLine()) != null;)
		{
			body.append(line).append('\n');
		}
		// Only the first value of each query option is used, and a missing option is null.
		Map<String, String[]> params = request.getParameterMap();
		ICRESTConfiguration.Service service = ICRESTConfiguration.getService(path);
		ICRESTRepresentation rep = invoke(service, request.getMethod(), path, first(params, ICRESTConstants.FIELDS), first(params, ICRESTConstants.INCLUDE), first(params, ICRESTConstants.SEARCH), first(params, ICRESTConstants.PAGE), first(params, ICRESTConstants.PER_PAGE), body.toString());

		response.setStatus(rep.getStatusCode());
		for(Map.Entry<String, String> h : rep.getHeaders().entrySet())
		{
			response.setHeader(h.getKey(), h.getValue());
		}
		// Cookies can only be written through the service's handler, so with no service or no
		// handler they are dropped.
		if(service != null && service.getHandler() != null)
		{
			for(ICRESTCookie cookie : rep.getCookies())
			{
				service.getHandler().setCookie(response, cookie);
			}
		}
		// A downloadable resource is sent as raw bytes, and the return skips the JSON body. After
		// a failure the JSON error is written instead.
		if(rep.getException() == null && rep.getResource() instanceof DownloadableResourceObject)
		{
			DownloadableResourceObject file = (DownloadableResourceObject) rep.getResource();
			response.setContentType(file.getContentType());
			response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\""); // No I18N
			response.getOutputStream().write(file.getContent());
			return;
		}
		response.setContentType("application/json;charset=UTF-8"); // No I18N
		response.getWriter().write(rep.toJSONObject().toString());
	}

	private static String first(Map<String, String[]> params, String name)
	{
		String[] values = params.get(name);
		return values != null && values.length > 0 ? values[0] : null;
	}

	/**
	 * Runs one request through the service and returns its answer; any failure is in the answer as
	 * its exception. No service, or an unknown resource, is RESOURCE_NOT_FOUND.
	 */
	public static ICRESTRepresentation invoke(ICRESTConfiguration.Service service, String httpMethod, String path, String fields, String includes, String search, String page, String perPage, String body)
	{
		ICRESTUri uri = null;
		// The service is set before the try, so the finally clears the thread-local on every path,
		// including when service is null.
		ICRESTConfiguration.setCurrentService(service);
		try
		{
			if(service == null)
			{
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_NOT_FOUND, path);
			}
			ICRESTConstants.Method method;
			try
			{
				// Because of toUpperCase, "get" matches GET. HEAD, OPTIONS and any other method
				// become UNSUPPORTED_OPERATION.
				method = ICRESTConstants.Method.valueOf(httpMethod.toUpperCase());
			}
			catch(IllegalArgumentException e)
			{
				throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION, httpMethod);
			}
			uri = ICRESTConfiguration.getURI(service, path);
			// page defaults to 1 and per_page to DEFAULT_PER_PAGE (50). A non-numeric value throws
			// NumberFormatException, which the RuntimeException catch turns into GENERAL_ERROR.
			uri.setQueryOptions(ICRESTConfiguration.split(fields), ICRESTConfiguration.split(includes), search, page != null ? Integer.parseInt(page) : 1, perPage != null ? Integer.parseInt(perPage) : ICRESTConstants.DEFAULT_PER_PAGE);
			ICRESTResourceHandler handler;
			try
			{
				handler = uri.getRMD().getHandler();
			}
			catch(ReflectiveOperationException e)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, e);
			}
			if(handler == null)
			{
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_NOT_FOUND, path);
			}
			// Authorization runs before call, so an ICRESTException thrown here stops the handler
			// from running.
			if(service.getUriHandler() != null)
			{
				service.getUriHandler().authorize(uri, method, uri.getRESTRepresentation());
			}
			call(service, handler, uri, method, body);
			return uri.getRESTRepresentation();
		}
		catch(ICRESTException e)
		{
			// uri is still null when the failure happens before getURI returns, and failed then
			// builds a new representation.
			return failed(uri, e);
		}
		catch(RuntimeException e)
		{
			// Only unexpected runtime failures are logged. ICRESTExceptions are answered without a
			// log entry.
			LOGGER.log(Level.WARNING, "REST request " + path + " failed", e);
			return failed(uri, new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, e));
		}
		finally
		{
			ICRESTConfiguration.setCurrentService(null);
		}
	}

	private static ICRESTRepresentation failed(ICRESTUri uri, ICRESTException e)
	{
		// Reusing the URI's representation keeps whatever was set on it before the failure.
		ICRESTRepresentation rep = uri != null ? uri.getRESTRepresentation() : new ICRESTRepresentation(null);
		rep.setException(e);
		return rep;
	}

	private static void call(ICRESTConfiguration.Service service, ICRESTResourceHandler handler, ICRESTUri uri, ICRESTConstants.Method method, String body) throws ICRESTException
	{
		ICRESTRepresentation rep = uri.getRESTRepresentation();
		String identifier = uri.getResourceIdentifer();
		switch(method)
		{
			case GET:
				if(identifier != null)
				{
					rep.setResource(handler.fetch(uri, identifier));
				}
				else
				{
					// For a collection GET, a search query option switches from fetchAll to
					// search.
					rep.setResource(uri.getSearchValue() != null ? handler.search(uri) : handler.fetchAll(uri));
				}
				break;
			case POST:
				Object input = parse(uri, body);
				// A list body goes to createAll, and only each written object's resource is kept.
				// A list gets no custom properties and no Location header.
				if(input instanceof List)
				{
					@SuppressWarnings("unchecked")
					List<ResourceObject> list = (List<ResourceObject>) input;
					List<Object> written = new ArrayList<Object>();
					for(WriteResourceObject wro : handler.createAll(uri, list))
					{
						written.add(wro.getResourceObject());
					}
					rep.setResource(written);
				}
				else
				{
					WriteResourceObject wro = handler.create(uri, (ResourceObject) input);
					written(rep, wro);
					if(wro != null && wro.getIdentifier() != null)
					{
						// The Location header is built from the service path, the URI's string
						// form and the new resource's identifier.
						rep.setHeader("Location", service.getPath() + uri + "/" + wro.getIdentifier()); // No I18N
					}
				}
				break;
			case PUT:
				Object data = parse(uri, body);
				// A list body or an empty body reaches update as a null resource.
				written(rep, handler.update(uri, identifier, data instanceof ResourceObject ? (ResourceObject) data : null));
				break;
			case DELETE:
				boolean deleted;
				// With no identifier the whole collection is deleted. An identifier "1,2,3" is
				// split into three identifiers for deleteMulti. A false result becomes
				// GENERAL_ERROR.
				if(identifier == null)
				{
					deleted = handler.deleteAll(uri);
				}
				else if(identifier.indexOf(',') != -1)
				{
					deleted = handler.deleteMulti(uri, identifier.split(","));
				}
				else
				{
					deleted = handler.delete(uri, identifier);
				}
				if(!deleted)
				{
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
				}
				break;
		}
	}

	private static void written(ICRESTRepresentation rep, WriteResourceObject wro)
	{
		// A null result from the handler leaves the representation's resource unset.
		if(wro != null)
		{
			rep.setResource(wro.getResourceObject());
			for(Map.Entry<String, Object> e : wro.getCustomProperties().entrySet())
			{
				rep.addCustomProperty(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * The body is a JSON object (or a list of them), either the resource itself or holding it under
	 * the resource's name. An empty body is no resource; a body that is not JSON is
	 * INVALID_REQUEST_DATA.
	 */
	private static Object parse(ICRESTUri uri, String body) throws ICRESTException
	{
		if(body == null || body.trim().isEmpty())
		{
			return null;
		}
		Object value;
		try
		{
			// nextValue reads a single JSON value from the start of the body.
			value = new JSONTokener(body).nextValue();
		}
		catch(RuntimeException e)
		{
			throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA, e);
		}
		String name = uri.getRMD().getResourceName();
		// For resource name "user", {"user":{"name":"a"}} is unwrapped to {"name":"a"}.
		// {"user":"x"} is kept whole because its value is neither an object nor an array.
		if(value instanceof JSONObject && (((JSONObject) value).opt(name) instanceof JSONObject || ((JSONObject) value).opt(name) instanceof JSONArray))
		{
			value = ((JSONObject) value).get(name);
		}
		if(value instanceof JSONObject)
		{
			return new DefaultResourceObject((JSONObject) value);
		}
		if(value instanceof JSONArray)
		{
			List<ResourceObject> list = new ArrayList<ResourceObject>();
			for(int i = 0; i < ((JSONArray) value).length(); i++)
			{
				// An array element that is not an object throws a JSONException here, which invoke
				// reports as GENERAL_ERROR, not INVALID_REQUEST_DATA.
				list.add(new DefaultResourceObject(((JSONArray) value).getJSONObject(i)));
			}
			return list;
		}
		// A bare string, number or boolean body is rejected.
		throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA);
	}
}
