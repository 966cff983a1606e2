package com.zoho.agent.exception;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;

/**
 * Unchecked exception that carries an error code and values to replace; the cause is the only
 * state handed to the superclass.
 */
public class ZRAgentException extends RuntimeException {
	
	private ZRAgentErrorCode zrAgentErrorCode;
	
	private Object[] valsToReplace;
	
	public ZRAgentException(ZRAgentErrorCode errCode) {
		this(errCode,null,null);
	}
	
	/**
	 * The trailing varargs are accepted but never stored.
	 */
	public ZRAgentException(ZRAgentErrorCode errCode , Object[] valsToReplace , Throwable t , Object... arg) {
		super(t);
		this.zrAgentErrorCode = errCode; 
		this.valsToReplace = valsToReplace;
	}
	
	@Override
	public String toString() {
		// Returns the exception type and error code, so logging or string concatenation of this
		// exception shows the code.
		return getClass().getName() + ": " + zrAgentErrorCode;
	}
	
	/**
	 * @return the zrAgentErrorCode
	 */
	public ZRAgentErrorCode getZrAgentErrorCode() {
		return zrAgentErrorCode;
	}
	
	/**
	 * @return the valsToReplace
	 */
	public Object[] getValsToReplace() {
		return valsToReplace;
	}
	

}
