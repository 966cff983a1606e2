package com.zoho.iam.rest;

import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

/**
 * A service's hooks on the path: authorize runs before the handler of every request and refuses it
 * by throwing; getNodeIdentifier resolves the "self" identifier of a resource by its identifier
 * name.
 */
public abstract class ICRESTUriHandler
{
	/**
	 * Does nothing by default, so every request passes unless a service overrides it to throw.
	 */
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
	{
	}

	public String getNodeIdentifier(String identifier)
	{
		// By default no "self" identifier is resolved.
		return null;
	}
}
