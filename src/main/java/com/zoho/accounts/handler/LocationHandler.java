/*
 * Clears the primary flag on an account's existing primary locations whenever a location is being
 * set as primary outside user migration. The incoming value is always returned unchanged, so the
 * write itself goes ahead even if the clearing fails.
 */
package com.zoho.accounts.handler;

import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.Criteria;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LocationHandler {
	
	private static final Logger LOGGER = Logger.getLogger(LocationHandler.class.getName());

	public static Integer checkPrimaryLocation(HandlerInfo handlerInfo) {
		
		Integer value = (Integer) handlerInfo.getColumnValue();
		// A null or non-1 value skips all work and is returned as is.
		if(value != null) {
			if( Integer.valueOf(value) == 1 ) {
				if(!HandlerUtil.isUserMigration(handlerInfo.getURI())) {
					try {	
						AccountsDataObject dO = (AccountsDataObject) handlerInfo.getDataObject();
						Row row = handlerInfo.getRow();

						Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row); 
						AccountsDataObject.IAMAccount acc = new AccountsDataObject.IAMAccount(accountRow);

						// Fetches every location of this account whose IS_PRIMARY is 1.
						AccountsProto.Account.Location[] prilocations = Accounts.getLocationURI(acc.getZaid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.LOCATION.IS_PRIMARY,1)).build().GETS();
						if(prilocations != null) {
							for(AccountsProto.Account.Location l: prilocations) {
								// Each reset is sent with the user-migration header and the value
								// 0. If it reaches this handler again, the value 0 returns at
								// once.
								Accounts.getLocationURI(acc.getZaid(),l.getLocationNameApl()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").PUT(AccountsProto.Account.Location.newBuilder().setIsPrimary(0).build());
							}
						}

					}
					catch(Exception e) {
						// Any failure while clearing is logged and swallowed, so earlier primaries
						// may keep their flag.
						LOGGER.log(Level.WARNING,null,e);
					}
				}
			}
		}
		return value;
	}
}
