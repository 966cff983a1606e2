package com.zoho.accounts;

/**
 *Exception class for automation errors, carrying an optional error code
 *
 */
public class AutomationException extends RuntimeException {

	private static final long serialVersionUID = 1L;
    String errorCode = null;
    /**
     * Wraps a cause and leaves errorCode null.
     */
    public AutomationException(Exception e)
    {
        super(e);
    }

    public AutomationException(String errorCode,String errorMessage)
    {
        super(errorMessage);
        this.errorCode = errorCode;
    }
}
