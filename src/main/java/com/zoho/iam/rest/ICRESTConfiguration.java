package com.zoho.iam.rest;

import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * The REST services read from resources.yml. Each service has a path prefix, its ICRESTHandler,
 * its ICRESTUriHandler and a tree of resources; a resource names its handler, its identifier and
 * the methods that its URI handler authorizes, each with the roles that may use it:
 * <pre>
 * services:
 *   webclient:
 *     path: /webclient/v1
 *     handler: ...ICRESTHandlerImpl
 *     urihandler: ...ICRESTUriHandlerImpl
 *     resources:
 *       account:
 *         identifier: zaid
 *         resources:
 *           user: {identifier: zuid, handler: ...UserResource, authorize: {GET: user, PUT: "super_admin,admin"}}
 * </pre>
 * A path alternates resource names and identifiers; a resource with no identifier in the file may
 * be followed directly by one of its children (a segment that names a child is read as the child).
 */
public class ICRESTConfiguration
{
	private static final Logger LOGGER = Logger.getLogger(ICRESTConfiguration.class.getName());

	/**
	 * Replaced as a whole by initRESTConfig and volatile so request threads see the new list
	 * without locking. Until then it is empty and getService returns null.
	 */
	private static volatile List<Service> services = Collections.emptyList();
	/**
	 * Set by ICRESTServlet.invoke for the length of one request and removed after it.
	 */
	private static final ThreadLocal<Service> CURRENT_SERVICE = new ThreadLocal<Service>();

	public static class Service
	{
		private final String path;
		private final String handlerClass;
		private final String uriHandlerClass;
		private ICRESTHandler handler;
		private ICRESTUriHandler uriHandler;
		private final Map<String, ResourceMetaData> resources = new LinkedHashMap<String, ResourceMetaData>();

		Service(String path, String handlerClass, String uriHandlerClass)
		{
			this.path = path;
			this.handlerClass = handlerClass;
			this.uriHandlerClass = uriHandlerClass;
		}

		public String getPath()
		{
			return path;
		}

		/**
		 * The service's handlers are created on first use, like the resource handlers.
		 */
		public synchronized ICRESTHandler getHandler()
		{
			if(handler == null && handlerClass != null)
			{
				handler = (ICRESTHandler) newInstance(handlerClass);
			}
			return handler;
		}

		public synchronized ICRESTUriHandler getUriHandler()
		{
			if(uriHandler == null && uriHandlerClass != null)
			{
				uriHandler = (ICRESTUriHandler) newInstance(uriHandlerClass);
			}
			return uriHandler;
		}
	}

	public static void initRESTConfig(String resourcesFile) throws Exception
	{
		try(InputStream in = new FileInputStream(resourcesFile))
		{
			// SnakeYAML keeps mapping order, so services stay in file order and getService takes
			// the first whose path matches.
			Map<String, Object> yml = new Yaml().load(in);
			List<Service> loaded = new ArrayList<Service>();
			Map<String, Object> servicesMap = map(yml.get("services"));
			for(Map.Entry<String, Object> e : servicesMap.entrySet())
			{
				Map<String, Object> conf = map(e.getValue());
				Service service = new Service((String) conf.get("path"), (String) conf.get("handler"), (String) conf.get("urihandler"));
				readResources(map(conf.get("resources")), null, service.resources);
				loaded.add(service);
			}
			// The list is swapped only after the whole file is read, so a failing load leaves the
			// old services in place.
			services = loaded;
			LOGGER.log(Level.INFO, "REST services loaded from {0}: {1}", new Object[]{resourcesFile, servicesMap.keySet()});
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o)
	{
		// Null becomes an empty map, so a missing services, resources or authorize key reads as
		// none. A value of another type fails with ClassCastException.
		return o == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) o;
	}

	private static Object newInstance(String className)
	{
		try
		{
			// The class needs an accessible no-argument constructor. Any reflective failure
			// becomes an unchecked IllegalStateException.
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot create " + className, e);
		}
	}

