/*
 * Guards account invitations by letting the row through only when the current user may invite into
 * this account, and otherwise throwing IAMException U143.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.internal.HandlerInfo;

public class RoleCheckHandler {

	public static Row checkAllowedRoleForAccountInvitation(HandlerInfo handlerInfo) throws Exception
	{
		Row row = handlerInfo.getRow();
		DataObject dataObj = handlerInfo.getDataObject();
		AccountsDataObject accDataObj=(AccountsDataObject)dataObj;
		AccountsDataObject.IAMAccount account = accDataObj.getIAMAccount();
		String zaid = account.getZaid();
		// The check is skipped for a null URI, a user migration, or when the configuration value
		// is "true"; it defaults to "false".
		if(handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()) && !"true".equals(AccountsConfiguration.getConfiguration("disable.ivitation.rolecheck","false"))){
			User user = IAMUtil.getCurrentUser();
			if(user != null ){
				// A partner admin of the parent account is accepted first; otherwise an org admin
				// of this account is.
				if(user.isPartnerAdmin() && account.getParentZaid()!=null){
					// A non-numeric parent zaid makes parseLong throw before any comparison with
					// the user's ZOID.
					Long parentZOID = Long.parseLong(account.getParentZaid());
					if(parentZOID != null && parentZOID == user.getZOID()){
						return row;
					}
				}
				if( user.getZaid().equals(zaid) && user.isOrgAdmin() ){
					return row;
				}
			}
			// Reached with no current user, or when neither the partner admin nor the org admin
			// condition holds.
			throw new IAMException(IAMException.IAMErrorCode.U143);
		}


		return row;
	}

}
