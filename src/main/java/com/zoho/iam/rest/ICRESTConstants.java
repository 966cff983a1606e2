package com.zoho.iam.rest;

public class ICRESTConstants
{
	/**
	 * The HTTP methods a resource handler serves: POST creates, GET fetches, PUT updates and DELETE
	 * removes.
	 */
	public static enum Method
	{
		GET, POST, PUT, DELETE;
	}

	public static final String FIELDS = "fields"; // No I18N
	public static final String INCLUDE = "include"; // No I18N
	public static final String SEARCH = "search"; // No I18N
	public static final String PAGE = "page"; // No I18N
	public static final String PER_PAGE = "per_page"; // No I18N
	public static final String SELF = "self"; // No I18N
	/**
	 * Page size used when the request gives no per_page; the page itself defaults to 1.
	 */
	public static final int DEFAULT_PER_PAGE = 50;
}
