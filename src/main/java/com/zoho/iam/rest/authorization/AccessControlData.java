package com.zoho.iam.rest.authorization;

/**
 * Access control declared for one method of a resource in resources.yml: the roles (comma
 * separated) that may use it. A method without it is not authorized by the URI handler.
 */
public class AccessControlData
{
	private final String roles;

	public AccessControlData(String roles)
	{
		// Kept exactly as given; the list is not split here.
		this.roles = roles;
	}

	public String getRoles()
	{
		return roles;
	}
}
