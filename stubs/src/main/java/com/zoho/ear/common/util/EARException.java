/*
 * Stand-in for the encryption-at-rest agent's exception (com.zoho.ear.common.util.EARException).
 */
package com.zoho.ear.common.util;

public class EARException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EARException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
