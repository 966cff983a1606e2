package com.zoho.resource;

import com.zoho.resource.Transferer.Method;

/**
 * The application's hook into a REST context: which requests are allowed, the resource space a
 * URI falls in, and the canonical form of a URI. Named by the "rest.handler" property of the
 * context's rest.properties.
 */
public interface RESTHandler {

	/**
	 * initRESTHandler keeps the handler only when this returns true; otherwise a new one is
	 * created on the next call.
	 */
	boolean init();

	boolean isAllowed(URI uri, Method method);

	String setResourceSpaceAndGetRootResource(URI uri, Method operation) throws ResourceException;

	URI canonicalize(String rootResourceValue, URI uri, Method method) throws Exception;

	String getResourceSpace(URI uri);

	void setSkeletonURIForIntrumentationRequest();
}
