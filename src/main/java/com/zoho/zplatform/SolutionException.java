/*
 * Carries an ErrorCode plus an optional message, arbitrary error info and a custom code string,
 * and its setters return the exception so they can be chained after construction. getMessage and
 * toString both render these fields into one line, and the three-argument constructor keeps the
 * underlying cause.
 */
package com.zoho.zplatform;

/**
 * Represents solution request exceptions.
 *  
 *
 */
public class SolutionException extends Exception {

	private static final long serialVersionUID = 1L;
	private ErrorCode errorCode;
	private String errorMessage;
	private Object errorInfo;
	private String customErrorCode;

	public SolutionException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public SolutionException(ErrorCode errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public SolutionException(ErrorCode errorCode, String errorMessage, Throwable t) {
		super(t);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public SolutionException setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public SolutionException setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public Object getErrorInfo() {
		return errorInfo;
	}

	public SolutionException setErrorInfo(Object errorInfo) {
		this.errorInfo = errorInfo;
		return this;
	}

	@Override
	public String getMessage() {
		// Optional parts are appended only when set; for example FORBIDDEN with message "IP not
		// allowed" and no custom code gives "SolutionException: FORBIDDEN: IP not allowed".
		return "SolutionException: " + this.errorCode.name() + (this.errorMessage != null ? ": " + this.errorMessage : "") + (this.customErrorCode != null ? ", customErrorCode : " + this.customErrorCode : "");
	}

	/**
	 * customErrorCode has no constructor argument, so this setter is the only way to set it.
	 */
	public SolutionException setCustomErrorCode(String customErrorCode) {
		this.customErrorCode = customErrorCode;
		return this;
	}

	public String getCustomErrorCode() {
		return customErrorCode;
	}

	@Override
	public String toString() {
		return this.getMessage();
	}

	/**
	 * Only the constant name reaches getMessage, so renaming a constant changes the logged and
	 * reported messages.
	 */
	public static enum ErrorCode {
		UNAUTHORIZED,
		FORBIDDEN,
		INVALID_REQUEST_DATA,
		UNKNOWN_ERROR,
		INVALID_API_RESPONSE,
		UNSUPPORTED_OPERATION ,
		LICENSE_PLAN_ERROR,
		MEMBER_ALREADY_EXIST,
		MORE_THAN_ALLOWED_MEMBERS,
		ADMIN_REQUIRED,
		CONFLICT_MEMBER,
		DOMAIN_ALREADY_EXIST,
		INVALID_DOMAIN,
		DOMAIN_UPDATE_NOT_ALLOWED,
		ACCOUNT_AVAILABLE_FOR_ORG,
		INVALID_INPUT,
		IAM_ERROR,
		ZSKEY_EXPIRED,
		OAUTH_TOKEN_FAILS
	}
}
