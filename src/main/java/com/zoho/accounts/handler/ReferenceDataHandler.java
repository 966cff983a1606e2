/*
 * Ensures that the owner of an AaaServer app account holds the SuperAdmin role in it, either by
 * adding the role to an existing account member or by creating the member with that role. The
 * reference account itself is skipped, and every failure is caught and logged as a warning, so the
 * row is returned unchanged to the caller in all cases.
 */
package com.zoho.accounts.handler;

import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReferenceDataHandler {

	private static final Logger LOGGER = Logger.getLogger(ReferenceDataHandler.class.getName());

	public static Row copyDefaultAppAccountData(HandlerInfo handlerInfo) throws Exception
	{
		try
		{
			AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
			String zaid = ado.getIAMAccount().getZaid();

			// Nothing is done for the reference account or for app accounts of any other app.
			if(!zaid.equals("referenceaccount")){
				Row row = handlerInfo.getRow();
				AccountsDataObject.IAMAppAccount appAccountRow = new AccountsDataObject.IAMAppAccount(row);
				String appName = appAccountRow.getAppName();
				if(appName.equals("AaaServer")){
					String zaaid = appAccountRow.getZaaid();
					String ownerZuid = appAccountRow.getZuid();
					if(ownerZuid != null){
						// When no SuperAdmin role id resolves for the app, the handler does
						// nothing.
						String zarid = ProtoUtil.getZarid(appName, "SuperAdmin" );
						if(zarid != null){
							// Fetches the owner's membership with its role sub-resource; a null
							// result means the owner is not yet a member.
							AccountsProto.Account.AppAccount.AppAccountService.AccountMember member = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) Accounts.getAccountMemberURI(zaid, zaaid, AccountsConstants.OrgType.ACCOUNTS.getType(), ownerZuid)
									.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).GET();
							// An existing member gets the role posted only if none of its roles
							// matches the SuperAdmin zarid, compared ignoring case; a member with
							// zero roles gets it too.
							if(member != null){
								boolean hasRole = false;
								if(member.getAccountMemberRoleCount()>0){
									for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole role: member.getAccountMemberRoleList()){
										if(role.getZarid().equalsIgnoreCase(zarid)){
											hasRole = true;
											break;
										}
									}
								}
								if(!hasRole){
									Accounts.getAccountMemberRoleURI(zaid, zaaid, AccountsConstants.OrgType.ACCOUNTS.getType(), ownerZuid)
									.POST(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
								}
							}
							else{
								// Creates the owner as a user member already carrying the
								// SuperAdmin role, in one post.
								AccountsProto.Account.AppAccount.AppAccountService.AccountMember aam = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(ownerZuid).setZidType("user")
											.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid)).build();
								Accounts.getAccountMemberURI(zaid, zaaid, AccountsConstants.OrgType.ACCOUNTS.getType(), ownerZuid).POST(aam);
								
							}
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors from any lookup or post end here, so a failed role grant does not fail the
			// row write.
			LOGGER.log(Level.WARNING, "Exception while updateing reference data", e);
		}

		return handlerInfo.getRow();
	}

}
