/*
 * Defines an error code value whose constructor registers each new instance in three static maps,
 * keyed by number, name and message key. The maps are ConcurrentHashMaps shared by every instance,
 * so constructors on different threads may register at the same time. A later code that reuses a
 * key replaces the earlier entry in that map and is only logged, not rejected.
 */
package com.zoho.agent.exception.errorcode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ZROP ErrorCoding System
 * This will work as per the Convention
 *  	<Module>.‌<SUB_MODULE>.‌<Action>.<specific-error-name>
*/
public class ZRAgentErrorCode {
	
	private static final ConcurrentHashMap<Integer, ZRAgentErrorCode> ERRORCODES = new ConcurrentHashMap<Integer, ZRAgentErrorCode>(2000);
	private static final ConcurrentHashMap<String, ZRAgentErrorCode> ERRORNAMES = new ConcurrentHashMap<String, ZRAgentErrorCode>(2000);
	private static final ConcurrentHashMap<String, ZRAgentErrorCode> ERRORMSGKEYS = new ConcurrentHashMap<String, ZRAgentErrorCode>(2000);
	
	private static final Logger LOGGER = Logger.getLogger(ZRAgentErrorCode.class.getName());
	
	public final int errorCode;
	public final String errorName;
	public final String errorMsgKey;
	public final int httpStatusCode;
	public final boolean localizeValues;
	
	public ZRAgentErrorCode(int errorCodeArg , String errorNameArg , String errorMsgKeyArg , int httpStatusCodeArg) {
		this(errorCodeArg,errorNameArg,errorMsgKeyArg,httpStatusCodeArg,false);
	}
	
	public ZRAgentErrorCode(int errorCodeArg , String errorNameArg , String errorMsgKeyArg , int httpStatusCodeArg , boolean localizeValuesArg) {
		
		this.errorCode = errorCodeArg;
		this.errorName = errorNameArg;
		this.errorMsgKey = errorMsgKeyArg;
		this.httpStatusCode = httpStatusCodeArg;
		this.localizeValues = localizeValuesArg;

		// Registration runs at the end of construction. errorCode is autoboxed and is always
		// registered, while a null name or message key is left out of its map.
		addToGlobal(ERRORCODES, errorCode, this , "error code");
		addToGlobal(ERRORNAMES, errorName, this , "error name");
		addToGlobal(ERRORMSGKEYS, errorMsgKey, this , "msg key");

    
	}
	
	@Override
	public String toString() {
		return "{" + errorCode + "," + errorName + "," + errorMsgKey + "," + httpStatusCode + "}";
	}
	
	@Override
	public boolean equals(Object errCode) {
		if(errCode == this) {
			return true;
		}
		if(!(errCode instanceof ZRAgentErrorCode)) {
    	return false;
	    }

		ZRAgentErrorCode other = (ZRAgentErrorCode)errCode;
	    // Two instances are equal when their names match; the code number and message key are not
	    // compared.
	    return  other.errorName.equals(errorName);	
	}
	
	@Override
	public int hashCode() {
		return errorCode;
	}

	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void addToGlobal(Map globalMap,Object key,ZRAgentErrorCode errCode,String propName) {
		if(key == null) {
			return;
		}
		// put returns the entry it displaced, so a non-null old value means the key was already
		// taken. The new code stays in the map in its place.
		ZRAgentErrorCode old = (ZRAgentErrorCode) globalMap.put(key,errCode);
		if(old != null) {
			LOGGER.log(Level.INFO , "#######WRONG: An error with the same "+propName+" already exists. New: "+errCode+" and old : "+old);
		}
		
	}
	

}
