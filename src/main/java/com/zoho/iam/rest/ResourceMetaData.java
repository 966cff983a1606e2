package com.zoho.iam.rest;

import com.zoho.iam.rest.authorization.AccessControlData;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One resource of resources.yml: its name (the path segment), the name of its identifier, its
 * handler class, the methods that are authorized, and the resources below it.
 */
public class ResourceMetaData
{
	private final String resourceName;
	private final String identifier;
	private final String handlerClass;
	private final ResourceMetaData parent;
	/**
	 * A method with no entry gets null from getAccessControlData.
	 */
	private final Map<ICRESTConstants.Method, AccessControlData> accessControl = new EnumMap<ICRESTConstants.Method, AccessControlData>(ICRESTConstants.Method.class);
	/**
	 * Keeps the children in the order they were added.
	 */
	private final Map<String, ResourceMetaData> children = new LinkedHashMap<String, ResourceMetaData>();
	/**
	 * Set by getHandler under this object's monitor.
	 */
	private ICRESTResourceHandler handler;

	ResourceMetaData(String resourceName, String identifier, String handlerClass, ResourceMetaData parent)
	{
		this.resourceName = resourceName;
		this.identifier = identifier;
		this.handlerClass = handlerClass;
		this.parent = parent;
	}

	public String getResourceName()
	{
		return resourceName;
	}

	/**
	 * The name of the resource's identifier (such as zuid); "self" in a path stands for the current
	 * one, which the URI handler resolves by this name.
	 */
	public String getIdentifier()
	{
		return identifier;
	}

	public ResourceMetaData getParent()
	{
		return parent;
	}

	public AccessControlData getAccessControlData(ICRESTConstants.Method method)
	{
		return accessControl.get(method);
	}

	void addAccessControlData(ICRESTConstants.Method method, String roles)
	{
		// A second call for the same method replaces the roles given earlier.
		accessControl.put(method, new AccessControlData(roles));
	}

	public Map<String, ResourceMetaData> getChildren()
	{
		return children;
	}

	public String getHandlerClass()
	{
		return handlerClass;
	}

	/**
	 * The handler is created on first use, so one whose class cannot be loaded fails only its own
	 * requests.
	 */
	synchronized ICRESTResourceHandler getHandler() throws ReflectiveOperationException
	{
		// A resource without a handler class gets null on every call rather than a failure.
		if(handler == null && handlerClass != null)
		{
			// Needs a reachable no-argument constructor. If this throws, handler stays null, so
			// the next request tries again.
			handler = (ICRESTResourceHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
		}
		return handler;
	}
}
