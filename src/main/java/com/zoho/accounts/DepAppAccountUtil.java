/*
 * Converts IAM account members and app accounts into their AccountsProto protobuf messages,
 * turning numeric ids into strings. Both methods return null for a null input or one whose id is
 * the -1 sentinel, so callers must handle a missing message. An app account becomes one AppAccount
 * message holding a single AppAccountService entry that repeats most of its fields, with the org's
 * ZOID as the parent zaid.
 */
package com.zoho.accounts;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;

public class DepAppAccountUtil
{
	public static AccountsProto.Account.AppAccount.AppAccountService.AccountMember toProtoAccountMember(AccountMember member)
	{
		// A ZUID of -1 marks a member that isn't set, so no message is built.
		if(member == null || member.getZUID() == -1)
		{
			return null;
		}
		
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder bldr = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
		bldr.setZid(String.valueOf(member.getZUID()));
		bldr.setZarid(member.getUserRole());
		bldr.setIsActive(member.getUserStatus());
		// The parent links the member to its app account by ZAAID and carries the org type as the
		// sub-service type.
		bldr.setParent(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Parent.newBuilder().setZaaid(String.valueOf(member.getZAAID())).setSubServiceType(member.getOrgType()).build());
		return bldr.build();
	}
	
	public static AccountsProto.Account.AppAccount toProtoAppAccount(AppAccount appAcc)
	{
		// A ZAAID of -1 likewise means there is no account to convert.
		if(appAcc == null || appAcc.getZAAID() == -1)
		{
			return null;
		}
		
		AccountsProto.Account.AppAccount.Builder bldr = AccountsProto.Account.AppAccount.newBuilder();
		bldr.setZaaid(String.valueOf(appAcc.getZAAID()));
		bldr.setScreenName(appAcc.getScreenName());
		bldr.setDescription(appAcc.getDescription());
		// The display name comes from the org name, and the service type comes from the org type.
		bldr.setDisplayName(appAcc.getOrgName());
		bldr.setAccountStatus(appAcc.getAccountStatus());
		bldr.setEnvironment(appAcc.getEnvironment());
		bldr.setServiceType(appAcc.getOrgType());
		bldr.setIsExposed(appAcc.isExposed());
		bldr.setParentOrgType(appAcc.getParentOrgType());
		bldr.setParentZaaid(String.valueOf(appAcc.getParentZaaid()));
		bldr.setDirectoryZaaid(String.valueOf(appAcc.getDirectoryZaaid()));
		bldr.setZuid(String.valueOf(appAcc.getCreatedBy()));
		
		AccountsProto.Account.AppAccount.AppAccountService.Builder serVBuilder = AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
		serVBuilder.setDescription(appAcc.getDescription());
		serVBuilder.setAccountStatus(appAcc.getAccountStatus());
		serVBuilder.setEnvironment(appAcc.getEnvironment());
		serVBuilder.setSubServiceType(appAcc.getOrgType());
		serVBuilder.setIsExposed(appAcc.isExposed());
		serVBuilder.setParentOrgType(appAcc.getParentOrgType());
		serVBuilder.setParentZaaid(String.valueOf(appAcc.getParentZaaid()));
		serVBuilder.setDirectoryZaaid(String.valueOf(appAcc.getDirectoryZaaid()));
		serVBuilder.setZuid(String.valueOf(appAcc.getCreatedBy()));
		serVBuilder.setParent(AccountsProto.Account.AppAccount.AppAccountService.Parent.newBuilder().setZaid(String.valueOf(appAcc.getZOID())).setZaaid(appAcc.getZaaid()).build());
		bldr.addAppAccountService(serVBuilder.build());
		bldr.setParent(AccountsProto.Account.AppAccount.Parent.newBuilder().setZaid(String.valueOf(appAcc.getZOID())).build());
		return bldr.build();
		
	}
}
