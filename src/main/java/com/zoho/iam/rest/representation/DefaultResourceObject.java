package com.zoho.iam.rest.representation;

import com.zoho.iam.rest.ICRESTConfiguration;
import com.zoho.iam.rest.exception.ICRESTException;

import org.json.JSONObject;

public class DefaultResourceObject extends ResourceObject
{
	public DefaultResourceObject()
	{
		// Without JSON the resource starts as an empty object, never null.
		super(null);
	}

	public DefaultResourceObject(JSONObject json)
	{
		super(json);
	}

	/**
	 * Builds the resource from a data message, turned into JSON by the service's ICRESTHandler.
	 */
	public static DefaultResourceObject getInstatnceFromMessage(Object message) throws ICRESTException
	{
		// A null result from deserialize also gives an empty resource.
		return new DefaultResourceObject(ICRESTConfiguration.getICRESTHandler().deserialize(message));
	}
}
