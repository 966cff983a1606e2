/*
 * Stores and reads back a UserTempTokenDetails under the "TEMP_DETAILS" key through
 * ThreadLocalObjects; the getter casts whatever that key holds.
 */
package com.zoho.accounts.internal;

import com.zoho.resource.util.ThreadLocalObjects;

public class AccountsInternalCache 
{

        public static void setTempTokenDetails1(UserTempTokenDetails usd) 
		{
			ThreadLocalObjects.addToThreadLocal("TEMP_DETAILS",usd);
		}
		public static UserTempTokenDetails getTempTokenDetails1() 
		{
			return (UserTempTokenDetails)ThreadLocalObjects.getThreadLocal("TEMP_DETAILS");
		} 
}
