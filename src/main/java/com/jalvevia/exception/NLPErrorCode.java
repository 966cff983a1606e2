/*
 * Concrete error code that logs number, name and message; %S prints the message in upper case.
 */
package com.jalvevia.exception;

public final class NLPErrorCode extends ErrorCode 
{
	
	public NLPErrorCode(int  errorCode,String errorName,String errorMessage) 
	{
		super(errorCode,errorName,errorMessage);
	}

	@Override
	public String getLogMessage() 
	{
		return String.format("ErrorCode: %d, ErrorName: %s, ErrorMessage: %S", errorCode,errorName,errorMessage);
	}

}
