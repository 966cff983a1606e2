package com.zoho.accounts.handler;

import com.zoho.resource.internal.HandlerInfo;

public class UserAgentHandler {
	
	/**
	 *  Trims the user agent to at most 200 characters.
	 */
	
	public static String  trimUserAgent(HandlerInfo handlerInfo) {
		String userAgent = (String) handlerInfo.getColumnValue();
		// Null and short values pass through unchanged.
		userAgent = (userAgent!=null && userAgent.length()>200) ? userAgent.substring(0,200) : userAgent;
		return userAgent;
	}

}
