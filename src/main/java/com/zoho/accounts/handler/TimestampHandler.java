/*
 * Supplies timestamp column values while a resource row is written. A fresh current time is the
 * default. An existing value is kept only in two cases: during migration or sync, or always when
 * the check variant is used.
 */
package com.zoho.accounts.handler;

import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.resource.internal.HandlerInfo;

public class TimestampHandler {
	
	/**
	 * Keeps the incoming value only when it is non-null and the URI is in migration, user
	 * migration or close-account migration, so synced rows keep their source timestamps; every
	 * other write gets the current time.
	 */
	public static Object getCurrentTimeMillis(HandlerInfo handlerInfo) throws Exception
	{
		Object value= handlerInfo.getColumnValue();
		if(value!=null && (HandlerUtil.isMigrationMode(handlerInfo.getURI())  || HandlerUtil.isUserMigration(handlerInfo.getURI()) || HandlerUtil.isCloseAccountMigration(handlerInfo.getURI()))) //during sync
		{
			return value;
		}
        return System.currentTimeMillis(); 
	}
	
	public static String getCurrentTimeMillisAsString(HandlerInfo handlerInfo) throws Exception
	{
	 // Returns either the kept column value or the current time, turned into text by
	 // String.valueOf.
	 return String.valueOf(getCurrentTimeMillis(handlerInfo));
	}
	
	/**
	 * Unlike getCurrentTimeMillis, this keeps any non-null incoming value whatever the mode, so a
	 * null value is the only case that falls through to the current time.
	 */
	public static Object checkAndGetCurrentTimeMillis(HandlerInfo handlerInfo) throws Exception
	{
		Object value= handlerInfo.getColumnValue();
        if(value!=null)
			return value; 
        return getCurrentTimeMillis(handlerInfo);
	}
}
