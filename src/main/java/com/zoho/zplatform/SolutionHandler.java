package com.zoho.zplatform;

import com.zoho.accounts.AccountsProto;

import java.util.List;

import org.json.JSONObject;

/**
 * Used for handling solutions operations.. 
 *  
 *
 */
public abstract class SolutionHandler {

	/**
	 * Creates account for new solutions.
	 * @param jsonObj
	 * @return
	 * @throws SolutionException
	 */
	public abstract String createAccount(JSONObject jsonObj) throws SolutionException;

	/**
	 * Manage accounts for the users created for solutions.
	 * @param jsonObj
	 * @return
	 * @throws SolutionException
	 */
	public abstract String manageUser(JSONObject jsonObj) throws SolutionException;

	/**
	 * Method to handle subscription changes of solution.
	 * @param jsonObj
	 * @return
	 * @throws SolutionException
	 */
	public abstract String handleSubscriptionChange(JSONObject jsonObj) throws SolutionException ;

	/**
	 * Change status of account members.
	 * @return
	 * @throws SolutionException
	 */
	public abstract String updateMemberStatus() throws SolutionException ;

	/**
	 * Checks if the user is service admin or not.
	 * @param zaaId
	 * @param zuid
	 * @return
	 * @throws SolutionException
	 */
	public abstract boolean isServiceAdmin(long zaaId, long zuid) throws SolutionException ;
	
	/**
	 * Gets the account members for the user to perform actions.
	 * @return
	 * @throws SolutionException
	 */
	public abstract List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAppAccountMembers() throws SolutionException ;

	/**
	 * Checks if the user exists or not.
	 * @param email
	 * @param domainName
	 * @return
	 * @throws SolutionException
	 */
	public abstract boolean checkUserExists(String email, String domainName) throws SolutionException;

}
