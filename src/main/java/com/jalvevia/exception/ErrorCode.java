/*
 * Models an error as a number, name and message, and records every instance in one static map
 * keyed by the number, so constructing a second code with a number already taken fails. Subclasses
 * supply only the log text; equality needs the same class and the same number.
 */
package com.jalvevia.exception;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ErrorCode
{
	/**
	 * Shared by all subclasses, so numbers must be unique across every ErrorCode type.
	 */
	private static final ConcurrentHashMap<Integer,ErrorCode> ERRORCODES= new ConcurrentHashMap<>(1000);
	
	protected final int errorCode;
	protected final String errorName;
	protected final String errorMessage;
	
	public ErrorCode(int  errorCode,String errorName,String errorMessage)
	{
		this.errorCode=errorCode;		
		this.errorName=errorName;
		this.errorMessage=errorMessage;
		
		addToGlobal(ERRORCODES,this);
	}
	
	abstract public String getLogMessage();
	
	private void addToGlobal(Map<Integer,ErrorCode> globalMap,ErrorCode errorCode)
	{
		// The earlier entry is put back before throwing, so the first code registered for a number
		// stays in the map and the newer constructor fails.
		ErrorCode old=globalMap.put(errorCode.errorCode, errorCode);
		if(old != null)
		{
			globalMap.put(errorCode.errorCode, old);
			throw new RuntimeException("An Error with Same Code Already Exists");
		}
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorName() {
		return errorName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}	

	@Override
	public boolean equals(Object obj) 
	{
		if(this == obj)
			return true;
		if(obj == null || obj.getClass() != this.getClass())
			return false;
		
		ErrorCode ec= (ErrorCode)obj;		
		return this.errorCode == ec.getErrorCode();		
	}

	@Override
	public int hashCode() 
	{
		int hash = 3;
		hash = 83 * hash + this.errorCode;
		return hash;
	}
		
}
