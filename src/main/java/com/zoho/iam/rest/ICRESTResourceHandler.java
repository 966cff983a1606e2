package com.zoho.iam.rest;

import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The handler of one resource of resources.yml. POST calls create (createAll for a list), GET calls
 * fetch for one identifier and fetchAll (search when a search value is given) for the collection,
 * PUT calls update, DELETE calls delete (deleteMulti for several identifiers, deleteAll for the
 * collection). A method that the handler does not override answers UNSUPPORTED_OPERATION.
 */
public abstract class ICRESTResourceHandler
{
	public WriteResourceObject create(ICRESTUri uri, ResourceObject resourceObject) throws ICRESTException
	{
		throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION);
	}

	public List<WriteResourceObject> createAll(ICRESTUri uri, List<ResourceObject> resourceObjects) throws ICRESTException
	{
		// Calls create once per object in list order. The first failure ends the loop with the
		// exception, so nothing is returned for the objects already created.
		List<WriteResourceObject> result = new ArrayList<WriteResourceObject>();
		for(ResourceObject ro : resourceObjects)
		{
			result.add(create(uri, ro));
		}
		return result;
	}

	public ResourceObject fetch(ICRESTUri uri, String identifier) throws ICRESTException
	{
		throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION);
	}

	public List<ResourceObject> fetchAll(ICRESTUri uri) throws ICRESTException
	{
		throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION);
	}

	public List<ResourceObject> search(ICRESTUri uri) throws ICRESTException
	{
		// Unless overridden, search ignores the search value and answers the same as fetchAll.
		return fetchAll(uri);
	}

	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException
	{
		throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION);
	}

	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException
	{
		throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION);
	}

	public boolean deleteMulti(ICRESTUri uri, String[] identifiers) throws ICRESTException
	{
		// Every identifier is tried even after a failed one. The result is true only if all
		// deletes returned true, and an empty array gives true.
		boolean deleted = true;
		for(String identifier : identifiers)
		{
			deleted &= delete(uri, identifier);
		}
		return deleted;
	}

	public boolean deleteAll(ICRESTUri uri) throws ICRESTException
	{
		throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION);
	}
}
