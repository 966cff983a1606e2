/*
 * Checks that the caller may act on an account join request, then checks that the request's user
 * belongs to a personal account, and returns the request row unchanged. The whole check runs only
 * while the configuration key "jointrequest.disable.currentusercheck" reads "false", which is also
 * its default. The caller is taken from the URI's auth header, or else from the current request's
 * raw Authorization header. A missing header fails with JR104, a caller mismatch with JR107, and a
 * non-personal account with JR102.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

//This handler class is used to validate join request resource
public class AccountJoinRequestsHandler {
	
	public static Row checkCurrentUser(HandlerInfo handlerInfo) throws Exception{
		Row row = handlerInfo.getRow();
		if("false".equalsIgnoreCase(AccountsConfiguration.getConfiguration("jointrequest.disable.currentusercheck","false"))) {
			AccountsDataObject.IAMAccountJoinRequests ajr = new AccountsDataObject.IAMAccountJoinRequests(row); // to fetch current user zuid
			DataObject dO = handlerInfo.getDataObject();
			Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
			AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow); // to fetch account zaid
			
			AuthHeader header = handlerInfo.getURI().getAuthHeader();
			
			String authHeaderStr  = URI.getCurrentRequest().getHeader("Authorization");
			// The raw header is parsed only when the URI carries no header and the raw value is
			// non-empty.
			if(header == null && authHeaderStr!=null && !authHeaderStr.isEmpty()) {
				header = new AuthHeader(authHeaderStr);
			}
			
			if(header == null) {
				throw new IAMException(IAMException.IAMErrorCode.JR104);
			}
			// A header with both zaid and zuid is checked by fetching that user. The user passes
			// if its zuid equals the request's zuid, or if its parent account's zaid equals the
			// request's account zaid.
			if(header.getZaid()!=null && header.getZuid()!=null ){
				AccountsProto.Account.User user = Accounts.getUserURI(header.getZaid(), header.getZuid()).GET();
				if(user == null || (!user.getZuid().equals(ajr.getZuid()) && !user.getParent().getZaid().equals(account.getZaid()))) {
					throw new IAMException(IAMException.IAMErrorCode.JR107);
				}
			}else if(header.getScheme() == AuthHeader.Scheme.ticket) {
				User user = Util.USERAPI.getTicketUser(header.getAuthtoken());
				if(user == null || (!String.valueOf(user.getZUID()).equals(ajr.getZuid()) && !user.getZaid().equals(account.getZaid())) ) {
					throw new IAMException(IAMException.IAMErrorCode.JR107);
				}
			}
			
			// The request's zuid is mapped to its zaid. That account must exist and its type must
			// equal PERSONAL, ignoring case.
			AccountsProto.Account acc = Accounts.getAccountURI(RestProtoUtil.getZAIDFromZUID(ajr.getZuid())).GET();
			if(acc == null || !acc.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.PERSONAL.name())) {
				throw new IAMException(IAMException.IAMErrorCode.JR102);
			}
		}
		return row;
	}
}
