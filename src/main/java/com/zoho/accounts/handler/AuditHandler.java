package com.zoho.accounts.handler;

import com.zoho.resource.CodecUtil;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Logger;

/**
 * 
 * This class implements all @Handler methods of Audit resource.
 *
 */
public class AuditHandler {

	
	private static final Logger LOGGER = Logger.getLogger(AuditHandler.class.getName());
	
	/**
	 * This handler method returns the hashed token.
	 * @param handlerInfo
	 * @return hashedToken
	 * @throws Exception 
	 */
	public static String digestToken(HandlerInfo handlerInfo) throws Exception{
		
		String token = (String) handlerInfo.getColumnValue();
		return digestTokenString(token);
	}

	/**
	 * The token is stored as an MD5 digest. Null passes through as null.
	 */
	public static String digestTokenString(String token) throws Exception {
		if (token != null) {
			return CodecUtil.md5(token);
		} else {
			return token;
		}
	}

}
