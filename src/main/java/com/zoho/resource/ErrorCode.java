package com.zoho.resource;

/**
 * An error code of the REST resource framework: a code string, its description and, when it has
 * one, the HTTP status sent back for it. Implemented by the enums ResourceException.ResourceErrorCode
 * and IAMException.IAMErrorCode.
 */
public interface ErrorCode {

	String getErrorCode();

	String getDescription();

	/**
	 * Only meaningful when hasHttpResponseCode() returns true, as the type's description says.
	 */
	int getHttpResponseCode();

	boolean hasHttpResponseCode();
}