	private static void readResources(Map<String, Object> conf, ResourceMetaData parent, Map<String, ResourceMetaData> into)
	{
		for(Map.Entry<String, Object> e : conf.entrySet())
		{
			Map<String, Object> rc = map(e.getValue());
			ResourceMetaData rmd = new ResourceMetaData(e.getKey(), (String) rc.get("identifier"), (String) rc.get("handler"), parent);
			for(Map.Entry<String, Object> a : map(rc.get("authorize")).entrySet())
			{
				// The method name is upper-cased, so get and GET are the same. A name that is no
				// Method fails the load with IllegalArgumentException. A null role list is stored
				// as an empty string.
				rmd.addAccessControlData(ICRESTConstants.Method.valueOf(a.getKey().toUpperCase()), a.getValue() == null ? "" : String.valueOf(a.getValue()));
			}
			// Children are read before the resource is put, to any depth.
			readResources(map(rc.get("resources")), rmd, rmd.getChildren());
			into.put(e.getKey(), rmd);
		}
	}

	/**
	 * The service whose path the request path starts with, or null.
	 */
	public static Service getService(String requestPath)
	{
		for(Service s : services)
		{
			// The slash check keeps /webclient/v10 from matching a service at /webclient/v1.
			if(requestPath.equals(s.path) || requestPath.startsWith(s.path + "/"))
			{
				return s;
			}
		}
		return null;
	}

	static void setCurrentService(Service service)
	{
		if(service == null)
		{
			CURRENT_SERVICE.remove();
		}
		else
		{
			CURRENT_SERVICE.set(service);
		}
	}

	/**
	 * The ICRESTHandler of the service that the current request went to (the first service's
	 * outside a request).
	 */
	public static ICRESTHandler getICRESTHandler()
	{
		Service s = CURRENT_SERVICE.get();
		// Outside a request this falls back to the first service, or null when none is loaded.
		if(s == null && !services.isEmpty())
		{
			s = services.get(0);
		}
		return s != null ? s.getHandler() : null;
	}

	/**
	 * Reads a request path against the service's resources. An unknown resource name, or a path
	 * with no resource after the service's prefix, is RESOURCE_NOT_FOUND.
	 */
	public static ICRESTUri getURI(Service service, String requestPath) throws ICRESTException
	{
		// Assumes the path starts with the service's path, as getService checked.
		String rest = requestPath.substring(service.path.length());
		List<String> segments = new ArrayList<String>();
		// Empty segments from doubled or trailing slashes are dropped.
		for(String s : rest.split("/"))
		{
			if(!s.isEmpty())
			{
				segments.add(s);
			}
		}
		if(segments.isEmpty())
		{
			throw new ICRESTException(ICRESTErrorCode.RESOURCE_NOT_FOUND, requestPath);
		}
		ICRESTUri uri = new ICRESTUri();
		Map<String, ResourceMetaData> level = service.resources;
		int i = 0;
		while(i < segments.size())
		{
			ResourceMetaData rmd = level.get(segments.get(i));
			if(rmd == null)
			{
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_NOT_FOUND, requestPath);
			}
			String identifier = null;
			// The next segment is this resource's identifier when the resource declares one, or
			// when it names no child. Example: /account/5/user/self gives account 5, then user
			// with self resolved.
			if(i + 1 < segments.size() && (rmd.getIdentifier() != null || !rmd.getChildren().containsKey(segments.get(i + 1))))
			{
				identifier = segments.get(i + 1);
				// self is swapped only for a resource with an identifier name and only when the
				// service has a URI handler.
				if(ICRESTConstants.SELF.equals(identifier) && rmd.getIdentifier() != null && service.getUriHandler() != null)
				{
					identifier = service.getUriHandler().getNodeIdentifier(rmd.getIdentifier());
				}
				i += 2;
			}
			else
			{
				i++;
			}
			// A null identifier marks this node as a collection.
			uri.addNode(rmd, identifier);
			level = rmd.getChildren();
		}
		return uri;
	}

	static List<String> split(String value)
	{
		// Null or empty gives an empty list. Items are not trimmed.
		return value == null || value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split(","));
	}
}
