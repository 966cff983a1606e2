/*
 * Returns the ACCOUNT_AUTO_ID column from the account row, looked up in the handler's data object
 * by the account table's SQL name.
 */
package com.zoho.accounts.handler;

import com.zoho.accounts.Accounts;
import com.zoho.resource.internal.HandlerInfo;

public class AccountIDHandler 
{
	public static Object handleAccountId(HandlerInfo handlerInfo) throws Exception
	{
		return handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()).get("ACCOUNT_AUTO_ID");
	}

}
