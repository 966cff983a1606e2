/*
 * Picks the column slot for a new custom-field row by reading the account's existing custom fields
 * sorted by column number and taking the first gap from 2 upward, then fills in an id when none
 * was given and returns the row.
 */
package com.zoho.accounts.handler;

import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.internal.HandlerInfo;

import javax.naming.LimitExceededException;

public class CustomFieldHandler {
	
	public static Row assignNextAvailableColumn(HandlerInfo handlerInfo) throws Exception {

        AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
        String zaid = ado.getIAMAccount().getZaid();
        
		AccountsDataObject.IAMCustomFields cfRow = new AccountsDataObject.IAMCustomFields(handlerInfo.getRow());
		
		// Slots start at 2: with existing columns 2, 3 and 5, the loop stops at 5 and the new
		// field gets 4.
		int cn = 2;
		
		AccountsProto.Account.CustomFields[] cfs = (AccountsProto.Account.CustomFields[]) Accounts.getCustomFieldsURI(zaid).getQueryString().setOrderBy("COLUMN_NUMBER", true).build().GETS();
        if (cfs != null) {
			if(cfs.length == 15)
				throw new LimitExceededException("Custom fields max limit exceeded !");
			for (AccountsProto.Account.CustomFields customField : cfs) {
				if(customField.getColumnNumber() != cn)
					break;
				cn++;
			}
        }
		
		cfRow.setColumnNumber(cn);
		if (cfRow.getCustomFieldId() == null) {
			cfRow.setCustomFieldId("field_"+System.currentTimeMillis());
		}
		
		return cfRow.getRow();
		
	}
}
