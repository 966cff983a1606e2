/*
 * Fills the IPID column of a row being written. It looks up an existing authorized-IP record for
 * the account, keyed by the row's parent auth domain or user. If one is found, its ipid is reused;
 * otherwise a newly generated numeric id is stored.
 */
package com.zoho.accounts.handler;

import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.AuthorizedIp;
import com.zoho.accounts.AccountsProto.Account.User.UserAuthorizedIp;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMAuthDomain;
import com.zoho.data.AccountsDataObject.IAMUser;
import com.zoho.resource.internal.HandlerInfo;

public class IPHandler {

    public static Row handleAuthorizedIpIpid(HandlerInfo resource) throws Exception {
    	Row row = resource.getRow();
    	AccountsDataObject ado = (AccountsDataObject) resource.getDataObject();
		// The parent auth domain row is resolved from the same data object, and its domain name,
		// together with the account's zaid, keys the lookup.
		Row authDomainRow = resource.getDataObject().getRow(Accounts.RESOURCE.AUTHDOMAIN.sqlname(), row);
		IAMAuthDomain authDomain = new IAMAuthDomain(authDomainRow);
		AuthorizedIp aip = Accounts.getAuthorizedIpURI(ado.getIAMAccount().getZaid(), authDomain.getDomainName()).GET();
		if (aip != null) {
			row.set(Accounts.RESOURCE.AUTHORIZEDIP.IPID.column(), aip.getIpid());
		} else {
			// The generated ZID is parsed as a long, so a non-numeric result throws
			// NumberFormatException.
			row.set(Accounts.RESOURCE.AUTHORIZEDIP.IPID.column(),
					Long.parseLong(ZIDGenerationHandler.generateZID(null, resource)));
		}
        return row;
    }
	
	public static Row handleUserAuthorizedIpIpid(HandlerInfo resource) throws Exception {
    	Row row = resource.getRow();
    	AccountsDataObject ado = (AccountsDataObject) resource.getDataObject();
		Row userRow = resource.getDataObject().getRow(Accounts.RESOURCE.USER.sqlname(), row);
		IAMUser user = new IAMUser(userRow);
		// Same pattern as the auth-domain handler, but keyed by the user's zuid.
		UserAuthorizedIp uaip = Accounts.getUserAuthorizedIpURI(ado.getIAMAccount().getZaid(), user.getZuid()).GET();
		if (uaip != null) {
			row.set(Accounts.RESOURCE.USERAUTHORIZEDIP.IPID.column(), uaip.getIpid());
		} else {
			row.set(Accounts.RESOURCE.USERAUTHORIZEDIP.IPID.column(),
					Long.parseLong(ZIDGenerationHandler.generateZID(null, resource)));
		}
        // The incoming row is mutated in place and returned.
        return row;
    }
}
