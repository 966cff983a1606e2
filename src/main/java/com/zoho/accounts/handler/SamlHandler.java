/*
 * Fills in a missing zid type on a SAML app row by matching its zid: the account's own zaid gives
 * "account", else an app account URI for that zid gives "appaccount", else ResourceException Z105
 * is thrown.
 */
package com.zoho.accounts.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.HandlerInfo;

public class SamlHandler {
	
	public static Row checkZidType(HandlerInfo handlerInfo) throws Exception{
		
		Row row = handlerInfo.getRow();
		AccountsDataObject.IAMSAMLApp samlApp = new AccountsDataObject.IAMSAMLApp(row);
		// A row that already has a zid type, or has no zid, is returned unchanged.
		if(samlApp.getZidType() == null ){
			if(samlApp.getZid() != null ){
				DataObject dO = handlerInfo.getDataObject();
				
				
				AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row));
				if(samlApp.getZid().equals(account.getZaid())){
					samlApp.setZidType("account");
				}
				else if(Accounts.getAppAccountURI(account.getZaid(), samlApp.getZid() )!= null ){
					samlApp.setZidType("appaccount");
				} else {
					throw new ResourceException(ResourceException.ResourceErrorCode.Z105);
				}
			}
		}
		return row;
	}

}
