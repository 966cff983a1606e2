package com.zoho.iam.rest.authorization;

import com.zoho.iam.rest.ICRESTConstants;

/**
 * Access control declared for one method of a resource in resources.yml: the roles (comma
 * separated) that may use it. A method without it is not authorized by the URI handler.
 */
public class AccessControlData
{
	private final ICRESTConstants.Method method;
	private final String roles;

	public AccessControlData(ICRESTConstants.Method method, String roles)
	{
		this.method = method;
		this.roles = roles;
	}

	public String getRoles()
	{
		return roles;
	}

	public ICRESTConstants.Method getMethod()
	{
		return method;
	}
}
