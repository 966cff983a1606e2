package com.zoho.acs.api;

/**
 * A Poll named "LIKE" with a single option.
 */
public class Like extends Poll
{
	public Like()
	{
		super("LIKE"); //No i18n
		addOption("like","Like"); //No i18n
	}
}
