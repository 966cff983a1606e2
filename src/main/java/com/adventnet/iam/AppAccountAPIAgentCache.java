/*
 * Declares the lookup side of the application-account API: queries for application accounts, their
 * services, members, invitations, policies, preferences, financial settings, configuration,
 * attributes, logos and SAML apps, keyed by a service id plus some mix of zaaid, zoid, zuid,
 * screen name, email or service name. AppAccountAPI extends this interface, so one implementation
 * serves both its change operations and these lookups. Its member iterators name getAccountMembers
 * here in their MessageIterator annotation, and that method pages with start and limit. Every
 * method declares IAMException as its failure path.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;

/**
 * Annotations apply per method: only the methods that carry IAMProxy.ProxyThreadLocalStore are
 * marked with it, so a new lookup added here is marked only if it is annotated as well.
 */
public interface AppAccountAPIAgentCache {

	/**
	 * Get the application account details.
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * Account.AppAccount appAcc = iamAPI.getAppAccount(1,61323804);
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @return Application Account that matches the Application Account ID
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * <li>30011 (Authenticated User Not Associated with Application Account)</li>
	 * </ul>
	 */
	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount getAppAccount(int serviceid,long zaaid)throws IAMException;

	/**
	 * Returns one member for a given service name; the overload taking no service name returns a
	 * list of members instead.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount.AppAccountService.AccountMember getAccountMember(int serviceid, long zaaid, long zuid, String serviceName) throws IAMException;

	public List<AccountsProto.Account.AppAccount> getAllAppAccountsForService(int serviceId,String serviceName, long zoid) throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public boolean isServiceAdmin(long zoId) throws IAMException;

	public boolean validateRunAsAppAccount(int serviceid, long zoid, long zaaid, String serviceName)throws IAMException;

	/**
	 * Keyed by zoid and service name; the overload below is keyed by zuid, service name and a
	 * type, and only that overload carries the thread-local-store annotation.
	 */
	public long getDefaultZaaid(int serviceid, long zoid, String serviceName)throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public long getDefaultZaaid(int serviceid,long zuid,String serviceName,int type)throws IAMException;

	/**
	 * The only method here that also carries IAMAgentAPI, the marker AppAccountAPI puts on its
	 * underscore-prefixed list lookups.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public long getZaid(int serviceid,long zoid)throws IAMException;

	public List<UserEmail> getAppAccountEmails(int serviceid,long zaaid)throws IAMException;

	public List<AccountsProto.Account.AppAccount.AppAccountService> getAppAccountServices(int serviceId,long zoid) throws IAMException;

	/**
	 * Given a service name this returns a single service; the overload taking a zaaid returns a
	 * list of services.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount.AppAccountService getAppAccountService(int serviceid,long zoid,String serviceName) throws IAMException;

	public List<AccountsProto.Account.AppAccount.AppAccountService> getAppAccountService(int serviceid,long zoid,long zaaid) throws IAMException;

	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMember(int serviceid,long zaaid,long zuid) throws IAMException;

	/**
	 * Pages the members of one service by status, with start and limit bounding the page;
	 * AppAccountAPI.getAccountMemberIterator names this method in its MessageIterator annotation,
	 * so changing its signature affects those iterators.
	 */
	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMembers(int serviceid,long zaaid, String serviceName, int status, int start, int limit) throws IAMException;
	
	/**
	 * Adds a role filter to the paged lookup above, matching the iterator overload that also takes
	 * a role.
	 */
	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMembers(int serviceid,long zaaid, String serviceName, int status, String role, int start, int limit) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount getAppAccountByScreenName(int serviceid,long zoid, String screenName, String serviceName) throws IAMException;

	/**
	 * Looked up by zuid, email address and a status string rather than by zaaid.
	 */
	@IAMProxy.ProxyThreadLocalStore	
	public AccountsProto.Account.Invitation getAppAccountInvitation(int serviceid,long zuid, String emailAddress, String status) throws IAMException;

	public List<AccountsProto.Account.Invitation> getAppAccountInvitations(int serviceid, long zaaid, String serviceName) throws IAMException;

	/**
	 * Counts members of one service with the given status, returned as a long.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public long getAccountMemeberCount(int serviceid,long zaaid,String serviceName, int status)throws IAMException;

	public List<AccountsProto.Account.AppAccount> getAllAppAccountForAccount(int serviceid, String serviceName,String emailAddress) throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount getAppAccountWithAppAccService(int serviceId, long zaaid, String serviceName)	throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public boolean isAppAccountLogoExist(int serviceId, long zaaid)throws IAMException;

	public List<AccountsProto.Account.AppAccount.AppAccountPolicy> getAllAppAccountPolicy(int serviceId,long zaaid) throws IAMException;

	/**
	 * Takes the same arguments as getAllAppAccountsForService; the name marks it as the
	 * credentials variant.
	 */
	public List<AccountsProto.Account.AppAccount> getAllAppAccountsCredentialsForService(int serviceId,String serviceName, long zoid) throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount.AppAccountPreference getAppAccountPreference(int serviceId, long zaaid)throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount.AppAccountFinancialSettings getAppAccountFinancialSettings(int serviceId,long zaaid) throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration getAppAccountConfiguration(int serviceId,long zaaid, String serviceName, String key) throws IAMException;

	public List<AccountsProto.Account.Invitation.InvitationDetails> getInvitaions(int serviceId, long zaaid,String serviceName)throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.Invitation.InvitationDetails getInvitaion(int serviceId, long zaaid, String emailAddress, String serviceName)throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount getAppAccountDetails(int serviceId,String serviceName,long zuid, String emailAddress)throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public boolean isAppAccountFaviconExist(int serviceId, long zaaid)throws IAMException;

	public long getAppAccountCount(int serviceId,long zoid, String serviceName)throws IAMException;

	/**
	 * SAML lookups from here on are keyed by service name, with an app name or email where needed,
	 * and take no service id or zaaid, unlike the account lookups above.
	 */
	public List<AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser> getSamlUsers(String serviceName) throws IAMException;

	public AccountsProto.Account.AppAccount.SAMLSpApp getSamlApp(String serviceName, String name) throws IAMException;

	public List<AccountsProto.Account.AppAccount.SAMLSpApp> getAllSamlApp(String serviceName) throws IAMException;

	public List<AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute> getSAMLAttributes(String serviceName) throws IAMException;

	public boolean isSamlAppLogoExist(String serviceName, String name) throws IAMException;

	public List<AccountsProto.Account.AppAccount.SAMLSpApp> getSamlAppsofUser(String serviceName,String email) throws IAMException;

	public String getAccountAttribute(int serviceid,long zaaid, String attributeName) throws IAMException;

	/**
	 * Finds the logo by screen name, while isAppAccountLogoExist checks by zaaid.
	 */
	public AccountsProto.Account.AppAccount.AppAccountLogo getAppAccountLogo(int serviceId,String screenName)throws IAMException;

	public AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo getSamlAppLogo(String serviceName) throws IAMException;
}
