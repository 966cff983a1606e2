package com.zoho.zohoone;

/**
 * This class is Used to give the ZohoOneException Error Code and Error Message.
 *
 */
public class ZohoOneException extends Exception 
{
	private static final long serialVersionUID = 6301230691769854787L;
	
	private ErrorCode errorCode;
	private String errorMessage;
	private Object errorInfo;
	private String customErrorCode;
	
	/**
	 * The constant names, including the spelling INVALID_REQUST_DATA, are sent to clients as
	 * "error_code" through name(), so renaming any constant changes the API output.
	 */
	public enum ErrorCode
	{
		UNAUTHORIZED,
		FORBIDDEN,
		INVALID_REQUST_DATA,
		UNKNOWN_ERROR,
		INVALID_API_RESPONSE,
		UNSUPPORTED_OPERATION,
		LICENSE_PLAN_ERROR,
		MEMBER_ALREADY_EXIST,
		MORE_THAN_ALLOWED_MEMBERS,
		ADMIN_REQUIRED,
		CONFLICT_MEMBER,
		DOMAIN_ALREADY_EXIST,
		INVALID_DOMAIN,
		DOMAIN_UPDATE_NOT_ALLOWED,
		ACCOUNT_AVAILABLE_FOR_ORG,
		INVALID_ZSKEY, 
        ZSKEY_EXPIRED;
	}
	
	/**
	 * This constructor is used to create a ZohoOneException instance with the error code
	 * 
	 * @param errorCode ErrorCode
	 */
	public ZohoOneException(ZohoOneException.ErrorCode errorCode) 
    {
		super();
		this.errorCode = errorCode;
	}
	
	/**
	 * This constructor is used to create a ZohoOneException instance with the error code and error message
	 * 
	 * @param errorCode ErrorCode
	 * @param errorMessage String
	 */
	public ZohoOneException(ZohoOneException.ErrorCode errorCode, String errorMessage) 
    {
        super();
        this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	
	/**
	 * This constructor is used to create a ZohoOneException instance with the error code and Throwable object
	 * 
	 * @param errorCode ErrorCode
	 * @param t Throwable Object
	 */
	public ZohoOneException(ZohoOneException.ErrorCode errorCode,Throwable t) 
    {
		// The cause is kept, but errorMessage stays null; getMessage therefore shows only the code
		// and not the cause's text.
		super(t);
		this.errorCode = errorCode;
	}

	/**
	 * This method is used to get the error code
	 * 
	 * @return ErrorCode
	 */
	public ErrorCode getErrorCode() 
    {
		return this.errorCode;
	}
	
	/**
	 * This method is used to set the error code
	 * 
	 * @param errorCode ErrorCode
	 */
	public ZohoOneException setErrorCode(ZohoOneException.ErrorCode errorCode) 
    {
		// The setters return this so that calls can be chained on a new exception before it is
		// thrown.
		this.errorCode = errorCode;
		return this;
	}

	/**
	 * This method is used to get the error message
	 * 
	 * @return String
	 */
	public String getErrorMessage() 
    {
		return this.errorMessage;
	}
	
	/**
	 * This method is used to set the error message
	 * 
	 * @param errorMessage String
	 */
	public ZohoOneException setErrorMessage(String errorMessage) 
    {
		this.errorMessage = errorMessage;
		return this;
	}
	
	public Object getErrorInfo() 
	{
		return errorInfo;
	}

	public ZohoOneException setErrorInfo(Object errorInfo) 
    {
		this.errorInfo = errorInfo;
		return this;
	}

	@Override
	public String getMessage() 
    {
		// Example: code FORBIDDEN with message "x" and custom code "c" gives "ZohoOneException:
		// FORBIDDEN: x, customErrorCode : c". A null errorCode would throw a NullPointerException
		// here.
		return "ZohoOneException: " + this.errorCode.name() + (errorMessage != null ? ": " + errorMessage : "") + (customErrorCode != null ? ", customErrorCode : " + customErrorCode : "");
	}
    
    public ZohoOneException setCustomErrorCode(String customErrorCode){
        this.customErrorCode = customErrorCode;
        return this;
    }
    
    public String getCustomErrorCode(){
        return this.customErrorCode;
    }
	
	@Override
	public String toString() 
    {
		return getMessage();
	}
}
