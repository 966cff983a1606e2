package com.zoho.accounts;

import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.User;

/**
 *
 *	User Account: Object representing user and his account as well.
 */
public class UserAccount 
{
	/**
	 * This class holds the user, app account and member together so they can be passed around as
	 * one object. Only the member can be replaced after construction.
	 */
	private User user							=	null;
	private AppAccount appAccount				=	null;
	private AccountMember appAccountMember 		= 	null;
	/**
	 * User Account Object Constructor
	 * @param user User Object: To hold user details
	 * @param appAccount Object: to hold user account details
	 * @param appAccountMember Object: to hold user account member details
	 * 
	 */
	public UserAccount(User user,AppAccount appAccount,AccountMember appAccountMember) {
		this.user					=		user;
		this.appAccount				=		appAccount;
		this.appAccountMember		=		appAccountMember;
	}
	
	
//	Getters
	
	/**
	 * Gets User Object: To hold user details
	 * @return User Object: To hold user details
	 * 
	 */
	public User getUser() {
		return user;
	}
	
	
	/**
	 * Gets AppAccount Object: to hold user account details
	 * @return AppAccount Object: to hold user account details
	 * 
	 */
	public AppAccount getAppAccount() {
		return appAccount;
	}
	
	
	/**
	 * Gets AccountMember Object: to hold user account member details
	 * @return AccountMember Object: to hold user account member details
	 * 
	 */
	public AccountMember getAppAccountMember() {
		return appAccountMember;
	}

//	Setters
	
	
	/**
	 * Sets AccountMember Object: to hold user account member details
	 * @param appAccountMember Object: to hold user account member details
	 * 
	 */
	public void setAppAccountMember(AccountMember appAccountMember) {
		this.appAccountMember = appAccountMember;
	}

	
	
	
}
