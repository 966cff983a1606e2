/*
 * Holds one framework error code plus optional extras (a custom code, two messages, a column and
 * free data) that ICRESTRepresentation.toJSONObject spreads over the error response. getInstance
 * wraps any throwable into this type without rewrapping one that already is, and getMessage
 * chooses among the three possible messages.
 */
package com.zoho.iam.rest.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The error a resource handler or an authorizer raises. The framework answers it with the code's
 * HTTP status; the setters return this exception so that callers can chain them before throwing.
 */
public class ICRESTException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ICRESTErrorCode errorCode;
	private String customErrorCode;
	private String customErrorMessage;
	private String errorMessage;
	private String errorColumn;
	/**
	 * Insertion order is kept, and each entry is copied as a top-level key of the error JSON, so a
	 * key such as "code" replaces the framework's own value there.
	 */
	private final Map<String, Object> customData = new LinkedHashMap<String, Object>();

	public ICRESTException(ICRESTErrorCode errorCode)
	{
		// The code string becomes the base message, which getMessage falls back to when neither
		// message field is set.
		super(errorCode.getErrorCode());
		this.errorCode = errorCode;
	}

	public ICRESTException(ICRESTErrorCode errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
		// The message is kept in errorMessage as well, so it also shows as the "message" of the
		// error entry in the JSON.
		this.errorMessage = message;
	}

	public ICRESTException(ICRESTErrorCode errorCode, Throwable cause)
	{
		// The base message is again the code string; the cause is kept only for the stack trace.
		super(errorCode.getErrorCode(), cause);
		this.errorCode = errorCode;
	}

	/**
	 * An ICRESTException is handed back as it is; any other throwable becomes a GENERAL_ERROR with it
	 * as the cause.
	 */
	public static ICRESTException getInstance(Throwable t)
	{
		if(t instanceof ICRESTException)
		{
			return (ICRESTException) t;
		}
		return new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, t);
	}

	public ICRESTErrorCode getErrorCodeObj()
	{
		return errorCode;
	}

	public String getErrorCode()
	{
		return errorCode.getErrorCode();
	}

	public ICRESTException setCustomErrorCode(String customErrorCode)
	{
		this.customErrorCode = customErrorCode;
		return this;
	}

	public String getCustomErrorCode()
	{
		return customErrorCode;
	}

	public ICRESTException setCustomErrorMessage(String customErrorMessage)
	{
		this.customErrorMessage = customErrorMessage;
		return this;
	}

	public String getCustomErrorMessage()
	{
		return customErrorMessage;
	}

	public ICRESTException setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
		return this;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public ICRESTException setErrorColumn(String errorColumn)
	{
		this.errorColumn = errorColumn;
		return this;
	}

	public String getErrorColumn()
	{
		return errorColumn;
	}

	public ICRESTException addCustomData(String key, Object value)
	{
		customData.put(key, value);
		return this;
	}

	public ICRESTException addCustomAttribute(String key, String value)
	{
		// Stores into the same map as addCustomData, so both names share one key space.
		return addCustomData(key, value);
	}

	public Object getCustomData(String key)
	{
		return customData.get(key);
	}

	public Map<String, Object> getCustomData()
	{
		return customData;
	}

	@Override
	public String getMessage()
	{
		// Precedence is customErrorMessage, then errorMessage, then the constructor's message;
		// e.g. built from a code alone, then given setErrorMessage("x"), it returns "x", and after
		// setCustomErrorMessage("y") it returns "y".
		if(customErrorMessage != null)
		{
			return customErrorMessage;
		}
		return errorMessage != null ? errorMessage : super.getMessage();
	}
}
